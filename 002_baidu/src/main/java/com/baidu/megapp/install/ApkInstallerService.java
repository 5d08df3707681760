package com.baidu.megapp.install;

/**
 * Installs a plugin APK in the installer process and reports the result.
 */
public class ApkInstallerService extends android.app.IntentService {
}
