/*
 * Uploads log files for a stored time window as zip archives, over WiFi or over any network when
 * the stored force flag is set. run reads the window, the upload URL and a JSON request template
 * from preferences. It finds the files of the first normal file log in that window regardless of
 * suffix and sends each with postSpecificLog. That method zips the file, posts each archive with
 * the template plus the file name, and deletes the archives. Per-file results are only logged;
 * reaching the end calls clear(), while early returns keep the settings.
 */
package com.baidu.hi.plugin.logcenter.transaction;

import android.content.Context;

import com.baidu.hi.plugin.logcenter.DebugLogUtil;
import com.baidu.hi.plugin.logcenter.LogCenterPreference;
import com.baidu.hi.plugin.logcenter.log.FileLog;
import com.baidu.hi.plugin.logcenter.log.LogClient;
import com.baidu.hi.plugin.logcenter.utils.FileUtil;
import com.baidu.hi.plugin.logcenter.utils.HttpUtil;
import com.baidu.hi.plugin.logcenter.utils.NetworkUtil;
import com.baidu.hi.plugin.logcenter.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecificLogUploadTransaction extends BaseTransaction implements Runnable {

    /**
     * Value sent as file_ext with every archive.
     */
    private static final String ZIP = "zip";
    private LogCenterPreference logPreference;
    private LogClient logClient;

    public SpecificLogUploadTransaction(Context context, LogCenterPreference logPreference, LogClient logClient){
        super(context);
        this.logPreference = logPreference;
        this.logClient = logClient;
    }

    @Override
    public void run() {
        try {
            boolean isForceUpload = logPreference.getBoolean(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_IS_FORCE);
            //非wifi网络且非强制上传时，不允许上传
            if(getContext() != null && (NetworkUtil.isNetworkInWIFI(getContext()) || isForceUpload) && logClient != null && logPreference != null) {
                List<FileLog> normalFileLogs = logClient.getNormalFileLogs();
                if (normalFileLogs != null && normalFileLogs.size() > 0) {
                    int startTime = logPreference.getInt(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_START);
                    int endTime = logPreference.getInt(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_END);
                    String url = logPreference.getString(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_URL);
                    String data = logPreference.getString(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_KEY);
                    // A missing URL or request template skips the upload but still reaches
                    // clear(), which removes the window.
                    if (url != null && url.length() > 0 && data != null && data.length() > 0) {
                        File sdcardFile = FileUtil.getSDRootFile();
                        if (sdcardFile == null || normalFileLogs.isEmpty()) {
                            DebugLogUtil.e("Specific Upload: SD card is unmounted.");
                            return;
                        }

                        // Only the first normal file log is searched. It is searched with a null
                        // suffix, so every file in the window qualifies.
                        FileLog fileLog = normalFileLogs.get(0);
                        // 查找在此时间段内的文件,startTime表示起始时间，endTime表示结束时间
                        List<File> logFiles = FileLogFinder.findLogs(sdcardFile + fileLog.getFilePath(), null, startTime, endTime);
                        if (logFiles != null) {
                            for (File file : logFiles) {
                                // 判断网络,如无wifi也不是强制上传，直接return.
                                if(NetworkUtil.isNetworkInWIFI(getContext()) || isForceUpload) {
                                    boolean result = postSpecificLog(url, file, data);
                                    DebugLogUtil.i("Specific Upload: result " + result);
                                } else {
                                    DebugLogUtil.e("Specific Upload: Network is not ready.");
                                    return;
                                }
                            }
                        }
                    }
                }

                // 清理本次服务
                clear();
            }
        }catch (Throwable t){
            DebugLogUtil.e("SpecificLogUploadTransaction", t);
        }
    }

    /**
     * Returns false for a missing file, an invalid template, a zip IOException or an empty archive
     * list. Returns true once archives were handled, or when the file is empty, in which case
     * nothing is sent. HTTP responses are only logged and do not change the result.
     */
    private boolean postSpecificLog(String url, File file, String dataJson){
        boolean result = false;
        if(file != null && file.exists()) {
            if (file.length() > 0) {
                String paramStr;
                try {
                    JSONObject requestJson = new JSONObject(dataJson);
                    requestJson.put("logname", file.getName());
                    requestJson.put("file_ext", ZIP);
                    // The template gains logname and file_ext and is passed on as a string ending
                    // in &. For example, template {"a":1} for file x.log yields the JSON text
                    // holding a, logname and file_ext, followed by &.
                    paramStr = requestJson.toString() + "&";
                    DebugLogUtil.i("Request Params: " + paramStr);
                } catch (JSONException e) {
                    DebugLogUtil.e("Request Params error" , e);
                    return result;
                }

                //压缩log文件
                List<File> uploadFiles;
                try {
                    uploadFiles = ZipUtil.zipFile(file);
                }catch (IOException e){
                    DebugLogUtil.e("Zip failed Exception." , e);
                    return false;
                }

                if(uploadFiles != null && !uploadFiles.isEmpty()) {
                    for (File uploadFile : uploadFiles) {
                        if (uploadFile.exists() && uploadFile.length() > 0) {
                            DebugLogUtil.i("Zip file " + uploadFile.getAbsolutePath() + " success, then continue try to upload it ..." + uploadFile.length());
                            String[] responseArray = HttpUtil.getPostResponse(url, uploadFile, 30000, paramStr);
                            DebugLogUtil.i("Post Response Code: " + (responseArray[0] != null ? responseArray[0] : ""));
                            DebugLogUtil.i("Post Response Content: " + (responseArray[1] != null ? responseArray[1] : ""));

                            // Each archive is deleted after its post, whatever the response. Empty
                            // or missing archives are deleted without posting. The source log file
                            // itself is not deleted here.
                            if (FileUtil.deleteFile(uploadFile)) {
                                DebugLogUtil.i("Delete zip file.");
                            } else {
                                DebugLogUtil.e("Delete zip file failed.");
                            }

                        } else {
                            if (FileUtil.deleteFile(uploadFile)) {
                                DebugLogUtil.i("Can not find zip file for uploading and so delete it.");
                            } else {
                                DebugLogUtil.e("Can not find zip file for uploading and then delete it failed.");
                            }
                        }
                    }
                    result = true;
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    void clear() {
        DebugLogUtil.i("Specific Upload clear.");
        if(logPreference != null) {
            logPreference.remove(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_START);
            logPreference.remove(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_END);
            logPreference.remove(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_URL);
            logPreference.remove(LogCenterPreference.PreferenceKey.FILELOG_SPECIFIC_UPLOAD_KEY);
        }
    }

}
