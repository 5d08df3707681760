package com.baidu.megapp.proxy.activity;

/**
 * Host activity that runs a plugin's activity.
 */
public class ActivityProxy extends android.app.Activity implements com.baidu.megapp.adapter.ActivityProxyAdapter {
}
