/*
 * Converts dp to pixels by multiplying by the display density: 8 dp at density 2.0 gives 16 px.
 */
package com.baidu.hi.widget.list.util;

import android.content.Context;

public class DensityUtil {

    public static float dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }
}
