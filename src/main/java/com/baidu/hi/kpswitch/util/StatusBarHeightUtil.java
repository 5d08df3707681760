package com.baidu.hi.kpswitch.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * The height of the system status bar, as the system's own resources give it.
 */
public final class StatusBarHeightUtil {

    private StatusBarHeightUtil() {
    }

    /**
     * @return the status bar's height in px, or 0 when the system names none
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
