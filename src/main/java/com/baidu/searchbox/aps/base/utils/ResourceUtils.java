/*
 * Resolves host app resources by name with Resources.getIdentifier, using PluginManager's
 * application context and its package name. Typed wrappers map a Type constant to a resource type
 * string. The color and drawable getters resolve the id and then load the value. An unknown name
 * resolves to 0, and the value loaders pass that 0 on to Resources, which throws
 * Resources.NotFoundException.
 */
package com.baidu.searchbox.aps.base.utils;

import android.graphics.drawable.Drawable;

import com.baidu.searchbox.aps.base.PluginManager;

/**
 * 获取宿主资源的工具类。
 */
public class ResourceUtils {

    public static enum Type {
        LAYOUT,
        ID,
        STRING,
        COLOR,
        DRAWABLE,
        DIMEN;
    }


    /**
     * Each enum constant maps to its lowercase resource type name, for example DIMEN to "dimen";
     * id starts at 0 as the not-found value.
     */
    private static int getHostId(String name, Type type) {
        int id = 0;

        switch (type) {
            case LAYOUT:
                id = getHostId(name, "layout");
                break;
            case STRING:
                id = getHostId(name, "string");
                break;
            case ID:
                id = getHostId(name, "id");
                break;
            case COLOR:
                id = getHostId(name, "color");
                break;
            case DRAWABLE:
                id = getHostId(name, "drawable");
                break;
            case DIMEN:
                id = getHostId(name, "dimen");
                break;
        }

        return id;
    }

    /**
     * Always searches the host application's package, not any plugin package.
     */
    private static int getHostId(String name, String type) {
        return PluginManager.getAppContext().getResources().getIdentifier(name, type, PluginManager.getAppContext().getPackageName());
    }

    public static int getHostLayoutId(String name) {
        return getHostId(name, Type.LAYOUT);
    }

    public static int getHostStringId(String name) {
        return getHostId(name, Type.STRING);
    }

    /**
     * Resolves entries of type "id", such as view ids used with findViewById.
     */
    public static int getHostIdId(String name) {
        return getHostId(name, Type.ID);
    }

    public static int getHostColorId(String name) {
        return getHostId(name, Type.COLOR);
    }

    public static int getHostDrawableId(String name) {
        return getHostId(name, Type.DRAWABLE);
    }

    public static int getHostDimenId(String name) {
        return getHostId(name, Type.DIMEN);
    }

    public static int getHostColor(String name) {
        // The name is resolved on every call; the int overload skips the lookup when the id is
        // already known.
        return PluginManager.getAppContext().getResources().getColor(getHostColorId(name));
    }

    public static int getHostColor(int id) {
        return PluginManager.getAppContext().getResources().getColor(id);
    }

    public static Drawable getHostDrawable(String name) {
        // Resolves the drawable id by name, then loads it from the host resources.
        return PluginManager.getAppContext().getResources().getDrawable(getHostDrawableId(name));
    }

    public static Drawable getHostDrawable(int id) {
        return PluginManager.getAppContext().getResources().getDrawable(id);
    }
}
