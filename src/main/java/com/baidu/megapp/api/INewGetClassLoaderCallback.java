package com.baidu.megapp.api;

/**
 * The class loader of a loaded plugin, or the failure code and null.
 */
public interface INewGetClassLoaderCallback {

    void onGetClassLoaderCallback(int result, ClassLoader classLoader);
}
