/*
 * Uploads periodic log files line by line over WiFi, deletes each file once all its lines are
 * accepted, and then advances the stored window start. run reads the window start from
 * preferences, ends the window at the current time and keeps that end in uploadEnd. It then finds
 * matching files for each periodic log through FileLogFinder and posts every line to the stored
 * URL with postPeriodicLog. Only a run that reaches the end calls clear(), which saves uploadEnd
 * as the next start. Any early return leaves the start unchanged, so the same window is searched
 * again later.
 */
package com.baidu.hi.plugin.logcenter.transaction;

import android.content.Context;

import com.baidu.hi.plugin.logcenter.DebugLogUtil;
import com.baidu.hi.plugin.logcenter.LogCenterPreference;
import com.baidu.hi.plugin.logcenter.log.FileLog;
import com.baidu.hi.plugin.logcenter.log.LogClient;
import com.baidu.hi.plugin.logcenter.utils.DateUtil;
import com.baidu.hi.plugin.logcenter.utils.FileUtil;
import com.baidu.hi.plugin.logcenter.utils.HttpUtil;
import com.baidu.hi.plugin.logcenter.utils.NetworkUtil;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class PeriodicLogUploadTransaction extends BaseTransaction implements Runnable {

    private LogCenterPreference logPreference;
    private LogClient logClient;
    /**
     * End of the window searched by the current run. run() writes it and clear() reads it; it
     * stays null until run finds periodic logs.
     */
    private String uploadEnd;

    public PeriodicLogUploadTransaction(Context context, LogCenterPreference logPreference, LogClient logClient){
        super(context);
        this.logPreference = logPreference;
        this.logClient = logClient;
    }

    @Override
    public void run() {
        try {
            if(getContext() != null && NetworkUtil.isNetworkInWIFI(getContext()) && logClient != null && logPreference != null) {
                List<FileLog> periodicFileLogs = logClient.getPeriodicFileLogs();
                if(periodicFileLogs != null && periodicFileLogs.size() > 0) {
                    String startStr = logPreference.getString(LogCenterPreference.PreferenceKey.FILELOG_PERIODIC_UPLOAD_START);
                    String endStr = DateUtil.getNowDateTime();
                    uploadEnd = endStr;
                    int startTime = 0;
                    int endTime = 0;
                    // If either string fails to parse (a null start also throws), that value and
                    // any not yet parsed stay 0. findLogs rejects a zero start or an end below the
                    // start, so no files are found, yet the run still reaches clear() and moves
                    // the start forward.
                    try {
                        startTime = Integer.parseInt(startStr);
                        endTime = Integer.parseInt(endStr);
                    } catch (NumberFormatException e) {
                        DebugLogUtil.e("Periodic Upload Failed since of NumberFormatException ", e);
                    } catch (Exception e) {
                        DebugLogUtil.e("Periodic Upload Failed since of Exception ", e);
                    }

                    String url = logPreference.getString(LogCenterPreference.PreferenceKey.FILELOG_PERIODIC_UPLOAD_URL);
                    if (url != null && url.length() > 0) {
                        File sdcardFile = FileUtil.getSDRootFile();
                        if(sdcardFile == null){
                            DebugLogUtil.e("Periodic Upload: SD card is unmounted.");
                            return;
                        }

                        for (FileLog fileLog : periodicFileLogs) {
                            // 查找在此时间段内的文件,startTime表示起始时间，endTime表示结束时间
                            List<File> logFiles = FileLogFinder.findLogs(sdcardFile + fileLog.getFilePath(), fileLog.getSuffixType(), startTime, endTime);
                            if (logFiles != null) {
                                for (File file : logFiles) {
                                    DebugLogUtil.i("Periodic Upload: upload " + file);
                                    List<String> logs = FileUtil.ReadTxtFile(file);
                                    boolean isUploadSuccess = true;
                                    // WiFi is checked again before every file. Losing it returns
                                    // without calling clear(), so the same window is retried.
                                    if(NetworkUtil.isNetworkInWIFI(getContext())) {
                                        // 一旦某行上传失败，后续行不再上传
                                        for (String jsonLog : logs) {
                                            // The && short-circuits, so after the first failed
                                            // line no further lines of this file are posted. With
                                            // lines A, B and C where B fails, C is never sent, the
                                            // file is kept and the run returns before clear().
                                            isUploadSuccess = isUploadSuccess && postPeriodicLog(url, jsonLog);
                                        }

                                        // 上传后，清除本地日志文件
                                        if (isUploadSuccess) {
                                            DebugLogUtil.i("Periodic Upload: success " + file);
                                            FileUtil.deleteFile(file);
                                        } else {
                                            DebugLogUtil.i("Periodic Upload: server error " + file);
                                            return;
                                        }
                                    } else {
                                        //没有网络，则终止服务
                                        DebugLogUtil.e("Periodic Upload: Network is not ready.");
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                // 清理本次服务
                clear();
            }
        }catch (Throwable t){
            DebugLogUtil.e("PeriodicLogUploadTransaction", t);
        }
    }

    /**
     * Posts one JSON line with a 20000 timeout and parses response[0] as JSON. Only a status field
     * of 0 or 404 counts as success. An empty or missing response, a missing status field, a
     * non-numeric status or any parse error returns false.
     */
    public static boolean postPeriodicLog(String url, String jsonStr){
        String[] response = HttpUtil.GetPostResponse(url, jsonStr, null , null, 20000);
        DebugLogUtil.i(response[0]);
        DebugLogUtil.i(response[1]);
        if(response[0] != null && response[0].length() > 0){
            try{
                JSONObject responseJson = new JSONObject(response[0]);
                if(responseJson.has("status")){
                    int status  = Integer.parseInt(responseJson.getString("status"));
                    if(status == 0 || status == 404){
                        return true;
                    }else{
                        return false;
                    }
                }
            }catch (Exception e){
                DebugLogUtil.e("Periodic Upload: parsing result error." , e);
            }
        }
        return false;
    }
    /**
     * Setting the start to the end of the searched window makes the next run look only at files in the new window. The alarm
     * counter is also reset.
     */
    @Override
    void clear() {
        if(logPreference != null) {
            DebugLogUtil.i("Periodic Upload clear.");
            // uploadEnd is null when the run found no periodic logs, so in that case the current
            // time becomes the next start.
            logPreference.save(LogCenterPreference.PreferenceKey.FILELOG_PERIODIC_UPLOAD_START, uploadEnd != null ? uploadEnd : DateUtil.getNowDateTime());
            logPreference.remove(LogCenterPreference.PreferenceKey.FILELOG_PERIODIC_UPLOAD_ALARM_COUNT);
        }
    }
}
