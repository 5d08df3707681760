/*
 * Runs the upgrade of a locally stored web app, from a version check response through download and
 * unzip. Each step's status is recorded in local_app, and progress is reported to an optional UI
 * Handler. handleDownloadSuccess parses the check response and, when it gives a version and URL,
 * starts a FileDownloadTask that reports back to the shared DownloadCallback. A finished package
 * is renamed from its .temp name. Then, while the app matching runningAppKey is active, only its
 * path is saved; otherwise startUnzip decompresses it into the app's root directory. Status 5
 * moves next_version into version_code, and status 6 clears the pending upgrade.
 */
package com.baidu.hi.webapp.update;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.file.cache.FileOperationCallback;
import com.baidu.hi.file.cache.FileOperator;
import com.baidu.hi.file.config.FileStatus;
import com.baidu.hi.j.download.DownloadListener;
import com.baidu.hi.j.download.DownloadManager;
import com.baidu.hi.j.download.FileDownloadTask;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.app.AppEntity;
import com.baidu.hi.webapp.db.AppLocalDao;
import com.baidu.hi.webapp.utils.WebAppUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 应用升级管理类
 */

public class AppUpdateManager {

    static final String TAG = AppUpdateManager.class.getSimpleName();
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AppUpdateManager instance;

    // 当前正在运行的WebApp的appKey标志
    static String runningAppKey = null;

    // WebApp当前是否已退出运行
    static boolean appStopped = false;

    /**
     * One instance serves every download task. Each callback identifies its app by the appKey the
     * task was created with.
     */
    private class DownloadCallback implements DownloadListener<String> {

        /**
         * 返回下载状态
         * @param appKey 应用的key
         * @param downloadUrl 应用下载链接
         * @param statusCode int 状态码
         */
        @Override
        public void onStart(String appKey, String downloadUrl, int statusCode) {
            LogUtil.d(TAG, "DownloadResponseListener::downloadStatusChanged "
                    + "appKey: " + appKey + " url: " + downloadUrl + " status: " + statusCode);
            // Events without an app key cannot be matched to a local_app row, so they are dropped.
            if (TextUtils.isEmpty(appKey)) {
                return;
            }
            // Status 3 is treated as the package being on disk. Status 2 is only recorded, and
            // other codes are ignored.
            switch (statusCode) {
                // 压缩链接下载成功
                case 3:
                    // 更新状态提示(升级进度）
                    updateStatus(appKey, 3);
                    // startDownloadTask saves the file as the URL's file name plus ".temp" in
                    // tempDir. For a URL ending in app.zip, for example, tempDir + "app.zip.temp"
                    // is renamed to app.zip, giving downloadPath.
                    if (TextUtils.isEmpty(downloadUrl)) {
                        LogUtil.e(TAG, "downloadStatusChanged url is null.");
                    } else {
                        // 下载的应用包的保存名称
                        String fileName = WebAppUtils.getUrlFileName(downloadUrl);
                        // 下载的应用包文件的地址
                        String downloadPath = WebAppUtils.tempDir + fileName;
                        // 更新文件缓存名为文件名
                        WebAppUtils.renameFile(downloadPath + ".temp", fileName);
                        // 判断是否是当前运行的APP
                        if (!TextUtils.isEmpty(runningAppKey)
                                && runningAppKey.equals(appKey) && !appStopped) {
                            // While the app is running and has not stopped, only the package path
                            // is stored, and its current files are left untouched.
                            LogUtil.d(TAG, "WebApp::STATUS_DOWNLOAD_SUCCESS "
                                    + "but APP is running.");
                            updateDownloadPath(appKey, downloadPath);
                        } else {
                            LogUtil.d(TAG, "WebApp::STATUS_DOWNLOAD_SUCCESS To UNZIP FILE。");
                            // Otherwise the new package is unzipped over the app at once.
                            startUnzip(appKey, downloadPath);
                        }
                    }
                    break;
                case 2:
                    updateStatus(appKey, 2);
                    break;
                default:
                    break;
            }
        }

