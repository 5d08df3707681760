package com.baidu.hi.entity;

import android.graphics.drawable.Drawable;

/**
 * One cell of the expression grid: a built-in face, a custom face or the add/delete key.
 */
public class ExpressItem extends CustomEmotion {

    public Drawable drawable;

    public boolean hasPath;

    public boolean isCached;

    public String path;
}
