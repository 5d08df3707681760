/*
 * Sends a local file to a conversation target in up to four ordered steps: ask the file-share
 * service for an upload signature and file id, upload the content to the storage endpoint with
 * that signature, notify the service that the upload finished, then request the share. doWork runs
 * the steps in order and stops at the first result other than success, except that a fast-upload
 * answer from the first step skips the upload and notify steps and goes straight to sharing. Every
 * step reads and writes the one FShareFile held in the field, which prepareFile fills with
 * account, name, type and digest data before any request. The signature, upload and notify steps
 * register their processors in fileShareLoaders or bosLoaders so that cancel can abort them.
 * Upload progress reaches the listeners as rising whole percentages.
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
import com.baidu.hi.file.bos.processor.BaseProcessor;
import com.baidu.hi.file.bos.processor.UploadProcessor;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.loader.UploadLoader;
import com.baidu.hi.file.bos.response.PartEtagResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.response.FidOnlyResponse;
import com.baidu.hi.file.fileshare.response.UserGetUploadOneShotResponse;
import com.baidu.hi.file.fileshare.response.UserSetNotifyUploadResponse;
import com.baidu.hi.file.fileshare.loader.UserGetUploadOneShotLoader;
import com.baidu.hi.file.fileshare.loader.UserSetNotifyUploadLoader;
import com.baidu.hi.file.fileshare.loader.UserSetShareLoader;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.fileshare.processor.UserGetUploadOneShotProcessor;
import com.baidu.hi.file.fileshare.processor.UserSetNotifyUploadProcessor;
import com.baidu.hi.file.fileshare.processor.UserSetShareProcessor;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

/**
 * 一站式发送文件事务
 */

public class UserUploadOneShotFileTransaction extends AbstractFileTransaction {

    //分享文件
    private FShareFile shareFile;

    /**
     * Keeps the given share file; every later step changes this same object in place.
     */
    public UserUploadOneShotFileTransaction(FShareFile shareFile, boolean doSyncWork) {
        this.shareFile = shareFile;
    }

    @Override
    public TRANSACTION_CODE doWork() {
        // 保存相关的文件id
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            // Tags the stored record for an already known file id with this transaction's hash
            // code as its transaction id; when no file id is known yet, nothing is written here.
            FileListDao.getInstance().updateTransactionId(shareFile.fileId, hashCode());
        }

        // prepareFile returns this.shareFile itself, so this local variable and the field refer to
        // one object and the steps below update the field.
        FShareFile shareFile = prepareFile(this.shareFile.filePath, this.shareFile.targetId,
                this.shareFile.targetType);

