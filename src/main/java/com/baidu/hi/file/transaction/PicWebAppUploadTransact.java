/*
 * Uploads an image for a web-app caller. It takes a digest of the file, asks the server for an
 * upload signature, sends the bytes to storage, reports the finished upload, and then tells the
 * caller the result. legacyMode picks how the caller is told: by calling JavaScript functions
 * whose names end in callbackId, or otherwise by updating the PicUploadLogic entry for callbackId.
 * The transaction registers itself as its own listener, so its storage progress listener reaches
 * onProgress. A 304 signature answer counts as already uploaded and skips the transfer.
 */
package com.baidu.hi.file.transaction;

import android.net.Uri;
import android.text.TextUtils;

import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.processor.UploadProcessor;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.loader.UploadLoader;
import com.baidu.hi.file.bos.response.PartEtagResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.response.PicWebAppUploadResponse;
import com.baidu.hi.file.fileshare.loader.PicWebAppUploadLoader;
import com.baidu.hi.file.fileshare.loader.PicWebAppUploadReportLoader;
import com.baidu.hi.file.fileshare.processor.PicWebAppUploadProcessor;
import com.baidu.hi.file.fileshare.processor.SyncHttpProcessor;
import com.baidu.hi.logic.PicUploadLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PicWebAppUploadTransact extends AbstractFileTransaction
        implements FShareTransactionListener {

    /**
     * Selects the notification channel for both results and progress, and the progress step size.
     */
    final boolean legacyMode;
    /**
     * Suffix of both JavaScript callback names and the key of the PicUploadLogic entry.
     */
    private final String callbackId;
    private final String filePath;
    /**
     * Sent with both the signature request and the completion report.
     */
    private final long agentId;

    public PicWebAppUploadTransact(String callbackId, String filePath, long agentId,
                                   boolean legacyMode) {
        this.callbackId = callbackId;
        this.filePath = filePath;
        this.agentId = agentId;
        this.legacyMode = legacyMode;

        // Registering itself as a listener is what routes UploadProgressListener's percentages
        // into onProgress.
        addListener(this);
    }

    @Override
    public String getName() {
        return "PicWebAppUploadTransact";
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onStart(String taskId) {

    }

    /**
     * Legacy mode sends 404 "file no exist" for NOT_EXISTED and 401 with a case-specific text for
     * every other code. Otherwise NOT_EXISTED becomes -1 and everything else -4, written with an
     * empty fid, task 0 and progress 0.
     */
    private void notifyResult(TRANSACTION_CODE code, long taskID, String fid, String md5) {

        if (legacyMode) {
            int resultCode;
            String resultDesc;
            switch (code) {
                case NOT_EXISTED:
                    resultCode = 404;
                    resultDesc = "file no exist";
                    break;
                case SERVER_ERROR:
                    resultCode = 401;
                    resultDesc = "upload failure";
                    break;
                case ERROR:
                    resultCode = 401;
                    resultDesc = "bos response failure";
                    break;
                case NETWORK_ERROR:
                    resultCode = 401;
                    resultDesc = "network error";
                    break;
                default:
                    resultCode = 401;
                    resultDesc = "error";
                    break;
            }

            callCompletionJs(taskID, fid, md5, resultCode, resultDesc);
        } else {
            int resultCode;
            switch (code) {
                case NOT_EXISTED:
                    resultCode = -1;
                    break;
                case SERVER_ERROR:
                case ERROR:
                case NETWORK_ERROR:
                    resultCode = -4;
                    break;
                default:
                    resultCode = -4;
                    break;
            }
            PicUploadLogic.getInstance().updateEntity(callbackId, "", 0, resultCode, 0);
        }
    }

    /**
     * The function name is the constant prefix plus callbackId. taskID is sent as a string, and
     * code as a number.
     */
    private void callCompletionJs(long taskID, String fid, String md5, int resultCode, String error) {

        Map<String, Object> params = new HashMap<>();
        params.put("taskID", String.valueOf(taskID));
        params.put("fid", fid);
        params.put("fmd5", md5);
        params.put("code", resultCode);
        params.put("error", error);
        CallJsFunctionEvent.callFunction("UPLOAD_FILE_COMPLETION_CALLBACK" + callbackId, params);
    }

    /**
     * progress is a fraction from 0 to 1, not a percentage.
     */
    private void callProgressJs(float progress, int speed) {

        Map<String, Object> params = new HashMap<>();
        params.put("progress", progress);
        params.put("speed", speed);
        CallJsFunctionEvent.callFunction("UPLOAD_FILE_PROGRESS_CALLBACK" + callbackId, params);
    }

    @Override
    protected TRANSACTION_CODE doWork() {
        StatEventReportUtil.reportJssdkUploadStart();

        // An empty path and a missing file both end as NOT_EXISTED in the else branch.
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {

            // 计算上传文件md5
            BosFileUtil.BosFileInfo bosFileInfo = BosFileUtil.computeFileDigest(filePath);
            // A failed digest, an empty md5 or a zero size is also reported as NOT_EXISTED.
            if (bosFileInfo == null || TextUtils.isEmpty(bosFileInfo.md5) || bosFileInfo.size <= 0) {
                notifyResult(TRANSACTION_CODE.NOT_EXISTED, 0, "", "");
                return TRANSACTION_CODE.NOT_EXISTED;
            }

            // Any exception in this block, including a null response being dereferenced, ends as
            // NETWORK_ERROR with task 0 and empty ids.
            try {
                // 获取云签
                PicWebAppUploadLoader uploadLoader = new PicWebAppUploadLoader(
                        filePath, agentId, bosFileInfo.size, bosFileInfo.md5, bosFileInfo.bmd5);
                PicWebAppUploadProcessor uploadProcessor = new PicWebAppUploadProcessor(uploadLoader);
                PicWebAppUploadResponse uploadResponse = (PicWebAppUploadResponse) uploadProcessor.execute();

                // 304 means the server already has the content. The caller gets success (code 200,
                // or status 2 at 100 percent) with the returned fid and task id, and no bytes are
                // sent.
                if (uploadResponse.getCode() == 304) {//秒传
                    if (legacyMode) {
                        callCompletionJs(uploadResponse.getTaskId(), uploadResponse.getFid(), bosFileInfo.md5, 200, "");
                    } else {
                        PicUploadLogic.getInstance().updateEntity(callbackId, uploadResponse.getFid(), uploadResponse.getTaskId(), 2, 100);
                    }
                    return TRANSACTION_CODE.SUCCESS;
                }

                // Apart from 304, only a 200 with both an upload url and a sign goes on; anything
                // else is SERVER_ERROR.
                if (uploadResponse.getCode() != 200 ||
                        TextUtils.isEmpty(uploadResponse.getUploadUrl()) ||
                        TextUtils.isEmpty(uploadResponse.getSign())) {
                    LogUtil.d("PicWebAppUploadTransact", "upload sign failure, code ="
                            + uploadResponse.getCode());
                    notifyResult(TRANSACTION_CODE.SERVER_ERROR,
                            uploadResponse.getTaskId(), uploadResponse.getFid(), bosFileInfo.md5);
                    return TRANSACTION_CODE.SERVER_ERROR;
                }

                // 校验上传url
                Uri uri = Uri.parse(uploadResponse.getUploadUrl());
                // The upload url must have a parsable host, because that host is passed to
                // UploadLoader.
                if (uri == null || TextUtils.isEmpty(uri.getHost())) {
                    notifyResult(TRANSACTION_CODE.SERVER_ERROR,
                            uploadResponse.getTaskId(), uploadResponse.getFid(), bosFileInfo.md5);
                    return TRANSACTION_CODE.SERVER_ERROR;
                }

                // 上传图片
                UploadLoader bosLoader = new UploadLoader(new File(filePath),
                        uploadResponse.getUploadUrl(), bosFileInfo.size,
                        bosFileInfo.bmd5, uploadResponse.getSign(), uri.getHost());
                UploadProcessor bosProcessor = new UploadProcessor(bosLoader);
                bosProcessor.setProgressListener(new UploadProgressListener(0));
                PartEtagResponse response = (PartEtagResponse) bosProcessor.execute();
                if (response == null ||
                        response.responseCode != BOS_RESP_CODE.SUCCESS) {

                    LogUtil.d("PicWebAppUploadTransact", "bos response failure");
                    // On a storage failure the caller gets the task id but an empty fid.
                    notifyResult(TRANSACTION_CODE.ERROR,
                            uploadResponse.getTaskId(), "", bosFileInfo.md5);
                    return TRANSACTION_CODE.ERROR;
                }

                PicWebAppUploadReportLoader reportLoader = new PicWebAppUploadReportLoader(agentId,
                        uploadResponse.getTaskId(), uploadResponse.getFid(), bosFileInfo.md5);
                // The report's response is not checked; the caller is told of success whatever it
                // returns.
                new SyncHttpProcessor(reportLoader).execute();

                if (legacyMode) {
                    callCompletionJs(uploadResponse.getTaskId(), uploadResponse.getFid(), bosFileInfo.md5, 200, "");
                } else {
                    PicUploadLogic.getInstance().updateEntity(callbackId, uploadResponse.getFid(),
                            uploadResponse.getTaskId(), 2, 100);
                }

                StatEventReportUtil.reportJssdkUploadSuccess();
                return TRANSACTION_CODE.SUCCESS;
            } catch (Exception e) {
                LogUtil.e("PicWebAppUploadTransact", e.getMessage(), e);

                notifyResult(TRANSACTION_CODE.NETWORK_ERROR,
                        0, "", "");
                return TRANSACTION_CODE.NETWORK_ERROR;
            }

        } else {
            notifyResult(TRANSACTION_CODE.NOT_EXISTED,
                    0, "", "");
            return TRANSACTION_CODE.NOT_EXISTED;
        }
    }

    @Override
    public void onResult(TRANSACTION_CODE result, String taskId) {

    }

    /**
     * Legacy mode converts the integer percent to a fraction, for example 45 to 0.45, with speed
     * always 0.
     */
    @Override
    public void onProgress(int progress) {
        if (legacyMode) {
            float percentage = progress / 100.0f;

            callProgressJs(percentage, 0);
        } else {
            PicUploadLogic.getInstance().updateProgress(callbackId, progress);
        }
    }

    /**
     * Forwards progress only after it has risen by at least baseNum points since the last forward:
     * 10 normally, 1 in legacy mode. For example, with 20 last sent, 29 is dropped and 30 is
     * forwarded. Because of this step, the last value sent may stay below 100.
     */
    private class UploadProgressListener implements ProgressListener {
        private int percent;

        UploadProgressListener(int percent) {
            this.percent = percent;
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {

            int baseNum = 10;
            if (legacyMode) {
                baseNum = 1;
            }

            if (totalSize >= bytesWritten) {
                int newProgress = (int) ((bytesWritten * 100) / totalSize);
                if (newProgress - percent >= baseNum) {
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

}
