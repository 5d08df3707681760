package com.baidu.megapp.install;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class ApkInstallerService extends android.app.IntentService {
}
