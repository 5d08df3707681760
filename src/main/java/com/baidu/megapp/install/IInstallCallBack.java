package com.baidu.megapp.install;

/**
 * Result of installing a plugin APK.
 */
public interface IInstallCallBack {

    void onPacakgeInstalled(String packageName);

    void onPackageInstallFail(String packageName, String failReason, String extraInfo);
}
