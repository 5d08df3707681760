/*
 * Uploads a local file to cloud storage in three steps that doWork runs in order: it asks the
 * file-share service for an upload sign, sends the file bytes to the storage endpoint that the
 * sign points to, then notifies the service by file id. The steps pass state through the
 * FShareFile given to the constructor. The sign step writes sign, fileId and url, the transfer
 * reads them and writes shareKey, and the notify step reads fileId. Before sending its request,
 * each step checks for pause and cancel, registers its processor in fileShareLoaders or bosLoaders
 * so that cancel() can stop it, and maps the server's reply to a TRANSACTION_CODE. Missing inputs
 * or null replies throw FileTransactionNullPointerException instead of returning a code.
 */
package com.baidu.hi.cloud.download;

import android.text.TextUtils;

import com.baidu.hi.cloud.processors.UploadGetSignProcessor;
import com.baidu.hi.cloud.processors.UploadSendNotifyProcessor;
import com.baidu.hi.cloud.requests.UploadGetSignLoader;
import com.baidu.hi.cloud.requests.UploadSendNotifyLoader;
import com.baidu.hi.cloud.responses.UploadGetSignResponse;
import com.baidu.hi.cloud.responses.UploadSendNotifyResponse;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.bos.processor.BaseProcessor;
import com.baidu.hi.file.bos.processor.UploadProcessor;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.loader.UploadLoader;
import com.baidu.hi.file.bos.response.PartEtagResponse;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.transaction.AbstractFileTransaction;
import com.baidu.hi.file.transaction.FileTransactionNullPointerException;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

public class CloudFileUploadTransaction extends AbstractFileTransaction {
    private static final String TAG = "CloudFileUploadTransaction";
    /**
     * Holds both the input and the results of the transaction: filePath, fileName, fileKey,
     * downloadUrl and fileSize are read, and the steps fill in sign, fileId, url and shareKey.
     */
    private final FShareFile shareFile;

    /**
     * file upload transaction constructor
     */
    public CloudFileUploadTransaction(FShareFile shareFile) {
        this.shareFile = shareFile;
    }

