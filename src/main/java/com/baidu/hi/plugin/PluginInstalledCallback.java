package com.baidu.hi.plugin;

/**
 * Told when a plugin that a call was waiting for has been installed, so the caller can go on.
 */
public interface PluginInstalledCallback {

    void installedSuccess();
}
