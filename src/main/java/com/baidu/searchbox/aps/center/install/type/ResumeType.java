/*
 * Resume kinds set in install options, following the install's manual flag.
 */
package com.baidu.searchbox.aps.center.install.type;

public enum ResumeType {
    // 自动恢复下载类型
    AUTO_RESUME_PLUGIN,
    // 手动恢复下载类型
    MANUAL_RESUME_PLUGIN
}
