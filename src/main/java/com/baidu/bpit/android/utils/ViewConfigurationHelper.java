package com.baidu.bpit.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen-size helpers for layouts that hold a phone-like width on tablets.
 */
public class ViewConfigurationHelper {

    /**
     * Width, in dp, that content keeps on a tablet.
     */
    private static final int STANDARD_WIDTH_DP = 360;

    /**
     * True for large and extra-large screens.
     */
    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The standard content width converted to pixels of this screen, never wider than the screen.
     */
    public static int getStandardWidthInPx(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STANDARD_WIDTH_DP, metrics);
        return metrics.widthPixels > 0 ? Math.min(width, metrics.widthPixels) : width;
    }
}
