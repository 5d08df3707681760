/*
 * Uploads one local file in parts as a single transaction. doWork first fills in the shared
 * FShareFile from the file and the current account. It then asks the file-share service to start a
 * multipart upload, or learns that the file is already stored, and splits the file into parts. For
 * each part it fetches a signature, sends the part to the BOS upload url, and finally asks the
 * service to complete the upload. The fileId, uploadId, url and part list that one step writes
 * into shareFile are read by the next step, so the steps must run in this order; any result other
 * than SUCCESS stops the chain and is returned. Each request is registered in fileShareLoaders or
 * bosLoaders so that cancel() can stop it, and its outcome is reported against the file's report.
 */
package com.baidu.hi.file.transaction;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.bos.PartMd5Info;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.loader.UploadPartLoader;
import com.baidu.hi.file.bos.processor.BaseProcessor;
import com.baidu.hi.file.bos.processor.UploadPartProcessor;
import com.baidu.hi.file.bos.response.EtagResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.db.FilePartDao;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.db.FShareFileDao;
import com.baidu.hi.file.fileshare.FSHARE_FU_CODE;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.FSharePartComplete;
import com.baidu.hi.file.fileshare.FSharePartRequest;
import com.baidu.hi.file.fileshare.FSharePartSign;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.loader.TopicGetInitMultiUploadLoader;
import com.baidu.hi.file.fileshare.loader.TopicGetUploadPartSignLoader;
import com.baidu.hi.file.fileshare.loader.TopicSetCompleteMultipartUploadLoader;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.fileshare.processor.TopicGetInitMultiUploadProcessor;
import com.baidu.hi.file.fileshare.processor.TopicGetUploadPartSignProcessor;
import com.baidu.hi.file.fileshare.processor.TopicSetCompleteMultipartUploadProcessor;
import com.baidu.hi.file.fileshare.response.TopicGetInitMultiuploadResponse;
import com.baidu.hi.file.fileshare.response.TopicGetUploadPartSignResponse;
import com.baidu.hi.file.fileshare.response.TopicSetCompleteMultipartUploadResponse;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses state that the base class provides rather than declaring it here: the paused and cancelled
 * flags, the two processor lists, workerCount, progress and the transaction listeners. Steps
 * signal invalid state or a null response by throwing FileTransactionNullPointerException, which
 * doWork does not catch.
 */
public class TopicUploadMultipartFileTransaction extends AbstractFileTransaction {

    /**
     * The single FShareFile object that prepareFile fills in and every later step reads and
     * mutates. It holds the ids, the url, the part list and the report for this upload.
     */
    private final FShareFile shareFile;

    /**
     * Stores a reference to the caller's FShareFile, so the fields that the steps set on it are
     * visible to the caller. The isPubCloudShared argument is not kept.
     */
    public TopicUploadMultipartFileTransaction(FShareFile shareFile, boolean isPubCloudShared) {
        this.shareFile = shareFile;
    }

    @Override
    public String getName() {
        return "TopicUploadMultipartFileTransaction";
    }

    /**
     * Runs the steps in order and returns the first result that is not SUCCESS. A FAST_UPLOAD
     * result from initFShareFile therefore skips the part upload and completion entirely, and
     * doWork returns FAST_UPLOAD.
     */
    @Override
    public TRANSACTION_CODE doWork() {
        TRANSACTION_CODE result = TRANSACTION_CODE.SUCCESS;

        // When the file already has a fileId, the file-list entry is tagged with this object's
        // hashCode as its transaction id, the same value later written into a new
        // FileTransferRecord.
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            FileListDao.getInstance().updateTransactionId(shareFile.fileId, this.hashCode());
        }

        // prepareFile reads its path and target from shareFile itself and returns that same
        // object, so fileShareFile and shareFile are one instance.
        final FShareFile fileShareFile = prepareFile(shareFile.filePath, shareFile.targetId, shareFile.targetType);

        final File file = new File(fileShareFile.filePath);
        if (!file.exists()) {
            return TRANSACTION_CODE.NOT_EXISTED;
        }

        fillFileShareReport(false, fileShareFile);

