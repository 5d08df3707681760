/*
 * Uploads a local file to a group's shared file space in three stages that doWork runs in order:
 * request an upload signature, send the bytes to object storage, then tell the group service the
 * upload is complete. prepareFile fills the single FShareFile from the path and the current
 * account, and each later stage reads fields an earlier stage wrote (fileId, sign and url from the
 * signature step). Before it starts, every stage returns PAUSED or CANCELLED if that flag is set.
 * The network stages register their processor in fileShareLoaders or bosLoaders so that cancel()
 * can abort it. A fast-upload answer from the signature step ends the work without sending any
 * bytes.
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
import com.baidu.hi.file.fileshare.FSHARE_FU_CODE;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.response.GroupGetUploadSignResponse;
import com.baidu.hi.file.fileshare.response.GroupSetUploadSuccessResponse;
import com.baidu.hi.file.fileshare.loader.GroupGetUploadSignLoader;
import com.baidu.hi.file.fileshare.loader.GroupSetUploadSuccessLoader;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.fileshare.processor.GroupGetUploadSignProcessor;
import com.baidu.hi.file.fileshare.processor.GroupSetUploadSuccessProcessor;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

public class GroupUploadFileTransaction extends AbstractFileTransaction {

    /**
     * The one FShareFile this transaction works on; prepareFile and each stage write results into
     * it, so it carries state from stage to stage.
     */
    private final FShareFile shareFile;

    GroupUploadFileTransaction(FShareFile shareFile, boolean isVoipTips) {
        this.shareFile = shareFile;
    }

    @Override
    public TRANSACTION_CODE doWork() {

        // Links an existing database row for this file id to this transaction's hashCode; skipped
        // when no file id is known yet.
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            FileListDao.getInstance().updateTransactionId(shareFile.fileId, hashCode());
        }

        // prepareFile returns shareFile itself, so file and shareFile are the same object from
        // here on.
        FShareFile file = prepareFile(shareFile.filePath, shareFile.targetId, shareFile.targetType);

        // Checked after prepareFile, which has already set the status to FAILED if the path is
        // missing.
        if (!new File(file.filePath).exists()) {
            return TRANSACTION_CODE.NOT_EXISTED;
        }

        fillFileShareReport(false, file);

        // 群上传准备
        TRANSACTION_CODE result = getGroupUploadSign(file);
        // Each stage runs only if the one before returned SUCCESS; any other code, including
        // FAST_UPLOAD, PAUSED and CANCELLED, is returned unchanged.
        if (result == TRANSACTION_CODE.SUCCESS) {
            // 上传（文件名，大小，md5， url）
            result = startUploadFile(file);
            if (result == TRANSACTION_CODE.SUCCESS) {
                result = setGroupUploadSuccess(file);
                if (result == TRANSACTION_CODE.SUCCESS) {
                    result = TRANSACTION_CODE.SUCCESS;
                }
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return "GroupUploadFileTransaction";
    }

    /**
     * targetId, targetType and filePath are passed in from shareFile itself, so those assignments
     * keep their values. The digest's md5 goes into fileKey and its bmd5 into downloadUrl, and
     * both are sent to the server under those names. If the digest is null, the key fields become
     * empty and the size 0, so getGroupUploadSign will later throw.
     */
    private FShareFile prepareFile(String filePath, long targetId, int targetType) {

        shareFile.targetId = targetId;
        shareFile.targetType = targetType;
        shareFile.uploaderUid = AccountUtil.getInstance().getImid();
        shareFile.uploadBaiduId = AccountUtil.getInstance().getImidString();
        shareFile.fileName = FileUtil.getFileNameWithExtension(filePath);
        shareFile.filePath = filePath;
        shareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(filePath));
        shareFile.loadType = FILE_LOAD_TYPE.UPLOAD;

        // If the file is missing, no digest is computed and only the status changes to FAILED.
        if (new File(filePath).exists()) {
            BosFileUtil.BosFileInfo bosFileInfo = BosFileUtil.computeFileDigest(filePath);
            shareFile.fileKey = null != bosFileInfo ? bosFileInfo.md5 : "";
            shareFile.downloadUrl = null != bosFileInfo ? bosFileInfo.bmd5 : "";
            shareFile.fileSize = null != bosFileInfo ? bosFileInfo.size : 0;
            shareFile.status = FILE_STATUS.PROCESSING;
        } else {
            shareFile.status = FILE_STATUS.FAILED;
        }

        LogUtil.I(getName(), "Prepare FShare file: " + shareFile.toString());

        return shareFile;
    }
    /**
     * 群文件上传准备
     */
    private TRANSACTION_CODE getGroupUploadSign(FShareFile shareFile) {

        TRANSACTION_CODE result;

        // The pause check comes before the cancel check, so PAUSED wins when both flags are set.
        if(isPaused()){
            return TRANSACTION_CODE.PAUSED;
        }

        if (isCancelled()){
            return TRANSACTION_CODE.CANCELLED;
        }

        // Preconditions: a database id other than -1, a positive group id and size, and non-empty
        // name, md5 and bmd5. A break throws instead of returning a code, so a failed digest (size
        // 0) surfaces here as an exception.
        if (null == shareFile || -1 == shareFile.fileDBId || shareFile.targetId <= 0
                || TextUtils.isEmpty(shareFile.fileName) || shareFile.fileSize <= 0
                || TextUtils.isEmpty(shareFile.fileKey) || TextUtils.isEmpty(shareFile.downloadUrl)) {
            throw new FileTransactionNullPointerException(
                    getName() + "getGroupUploadSign: GroupGetUploadSignLoader error");
        }

        markStartTime();

        GroupGetUploadSignResponse groupGetUploadSignResponse;
        GroupGetUploadSignLoader groupGetUploadSignLoader = new GroupGetUploadSignLoader(
                shareFile.fileDBId, shareFile.targetId, shareFile.fileName,
                shareFile.fileSize, shareFile.fileKey, EndpointConfig.getHost(),
                shareFile.downloadUrl);

        LogUtil.I(getName(), "getGroupUploadSign: " + groupGetUploadSignLoader.toString());

        GroupGetUploadSignProcessor groupGetUploadSignProcessor =
                new GroupGetUploadSignProcessor(groupGetUploadSignLoader);
        // Registered before execute so that cancel() can reach this processor while the request is
        // blocking.
        fileShareLoaders.add(groupGetUploadSignProcessor);
        groupGetUploadSignResponse = (GroupGetUploadSignResponse)groupGetUploadSignProcessor.execute();

        // A cancelled loader means pause or cancel stopped the request. If neither flag is set,
        // the code falls through and handles the response as usual.
        if(groupGetUploadSignLoader.cancelled){
            if(isPaused())
                return TRANSACTION_CODE.PAUSED;
            if(isCancelled())
                return TRANSACTION_CODE.CANCELLED;
        }

        // A null response is reported under step 2 as ERROR, and then the method throws.
        if (null == groupGetUploadSignResponse) {
            String msg = "get GroupGetUploadSignResponse error";
            reportFileShareResult(2, FSHARE_RESP_CODE.ERROR,
                    msg, shareFile.report, groupGetUploadSignLoader,
                    groupGetUploadSignProcessor);
            throw new FileTransactionNullPointerException(
                    getName() + " " + msg);
        }

        workerCount=groupGetUploadSignResponse.code.getCode();

        String reason = null;
        switch (groupGetUploadSignResponse.code) {
            case OK:
                // fuCode FALSE means the server needs the bytes uploaded. Any other fuCode leaves
                // this block and takes the fast-upload path below.
                if (FSHARE_FU_CODE.FALSE == groupGetUploadSignResponse.fuCode) {
                    // All three of sign, fid and url are required before any transfer. If one is
                    // empty the result is SERVER_ERROR, and none of them is stored.
                    if (TextUtils.isEmpty(groupGetUploadSignResponse.sign) ||
                            TextUtils.isEmpty(groupGetUploadSignResponse.fid) ||
                            TextUtils.isEmpty(groupGetUploadSignResponse.url)) {
                        reason = "getGroupUploadSign: Get Group Upload Sign Response. Server error. " + groupGetUploadSignResponse.code.getCode();
                        LogUtil.I(getName(), reason);
                        result = TRANSACTION_CODE.SERVER_ERROR;
                        break;
                    }

                    shareFile.sign = groupGetUploadSignResponse.sign;
                    shareFile.fileId = groupGetUploadSignResponse.fid;
                    // The returned url is relative and becomes absolute by prefixing the
                    // configured endpoint.
                    shareFile.url = EndpointConfig.getEndpoint() + groupGetUploadSignResponse.url;

                    notifyStart(shareFile.fileId);
                    reason = "getGroupUploadSign: Save sign";
                    LogUtil.I(getName(), reason);

                    // A row is inserted only when the fid is empty or has no existing row, which
                    // prevents duplicates for a fid already in the table. After the insert, a
                    // FileAddTransferingEvent for it is posted on the application bus.
                    if (TextUtils.isEmpty(shareFile.fileId) ||
                            FileListDao.getInstance().findByFid(shareFile.fileId) == null) {
                        FileTransferRecord record = new FileTransferRecord();
                        record.setGid(shareFile.targetId);
                        record.setFromImid(shareFile.uploaderUid);
                        record.setToImid(shareFile.targetId);
                        record.setFid(shareFile.fileId);
                        record.setStatus(1);
                        record.setOpType(1);
                        record.setPath(shareFile.filePath);
                        record.setName(shareFile.fileName);
                        record.setMd5(shareFile.fileKey);
                        record.setBmd5(shareFile.downloadUrl);
                        record.setMsgId(shareFile.msgId);
                        record.setTargetType(shareFile.targetType);
                        record.setTime(System.currentTimeMillis());
                        record.setSize(shareFile.fileSize);
                        record.setUid(AccountUtil.getInstance().getUid());
                        record.setTransactionId(hashCode());
                        FileListDao.getInstance().insert(record);
                        HiApplication.getInstance().postBusEvent(
                                new FileAddTransferingEvent(
                                        shareFile.fileId, shareFile.uploadBaiduId, shareFile.fileSize,
                                        1, System.currentTimeMillis(),
                                        1, record));
                    }

                    result = TRANSACTION_CODE.SUCCESS;
                    break;
                }

                // Fast path: only the fid is taken from the response. No sign or url is set, so
                // startUploadFile must not run afterwards.
                shareFile.fileId = groupGetUploadSignResponse.fid;

                reason = "initFShareFile: Get Group Upload Sign Response. Fast upload "
                        + groupGetUploadSignResponse.code.getCode();
                LogUtil.I(getName(), reason);

                // Same duplicate check as the normal path, but the record gets no time, uid or
                // transaction id, and no bus event is posted.
                if (TextUtils.isEmpty(shareFile.fileId)||
                        FileListDao.getInstance().findByFid(shareFile.fileId) == null) {
                    FileTransferRecord record = new FileTransferRecord();
                    record.setGid(shareFile.targetId);
                    record.setFromImid(shareFile.uploaderUid);
                    record.setToImid(shareFile.targetId);
                    record.setFid(shareFile.fileId);
                    record.setStatus(1);
                    record.setOpType(1);
                    record.setPath(shareFile.filePath);
                    record.setName(shareFile.fileName);
                    record.setMd5(shareFile.fileKey);
                    record.setBmd5(shareFile.downloadUrl);
                    record.setMsgId(shareFile.msgId);
                    record.setTargetType(shareFile.targetType);
                    record.setSize(shareFile.fileSize);
                    FileListDao.getInstance().insert(record);
                }

                // Upload type 2 is set on the report only on this path.
                shareFile.report.setUploadType(2);

                // FAST_UPLOAD is not SUCCESS, so doWork returns it right away and skips the
                // transfer and the completion call.
                result = TRANSACTION_CODE.FAST_UPLOAD;
                break;
            case BDUSS_ERROR:
                reason = "getGroupUploadSign: BDUSS_EXPIRE. " + groupGetUploadSignResponse.code.getCode();
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            case NO_SPACE:
                reason = "getGroupUploadSign: NO_SPACE. " + groupGetUploadSignResponse.code.getCode();
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.NO_SPACE;
                break;
            case SEND_TIMEOUT:
                reason = "getGroupUploadSign: Get Group Upload Sign Response. Timeout. " + groupGetUploadSignResponse.code.getCode();
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.TIMEOUT;
                break;
            default:
                reason = "getGroupUploadSign: Get Group Upload Sign Response. Server error. " + groupGetUploadSignResponse.code.getCode();
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }

        // Every branch of the switch reaches this point, so each server answer is reported under
        // step 2 with its raw code and the reason text.
        reportFileShareResult(2, groupGetUploadSignResponse.code,
                reason, shareFile.report, groupGetUploadSignLoader,
                groupGetUploadSignProcessor);

        return result;
    }

    /**
     * 传输文件
     */
    private TRANSACTION_CODE startUploadFile(FShareFile shareFile) {

        TRANSACTION_CODE result;

        if(isPaused()){
            return TRANSACTION_CODE.PAUSED;
        }

        if (isCancelled()){
            return TRANSACTION_CODE.CANCELLED;
        }

        // An empty path or missing earlier-stage data throws instead of returning a code.
        if (TextUtils.isEmpty(shareFile.filePath)) {
            throw new FileTransactionNullPointerException(
                    getName() + "startUploadFile: BOSUploadLoader error");
        }

        File file = new File(shareFile.filePath);
        // Needs the file on disk, the url and sign from the signature step, a positive size, and
        // the bmd5 stored in downloadUrl.
        if (!file.exists() || TextUtils.isEmpty(shareFile.url) || shareFile.fileSize <= 0
                || TextUtils.isEmpty(shareFile.downloadUrl) || TextUtils.isEmpty(shareFile.sign)) {
            throw new FileTransactionNullPointerException(
                    getName() + "startUploadFile: BOSUploadLoader error");
        }

        markStartTime();

        PartEtagResponse partEtagResponse;
        // The bmd5 digest (kept in downloadUrl) is what goes to the upload loader together with
        // the sign.
        UploadLoader uploadLoader = new UploadLoader(file, shareFile.url, shareFile.fileSize, shareFile.downloadUrl, shareFile.sign);

        LogUtil.I(getName(), "startUploadFile: " + uploadLoader.toString());

        UploadProcessor uploadProcessor = new UploadProcessor(uploadLoader);
        // Added to bosLoaders rather than fileShareLoaders, because this is a storage processor;
        // cancel() walks both lists.
        bosLoaders.add(uploadProcessor);
        // A fresh listener starting at 0 percent forwards increasing progress to the transaction's
        // listeners.
        uploadProcessor.setProgressListener(new UploadProgressListener(0));
        partEtagResponse = (PartEtagResponse) uploadProcessor.execute();

        // A null storage response is reported as ERROR and then thrown.
        if (null == partEtagResponse) {
            String reason = "startUploadFile: BOSUploadResponse error";
            reportBosResultWithFlag(false, BOS_RESP_CODE.ERROR, reason,
                    shareFile.report, uploadLoader, uploadProcessor);
            throw new FileTransactionNullPointerException(
                    getName() + reason);
        }

        retryCount=partEtagResponse.responseCode.getCode();

        String reason = null;
        switch (partEtagResponse.responseCode) {
            case SUCCESS:
                // A SUCCESS code without an etag is treated as a server error.
                if (TextUtils.isEmpty(partEtagResponse.etag)) {
                    reason = "startUploadFile: get response server error. "
                            + partEtagResponse.responseCode;
                    LogUtil.I(getName(), reason);
                    result = TRANSACTION_CODE.SERVER_ERROR;
                    break;
                }

                // The storage etag is kept in shareKey.
                shareFile.shareKey = partEtagResponse.etag;

                LogUtil.I(getName(), "startUploadFile: etag " + partEtagResponse.etag);

                reason = "startUploadFile: get response success. "
                        + partEtagResponse.responseCode;
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.SUCCESS;
                break;
            case SEND_TIMEOUT:
                reason = "startUploadFile: get response timeout. "
                        + partEtagResponse.responseCode;
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.TIMEOUT;
                break;
            default:
                reason = "startUploadFile: get response server error. " +
                        partEtagResponse.responseCode;
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }

        // Every outcome of the switch is reported with the storage response code; false is passed
        // as the flag, as in the null case above.
        reportBosResultWithFlag(false, partEtagResponse.responseCode, reason, shareFile.report,
                uploadLoader, uploadProcessor);

        return result;
    }

    /**
     * 群文件通知上传完成
     */
    private TRANSACTION_CODE setGroupUploadSuccess(FShareFile shareFile) {

        TRANSACTION_CODE result;

        if(isPaused()){
            return TRANSACTION_CODE.PAUSED;
        }

        if (isCancelled()){
            return TRANSACTION_CODE.CANCELLED;
        }

        // Needs the fid set by getGroupUploadSign and a positive group id, or it throws.
        if (shareFile.targetId <= 0 || TextUtils.isEmpty(shareFile.fileId)) {
            throw new FileTransactionNullPointerException(
                    getName() + "setGroupUploadSuccess: GroupSetUploadSuccessLoader error");
        }

        markStartTime();

        FSHARE_RESP_CODE code;
        GroupSetUploadSuccessResponse groupSetUploadSuccessResponse;
        GroupSetUploadSuccessLoader setUploadSuccessLoader = new GroupSetUploadSuccessLoader(
                shareFile.fileDBId, shareFile.targetId, shareFile.fileId);

        LogUtil.I(getName(), "setGroupUploadSuccess: " + setUploadSuccessLoader.toString());

        GroupSetUploadSuccessProcessor setUploadSuccessProcessor =
                new GroupSetUploadSuccessProcessor(setUploadSuccessLoader);
        // Registered so that cancel() can abort this completion call.
        fileShareLoaders.add(setUploadSuccessProcessor);
        groupSetUploadSuccessResponse = (GroupSetUploadSuccessResponse)setUploadSuccessProcessor.execute();

        // Same rule as the signature step: return PAUSED or CANCELLED only if the loader was
        // cancelled and that flag is set.
        if(setUploadSuccessLoader.cancelled){
            if(isPaused())
                return TRANSACTION_CODE.PAUSED;
            if(isCancelled())
                return TRANSACTION_CODE.CANCELLED;
        }

        if (null == groupSetUploadSuccessResponse) {
            String reason = "setGroupUploadSuccess: groupSetUploadSuccessResponse error";
            // Failures of this step are reported under step 7, where the signature step uses 2.
            reportFileShareResult(7, FSHARE_RESP_CODE.ERROR,
                    reason, shareFile.report, setUploadSuccessLoader,
                    setUploadSuccessProcessor);
            throw new FileTransactionNullPointerException(
                    getName() + reason);
        }

        String reason = null;
        // Each branch copies the server code into code for the report. OK maps to SUCCESS,
        // BDUSS_ERROR and SEND_TIMEOUT map to their own results, and anything else maps to
        // SERVER_ERROR.
        switch (groupSetUploadSuccessResponse.code) {
            case OK:
                code = groupSetUploadSuccessResponse.code;
                reason = "setGroupUploadSuccess:  success. "
                        + groupSetUploadSuccessResponse.code;
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.SUCCESS;
                break;
            case BDUSS_ERROR:
                code = groupSetUploadSuccessResponse.code;
                reason = "setGroupUploadSuccess: BDUSS_EXPIRE. " + groupSetUploadSuccessResponse.code.getCode();
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            case SEND_TIMEOUT:
                code = groupSetUploadSuccessResponse.code;
                reason = "setGroupUploadSuccess:  timeout. "
                        + groupSetUploadSuccessResponse.code;
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.TIMEOUT;
                break;
            default:
                code = groupSetUploadSuccessResponse.code;
                reason = "setGroupUploadSuccess:  server error. "
                        + groupSetUploadSuccessResponse.code;
                LogUtil.I(getName(), reason);
                result = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }

        reportFileShareResult(7, code, reason,
                shareFile.report, setUploadSuccessLoader,
                setUploadSuccessProcessor);

        return result;
    }

    /**
     * percent holds the last value forwarded, and only a strictly larger integer percentage is
     * passed on. For example, 512 of 2048 bytes gives 25; a later call that also works out to 25
     * is dropped. Calls where bytesWritten is greater than totalSize are ignored.
     */
    private class UploadProgressListener implements ProgressListener {
        private int percent;

        UploadProgressListener(int percent) {
            this.percent = percent;
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            if (totalSize >= bytesWritten) {
                int newProgress = (int) ((bytesWritten * 100) / totalSize);
                if (newProgress > percent) {
                    percent = newProgress;
                    LogUtil.I(getName(), "Upload Progress: " + percent);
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
     * Does nothing unless the paused or cancelled flag is already set, so the flag must be set
     * before this is called. Every processor in both lists gets cancel(); if both flags are set,
     * each one gets it twice.
     */
    @Override
    public void cancel(){
        if(isPaused()) {
            if (null != fileShareLoaders && !fileShareLoaders.isEmpty()){
                for(AbstractHttpProcessor process : fileShareLoaders){
                    process.cancel();
                }
            }
            if(null != bosLoaders && !bosLoaders.isEmpty()){
                for(BaseProcessor process : bosLoaders){
                    process.cancel();
                }
            }
        }
        if(isCancelled()) {
            if (null != fileShareLoaders && !fileShareLoaders.isEmpty()){
                for(AbstractHttpProcessor process : fileShareLoaders){
                    process.cancel();
                }
            }
            if(null != bosLoaders && !bosLoaders.isEmpty()){
                for(BaseProcessor process : bosLoaders){
                    process.cancel();
                }
            }
        }
    }
}
