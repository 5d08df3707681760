/*
 * Uploads locally recorded log entries to a remote endpoint, either one entry per request or many
 * entries gzip-packed into one request, and keeps the local log database in step with the server's
 * answers. Single entries go through uploadLogs, which encodes the content with encodeRequest, may
 * store it with insertLog, and posts it only if the entry is flagged for immediate report and the
 * network type allows it. startUploadFromDb splits stored or supplied entries into the shared
 * immediateLogs and batchLogs lists, and the HTTP callbacks call the upload methods again so each
 * list drains one request after another. decodeResponse decrypts and decompresses each answer,
 * then handleResponse or handleBatchResponse delete accepted entries and increment the retry count
 * of rejected ones. Reporting is off unless the environment constant equals "online".
 */
package com.baidu.hi.services;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.database.LocalLogDBUtil;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.security.CompressUtil;
import com.baidu.hi.security.CryptoUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.utils.VoipConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

/**
 * 本地日志上报处理类
 */
class LocalLogReporter {

    /**
     * Lazily created singleton; volatile so that the double-checked locking in getInstance
     * publishes a fully built instance.
     */
    private static volatile LocalLogReporter instance = null;
    /**
     * Entries flagged for immediate report in the current startUploadFromDb run; each run replaces
     * the list, and uploadLogs pops entries from its end.
     */
    List<LocalLog> immediateLogs;
    /**
     * Entries not flagged for immediate report in the current run; uploadLogsBatch drains them up
     * to 1000 at a time.
     */
    List<LocalLog> batchLogs;
    /**
     * Set to true when a database run starts and to false by cancelUpload; the success callbacks
     * chain further uploads only while it is true.
     */
    boolean batchUploadRunning;
    /**
     * Counts encoded entries that were held back because they were not flagged for immediate
     * report; once it reaches 20 and the network type is 2, uploadLogs resets it and starts an
     * immediate database run.
     */
    int batchWaitCount = 0;
    /**
     * Pending delayed run from startUploadFromDb; it is cancelled when a new delayed run is
     * scheduled or when cancelUpload is called.
     */
    private Future scheduledUpload;
    private boolean reportEnabled = true;

    private LocalLogReporter() {
        // In any environment other than "online", the report methods and startUploadFromDb return
        // at once.
        if (!Constant.ENVIRONMENT.equals("online")) {
            reportEnabled = false;
        }
    }

    public static LocalLogReporter getInstance() {
        if (instance == null) {
            synchronized (LocalLogReporter.class) {
                if (instance == null) {
                    instance = new LocalLogReporter();
                }
            }
        }
        return instance;
    }

    // 立即上报,不保存日志
    public synchronized void reportImmediately(LocalLog localLog) {
        if (!reportEnabled) {
            return;
        }
        LogUtil.d("LocalLogReporter", "immediate uploadReport start (not save): " + localLog.logType);
        List<LocalLog> list = new ArrayList<>();
        list.add(localLog);
        uploadLogs(list, false, false);
    }

    // 立即上报并且保存日志
    public synchronized void reportImmediatelyAndSave(LocalLog localLog) {
        if (!reportEnabled) {
            return;
        }
        LogUtil.d("LocalLogReporter", "immediate uploadReport start: " + localLog.logType);
        List<LocalLog> list = new ArrayList<>();
        list.add(localLog);
        uploadLogs(list, false, true);
    }

