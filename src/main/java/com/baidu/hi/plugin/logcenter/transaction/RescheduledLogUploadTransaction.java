/*
 * Handles a rescheduled log window read from preferences. With WiFi, a stored URL and normal file
 * logs, it parses the stored start and end, finds each log's files in that window through
 * FileLogFinder and walks them, returning early if WiFi is lost. Reaching the end calls clear(),
 * which removes the rescheduling settings. Returns for a missing SD card or lost WiFi skip
 * clear(), so the settings are kept for a later run.
 */
package com.baidu.hi.plugin.logcenter.transaction;

import android.content.Context;

import com.baidu.hi.plugin.logcenter.DebugLogUtil;
import com.baidu.hi.plugin.logcenter.LogCenterPreference;
import com.baidu.hi.plugin.logcenter.log.FileLog;
import com.baidu.hi.plugin.logcenter.log.LogClient;
import com.baidu.hi.plugin.logcenter.utils.FileUtil;
import com.baidu.hi.plugin.logcenter.utils.NetworkUtil;

import java.io.File;
import java.util.List;

public class RescheduledLogUploadTransaction extends BaseTransaction implements Runnable {

    private LogCenterPreference logPreference;
    private LogClient logClient;

    public RescheduledLogUploadTransaction(Context context, LogCenterPreference logPreference, LogClient logClient){
        super(context);
        this.logPreference = logPreference;
        this.logClient = logClient;
    }

    @Override
    public void run() {
        try {
            // Without a context, WiFi, a client or a preference the run does nothing, not even
            // clear(), so the settings wait for the next run.
            if(getContext() != null && NetworkUtil.isNetworkInWIFI(getContext()) && logClient != null && logPreference != null) {
                String url = logPreference.getString(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_URL);
                // An empty or missing URL skips the search but still falls through to clear(),
                // which wipes the rescheduling settings.
                if(url != null && url.length() > 0) {
                    List<FileLog> normalFileLogs = logClient.getNormalFileLogs();

                    if (normalFileLogs != null && normalFileLogs.size() > 0) {
                        String startStr = logPreference.getString(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_START);
                        String endStr = logPreference.getString(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_END);
                        int startTime = 0;
                        int endTime = 0;
                        // A missing or non-numeric start or end leaves a value at 0, which
                        // findLogs rejects. No files are then walked and the run proceeds to
                        // clear().
                        try {
                            startTime = Integer.parseInt(startStr);
                            endTime = Integer.parseInt(endStr);
                        } catch (NumberFormatException e) {
                            DebugLogUtil.e("Rescheduled Upload: Failed since of NumberFormatException ", e);
                        } catch (Exception e) {
                            DebugLogUtil.e("Rescheduled Upload: Failed since of NumberFormatException ", e);
                        }

                        File sdcardFile = FileUtil.getSDRootFile();
                        if (sdcardFile == null) {
                            DebugLogUtil.e("Rescheduled Upload: SD card is unmounted.");
                            return;
                        }

                        for (FileLog fileLog : normalFileLogs) {
                            // 查找在此时间段内的文件,startTime表示起始时间，endTime表示结束时间
                            List<File> logFiles = FileLogFinder.findLogs(sdcardFile + fileLog.getFilePath(), fileLog.getSuffixType(), startTime, endTime);
                            if (logFiles != null) {
                                for (File file : logFiles) {
                                    // WiFi is rechecked for each file. While WiFi holds, the loop
                                    // only logs each file it finds.
                                    if (NetworkUtil.isNetworkInWIFI(getContext())) {
                                        DebugLogUtil.i("Rescheduled Upload: success " + file);
                                    } else {
                                        //没有网络，则终止服务
                                        DebugLogUtil.e("Rescheduled Upload: Network is not ready.");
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
            DebugLogUtil.e("RescheduledLogUploadTransaction", t);
        }
    }

    @Override
    void clear() {
        if(logPreference != null) {
            DebugLogUtil.i("Rescheduled Upload clear.");
            logPreference.remove(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_START);
            logPreference.remove(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_END);
            logPreference.remove(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_COUNT);
            logPreference.remove(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_URL);
            logPreference.remove(LogCenterPreference.PreferenceKey.FILELOG_LEVEL_RESCHEDULE_ALARM_DURATION);
        }
    }

}
