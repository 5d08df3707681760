/*
 * Uploads a local video file in parts and then shares it to a target. doWork builds an FShareFile
 * with the file's digests and asks the server to start a multipart upload. It then splits the file
 * into parts, fetches a signature and uploads the bytes for each part, reports all part etags and
 * finally calls shareVideo. Each step returns a TRANSACTION_CODE and the next runs only on
 * SUCCESS, while a fast-upload answer skips straight to sharing. The FShareFile is the shared
 * state: init fills fileId and uploadId, signing fills url and each part's sign, and upload fills
 * each part's etag. The init, sign, upload and notify processors are kept in the inherited
 * fileShareLoaders or bosLoaders lists so cancel() can stop them, and invalid input or a null
 * response throws FileTransactionNullPointerException instead of returning a code.
 */
package com.baidu.hi.video.download;

import android.text.TextUtils;

import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.bos.PartMd5Info;
import com.baidu.hi.file.bos.loader.UploadPartLoader;
import com.baidu.hi.file.bos.processor.BaseProcessor;
import com.baidu.hi.file.bos.processor.UploadPartProcessor;
import com.baidu.hi.file.bos.response.EtagResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.FSharePartComplete;
import com.baidu.hi.file.fileshare.FSharePartRequest;
import com.baidu.hi.file.fileshare.FSharePartSign;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.transaction.AbstractFileTransaction;
import com.baidu.hi.file.transaction.FileTransactionNullPointerException;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.video.request.VideoGetUploadPartSignRequest;
import com.baidu.hi.video.request.VideoInitMultipleUploadRequest;
import com.baidu.hi.video.request.VideoNotifyMultiplePartUploadRequest;
import com.baidu.hi.video.request.VideoShareRequest;
import com.baidu.hi.video.processor.VideoGetUploadPartSignProcessor;
import com.baidu.hi.video.processor.VideoInitMultipleUploadProcessor;
import com.baidu.hi.video.processor.VideoNotifyMultiplePartUploadProcessor;
import com.baidu.hi.video.processor.VideoShareProcessor;
import com.baidu.hi.video.response.VideoGetUploadPartSignResponse;
import com.baidu.hi.video.response.VideoInitMultipleUploadResponse;
import com.baidu.hi.video.response.VideoNotifyMultiplePartUploadResponse;
import com.baidu.hi.video.response.VideoShareResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * doWork is the entry point, and the inherited pause and cancel state decides where it stops
 * early. Each of the instance steps checks isPaused() before isCancelled(), so a transaction in
 * both states reports PAUSED.
 */
public class VideoUploadMultiplePartTransaction extends AbstractFileTransaction {
    /**
     * Path of the video; it is read for digests, split into parts and opened again for each part
     * upload.
     */
    private final String filePath;
    private final long targetId;
    private final int targetType;
    /**
     * Output record for the caller: doWork writes videoMd5 before init and fid after a SUCCESS or
     * FAST_UPLOAD init, and sets handled to 1 only when sharing succeeds.
     */
    private final VideoEntity videoInfo;

    /**
     * No file access happens here; the file is only read once doWork runs.
     */
    public VideoUploadMultiplePartTransaction(String filePath, long targetId, int targetType, VideoEntity videoInfo) {
        super();

        this.filePath = filePath;
        this.targetId = targetId;
        this.targetType = targetType;
        this.videoInfo = videoInfo;
    }