    // 上传周期内的日志
    void uploadLogs(final List<LocalLog> localLogs, final boolean needDelete, final boolean needInsert) {
        // Returns with nothing queued while VoipConfig reports dual call as enabled, or when the
        // list is empty.
        if (VoipConfig.isDualCallEnabled()) {
            return;
        }
        if (localLogs.size() < 1) {
            return;
        }
        // netType is read once, before queueing, and the task captures it, so a network change
        // between queueing and running is not seen.
        final int netType = LocalLog.getNetworkType(NetworkUtil.getNetTypeName(HiApplication.context));
        // Side trigger: once 20 or more entries have been held back and the network type is 2, an
        // immediate database run starts alongside this upload; the 20th held-back entry raises the
        // count to 20, and the next call here starts the run.
        if (netType == 2 && batchWaitCount >= 20) {
            LogUtil.d("LocalLogReporter", "There are " + batchWaitCount + " records, start report under wifi");
            batchWaitCount = 0;
            startUploadFromDb(true, null);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final LocalLog localLog;
                // Removal is synchronized on the list because several queued tasks can pop from
                // the same list; an empty list ends the task quietly.
                synchronized (localLogs) {
                    if (localLogs.isEmpty()) {
                        return;
                    }
                    localLog = localLogs.remove(localLogs.size() - 1);
                }
                final String contentFromDb = localLog.getContentFromDb();
                LogUtil.d("LocalLogReporter", contentFromDb);
                if (!TextUtils.isEmpty(contentFromDb)) {
                    byte[] requestByte = null;
                    try {
                        requestByte = contentFromDb.getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // encodeRequest returns an empty string when encryption fails, and in that
                    // case the entry is neither stored nor sent.
                    String encodedBase64Request = encodeRequest(requestByte);
                    if (!TextUtils.isEmpty(encodedBase64Request)) {
                        // 保存日志
                        if (!needDelete && needInsert) {
                            insertLog(localLog);
                        }
                        // Entries not flagged for immediate report are not posted here; they only
                        // raise batchWaitCount and, if they were saved, stay in the database for a
                        // later run.
                        if (!localLog.isReportImmediately()) {
                            // 非立即上报,等待wifi时上报
                            batchWaitCount++;
                            LogUtil.d("LocalLogReporter", "Not need report immediately, batchWaitCount="
                                    + batchWaitCount + " , netType=" + netType);
                        } else if (netType < 2) {
                            LogUtil.d("LocalLogReporter", "forbidden upload report. netType=" + netType);
                        } else {
                            String url = "https://log.example/clientlog/stat";
                            // Alarm entries are posted to a separate endpoint path from ordinary
                            // stat entries.
                            if (localLog.isAlarmReport()) {
                                url = "https://log.example/clientlog/alarm";
                            }
                            Map<String, String> paramMap = new HashMap<>();
                            try {
                                // The Base64 text is URL-encoded into the form field p.
                                paramMap.put("p", URLEncoder.encode(encodedBase64Request, "utf-8"));
                            } catch (UnsupportedEncodingException e) {
                                LogUtil.e("LocalLogReporter", "", e);
                                return;
                            }
                            final String finalEncodedBase64Request = encodedBase64Request;
                            HttpClientManager.getInstance().postFormAsync(url, paramMap, null, new HttpCallback() {
                                @Override
                                public void receive(String response) {
                                    LogUtil.d("LocalLogReporter", "uploadReport request onSuccess, id=" + localLog.getIdentity());
                                    if (response != null) {
                                        handleResponse(response.getBytes(), localLog,
                                                finalEncodedBase64Request, needInsert);
                                        // Chains the next immediate entry of a database run only
                                        // while batchUploadRunning is still set, so cancelUpload
                                        // stops the chain after the current request; a null
                                        // response ends the chain as well.
                                        if (batchUploadRunning && needDelete && immediateLogs != null && immediateLogs.size() > 0) {
                                            uploadLogs(immediateLogs, true, true);
                                        }
                                        if (needDelete && immediateLogs != null && immediateLogs.size() < 1) {
                                            LogUtil.d("LocalLogReporter", "uploadReport finished: " + localLog.logType);
                                        }
                                    }
                                }

                                @Override
                                public void fail(int code, String response) {
                                    LogUtil.e("LocalLogReporter", "uploadReport request onFailure " + code, null);
                                    // A failed request increments the stored entry's retry count
                                    // and, in a database run, moves on to the next entry whether
                                    // or not cancelUpload was called.
                                    handleFailure(localLog, needInsert);
                                    if (needDelete && immediateLogs != null && immediateLogs.size() > 0) {
                                        uploadLogs(immediateLogs, true, true);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        };
        ThreadPoolManager.getInstance().addTask(runnable);
    }

    // 批量上传日志
    void uploadLogsBatch(final List<LocalLog> localLogs) {
        if (VoipConfig.isDualCallEnabled()) {
            return;
        }
        if (localLogs.size() < 1) {
            return;
        }
        final int netType = LocalLog.getNetworkType(NetworkUtil.getNetTypeName(HiApplication.context));
        // 网络类型小于2,或网络类型>=4且日志个数小于100时,下次再传
        if (netType < 2 || (netType >= 4 && localLogs.size() < 100)) {
            LogUtil.d("LocalLogReporter", "forbidden upload report. netType=" + netType +
                    ", size=" + localLogs.size());
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Because this is a CopyOnWriteArrayList, handleBatchResponse can remove entries
                // from it inside a for-each loop.
                List<LocalLog> localLogsPartial = new CopyOnWriteArrayList<>();
                // 一次上传日志个数,每次最多打包1000条
                final int sizePerTime = 1000;
                synchronized (localLogs) {
                    // With 2500 entries, this task takes the last 1000 and leaves 1500; the
                    // chained calls then take 1000 and then 500.
                    for (int i = 0; i < sizePerTime && !localLogs.isEmpty(); i++) {
                        localLogsPartial.add(localLogs.remove(localLogs.size() - 1));
                    }
                }
                int logSize = localLogsPartial.size();
                if (logSize < 1) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // Entries are joined with newlines and no trailing newline, so an entry's position
                // in localLogsPartial is its line index in the payload; handleBatchResponse reads
                // the numbers in a 206 answer as indexes into this same list.
                for (int i = 0; i < logSize; i++) {
                    if (i != 0) {
                        sb.append("\n").append(localLogsPartial.get(i).getContentFromDb());
                    } else {
                        sb.append(localLogsPartial.get(i).getContentFromDb());
                    }
                }
                String request = sb.toString();
                LogUtil.d("LocalLogReporter", request);
                byte[] requestByte;
                try {
                    // The payload is gzipped here, and encodeRequest then compresses and encrypts
                    // it; a compression error drops this batch without deleting or retrying its
                    // entries.
                    requestByte = gzipCompress(request);
                } catch (Exception e) {
                    LogUtil.e("LocalLogReporter", "compress error: \n" + e.getMessage());
                    return;
                }
                String encodedBase64Request = encodeRequest(requestByte);
                if (TextUtils.isEmpty(encodedBase64Request)) {
                    return;
                }

                String url = "https://log.example/clientlog/stat";
                Map<String, String> paramMap = new HashMap<>();
                try {
                    paramMap.put("p", URLEncoder.encode(encodedBase64Request, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    LogUtil.e("LocalLogReporter", "", e);
                    return;
                }
                // The compress=gzip field is sent only with batch payloads.
                paramMap.put("compress", "gzip");
                HttpClientManager.getInstance().postFormAsync(url, paramMap, null, new HttpCallback() {
                    @Override
                    public void receive(String response) {
                        LogUtil.d("LocalLogReporter", "onHttpResponseSuccessBatch request onSuccess");
                        if (response != null) {
                            handleBatchResponse(response.getBytes(), localLogsPartial);
                            // As in uploadLogs, a success continues the chain only while
                            // batchUploadRunning is set, while a failure continues it regardless.
                            if (batchUploadRunning && batchLogs != null && batchLogs.size() > 0) {
                                uploadLogsBatch(batchLogs);
                            }
                            if (batchLogs != null && batchLogs.size() < 1) {
                                LogUtil.d("LocalLogReporter", "uploadReportBatch finished");
                            }
                        }
                    }

                    @Override
                    public void fail(int code, String response) {
                        LogUtil.e("LocalLogReporter", "onHttpResponseFailedBatch " + code, null);
                        handleBatchFailure(localLogsPartial);
                        if (batchLogs != null && batchLogs.size() > 0) {
                            uploadLogsBatch(batchLogs);
                        }
                    }
                });
            }
        };

        ThreadPoolManager.getInstance().addTask(runnable);
    }

    /**
     * Stops success-chained uploads and cancels a pending delayed run without interrupting a run
     * that has already started; requests already sent still get their callbacks.
     */
    void cancelUpload() {
        batchUploadRunning = false;
        if (scheduledUpload != null) {
            scheduledUpload.cancel(false);
        }
    }

    /**
     * Starts a run over the given entries, or over every stored entry when the list is null or
     * empty. An immediate run is queued at once; any other run waits 60 seconds, and scheduling it
     * cancels the previous pending one. The split into lists happens when the task runs and
     * replaces both shared lists, so the callbacks of a run still chaining continue with the new
     * lists.
     */
    synchronized void startUploadFromDb(final boolean immediate, @Nullable final List<LocalLog> localLogs) {
        if (!reportEnabled) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                immediateLogs = new ArrayList<>();
                batchLogs = new ArrayList<>();
                List<LocalLog> combinedList = new ArrayList<>();
                if (localLogs != null && !localLogs.isEmpty()) {
                    combinedList.addAll(localLogs);
                } else {
                    // If the database helper is unavailable, the run goes on with an empty list
                    // and sends nothing.
                    if (LocalLogDBUtil.getInstance() != null) {
                        combinedList.addAll(LocalLogDBUtil.getInstance().getAllLogs());
                    }
                }

                // The split uses the same per-entry immediate flag that uploadLogs checks, so each
                // entry in immediateLogs passes that check when its turn comes.
                for (LocalLog log : combinedList) {
                    if (log.isReportImmediately()) {
                        immediateLogs.add(log);
                    } else {
                        batchLogs.add(log);
                    }
                }

                LogUtil.w("LocalLogReporter", "startUploadReport from DB! localLog size: " + immediateLogs.size()
                        + ", localLogsBatch size: " + batchLogs.size());
                batchUploadRunning = true;
                if (immediateLogs != null && immediateLogs.size() > 0) {
                    uploadLogs(immediateLogs, true, true);
                }
                if (batchLogs != null && batchLogs.size() > 0) {
                    uploadLogsBatch(batchLogs);
                }
            }
        };
        if (immediate) {
            ThreadPoolManager.getInstance().addTask(runnable);
        } else {
            if (scheduledUpload != null) {
                scheduledUpload.cancel(false);
            }
            // 60s后上传
            scheduledUpload = ThreadPoolManager.getInstance().addDelayTask(runnable, 60000L);
        }
    }

    // 压缩日志
    byte[] gzipCompress(String request) throws Exception {
        byte[] buffer = new byte[1024];
        ByteArrayInputStream is = new ByteArrayInputStream(request.getBytes("utf-8"));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(os);
        int count;
        while ((count = is.read(buffer, 0, buffer.length)) != -1) {
            gzos.write(buffer, 0, count);
        }
        gzos.finish();
        gzos.close();
        byte[] compressedData = os.toByteArray();
        os.flush();
        os.close();
        is.close();
        return compressedData;
    }

    // 请求加密
    String encodeRequest(byte[] compress) {
        byte[] compressedData = CompressUtil.compress(compress);
        String encodedBase64Request = "";
        try {
            encodedBase64Request = CryptoUtil.encryptToBase64(compressedData);
        } catch (Exception e) {
            LogUtil.e("LocalLogReporter", "getEncodedBase64Request", e);
        }
        return encodedBase64Request;
    }

    // 响应解密
    private String decodeResponse(byte[] response) {
        byte[] responseDecode;
        try {
            responseDecode = CryptoUtil.decryptFromBase64(new String(response, "utf-8"));
        } catch (Exception e) {
            LogUtil.e("LocalLogReporter", "getDecodedBase64Response", e);
            return "";
        }
        String responseJson = "";
        try {
            responseJson = CompressUtil.decompress(responseDecode);
        } catch (Exception e) {
            LogUtil.e("LocalLogReporter", "Process Response Exception. ", e);
        }
        return responseJson;
    }

    // 响应处理
    void handleResponse(byte[] response, LocalLog localLog, String encodedBase64Request, boolean needDelete) {
        String responseJson = decodeResponse(response).trim();
        LogUtil.d("LocalLogReporter", "responseJson: " + responseJson);
        if (TextUtils.isEmpty(responseJson)) {
            return;
        }
        //解析json串
        JSONObject jsonObject = JSONObject.parseObject(responseJson);
        String errno = jsonObject.getString("errno");
        // 错误码成功的时候才需要删除日志
        if (errno.equals("200")) {
            String logId = jsonObject.getString("logid");
            String reportLog = "report success, logid=" + logId;
            if (needDelete) {
                boolean del = deleteLog(localLog.getIdentity());
                reportLog += ",delete =" + del;
            }
            LogUtil.w("LocalLogReporter", reportLog);
        } else {
            LogUtil.e("LocalLogReporter", "LocalLog Report Error: " + jsonObject);
            if (needDelete) {
                updateRetryLimit(localLog);
            }
        }
    }

    void handleFailure(LocalLog localLog, boolean needDelete) {
        if (needDelete) {
            updateRetryLimit(localLog);
        }
    }

    //处理上传批量日志回调
    void handleBatchResponse(byte[] response, List<LocalLog> localLogsPartial) {
        String responseJson = decodeResponse(response).trim();
        LogUtil.w("LocalLogReporter", "responseJson: " + responseJson);
        if (TextUtils.isEmpty(responseJson)) {
            return;
        }
        JSONObject jsonObject = JSONObject.parseObject(responseJson);
        String errno = jsonObject.getString("errno");
        String logId = jsonObject.getString("logid");
        LogUtil.w("LocalLogReporter", "LocalLog Report logId: " + logId);
        switch (errno) {
            case "200":
                // 上报接口的情况,直接删除日志
                for (LocalLog localLog : localLogsPartial) {
                    deleteLog(localLog.getIdentity());
                }
                break;
            case "206":
                String errormsg = jsonObject.getString("errormsg");
                if (!TextUtils.isEmpty(errormsg)) {
                    // With five entries, errormsg "0,3" retries entries 0 and 3 and deletes
                    // entries 1, 2 and 4; tokens that are not all digits are skipped, and an empty
                    // errormsg leaves every entry untouched.
                    String[] numbers = errormsg.split(",");
                    List<LocalLog> needUpdateLogs = new ArrayList<>();
                    for (String number : numbers) {
                        boolean numberic = TextUtils.isDigitsOnly(number);
                        if (numberic) {
                            // All indexes are collected before anything is removed, so each index
                            // still refers to the entry's original position in the batch.
                            needUpdateLogs.add(localLogsPartial.get(Integer.parseInt(number)));
                        }
                    }
                    for (LocalLog needUpdateLog : needUpdateLogs) {
                        updateRetryLimit(needUpdateLog);
                        localLogsPartial.remove(needUpdateLog);
                    }

                    for (LocalLog lastLog : localLogsPartial) {
                        deleteLog(lastLog.getIdentity());
                    }
                }
                break;
            case "402":
                // 上报接口,删除所有日志
                for (LocalLog localLog : localLogsPartial) {
                    deleteLog(localLog.getIdentity());
                }
                break;
            default:
                // 上报接口,更新所有日志回调
                for (LocalLog localLog : localLogsPartial) {
                    updateRetryLimit(localLog);
                    localLogsPartial.remove(localLog);
                }
                break;
        }
    }

    void handleBatchFailure(List<LocalLog> localLogsPartial) {
        for (LocalLog localLog : localLogsPartial) {
            updateRetryLimit(localLog);
        }
    }

    /**
     * Stores a new LocalLog with the same identity, type and content and a last argument of 0; if
     * the database helper is unavailable, only an error is logged.
     */
    void insertLog(LocalLog localLog) {
        String identity = localLog.getIdentity();
        int logType = localLog.getLogType();
        String contentFromDb = localLog.getContentFromDb();
        //生产LocalLog对象
        LogUtil.d("LocalLogReporter", "insert: " + identity + " logType: " + logType);
        LocalLog localLogTemp = new LocalLog(identity, logType, contentFromDb, 0);
        LocalLogDBUtil dbUtil = LocalLogDBUtil.getInstance();
        if (dbUtil != null) {
            dbUtil.insertValue(localLogTemp);
        } else {
            LogUtil.e("LocalLogReporter", "LocalLogDBUtil is Null,type=" + logType);
        }
    }

    /**
     * Increments the stored retry count through LocalLogDBUtil; a failed update is only logged.
     */
    private void updateRetryLimit(LocalLog localLog) {
        if (LocalLogDBUtil.getInstance() != null && !LocalLogDBUtil.getInstance().incrementRetryLimit(localLog)) {
            LogUtil.d("LocalLogReporter", "updateRetryLimit error, identity=" + localLog.getIdentity());
        }
    }

    /**
     * Deletes rows whose identity column matches; it returns false when the helper is unavailable
     * and otherwise returns whatever deleteWhere reports.
     */
    private boolean deleteLog(String identity) {
        boolean ret = false;
        if (LocalLogDBUtil.getInstance() != null) {
            ret = LocalLogDBUtil.getInstance().deleteWhere("identity =? ", new String[]{String.valueOf(identity)});
            LogUtil.d("LocalLogReporter", "delete: " + identity + ", ret=" + ret);
        }
        return ret;
    }
}
