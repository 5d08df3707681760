/*
 * Starts plugin APK installs by sending an intent to ApkInstallerService, for either a file path
 * or an APK bundled in assets. It tracks the package names of installs in progress in a static
 * list. startInstall adds a name before the service starts, and handleInstallSuccess or
 * handleInstallFailed removes it when the outcome is reported, or at once if the service cannot be
 * started. It also deletes installed packages and their per-package databases and preference
 * files, and looks up installed APK paths through MAPackageManager.
 */
package com.baidu.megapp.install;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.megapp.ProxyEnvironment;
import com.baidu.megapp.pm.MAPackageInfo;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.megapp.util.LogUtils;
import com.baidu.megapp.util.MegUtils;
import com.baidu.megapp.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 小App APK文件安装管理类
 * 
 */
public class ApkInstaller {
    /**
     * 安装过程的状态回调接口。
     * 
     * 
     */
    public interface InstallListener {
        /** 安装开始时被通知 */
        void onInstallStart();
    }

    public static final String TAG = "ApkInstaller";

    public static final String PLUGIN_PATH = "megapp";
    public static final String ASSETS_PATH = "megapp";

    public static final String NATIVE_LIB_PATH = "lib";

    public static final String APK_SUFFIX = ".apk";

    public static final String SHARED_PREFERENCE_NAME = "megapp";

    /**
     * Package names whose install was requested and not yet reported. Every method that reads or
     * writes it is synchronized static, so all access holds the class lock.
     */
    private static LinkedList<String> pendingInstalls = new LinkedList<String>();

    private synchronized static void markInstalling(String packageName) {
        // Duplicates are skipped so that one remove from handleInstallSuccess or
        // handleInstallFailed clears the name.
        if (!pendingInstalls.contains(packageName)) {
            pendingInstalls.add(packageName);
        }
    }

    /**
     * 通知安装服务开始安装APK
     *
     * @param packageName
     * @param appSourcePath
     * @param l
     * @return
     */
    private static boolean startInstall(final Context context, String packageName, String appSourcePath,
            final InstallListener l) {
        // A null package name returns false with no side effect.
        if (packageName == null) {
            return false;
        }
        // Marked before the listener runs and the service starts, so isInstalling already reports
        // true while the request is in flight.
        markInstalling(packageName);
        boolean result = false;
        if (l != null) {
            l.onInstallStart();
        }
        Intent intent = new Intent("com.baidu.megapp.action.install");
        intent.setClass(context, ApkInstallerService.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("install_src_file", appSourcePath);
        // From API 26 a background start has to go through startForegroundService; older releases
        // use startService.
        if (Build.VERSION.SDK_INT >= 26) {
            try {

                context.startForegroundService(intent);
                result = true;
            } catch (RuntimeException e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
                // On a start failure the name leaves the pending list at once, so isInstalling
                // does not keep returning true for a request that never reached the service. The
                // listener has already been told the install started.
                handleInstallFailed(packageName);
            }
        } else {
            try {

                context.startService(intent);
                result = true;
            } catch (RuntimeException e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
                handleInstallFailed(packageName);
            }
        }

        return result;
    }

    /**
     * Delete plugin data.
     * 
     * @param context
     * @param packageName
     */
    public static void deleteData(Context context, final String packageName) {
        File appRoot = null;
        appRoot = new File(context.getApplicationInfo().dataDir);

        // Matches by name prefix only, so for package com.a it also catches files of com.a.b.
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                String fileName = f.getName();
                if (fileName != null && fileName.startsWith(packageName)) {
                    return true;
                }
                return false;
            }
        };

