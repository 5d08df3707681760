/*
 * Clears LayoutInflater's static cache of view constructors for four drawee view class names, so
 * the inflater finds no cached constructor for them.
 */
package com.baidu.megapp.packing;

import android.view.LayoutInflater;
import android.view.View;

import com.baidu.megapp.packing.reflect.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class FrescoViewRegistrar {
    private static HashMap<String, Constructor<? extends View>> constructorMap;
    private static ArrayList<String> viewClassNames = new ArrayList();

    static {
        viewClassNames.add("com.facebook.drawee.view.DraweeView");
        viewClassNames.add("com.facebook.drawee.view.GenericDraweeView");
        viewClassNames.add("com.facebook.drawee.view.SimpleDraweeView");
        viewClassNames.add("com.facebook.drawee.view.ZoomableDraweeView");

        try {
            // Reads the private static sConstructorMap by reflection. Any failure is swallowed and
            // leaves constructorMap null, which turns nullifyConstructors into a no-op.
            constructorMap = (HashMap<String, Constructor<? extends View>>) ReflectionHelper.forClass(LayoutInflater.class)
                    .readField("sConstructorMap");
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Clears LayoutInflater's cached constructors for the listed view classes.
     */
    public static void nullifyConstructors() {
        if (constructorMap != null) {
            for (String className : viewClassNames) {
                // Stores null rather than removing the key; either way, a lookup by this name
                // finds no cached constructor.
                constructorMap.put(className, null);
            }
        }
    }
}
