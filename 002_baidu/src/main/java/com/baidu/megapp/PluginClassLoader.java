package com.baidu.megapp;

/**
 * Class loader of a loaded plugin APK (its dex, data and native library folders).
 */
public class PluginClassLoader {
}
