package com.baidu.megapp.proxy.activity;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class RootActivity extends com.baidu.megapp.proxy.activity.ActivityProxy {
}
