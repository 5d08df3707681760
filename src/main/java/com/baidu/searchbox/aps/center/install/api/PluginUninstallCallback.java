/*
 * Callback for an uninstall outcome, reported with the plugin name and one of two result codes.
 */
package com.baidu.searchbox.aps.center.install.api;

/**
 * 卸载回调接口
 */
public interface PluginUninstallCallback {
    // 卸载成功
    int RESULT_CODE_SUCCESS = 1;
    // 卸载失败
    int RESULT_CODE_FAIL = 2;

    void onResult(String name, int resultCode);
}