        /**
         * 返回下载进度
         * @param appKey 应用的key
         * @param downloadUrl 返回下载链接
         * @param dp dp 进度
         */
        @Override
        public void onProgress(String appKey, String downloadUrl, int dp) {
            LogUtil.d(TAG, "DownloadResponseListener::progressUpdated " + "url: " + downloadUrl + " progress: " + dp);

            // 升级进度更新。
            if (mUIHandler != null) {
                // The progress value travels as arg1 of message 103.
                notifyProgressUpdate(dp);
            }
        }

        /**
         * 返回下载状态
         * @param appKey appKey 应用的key
         * @param isFileLoadComplete isFileLoadcomplete  是否完成
         */
        @Override
        public void onFinished(String appKey, String url, boolean isFileLoadComplete) {
        }

        /**
         * 下载成功
         * @param appKey appKey 应用的key
         * @param result result 下载结果
         */
        @Override
        public void onReceive(String appKey, String downloadUrl, String result) {
            LogUtil.d(TAG, "DownloadResponseListener::downloadSuccess "
                    + "appKey: " + appKey
                    + " message: " + result);

            // result is parsed as the version check JSON, so an empty body carries nothing to act
            // on.
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(result)) {
                return;
            }
            handleDownloadSuccess(appKey, result);
        }

