/*
 * Plain holder pairing a Bitmap with its width and height, defaulting to null and zero.
 */
package com.baidu.hi.utils;

import android.graphics.Bitmap;

public class BitmapInfo {
    public Bitmap bitmap = null;
    public int image_width = 0;
    public int image_height = 0;
}
