package com.baidu.searchbox.aps.center.install.util;

/**
 * Checks downloaded plugin files (MD5) and builds an APK from a patch.
 */
public class PluginFileVerifier {
}
