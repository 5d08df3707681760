package com.baidu.hi.hpOfficeScreen.auth;

import android.content.Context;

public class DisplayUtil {

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
