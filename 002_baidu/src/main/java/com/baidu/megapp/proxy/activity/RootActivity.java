package com.baidu.megapp.proxy.activity;

/**
 * Host activity that starts a plugin's launch activity.
 */
public class RootActivity extends com.baidu.megapp.proxy.activity.ActivityProxy {
}
