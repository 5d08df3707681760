/*
 * Mutable per-plugin record of an install task: a cancel flag, the chosen auto-cancel,
 * auto-resume, auto-pause, patch-download and silent-install policies, a retry count, a priority
 * and two status flags. reset puts most of these back to their field defaults and clears a
 * cancellation. Fields are public and no method synchronizes, so concurrent callers must
 * coordinate among themselves.
 */
package com.baidu.searchbox.aps.center.install.manager;

import com.baidu.searchbox.aps.center.install.type.CancelType;
import com.baidu.searchbox.aps.center.install.type.DownloadType;
import com.baidu.searchbox.aps.center.install.type.InstallType;
import com.baidu.searchbox.aps.center.install.type.PauseType;
import com.baidu.searchbox.aps.center.install.type.ResumeType;

/**
 * 插件安装任务的状态
 */
public class InstallTaskState {
    public long startTime = -1;
    private String pluginName = null;
    private boolean cancelled = false;
    public CancelType autoCancelPolicy = CancelType.AUTO_CANCEL_PLUGIN;
    public ResumeType autoResumePolicy = ResumeType.AUTO_RESUME_PLUGIN;
    public PauseType autoPausePolicy = PauseType.AUTO_PAUSE_PLUGIN;
    public DownloadType patchDownloadPolicy = DownloadType.PATCH_DOWNLOAD_PLUGIN;
    public InstallType silentInstallPolicy = InstallType.SILENT_INSTALL_PLUGIN;
    public int retryCount = 0;
    public int priority = 1;

    public boolean updating = false;
    public boolean locked = false;

    /**
     * 构造方法，初始化插件名
     */
    public InstallTaskState(String namespace) {
        this.pluginName = namespace;
    }
    /**
     * 任务是否取消
     */
    public boolean isCancelled() {
        return cancelled;
    }
    /** The task runs: it was started and not cancelled (a new task is marked cancelled until it starts). */
    public boolean isRunning() {
        // Simply the negation of cancelled. A newly built task counts as running until
        // markCancelled is called, and again after reset.
        return !cancelled;
    }
    /**
     * 任务取消
     */
    public void markCancelled() {
        // Stays set until reset; nothing else clears it.
        this.cancelled = true;
    }
    /**
     * 初始化信息（静默安装策略不重置）
     */
    public void reset() {
        // pluginName is not touched, so the state stays tied to the same plugin.
        this.startTime = -1;
        this.autoCancelPolicy = CancelType.AUTO_CANCEL_PLUGIN;
        this.autoResumePolicy = ResumeType.AUTO_RESUME_PLUGIN;
        this.autoPausePolicy = PauseType.AUTO_PAUSE_PLUGIN;
        this.patchDownloadPolicy = DownloadType.PATCH_DOWNLOAD_PLUGIN;
        this.retryCount = 0;
        this.priority = 1;
        this.updating = false;
        this.locked = false;
        this.cancelled = false;
    }
}