        TRANSACTION_CODE code;
        // The existence check runs on the prepared path; prepareFile has already set the status to
        // FAILED when the file is missing.
        File file = new File(shareFile.filePath);
        // 文件是否不存在
        if (!file.exists()) {
            code = TRANSACTION_CODE.NOT_EXISTED;
        } else {
            // 1、获取签名
            fillFileShareReport(false, shareFile);
            // Only SUCCESS and FAST_UPLOAD continue past this point; PAUSED, CANCELLED, NO_SPACE,
            // TIMEOUT, BDUSS_ERROR and SERVER_ERROR are returned at once as the result of the
            // whole transaction.
            code = getUploadSign(shareFile);
            if (code != TRANSACTION_CODE.SUCCESS
                    && code != TRANSACTION_CODE.FAST_UPLOAD) { // 失败直接退出
                return code;
            }

            // On FAST_UPLOAD the server already reported the content or the file as present, so no
            // bytes are sent and no upload notification is made; only the share request follows.
            if (code == TRANSACTION_CODE.SUCCESS) {
                // 2、上传文件
                code = uploadFile(shareFile);
                if (code != TRANSACTION_CODE.SUCCESS) { // 失败直接退出
                    return code;
                }
                // 3、通知上传结果
                code = notifyUpload(shareFile);
                if (code != TRANSACTION_CODE.SUCCESS) { // 失败直接退出
                    return code;
                }
            }
            // 4、请求分享
            code = requestShare(shareFile);
            // The share step's code becomes the overall result, so a failure here is returned as
            // is.
            if (code == TRANSACTION_CODE.SUCCESS) {
                code = TRANSACTION_CODE.SUCCESS;
            }
        }
        return code;
    }

    @Override
    public String getName() {
        return "UserUploadOneShotFileTransaction";
    }

    /**
     * Overwrites fields of the existing share file instead of building a new one; convId and
     * convType come from that same object, so the target fields keep their values.
     */
    private FShareFile prepareFile(String filePath, long convId, int convType) {
        FShareFile shareFile = this.shareFile;

        shareFile.targetId = convId;
        shareFile.targetType = convType;
        shareFile.uploaderUid = AccountUtil.getInstance().getImid();
        shareFile.uploadBaiduId = AccountUtil.getInstance().getImidString();
        shareFile.fileName = FileUtil.getFileNameWithExtension(filePath);
        shareFile.filePath = filePath;
        // The file type is chosen only from the path's extension, not from the content.
        shareFile.fileType = (FileTypeDetector.detectFileType(FileUtil.getFileExtension(filePath)));
        shareFile.loadType = FILE_LOAD_TYPE.UPLOAD;
        shareFile.fileId = this.shareFile.fileId;

        File file = new File(filePath);
        if (file.exists()) {
            // Reads the file once to get its digests and size; fileKey receives md5 and
            // downloadUrl receives bmd5. A null result leaves empty strings and size 0, which
            // getUploadSign then rejects by throwing.
            BosFileUtil.BosFileInfo fileInfo = BosFileUtil.computeFileDigest(filePath);
            shareFile.fileKey = fileInfo != null ? fileInfo.md5 : "";
            shareFile.downloadUrl = fileInfo != null ? fileInfo.bmd5 : "";
            shareFile.fileSize = fileInfo != null ? fileInfo.size : 0;
            // PROCESSING marks a file that exists; FAILED below makes requestShare return ERROR if
            // it is ever reached for this file.
            shareFile.status = FILE_STATUS.PROCESSING;
        } else {
            shareFile.status = FILE_STATUS.FAILED;
        }

        LogUtil.I(getName(), "Prepare FShare file: " + shareFile.toString());
        return shareFile;
    }

    /**
     * Asks the file-share service whether and where to upload. Pause is checked before cancel, so
     * a transaction that is both paused and cancelled reports PAUSED. Missing inputs (fileDBId of
     * -1, empty name, key or bmd5, size 0 or less) throw rather than return a code.
     */
    private TRANSACTION_CODE getUploadSign(FShareFile shareFile) {
        TRANSACTION_CODE code;
        if (isPaused()) {
            code = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            code = TRANSACTION_CODE.CANCELLED;
        } else if (shareFile == null
                || shareFile.fileDBId == -1
                || shareFile.fileName == null
                || shareFile.fileName.length() <= 0
                || shareFile.fileSize <= 0
                || shareFile.fileKey == null
                || shareFile.fileKey.length() <= 0
                || shareFile.downloadUrl == null
                || shareFile.downloadUrl.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "getFShareUploadSign: UserGetUploadOneShotLoader error");
        } else {
            markStartTime();

            // The request carries the record id, name, size, both digests, the upload host from
            // EndpointConfig and the conversation target.
            UserGetUploadOneShotLoader loader = new UserGetUploadOneShotLoader(
                    shareFile.fileDBId,
                    shareFile.fileName,
                    shareFile.fileSize,
                    shareFile.fileKey,
                    shareFile.downloadUrl,
                    EndpointConfig.getHost(),
                    shareFile.targetId,
                    shareFile.targetType
            );
            LogUtil.I(getName(), "getFShareUploadSign: " + loader.toString());
            UserGetUploadOneShotProcessor processor = new UserGetUploadOneShotProcessor(loader);
            // The processor is registered before execute so that cancel() can reach the request
            // while it is running.
            fileShareLoaders.add(processor);
            UserGetUploadOneShotResponse response = (UserGetUploadOneShotResponse) processor.execute();

            // When the loader was cancelled, the current pause or cancel state decides the
            // returned code; if neither flag is set, the response is handled normally below.
            if (loader.cancelled) {
                if (isPaused()) {
                    return TRANSACTION_CODE.PAUSED;
                } else if (isCancelled()) {
                    return TRANSACTION_CODE.CANCELLED;
                }
            }
            String msg;
            if (response != null) {
                workerCount = response.code.getCode();
                switch (response.code) {
                    case OK:
                        // An OK answer counts only when sign, fid and url are all non-empty; any
                        // one missing turns it into SERVER_ERROR.
                        if (response.sign == null
                                || response.sign.length() <= 0
                                || response.fid == null
                                || response.fid.length() <= 0
                                || response.url == null || response.url.length() <= 0) {
                            msg = "getFShareUploadSign: Server error. " + response.code.getCode();
                            LogUtil.I(getName(), msg);
                            code = TRANSACTION_CODE.SERVER_ERROR;
                        } else {
                            shareFile.sign = response.sign;
                            shareFile.fileId = response.fid;
                            // The returned url is a path appended to the endpoint from
                            // EndpointConfig, giving the full upload target used by uploadFile.
                            shareFile.url = EndpointConfig.getEndpoint() + response.url;
                            // Listeners learn the server file id here, before any content is sent.
                            notifyStart(shareFile.fileId);
                            msg = "getFShareUploadSign: Save sign";
                            LogUtil.I(getName(), msg);
                            //保存FID
                            if (TextUtils.isEmpty(shareFile.fileId)
                                    || FileListDao.getInstance().findByFid(shareFile.fileId) == null) {
                                // A transfer record is built only when no record with this fid
                                // exists; since fid was just checked non-empty, the emptiness test
                                // is always false here. The record uses targetId for both gid and
                                // toImid, status 1 and opType 1, and carries this transaction's
                                // hash code.
                                FileTransferRecord file = new FileTransferRecord();
                                file.setGid(shareFile.targetId);
                                file.setFromImid(shareFile.uploaderUid);
                                file.setToImid(shareFile.targetId);
                                file.setFid(shareFile.fileId);
                                file.setStatus(1);
                                file.setOpType(1);
                                file.setPath(shareFile.filePath);
                                file.setName(shareFile.fileName);
                                file.setMd5(shareFile.fileKey);
                                file.setBmd5(shareFile.downloadUrl);
                                file.setMsgId(shareFile.msgId);
                                file.setTargetType(shareFile.targetType);
                                file.setTime(System.currentTimeMillis());
                                file.setSize(shareFile.fileSize);
                                file.setUid(AccountUtil.getInstance().getUid());
                                file.setTransactionId(hashCode());
                                // The same record is passed to FileListDao.removeFile and then
                                // attached to the FileAddTransferingEvent posted on the
                                // application bus.
                                FileListDao.getInstance().removeFile(file);
                                HiApplication.getInstance().postBusEvent(new FileAddTransferingEvent(shareFile.fileId,
                                        shareFile.uploadBaiduId,
                                        shareFile.fileSize,
                                        1,
                                        System.currentTimeMillis(), 1, file));
                            }
                            code = TRANSACTION_CODE.SUCCESS;
                        }
                        break;
                    // A quota refusal maps to NO_SPACE so the caller can tell it apart from a
                    // general server error.
                    case EXCEED_QUOTA:
                        msg = "getFShareUploadSign: EXCEED_QUOTA. " + response.code.getCode();
                        LogUtil.I(getName(), msg);
                        code = TRANSACTION_CODE.NO_SPACE;
                        break;
                    // FAST_UPLOAD and FILE_EXIST are handled alike and need only a fid, because no
                    // upload follows; sign and url stay unset.
                    case FAST_UPLOAD: //秒传
                    case FILE_EXIST:
                        if (response.fid != null && response.fid.length() > 0) {
                            shareFile.fileId = response.fid;
                            msg = "getFShareUploadSign: FAST_UPLOAD." + response.toString();
                            LogUtil.I(getName(), msg);
                            //保存FID
                            if (TextUtils.isEmpty(shareFile.fileId)
                                    || FileListDao.getInstance().findByFid(shareFile.fileId) == null) {
                                // Unlike the OK branch, this record gets no time, uid or
                                // transaction id, and no bus event is posted.
                                FileTransferRecord file = new FileTransferRecord();
                                file.setGid(shareFile.targetId);
                                file.setFromImid(shareFile.uploaderUid);
                                file.setToImid(shareFile.targetId);
                                file.setFid(shareFile.fileId);
                                file.setStatus(1);
                                file.setOpType(1);
                                file.setPath(shareFile.filePath);
                                file.setName(shareFile.fileName);
                                file.setMd5(shareFile.fileKey);
                                file.setBmd5(shareFile.downloadUrl);
                                file.setMsgId(shareFile.msgId);
                                file.setTargetType(shareFile.targetType);
                                file.setSize(shareFile.fileSize);
                                FileListDao.getInstance().removeFile(file);
                            }
                            // 设置秒传标识
                            shareFile.report.setUploadType(2);
                            code = TRANSACTION_CODE.FAST_UPLOAD;
                        } else {
                            msg = "getFShareUploadSign: Server error " + response.code.getCode();
                            LogUtil.E(getName(), msg);
                            code = TRANSACTION_CODE.SERVER_ERROR;
                        }
                        break;
                    case SEND_TIMEOUT:
                        msg = "getFShareUploadSign: Timeout. " + response.code.getCode();
                        LogUtil.I(getName(), msg);
                        code = TRANSACTION_CODE.TIMEOUT;
                        break;
                    case BDUSS_EXPIRE:
                        msg = "getFShareUploadSign: BDUSS_EXPIRE. " + response.code.getCode();
                        LogUtil.I(getName(), msg);
                        code = TRANSACTION_CODE.BDUSS_ERROR;
                        break;
                    default:
                        msg = "getFShareUploadSign: Server error. " + response.code.getCode();
                        LogUtil.I(getName(), msg);
                        code = TRANSACTION_CODE.SERVER_ERROR;
                        break;
                }
                // Every received response is reported under step code 2 with its service code and
                // message, whatever branch was taken.
                reportFileShareResult(2, response.code, msg, shareFile.report, loader, processor);
            } else {
                // A null response is reported as ERROR and then thrown, so the caller gets an
                // exception instead of a code.
                reportFileShareResult(2, FSHARE_RESP_CODE.ERROR, "get UserGetUploadOneShotResponse error", shareFile.report, loader, processor);
                throw new FileTransactionNullPointerException(getName() + " get UserGetUploadOneShotResponse error");
            }
        }
        return code;
    }

    /**
     * Sends the file content to the storage endpoint, using the url and sign from getUploadSign
     * and the size and bmd5 from prepareFile. Any of these missing, or the file gone, throws.
     * Unlike the signature and notify steps, there is no check of loader.cancelled after execute.
     */
    private TRANSACTION_CODE uploadFile(FShareFile shareFile) {
        TRANSACTION_CODE code;
        if (isPaused()) {
            code = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            code = TRANSACTION_CODE.CANCELLED;
        } else if (shareFile.filePath == null
                || shareFile.filePath.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "startUploadFile: BOSUploadLoader error");
        } else {
            File file = new File(shareFile.filePath);
            if (!file.exists()
                    || shareFile.url == null
                    || shareFile.url.length() <= 0
                    || shareFile.fileSize <= 0
                    || shareFile.downloadUrl == null
                    || shareFile.downloadUrl.length() <= 0
                    || shareFile.sign == null
                    || shareFile.sign.length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "startUploadFile: BOSUploadLoader error");
            } else {
                markStartTime();

                UploadLoader loader = new UploadLoader(
                        file,
                        shareFile.url,
                        shareFile.fileSize,
                        shareFile.downloadUrl,
                        shareFile.sign);
                LogUtil.I(getName(), "startUploadFile: " + loader.toString());
                UploadProcessor processor = new UploadProcessor(loader);
                // Registered in bosLoaders, not fileShareLoaders, because this request goes to the
                // storage service.
                bosLoaders.add(processor);

                // Progress starts from 0 percent, so the first reported rise is passed to the
                // listeners.
                processor.setProgressListener(new UploadProgressListener(0));
                PartEtagResponse response = (PartEtagResponse) processor.execute();

                String msg;
                if (response != null) {
                    retryCount = response.responseCode.getCode();
                    switch (response.responseCode) {
                        // Success needs a non-empty etag; without one, even a SUCCESS response
                        // code becomes SERVER_ERROR.
                        case SUCCESS:
                            if (response.etag == null
                                    || response.etag.length() <= 0) {
                                msg = "startUploadFile: get response server error. " + response.responseCode;
                                LogUtil.I(getName(), msg);
                                code = TRANSACTION_CODE.SERVER_ERROR;
                            } else {
                                // The etag returned by the storage service is kept in shareKey.
                                shareFile.shareKey = response.etag;
                                LogUtil.I(getName(), "startUploadFile: etag " + response.etag);

                                msg = "startUploadFile: get response success. " + response.responseCode;
                                LogUtil.I(getName(), msg);
                                code = TRANSACTION_CODE.SUCCESS;
                            }
                            break;
                        // Only a send timeout maps to TIMEOUT; every other storage response code
                        // becomes SERVER_ERROR.
                        case SEND_TIMEOUT:
                            msg = "startUploadFile: get response timeout. " + response.responseCode;
                            LogUtil.I(getName(), msg);
                            code = TRANSACTION_CODE.TIMEOUT;
                            break;
                        default:
                            msg = "startUploadFile: get response server error. " + response.responseCode;
                            LogUtil.I(getName(), msg);
                            code = TRANSACTION_CODE.SERVER_ERROR;
                            break;
                    }
                    // The storage result is reported with flag false, both on success and on
                    // failure.
                    reportBosResultWithFlag(false, response.responseCode, msg, shareFile.report, loader, processor);
                } else {
                    // A null upload response is reported as ERROR before the exception is thrown.
                    reportBosResultWithFlag(false, BOS_RESP_CODE.ERROR, "startUploadFile: BOSUploadResponse error", shareFile.report, loader, processor);
                    throw new FileTransactionNullPointerException(getName() + "startUploadFile: BOSUploadResponse error");
                }
            }
        }
        return code;
    }

    /**
     * Tells the file-share service that the content for fileId has been uploaded to the target. It
     * requires a positive targetId and a non-empty fileId, or it throws. It reports under step
     * code 7.
     */
    private TRANSACTION_CODE notifyUpload(FShareFile shareFile) {
        TRANSACTION_CODE code;
        if (isPaused()) {
            code = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            code = TRANSACTION_CODE.CANCELLED;
        } else if (shareFile.targetId <= 0
                || shareFile.fileId == null
                || shareFile.fileId.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "setNotifyUpload: UserSetNotifyUploadLoader error");
        } else {
            markStartTime();

            UserSetNotifyUploadLoader loader = new UserSetNotifyUploadLoader(shareFile.fileId, shareFile.targetId, shareFile.targetType);
            LogUtil.I(getName(), "setNotifyUpload: " + loader.toString());
            UserSetNotifyUploadProcessor processor = new UserSetNotifyUploadProcessor(loader);
            fileShareLoaders.add(processor);
            UserSetNotifyUploadResponse response = (UserSetNotifyUploadResponse) processor.execute();

            // Same rule as in getUploadSign: a cancelled loader yields PAUSED or CANCELLED when
            // one of those states is set; otherwise the response is handled normally.
            if (loader.cancelled) {
                if (isPaused()) {
                    return TRANSACTION_CODE.PAUSED;
                } else if (isCancelled()) {
                    return TRANSACTION_CODE.CANCELLED;
                }
            }
            String msg;
            if (response != null) {
                // OK, SEND_TIMEOUT and BDUSS_EXPIRE each have their own code; any other service
                // code becomes SERVER_ERROR.
                switch (response.code) {
                    case OK:
                        msg = "setNotifyUpload:  success. " + response.code;
                        LogUtil.I(getName(), msg);
                        code = TRANSACTION_CODE.SUCCESS;
                        break;
                    case SEND_TIMEOUT:
                        msg = "setNotifyUpload:  timeout. " + response.code;
                        LogUtil.E(getName(), msg);
                        code = TRANSACTION_CODE.TIMEOUT;
                        break;
                    case BDUSS_EXPIRE:
                        msg = "setNotifyUpload:  BDUSS_EXPIRE. " + response.code;
                        LogUtil.E(getName(), msg);
                        code = TRANSACTION_CODE.BDUSS_ERROR;
                        break;
                    default:
                        msg = "setNotifyUpload:  server error. " + response.code;
                        LogUtil.E(getName(), msg);
                        code = TRANSACTION_CODE.SERVER_ERROR;
                        break;
                }
                reportFileShareResult(7, response.code, msg, shareFile.report, loader, processor);
            } else {
                // A null notify response is reported as ERROR and then thrown.
                reportFileShareResult(7, FSHARE_RESP_CODE.ERROR, "userUpload notifyUploadResponse error", shareFile.report, loader, processor);
                throw new FileTransactionNullPointerException(getName() + "setNotifyUpload: notifyUploadResponse error");
            }
        }
        return code;
    }

    /**
     * Asks the service to share the file with the target and reports under step code 11. It does
     * not check pause or cancel, and its processor is not added to fileShareLoaders, so cancel()
     * cannot reach this request.
     */
    private TRANSACTION_CODE requestShare(FShareFile shareFile) {
        TRANSACTION_CODE code;
        // A fileDBId of -1 or below, or a FAILED status, returns ERROR here, whereas getUploadSign
        // throws for the same fileDBId.
        if (shareFile == null || shareFile.fileDBId <= -1 || shareFile.status == FILE_STATUS.FAILED) {
            code = TRANSACTION_CODE.ERROR;
        } else {
            // By this point fileId must come from getUploadSign; an empty id, target, name or size
            // throws.
            if (TextUtils.isEmpty(shareFile.fileId) || shareFile.targetId <= 0 || TextUtils.isEmpty(shareFile.fileName) || shareFile.fileSize <= 0) {
                throw new FileTransactionNullPointerException("UserUploadOneShotFileTransaction init UserSetShareResponse error");
            }
            // The loader is built from the whole share file, so every field set by the earlier
            // steps goes into the request.
            UserSetShareLoader loader = new UserSetShareLoader(shareFile);
            UserSetShareProcessor processor = new UserSetShareProcessor(loader);
            FidOnlyResponse response = (FidOnlyResponse) processor.execute();

            if (response != null) {
                LogUtil.I(getName(), "file share: " + response.toString());
                String msg;
                switch (response.code) {
                    case OK:
                        // On success the fid returned by the share call replaces the stored file
                        // id.
                        shareFile.fileId = response.fid;
                        msg = "shareFile: success. " + response.code.getCode();
                        LogUtil.I(getName(), msg);
                        code = TRANSACTION_CODE.SUCCESS;
                        break;
                    // Timeout and expired-session answers keep their own codes; any other service
                    // code becomes SERVER_ERROR.
                    case SEND_TIMEOUT:
                        msg = "shareFile: Timeout. " + response.code.getCode();
                        LogUtil.E(getName(), msg);
                        code = TRANSACTION_CODE.TIMEOUT;
                        break;
                    case BDUSS_EXPIRE:
                        msg = "shareFile: BDUSS_EXPIRE. " + response.code.getCode();
                        LogUtil.E(getName(), msg);
                        code = TRANSACTION_CODE.BDUSS_ERROR;
                        break;
                    default:
                        msg = "shareFile: Server error. " + response.code.getCode();
                        LogUtil.E(getName(), msg);
                        code = TRANSACTION_CODE.SERVER_ERROR;
                        break;
                }
                reportFileShareResult(11, response.code, msg, shareFile.report, loader, processor);
            } else {
                // A null share response is reported as ERROR and then thrown.
                reportFileShareResult(11, FSHARE_RESP_CODE.ERROR, "get UserSetShareResponse error", shareFile.report, loader, processor);
                throw new FileTransactionNullPointerException(getName() + " get UserSetShareResponse error");
            }
        }
        return code;
    }

    /**
     * Cancels every processor registered so far, from both lists, when the transaction is paused
     * or cancelled. If both states hold, each processor's cancel runs twice; if neither holds,
     * nothing happens. The lists are not cleared, so processors from steps that already finished
     * are cancelled too.
     */
    @Override
    public void cancel() {
        if (isPaused()) {
            if (fileShareLoaders != null
                    && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor processor : fileShareLoaders) {
                    processor.cancel();
                }
            }
            if (bosLoaders != null
                    && bosLoaders.size() > 0) {
                for (BaseProcessor processor : bosLoaders) {
                    processor.cancel();
                }
            }
        }
        if (isCancelled()) {
            if (fileShareLoaders != null
                    && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor processor : fileShareLoaders) {
                    processor.cancel();
                }
            }
            if (bosLoaders != null
                    && bosLoaders.size() > 0) {
                for (BaseProcessor processor : bosLoaders) {
                    processor.cancel();
                }
            }
        }
    }

    /**
     * Turns byte progress from the upload into whole percentages and notifies listeners only when
     * the percentage rises.
     */
    private class UploadProgressListener implements ProgressListener {
        /**
         * Highest percentage reported so far; it never goes down.
         */
        private int percent;

        UploadProgressListener(int percent) {
            this.percent = percent;
        }

        @Override
        public void onProgress(long current, long total) {
            // Progress past the total is ignored. For example, current 512 of total 2048 gives
            // (512 × 100) / 2048 = 25; a later 520 still gives 25 and notifies no one.
            if (total >= current) {
                int newPercent = (int) ((current * 100) / total);
                if (newPercent > percent) {
                    percent = newPercent;

                    // Null listeners in the list are skipped, and each remaining listener receives
                    // the new percentage.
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
}
