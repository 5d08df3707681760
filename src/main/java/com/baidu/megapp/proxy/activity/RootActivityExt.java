package com.baidu.megapp.proxy.activity;

/**
 * Host activity that starts a plugin's launch activity in the plugin process.
 */
public class RootActivityExt extends com.baidu.megapp.proxy.activity.RootActivity {
}
