/*
 * Starts, resumes and cleans up plugin downloads keyed by package name, through one process-wide
 * instance. startDownload finds the package's download plugin, then starts a new download if no
 * record is stored in the "aps_download_info" preferences, or resumes from the stored record. A
 * new download picks a URL and target file by policy (patch, retry through cached source IPs, or
 * full), saves a DownloadInfo record and hands a task to DownloadManager with the package's
 * PluginDownloadListener. That listener later reads and rewrites the same record. The caller's
 * InstallTaskState is changed in place (policy and retry count), and results are integers: 1
 * started or continuing, 2 already succeeded, negatives for rejected cases.
 */
package com.baidu.searchbox.aps.center.install.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.PluginStorage;
import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.center.install.manager.InstallManager;
import com.baidu.searchbox.aps.center.install.manager.InstallTaskState;
import com.baidu.searchbox.aps.center.install.type.DownloadType;
import com.baidu.searchbox.aps.center.install.type.PauseType;
import com.baidu.searchbox.aps.center.install.type.ResumeType;
import com.baidu.searchbox.aps.download.DownloadListener;
import com.baidu.searchbox.aps.download.DownloadManager;
import com.baidu.searchbox.aps.net.callback.NetCallbackManager;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PluginDownloadManager {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile PluginDownloadManager instance;

    private Context appContext;

    private PluginDownloadManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static PluginDownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PluginDownloadManager.class) {
                if (instance == null) {
                    instance = new PluginDownloadManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The name is the package name, the current millisecond time and ".apk", so each call gives a
     * new name. clearDownload therefore removes a full download through the stored filePath.
     */
    private static File createDownloadFile(String packageName, Context context) {
        return new File(PluginStorage.getDownloadDir(context),
                packageName + String.valueOf(System.currentTimeMillis()) + ".apk");
    }

    /**
     * Fixed name "<package>_patch.apk", so each package has at most one patch file, reused by
     * every patch download.
     */
    private static File createPatchFile(String packageName, Context context) {
        return new File(PluginStorage.getDownloadDir(context),
                packageName + "_patch" + ".apk");
    }

    /**
     * Returns null when parsing throws or the URL has no host; callers treat a null or empty host
     * as an unusable URL.
     */
    public static String extractHost(String url) {
        String host = null;
        try {
            host = Uri.parse(url).getHost();
        } catch (RuntimeException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        return host;
    }

    /**
     * Reuses the listener already registered for the package, or creates and registers one, so
     * callbacks for a package always reach the same listener. The record is saved before the task
     * is created, so it exists when callbacks arrive. Policy maps to type: PATCH gives 2, FULL
     * gives 1, anything else gives 3. host is non-null only on the retry path.
     */
    private void doStartDownload(Plugin bundleBean, InstallTaskState params,
                                 String url, String host, File file) {
        DownloadListener downloadListener;
        if (InstallManager.getInstance(appContext).hasInstaller(
                bundleBean.getPackageName())) {
            downloadListener = InstallManager.getInstance(appContext).getInstaller(
                    bundleBean.getPackageName());
        } else {
            downloadListener = new PluginDownloadListener(appContext,
                    bundleBean.getPackageName());
            InstallManager.getInstance(appContext).putInstaller(
                    bundleBean.getPackageName(), downloadListener);
        }

        DownloadInfo info = new DownloadInfo();
        info.packageName = bundleBean.getPackageName();
        info.downloadUrl = url;
        info.filePath = file.getAbsolutePath();
        if (params.patchDownloadPolicy == DownloadType.PATCH_DOWNLOAD_PLUGIN) {
            info.downloadType = 2;
        } else if (params.patchDownloadPolicy == DownloadType.FULL_DOWNLOAD_PLUGIN) {
            info.downloadType = 1;
        } else {
            info.downloadType = 3;
        }

        saveDownloadInfo(bundleBean.getPackageName(), info);

        if (BaseConfiger.isDebug()) {
            Log.d("PluginDownloadManager", "doStartDownload: info.packageName=" +
                    info.packageName);
            Log.d("PluginDownloadManager", "doStartDownload: info.downloadUrl=" +
                    info.downloadUrl);
            Log.d("PluginDownloadManager", "doStartDownload: info.filePath=" +
                    info.filePath);
            Log.d("PluginDownloadManager", "doStartDownload: info.downloadType=" +
                    info.downloadType);
        }

        // Drops any task with the same URL or path, and any task on the same file, so only the new
        // task writes to the file.
        DownloadManager.getInstance(appContext).removeTasks(url, file.getAbsolutePath());
        DownloadManager.getInstance(appContext).removeTasksByFile(file);
        DownloadManager.getInstance(appContext).createTask(url, host, file,
                downloadListener);
    }

    /**
     * Writes an empty string instead of removing the key. getDownloadInfo then reads "" and
     * fromJson returns null, so the package counts as having no record.
     */
    private void clearDownloadInfo(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sp = appContext.getSharedPreferences("aps_download_info",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(packageName, "");
            editor.apply();
        }
    }

    /**
     * Deletes a freshly named full file, the fixed patch file and the file at the recorded path,
     * then empties the stored record; a null info does nothing.
     */
    public void clearDownload(DownloadInfo info) {
        if (info != null) {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginDownloadManager", "clearDownload: info=" +
                        info.toJson());
            }
            File file = createDownloadFile(info.packageName, appContext);
            if (file.exists()) {
                file.delete();
            }

            File patchFile = createPatchFile(info.packageName, appContext);
            if (patchFile.exists()) {
                patchFile.delete();
            }

            file = new File(info.filePath);
            if (file.exists()) {
                file.delete();
            }

            clearDownloadInfo(info.packageName);
        }
    }

    /**
     * Deletes only the patch file but still empties the whole stored record for the package.
     */
    public void clearPatchDownload(DownloadInfo info) {
        if (info != null) {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginDownloadManager", "clearDownload: info=" +
                        info.toJson());
            }
            File file = createPatchFile(info.packageName, appContext);
            if (file.exists()) {
                file.delete();
            }

            clearDownloadInfo(info.packageName);
        }
    }

    /**
     * Maps the stored type back onto the caller's policy, overwriting it: 1 becomes FULL, 2
     * becomes PATCH, and any other value becomes RETRY.
     */
    private int handleResumeDownload(Plugin bundleBean,
                                     InstallTaskState params, DownloadInfo info) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginDownloadManager",
                    "handleResumeDownload: " + bundleBean.getPackageName() + " params: " + params.patchDownloadPolicy + " info: " + info.downloadType);
        }

        if (info.downloadType == 1) {
            params.patchDownloadPolicy = DownloadType.FULL_DOWNLOAD_PLUGIN;
        } else if (info.downloadType == 2) {
            params.patchDownloadPolicy = DownloadType.PATCH_DOWNLOAD_PLUGIN;
        } else {
            params.patchDownloadPolicy = DownloadType.RETRY_DOWNLOAD_PLUGIN;
        }

        return handleContinueDownload(bundleBean, params, info);
    }

    /**
     * Decides by DownloadManager's state for the recorded URL. SUCCESS returns 2 without touching
     * the task. PAUSE either returns -5 or reattaches the listener and returns 1. DOWNLOADING and
     * NOT_START_YET return 1 unchanged. Any other state clears the old download and returns
     * whatever a fresh handleNewDownload returns.
     */
    private int handleContinueDownload(Plugin bundleBean,
                                       InstallTaskState params, DownloadInfo info) {
        DownloadListener downloadListener;
        if (InstallManager.getInstance(appContext).hasInstaller(
                bundleBean.getPackageName())) {
            downloadListener = InstallManager.getInstance(appContext).getInstaller(
                    bundleBean.getPackageName());
        } else {
            downloadListener = new PluginDownloadListener(appContext,
                    bundleBean.getPackageName());
            InstallManager.getInstance(appContext).putInstaller(
                    bundleBean.getPackageName(), downloadListener);
        }

        DownloadManager.DownloadState ds = DownloadManager.getInstance(appContext).getState(info.downloadUrl);

        switch (ds) {
            case SUCCESS:
                if (BaseConfiger.isDebug()) {
                    Log.d("PluginDownloadManager", "handleContinueDownload: download state success!");
                }
                return 2;

            default:
                if (BaseConfiger.isDebug()) {
                    Log.d("PluginDownloadManager", "handleContinueDownload: download state none, failed or cancel!");
                }
                // Removes the old files and record first, so a fresh download never starts beside
                // the leftovers of a dead one.
                clearDownload(info);
                return handleNewDownload(bundleBean, params);

            case PAUSE:
                if (BaseConfiger.isDebug()) {
                    Log.d("PluginDownloadManager", "handleContinueDownload: download state pause!");
                }

                // A manually paused download is not resumed automatically.
                if (params.autoPausePolicy == PauseType.MANUAL_PAUSE_PLUGIN &&
                        params.autoResumePolicy == ResumeType.AUTO_RESUME_PLUGIN) {
                    if (BaseConfiger.isDebug()) {
                        Log.d("PluginDownloadManager", "handleContinueDownload: can not resume!");
                    }
                    return -5;
                }

                if (BaseConfiger.isDebug()) {
                    Log.d("PluginDownloadManager", "handleContinueDownload: " +
                            "info.downloadUrl=" + info.downloadUrl);
                }

                // Attaches the package's current listener to the paused task, so its later
                // callbacks reach InstallManager.
                DownloadManager.getInstance(appContext).setListener(
                        info.downloadUrl, downloadListener);
                break;
            case DOWNLOADING:
            case NOT_START_YET:
                if (BaseConfiger.isDebug()) {
                    Log.d("PluginDownloadManager",
                            "handleContinueDownload: download state downloading or not start yet!");
                }
                break;
        }
        return 1;
    }

    /**
     * Three branches fill in the URL and file. The patch branch needs PATCH policy and a cached
     * install version of at least 0; otherwise PATCH falls through to the full branch. Each path
     * that has no usable URL returns -4. The retry branch does not reset retryCount, and it is the
     * only one that passes a host on to the task.
     */
    private int handleNewDownload(Plugin bundleBean,
                                  InstallTaskState params) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginDownloadManager", "handleNewDownload: params.downloadType=" + params.patchDownloadPolicy);
        }

        String tempUrl = null, host = null;
        File tempFile = null;

        PluginCache dao = PluginCache.getInstance(bundleBean.getPackageName());
        long versionCode = dao.getDBInstallVersion(appContext);
        // Resets the retry count, prefers patchUrl, and falls back to a full download (switching
        // the policy to FULL) when only downloadUrl is set.
        if (params.patchDownloadPolicy == DownloadType.PATCH_DOWNLOAD_PLUGIN && versionCode >= 0) {
            params.retryCount = 0;
            if (!TextUtils.isEmpty(bundleBean.patchUrl)) {
                tempUrl = bundleBean.patchUrl;
                tempFile = createPatchFile(bundleBean.getPackageName(), appContext);

                params.patchDownloadPolicy = DownloadType.PATCH_DOWNLOAD_PLUGIN;
            } else if (!TextUtils.isEmpty(bundleBean.downloadUrl)) {
                tempUrl = bundleBean.downloadUrl;
                tempFile = createDownloadFile(bundleBean.getPackageName(), appContext);

                params.patchDownloadPolicy = DownloadType.FULL_DOWNLOAD_PLUGIN;
            } else {
                return -4;
            }
        } else if (params.patchDownloadPolicy == DownloadType.RETRY_DOWNLOAD_PLUGIN) {
            // Only retry counts 0, 1 and 2 are accepted; any other value returns -6.
            if (params.retryCount >= 3 || params.retryCount < 0) {
                return -6;
            }

            if (TextUtils.isEmpty(bundleBean.downloadUrl)) {
                return -4;
            } else {
                host = extractHost(bundleBean.downloadUrl);
                if (TextUtils.isEmpty(host)) {
                    return -4;
                }

                // Each retry swaps the host for the next cached source IP, if there is one.
                List<String> ipList = NetCallbackManager.getInstance(appContext).getNetDataCallback().
                        getCacheMultiSourceIPList(host);

                // With retryCount 1 and a cached list [ip0, ip1], every occurrence of the host in
                // the URL becomes ip1. With a list of one entry or none, the original URL is used.
                if (ipList != null && ipList.size() > params.retryCount) {
                    tempUrl = bundleBean.downloadUrl.replace(host, ipList.get(params.retryCount));
                } else {
                    tempUrl = bundleBean.downloadUrl;
                }
                tempFile = createDownloadFile(bundleBean.getPackageName(), appContext);
            }
        } else {
            // Any other policy becomes a full download with the retry count reset to 0.
            params.patchDownloadPolicy = DownloadType.FULL_DOWNLOAD_PLUGIN;

            params.retryCount = 0;

            if (TextUtils.isEmpty(bundleBean.downloadUrl)) {
                return -4;
            }
            tempUrl = bundleBean.downloadUrl;
            tempFile = createDownloadFile(bundleBean.getPackageName(), appContext);
        }

        doStartDownload(bundleBean, params, tempUrl, host, tempFile);

        return 1;
    }

    /**
     * Ignores an empty package name or null info. apply() makes the value readable at once and
     * writes it to disk in the background.
     */
    public void saveDownloadInfo(String packageName, DownloadInfo info) {
        if (TextUtils.isEmpty(packageName) || info == null) {
            return;
        }
        // save to sp
        SharedPreferences sp = appContext.getSharedPreferences("aps_download_info",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(packageName, info.toJson());
        editor.apply();
    }

    /**
     * Returns -3 when the plugin group has no plugin to download. A stored record means resume; no
     * record means a new download.
     */
    private int handleDownload(String packageName,
                               InstallTaskState params) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginDownloadManager", "handleDownload: packageName=" + packageName);
        }

        PluginGroupManager.PluginGroup pluginGroup = PluginGroupManager.getPluginGroup(appContext, packageName);
        if (pluginGroup.downloadPlugin == null) {
            return -3;
        }

        DownloadInfo info = getDownloadInfo(packageName);
        int ret;
        if (info == null) {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginDownloadManager", "handleDownload: info == null");
            }
            ret = handleNewDownload(pluginGroup.downloadPlugin, params);
        } else {
            ret = handleResumeDownload(pluginGroup.downloadPlugin, params, info);
        }

        return ret;
    }

    /**
     * Returns -1 for an empty package name or null params; otherwise returns the result of
     * handleDownload, which can be 1, 2, -3, -4, -5 or -6.
     */
    public int startDownload(String packageName,
                             InstallTaskState params) {
        if (TextUtils.isEmpty(packageName) || params == null) {
            return -1;
        }

        return handleDownload(packageName, params);
    }

    /**
     * Returns null when the key is absent, when the record was emptied by clearDownloadInfo, or
     * when the JSON lacks a field.
     */
    public DownloadInfo getDownloadInfo(String packageName) {
        SharedPreferences sp = appContext.getSharedPreferences("aps_download_info",
                Context.MODE_PRIVATE);
        String infoJson = sp.getString(packageName, null);
        return DownloadInfo.fromJson(infoJson);
    }

    /**
     * Persisted per package as JSON. The type defaults to 2 (patch) until set.
     */
    public static class DownloadInfo {

        public String packageName;

        public String downloadUrl;

        public String filePath;

        // 1: full download, 2: patch download, 3: retry download
        public int downloadType = 2;

        /**
         * Empty strings are left out, but download_type is always written.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(packageName)) {
                    json.put("package_name", packageName);
                }
                if (!TextUtils.isEmpty(downloadUrl)) {
                    json.put("download_url", downloadUrl);
                }
                if (!TextUtils.isEmpty(filePath)) {
                    json.put("file_path", filePath);
                }

                json.put("download_type", downloadType);
            } catch (JSONException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
            return json.toString();
        }

        /**
         * getString throws on any absent key, so the whole record becomes null. For example, a
         * record saved with an empty filePath omits "file_path" and reads back as null.
         */
        public static DownloadInfo fromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return null;
            }

            DownloadInfo info = new DownloadInfo();
            try {
                JSONObject jsonObject = new JSONObject(json);
                info.packageName = jsonObject.getString("package_name");
                info.downloadUrl = jsonObject.getString("download_url");
                info.filePath = jsonObject.getString("file_path");
                info.downloadType = jsonObject.getInt("download_type");
            } catch (JSONException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
                info = null;
            }
            return info;
        }
    }
}
