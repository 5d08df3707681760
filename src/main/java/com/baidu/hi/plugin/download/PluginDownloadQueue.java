/*
 * Tracks downloads in progress in a synchronized map keyed by package name, with a
 * PluginDownloadInfo as each value. queueDownload refuses a second entry for a package already
 * present, so its result tells callers whether a download is already running. The remove methods
 * free a key once its download ends.
 */
package com.baidu.hi.plugin.download;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 中心更新下载的任务队列，管理所有正在下载的插件
 */
public class PluginDownloadQueue {
    private Map<String, Object> mActiveJobs;

    public PluginDownloadQueue() {
        // 使用线程安全的Map
        mActiveJobs = Collections.synchronizedMap(new HashMap<String, Object>());
    }

    /**
     * Returns the live map itself, not a copy. Callers that iterate it must synchronize on it, as
     * Collections.synchronizedMap requires.
     */
    public Map<String, Object> getActivedDownloads() {
        return mActiveJobs;
    }

    public PluginDownloadInfo getActivedDownloadInfo(String id) {
        // An unknown id gives null. A value of another type put through the returned map makes
        // this cast throw.
        return (PluginDownloadInfo) mActiveJobs.get(id);
    }
    /**
     * 将下载信息加入到更新中心中去
     *
     * @param downloadInfo 下载信息
     * @return 是否加入成功  true 表示加入成功, false表示下载队列中已存在该downloadInfo
     */
    public boolean queueDownload(PluginDownloadInfo downloadInfo) {
        // The synchronized map uses itself as its mutex, so holding it here makes the check and
        // the put one step. Two threads therefore cannot both queue the same package.
        synchronized (mActiveJobs) {
            if (!mActiveJobs.containsKey(downloadInfo.getPackageName())) {
                mActiveJobs.put(downloadInfo.getPackageName(), downloadInfo);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 将下载信息从队列中删除
     *
     * @param downloadInfo 下载信息
     */
    public void removeDownloadInfo(PluginDownloadInfo downloadInfo) {
        mActiveJobs.remove(downloadInfo.getPackageName());
    }

    public void removeDownload(String id) {
        mActiveJobs.remove(id);
    }

    public void removeAllDownload() {
        mActiveJobs.clear();
    }
}
