package com.baidu.searchbox.aps.net.callback;

/**
 * The host's handling of hot-fix patches of plugins.
 */
public interface HotfixCallback {
}
