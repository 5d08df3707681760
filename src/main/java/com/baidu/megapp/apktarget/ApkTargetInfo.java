/*
 * Describes the read-only view of a plugin APK's manifest data: package and application names,
 * activities and services looked up by class name, providers, themes and metadata. isValid tells
 * whether the data could be read, and setDataDir is the single setter.
 */
package com.baidu.megapp.apktarget;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.List;

public interface ApkTargetInfo {

    public boolean isValid();

    public int getMainActivityTheme();

    public int getActivityTheme(String className);

    public PackageInfo getPackageInfo2(int newFlags);

    public String getPackageName();

    public ActivityInfo getActivityInfo(String activityClassName);

    public String getApplicationClassName();

    public ServiceInfo getServiceInfo(String serviceClassName);

    public String getMainActivityName();

    public List<ProviderInfo> getProviders();

    public void setDataDir(String dataDir);

    public Bundle getMetaData();

    /**
     * 获取当前能够启动的包名（外部可用小app）
     *
     * @return 能够启动的包名列表
     */
    List<String> getExportedAbilities();

}
