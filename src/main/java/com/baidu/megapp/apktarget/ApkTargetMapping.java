/*
 * Parses an APK archive once, at construction, through PackageManager.getPackageArchiveInfo. It
 * caches the package name, application class, activities and services keyed by class name,
 * providers, permissions and version in fields that the getters return. A failed parse only clears
 * the valid flag. getPackageInfo2 can re-read the archive with more flags by running the same
 * parse again. The first parse takes dataDir from the archive, while later re-reads write the
 * value set through setDataDir back into the new data.
 */
package com.baidu.megapp.apktarget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.megapp.pm.MAPackageInfo;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.megapp.util.MegUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApkTargetMapping implements ApkTargetInfo {
    private PackageInfo packageInfo;
    private final Context context;
    private final File apkFile;
    private String packageName;
    private String applicationClassName;
    private int flags;
    private HashMap<String, ActivityInfo> activityMap = new HashMap<String, ActivityInfo>();
    private HashMap<String, ServiceInfo> serviceMap = new HashMap<String, ServiceInfo>();
    private List<ProviderInfo> providerList = new ArrayList<ProviderInfo>();
    private PermissionInfo[] permissions;
    private int versionCode;
    private String versionName;
    private String mainActivityName;
    private String dataDir;
    private Bundle metaData;
    /**
     * Stays true unless the first parse fails; the getters still run afterwards and return
     * whatever fields were filled, often null.
     */
    private boolean valid = true;

    public ApkTargetMapping(Context context, File srcApkFile) {
        this.context = context;
        this.apkFile = srcApkFile;
        loadPackage();
    }

    /**
     * Copies fields out of packageInfo and returns true, or returns false when packageInfo or its
     * applicationInfo is null; in the second case packageName is already set. firstTime marks the
     * constructor's parse, where dataDir is read from the archive rather than written into it.
     */
    private boolean parsePackageInfo(PackageInfo packageInfo, boolean firstTime) {
        boolean result = false;
        if (packageInfo == null) {
            return result;
        } else {
            packageName = packageInfo.packageName;
            if (packageInfo.applicationInfo == null) {
                return result;
            } else {
                applicationClassName = packageInfo.applicationInfo.className;
                if (packageInfo.activities != null) {
                    ActivityInfo[] ais = packageInfo.activities;
                    // The first entry of the activities array is taken as the main activity, and
                    // its metadata becomes what getMetaData returns.
                    if (ais.length > 0 && ais[0] != null) {
                        mainActivityName = ais[0].name;
                        metaData = ais[0].metaData;
                    }
                    // Entries are keyed by class name, so a re-parse overwrites earlier entries
                    // instead of duplicating them.
                    for (ActivityInfo ai : ais) {
                        if (ai != null) {
                            activityMap.put(ai.name, ai);
                        }
                    }
                }
                if (packageInfo.services != null) {
                    for (ServiceInfo ai : packageInfo.services) {
                        if (ai != null) {
                            serviceMap.put(ai.name, ai);
                        }
                    }
                }
                if (packageInfo.providers != null) {
                    // Cleared first because a re-parse from getPackageInfo2 would otherwise append
                    // the same providers a second time.
                    providerList.clear();
                    for (ProviderInfo pi : packageInfo.providers) {
                        providerList.add(pi);
                    }
                }
                permissions = packageInfo.permissions;
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
                this.packageInfo = packageInfo;
                this.packageInfo.applicationInfo = packageInfo.applicationInfo;
                // publicSourceDir is set to this APK's absolute path, so the PackageInfo handed
                // out by getPackageInfo2 carries the archive location.
                this.packageInfo.applicationInfo.publicSourceDir = apkFile.getAbsolutePath();
                // On a re-parse the fresh applicationInfo receives the stored dataDir, so a
                // directory set through setDataDir survives getPackageInfo2 re-reads.
                if (firstTime) {
                    dataDir = packageInfo.applicationInfo.dataDir;
                } else {
                    this.packageInfo.applicationInfo.dataDir = dataDir;
                }
                result = true;
                return result;
            }
        }
    }

    private void loadPackage() {
        // These flags decide which arrays the archive parse fills; getPackageInfo2 compares later
        // requests against them.
        flags = PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA
                | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_CONFIGURATIONS;
        if (!parsePackageInfo(context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), flags),
                true)) {
            valid = false;
        }
    }

    public int getActivityTheme(String className) {
        // Falls back to the platform android.R.style.Theme when className is null, is not among
        // the parsed activities, or the activity declares no theme (resource id 0).
        int themeResId = android.R.style.Theme;
        if (className == null) {
            return themeResId;
        }
        ActivityInfo ai = activityMap.get(className);
        if (ai != null && ai.getThemeResource() != 0) {
            themeResId = ai.getThemeResource();
        }
        return themeResId;
    }

    @Override
    public PackageInfo getPackageInfo2(int newFlags) {
        // Re-reads only when newFlags adds a bit that flags lacks. For example, the current flags
        // plus GET_SIGNATURES pass both tests, while a subset of the current flags leaves the OR
        // equal to flags and skips the re-read. flags grows only after a successful parse.
        if ((flags ^ newFlags) > 0 && (flags | newFlags) > flags) {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(),
                    flags | newFlags);
            if (packageInfo != null && parsePackageInfo(packageInfo, false)) {
                flags |= newFlags;
            }
        }

        // Returns the field, not the block-local variable. After a successful re-read it is the
        // new PackageInfo; otherwise it is the one already held, which is null if the first parse
        // got nothing.
        return packageInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public ActivityInfo getActivityInfo(String activityClassName) {
        if (activityClassName == null)
            return null;
        else
            return activityMap.get(activityClassName);
    }

    public String getApplicationClassName() {
        return applicationClassName;
    }

    public ServiceInfo getServiceInfo(String serviceClassName) {
        if (serviceClassName == null)
            return null;
        else
            return serviceMap.get(serviceClassName);
    }

    public String getMainActivityName() {
        return mainActivityName;
    }

    /**
     * Returns the list object itself, which a re-parse clears and refills in place.
     */
    public List<ProviderInfo> getProviders() {
        return providerList;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
        // Also written into the held applicationInfo at once; the field copy is what a later
        // re-parse writes back.
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            packageInfo.applicationInfo.dataDir = dataDir;
        }
    }

    public Bundle getMetaData() {
        return metaData;
    }

    @Override
    public int getMainActivityTheme() {
        // mainActivityName is null when the archive listed no activities, which yields the default
        // theme.
        return getActivityTheme(mainActivityName);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public List<String> getExportedAbilities() {
        List<String> packagesList = null;

        // Exported names come from the installed-package record in MAPackageManager, not from this
        // archive.
        MAPackageInfo packageInfo = MAPackageManager.getInstance(context).getPackageInfo(getPackageName());
        if (packageInfo != null && !TextUtils.isEmpty(packageInfo.exportedPkg)) {
            // exportedPkg holds names separated by '|', and each name is trimmed, so "a | b" gives
            // [a, b]. The result stays null when there is no record or the field is empty.
            String[] packages = packageInfo.exportedPkg.split("\\|");
            packagesList = new ArrayList<String>();
            for (String str : packages) {
                if (MegUtils.isDebug()) {
                    Log.d("ApkTargetMapping", "getExportedAbility: s = " + str.trim());
                }
                packagesList.add(str.trim());
            }
        }

        return packagesList;
    }
}
