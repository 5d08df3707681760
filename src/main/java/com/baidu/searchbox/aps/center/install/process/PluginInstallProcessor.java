/*
 * Installs a plugin from its downloaded file. install refuses open plugins;
 * handleDownloadPluginInstall then looks up the download record and plugin group and picks one of
 * three routes: a hotfix patch, a patch download to merge into a full apk, or a full apk. The
 * patch route runs on a new thread, while the full-apk route checks the file on the caller's
 * thread. Both routes check the archive's package name, record results through
 * PluginStatisticManager and pass the file to MAPackageManager.installApkFile. Results come back
 * through the megapp install callback or through handleInstallResult, which send numbered events
 * to the object returned by InstallManager.getPluginInfo.
 */
package com.baidu.searchbox.aps.center.install.process;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.megapp.install.IInstallCallBack;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.megapp.util.MegUtils;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.manager.PluginStatisticManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.center.init.manager.PluginSilentInstallManager;
import com.baidu.searchbox.aps.center.install.download.PluginDownloadManager;
import com.baidu.searchbox.aps.center.install.manager.InstallManager;
import com.baidu.searchbox.aps.center.install.manager.InstallTaskState;
import com.baidu.searchbox.aps.center.install.util.PluginFileVerifier;
import com.baidu.searchbox.aps.center.invoke.manager.PluginInvokeManager;
import com.baidu.searchbox.aps.net.callback.HotfixCallback;
import com.baidu.searchbox.aps.net.callback.HotfixCallbackManager;

import java.io.File;

final public class PluginInstallProcessor {
    /**
     * Double-checked locking; volatile makes a fully constructed instance visible to threads that
     * skip the synchronized block.
     */
    private static volatile PluginInstallProcessor instance;
    private Context appContext;

    private PluginInstallProcessor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static PluginInstallProcessor getInstance(Context context) {
        if (instance == null) {
            synchronized (PluginInstallProcessor.class) {
                if (instance == null) {
                    instance = new PluginInstallProcessor(context);
                }
            }
        }
        return instance;
    }


    /**
     * Returns -1 for an open plugin without looking at the download. Otherwise it returns
     * handleDownloadPluginInstall's result: -3, -4, -5, -6 or 1. note is read only on the patch
     * route.
     */
    public int install(String packageName, InstallTaskState note) {
        // 已打开的插件，不能安装
        if (isPluginOpen(packageName)) {
            return -1;
        }
        return handleDownloadPluginInstall(packageName, note);
    }

    /**
     * Called only from the patch thread's failure branches, after the download record is cleared.
     * With isPatchUpdating true, it adds a "patch_error" statistic when a task state exists and
     * raises event 43 through onPluginInstallFailed. Otherwise it sends event 12 instead.
     */
    private void handleInstallResult(String packageName, PluginDownloadManager.DownloadInfo downloadInfo, boolean isPatchUpdating) {
        if (downloadInfo != null) {
            //把下载信息清除了
            PluginDownloadManager.getInstance(appContext).clearDownload(downloadInfo);
        }
        if (isPatchUpdating) {
            InstallTaskState note = InstallManager.getInstance(appContext).getTaskState(packageName);
            if (note != null) {
                PluginStatisticManager.getInstance(appContext).addInstallStatistic(2, packageName, "patch_error");
            }
            onPluginInstallFailed(packageName, downloadInfo);
        } else{
            InstallManager.getInstance(appContext).getPluginInfo(packageName).handleEvent(12);
        }
    }

    private boolean verifyFileMd5(File file, String fileMd5) {
        return PluginFileVerifier.verifyMd5(file, fileMd5);
    }

    private boolean isPluginOpen(String packageName) {
        return PluginInvokeManager.getInstance(appContext).hasOpen(packageName);
    }

