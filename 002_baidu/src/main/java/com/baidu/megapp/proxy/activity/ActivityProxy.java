package com.baidu.megapp.proxy.activity;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class ActivityProxy extends android.app.Activity implements com.baidu.megapp.adapter.ActivityProxyAdapter {
}
