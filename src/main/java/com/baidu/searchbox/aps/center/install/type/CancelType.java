/*
 * Enumerates whether a plugin download was cancelled manually or automatically.
 */
package com.baidu.searchbox.aps.center.install.type;

public enum CancelType {
    // 手动取消下载类型
    MANUAL_CANCEL_PLUGIN,
    // 自动取消下载类型
    AUTO_CANCEL_PLUGIN
}