        /**
         * 下载失败回调
         * @param appKey appKey 应用的key
         * @param errorCode errorCode 错误码
         */
        @Override
        public void onFail(String appKey, String downloadUrl, int errorCode) {
            LogUtil.d(TAG, "DownloadResponseListener::downloadFailure " + "appKey: " + appKey
                    + " url: " + downloadUrl + " errorCode: " + errorCode);
            if (TextUtils.isEmpty(appKey)) {
                return;
            }
            // A failed download clears the app's pending upgrade state before the UI hears of the
            // failure.
            resetDownloadState(appKey);
            // 升级进度更新。
            if (mUIHandler != null) {
                notifyUpdateFailed();
            }
        }
    }

    /**
     * While null, every notify method does nothing. setUIHandler replaces any earlier handler, so
     * only one receiver gets messages.
     */
    Handler mUIHandler = null;

    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }

    /**
     * 通知升级成功
     */
    void notifyUpdateSuccess() {
        if (mUIHandler != null) {
            // Message 101 reports a completed upgrade.
            mUIHandler.sendEmptyMessage(101);
        }
    }

    /**
     * 通知升级进度更新
     */
    void notifyProgressUpdate(int progress) {
        if (mUIHandler != null) {
            // arg1 carries the progress, and arg2 is always 0.
            mUIHandler.obtainMessage(103, progress, 0).
                    sendToTarget();
        }
    }

    /**
     * 通知升级失败
     */
    void notifyUpdateFailed() {
        if (mUIHandler != null) {
            // Message 102 reports a failed check, download or unzip.
            mUIHandler.sendEmptyMessage(102);
        }
    }

    /**
     * 构造方法
     */
    private AppUpdateManager() { }

    /**
     * 获取单实例
     * @return instance 返回实例对象
     */
    public static AppUpdateManager getInstance() {
        if (instance == null) {
            synchronized (AppUpdateManager.class) {
                if (instance == null) {
                    instance = new AppUpdateManager();
                }
            }
        }
        return instance;
    }

    // 下载任务的监听器
    final DownloadListener<String> downloadListener = new DownloadCallback();

    // download的管理类
    final DownloadManager downloadManager = new DownloadManager();

    /**
     * 保存该实体
     * @param appEntity 应用实体
     */
    private void saveAppEntity(AppEntity appEntity) {
        // Rewrites the whole row from the entity, so any column changed elsewhere since it was
        // read is overwritten.
        AppLocalDao.getInstance().replaceApp(appEntity);
    }

    /**
     * 重置下载状态
     * @param appKey 应用的标识
     */
    void resetDownloadState(String appKey) {
        // Only rows with mime type 2 are reset; any other row, or a missing one, is left as it is.
        AppEntity app = AppLocalDao.getInstance().getAppByKey(appKey);
        if (app != null) {
            if (app.getMimeType() == 2) {
                // reset entity
                app.setStatus(0);
                // Sets status 0 and next_version -1, the same values updateStatus writes for
                // status 6.
                app.setNextVersionCode(-1);
                // The downloaded package file is deleted if it still exists. A failed delete is
                // only logged, and the path is cleared anyway.
                if (!TextUtils.isEmpty(app.getDownloadPath())) {
                    File zipFile = new File(app.getDownloadPath());
                    if (zipFile.exists()) {
                        if (!zipFile.delete()) {
                            LogUtil.e(TAG, "delete file failed:" + zipFile.getName());
                        }
                    }
                }
                app.setDownloadPath("");
                saveAppEntity(app);
            }
        }
    }

    /**
     * 更新下载路径
     * @param appKey 应用的标识
     * @param downloadPath 文件下载地址
     */
    void updateDownloadPath(String appKey, String downloadPath) {
        // Changes only download_path. The boolean from updateApp is not checked.
        ContentValues values = new ContentValues();
        values.put("download_path", downloadPath);
        AppLocalDao.getInstance().updateApp(appKey, values);
    }

    /**
     * 更新状态
     * @param appKey 应用的标识
     * @param status 应用状态
     */
    void updateStatus(String appKey, int status) {
        ContentValues values = new ContentValues();
        // Status 6 is never stored: it is written as 0, with next_version and download_path
        // cleared.
        if (status == 6) {
            values.put("status", 0);
            // 升级失败后清除版本信息。
            values.put("next_version", -1);
            // 升级失败后清除下载地址信息。
            values.put("download_path", "");
        } else {
            values.put("status", status);
        }
        // 升级成功后，替换当前版本。
        if (status == 5) {
            // Status 5 needs the app row to exist, because its next_version is read to become the
            // new version_code.
            AppEntity localApp = AppLocalDao.getInstance().getAppByKey(appKey);
            values.put("last_update_time", System.currentTimeMillis());
            // For example, next_version 12 becomes version_code 12, and next_version is then reset
            // to -1. last_update_time gets the current time in milliseconds.
            values.put("version_code", localApp.getNextVersionCode());
            // 升级成功后清除版本信息。
            values.put("next_version", -1);
            // 升级成功后清除下载地址信息。
            values.put("download_path", "");
        }
        // All columns go in one update, so status and version fields change together.
        AppLocalDao.getInstance().updateApp(appKey, values);
    }

    /**
     * Download 下载成功回调
     *
     * @param appKey appKey
     * @param result result
     */
    void handleDownloadSuccess(String appKey, String result) {
        // The response carries ec, version and update_url.
        try {
            JSONObject jsonLastestVersion = new JSONObject(result);

            // 服务端返回code, 正常为0
            int errorCode = jsonLastestVersion.optInt("ec", 0);
            if (errorCode != 0) {
                LogUtil.e(TAG, "downloadSuccess Json error code: " + errorCode);
                // 升级进度更新。
                if (mUIHandler != null) {
                    notifyUpdateFailed();
                }
                return;
            }
            int nextVersionCode = jsonLastestVersion.optInt("version", 0);
            String updateUrl = jsonLastestVersion.optString("update_url");

            // 应用无需更新
            if (nextVersionCode <= 0 || TextUtils.isEmpty(updateUrl)) {
                WebAppUtils.setTimeStamp(appKey);
            } else {
                // 应用需要升级
                boolean taskStarted = startDownloadTask(appKey, updateUrl,
                        WebAppUtils.getUrlFileName(updateUrl) + ".temp",
                        WebAppUtils.tempDir);

                // 正在执行下载任务
                if (taskStarted) {
                    // Status 1 and next_version are saved only if the manager accepted the task.
                    // If the row is missing, the download still runs but nothing is recorded.
                    AppEntity entity = AppLocalDao.getInstance().getAppByKey(appKey);
                    if (null != entity) {
                        entity.setStatus(1);
                        entity.setNextVersionCode(nextVersionCode);
                        saveAppEntity(entity);
                    }
                }
            }

            LogUtil.d(TAG, "downloadSuccess "
                    + "Json errCode: " + errorCode + " nextVersionCode: "
                    + nextVersionCode + " updateUrl: " + updateUrl);
        } catch (Exception e) {
            // A JSON parse error is logged only. No failure message reaches the UI handler.
            LogUtil.e(TAG, "downloadSuccess Json error.");
            e.printStackTrace();
        }
    }

    /**
     * 下载开始
     * @param appKey appKey 应用的key
     * @param remoteUrl remoteUrl 远程路径
     * @param fileName 文件名
     * @param filePath 文件路径
     * @return 是否开启任务
     */
    private boolean startDownloadTask(String appKey, String remoteUrl, String fileName,
                                      String filePath) {
        // appKey is the first argument, which the callbacks receive back as their appKey.
        FileDownloadTask<String> fileDownloadTask = new FileDownloadTask<String>(
                appKey, "temp_download_file@" + appKey, remoteUrl,
                fileName, filePath);
        fileDownloadTask.setListener(downloadListener);
        // Returns whether the manager accepted the task. handleDownloadSuccess records the upgrade
        // only when this is true.
        return downloadManager.download(fileDownloadTask);
    }

    /**
     * 开始解压下载文件
     * @param appKey 应用的key
     * @param downloadPath 应用下载地址
     */
    void startUnzip(final String appKey, final String downloadPath) {

        // 显示升级状态
        updateStatus(appKey, 4);

        // The root directory is resolved for the current account's imid and this appKey. Only
        // after that does decompression into it begin.
        FileOperator.getInstance().requestWebAppRoot(HiApplication.context,
                AccountUtil.getInstance().getImid(),
                appKey,
                new FileOperationCallback() {
                    @Override
                    public void onSuccess(String filePath) {
                        LogUtil.d(TAG, "unzipFile::getAppPath onSuccess path: " + filePath);

                        // 当APP不是正在运行，解压后覆盖原APP
                        FileOperator.getInstance().decompressFile(
                                downloadPath, filePath,
                                true, new FileOperationCallback() {
                                    @Override
                                    public void onSuccess(String filePath) {
                                        LogUtil.d(TAG,
                                                "unzipFile::decompressFile onSuccess message: "
                                                        + filePath);
                                        // 更新状态提示(升级进度）
                                        updateStatus(appKey, 5);

                                        // The package is deleted only after status 5 has moved the
                                        // new version into version_code.
                                        FileOperator.getInstance().deleteFileAsync(downloadPath, null);

                                        // 保存时间戳
                                        WebAppUtils.setTimeStamp(appKey);

                                        // 升级进度更新。
                                        if (mUIHandler != null) {
                                            // The timestamp is saved before the UI is told of
                                            // success.
                                            notifyUpdateSuccess();
                                        }
                                    }

                                    @Override
                                    public void onFailure(FileStatus status, String message) {
                                        LogUtil.d(TAG,
                                        "unzipFile::decompressFile onFail FileStatus: " + status
                                        + " message: " + message);

                                        // 更新状态提示(升级进度）
                                        updateStatus(appKey, 6);

                                        // The package is also deleted on failure, and status 6 has
                                        // already cleared its path and pending version.
                                        FileOperator.getInstance().deleteFileAsync(downloadPath, null);

                                        // 升级进度更新。
                                        if (mUIHandler != null) {
                                            notifyUpdateFailed();
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onFailure(FileStatus status, String message) {
                        // If the root directory lookup fails, status 6 clears the stored path, but
                        // the package file itself is not deleted here.
                        LogUtil.d(TAG, "unzipFile::getAppPath onFail message: " + message);
                        // 更新状态提示(升级进度）
                        updateStatus(appKey, 6);

                        // 升级进度更新。
                        if (mUIHandler != null) {
                            notifyUpdateFailed();
                        }
                    }
                });
    }

}
