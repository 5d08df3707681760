/*
 * Uploads a local file to a topic target in three network steps that doWork runs in order: request
 * an upload signature from the file-share service, send the file body to BOS with that signature,
 * then tell the service the upload succeeded. prepareFile fills the shared FShareFile first with
 * account ids, name, type, digests and size. Each later step reads fields written by the step
 * before it, such as sign, url and fileId from the signature step. Each step checks the pause and
 * cancel state first, and each network step registers its processor in fileShareLoaders or
 * bosLoaders so cancel can reach it. A fast-upload answer from the signature step ends the
 * transaction without sending any bytes.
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
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.loader.UploadLoader;
import com.baidu.hi.file.bos.processor.BaseProcessor;
import com.baidu.hi.file.bos.processor.UploadProcessor;
import com.baidu.hi.file.bos.response.PartEtagResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.fileshare.FSHARE_FU_CODE;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.loader.TopicGetUploadSignLoader;
import com.baidu.hi.file.fileshare.loader.TopicSetUploadSuccessLoader;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.fileshare.processor.TopicGetUploadSignProcessor;
import com.baidu.hi.file.fileshare.processor.TopicSetUploadSuccessProcessor;
import com.baidu.hi.file.fileshare.response.TopicGetUploadSignResponse;
import com.baidu.hi.file.fileshare.response.TopicSetUploadSuccessResponse;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

/**
 * 上传文件到Topic
 */
public class TopicUploadFileTransaction extends AbstractFileTransaction {
    // FileShare文件体
    private final FShareFile shareFile;

    /**
     * Keeps the given FShareFile; doWork and every step write their results into this same object.
     */
    TopicUploadFileTransaction(FShareFile shareFile, boolean network2wifi) {
        this.shareFile = shareFile;
    }

    @Override
    public TRANSACTION_CODE doWork() {
        // db中标记事务id
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            // Tags the existing database row with this object's hashCode as its transaction id, so
            // the row can be matched to this run. This is skipped when no fileId is known yet.
            FileListDao.getInstance().updateTransactionId(shareFile.fileId, hashCode());
        }
        // prepareFile is handed the file's own path, target id and type and returns the same
        // shareFile instance, so file and shareFile are one object.
        FShareFile file = prepareFile(shareFile.filePath, shareFile.targetId,shareFile.targetType); // 文件数据准备
        // prepareFile has already set status to FAILED for a missing file; this check turns that
        // into NOT_EXISTED before any request is made.
        if (!new File(file.filePath).exists()) {
            return TRANSACTION_CODE.NOT_EXISTED;
        }

        fillFileShareReport(false, file);

        /**
         * 获取签名、上传请求
         */
        TRANSACTION_CODE retCode = requestUploadSign(file);

        // Any code other than SUCCESS stops here, including FAST_UPLOAD. In that case neither the
        // BOS upload nor setUploadSuccess runs, and doWork returns FAST_UPLOAD.
        if (retCode != TRANSACTION_CODE.SUCCESS) {
            return retCode;
        }

        /**
         * 上传到bos
         */
        retCode = uploadToBos(file);

        // A BOS failure, pause or cancel is returned as it is, so the server is never told the
        // upload succeeded.
        if (retCode != TRANSACTION_CODE.SUCCESS) {
            return retCode;
        }

