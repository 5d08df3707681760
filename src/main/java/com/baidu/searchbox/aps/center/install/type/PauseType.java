/*
 * Enumerates whether a plugin download was paused manually or automatically.
 */
package com.baidu.searchbox.aps.center.install.type;

public enum PauseType {
    // 手动暂停类型
    MANUAL_PAUSE_PLUGIN,
    // 自动暂停类型
    AUTO_PAUSE_PLUGIN
}
