package com.baidu.megapp;

import android.content.Context;

import java.util.List;

import dalvik.system.DexClassLoader;

/**
 * Class loader of a loaded plugin APK (its dex, data and native library folders). Its parent is
 * the host's class loader, so the plugin sees the host's classes (the container's base classes
 * among them) and a class is asked of the host first. A class that neither the host nor the
 * plugin APK holds is looked for in the plugins that this plugin names as exported abilities,
 * when they are loaded.
 */
public class PluginClassLoader extends DexClassLoader {

    private final ClassLoader hostClassLoader;
    private final boolean injected;
    private final List<String> exportedAbilities;

    /**
     * @param apkPath           the plugin APK
     * @param optimizedDir      folder for the optimized dex
     * @param libDir            the plugin's native library folder
     * @param needInject        the APK is also put on the host's class loader, so the host's loader
     *                          is the one that defines the plugin's classes
     * @param exportedAbilities package names of the plugins whose classes this plugin may use, or
     *                          null
     */
    public PluginClassLoader(String apkPath, String optimizedDir, String libDir, Context hostContext,
                             boolean needInject, List<String> exportedAbilities) {
        super(apkPath, optimizedDir, libDir, hostContext.getClassLoader());
        this.hostClassLoader = hostContext.getClassLoader();
        this.injected = needInject;
        this.exportedAbilities = exportedAbilities;
    }

    /**
     * The loader that holds the plugin's classes: the host's when the APK was injected into it,
     * this one otherwise.
     */
    public ClassLoader getLoader() {
        return injected ? hostClassLoader : this;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            if (exportedAbilities != null) {
                for (String packageName : exportedAbilities) {
                    if (ProxyEnvironment.isLoaded(packageName)) {
                        PluginClassLoader other = ProxyEnvironment.getEnvironment(packageName).getApsClassLoader();
                        if (other != null && other != this) {
                            try {
                                return other.findOwnClass(name);
                            } catch (ClassNotFoundException ignored) {
                                // not in that plugin either
                            }
                        }
                    }
                }
            }
            throw e;
        }
    }

    /** A class of this plugin's own APK only, without asking other plugins. */
    private Class<?> findOwnClass(String name) throws ClassNotFoundException {
        Class<?> loaded = findLoadedClass(name);
        return loaded != null ? loaded : super.findClass(name);
    }
}
