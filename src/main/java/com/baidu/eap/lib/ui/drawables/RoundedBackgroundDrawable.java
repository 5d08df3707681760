/*
 * Holds three rounded GradientDrawable fills sharing one radius, listed disabled, pressed, then
 * default; StateListDrawable uses the first entry whose states match, so this order decides which
 * colour shows.
 */
package com.baidu.eap.lib.ui.drawables;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

/**
 * A rounded button background with a colour for the normal, pressed and disabled states. A null
 * argument keeps the default (blue button, 4dp corners).
 */
public class RoundedBackgroundDrawable extends StateListDrawable {

    private static final int DEFAULT_NORMAL = Color.parseColor("#1975ff");
    private static final int DEFAULT_PRESSED = Color.parseColor("#246edd");
    private static final int DEFAULT_DISABLED = Color.parseColor("#a0a5b3");
    private static final float DEFAULT_RADIUS_DP = 4f;

    public RoundedBackgroundDrawable(Context context, Integer normalColor, Integer pressedColor,
            Integer disabledColor, Float cornerRadiusDp) {
        // The corner radius in pixels: 4dp on a screen of density 2.0 gives 8px.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                cornerRadiusDp != null ? cornerRadiusDp : DEFAULT_RADIUS_DP,
                context.getResources().getDisplayMetrics());
        // Matches whenever enabled is absent; it is listed first so that a disabled button stays
        // grey even while pressed.
        addState(new int[]{-android.R.attr.state_enabled},
                shape(disabledColor != null ? disabledColor : DEFAULT_DISABLED, radius));
        addState(new int[]{android.R.attr.state_pressed},
                shape(pressedColor != null ? pressedColor : DEFAULT_PRESSED, radius));
        // The empty set matches every state, so it has to come last.
        addState(new int[0], shape(normalColor != null ? normalColor : DEFAULT_NORMAL, radius));
    }

    /**
     * Each call makes a new drawable, so no two entries share a fill.
     */
    private static GradientDrawable shape(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
