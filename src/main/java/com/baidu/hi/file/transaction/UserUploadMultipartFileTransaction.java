/*
 * Uploads one local file to the file-share service in parts of 5242880 bytes, then shares it with
 * a target user or group. doWork drives the steps in order: prepareFile, initUpload,
 * preparePartList, then signPart and uploadPart for each part, then notifyMultipartUpload and
 * shareUpload. Each step returns a TRANSACTION_CODE, and the first code other than SUCCESS ends
 * the run. A FAST_UPLOAD result skips the part steps and goes straight to sharing. All steps read
 * and write the one shareFile object. Each network processor is added to the inherited
 * fileShareLoaders or bosLoaders lists so that cancel() can stop requests still in flight.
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
import com.baidu.hi.file.db.FShareFileDao;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.db.FilePartDao;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.FSharePartComplete;
import com.baidu.hi.file.fileshare.FSharePartRequest;
import com.baidu.hi.file.fileshare.FSharePartSign;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.loader.UserGetInitMultipleUploadLoader;
import com.baidu.hi.file.fileshare.loader.UserGetUploadPartSignLoader;
import com.baidu.hi.file.fileshare.loader.UserSetNotifyMultiplePartUploadLoader;
import com.baidu.hi.file.fileshare.loader.UserSetShareLoader;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.fileshare.processor.UserGetInitMultipleUploadProcessor;
import com.baidu.hi.file.fileshare.processor.UserGetUploadPartSignProcessor;
import com.baidu.hi.file.fileshare.processor.UserSetNotifyMultiplePartUploadProcessor;
import com.baidu.hi.file.fileshare.processor.UserSetShareProcessor;
import com.baidu.hi.file.fileshare.response.FidOnlyResponse;
import com.baidu.hi.file.fileshare.response.UserGetInitMultipleUploadResponse;
import com.baidu.hi.file.fileshare.response.UserGetUploadPartSignResponse;
import com.baidu.hi.file.fileshare.response.UserSetNotifyMultiplePartUploadResponse;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserUploadMultipartFileTransaction extends AbstractFileTransaction {
    /**
     * The one record the whole run works on: prepareFile fills it, and every later step reads and
     * writes its ids, url, part list and report.
     */
    private FShareFile shareFile;

    public UserUploadMultipartFileTransaction(FShareFile shareFile, boolean isTopPriority) {
        this.shareFile = shareFile;
    }

    /**
     * Returns the first failing step's code, or SUCCESS once the share request succeeds. A pause
     * or cancel seen by a step comes back as PAUSED or CANCELLED, so a later call can resume from
     * the parts the DAO already records.
     */
    @Override
    public TRANSACTION_CODE doWork() {
        // Only a record that arrives with a fileId has its file-list row tagged with this
        // transaction's hashCode here; a fresh upload gets its transactionId later, on the
        // FileTransferRecord built in initUpload.
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            FileListDao.getInstance().updateTransactionId(shareFile.fileId, this.hashCode());
        }

        // prepareFile fills in and returns shareFile itself, so uploadFile and shareFile are the
        // same object for the rest of the run.
        FShareFile uploadFile = prepareFile(shareFile.filePath, shareFile.targetId, shareFile.targetType);

        TRANSACTION_CODE result = TRANSACTION_CODE.NOT_EXISTED;
        // A missing local file ends the run with NOT_EXISTED before any report or network request.
        if (!new File(uploadFile.filePath).exists()) {
            return result;
        }

        fillFileShareReport(false, uploadFile);

        // SUCCESS means parts still have to be sent. FAST_UPLOAD means initUpload found nothing
        // left to send, so the part loop and the notify step are skipped. Any other code aborts.
        result = initUpload(uploadFile);
        if (result != TRANSACTION_CODE.SUCCESS && result != TRANSACTION_CODE.FAST_UPLOAD) {
            return result;
        }
        if (result == TRANSACTION_CODE.SUCCESS) {

            result = preparePartList(uploadFile);
            if (result != TRANSACTION_CODE.SUCCESS) {
                return result;
            }
            // The highest part number the DAO holds for this fileId and uploadId. With lastPartNum
            // 2, parts 1 and 2 are skipped and the upload starts at part 3; with 0, every part is
            // sent.
            int lastPartNum = FilePartDao.getInstance().getMaxPartNum(uploadFile.fileId, uploadFile.uploadId);

            for (FShareFilePart part : uploadFile.fileParts) {
                // Parts already uploaded in an earlier attempt are skipped
                if (part.getNum() < (lastPartNum + 1)) {
                    uploadFile.report.setUploadType(5);
                    continue;
                }
                // Each part is signed and then uploaded before the next one starts. On the first
                // failure the method returns at once, and later parts are left for another run.
                result = signPart(uploadFile, part);
                if (result != TRANSACTION_CODE.SUCCESS) {
                    return result;
                }

                result = uploadPart(uploadFile, part);
                if (result != TRANSACTION_CODE.SUCCESS) {
                    return result;
                }
                // This line is reached only after signing and uploading both succeed, so the part
                // passed to FilePartDao.removePart already carries its sign and etag.
                FilePartDao.getInstance().removePart(part);
                uploadFile.currentFrameIndex += 1;
            }
            // Sent only after every part has been skipped or uploaded.
            result = notifyMultipartUpload(uploadFile);
            if (result != TRANSACTION_CODE.SUCCESS) {
                return result;
            }
        }

        // Both the normal path and the FAST_UPLOAD path end with the share request.
        result = shareUpload(uploadFile);
        if (result != TRANSACTION_CODE.SUCCESS) {
            return result;
        }
        return TRANSACTION_CODE.SUCCESS;
    }


    /**
     * Builds the upload record from the path and the logged-in account, overwriting the target,
     * uploader, name, type and load type on shareFile. It computes the digest only when the file
     * exists.
     */
    private FShareFile prepareFile(final String path, final long targetId, final int targetType) {
        shareFile.targetId = targetId;
        shareFile.targetType = targetType;
        shareFile.uploaderUid = AccountUtil.getInstance().getImid();
        shareFile.uploadBaiduId = AccountUtil.getInstance().getImidString();
        shareFile.fileName = FileUtil.getFileNameWithExtension(path);
        shareFile.filePath = path;
        shareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(path));
        shareFile.loadType = FILE_LOAD_TYPE.UPLOAD;
        shareFile.fileId = shareFile.fileId;

        File file = new File(path);
        if (file.exists()) {
            // The digest's md5 becomes fileKey and its bmd5 becomes downloadUrl. A null digest
            // leaves an empty key and a size of 0. initUpload then throws on those values, unless
            // it finds a resume record first.
            BosFileUtil.BosFileInfo bosFileInfo = BosFileUtil.computeFileDigest(path);
            shareFile.fileKey = bosFileInfo != null ? bosFileInfo.md5 : "";
            shareFile.downloadUrl = bosFileInfo != null ? bosFileInfo.bmd5 : "";
            shareFile.fileSize = bosFileInfo != null ? bosFileInfo.size : 0;
            shareFile.status = FILE_STATUS.PROCESSING;
        } else {
            // A FAILED status makes initUpload return ERROR without sending any request.
            shareFile.status = FILE_STATUS.FAILED;
        }
        LogUtil.I(getName(), "Prepare FShare file: " + shareFile.toString());
        return shareFile;

    }

    private TRANSACTION_CODE initUpload(final FShareFile uploadFile) {
        // Pause is checked before cancel, so when both flags are set the result is PAUSED. The
        // other steps use the same order.
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }

        if (uploadFile == null || uploadFile.status == FILE_STATUS.FAILED) {
            return TRANSACTION_CODE.ERROR;
        }

        // The caller's fileId is trusted only if FShareFileDao has a record for it. When no record
        // exists, fileId and uploadId are both cleared, which forces a fresh init request below.
        if (!TextUtils.isEmpty(uploadFile.fileId)) {
            FShareFile record = FShareFileDao.getInstance().findByFileId(uploadFile.fileId);
            uploadFile.fileId = (record == null ? null : record.fileId);
            uploadFile.uploadId = (record == null ? null : record.uploadId);
        }

        if (!TextUtils.isEmpty(uploadFile.fileId) && !TextUtils.isEmpty(uploadFile.uploadId)) {
            File file = new File(uploadFile.filePath);
            if (file.exists()) {
                // Ceiling division by the part size. A file of 12582912 bytes gives 2 whole parts
                // and a remainder of 2097152, so partCount becomes 3.
                int partCount = (int) (file.length() / 5242880L);
                if (file.length() % 5242880L != 0) {
                    partCount++;
                }

                // Resume check. If the DAO's highest part is 2 and partCount is 3, the result is
                // SUCCESS and doWork uploads from part 3. A highest part of 3 or more returns
                // FAST_UPLOAD, which skips both the parts and the notify step.
                int partNum = FilePartDao.getInstance().getMaxPartNum(uploadFile.fileId, uploadFile.uploadId);
                if (partNum < partCount) {
                    return TRANSACTION_CODE.SUCCESS;
                }

                return TRANSACTION_CODE.FAST_UPLOAD;
            }
        }

        // A fresh init needs a positive target, a name, a size, a key and a downloadUrl. Missing
        // values throw FileTransactionNullPointerException instead of returning a code.
        if (uploadFile.targetId <= 0 || uploadFile.fileName == null || uploadFile.fileName.length() <= 0
                || uploadFile.fileSize <= 0 || uploadFile.fileKey == null || uploadFile.fileKey.length() <= 0
                || TextUtils.isEmpty(uploadFile.downloadUrl)) {
            throw new FileTransactionNullPointerException(getName()
                    + " init UserGetInitMultiUploadLoader error");
        }
        markStartTime();

        UserGetInitMultipleUploadLoader loader = new UserGetInitMultipleUploadLoader(uploadFile.fileName,
                uploadFile.fileSize, uploadFile.fileKey, uploadFile.downloadUrl, EndpointConfig.getHost(),
                uploadFile.targetId, uploadFile.targetType);

        LogUtil.I(getName(), "initFShareFile: " + loader.toString());

        UserGetInitMultipleUploadProcessor processor = new UserGetInitMultipleUploadProcessor(loader);
        // Registered so that cancel() can abort this request while execute() is blocked.
        fileShareLoaders.add(processor);

        UserGetInitMultipleUploadResponse response = (UserGetInitMultipleUploadResponse) processor.execute();
        // A request stopped by cancel() maps to PAUSED or CANCELLED and its response is ignored.
        // If the loader was cancelled while neither flag is set, handling continues with the
        // response.
        if (loader.cancelled) {
            if (isPaused()) {
                return TRANSACTION_CODE.PAUSED;
            } else if (isCancelled()) {
                return TRANSACTION_CODE.CANCELLED;
            }
        }
        // A null response is still reported, with FSHARE_RESP_CODE.ERROR, before the exception is
        // thrown.
        if (response == null) {
            reportFileShareResult(12, FSHARE_RESP_CODE.ERROR,
                    "get UserGetInitMultiuploadResponse error", uploadFile.report, loader, processor);
            throw new FileTransactionNullPointerException(getName() + " get UserGetInitMultiuploadResponse error");
        }
        LogUtil.I(getName(), "initFShareFile: " + response.toString());

        TRANSACTION_CODE result;
        String errorMsg;
        switch (response.code) {
            case OK:
                // A plain OK needs both a fid and an uploadId, because the part steps and the
                // notify step send both.
                if (response.fid != null && response.fid.length() > 0 && response.uploadId != null && response.uploadId.length() > 0) {
                    uploadFile.fileId = response.fid;
                    uploadFile.uploadId = response.uploadId;
                    errorMsg = "initFShareFile: Get Init User FShare File Response. Success " + uploadFile.toString();
                    LogUtil.I(getName(), errorMsg);
                    // The new ids are stored on uploadFile first. The record is then passed to
                    // FShareFileDao.remove, and notifyStart runs with the new fileId.
                    FShareFileDao.getInstance().remove(uploadFile);
                    notifyStart(uploadFile.fileId);

                    // A transfer record is built and an add event is posted only when the file
                    // list has no row for this fid yet. This keeps repeated runs for the same fid
                    // from posting the event again.
                    if (TextUtils.isEmpty(uploadFile.fileId) || FileListDao.getInstance().findByFid(uploadFile.fileId) == null) {
                        FileTransferRecord record = new FileTransferRecord();
                        record.setGid(uploadFile.targetId);
                        record.setFromImid(uploadFile.uploaderUid);
                        record.setToImid(uploadFile.targetId);
                        record.setFid(uploadFile.fileId);
                        record.setStatus(1);
                        record.setOpType(1);
                        record.setPath(uploadFile.filePath);
                        record.setName(uploadFile.fileName);
                        record.setMd5(uploadFile.fileKey);
                        record.setBmd5(uploadFile.downloadUrl);
                        record.setMsgId(uploadFile.msgId);
                        record.setTargetType(uploadFile.targetType);
                        record.setTime(System.currentTimeMillis());
                        record.setSize(uploadFile.fileSize);
                        record.setUid(AccountUtil.getInstance().getUid());
                        record.setTransactionId(this.hashCode());
                        FileListDao.getInstance().removeFile(record);
                        HiApplication.getInstance().postBusEvent(
                                new FileAddTransferingEvent(uploadFile.fileId, uploadFile.uploadBaiduId,
                                        uploadFile.fileSize, 1, System.currentTimeMillis(), 1, record));
                    }
                    result = TRANSACTION_CODE.SUCCESS;
                } else {
                    errorMsg = "initFShareFile: Get Init User FShare File Response. Server error "
                            + response.code.getCode();
                    LogUtil.E(getName(), errorMsg);
                    result = TRANSACTION_CODE.SERVER_ERROR;
                }
                break;
            // Both codes need only a fid. uploadId is copied as the server sent it, and doWork
            // moves straight on to sharing.
            case FAST_UPLOAD:
            case FILE_EXIST:
                if (response.fid != null && response.fid.length() > 0) {
                    uploadFile.report.setUploadType(2);
                    uploadFile.fileId = response.fid;
                    uploadFile.uploadId = response.uploadId;
                    errorMsg = "initFShareFile: Get Init User FShare File Response. Success " + uploadFile.toString();
                    LogUtil.I(getName(), errorMsg);
                    result = TRANSACTION_CODE.FAST_UPLOAD;
                } else {
                    errorMsg = "initFShareFile: Get Init User FShare File Response. Server error "
                            + response.code.getCode();
                    LogUtil.E(getName(), errorMsg);
                    result = TRANSACTION_CODE.SERVER_ERROR;
                }
                break;
            case SEND_TIMEOUT:
                errorMsg = "initFShareFile: Get Init User FShare File Response. Timeout. " + response.code.getCode();
                LogUtil.E(getName(), errorMsg);
                result = TRANSACTION_CODE.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                errorMsg = "initFShareFile: Get Init User FShare File Response. BDUSS_EXPIRE. "
                        + response.code.getCode();
                LogUtil.E(getName(), errorMsg);
                result = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            case EXCEED_QUOTA:
                errorMsg = "initFShareFile: Get Init User FShare File Response. EXCEED_QUOTA. "
                        + response.code.getCode();
                LogUtil.I(getName(), errorMsg);
                result = TRANSACTION_CODE.NO_SPACE;
                break;
            default:
                errorMsg = "initFShareFile: Get Init User FShare File Response. Server error. "
                        + response.code.getCode();
                LogUtil.E(getName(), errorMsg);
                result = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        // Each branch of the switch, failures included, is reported exactly once under code 12
        // with its own message.
        reportFileShareResult(12, response.code,
                errorMsg, uploadFile.report, loader, processor);
        return result;
    }

    /**
     * Builds the in-memory part list from the file's chunk digests. It returns SUCCESS, or
     * PREPARE_PARTS_ERROR when no chunk list can be made.
     */
    private TRANSACTION_CODE preparePartList(FShareFile uploadFile) {
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }

        // A list that is already filled is kept as it is, so a second run on the same object does
        // not split the file again.
        if (uploadFile.fileParts != null && !uploadFile.fileParts.isEmpty()) {
            LogUtil.I(getName(), "PrepareFSharePart: Already has part list.");
            return TRANSACTION_CODE.SUCCESS;
        }

        List<PartMd5Info> infos = BosFileUtil.splitResumableChunks(uploadFile);
        if (infos != null) {
            List<FShareFilePart> parts = new ArrayList<>();
            // Each part is stamped with the fileId and uploadId from initUpload, along with its
            // own number, md5, start offset and size.
            for (PartMd5Info partInfo : infos) {
                FShareFilePart part = new FShareFilePart(partInfo.getPartNumber());
                part.setFileId(uploadFile.fileId);
                part.setUploadId(uploadFile.uploadId);
                part.setMd5(partInfo.getMd5());
                part.setStart(partInfo.getPartStart());
                part.setSize(partInfo.getPartSize());
                parts.add(part);
            }
            uploadFile.fileParts = parts;
            LogUtil.I(getName(), "PrepareFSharePart: Init part list success.");
            return TRANSACTION_CODE.SUCCESS;
        } else {
            LogUtil.I(getName(), "PrepareFSharePart: Can not get part list.");
            return TRANSACTION_CODE.PREPARE_PARTS_ERROR;
        }
    }

    /**
     * Asks the server for a sign for one part. On success it stores the sign on the part and sets
     * uploadFile.url, which uploadPart then uses.
     */
    private TRANSACTION_CODE signPart(final FShareFile uploadFile, FShareFilePart part) {
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        markStartTime();

        // The request list always holds exactly one part. That is why the OK branch below requires
        // the response to list the same number of parts as the loader.
        List<FSharePartRequest> requests = new ArrayList<>();
        FSharePartRequest request = new FSharePartRequest();
        request.partNum = part.getNum();
        request.bmd5 = part.getMd5();
        requests.add(request);

        UserGetUploadPartSignLoader loader = new UserGetUploadPartSignLoader(uploadFile.fileId,
                uploadFile.uploadId, EndpointConfig.getHost(), requests, uploadFile.targetId, uploadFile.targetType);
        UserGetUploadPartSignProcessor processor = new UserGetUploadPartSignProcessor(loader);
        fileShareLoaders.add(processor);

        UserGetUploadPartSignResponse response = (UserGetUploadPartSignResponse) processor.execute();
        if (loader.cancelled) {
            if (isPaused()) {
                return TRANSACTION_CODE.PAUSED;
            } else if (isCancelled()) {
                return TRANSACTION_CODE.CANCELLED;
            }
        }
        if (response == null) {
            reportFileShareResult(3, FSHARE_RESP_CODE.ERROR,
                    "get UserGetUploadPartSignResponse error", uploadFile.report, loader, processor);
            throw new FileTransactionNullPointerException(getName() + " get UserGetUploadPartSignResponse error");
        }
        TRANSACTION_CODE result;
        String errorMsg;
        switch (response.code) {
            case OK:
                // The response counts as usable only if it has parts, its count matches
                // loader.partList, and it carries a url.
                if (response.parts != null && !response.parts.isEmpty() && loader.partList != null && loader.partList.size() == response.parts.size() && !TextUtils.isEmpty(response.url)) {
                    LogUtil.I(getName(), "userUserUploadPartSign: " + "Get User Part Sign Response. " + "Success.");
                    // The url is rebuilt on every part as the endpoint plus the returned path.
                    // Every later upload uses the most recent value.
                    uploadFile.url = EndpointConfig.getEndpoint() + response.url;
                    // SERVER_ERROR is the default. Only an entry whose partNum matches this part
                    // and whose sign is non-empty turns the result into SUCCESS. The loop stops at
                    // the first matching partNum, even when that entry's sign is empty.
                    result = TRANSACTION_CODE.SERVER_ERROR;
                    errorMsg = "userUserUploadPartSign: Get User Part Sign Response. " + "Success.";
                    for (FSharePartSign sign : response.parts) {
                        if (part.getNum() == sign.partNum) {
                            if (sign.partSign != null && sign.partSign.length() > 0) {
                                part.setSign(sign.partSign);
                                errorMsg = "userUserUploadPartSign: Save part sign: partNum="
                                        + part.getNum() + " partSign:" + part.getSign();
                                LogUtil.I(getName(), errorMsg);
                                result = TRANSACTION_CODE.SUCCESS;
                            }
                            break;
                        }
                    }
                } else {
                    errorMsg = "userUserUploadPartSign: Get User Part Sign Response. " + "Server error. "
                            + response.code.getCode();
                    LogUtil.E(getName(), errorMsg);
                    result = TRANSACTION_CODE.SERVER_ERROR;
                }
                break;
            case SEND_TIMEOUT:
                errorMsg = "userUserUploadPartSign: Get User Part Sign Response. Timeout. "
                        + response.code.getCode();
                LogUtil.E(getName(), errorMsg);
                result = TRANSACTION_CODE.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                errorMsg = "userUserUploadPartSign: Get User Part Sign Response. BDUSS_EXPIRE. "
                        + response.code.getCode();
                LogUtil.E(getName(), errorMsg);
                result = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            default:
                errorMsg = "userUserUploadPartSign: Get User Part Sign Response. Server error. "
                        + response.code.getCode();
                LogUtil.E(getName(), errorMsg);
                result = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        reportFileShareResult(3, response.code,
                errorMsg, uploadFile.report, loader, processor);
        return result;
    }

    /**
     * Sends one part's bytes using the url, uploadId and sign gathered earlier. On success it
     * stores the returned etag on the part. It also reports progress over the whole file through
     * UploadProgressListener.
     */
    private TRANSACTION_CODE uploadPart(final FShareFile uploadFile, FShareFilePart part) {
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }

        if (uploadFile.filePath == null || uploadFile.filePath.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartLoader error");
        }
        File file = new File(uploadFile.filePath);
        // Every value the part loader needs is checked up front. A missing url, uploadId, md5 or
        // sign, or a part number, size or start that is unset, throws instead of returning a code.
        if (!file.exists() || uploadFile.url == null || uploadFile.url.length() <= 0 ||
                uploadFile.uploadId == null || uploadFile.uploadId.length() <= 0    ||
                part.getNum() == -1 || part.getSize() <= 0 || part.getStart() == -1        ||
                part.getMd5() == null || part.getMd5().length() <= 0 || part.getSign() == null ||
                part.getSign().length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartLoader error");
        }
        markStartTime();

        UploadPartLoader loader = new UploadPartLoader(file, uploadFile.url,
                uploadFile.uploadId, part.getNum(), part.getSize(), part.getStart(), part.getMd5(), part.getSign());
        LogUtil.I(getName(), "startUploadFile: " + loader.toString());

        // Each full part weighs 100, the last part its share of the part size
        int totalSize = 100;
        int nowSize = 100;
        // The same ceiling division as in initUpload, but it uses the recorded fileSize rather
        // than the file's current length on disk.
        int partCount = (int) (uploadFile.fileSize / 5242880L);
        if (uploadFile.fileSize % 5242880L != 0) {
            partCount++;
        }
        // With fileSize 12582912 there are 3 parts and the last one holds 2097152 bytes, which
        // gives a weight of 2097152*100/5242880 = 40. totalSize is then 100*2 + 40 = 240. A file
        // that fits in one part keeps totalSize at 100.
        if (partCount > 1) {
            long lastPartSize = uploadFile.fileSize % 5242880L;
            if (lastPartSize == 0) {
                lastPartSize = 5242880L;
            }
            int lastPartPresent = (int) ((lastPartSize * 100) / 5242880L);
            totalSize = 100 * (partCount - 1) + lastPartPresent;
        }

        // Only the last part gets the reduced weight. In the example above, part 3 gets 240 - 200
        // = 40, and parts 1 and 2 keep 100.
        if (partCount == part.getNum()) {
            nowSize = totalSize - ((partCount - 1) * 100);
        }

        // The number of whole parts before this one, so progress starts at 0 for part 1. A part
        // number of 0 also maps to 0.
        int currentPartNum = (part.getNum() != 0) ? part.getNum() - 1 : 0;
        // The starting point in tenths of a percent. In the example, part 2 starts at 100000*1/240
        // = 416, or 41 percent, and part 3 starts at 100000*2/240 = 833, or 83 percent.
        int beginBfbs = 100000 * currentPartNum / totalSize;
        int percent = beginBfbs / 10;
        LogUtil.I(getName(), "startUploadPart. totalPartsSize:" + totalSize
                + " nowPartSize:" + nowSize + " percent:" + percent + " milli:" + beginBfbs);

        UploadPartProcessor uploadPartProcessor = new UploadPartProcessor(loader);
        uploadPartProcessor.setProgressListener(
                new UploadProgressListener(percent, beginBfbs, nowSize, totalSize));
        // Kept in bosLoaders only for as long as the request runs. Both the null path and the
        // normal path remove it again, so cancel() reaches only the upload that is currently in
        // flight.
        bosLoaders.add(uploadPartProcessor);

        EtagResponse response = (EtagResponse) uploadPartProcessor.execute();
        // Unlike the file-share steps, there is no loader.cancelled check here. A cancelled upload
        // is judged only by its response.
        if (response == null) {
            reportBosResultWithFlag(true, BOS_RESP_CODE.ERROR, "startUploadFile: init BOSUploadPartResponse error",
                    uploadFile.report, loader, uploadPartProcessor);
            bosLoaders.remove(uploadPartProcessor);
            throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartResponse error");
        }
        TRANSACTION_CODE result;
        String errorMsg;
        switch (response.responseCode) {
            case SUCCESS:
                // A SUCCESS response without an etag counts as SERVER_ERROR, because
                // notifyMultipartUpload sends the etag of each part.
                if (response.etag != null && response.etag.length() > 0) {
                    part.setETag(response.etag);
                    LogUtil.I(getName(), "startUploadFile: save etag: " + response.etag);
                    errorMsg = "startUploadFile: get response success. " + response.responseCode;
                    LogUtil.I(getName(), errorMsg);
                    result = TRANSACTION_CODE.SUCCESS;
                    break;
                } else {
                    errorMsg = "startUploadFile: get response server error. " + response.responseCode;
                    LogUtil.I(getName(), errorMsg);
                    result = TRANSACTION_CODE.SERVER_ERROR;
                    break;
                }
            case SEND_TIMEOUT:
                errorMsg = "startUploadFile: get response timeout. " + response.responseCode;
                LogUtil.I(getName(), errorMsg);
                result = TRANSACTION_CODE.TIMEOUT;
                break;
            default:
                errorMsg = "startUploadFile: get response server error. " + response.responseCode;
                LogUtil.I(getName(), errorMsg);
                result = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        reportBosResultWithFlag(true, response.responseCode, errorMsg,
                uploadFile.report, loader, uploadPartProcessor);
        bosLoaders.remove(uploadPartProcessor);
        return result;
    }

    /**
     * Tells the server that every part is in place by sending the part number and etag of each
     * part. The result is SUCCESS, TIMEOUT, BDUSS_ERROR or SERVER_ERROR, unless a pause or cancel
     * comes first.
     */
    private TRANSACTION_CODE notifyMultipartUpload(final FShareFile uploadFile) {
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        List<FSharePartComplete> partCompleteList = new ArrayList<>();
        // The part list is replaced by what FilePartDao.findParts returns for this fileId and
        // uploadId, so the etags sent here are those the DAO holds, not only the ones set during
        // this run.
        uploadFile.fileParts = FilePartDao.getInstance().findParts(uploadFile.fileId, uploadFile.uploadId);
        for (FShareFilePart filePart : uploadFile.fileParts) {
            FSharePartComplete partComplete = new FSharePartComplete();
            partComplete.etag = filePart.getETag();
            partComplete.partNumber = filePart.getNum();
            partCompleteList.add(partComplete);
        }

        // An empty part list or missing ids throws. So this step needs at least one part that the
        // DAO returns.
        if (partCompleteList.isEmpty() || uploadFile.targetId <= 0 || uploadFile.fileId == null
                || uploadFile.fileId.length() <= 0 || uploadFile.uploadId == null
                || uploadFile.uploadId.length() <= 0) {
            throw new FileTransactionNullPointerException(getName()
                    + "userNotifyMultipartUpload: init init userSetNotifyMultipartUploadLoader error");
        }
        markStartTime();

        UserSetNotifyMultiplePartUploadLoader loader = new UserSetNotifyMultiplePartUploadLoader(
                uploadFile.fileId, uploadFile.uploadId, partCompleteList, uploadFile.targetId,
                uploadFile.targetType);
        UserSetNotifyMultiplePartUploadProcessor processor = new UserSetNotifyMultiplePartUploadProcessor(loader);
        fileShareLoaders.add(processor);

        UserSetNotifyMultiplePartUploadResponse response = (UserSetNotifyMultiplePartUploadResponse) processor.execute();
        if (loader.cancelled) {
            if (isPaused()) {
                return TRANSACTION_CODE.PAUSED;
            } else if (isCancelled()) {
                return TRANSACTION_CODE.CANCELLED;
            }
        }
        if (response == null) {
            reportFileShareResult(7, FSHARE_RESP_CODE.ERROR,
                    "init userSetNotifyMultipartUploadResponse error", uploadFile.report, loader, processor);
            throw new FileTransactionNullPointerException(getName()
                    + "userNotifyMultipartUpload: init userSetNotifyMultipartUploadResponse error");
        }
        TRANSACTION_CODE result;
        String errorMsg;
        switch (response.code) {
            case OK:
                errorMsg = "userSetNotifyMultipartUpload:  success. " + response.code;
                LogUtil.I(getName(), errorMsg);
                result = TRANSACTION_CODE.SUCCESS;
                break;
            case SEND_TIMEOUT:
                errorMsg = "userSetNotifyMultipartUpload:  timeout. " + response.code;
                LogUtil.I(getName(), errorMsg);
                result = TRANSACTION_CODE.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                errorMsg = "userSetNotifyMultipartUpload:  BDUSS_EXPIRE. " + response.code;
                LogUtil.I(getName(), errorMsg);
                result = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            default:
                errorMsg = "userSetNotifyMultipartUpload:  server error. " + response.code;
                LogUtil.I(getName(), errorMsg);
                result = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        reportFileShareResult(7, response.code,
                errorMsg, uploadFile.report, loader, processor);
        return result;
    }

    /**
     * Shares the uploaded file with the target. On OK it replaces fileId with the fid the server
     * returns. This step does not check for pause or cancel.
     */
    private TRANSACTION_CODE shareUpload(final FShareFile uploadFile) {
        // A fileDBId of -1 or lower, or a FAILED status, returns ERROR before any request is made.
        if (uploadFile == null || uploadFile.fileDBId <= -1 || uploadFile.status == FILE_STATUS.FAILED) {
            return TRANSACTION_CODE.ERROR;
        }

        if (TextUtils.isEmpty(uploadFile.fileId) || uploadFile.targetId <= 0
                || uploadFile.fileName == null || uploadFile.fileName.length() <= 0
                || uploadFile.fileSize <= 0) {
            throw new FileTransactionNullPointerException("UserUploadMultipartFileTransaction init userSetShareResponse error");
        }

        UserSetShareLoader loader = new UserSetShareLoader(uploadFile);
        // This processor is not added to fileShareLoaders, so cancel() cannot interrupt the share
        // request.
        UserSetShareProcessor processor = new UserSetShareProcessor(loader);
        FidOnlyResponse response = (FidOnlyResponse) processor.execute();
        if (response == null) {
            reportFileShareResult(11, FSHARE_RESP_CODE.ERROR,
                    "get userSetShareResponse error", uploadFile.report, loader, processor);
            throw new FileTransactionNullPointerException("UserUploadMultipartFileTransaction get userSetShareResponse error");
        }
        LogUtil.I("UserUploadMultipartFileTransaction", "user share: " + response.toString());

        TRANSACTION_CODE result;
        String errorMsg;
        switch (response.code) {
            case OK:
                uploadFile.fileId = response.fid;
                errorMsg = "file share: file share. success. " + response.code.getCode();
                LogUtil.I("UserUploadMultipartFileTransaction", errorMsg);
                result = TRANSACTION_CODE.SUCCESS;
                break;
            case SEND_TIMEOUT:
                errorMsg = "user share: user share. Timeout. " + response.code.getCode();
                LogUtil.E("UserUploadMultipartFileTransaction", errorMsg);
                result = TRANSACTION_CODE.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                errorMsg = "user share: user share. BDUSS_EXPIRE. " + response.code.getCode();
                LogUtil.E("UserUploadMultipartFileTransaction", errorMsg);
                result = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            default:
                errorMsg = "user share: user share. Server error. " + response.code.getCode();
                LogUtil.E("UserUploadMultipartFileTransaction", errorMsg);
                result = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        // Reported under code 11 in every branch, with the message chosen above.
        reportFileShareResult(11, response.code,
                errorMsg, uploadFile.report, loader, processor);
        return result;
    }

    @Override
    public String getName() {
        return "UserUploadMultipartFileTransaction";
    }


    /**
     * Cancels the in-flight requests only when the paused or cancelled flag is already set. Both
     * branches cancel every processor in fileShareLoaders and bosLoaders, and with neither flag
     * set the method does nothing.
     */
    @Override
    public void cancel() {
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor abstractHttpProcessor : fileShareLoaders) {
                    abstractHttpProcessor.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor baseProcessor : bosLoaders) {
                    baseProcessor.cancel();
                }
            }
        }
        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor abstractHttpProcessor : fileShareLoaders) {
                    abstractHttpProcessor.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor baseProcessor : bosLoaders) {
                    baseProcessor.cancel();
                }
            }
        }
    }

    /**
     * Turns the byte progress of one part into an overall percentage of the file. It uses the
     * part's start offset and weight, both worked out in uploadPart.
     */
    private class UploadProgressListener implements ProgressListener {

        /**
         * Starts at the part's starting percent and only ever rises, so listeners never see
         * progress go backwards between parts.
         */
        private int percent = 0;
        private final int partOffset;
        private final int partSize;
        private final int totalSize;

        UploadProgressListener(int percent, int partOffset, int partSize, int totalSize) {
            this.percent = percent;
            this.partOffset = partOffset;
            this.partSize = partSize;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long bytesRead, long contentLength) {
            // A reported length smaller than the bytes read is ignored and produces no update.
            if (contentLength < bytesRead) {
                return;
            }
            // The share of this part's weight that has been sent, in tenths of a percent of the
            // whole file. For part 3 of the example, a complete read gives 1000*40/240 = 166, so
            // np = (833 + 166)/10 = 99.
            int bfb = (int) (1000 * bytesRead * partSize / contentLength / totalSize);
            int np = (partOffset + bfb) / 10;

            // Listeners are called only when the whole-number percent grows. Repeated callbacks
            // within the same percent produce no update.
            if (np > percent) {
                percent = np;

                if (getListeners() == null) {
                    return;
                }
                for (FShareTransactionListener bosFileLoaderManager : getListeners()) {
                    if (bosFileLoaderManager != null) {
                        bosFileLoaderManager.onProgress(percent);
                    }
                }
            }
        }
    }
}