        result = initFShareFile(fileShareFile);
        if (result == TRANSACTION_CODE.SUCCESS) {

            result = preparePartList(fileShareFile);

            if (result == TRANSACTION_CODE.SUCCESS) {
                // Resume point: every part whose number is at most the highest part number stored
                // in FilePartDao for this fileId and uploadId is skipped. The report's upload type
                // is set to 5 when a part is skipped. For example, a stored maximum of 2 gives
                // lastPartSize 3, so parts 1 and 2 are skipped and part 3 is the first one sent.
                int lastPartSize = FilePartDao.getInstance().getMaxPartNum(fileShareFile.fileId, fileShareFile.uploadId) + 1;
                for (FShareFilePart fShareFilePart : fileShareFile.fileParts) {
                    if (fShareFilePart.getNum() < lastPartSize) {
                        fileShareFile.report.setUploadType(5);
                        continue;
                    }
                    // A part must have a signature before it can be uploaded, because uploadPart
                    // throws when the part's sign is empty.
                    result = requestPartSign(fileShareFile, fShareFilePart);
                    if (result != TRANSACTION_CODE.SUCCESS) {
                        return result;
                    }
                    result = uploadPart(fileShareFile, fShareFilePart);
                    if (result != TRANSACTION_CODE.SUCCESS) {
                        return result;
                    }

                    // Once a part is uploaded, its record is removed from FilePartDao, and
                    // currentFrameIndex counts the parts sent during this run.
                    FilePartDao.getInstance().removePart(fShareFilePart);
                    fileShareFile.currentFrameIndex++;
                }

                result = completeUpload(fileShareFile);

                if (result == TRANSACTION_CODE.SUCCESS) {
                    result = TRANSACTION_CODE.SUCCESS;
                }
            }
        }