    /**
     * Returns NOT_EXISTED if the local file is gone, otherwise the first code that stops the
     * chain. Example: sign gives SUCCESS and upload gives TIMEOUT, so TIMEOUT is returned and no
     * notify is sent; sign gives NO_SPACE, so NO_SPACE is returned as is.
     */
    @Override
    public TRANSACTION_CODE doWork() {
        TRANSACTION_CODE work;
        File localFile = new File(shareFile.filePath);
        if (!localFile.exists()) {
            work = TRANSACTION_CODE.NOT_EXISTED;
        } else {
            work = requestUploadSign(shareFile);
            LogUtil.d(TAG, "CloudUpload::request sign finish: " + work);
            if (work == TRANSACTION_CODE.SUCCESS || work == TRANSACTION_CODE.FAST_UPLOAD) {
                // a fast upload needs neither the file transfer nor the notify step
                if (work == TRANSACTION_CODE.SUCCESS) {
                    TRANSACTION_CODE upload = uploadFile(shareFile);
                    LogUtil.d(TAG, "CloudUpload::file upload finish: " + upload);
                    if (upload != TRANSACTION_CODE.SUCCESS) {
                        return upload;
                    }

                    TRANSACTION_CODE notify = sendUploadNotify(shareFile);
                    LogUtil.d(TAG, "CloudUpload::notify server finish: " + notify);
                    if (notify != TRANSACTION_CODE.SUCCESS) {
                        return notify;
                    }

                }
                // Both SUCCESS and FAST_UPLOAD end here, so callers see SUCCESS for a fast upload
                // as well.
                work = TRANSACTION_CODE.SUCCESS;
            }
        }
        return work;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Step one: asks the file-share service for upload credentials. Returns SUCCESS when the bytes
     * must still be sent, FAST_UPLOAD when the server already has the file, PAUSED or CANCELLED on
     * interruption, or an error code mapped from the reply.
     */
    private TRANSACTION_CODE requestUploadSign(FShareFile shareFile) {
        TRANSACTION_CODE code;
        LogUtil.d(TAG, "CloudUpload::getUploadSign");
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        // The sign request needs a name, key, download URL and a positive size; a gap in any of
        // these is thrown rather than returned as a code.
        if (shareFile == null || TextUtils.isEmpty(shareFile.fileName)
                || TextUtils.isEmpty(shareFile.fileKey) || TextUtils.isEmpty(shareFile.downloadUrl)
                || shareFile.fileSize <= 0) {
            throw new FileTransactionNullPointerException("CloudFileUploadTransaction::CloudUpload::file invalid.");
        }

        LogUtil.d(TAG, "CloudUpload::1. start request sign ...");
        UploadGetSignLoader getSign = new UploadGetSignLoader(shareFile);
        LogUtil.d(TAG, "CloudUpload::sign loader: " + getSign.toString());
        UploadGetSignProcessor getSignProcessor = new UploadGetSignProcessor(getSign);
        // Added before execute so that cancel() can reach this processor while its request runs.
        fileShareLoaders.add(getSignProcessor);
        UploadGetSignResponse getSignResponse = (UploadGetSignResponse) getSignProcessor.execute();
        if (getSignResponse == null) {
            throw new FileTransactionNullPointerException("CloudFileUploadTransaction::CloudUpload::sign response null.");
        }
        // A cancelled loader still yields a response, and the pause or cancel flag decides which
        // code is reported. If the loader was cancelled but neither flag is set, the reply is
        // processed normally.
        if (getSign.cancelled) {
            if (isPaused()) {
                return TRANSACTION_CODE.PAUSED;
            } else if (isCancelled()) {
                return TRANSACTION_CODE.CANCELLED;
            }
        }
        LogUtil.d(TAG, "CloudUpload::sign response: " + getSignResponse.toString());
        workerCount = getSignResponse.code.getCode();
        switch (getSignResponse.code) {
            case OK: {
                String sign = getSignResponse.sign;
                String fid = getSignResponse.fid;
                String uri = getSignResponse.url;
                if (TextUtils.isEmpty(sign) || TextUtils.isEmpty(fid) || TextUtils.isEmpty(uri)) {
                    LogUtil.e(TAG, "CloudUpload::sign response code(OK) but values is null.");
                    code = TRANSACTION_CODE.SERVER_ERROR;
                } else {
                    shareFile.sign = sign;
                    shareFile.fileId = fid;
                    // The server returns a path, and the endpoint prefix turns it into the
                    // absolute upload URL that uploadFile uses.
                    shareFile.url = EndpointConfig.getEndpoint() + uri;
                    // Listeners get the file id as soon as the server assigns it, before any bytes
                    // are sent.
                    notifyStart(shareFile.fileId);
                    code = TRANSACTION_CODE.SUCCESS;
                }
                break;
            }
            // FILE_EXIST and FAST_UPLOAD are handled alike: only the fid is required, and sign and
            // url are left unset.
            case FILE_EXIST:
            case FAST_UPLOAD:
                String fid = getSignResponse.fid;
                if (TextUtils.isEmpty(fid)) {
                    LogUtil.e(TAG, "CloudUpload::sign response FAST_UPLOAD/FILE_EXIST but fid is null.");
                    code = TRANSACTION_CODE.SERVER_ERROR;
                } else {
                    shareFile.fileId = fid;
                    LogUtil.d(TAG, "CloudUpload::sign response FAST_UPLOAD/FILE_EXIST.");
                    code = TRANSACTION_CODE.FAST_UPLOAD;
                }
                break;
            case BDUSS_EXPIRE:
                LogUtil.e(TAG, "CloudUpload::sign response BDUSS_EXPIRE.");
                code = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            case EXCEED_QUOTA:
                LogUtil.e(TAG, "CloudUpload::sign response EXCEED_QUOTA.");
                code = TRANSACTION_CODE.NO_SPACE;
                break;
            case SEND_TIMEOUT:
                LogUtil.e(TAG, "CloudUpload::sign response SEND_TIMEOUT.");
                code = TRANSACTION_CODE.TIMEOUT;
                break;
            // Any other reply code becomes SERVER_ERROR.
            default:
                LogUtil.e(TAG, "CloudUpload::sign response unknown error.");
                code = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        return code;
    }

    /**
     * Step two: sends the file to the url built by requestUploadSign, authorised by the sign, and
     * records the returned etag. It must follow a SUCCESS sign step, because otherwise url and
     * sign are empty and the argument check throws.
     */
    private TRANSACTION_CODE uploadFile(FShareFile shareFile) {
        TRANSACTION_CODE code;
        LogUtil.d(TAG, "CloudUpload::startUploadFile");
        String path = shareFile.filePath;
        // The file is checked again because it may have been removed since doWork's existence
        // check.
        if (TextUtils.isEmpty(path)) {
            throw new FileTransactionNullPointerException("CloudFileUploadTransaction::CloudUpload::file path is null.");
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new FileTransactionNullPointerException("CloudFileUploadTransaction::CloudUpload::file is missing.");
        }
        // Pause and cancel are checked only after the path checks, so a missing file throws even
        // on a paused transaction.
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        String endPoint = shareFile.url;
        String downloadUrl = shareFile.downloadUrl;
        String sign = shareFile.sign;
        long fileSize = shareFile.fileSize;
        if (TextUtils.isEmpty(endPoint) || TextUtils.isEmpty(downloadUrl)
                || TextUtils.isEmpty(sign) || fileSize <= 0) {
            throw new FileTransactionNullPointerException("CloudFileUploadTransaction::CloudUpload::file args error.");
        }

        LogUtil.d(TAG, "CloudUpload::2. start file upload ...");
        UploadLoader upload = new UploadLoader(file, endPoint, fileSize, downloadUrl, sign);
        LogUtil.I(TAG, "CloudUpload::upload loader: " + upload.toString());
        UploadProcessor uploadProcessor = new UploadProcessor(upload);
        // Kept in bosLoaders, the list that cancel() walks for storage transfers.
        bosLoaders.add(uploadProcessor);
        // A new listener starting at 0 percent, so only progress above zero is forwarded.
        uploadProcessor.setProgressListener(new UploadProgressListener(0));
        PartEtagResponse uploadResponse = (PartEtagResponse) uploadProcessor.execute();
        if (uploadResponse == null) {
            throw new FileTransactionNullPointerException("CloudFileUploadTransaction::CloudUpload::upload response null.");
        }

        LogUtil.d(TAG, "CloudUpload::upload response: " + uploadResponse.toString());
        retryCount = uploadResponse.responseCode.getCode();
        // Only SUCCESS with a non-empty etag counts as success; timeouts map to TIMEOUT and every
        // other code maps to SERVER_ERROR.
        switch (uploadResponse.responseCode) {
            case SUCCESS:
                String aTag = uploadResponse.etag;
                if (TextUtils.isEmpty(aTag)) {
                    LogUtil.e(TAG, "CloudUpload::upload SUCCESS but aTag is null.");
                    code = TRANSACTION_CODE.SERVER_ERROR;
                } else {
                    // The storage service's etag is kept on the file as shareKey.
                    shareFile.shareKey = aTag;
                    LogUtil.I(TAG, "CloudUpload::upload SUCCESS aTag: " + aTag);
                    code = TRANSACTION_CODE.SUCCESS;
                }
                break;
            case SEND_TIMEOUT:
                LogUtil.e(TAG, "CloudUpload::upload SEND_TIMEOUT.");
                code = TRANSACTION_CODE.TIMEOUT;
                break;
            default:
                LogUtil.e(TAG, "CloudUpload::upload unknown error.");
                code = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        return code;
    }

    /**
     * Step three: tells the file-share service that the file with fileId has been uploaded. It
     * needs only the fid that the sign step wrote.
     */
    private TRANSACTION_CODE sendUploadNotify(FShareFile shareFile) {
        LogUtil.d(TAG, "CloudUpload::sentUploadNotify");
        TRANSACTION_CODE code;
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        String fid = shareFile.fileId;
        if (TextUtils.isEmpty(fid)) {
            throw new FileTransactionNullPointerException("CloudFileUploadTransaction::CloudUpload::send notify fid is null.");
        }
        LogUtil.d(TAG, "CloudUpload::3. start send notify ...");
        UploadSendNotifyLoader sendNotify = new UploadSendNotifyLoader(fid);
        LogUtil.d(TAG, "CloudUpload::send notify loader: " + sendNotify.toString());
        UploadSendNotifyProcessor sendNotifyProcessor = new UploadSendNotifyProcessor(sendNotify);
        fileShareLoaders.add(sendNotifyProcessor);
        UploadSendNotifyResponse sendNotifyResponse = (UploadSendNotifyResponse) sendNotifyProcessor.execute();
        if (sendNotifyResponse == null) {
            throw new FileTransactionNullPointerException("CloudFileUploadTransaction::CloudUpload::send notify response is null.");
        }
        // As in the sign step, a cancelled loader reports PAUSED or CANCELLED according to the
        // transaction's flags.
        if (sendNotify.cancelled) {
            if (isPaused()) {
                return TRANSACTION_CODE.PAUSED;
            } else if (isCancelled()) {
                return TRANSACTION_CODE.CANCELLED;
            }
        }
        LogUtil.d(TAG, "CloudUpload::send notify response: " + sendNotifyResponse.toString());
        // Only OK counts as success here; there are no quota or file-exists cases in this step.
        switch (sendNotifyResponse.code) {
            case OK:
                code = TRANSACTION_CODE.SUCCESS;
                break;
            case BDUSS_EXPIRE:
                LogUtil.e(TAG, "send notify response BDUSS_EXPIRE. ");
                code = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            case SEND_TIMEOUT:
                LogUtil.e(TAG, "send notify response SEND_TIMEOUT. ");
                code = TRANSACTION_CODE.TIMEOUT;
                break;
            default:
                LogUtil.e(TAG, "send notify response unknown error. ");
                code = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        return code;
    }

    // stops every running request once the transaction is paused or cancelled
    @Override
    public void cancel() {
        // Both branches cancel every processor registered in either list so far. If the
        // transaction is neither paused nor cancelled, nothing is stopped.
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor loader : fileShareLoaders) {
                    loader.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor loader : bosLoaders) {
                    loader.cancel();
                }
            }
        }

        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor loader : fileShareLoaders) {
                    loader.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor loader : bosLoaders) {
                    loader.cancel();
                }
            }
        }
    }

    // forwards upload progress to the listeners only when the percentage grows
    private class UploadProgressListener implements ProgressListener {
        /**
         * Highest percentage reported so far; progress that doesn't exceed it is dropped, so
         * listeners see a strictly rising sequence.
         */
        private int percent = 0;

        UploadProgressListener(int percent) {
            this.percent = percent;
        }

        @Override
        public void onProgress(long uploaded, long total) {
            // Ignores reports that claim more uploaded bytes than the total.
            if (total < uploaded) {
                return;
            }
            // Truncated integer percentage: uploaded 1,536 of total 4,096 gives 153,600 / 4,096 =
            // 37. Multiplying before dividing keeps the fraction, and the product is computed as a
            // long before the cast.
            int compare = (int) (100 * uploaded / total);
            // Example: with percent at 37, a later 37 is skipped, while 38 is stored and
            // forwarded.
            if (compare > percent) {
                percent = compare;
                // Null entries among the listeners are skipped.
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
