package com.baidu.searchbox.aps.center.callback;

/**
 * The host's say when a plugin could not be opened; true when the host has handled it.
 */
public interface TargetActivatorCallback {

    boolean onHandleOpenFailed(String message, Object[] extraInfo);
}