    /**
     * Chains the steps and returns the first code that is not SUCCESS, or SUCCESS once the video
     * is shared.
     */
    @Override
    public TRANSACTION_CODE doWork() {
        // A missing file yields status FAILED, which initVideoFile turns into
        // COMPRESSED_FILE_NOT_EXSIT. Missing MD5 info leaves fileKey null and size 0, which makes
        // initVideoFile throw.
        FShareFile file = createFShareFile(filePath, targetId, targetType);
        // Set even when fileKey is null, which happens for a missing file or a failed digest; the
        // init step below then stops the transaction.
        videoInfo.videoMd5 = file.fileKey;
        TRANSACTION_CODE transactionCode = initVideoFile(file);
        // SUCCESS means a fresh multipart upload with an uploadId. FAST_UPLOAD, returned for both
        // the FILE_EXIST and FAST_UPLOAD server answers, means only sharing is left.
        if (transactionCode == TRANSACTION_CODE.SUCCESS || transactionCode == TRANSACTION_CODE.FAST_UPLOAD || transactionCode == TRANSACTION_CODE.OBJECT_EXIST) {
            videoInfo.fid = file.fileId;
            if (transactionCode == TRANSACTION_CODE.SUCCESS) {
                transactionCode = preparePartList(file);
                if (transactionCode == TRANSACTION_CODE.SUCCESS) {
                    // Parts go one at a time in list order, and each needs its own signature
                    // before its bytes can be sent.
                    for (FShareFilePart part : file.fileParts) {
                        // get part sign
                        transactionCode = signPart(file, part);
                        // A sign failure returns straight away, while an upload failure breaks out
                        // of the loop. Both end with the failing code, because the SUCCESS checks
                        // below then skip notify and share.
                        if (transactionCode != TRANSACTION_CODE.SUCCESS) {
                            return transactionCode;
                        }

                        // upload part
                        transactionCode = uploadPart(file, part);
                        if (transactionCode != TRANSACTION_CODE.SUCCESS) {
                            break;
                        }
                    }

                    // if upload success, notifyMultipartUpload
                    if (transactionCode == TRANSACTION_CODE.SUCCESS) {
                        // Reached only when every part has an etag, since the loop ends with
                        // SUCCESS only after each upload stored one.
                        transactionCode = notifyMultipartUpload(file);

                        // notifyMultipartUpload finished.
                        if (transactionCode == TRANSACTION_CODE.SUCCESS) {
                            transactionCode = shareVideo(file);
                            if (transactionCode == TRANSACTION_CODE.SUCCESS) {
                                videoInfo.handled = 1;
                                transactionCode = TRANSACTION_CODE.SUCCESS;
                            }
                        }
                    }
                }
            } else {
                // No parts to send on this path; the fileId from init is enough to share.
                transactionCode = shareVideo(file);
                if (transactionCode == TRANSACTION_CODE.SUCCESS) {
                    videoInfo.handled = 1;
                    transactionCode = TRANSACTION_CODE.SUCCESS;
                }
            }
        } else {
            LogUtil.e("VideoUploadMultiplePartTransaction", "video upload video initVideoFile() error");
        }
        return transactionCode;
    }

    /**
     * Builds the upload descriptor from the path and the current account, and computes digests
     * only when the file exists.
     */
    private FShareFile createFShareFile(String filePath, long targetId, int targetType) {
        FShareFile file = new FShareFile();
        file.targetId = targetId;
        file.targetType = targetType;
        file.uploaderUid = AccountUtil.getInstance().getImid();
        file.uploadBaiduId = AccountUtil.getInstance().getImidString();
        file.fileName = FileUtil.getFileNameWithExtension(filePath);
        file.filePath = filePath;
        // The type comes from the extension alone, not from the file content.
        file.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(filePath));
        file.loadType = FILE_LOAD_TYPE.UPLOAD;

        if (new File(filePath).exists()) {
            BosFileUtil.BosFileInfo info = BosFileUtil.computeFileDigest(filePath);
            file.fileKey = info != null ? info.md5 : null;
            // downloadUrl holds info.bmd5. Both initVideoFile and shareVideo require it to be
            // non-empty.
            file.downloadUrl = info != null ? info.bmd5 : null;
            file.fileSize = info != null ? info.size : 0l;
            file.status = FILE_STATUS.PENDING;
        } else {
            file.status = FILE_STATUS.FAILED;
        }

