package com.baidu.megapp.api;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public interface INewTargetLoadedCallBack {
}
