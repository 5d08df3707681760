package com.baidu.megapp.pm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.megapp.install.ApkInstallerService;
import com.baidu.megapp.install.IInstallCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The installed plugin packages: their records, installing and removing them. Each record is kept
 * in the shared preferences "megapp_packages" under its package name, as a JSON object whose keys
 * are the fields of MAPackageInfo. Installs run in ApkInstallerService, which reports back through
 * ApkInstallerResultService to handleInstallSuccess / handleInstallFailed; the callbacks waiting
 * on a package are called then.
 */
public class MAPackageManager {

    public static final String ACTION_INSTALL = "com.baidu.megapp.action.install";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_SRC_FILE = "install_src_file";
    /** Folder (in assets, and among the app's dirs) that holds plugin APKs, named package + ".apk". */
    public static final String PLUGIN_PATH = "megapp";
    public static final String APK_SUFFIX = ".apk";

    private static final String PREFS = "megapp_packages";

    private static MAPackageManager sInstance;

    private final Context context;
    private final Map<String, List<IInstallCallBack>> callbacks =
            new HashMap<String, List<IInstallCallBack>>();

    private MAPackageManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MAPackageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MAPackageManager(context);
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static MAPackageInfo fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            MAPackageInfo info = new MAPackageInfo();
            info.packageName = obj.optString("packageName", null);
            info.versionCode = obj.optInt("versionCode");
            info.versionName = obj.optString("versionName", null);
            info.processMode = obj.optInt("processMode");
            info.srcApkPath = obj.optString("srcApkPath", null);
            info.exportedPkg = obj.optString("exportedPkg", null);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String toJson(MAPackageInfo info) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("packageName", info.packageName);
            obj.put("versionCode", info.versionCode);
            obj.put("versionName", info.versionName);
            obj.put("processMode", info.processMode);
            obj.put("srcApkPath", info.srcApkPath);
            obj.put("exportedPkg", info.exportedPkg);
        } catch (JSONException e) {
            // keys are plain strings: never thrown
        }
        return obj.toString();
    }

    /** The record of an installed package, null when there is none. */
    public MAPackageInfo getPackageInfo(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        String json = prefs().getString(packageName, null);
        return json == null ? null : fromJson(json);
    }

    /** Installed: a record whose APK file is there. */
    public boolean isPackageInstalled(String packageName) {
        MAPackageInfo info = getPackageInfo(packageName);
        return info != null && !TextUtils.isEmpty(info.srcApkPath) && new File(info.srcApkPath).exists();
    }

    public List<MAPackageInfo> getInstalledApps() {
        List<MAPackageInfo> list = new ArrayList<MAPackageInfo>();
        for (Object value : prefs().getAll().values()) {
            if (value instanceof String) {
                MAPackageInfo info = fromJson((String) value);
                if (info != null) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    /**
     * Name of the permission that guards the loader's broadcasts to the host (plugin load status):
     * the host package's own, so only the host receives them.
     */
    public static String getBroadcastPermission(Context context) {
        return context.getPackageName() + ".permission.MEGAPP_BROADCAST";
    }

    /**
     * Makes a package ready to load: an installed package is reported installed at once; while an
     * install of it runs, the callback waits for that install; otherwise the APK the app carries
     * for it is installed (reported failed when there is none).
     */
    public void packageAction(String packageName, IInstallCallBack callback) {
        if (isPackageInstalled(packageName)) {
            if (callback != null) {
                callback.onPacakgeInstalled(packageName);
            }
            return;
        }
        synchronized (callbacks) {
            List<IInstallCallBack> waiting = callbacks.get(packageName);
            if (waiting != null) {
                if (callback != null) {
                    waiting.add(callback);
                }
                return;
            }
            callbacks.put(packageName, new ArrayList<IInstallCallBack>());
        }
        installBuildinApk(packageName, callback);
    }

    /** Installs the APK that the app carries in assets/megapp/package.apk. */
    public void installBuildinApk(String packageName, IInstallCallBack callback) {
        String assetPath = PLUGIN_PATH + "/" + packageName + APK_SUFFIX;
        boolean exists;
        try {
            InputStream is = context.getAssets().open(assetPath);
            is.close();
            exists = true;
        } catch (IOException e) {
            exists = false;
        }
        if (!exists) {
            if (callback != null) {
                callback.onPackageInstallFail(packageName, "no_buildin_apk", assetPath);
            }
            handleInstallFailed(packageName, "no_buildin_apk", assetPath);
            return;
        }
        startInstall(packageName, "assets://" + assetPath, callback);
    }

    /** Installs the APK file at filePath. */
    public void installApkFile(String packageName, String filePath, IInstallCallBack callback) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            if (callback != null) {
                callback.onPackageInstallFail(packageName, "no_file", filePath);
            }
            return;
        }
        startInstall(packageName, "file://" + filePath, callback);
    }

    private void startInstall(String packageName, String src, IInstallCallBack callback) {
        synchronized (callbacks) {
            List<IInstallCallBack> list = callbacks.get(packageName);
            if (list == null) {
                list = new ArrayList<IInstallCallBack>();
                callbacks.put(packageName, list);
            }
            if (callback != null) {
                list.add(callback);
            }
        }
        Intent intent = new Intent(ACTION_INSTALL);
        intent.setClass(context, ApkInstallerService.class);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(EXTRA_SRC_FILE, src);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            handleInstallFailed(packageName, src, String.valueOf(e));
        }
    }

    private List<IInstallCallBack> takeCallbacks(String packageName) {
        synchronized (callbacks) {
            List<IInstallCallBack> list = callbacks.remove(packageName);
            return list == null ? new ArrayList<IInstallCallBack>() : list;
        }
    }

    /** Where the installer puts the APK of a package. */
    public File getInstallFile(String packageName) {
        return new File(context.getDir(PLUGIN_PATH, Context.MODE_PRIVATE), packageName + APK_SUFFIX);
    }

    /**
     * The installer put the package's APK in place: records it (version as "code" or
     * "code:name") and tells the callbacks waiting on it.
     */
    public void handleInstallSuccess(Context ctx, String pkgName, String label, int uid, String ownerId,
                                     String version, String module) {
        MAPackageInfo info = getPackageInfo(pkgName);
        if (info == null) {
            info = new MAPackageInfo();
        }
        info.packageName = pkgName;
        info.srcApkPath = getInstallFile(pkgName).getAbsolutePath();
        if (!TextUtils.isEmpty(version)) {
            int colon = version.indexOf(':');
            String code = colon < 0 ? version : version.substring(0, colon);
            try {
                info.versionCode = Integer.parseInt(code.trim());
            } catch (NumberFormatException e) {
                info.versionCode = 0;
            }
            info.versionName = colon < 0 ? version : version.substring(colon + 1);
        }
        prefs().edit().putString(pkgName, toJson(info)).commit();
        for (IInstallCallBack callback : takeCallbacks(pkgName)) {
            callback.onPacakgeInstalled(pkgName);
        }
    }

    public void handleInstallFailed(String packageName, String fileName, String exception) {
        for (IInstallCallBack callback : takeCallbacks(packageName)) {
            callback.onPackageInstallFail(packageName, fileName, exception);
        }
    }

    /**
     * Removes an installed package: its APK file and record; the observer hears 1 when it was
     * removed, 2 when there was nothing installed.
     */
    public void deletePackage(String packageName, IPackageDeleteObserver observer) {
        MAPackageInfo info = getPackageInfo(packageName);
        int returnCode = 2;
        if (info != null) {
            if (!TextUtils.isEmpty(info.srcApkPath)) {
                new File(info.srcApkPath).delete();
            }
            deletePackageInfo(packageName);
            returnCode = 1;
        }
        if (observer != null) {
            observer.packageDeleted(packageName, returnCode);
        }
    }

    /** Forgets the record of a package. */
    public void deletePackageInfo(String packageName) {
        prefs().edit().remove(packageName).commit();
    }
}
