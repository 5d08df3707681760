package com.baidu.searchbox.aps.net.callback;

/**
 * Holds the host's hot-fix callback.
 */
public class HotfixCallbackManager {
}
