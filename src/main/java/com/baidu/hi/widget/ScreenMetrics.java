/*
 * Caches the screen density and pixel size in static fields, read once from an activity's default
 * display.
 */
package com.baidu.hi.widget;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕相关信息
 */
public class ScreenMetrics {

    private static float screenDensity = 0;

    private static int screenHeight = 0;

    private static int screenWidth = 0;

    public static int displayFlag = 0;

    /**
     * 尚未读取时读取屏幕密度与尺寸
     *
     * @param activity 当前activity
     */
    public static void loadDisplayMetrics(Activity activity) {
        // A zero in any field counts as unread, so the display is queried again until all three
        // are non-zero.
        if (screenDensity == 0f || screenWidth == 0 || screenHeight == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenDensity = dm.density;
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;
        }
    }
}