        /**
         * 设置上传成功
         */
        retCode = setUploadSuccess(file); 
        // Both branches return retCode unchanged, so the final step's result is the transaction's
        // result.
        if (retCode == TRANSACTION_CODE.SUCCESS) {
            return TRANSACTION_CODE.SUCCESS;
        } else {
            return retCode;
        }

    }

    @Override
    public String getName() {
        return "TopicUploadFileTransaction";
    }

    /**
     * 预置文件基本信息
     */
    private FShareFile prepareFile(String filePath, long gid, int targetType) {
        // Overwrites the uploader fields with the current account's imid values and derives the
        // name, extension-based type and load type from the path.
        shareFile.targetId = gid;
        shareFile.targetType = targetType;

        shareFile.uploaderUid = AccountUtil.getInstance().getImid();
        shareFile.uploadBaiduId = AccountUtil.getInstance().getImidString();
        shareFile.fileName = FileUtil.getFileNameWithExtension(filePath);
        shareFile.filePath = filePath;
        shareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(filePath));
        shareFile.loadType = FILE_LOAD_TYPE.UPLOAD;

        // The MD5, bmd5 and size come from one digest pass over the file, and the bmd5 is stored
        // in downloadUrl. If computeFileDigest returns null, fileKey becomes empty and size
        // becomes 0, and requestUploadSign's parameter check then throws.
        if (new File(filePath).exists()) {
            BosFileUtil.BosFileInfo newFileInfo = BosFileUtil.computeFileDigest(filePath);
            shareFile.fileKey = (newFileInfo != null ? newFileInfo.md5 : "");
            shareFile.downloadUrl = (newFileInfo != null ? newFileInfo.bmd5 : "");
            shareFile.fileSize = (newFileInfo != null ? newFileInfo.size : 0);
            shareFile.status = FILE_STATUS.PROCESSING;
        } else {
            shareFile.status = FILE_STATUS.FAILED;
        }

        LogUtil.I(getName(), "Prepare FShare file: " + shareFile.toString());
        return shareFile;
    }

    /**
     * 请求签名
     */
    private TRANSACTION_CODE requestUploadSign(FShareFile file) {
        // Pause is checked before cancel, so a transaction that is both paused and cancelled
        // reports PAUSED.
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        // 参数验证
        if (file == null || file.fileDBId == -1 || file.targetId <= 0 || file.fileName == null
                || file.fileName.length() <= 0 || file.fileSize <= 0 || file.fileKey == null
                || file.fileKey.length() <= 0) {
            // A missing DB id (-1), a non-positive target id or size, or an empty name or MD5 key
            // is thrown as an exception rather than returned as a code.
            FileTransactionNullPointerException exception =
                    new FileTransactionNullPointerException(getName() + "getTopicUploadSign: TopicGetUploadSignLoader error");
            throw exception;
        }
        // 执行HTTP请求
        markStartTime();
        // The bmd5 held in downloadUrl is sent with the request alongside the MD5 in fileKey.
        TopicGetUploadSignLoader loader = new TopicGetUploadSignLoader(file.fileDBId, file.targetId, file.fileName,
                file.fileSize, file.fileKey, EndpointConfig.getHost(), file.downloadUrl);
        LogUtil.I(getName(), "getTopicUploadSign: " + loader.toString());
        TopicGetUploadSignProcessor processor = new TopicGetUploadSignProcessor(loader);
        // Registering the processor before execute lets cancel reach it while this request is in
        // progress.
        fileShareLoaders.add(processor);
        TopicGetUploadSignResponse response = (TopicGetUploadSignResponse) processor.execute();
        // 终止判断
        if (loader.cancelled) {
            // When the loader was cancelled, the pause or cancel flag decides the code. If neither
            // flag is set, the response is still evaluated below.
            if (isPaused()) {
                return TRANSACTION_CODE.PAUSED;
            } else if (isCancelled()) {
                return TRANSACTION_CODE.CANCELLED;
            }
        }
        // 结果判断
        if (null == response) {
            // 上报
            reportFileShareResult(2, FSHARE_RESP_CODE.ERROR, "get TopicGetUploadSignResponse error", file.report,
                    loader, processor);
            // A null response is reported as step 2 with ERROR before the throw, so the failure is
            // recorded even though no code is returned.
            FileTransactionNullPointerException exception = new FileTransactionNullPointerException(getName()
                    + " get TopicGetUploadSignResponse error");
            throw exception;
        } else {
            String errMsg = "";
            TRANSACTION_CODE retCode;
            workerCount = response.code.getCode();
            switch (response.code) {
                case OK:
                    // A FALSE fast-upload flag means the bytes must be sent. The response must
                    // then carry fid, sign and url, or SERVER_ERROR is returned without saving
                    // anything.
                    if (response.fuCode == FSHARE_FU_CODE.FALSE) {
                        if (response.fid == null || response.fid.length() <= 0 || response.sign == null
                                || response.sign.length() <= 0 || response.url == null || response.url.length() <= 0) {
                            errMsg = "getTopicUploadSign: Get Topic Upload Sign Response. Server error. "
                                    + response.code.getCode();
                            LogUtil.I(getName(), errMsg);
                            retCode = TRANSACTION_CODE.SERVER_ERROR;
                            break;
                        }
                        file.sign = response.sign;
                        file.fileId = response.fid;
                        // The response url is appended to the BOS endpoint to form the upload
                        // target that uploadToBos checks and uses.
                        file.url = EndpointConfig.getEndpoint() + response.url;
                        notifyStart(file.fileId);
                        errMsg = "getTopicUploadSign: Save sign";
                        LogUtil.I(getName(), errMsg);
                        // A transfer record is inserted only when no row exists for this fid, so a
                        // repeated run adds no second row. Status and op type are 1, the target id
                        // fills both gid and toImid, and the transaction id ties the row to this
                        // run.
                        if (TextUtils.isEmpty(file.fileId) || FileListDao.getInstance().findByFid(file.fileId) == null) {
                            FileTransferRecord record = new FileTransferRecord();
                            record.setGid(file.targetId);
                            record.setFromImid(file.uploaderUid);
                            record.setToImid(file.targetId);
                            record.setFid(file.fileId);
                            record.setStatus(1);
                            record.setOpType(1);
                            record.setPath(file.filePath);
                            record.setName(file.fileName);
                            record.setMd5(file.fileKey);
                            record.setBmd5(file.downloadUrl);
                            record.setMsgId(file.msgId);
                            record.setTargetType(file.targetType);
                            record.setTime(System.currentTimeMillis());
                            record.setSize(file.fileSize);
                            record.setUid(AccountUtil.getInstance().getUid());
                            record.setTransactionId(hashCode());
                            FileListDao.getInstance().insert(record);
                            // 触发开始上传事件，以显示陈列
                            HiApplication.getInstance().postBusEvent(
                                    new FileAddTransferingEvent(file.fileId, file.uploadBaiduId,
                                            file.fileSize, 1, System.currentTimeMillis(), 1, record));
                        }
                        retCode = TRANSACTION_CODE.SUCCESS;
                    } else {
                        // Fast-upload branch: only the fid is kept, and sign and url stay unset
                        // because no BOS upload follows.
                        file.fileId = response.fid;
                        // 保存到FileTransferRecord的操作
                        errMsg = "initFShareFile: Get Topic Upload Sign Response. Fast upload " + response.code.getCode();
                        LogUtil.I(getName(), errMsg);
                        // Unlike the normal branch, this record gets no time, uid or transaction
                        // id, and no bus event is posted.
                        if (TextUtils.isEmpty(file.fileId) || FileListDao.getInstance().findByFid(file.fileId) == null) {
                            FileTransferRecord record = new FileTransferRecord();
                            record.setGid(file.targetId);
                            record.setFromImid(file.uploaderUid);
                            record.setToImid(file.targetId);
                            record.setFid(file.fileId);
                            record.setStatus(1);
                            record.setOpType(1);
                            record.setPath(file.filePath);
                            record.setName(file.fileName);
                            record.setMd5(file.fileKey);
                            record.setBmd5(file.downloadUrl);
                            record.setMsgId(file.msgId);
                            record.setTargetType(file.targetType);
                            record.setSize(file.fileSize);
                            FileListDao.getInstance().insert(record);
                        }
                        // Upload type 2 marks the report as a fast upload.
                        file.report.setUploadType(2);
                        // FAST_UPLOAD is not SUCCESS, so doWork stops after this step.
                        retCode = TRANSACTION_CODE.FAST_UPLOAD;
                    }
                    break;
                case SEND_TIMEOUT:
                    errMsg = "getTopicUploadSign: Get Topic Upload Sign Response. Timeout. " + response.code.getCode();
                    LogUtil.I(getName(), errMsg);
                    retCode = TRANSACTION_CODE.TIMEOUT;
                    break;
                case BDUSS_ERROR:
                    errMsg = "getTopicUploadSign: BDUSS_EXPIRE. " + response.code;
                    LogUtil.I(getName(), errMsg);
                    retCode = TRANSACTION_CODE.BDUSS_ERROR;
                    break;
                case NO_SPACE:
                    errMsg = "getTopicUploadSign: NO_SPACE. " + response.code;
                    LogUtil.I(getName(), errMsg);
                    retCode = TRANSACTION_CODE.NO_SPACE;
                    break;
                default:
                    errMsg = "getTopicUploadSign: Get Topic Upload Sign Response. Server error. "
                            + response.code.getCode();
                    LogUtil.I(getName(), errMsg);
                    retCode = TRANSACTION_CODE.SERVER_ERROR;
                    break;
            }
            // 上报
            reportFileShareResult(2, response.code, errMsg, file.report, loader, processor);
            // Each non-null response is reported as step 2 with its server code and message before
            // the mapped code is returned.
            return retCode;
        }
    }

    /**
     * 上传文件内容
     */
    private TRANSACTION_CODE uploadToBos(FShareFile file) {
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        if (file.filePath == null || file.filePath.length() <= 0) {
            FileTransactionNullPointerException exception = new FileTransactionNullPointerException(getName()
                    + "startUploadFile: BOSUploadLoader error");
            throw exception;
        }
        File uploadFile = new File(file.filePath);
        // The BOS step needs the url and sign set by the signature step and the bmd5 in
        // downloadUrl. If the file was removed since prepareFile, this check throws.
        if (!uploadFile.exists() || file.url == null || file.url.length() <= 0 || file.fileSize <= 0
                || file.downloadUrl == null || file.downloadUrl.length() <= 0 || file.sign == null
                || file.sign.length() <= 0) {
            FileTransactionNullPointerException exception = new FileTransactionNullPointerException(getName()
                    + "startUploadFile: BOSUploadLoader error");
            throw exception;
        }
        // 执行HTTP请求
        markStartTime();
        UploadLoader loader = new UploadLoader(uploadFile, file.url, file.fileSize, file.downloadUrl, file.sign);
        LogUtil.I(getName(), "startUploadFile: " + loader.toString());
        UploadProcessor processor = new UploadProcessor(loader);
        // Starting at 0 means the first callback reaching at least one whole percent is reported.
        processor.setProgressListener(new UploadProgressListener(0));
        // bosLoaders is the list cancel walks to stop BOS requests.
        bosLoaders.add(processor);
        PartEtagResponse response = (PartEtagResponse) processor.execute();
        // 结果判断
        if (null == response) {
            // 上报
            reportBosResultWithFlag(false, BOS_RESP_CODE.ERROR, "startUploadFile: BOSUploadResponse error", file.report,
                    loader, processor);
            FileTransactionNullPointerException exception = new FileTransactionNullPointerException(getName()
                    + "startUploadFile: BOSUploadResponse error");
            throw exception;
        } else {
            String errMsg = "";
            TRANSACTION_CODE retCode;
            retryCount = response.responseCode.getCode();
            switch (response.responseCode) {
                case SUCCESS:
                    // A success code without an etag still maps to SERVER_ERROR, because the etag
                    // saved into shareKey is this step's only output.
                    if (response.etag != null && response.etag.length() > 0) {
                        file.shareKey = response.etag;
                        LogUtil.I(getName(), "startUploadFile: save etag: " + response.etag);
                        errMsg = "startUploadFile: get response success. " + response.responseCode;
                        LogUtil.I(getName(), errMsg);
                        retCode = TRANSACTION_CODE.SUCCESS;
                    } else {
                        errMsg = "startUploadFile: get response server error. " + response.responseCode;
                        LogUtil.I(getName(), errMsg);
                        retCode = TRANSACTION_CODE.SERVER_ERROR;
                    }
                    break;
                case SEND_TIMEOUT:
                    errMsg = "startUploadFile: get response timeout. " + response.responseCode;
                    LogUtil.I(getName(), errMsg);
                    retCode = TRANSACTION_CODE.TIMEOUT;
                    break;
                default:
                    errMsg = "startUploadFile: get response server error. " + response.responseCode;
                    LogUtil.I(getName(), errMsg);
                    retCode = TRANSACTION_CODE.SERVER_ERROR;
                    break;
            }
            // 上报
            reportBosResultWithFlag(false, response.responseCode, errMsg, file.report, loader, processor);
            // Each non-null BOS response is reported with flag false and its response code before
            // the mapped code is returned.
            return retCode;
        }
    }

    /**
     * 通知Server文件上传完成，状态置为可见
     */
    private TRANSACTION_CODE setUploadSuccess(FShareFile file) {
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        // Only the target id and the fid from the signature step are needed here.
        if (file.targetId <= 0 || file.fileId == null || file.fileId.length() <= 0) {
            FileTransactionNullPointerException exception = new FileTransactionNullPointerException(getName()
                    + "setTopicUploadSuccess: TopicSetUploadSuccessLoader error");
            throw exception;
        }
        // 执行HTTP请求
        markStartTime();
        TopicSetUploadSuccessLoader loader = new TopicSetUploadSuccessLoader(file.fileDBId, file.targetId,
                file.fileId);
        LogUtil.I(getName(), "setTopicUploadSuccess: " + loader.toString());
        TopicSetUploadSuccessProcessor processor = new TopicSetUploadSuccessProcessor(loader);
        fileShareLoaders.add(processor);
        TopicSetUploadSuccessResponse response = (TopicSetUploadSuccessResponse) processor.execute();
        // 终止判断
        if (loader.cancelled) {
            if (isPaused()) {
                return TRANSACTION_CODE.PAUSED;
            } else if (isCancelled()) {
                return TRANSACTION_CODE.CANCELLED;
            }
        }
        // 结果判断

        if (null == response) {
            // 上报
            reportFileShareResult(7, FSHARE_RESP_CODE.ERROR, "get topicSetUploadSuccessResponse error", file.report,
                    loader, processor);
            // Failures of this step are reported as step 7, distinct from step 2 used by the
            // signature request.
            FileTransactionNullPointerException exception = new FileTransactionNullPointerException(getName()
                    + "setTopicUploadSuccess: topicSetUploadSuccessResponse error");
            throw exception;
        } else {
            String errMsg = "";
            TRANSACTION_CODE retCode;
            // There is no NO_SPACE case here, so that code falls to SERVER_ERROR.
            switch (response.code) {
                case OK:
                    errMsg = "setTopicUploadSuccess:  success. " + response.code;
                    LogUtil.I(getName(), errMsg);
                    retCode = TRANSACTION_CODE.SUCCESS;
                    break;
                case SEND_TIMEOUT:
                    errMsg = "setTopicUploadSuccess:  timeout. " + response.code;
                    LogUtil.I(getName(), errMsg);
                    retCode = TRANSACTION_CODE.TIMEOUT;
                    break;
                case BDUSS_ERROR:
                    errMsg = "setTopicUploadSuccess: BDUSS_EXPIRE. " + response.code;
                    LogUtil.I(getName(), errMsg);
                    retCode = TRANSACTION_CODE.BDUSS_ERROR;
                    break;
                default:
                    errMsg = "setTopicUploadSuccess:  server error. " + response.code;
                    LogUtil.I(getName(), errMsg);
                    retCode = TRANSACTION_CODE.SERVER_ERROR;
                    break;
            }
            // 上报
            reportFileShareResult(7, response.code, errMsg, file.report, loader, processor);
            return retCode;
        }
    }
    /**
     * 当前上传进度监听
     */
    private class UploadProgressListener implements ProgressListener {
        /**
         * Highest whole percentage reported so far; listeners are notified only when it rises.
         */
        private int percent;

        UploadProgressListener(int percent) {
            this.percent = percent;
        }

        // 回调记录已上传内容占比（占比增加时）
        @Override
        public void onProgress(long hasTransferBytes, long totalBytes) {
            // Ignores callbacks that claim more transferred bytes than the total.
            if (totalBytes < hasTransferBytes) {
                return;
            }
            // The product is computed as a long before the cast, e.g. 512 of 2048 bytes gives
            // 51200 / 2048 = 25. Later callbacks still at 25 are dropped by the next check.
            int currPercent = (int) (hasTransferBytes * 100 / totalBytes);
            if (currPercent > percent) {
                percent = currPercent;
                LogUtil.I(getName(), "Upload Progress: " + percent);
                // Null listener entries are skipped.
                if (getListeners() != null) {
                    // 通知监听器
                    for (FShareTransactionListener item : getListeners()) {
                        if (item != null) {
                            item.onProgress(percent);
                        }
                    }
                }
            }
        }
    }
    /**
     * 取消任务
     */
    @Override
    public void cancel() {
        // A pause and a cancel both cancel every registered file-share and BOS processor, and if
        // neither flag is set nothing happens. The step methods then see loader.cancelled and map
        // it to PAUSED or CANCELLED.
        if (isPaused()) {
            // 取消上传
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor item : fileShareLoaders) {
                    item.cancel();
                }
            }

            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor item : bosLoaders) {
                    item.cancel();
                }
            }
        }

        if (isCancelled()) {
            // 取消上传
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor item : fileShareLoaders) {
                    item.cancel();
                }
            }

            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor item : bosLoaders) {
                    item.cancel();
                }
            }
        }
    }
}