        return result;
    }

    /**
     * prepare a FShareFile
     */
    private FShareFile prepareFile(final String localFile, long targetId, int targetType) {
        // Overwrites the identity and file fields of shareFile in place: the uploader comes from
        // the current account, the name and type come from the path and its extension, and
        // loadType is set to upload.
        shareFile.targetId = targetId;
        shareFile.targetType = targetType;
        shareFile.uploaderUid = AccountUtil.getInstance().getImid();
        shareFile.uploadBaiduId = AccountUtil.getInstance().getImidString();
        shareFile.uploadUserName = AccountUtil.getInstance().getUid();
        shareFile.fileName = FileUtil.getFileNameWithExtension(localFile);
        shareFile.filePath = localFile;
        shareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(localFile));
        shareFile.loadType = FILE_LOAD_TYPE.UPLOAD;

        if (new File(localFile).exists()) {
            // The digest supplies the md5 (stored as fileKey), the bmd5 (stored in downloadUrl)
            // and the size. When no digest comes back, fileKey is empty and the size is 0, which
            // later fails the validation in initFShareFile unless the resume path returns first.
            final BosFileUtil.BosFileInfo fileInfo = BosFileUtil.computeFileDigest(localFile);
            shareFile.fileKey = fileInfo != null ? fileInfo.md5 : "";
            shareFile.downloadUrl = fileInfo != null ? fileInfo.bmd5 : "";
            shareFile.fileSize = fileInfo != null ? fileInfo.size : 0;
            shareFile.status = FILE_STATUS.PROCESSING;
        } else {
            // A FAILED status makes initFShareFile return ERROR without sending any request.
            shareFile.status = FILE_STATUS.FAILED;
        }

        LogUtil.I(getName(), "Prepare FShare file: " + shareFile.toString());

        return shareFile;
    }

    /**
     * Decides how the upload proceeds. It returns SUCCESS to upload parts, FAST_UPLOAD when
     * nothing needs sending, or an error code. When it returns SUCCESS, fileId, uploadId and url
     * are set, either restored from FShareFileDao for a resume or taken from the init response.
     */
    private TRANSACTION_CODE initFShareFile(final FShareFile fileShareFile) {

        TRANSACTION_CODE result = TRANSACTION_CODE.ERROR;

        // Pause takes precedence over cancel here and in every other step, so a transaction that
        // is both paused and cancelled reports PAUSED.
        if (isPaused()) {
            result = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            result = TRANSACTION_CODE.CANCELLED;
        } else if (fileShareFile != null && fileShareFile.status != FILE_STATUS.FAILED) {

            // 获取已经存在的文件信息，或者是断点续传的文件信息
            if (!TextUtils.isEmpty(fileShareFile.fileId)) {
                // Replaces the in-memory ids and url with the stored copy. If there is no stored
                // record, all three become null, so the code below falls through to a fresh init
                // request.
                final FShareFile localFileShareFile = FShareFileDao.getInstance().findByFileId(fileShareFile.fileId);
                fileShareFile.fileId = localFileShareFile == null ? null : localFileShareFile.fileId;
                fileShareFile.uploadId = localFileShareFile == null ? null : localFileShareFile.uploadId;
                fileShareFile.url = localFileShareFile == null ? null : localFileShareFile.url;
            }

            // A resume needs all three values restored. If the local file has disappeared, the
            // code also falls through to the init request.
            if (!TextUtils.isEmpty(fileShareFile.fileId) && !TextUtils.isEmpty(fileShareFile.uploadId) && !TextUtils.isEmpty(fileShareFile.url)) {
                // 已经存在上一次断开时候文件，直接进行续传，或者重新下载
                final File file = new File(fileShareFile.filePath);
                if (file.exists()) {
                    // parts are 5 MB (5242880 bytes) each
                    int partNum = (int) (file.length() / 5242880L);
                    // Part count is the file length divided by 5242880, rounded up. For a
                    // 12582912-byte file, 12582912 / 5242880 = 2 with a remainder of 2097152, so
                    // partNum is 3.
                    partNum = (file.length() % 5242880L != 0) ? (partNum + 1) : partNum;
                    int maxPartNum = FilePartDao.getInstance().getMaxPartNum(fileShareFile.fileId, fileShareFile.uploadId);
                    // If the highest stored part number is below the part count, parts remain and
                    // SUCCESS continues the upload. Otherwise FAST_UPLOAD makes doWork stop
                    // without calling completeUpload.
                    return (maxPartNum < partNum) ? TRANSACTION_CODE.SUCCESS : TRANSACTION_CODE.FAST_UPLOAD;
                }
            }

            // The init request needs a positive targetId, a non-empty name and fileKey, and a
            // positive size. Any other state throws instead of returning a code.
            if (fileShareFile.targetId > 0 && fileShareFile.fileName != null && fileShareFile.fileName.length() > 0 &&
                    fileShareFile.fileSize > 0 && fileShareFile.fileKey != null && fileShareFile.fileKey.length() > 0) {

                markStartTime();
                final TopicGetInitMultiUploadLoader loader = new TopicGetInitMultiUploadLoader(fileShareFile.fileDBId, fileShareFile.targetId,
                        fileShareFile.fileName, fileShareFile.fileSize, fileShareFile.fileKey);
                LogUtil.I(getName(), "initFShareFile: " + loader.toString());
                final TopicGetInitMultiUploadProcessor processor = new TopicGetInitMultiUploadProcessor(loader);
                // Registering the processor before execute lets cancel() reach this request while
                // it is running.
                fileShareLoaders.add(processor);

                final TopicGetInitMultiuploadResponse response = (TopicGetInitMultiuploadResponse) processor.execute();
                // A cancelled loader is mapped to PAUSED or CANCELLED according to the
                // transaction's state. If neither flag is set, the response is handled normally.
                if (loader.cancelled) {
                    if (isPaused()) {
                        return TRANSACTION_CODE.PAUSED;
                    } else if (isCancelled()) {
                        return TRANSACTION_CODE.CANCELLED;
                    }
                }

                if (response != null) {
                    LogUtil.I(getName(), "initFShareFile: " + response.toString());
                    String message;
                    if (response.code == FSHARE_RESP_CODE.OK) {
                        // FSHARE_FU_CODE.FALSE means the service wants the data uploaded, and only
                        // then are uploadId and url required. Any other fuCode is treated as a
                        // fast upload that needs only the fid.
                        if (response.fuCode == FSHARE_FU_CODE.FALSE) {
                            if (response.fid != null && response.fid.length() > 0 &&
                                    response.uploadId != null && response.uploadId.length() > 0 &&
                                    response.url != null && response.url.length() > 0) {

                                //设置URL
                                StringBuilder url = new StringBuilder();
                                // The service returns a relative url, so the full upload url is
                                // the configured endpoint followed by that path.
                                url.append(EndpointConfig.getEndpoint()).append(response.url);
                                fileShareFile.fileId = response.fid;
                                fileShareFile.uploadId = response.uploadId;
                                fileShareFile.url = url.toString();

                                LogUtil.I(getName(), "initFShareFile: Get Init Topic FShare File Response." + response.toString());
                                message = "initFShareFile: Get Init Topic FShare File Response. Success " + fileShareFile.toString();
                                LogUtil.I(getName(), message);

                                FShareFileDao.getInstance().remove(fileShareFile);

                                notifyStart(fileShareFile.fileId);

                                FileTransferRecord lastFileTransferRecord = null;
                                // A FileTransferRecord is built, and a FileAddTransferingEvent
                                // posted, only when the file list has no entry for this fid yet.
                                // This keeps a resumed or repeated start from adding a second
                                // entry.
                                if (TextUtils.isEmpty(fileShareFile.fileId) || FileListDao.getInstance().findByFid(fileShareFile.fileId) == null) {
                                    final FileTransferRecord record = new FileTransferRecord();
                                    record.setGid(fileShareFile.targetId);
                                    record.setFromImid(fileShareFile.uploaderUid);
                                    record.setToImid(fileShareFile.targetId);
                                    record.setFid(fileShareFile.fileId);
                                    record.setStatus(1);
                                    record.setOpType(1);
                                    record.setPath(fileShareFile.filePath);
                                    record.setName(fileShareFile.fileName);
                                    record.setMd5(fileShareFile.fileKey);
                                    record.setBmd5(fileShareFile.downloadUrl);
                                    record.setMsgId(fileShareFile.msgId);
                                    record.setTargetType(fileShareFile.targetType);
                                    record.setTime(System.currentTimeMillis());
                                    record.setSize(fileShareFile.fileSize);
                                    record.setUploadUserName(AccountUtil.getInstance().getUid());
                                    record.setTransactionId(this.hashCode());
                                    FileListDao.getInstance().removeFile(record);
                                    lastFileTransferRecord = record;

                                    HiApplication.getInstance().postBusEvent(new FileAddTransferingEvent(fileShareFile.fileId, fileShareFile.uploadBaiduId,
                                            fileShareFile.fileSize, 1,
                                            System.currentTimeMillis(), 1, lastFileTransferRecord));
                                }
                                result = TRANSACTION_CODE.SUCCESS;
                            } else {
                                result = TRANSACTION_CODE.SERVER_ERROR;
                                message = "initFShareFile: Get Init Topic FShare File Response. Server error " + response.code.getCode();
                                LogUtil.E(getName(), message);
                            }
                        } else {
                            // For a fast upload only the fid is taken from the response, and the
                            // report's upload type is set to 2.
                            fileShareFile.report.setUploadType(2);
                            fileShareFile.fileId = response.fid;
                            result = TRANSACTION_CODE.FAST_UPLOAD;
                            message = "initFShareFile: Get Init Topic FShare File Response. Fast upload " + response.code.getCode();
                            LogUtil.I(getName(), message);
                        }
                    } else if (response.code == FSHARE_RESP_CODE.SEND_TIMEOUT) {
                        result = TRANSACTION_CODE.TIMEOUT;
                        message = "initFShareFile: Get Init Topic FShare File Response. Timeout. " + response.code.getCode();
                        LogUtil.E(getName(), message);
                    } else if (response.code == FSHARE_RESP_CODE.BDUSS_ERROR) {
                        result = TRANSACTION_CODE.BDUSS_ERROR;
                        message = "initFShareFile: Get Init Topic FShare File Response. BDUSS_EXPIRE. " + response.code.getCode();
                        LogUtil.I(getName(), message);
                    } else if (response.code == FSHARE_RESP_CODE.NO_SPACE) {
                        result = TRANSACTION_CODE.NO_SPACE;
                        message = "initFShareFile: Get Init Topic FShare File Response. BDUSS_EXPIRE. " + response.code.getCode();
                        LogUtil.I(getName(), message);
                    } else {
                        result = TRANSACTION_CODE.SERVER_ERROR;
                        message = "initFShareFile: Get Init Topic FShare File Response. Server error. " + response.code.getCode();
                        LogUtil.E(getName(), message);
                    }
                    // Every non-null response is reported with step code 14, whichever branch
                    // produced the result. A null response is reported as ERROR and then thrown.
                    reportFileShareResult(14, response.code, message, fileShareFile.report, loader, processor);
                } else {
                    final String message = "get TopicGetInitMultiuploadResponse error";
                    reportFileShareResult(14, FSHARE_RESP_CODE.ERROR, message, fileShareFile.report, loader, processor);
                    throw new FileTransactionNullPointerException(getName() + " " + message);
                }
            } else {
                final String message = "init TopicGetInitMultiUploadLoader error";
                throw new FileTransactionNullPointerException(getName() + " " + message);
            }
        }

        return result;
    }

    /**
     * Builds the part list once. A list already present on the file is reused as it is. This must
     * run after initFShareFile, because each new part copies the fileId and uploadId set there.
     */
    private TRANSACTION_CODE preparePartList(final FShareFile fileShareFile) {

        TRANSACTION_CODE result = TRANSACTION_CODE.ERROR;

        if (isPaused()) {
            result = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            result = TRANSACTION_CODE.CANCELLED;
        } else if (fileShareFile.fileParts == null || fileShareFile.fileParts.isEmpty()) {
            // splitResumableChunks supplies each part's number, start offset, size and md5. A null
            // list yields PREPARE_PARTS_ERROR, which stops doWork.
            final List<PartMd5Info> partList = BosFileUtil.splitResumableChunks(fileShareFile);

            if (partList != null) {
                final List<FShareFilePart> fileParts = new ArrayList<>();
                for (PartMd5Info info : partList) {
                    FShareFilePart part = new FShareFilePart(info.getPartNumber());
                    part.setFileId(fileShareFile.fileId);
                    part.setUploadId(fileShareFile.uploadId);
                    part.setMd5(info.getMd5());
                    part.setStart(info.getPartStart());
                    part.setSize(info.getPartSize());
                    fileParts.add(part);
                }
                fileShareFile.fileParts = fileParts;
                result = TRANSACTION_CODE.SUCCESS;
                LogUtil.I(getName(), "PrepareFSharePart: Init part list success.");
            } else {
                LogUtil.I(getName(), "PrepareFSharePart: Can not get part list.");
                result = TRANSACTION_CODE.PREPARE_PARTS_ERROR;
            }
        } else {
            result = TRANSACTION_CODE.SUCCESS;
            LogUtil.I(getName(), "PrepareFSharePart: Already has part list.");
        }
        return result;
    }

    /**
     * Fetches the upload signature for one part and stores it on that part. It returns SUCCESS
     * only when the service answers OK and its sign list contains a non-empty sign for this part's
     * number.
     */
    private TRANSACTION_CODE requestPartSign(final FShareFile fileShareFile, final FShareFilePart shareFilePart) {

        TRANSACTION_CODE result = TRANSACTION_CODE.ERROR;

        if (isPaused()) {
            result = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            result = TRANSACTION_CODE.CANCELLED;
        } else if (fileShareFile != null && fileShareFile.fileDBId != -1 && fileShareFile.targetId > 0 &&
                fileShareFile.fileId != null && fileShareFile.fileId.length() > 0) {

            // Reached only when fileDBId is not -1, targetId is positive and fileId is non-empty.
            // Otherwise the method throws instead of returning a code.
            markStartTime();
            // The request list holds exactly one entry, the current part's number and md5. The
            // response must therefore contain exactly one sign to pass the size check below.
            final List<FSharePartRequest> shareParts = new ArrayList<>();
            final FSharePartRequest requestPart = new FSharePartRequest();
            requestPart.partNum = shareFilePart.getNum();
            requestPart.bmd5 = shareFilePart.getMd5();
            shareParts.add(requestPart);
            final TopicGetUploadPartSignLoader loader = new TopicGetUploadPartSignLoader(fileShareFile.fileDBId, fileShareFile.targetId,
                    fileShareFile.fileId, EndpointConfig.getHost(), fileShareFile.uploadId, shareParts);
            LogUtil.I(getName(), "getTopicUploadPartSign: " + loader.toString());
            final TopicGetUploadPartSignProcessor processor = new TopicGetUploadPartSignProcessor(loader);
            fileShareLoaders.add(processor);

            final TopicGetUploadPartSignResponse response = (TopicGetUploadPartSignResponse) processor.execute();

            if (loader.cancelled) {
                if (isPaused()) {
                    return TRANSACTION_CODE.PAUSED;
                } else if (isCancelled()) {
                    return TRANSACTION_CODE.CANCELLED;
                }
            }

            if (response != null) {
                // workerCount is overwritten with the numeric response code of the latest request,
                // whatever that code is.
                workerCount = response.code.getCode();
                String message;
                if (response.code == FSHARE_RESP_CODE.OK) {
                    if (response.partSignList == null || response.partSignList.isEmpty() ||
                            loader.partRequestList == null || loader.partRequestList.size() != response.partSignList.size()) {
                        result = TRANSACTION_CODE.SERVER_ERROR;
                        message = "getTopicUploadPartSign: Get Topic FShare File Sign Response. Server error. " + response.code.getCode();
                        LogUtil.E(getName(), message);
                    } else {
                        // Starts as SERVER_ERROR, so a sign list with no entry for this part
                        // number, or with an empty sign for it, still fails the part.
                        result = TRANSACTION_CODE.SERVER_ERROR;
                        LogUtil.I(getName(), "getTopicUploadPartSign: Get Topic FShare File Sign Response. Success.");
                        message = "getTopicUploadPartSign: Get Topic FShare File Sign Response. Success.";
                        for (FSharePartSign partSign: response.partSignList) {
                            // The loop stops at the first entry with a matching part number,
                            // whether or not its sign is usable.
                            if (shareFilePart.getNum() == partSign.partNum) {
                                if (partSign.partSign != null && partSign.partSign.length() > 0) {
                                    shareFilePart.setSign(partSign.partSign);
                                    message = "getTopicUploadPartSign: Save part sign: partNum=" + shareFilePart.getNum() +
                                            " partSign:" + shareFilePart.getSign();
                                    LogUtil.I(getName(), message);
                                    result = TRANSACTION_CODE.SUCCESS;
                                }
                                break;
                            }
                        }
                    }
                } else if (response.code == FSHARE_RESP_CODE.SEND_TIMEOUT) {
                    result = TRANSACTION_CODE.TIMEOUT;
                    message = "getTopicUploadPartSign: Get Topic FShare File Sign Response. Timeout. " + response.code.getCode();
                    LogUtil.E(getName(), message);
                } else if (response.code == FSHARE_RESP_CODE.BDUSS_ERROR) {
                    result = TRANSACTION_CODE.BDUSS_ERROR;
                    message = "getTopicUploadPartSign: Get Topic FShare File Sign Response. BDUSS_EXPIRE. " + response.code.getCode();
                    LogUtil.I(getName(), message);
                } else {
                    result = TRANSACTION_CODE.SERVER_ERROR;
                    message = "getTopicUploadPartSign: Get Topic FShare File Sign Response. Server error. " + response.code.getCode();
                    LogUtil.E(getName(), message);
                }
                // Sign requests are reported with step code 3. A null response is reported as
                // ERROR and then thrown.
                reportFileShareResult(3, response.code, message, fileShareFile.report, loader, processor);
            } else {
                final String message = "get TopicGetUploadPartSignResponse error";
                reportFileShareResult(3, FSHARE_RESP_CODE.ERROR, message, fileShareFile.report, loader, processor);
                throw new FileTransactionNullPointerException(getName() + " " + message);
            }

        } else {
            final String message = "getTopicUploadSign: init TopicGetUploadPartSignLoader error";
            throw new FileTransactionNullPointerException(getName() + message);
        }
        return result;
    }

    /**
     * Uploads one signed part to BOS, stores the returned etag on the part, and drives progress
     * through an UploadProgressListener.
     */
    private TRANSACTION_CODE uploadPart(final FShareFile fileShareFile, final FShareFilePart shareFilePart) {

        TRANSACTION_CODE result = TRANSACTION_CODE.ERROR;

        if (isPaused()) {
            result = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            result = TRANSACTION_CODE.CANCELLED;
        } else if (fileShareFile.filePath != null && fileShareFile.filePath.length() > 0) {

            final File file = new File(fileShareFile.filePath);
            // The upload url is reloaded from FShareFileDao rather than kept from initFShareFile.
            // If no stored record exists for the fileId, url becomes null and the check below
            // throws.
            final FShareFile localFileShareFile = FShareFileDao.getInstance().findByFileId(fileShareFile.fileId);
            fileShareFile.url = localFileShareFile == null ? null : localFileShareFile.url;
            if (file.exists() && fileShareFile.url != null && fileShareFile.url.length() > 0 &&
                    fileShareFile.uploadId != null && fileShareFile.uploadId.length() > 0 &&
                    shareFilePart.getNum() != -1 && shareFilePart.getSize() > 0 &&
                    shareFilePart.getStart() != -1 && shareFilePart.getMd5() != null &&
                    shareFilePart.getMd5().length() > 0 && shareFilePart.getSign() != null &&
                    shareFilePart.getSign().length() > 0) {

                // Every part field used by the loader must be valid, and the part must carry a
                // sign from requestPartSign. Otherwise the method throws.
                markStartTime();
                final UploadPartLoader loader = new UploadPartLoader(file, fileShareFile.url,
                        fileShareFile.uploadId, shareFilePart.getNum(), shareFilePart.getSize(),
                        shareFilePart.getStart(), shareFilePart.getMd5(), shareFilePart.getSign());
                LogUtil.I(getName(), "startUploadFile: " + loader.toString());

                final UploadPartProcessor processor = new UploadPartProcessor(loader);
                // BOS requests go into bosLoaders, which cancel() also covers.
                bosLoaders.add(processor);

                // parts are 5 MB (5242880 bytes) each; the last one may be smaller
                int partsNum = (int) (fileShareFile.fileSize / 5242880L);
                // The progress arithmetic assumes parts numbered from 1, as the comparison with
                // getNum() below implies. It weights each full part as 100 and the last part by
                // its share of 5242880 bytes.
                partsNum = (fileShareFile.fileSize % 5242880L != 0) ? partsNum + 1 : partsNum;
                int maxPartSize = 100;
                int partSize = 100;
                if (partsNum > 1) {
                    int lastpartSize = (int) (fileShareFile.fileSize % 5242880L);
                    // A size that divides exactly leaves a full last part. For example, a
                    // 10485760-byte file has 2 parts with a remainder of 0, so the last part also
                    // counts as 100.
                    lastpartSize = (lastpartSize == 0) ? 5242880 : lastpartSize;
                    partSize = (int) ((long) lastpartSize * (long) 100 / 5242880L);
                    // For the 12582912-byte file: lastpartSize 2097152 gives partSize 2097152 *
                    // 100 / 5242880 = 40, and maxPartSize = 2 * 100 + 40 = 240. A single-part file
                    // keeps maxPartSize and partSize at 100.
                    maxPartSize = (partsNum - 1) * maxPartSize + partSize;
                }
                // Only the last part uses the reduced weight. For the 3-part example, parts 1 and
                // 2 weigh 100 and part 3 weighs 40.
                partSize = (partsNum == shareFilePart.getNum()) ? partSize : 100;
                // partStart is the per-mille of the whole file already covered by earlier parts.
                // For part 2 of the 240 example it is 100 * 1 * 1000 / 240 = 416, so the starting
                // percent is 41. Part 1 gives 0.
                int partStart = (shareFilePart.getNum() == 0) ? 0 : (((100 * (shareFilePart.getNum() - 1)) * 1000) / maxPartSize);
                int progress = (partStart / 10);

                LogUtil.I(getName(), "startUploadPart. totalPartsSize:" + maxPartSize + " nowPartSize:" + partSize + " percent:" + progress + " milli:" + partStart);

                processor.setProgressListener(new UploadProgressListener(progress, partStart, partSize, maxPartSize));

                final EtagResponse response = (EtagResponse) processor.execute();

                if (response != null) {
                    workerCount = response.responseCode.getCode();
                    String message;
                    if (response.responseCode == BOS_RESP_CODE.SUCCESS) {
                        // An upload counts as SUCCESS only when BOS returns a non-empty etag.
                        // completeUpload later sends an etag for each part.
                        if (response.etag != null && response.etag.length() > 0) {
                            shareFilePart.setETag(response.etag);
                            LogUtil.I(getName(), "startUploadFile: save etag: " + response.etag);
                            result = TRANSACTION_CODE.SUCCESS;

                            message = "startUploadFile: get response success. " + response.responseCode;
                            LogUtil.I(getName(), message);
                        } else {
                            result = TRANSACTION_CODE.SERVER_ERROR;
                            message = "startUploadFile: get response server error. " + response.responseCode;
                            LogUtil.I(getName(), message);
                        }
                    } else if (response.responseCode == BOS_RESP_CODE.SEND_TIMEOUT) {
                        result = TRANSACTION_CODE.TIMEOUT;
                        message = "startUploadFile: get response timeout. " + response.responseCode;
                        LogUtil.I(getName(), message);
                    } else {
                        result = TRANSACTION_CODE.SERVER_ERROR;
                        message = "startUploadFile: get response server error. " + response.responseCode;
                        LogUtil.I(getName(), message);
                    }
                    // Part uploads are reported through the BOS reporting path, with the flag set
                    // to true.
                    reportBosResultWithFlag(true, response.responseCode, message, fileShareFile.report, loader, processor);
                } else {
                    final String message = "startUploadFile: init BOSUploadPartResponse error";
                    reportBosResultWithFlag(true, BOS_RESP_CODE.ERROR, message, fileShareFile.report, loader, processor);
                    bosLoaders.remove(processor);
                    throw new FileTransactionNullPointerException(getName() + message);
                }

                // Once its request has finished, the processor is removed from bosLoaders, on this
                // path and on the null-response path above, so a later cancel() no longer reaches
                // it.
                bosLoaders.remove(processor);

            } else {
                final String message = "startUploadFile: init BOSUploadPartLoader error";
                throw new FileTransactionNullPointerException(getName() + message);
            }
        } else {
            final String message = "startUploadFile: init BOSUploadPartLoader error";
            throw new FileTransactionNullPointerException(getName() + message);
        }

        return result;
    }

    /**
     * Asks the service to join the uploaded parts, sending one etag and part number for each part.
     * It throws when there are no parts or when the fileId or uploadId is missing.
     */
    private TRANSACTION_CODE completeUpload(final FShareFile fileShareFile) {

        TRANSACTION_CODE result = TRANSACTION_CODE.SUCCESS;

        if (isPaused()) {
            result = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            result = TRANSACTION_CODE.CANCELLED;
        } else {
            final List<FSharePartComplete> partCompleteList = new ArrayList<>();
            // The part list is rebuilt from FilePartDao for this fileId and uploadId, replacing
            // the in-memory list. Its etags are taken from those stored records.
            fileShareFile.fileParts = FilePartDao.getInstance().findParts(fileShareFile.fileId, fileShareFile.uploadId);
            for (FShareFilePart part : fileShareFile.fileParts) {
                FSharePartComplete partComplete = new FSharePartComplete();
                partComplete.etag = part.getETag();
                partComplete.partNumber = part.getNum();
                partCompleteList.add(partComplete);
            }

            if (!partCompleteList.isEmpty() && fileShareFile.targetId > 0 && fileShareFile.fileId != null &&
                    fileShareFile.fileId.length() > 0 && fileShareFile.uploadId != null && fileShareFile.uploadId.length() > 0) {

                markStartTime();
                final TopicSetCompleteMultipartUploadLoader loader = new TopicSetCompleteMultipartUploadLoader(fileShareFile.fileDBId, fileShareFile.targetId,
                        fileShareFile.fileId, fileShareFile.uploadId, partCompleteList);

                LogUtil.I(getName(), "setTopicCompleteMultipartUpload: " + loader.toString());

                final TopicSetCompleteMultipartUploadProcessor processor = new TopicSetCompleteMultipartUploadProcessor(loader);
                fileShareLoaders.add(processor);

                final TopicSetCompleteMultipartUploadResponse response = (TopicSetCompleteMultipartUploadResponse) processor.execute();
                if (loader.cancelled) {
                    if (isPaused()) {
                        return TRANSACTION_CODE.PAUSED;
                    } else if (isCancelled()) {
                        return TRANSACTION_CODE.CANCELLED;
                    }
                }

                if (response != null) {
                    String message;
                    if (response.code == FSHARE_RESP_CODE.OK) {
                        result = TRANSACTION_CODE.SUCCESS;
                        message = "setTopicCompleteMultipartUpload:  success. " + response.code;
                        LogUtil.I(getName(), message);
                    } else if (response.code == FSHARE_RESP_CODE.SEND_TIMEOUT) {
                        result = TRANSACTION_CODE.TIMEOUT;
                        message = "setTopicCompleteMultipartUpload:  timeout. " + response.code;
                        LogUtil.I(getName(), message);
                    } else if (response.code == FSHARE_RESP_CODE.BDUSS_ERROR) {
                        result = TRANSACTION_CODE.BDUSS_ERROR;
                        message = "setTopicCompleteMultipartUpload: BDUSS_EXPIRE. " + response.code.getCode();
                        LogUtil.I(getName(), message);
                    } else {
                        result = TRANSACTION_CODE.SERVER_ERROR;
                        message = "setTopicCompleteMultipartUpload:  server error. " + response.code;
                        LogUtil.I(getName(), message);
                    }
                    // Completion requests are reported with step code 7. A null response is
                    // reported as ERROR and then thrown.
                    reportFileShareResult(7, response.code, message, fileShareFile.report, loader, processor);
                } else {
                    reportFileShareResult(7, FSHARE_RESP_CODE.ERROR, "get opicSetCompleteMultipartUploadResponse error", fileShareFile.report, loader, processor);
                    final String message = "setTopicCompleteMultipartUpload: init topicSetCompleteMultipartUploadResponse error";
                    throw new FileTransactionNullPointerException(getName() + message);
                }
            } else {
                final String message = "setTopicCompleteMultipartUpload: init tpoicSetCompleteMultipartUploadLoader error";
                throw new FileTransactionNullPointerException(getName() + message);
            }
        }

        return result;
    }

    /**
     * Cancels every registered processor in both lists, but only when the base state is already
     * paused or cancelled. In any other state it does nothing, so the pause or cancel flag must be
     * set before this is called.
     */
    @Override
    public void cancel() {
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor processor: fileShareLoaders) {
                    processor.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor processor: bosLoaders) {
                    processor.cancel();
                }
            }
        }

        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor processor: fileShareLoaders) {
                    processor.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor processor: bosLoaders) {
                    processor.cancel();
                }
            }
        }
    }

    /**
     * Turns byte progress within the current part into a whole-file percent. It uses the per-mille
     * offset and weights computed in uploadPart.
     */
    private class UploadProgressListener implements ProgressListener {

        /**
         * The last percent published. It starts at the part's starting percent, so only values
         * above that starting percent are ever published.
         */
        private int percent = 0;

        /**
         * partOffset is the per-mille already done before this part, partSize is this part's
         * weight, and totalSize is the weight of the whole file, such as 240 in the 3-part
         * example.
         */
        private final int partOffset, partSize, totalSize;

        UploadProgressListener(int progress, int offset, int size, int total) {
            this.percent = progress;
            this.partOffset = offset;
            this.partSize = size;
            this.totalSize = total;
        }

        /**
         * The totalSize parameter is the byte total of this request and shadows the field. The
         * field is read as this.totalSize.
         */
        @Override
        public void onProgress(long curProgress, long totalSize) {
            // A report claiming more bytes than the total is ignored.
            if (totalSize < curProgress) {
                return;
            }
            // For part 2 of the 240 example at half its bytes: 0.5 * 1000 * 100 / 240 = 208, plus
            // the 416 offset gives 624, which divides down to 62 percent.
            int p = (int) (curProgress * 1000 * partSize / totalSize / this.totalSize);
            p += this.partOffset;
            p = p / 10;
            // Only an increase is published. The shared progress field is updated and each
            // non-null listener receives the new percent.
            if (p > this.percent) {
                this.percent = p;
                progress = this.percent;
                LogUtil.I(getName(), "Upload Progress: " + this.percent);
                if (getListeners() != null) {
                    for (FShareTransactionListener listener: getListeners()) {
                        if (listener != null) {
                            listener.onProgress(percent);
                        }
                    }
                }
            }
        }
    }

}
