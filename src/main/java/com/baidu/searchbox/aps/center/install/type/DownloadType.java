/*
 * Enumerates download kinds: full package, incremental patch, or retry after failure.
 */
package com.baidu.searchbox.aps.center.install.type;

public enum DownloadType {
    // 全量下载
    FULL_DOWNLOAD_PLUGIN,
    // 增量下载
    PATCH_DOWNLOAD_PLUGIN,
    // 下载失败，重试
    RETRY_DOWNLOAD_PLUGIN
}
