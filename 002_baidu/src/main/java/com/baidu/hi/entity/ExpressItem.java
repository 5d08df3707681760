package com.baidu.hi.entity;

import android.graphics.drawable.Drawable;

/**
 * One cell of the expression grid: a built-in face, a custom face or the add/delete key.
 */
public class ExpressItem {

    /** 1 face, 3 function key */
    public int displayType;

    public Drawable drawable;

    public int drawableId;

    public boolean hasPath;

    public boolean isBuiltIn;

    public boolean isCached;

    public boolean isCustomFace;

    public String name;

    public String path;
}
