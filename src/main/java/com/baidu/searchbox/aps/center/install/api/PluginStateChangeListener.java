/*
 * Base class for outside listeners of plugin state changes and download progress; subclasses
 * supply both callbacks and choose at construction whether they are hidden, which defaults to
 * true.
 */
package com.baidu.searchbox.aps.center.install.api;

/**
 * 提供给外部监听插件状态变化的接口
 */
public abstract class PluginStateChangeListener {
    public PluginStateChangeListener() {
        // 默认隐藏
        this(true);
    }

    public PluginStateChangeListener(boolean isHide) {
        this.mIsHide = isHide;
    }

    public abstract void onStateChanged(String name, int state);

    public abstract void onDownloadUpdate(String name, PluginInstallManager.DownloadProgressData progressData);

    /**
     * 是否隐藏
     */
    private boolean mIsHide;

    /**
     * @return True to hide.
     */
    public boolean isHide() {
        return mIsHide;
    }
}
