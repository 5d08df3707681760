package com.baidu.megapp;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginClassLoader {
}
