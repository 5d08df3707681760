package com.baidu.megapp.proxy.activity;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class RootActivityExt extends com.baidu.megapp.proxy.activity.RootActivity {
}
