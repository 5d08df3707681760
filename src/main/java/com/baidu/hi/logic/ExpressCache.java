package com.baidu.hi.logic;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.baidu.hi.entity.ExpressItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The expressions that the expression panel shows: the user's own faces, the items of each
 * downloaded group by group id, and the drawables already loaded by resource id.
 */
public class ExpressCache {

    public static final List<ExpressItem> customFaces = new CopyOnWriteArrayList<>();

    public static final SparseArray<List<ExpressItem>> groupItems = new SparseArray<>();

    public static final SparseArray<Drawable> drawableCache = new SparseArray<>();

    public static void clear() {
        customFaces.clear();
        groupItems.clear();
        drawableCache.clear();
    }
}
