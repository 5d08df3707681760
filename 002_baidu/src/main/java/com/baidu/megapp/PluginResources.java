package com.baidu.megapp;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginResources extends android.content.res.Resources {
    public PluginResources(android.content.res.AssetManager assets, android.util.DisplayMetrics metrics,
                           android.content.res.Configuration config, android.content.res.Resources hostResources) {
        super(assets, metrics, config);
    }
}
