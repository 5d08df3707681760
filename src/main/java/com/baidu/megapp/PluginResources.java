package com.baidu.megapp;

/**
 * Resources of a loaded plugin: the plugin's assets with the host's display and configuration.
 */
public class PluginResources extends android.content.res.Resources {
    public PluginResources(android.content.res.AssetManager assets, android.util.DisplayMetrics metrics,
                           android.content.res.Configuration config, android.content.res.Resources hostResources) {
        super(assets, metrics, config);
    }
}
