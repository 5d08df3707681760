package com.baidu.megapp.api;

/**
 * Told when a plugin has been loaded.
 */
public interface INewTargetLoadedCallBack {

    void onTargetLoaded(String packageName);
}