    /**
     * An empty name, a null file or a missing file returns false without a statistic. An
     * unparseable archive records code 1. A package-name mismatch records code 2 with the parsed
     * name and versionCode.
     */
    private boolean checkPackageArchive(String packageName, File file) {
        if (TextUtils.isEmpty(packageName) || file == null) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }
        PackageInfo pi = appContext.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (pi == null) {
            PluginStatisticManager.getInstance(appContext).addCheckDownloadApkStatistic(1, packageName, "", -1L);
            return false;
        }
        if (!TextUtils.equals(packageName, pi.packageName)) {
            PluginStatisticManager.getInstance(appContext).addCheckDownloadApkStatistic(2, packageName, pi.packageName, pi.versionCode);
            return false;
        }
        return true;
    }

    /**
     * A mismatch records code 3. The archive is parsed again only to add its name and versionCode;
     * an unreadable archive reports "" and -1.
     */
    private boolean checkFullMd5(String packageName, File file, final String fullApkMd5) {
        boolean isMatch = PluginFileVerifier.verifyMd5(file, fullApkMd5);
        if (BaseConfiger.isDebug()) {
            Log.d("PInstallProcessM", "checkFullMd5 isMatch=" + isMatch);
        }
        if (!isMatch) {
            PackageInfo pi = appContext.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);

            if (pi == null) {
                PluginStatisticManager.getInstance(appContext).addCheckDownloadApkStatistic(3, packageName, "", -1L);
            } else {
                PluginStatisticManager.getInstance(appContext).addCheckDownloadApkStatistic(3, packageName, pi.packageName, pi.versionCode);
            }
        }
        return isMatch;
    }

    private int handleDownloadPluginInstall(final String packageName, final InstallTaskState note) {
        // -5 is returned both for a failed hotfix install and for a full apk that fails
        // checkApkForInstall.
        int err = -5;
        final PluginDownloadManager.DownloadInfo downloadInfo = PluginDownloadManager.getInstance(appContext).getDownloadInfo(packageName);
        if (downloadInfo == null) {
            // 下载信息为空，不能安装
            return -3;
        }
        // The group is dereferenced directly, so getPluginGroup is expected to return non-null
        // here.
        final PluginGroupManager.PluginGroup pluginGroup = PluginGroupManager.getPluginGroup(appContext, packageName);
        if (pluginGroup.downloadPlugin == null) {
            // 没有下载过的插件，不能安装
            return -4;
        }


        // 如果是Hotfix, 按照Hotfix流程处理
        HotfixCallback hotfixCallback = HotfixCallbackManager.getInstance().getHotfixCallback(appContext);
        // The hotfix check comes before downloadType. A type-2 download whose file the hotfix
        // callback accepts never takes the patch-merge route.
        if (hotfixCallback.checkPatchIfNeed(downloadInfo.filePath)) {
            if (MegUtils.isDebug()) {
                Log.d("PInstallProcessM", "HotfixCallback.checkPatchIfNeed = true!");
            }
            // A hotfix gives -6 on success and -5 on failure; neither sends an install event nor
            // records a check statistic.
            if (hotfixCallback.installHotfixPatch(downloadInfo.filePath)) {
                return -6;
            }
            return err;
        } else if (downloadInfo.downloadType == 2) {
            //如果是patch升级，则需要重新生成全量apk文件来进行安装
            CommonUtils.newThread(new Runnable() {
                @Override
                public void run() {
                    //先确认升级包文件的md5是不是和下载信息里的一致。
                    if (!TextUtils.isEmpty(pluginGroup.downloadPlugin.patchMd5)
                            && !TextUtils.isEmpty(downloadInfo.filePath)
                            && verifyFileMd5(new File(downloadInfo.filePath), pluginGroup.downloadPlugin.patchMd5)) {
                        //把升级包和全量包合成新全量包
                        File apkFile = PluginFileVerifier.buildPatchFile(appContext, pluginGroup.downloadPlugin, downloadInfo);
                        // A null merged file takes the failure path and leaves
                        // downloadInfo.filePath pointing at the patch.
                        if (null == apkFile) {
                            if (BaseConfiger.isDebug()) {
                                Log.d("PInstallProcessM", "handleDownloadPluginInstall: patch file == null");
                            }
                            // The worker thread reads note.updating here, so callers must
                            // pass a non-null note for patch downloads.
                            handleInstallResult(packageName, downloadInfo, note.updating);
                            return;
                        }
                        //保存在下载获取到的下载信息里
                        downloadInfo.filePath = apkFile.getAbsolutePath();

                        //检查文件是否为apk安装文件
                        if (!checkPackageArchive(packageName, apkFile)) {
                            handleInstallResult(packageName, downloadInfo, note.updating);
                            return;
                        }
                        // Code 0 records a passed check. The merged apk is checked only by package
                        // name; fullApkMd5 is not compared on this route.
                        PluginStatisticManager.getInstance(appContext).addCheckDownloadApkStatistic(0, packageName, "", -1L);
                        installDownloadedPlugin(packageName, downloadInfo);
                    } else {
                        if (BaseConfiger.isDebug()) {
                            Log.d("PInstallProcessM", "handleDownloadPluginInstall: patch file error!");
                        }
                        // Code 4 covers a missing patchMd5, an empty file path or a patch MD5
                        // mismatch; buildPatchFile is not attempted.
                        PluginStatisticManager.getInstance(appContext).addCheckDownloadApkStatistic(4, packageName, "", -1L);
                        handleInstallResult(packageName, downloadInfo, note.updating);
                    }
                }
            }, "patchInstallDownloadPlugin").start();
            // Returns 1 immediately. Merge and install failures on the worker thread never change
            // this return value and surface only through handleInstallResult or the install
            // callback.
            return 1;
        } else {
            //如果是全量升级，则检查完整MD5，然后进行安装
            if (!checkApkForInstall(packageName, new File(downloadInfo.filePath), pluginGroup.downloadPlugin.fullApkMd5)) {
                if (BaseConfiger.isDebug()) {
                    Log.i("PInstallProcessM", "check Apk is wrong: checkApkForInstall!");
                }
                // A failed full-apk check returns without raising an install event or clearing the
                // download record.
                return err;
            }
            PluginStatisticManager.getInstance(appContext).addCheckDownloadApkStatistic(0, packageName, "", -1L);
            // Returns 1 once the file is handed to megapp; the outcome arrives through the
            // callback.
            return installDownloadedPlugin(packageName, downloadInfo);
        }
    }

    /**
     * The package-name check runs first, so the MD5 is computed only for an archive that parses
     * with the expected name, and only one failure code is recorded.
     */
    private boolean checkApkForInstall(String packageName, File file, final String fullApkMd5) {
        // 检查apk包名是否正确
        boolean matched = checkPackageArchive(packageName, file);
        if (!matched) {
            return false;
        }

        //检查完整MD5
        return checkFullMd5(packageName, file, fullApkMd5);
    }

    private void onPluginInstalled(String packageName, PluginDownloadManager.DownloadInfo downloadInfo) {
        // Sends event 1 to the plugin's object from InstallManager.
        InstallManager.getInstance(appContext).getPluginInfo(packageName).handleEvent(1);
    }

    private void onPluginInstallFailed(String packageName, PluginDownloadManager.DownloadInfo downloadInfo) {
        // Sends event 43; handleInstallResult also uses this for patch failures.
        InstallManager.getInstance(appContext).getPluginInfo(packageName).handleEvent(43);

    }

    /**
     * 安装已下载完成的插件
     *
     * @param packageName
     * @return
     */
    private int installDownloadedPlugin(final String packageName, final PluginDownloadManager.DownloadInfo downloadInfo) {
        // Statistics are added only while a task state still exists for pkgName. A pending cleanup
        // uninstall prefixes the detail. For example, a count of 2 and policy P give "Extro Info:
        // cleanup count= 2 |Install Type: P". The event is sent even when no task state exists.
        IInstallCallBack installCallBack = new IInstallCallBack() {

            @Override
            public void onPacakgeInstalled(String pkgName) {
                if (BaseConfiger.isDebug()) {
                    Log.d("PInstallProcessM", "megappInstallDownloadPlugin onPacakgeInstalled: packageName=" + pkgName);
                }
                InstallTaskState note = InstallManager.getInstance(appContext).getTaskState(pkgName);
                if (note != null) {
                    String codeInfo = "";
                    if (PluginSilentInstallManager.getInstance(appContext).hasCacheCleanupUninstall(pkgName)) {
                        int cleanupUninstallCount = PluginSilentInstallManager.getInstance(appContext).getCacheCleanupCount(pkgName);
                        codeInfo = "Extro Info: cleanup count= " + cleanupUninstallCount + " |";
                    }

                    PluginStatisticManager.getInstance(appContext).addInstallStatistic(1, pkgName, codeInfo + "Install Type: " + note.silentInstallPolicy);
                }
                onPluginInstalled(pkgName, downloadInfo);
            }

            @Override
            public void onPackageInstallFail(String pkgName, String fileMd5, String extraInfo) {
                if (BaseConfiger.isDebug()) {
                    Log.d("PInstallProcessM", "megappInstallDownloadPlugin onPackageInstallFail: packageName=" + pkgName);
                }
                InstallTaskState note = InstallManager.getInstance(appContext).getTaskState(pkgName);
                if (note != null) {
                    String codeInfo = "";
                    if (PluginSilentInstallManager.getInstance(appContext).hasCacheCleanupUninstall(pkgName)) {
                        int cleanupUninstallCount = PluginSilentInstallManager.getInstance(appContext).getCacheCleanupCount(pkgName);
                        codeInfo = "Extro Info: cleanup count= " + cleanupUninstallCount + " |";
                    }
                    PluginStatisticManager.getInstance(appContext).addInstallStatistic(2, pkgName, codeInfo + "Install Type: " + note.silentInstallPolicy + " | " + extraInfo);
                }
                onPluginInstallFailed(pkgName, downloadInfo);
            }
        };
        // Always returns 1; the success or failure is known only when megapp calls back.
        MAPackageManager.getInstance(appContext).installApkFile(packageName, downloadInfo.filePath, installCallBack);
        return 1;
    }
}
