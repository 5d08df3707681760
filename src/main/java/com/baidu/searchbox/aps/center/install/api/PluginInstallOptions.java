/*
 * Holds per-call settings for installing a plugin: install, download, pause, resume and cancel
 * behaviour, plus a delay and a minimum dependence version, each starting from the default shown
 * beside it.
 */
package com.baidu.searchbox.aps.center.install.api;

import com.baidu.searchbox.aps.center.install.type.CancelType;
import com.baidu.searchbox.aps.center.install.type.DownloadType;
import com.baidu.searchbox.aps.center.install.type.InstallType;
import com.baidu.searchbox.aps.center.install.type.PauseType;
import com.baidu.searchbox.aps.center.install.type.ResumeType;

/**
 * 安装配置类，可对插件的安装，下载，暂停，继续，取消等行为和参数进行配置
 */
public class PluginInstallOptions {
    // 安装配置 默认静默安装
    public InstallType installType = InstallType.SILENT_INSTALL_PLUGIN;
    // 下载配置 默认增量更新
    public DownloadType downloadType = DownloadType.PATCH_DOWNLOAD_PLUGIN;
    // 下载时的，暂停行为 默认为自动暂停
    public PauseType pauseType = PauseType.AUTO_PAUSE_PLUGIN;
    // 下载时的，继续行为 默认为自动继续
    public ResumeType resumeType = ResumeType.AUTO_RESUME_PLUGIN;
    // 下载时的，取消行为 默认为自动取消
    public CancelType cancelType = CancelType.AUTO_CANCEL_PLUGIN;
    // 延迟时间（毫秒），默认 -1
    public long delayMillis = -1L;
    // Version that a dependence being installed must have at least; -1 when there is none
    public long requiredVersion = -1L;

    public PluginInstallOptions() {
    }

    /**
     * Copies all seven fields, so a caller can adjust the copy without altering the source; a null
     * argument throws NullPointerException.
     */
    public PluginInstallOptions(PluginInstallOptions options) {
        this.installType = options.installType;
        this.downloadType = options.downloadType;
        this.pauseType = options.pauseType;
        this.resumeType = options.resumeType;
        this.cancelType = options.cancelType;
        // The -1 that marks delay and required version as unset is copied as is.
        this.delayMillis = options.delayMillis;
        this.requiredVersion = options.requiredVersion;
    }

}