        LogUtil.I(getName(), "Prepare FShare file: " + file.toString());
        return file;
    }

    /**
     * Asks the server to start a multipart upload and stores the returned fid and uploadId on the
     * file, which signPart, uploadPart and notifyMultipartUpload all depend on.
     */
    private TRANSACTION_CODE initVideoFile(FShareFile file) {
        TRANSACTION_CODE result;

        if (isPaused()) {
            result = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            result = TRANSACTION_CODE.CANCELLED;
        } else if (file == null || file.status == FILE_STATUS.FAILED) {
            result = TRANSACTION_CODE.COMPRESSED_FILE_NOT_EXSIT;
        } else if (file.targetId > 0
                && (file.fileName != null && file.fileName.length() > 0)
                && (file.fileSize > 0)
                && (file.fileKey != null && file.fileKey.length() > 0)
                && !TextUtils.isEmpty(file.downloadUrl)) {
            // All five fields must be set, or the method throws rather than returning a code; for
            // example, targetId 0 or fileSize 0 ends at the throw in the else branch.
            final VideoInitMultipleUploadRequest initMultipleUploadRequest = new VideoInitMultipleUploadRequest(file.fileName,
                    file.fileSize, file.fileKey, file.downloadUrl, EndpointConfig.getHost());

            VideoInitMultipleUploadProcessor initMultipleUploadProcessor = new VideoInitMultipleUploadProcessor(initMultipleUploadRequest);

            // Registered before execute so that a cancel() issued while the request is in flight
            // can reach it.
            fileShareLoaders.add(initMultipleUploadProcessor);
            VideoInitMultipleUploadResponse initMultipleUploadResponse = (VideoInitMultipleUploadResponse) initMultipleUploadProcessor.execute();

            // A cancelled request maps to PAUSED or CANCELLED from the transaction state; if
            // neither is set, control falls through to the response checks.
            if (initMultipleUploadRequest.cancelled) {
                if (isPaused()) {
                    return TRANSACTION_CODE.PAUSED;
                } else if (isCancelled()) {
                    return TRANSACTION_CODE.CANCELLED;
                }
            }

            if (initMultipleUploadResponse == null) {
                throw new FileTransactionNullPointerException(getName() + " get VideoInitMultipleUploadResponse error");
            }

            LogUtil.I(getName(), "initFShareFile: " + initMultipleUploadResponse.toString());
            switch (initMultipleUploadResponse.code) {
                // OK counts only when both fid and uploadId are present; if either is missing, the
                // answer is treated as SERVER_ERROR.
                case OK:
                    if (initMultipleUploadResponse.fid != null
                            && initMultipleUploadResponse.fid.length() > 0
                            && initMultipleUploadResponse.uploadId != null
                            && initMultipleUploadResponse.uploadId.length() > 0) {
                        file.fileId = initMultipleUploadResponse.fid;
                        file.uploadId = initMultipleUploadResponse.uploadId;
                        LogUtil.I(getName(), "initVideoFile: Get Init Group FShare File Response." + initMultipleUploadResponse.toString());
                        LogUtil.I(getName(), "initVideoFile: init Video File Response. " + "Success " + file.toString());
                        result = TRANSACTION_CODE.SUCCESS;
                    } else {
                        LogUtil.E(getName(), "initVideoFile: init Video File Response. "
                                + "Server error " + initMultipleUploadResponse.code.getCode());
                        result = TRANSACTION_CODE.SERVER_ERROR;
                    }
                    break;
                // These answers need only a fid; uploadId is copied as received and may be empty,
                // since doWork skips the part steps on this path.
                case FILE_EXIST:
                case FAST_UPLOAD:
                    if (initMultipleUploadResponse.fid != null
                            && initMultipleUploadResponse.fid.length() > 0) {
                        file.fileId = initMultipleUploadResponse.fid;
                        file.uploadId = initMultipleUploadResponse.uploadId;
                        LogUtil.I(getName(), "initVideoFile: init Video File Response."
                                + initMultipleUploadResponse.toString());
                        LogUtil.I(getName(), "initVideoFile: init Video File Response. "
                                + "Success " + file.toString());
                        result = TRANSACTION_CODE.FAST_UPLOAD;
                    } else {
                        LogUtil.E(getName(), "initVideoFile: init Video File Response. "
                                + "Server error " + initMultipleUploadResponse.code.getCode());
                        result = TRANSACTION_CODE.SERVER_ERROR;
                    }
                    break;
                // Timeouts get their own code so the caller can tell them apart from server
                // errors.
                case SEND_TIMEOUT:
                    LogUtil.E(getName(), "initVideoFile: init Video File Response. "
                            + "Timeout. " + initMultipleUploadResponse.code.getCode());
                    result = TRANSACTION_CODE.TIMEOUT;
                    break;
                default:
                    LogUtil.E(getName(), "initVideoFile: init Video File Response. "
                            + "Server error. " + initMultipleUploadResponse.code.getCode());
                    result = TRANSACTION_CODE.SERVER_ERROR;
                    break;
            }
        } else {
            throw new FileTransactionNullPointerException(getName() + " init VideoInitMultipleUploadResponse error");
        }

        return result;
    }

    /**
     * Builds file.fileParts from BosFileUtil.splitFileIntoChunks, copying each chunk's number,
     * md5, start offset and size, and keeps a non-empty part list already on the file. A null or
     * empty chunk list yields PREPARE_PARTS_ERROR, so on SUCCESS the list holds at least one part.
     */
    private TRANSACTION_CODE preparePartList(FShareFile file) {
        TRANSACTION_CODE result;
        if (isPaused()) {
            result = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            result = TRANSACTION_CODE.CANCELLED;
        } else if (file.fileParts != null && !file.fileParts.isEmpty()) {
            LogUtil.I(getName(), "PrepareFSharePart: Already has part list.");
            result = TRANSACTION_CODE.SUCCESS;
        } else {
            List<PartMd5Info> partMd5Infos = BosFileUtil.splitFileIntoChunks(new File(file.filePath));
            if (partMd5Infos == null || partMd5Infos.isEmpty()) {
                LogUtil.I(getName(), "PrepareFSharePart: Can not get part list.");
                result = TRANSACTION_CODE.PREPARE_PARTS_ERROR;
            } else {
                List<FShareFilePart> fileTransactionParts = new ArrayList<>();
                for (PartMd5Info partMd5Info : partMd5Infos) {
                    // Part numbers are taken from the chunk info unchanged; uploadPart treats the
                    // number equal to the part count as the last part.
                    FShareFilePart part = new FShareFilePart(partMd5Info.getPartNumber());
                    part.setMd5(partMd5Info.getMd5());
                    part.setStart(partMd5Info.getPartStart());
                    part.setSize(partMd5Info.getPartSize());
                    fileTransactionParts.add(part);
                }
                file.fileParts = fileTransactionParts;
                LogUtil.I(getName(), "PrepareFSharePart: Init part list success.");
                result = TRANSACTION_CODE.SUCCESS;
            }
        }
        return result;
    }

    /**
     * Requests a signature for a single part and saves it with setSign. It also sets file.url, the
     * address the next part upload is sent to, so it must run before uploadPart for each part.
     */
    private TRANSACTION_CODE signPart(FShareFile file, FShareFilePart part) {
        TRANSACTION_CODE result = TRANSACTION_CODE.SUCCESS;

        if (isPaused()) {
            result = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            result = TRANSACTION_CODE.CANCELLED;
        } else {
            // The list given to the request holds exactly one entry: this part's number and md5.
            List<FSharePartRequest> requestList = new ArrayList<>();
            FSharePartRequest requestPart = new FSharePartRequest();
            requestPart.partNum = part.getNum();
            requestPart.bmd5 = part.getMd5();
            requestList.add(requestPart);

            VideoGetUploadPartSignRequest videoGetUploadPartSignRequest = new VideoGetUploadPartSignRequest(file.fileId,
                    EndpointConfig.getHost(), file.uploadId, requestList);
            VideoGetUploadPartSignProcessor videoGetUploadPartSignProcessor = new VideoGetUploadPartSignProcessor(videoGetUploadPartSignRequest);
            fileShareLoaders.add(videoGetUploadPartSignProcessor);

            VideoGetUploadPartSignResponse videoGetUploadPartSignResponse = (VideoGetUploadPartSignResponse) videoGetUploadPartSignProcessor.execute();
            if (videoGetUploadPartSignRequest.cancelled) {
                if (isPaused()) {
                    return TRANSACTION_CODE.PAUSED;
                } else if (isCancelled()) {
                    return TRANSACTION_CODE.CANCELLED;
                }
            }

            if (videoGetUploadPartSignResponse == null) {
                throw new FileTransactionNullPointerException(getName() + " get VideoGetUploadPartSignResponse error");
            }

            switch (videoGetUploadPartSignResponse.code) {
                case OK:
                    // Compares the response part count with the request's partList size and also
                    // requires a non-empty url.
                    if (videoGetUploadPartSignResponse.parts != null && !videoGetUploadPartSignResponse.parts.isEmpty()
                            && videoGetUploadPartSignRequest.partList != null && videoGetUploadPartSignRequest.partList.size() == videoGetUploadPartSignResponse.parts.size()
                            && !TextUtils.isEmpty(videoGetUploadPartSignResponse.url)) {
                        LogUtil.I(getName(), "videoGroupUploadPartSign: Get Video Part Sign Response. Success.");

                        // Endpoint plus the relative url from the response; it is rewritten for
                        // every part, and uploadPart uses the latest value.
                        file.url = EndpointConfig.getEndpoint() + videoGetUploadPartSignResponse.url;

                        boolean found = false;
                        // Matches by part number; a missing match or an empty sign both give
                        // SERVER_ERROR.
                        for (FSharePartSign partSign : videoGetUploadPartSignResponse.parts) {
                            if (part.getNum() == partSign.partNum) {
                                found = true;
                                if (partSign.partSign != null && partSign.partSign.length() > 0) {
                                    part.setSign(partSign.partSign);
                                    LogUtil.I(getName(), "videoGroupUploadPartSign: Save part sign: "
                                            + "partNum=" + part.getNum()
                                            + " partSign:" + part.getSign());
                                    result = TRANSACTION_CODE.SUCCESS;
                                } else {
                                    result = TRANSACTION_CODE.SERVER_ERROR;
                                }
                                break;
                            }
                        }

                        if (!found) {
                            result = TRANSACTION_CODE.SERVER_ERROR;
                        }
                    } else {
                        LogUtil.E(getName(), "videoGroupUploadPartSign: Get Video Part Sign Response. "
                                + "Server error. " + videoGetUploadPartSignResponse.code.getCode());
                        result = TRANSACTION_CODE.SERVER_ERROR;
                    }
                    break;
                case SEND_TIMEOUT:
                    LogUtil.E(getName(), "videoGroupUploadPartSign: Get Video Part Sign Response. "
                            + "Timeout. " + videoGetUploadPartSignResponse.code.getCode());
                    result = TRANSACTION_CODE.TIMEOUT;
                    break;
                default:
                    LogUtil.E(getName(), "videoGroupUploadPartSign: Get Video Part Sign Response. "
                            + "Server error. " + videoGetUploadPartSignResponse.code.getCode());
                    result = TRANSACTION_CODE.SERVER_ERROR;
                    break;
            }
        }
        return result;
    }

    /**
     * Sends one part's bytes through an UploadPartProcessor and saves the returned etag on the
     * part for the final notify. Every input must be valid, with -1 as the unset marker for number
     * and start, or it throws.
     */
    private TRANSACTION_CODE uploadPart(FShareFile file, FShareFilePart part) {
        TRANSACTION_CODE taskResult;

        if (isPaused()) {
            taskResult = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            taskResult = TRANSACTION_CODE.CANCELLED;
        } else {
            if (file.filePath != null && file.filePath.length() > 0) {
                File f = new File(file.filePath);
                if (f.exists()
                        && (file.url != null && file.url.length() > 0)
                        && (file.uploadId != null && file.uploadId.length() > 0)
                        && part.getNum() != -1
                        && part.getSize() > 0
                        && part.getStart() != -1
                        && (part.getMd5() != null && part.getMd5().length() > 0)
                        && (part.getSign() != null && part.getSign().length() > 0)) {
                    UploadPartLoader uploadPartLoader = new UploadPartLoader(f,
                            file.url, file.uploadId, part.getNum(), part.getSize(), part.getStart(),
                            part.getMd5(), part.getSign());
                    LogUtil.I(getName(), "startUploadFile: " + uploadPartLoader.toString());

                    // Weights each part as 100 and the last as its size relative to the first. For
                    // example, with 3 parts of 5, 5 and 2 MB, lastPartSize = 2*100/5 = 40 and
                    // totalPartsSize = 40 + 2*100 = 240.
                    int partSize = file.fileParts.size();
                    int totalPartsSize = 100;
                    int lastPartSize = 100;
                    int nowPartSize = 100;
                    if (partSize > 1) {
                        // size of the last part relative to the first one, in percent
                        lastPartSize = (int) (file.fileParts.get(partSize - 1).getSize() * 100 / file.fileParts.get(0).getSize());
                        totalPartsSize = lastPartSize + (partSize - 1) * 100;
                    }
                    // Only the last part gets the adjusted weight; in the example, part 3 gets
                    // nowPartSize 40, while parts 1 and 2 keep 100.
                    if (partSize == part.getNum()) {
                        nowPartSize = lastPartSize;
                    }

                    // Progress done before this part, in tenths of a percent. In the example, part
                    // 2 gives 1*100000/240 = 416 and part 3 gives 2*100000/240 = 833, so the base
                    // percents are 41 and 83; part 1 and a part numbered 0 start at 0.
                    int totalMilli = part.getNum() != 0 ? (part.getNum() - 1) * 100000 / totalPartsSize: 0;
                    int totalPercent = totalMilli / 10;
                    LogUtil.I(getName(), "startDownloadPart. "
                            + "totalPartsSize:" + totalPartsSize + " nowPartSize:" + nowPartSize
                            + " percent:" + totalPercent + " milli:" + totalMilli);

                    final UploadPartProcessor processor = new UploadPartProcessor(uploadPartLoader);
                    // The listener starts from this part's base percent, so its reports only move
                    // forward from there.
                    processor.setProgressListener(new UploadProgressListener(totalPercent, totalMilli, nowPartSize, totalPartsSize));
                    // Kept in bosLoaders rather than fileShareLoaders; cancel() walks both lists.
                    bosLoaders.add(processor);
                    EtagResponse response = (EtagResponse) processor.execute();

                    if (response == null) {
                        throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartResponse error");
                    }

                    switch (response.responseCode) {
                        // A success without an etag still counts as SERVER_ERROR, because
                        // notifyMultipartUpload sends an etag for every part.
                        case SUCCESS:
                            if (response.etag != null && response.etag.length() > 0) {
                                part.setETag(response.etag);
                                LogUtil.I(getName(), "startUploadFile: save etag: " + response.etag);
                                LogUtil.I(getName(), "startUploadFile: get response success. " + response.responseCode);
                                taskResult = TRANSACTION_CODE.SUCCESS;
                            } else {
                                LogUtil.I(getName(), "startUploadFile: get response server error. " + response.responseCode);
                                taskResult = TRANSACTION_CODE.SERVER_ERROR;
                            }
                            break;
                        case SEND_TIMEOUT:
                            LogUtil.I(getName(), "startUploadFile: get response timeout. " + response.responseCode);
                            taskResult = TRANSACTION_CODE.TIMEOUT;
                            break;
                        default:
                            LogUtil.I(getName(), "startUploadFile: get response server error. " + response.responseCode);
                            taskResult = TRANSACTION_CODE.SERVER_ERROR;
                            break;
                    }
                } else {
                    throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartLoader error");
                }
            } else {
                throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartLoader error");
            }
        }

        return taskResult;
    }

    /**
     * Reports every part's number and etag to the server to finish the multipart upload. The list
     * follows fileParts order; an empty list, a non-positive targetId, or a missing fileId or
     * uploadId throws.
     */
    private TRANSACTION_CODE notifyMultipartUpload(FShareFile file) {
        TRANSACTION_CODE result;
        if (isPaused()) {
            result = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            result = TRANSACTION_CODE.CANCELLED;
        } else {
            List<FSharePartComplete> list = new ArrayList<>();
            for (FShareFilePart part : file.fileParts) {
                FSharePartComplete partComplete = new FSharePartComplete();
                partComplete.etag = part.getETag();
                partComplete.partNumber = part.getNum();
                list.add(partComplete);
            }

            if (!list.isEmpty() && file.targetId > 0
                    && (file.fileId != null && file.fileId.length() > 0)
                    && (file.uploadId != null && file.uploadId.length() > 0)) {
                VideoNotifyMultiplePartUploadRequest videoNotifyMultipartUploadRequest = new VideoNotifyMultiplePartUploadRequest(file.fileId, file.uploadId, list);
                VideoNotifyMultiplePartUploadProcessor videoNotifyMultipartUploadProcessor = new VideoNotifyMultiplePartUploadProcessor(videoNotifyMultipartUploadRequest);
                fileShareLoaders.add(videoNotifyMultipartUploadProcessor);
                VideoNotifyMultiplePartUploadResponse videoNotifyMultipartUploadResponse = (VideoNotifyMultiplePartUploadResponse) videoNotifyMultipartUploadProcessor.execute();
                // As in the other requests, a cancelled request returns early only when the
                // transaction itself is paused or cancelled.
                if (videoNotifyMultipartUploadRequest.cancelled) {
                    if (isPaused()) {
                        return TRANSACTION_CODE.PAUSED;
                    } else if (isCancelled()) {
                        return TRANSACTION_CODE.CANCELLED;
                    }
                }

                if (videoNotifyMultipartUploadResponse == null) {
                    throw new FileTransactionNullPointerException(getName() + "videoNotifyMultipartUpload: init videoNotifyMultipartUploadResponse error");
                }

                switch (videoNotifyMultipartUploadResponse.code) {
                    case OK:
                        LogUtil.I(getName(), "videoNotifyMultipartUpload:  success. " + videoNotifyMultipartUploadResponse.code);
                        result = TRANSACTION_CODE.SUCCESS;
                        break;
                    case SEND_TIMEOUT:
                        LogUtil.I(getName(), "videoNotifyMultipartUpload:  timeout. " + videoNotifyMultipartUploadResponse.code);
                        result = TRANSACTION_CODE.TIMEOUT;
                        break;
                    default:
                        LogUtil.I(getName(), "videoNotifyMultipartUpload:  server error. " + videoNotifyMultipartUploadResponse.code);
                        result = TRANSACTION_CODE.SERVER_ERROR;
                        break;
                }
            } else {
                throw new FileTransactionNullPointerException(getName() + "videoNotifyMultipartUpload: init init videoNotifyMultipartUploadLoader error");
            }
        }
        return result;
    }

    /**
     * Shares an uploaded file to its target. It is static and needs only the FShareFile, so it can
     * run without a transaction; it does not check pause or cancel, and its processor is not added
     * to fileShareLoaders, so cancel() does not reach it.
     */
    public static TRANSACTION_CODE shareVideo(FShareFile file) {
        TRANSACTION_CODE result = TRANSACTION_CODE.ERROR;
        // A null file, no fileId, a FAILED status or a non-positive targetId returns ERROR. After
        // that, an empty name, a zero size, or a missing fileKey or downloadUrl throws instead.
        if (file == null || TextUtils.isEmpty(file.fileId) || file.status == FILE_STATUS.FAILED || file.targetId <= 0) {
            result = TRANSACTION_CODE.ERROR;
        } else if ((file.fileName != null && file.fileName.length() > 0)
                && (file.fileSize > 0)
                && (file.fileKey != null && file.fileKey.length() > 0)
                && !TextUtils.isEmpty(file.downloadUrl)) {
            VideoShareRequest videoShareRequest = new VideoShareRequest(file);
            VideoShareProcessor videoShareProcessor = new VideoShareProcessor(videoShareRequest);
            VideoShareResponse videoShareResponse = (VideoShareResponse) videoShareProcessor.execute();
            if (videoShareResponse == null) {
                throw new FileTransactionNullPointerException("VideoUploadMultiplePartTransaction get VideoShareResponse error");
            }
            LogUtil.I("VideoUploadMultiplePartTransaction", "video share: " + videoShareResponse.toString());
            // Only OK counts as shared; timeouts and all other codes are kept apart for the
            // caller.
            switch (videoShareResponse.code) {
                case OK:
                    result = TRANSACTION_CODE.SUCCESS;
                    break;
                case SEND_TIMEOUT:
                    LogUtil.E("VideoUploadMultiplePartTransaction", "video share: video share. Timeout. " + videoShareResponse.code.getCode());
                    result = TRANSACTION_CODE.TIMEOUT;
                    break;
                default:
                    LogUtil.E("VideoUploadMultiplePartTransaction", "video share: video share. Server error. " + videoShareResponse.code.getCode());
                    result = TRANSACTION_CODE.SERVER_ERROR;
                    break;
            }
        } else {
            throw new FileTransactionNullPointerException("VideoUploadMultiplePartTransaction init VideoShareResponse error");
        }
        return result;
    }

    /**
     * Maps the byte progress of one part onto the whole upload and reports it to the transaction
     * listeners. It is an inner class so it can use getListeners() and getName().
     */
    private class UploadProgressListener implements com.baidu.hi.file.bos.loader.ProgressListener {
        /**
         * Progress already done before this part, in tenths of a percent.
         */
        private final int baseMilli;
        /**
         * This part's weight and the weight of the whole file, as computed in uploadPart.
         */
        private final int partSize;
        private final int totalSize;
        /**
         * Last percent reported; it is only ever raised, so listeners never see it drop within a
         * part.
         */
        private int percent;

        UploadProgressListener(int percent, int baseMilli, int partSize, int totalSize) {
            this.percent = percent;
            this.baseMilli = baseMilli;
            this.partSize = partSize;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long current, long max) {
            // Reports where current is greater than max are ignored.
            if (max >= current) {
                // Scales the part's byte fraction by its weight and adds the base. In the example,
                // part 3 finished gives 1000*40/240 = 166 plus 833 = 999, that is 99 percent, and
                // part 2 finished gives 416 + 416 = 832, that is 83 percent.
                int totalMilli = (int) (current * 1000 * partSize / max / totalSize) + baseMilli;
                int totalPercent = totalMilli / 10;
                // Listeners are called only when the whole percent grows, at most once per percent
                // step.
                if (totalPercent > percent) {
                    percent = totalPercent;
                    LogUtil.I(getName(), "upload progress: " + percent);

                    if (getListeners() != null) {
                        for (FShareTransactionListener listener : getListeners()) {
                            if (listener != null) {
                                listener.onProgress(percent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used as the log tag and in exception messages; shareVideo, being static, repeats the same
     * text as a literal.
     */
    @Override
    public String getName() {
        return "VideoUploadMultiplePartTransaction";
    }

    /**
     * Stops the processors in both lists, but only once isPaused() or isCancelled() already
     * reports true; with neither set, it does nothing.
     */
    @Override
    public void cancel() {
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor fileShareLoader : fileShareLoaders) {
                    fileShareLoader.cancel();
                }
            }

            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor bosLoader : bosLoaders) {
                    bosLoader.cancel();
                }
            }
        }

        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor fileShareLoader : fileShareLoaders) {
                    fileShareLoader.cancel();
                }
            }

            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor bosLoader : bosLoaders) {
                    bosLoader.cancel();
                }
            }
        }
    }
}