        File dbRoot = new File(appRoot, "databases");
        // listFiles returns null when the folder is missing, in which case nothing is deleted;
        // subfolders are skipped by the isFile check.
        File[] files = dbRoot.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }

        File spRoot = new File(appRoot, "shared_prefs");
        files = spRoot.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 删除已经安装的小App
     * 
     * @param packageName
     *            要删除的小App包名
     */
    public static void deletePackage(Context context, String packageName) {
        // The APK path comes from the installed-package record. Without a record no APK is deleted
        // here, but the target directory is still removed.
        File apkFile = getInstalledApkFile(context, packageName);
        if (apkFile != null) {
            apkFile.delete();
        }

        File targetDir = ProxyEnvironment.getTargetDir(context, packageName);

        if (targetDir != null) {
            try {
                // A failure while deleting the directory is logged and not passed to the caller.
                Util.deleteDirectory(targetDir);
            } catch (IOException e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
                LogUtils.log("MegLocalLogTracker", "ApkInstaller deletePackage IOException:"
                        + Log.getStackTraceString(e));
            }
        }
    }

    public static File getInstalledApkFile(Context context, String packageName) {
        MAPackageInfo packageInfo = MAPackageManager.getInstance(context).getPackageInfo(packageName);
        // Null when the package has no record or its source path is empty.
        if (packageInfo == null || packageInfo.srcApkPath == null || packageInfo.srcApkPath.length() <= 0) {
            return null;
        }
        return new File(packageInfo.srcApkPath);
    }

    @Deprecated
    public static ArrayList<File> getInstalledApps(Context context) {
        // Builds one File per installed record from its source path, without checking that the
        // file exists.
        List<MAPackageInfo> list = MAPackageManager.getInstance(context).getInstalledApps();
        ArrayList<File> infos = new ArrayList<File>();
        for (MAPackageInfo info : list) {

            String path = info.srcApkPath;
            File file = new File(path);
            infos.add(file);
        }
        return infos;
    }

    public static File getMegappRootPath(Context context) {
        // getDir gives the host app's private directory for this name; mkdir covers the case where
        // it does not exist.
        File rootPath = context.getDir(PLUGIN_PATH, Context.MODE_PRIVATE);
        if (!rootPath.exists()) {
            rootPath.mkdir();
        }
        return rootPath;
    }

    /**
     * 在安装APK失败时被调用
     *
     * @param packageName
     *            被安装的APK包的包名
     */
    public synchronized static void handleInstallFailed(String packageName) {
        // Removing a name that is not in the list does nothing, so a repeated failure report is
        // ignored.
        if (!TextUtils.isEmpty(packageName)) {
            pendingInstalls.remove(packageName);
        }
    }

    /**
     * 在安装APK成功时被调用
     *
     * @param packageName
     *            被安装的APK包的包名
     */
    public synchronized static void handleInstallSuccess(Context context, String packageName) {
        // The name is cleared only when a context is passed as well.
        if (context != null && !TextUtils.isEmpty(packageName)) {
            pendingInstalls.remove(packageName);
        }
    }

    /**
     * 安装本地APK文件
     *
     * @param filePath
     *            待安装的APK文件路径
     * @param l
     *            APK在安装过程中的回调接口
     * @return
     */
    public static boolean installApkFile(Context context, String packageName, String filePath, InstallListener l) {
        return startInstall(context, packageName, "file://" + filePath, l);
    }

    /**
     * 安装assets目录中内置的APK文件。 1、如果该APK尚未安装，直接安装。
     * 2、如果该APK已安装，对比本地APK与内置APK的修改时间：若内置的APK较新，安装内置的APK；否则不影响。
     * 
     * @param context
     * @param packageName
     * @param sourcePath
     *            待安装的APK文件在assets中的路径
     * @param l
     *            APK在安装过程中的回调接口
     * @return 1 已开始安装，0 正在安装中，-1 未安装
     */
    public static synchronized int installBuildinApp(Context context, final String packageName,
            final String sourcePath, InstallListener l) {
        // Returns 0 when an install for this package is already pending, 1 when a new one starts,
        // and -1 when none is needed or the service fails to start. The class lock is held across
        // this check and the marking in startInstall, so two concurrent calls here cannot both
        // start the same package.
        if (isInstalling(packageName)) {
            return 0;
        }
        boolean isInstall = false;
        MAPackageInfo packageInfo = MAPackageManager.getInstance(context).getPackageInfo(packageName);
        InputStream localUriStream = null, buildInfoStream = null;
        if (packageInfo != null) {
            File localFile = new File(packageInfo.srcApkPath);
            // An existing, non-empty installed APK is compared with the bundled copy by modify
            // time; a missing or empty file means install.
            if (localFile.exists() && localFile.isFile() && localFile.length() > 0) {
                try {
                    localUriStream = new FileInputStream(localFile);
                    int compareResult = Util.readApkModifyTime(localUriStream).compareTo(
                            Util.readApkModifyTime((buildInfoStream = context.getAssets().open(sourcePath))));
                    // A negative result means the installed APK's time is earlier, so the bundled
                    // copy is newer and gets installed. An equal or later time keeps the installed
                    // one.
                    if (compareResult < 0) {
                        isInstall = true;
                    }
                } catch (Exception e) {
                    if (MegUtils.isDebug()) {
                        e.printStackTrace();
                    }
                } finally {
                    if (localUriStream != null) {
                        try {
                            localUriStream.close();
                        } catch (IOException e) {
                            if (MegUtils.isDebug()) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (buildInfoStream != null) {
                        try {
                            buildInfoStream.close();
                        } catch (IOException e) {
                            if (MegUtils.isDebug()) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                isInstall = true;
            }
        } else {
            isInstall = true;
        }
        if (isInstall) {
            return startInstall(context, packageName, "assets://" + sourcePath, l) ? 1 : -1;
        } else {
            return -1;
        }
    }

    /**
     * 查询指定包名的APK是否正在安装
     *
     * @param packageName
     *            被查询的APK包名
     * @return
     */
    public synchronized static boolean isInstalling(String packageName) {
        return pendingInstalls.contains(packageName);
    }
}
