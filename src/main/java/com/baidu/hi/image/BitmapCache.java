/*
 * Stores bitmaps in a static map by digest string, each under a WeakReference, so the map alone
 * keeps none of them alive.
 */
package com.baidu.hi.image;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BitmapCache {

    private static final HashMap<String, WeakReference<Bitmap>> cache = new HashMap<String, WeakReference<Bitmap>>();

    public static void put(Bitmap bi, String md5) {
        WeakReference<Bitmap> bit = new WeakReference<Bitmap>(bi);
        cache.put(md5, bit);
    }
}
