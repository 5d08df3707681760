package com.baidu.searchbox.aps.net.callback;

/**
 * Holds the host's network data callback for plugin requests.
 */
public class NetCallbackManager {
}
