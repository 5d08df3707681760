/*
 * Holds two rounded left-to-right gradients: the pressed one, made from darker copies of both
 * colours, then the default one; the empty state set matches everything, so the pressed entry must
 * stay first.
 */
package com.baidu.eap.lib.ui.drawables;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

/**
 * The login button's rounded background: a left-to-right gradient from start to end colour
 * (both null: the default blue), darker while pressed.
 */
public class RoundedButtonDrawable extends StateListDrawable {

    /**
     * Both defaults are equal, so with no colours set the fill is flat; a side left null on its
     * own takes this colour.
     */
    private static final int DEFAULT_START = Color.parseColor("#1975ff");
    private static final int DEFAULT_END = Color.parseColor("#1975ff");
    private static final float RADIUS_DP = 4f;

    public RoundedButtonDrawable(Context context, Integer startColor, Integer endColor) {
        int start = startColor != null ? startColor : DEFAULT_START;
        int end = endColor != null ? endColor : DEFAULT_END;
        // A fixed 4dp radius, converted to pixels for this screen.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RADIUS_DP,
                context.getResources().getDisplayMetrics());
        addState(new int[]{android.R.attr.state_pressed}, gradient(darker(start), darker(end), radius));
        addState(new int[0], gradient(start, end, radius));
    }

    private static GradientDrawable gradient(int start, int end, float radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{start, end});
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Keeps alpha and scales red, green and blue to 80% with integer division: #1975ff becomes
     * #145dcc (25 to 20, 117 to 93, 255 to 204).
     */
    private static int darker(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 8 / 10,
                Color.green(color) * 8 / 10, Color.blue(color) * 8 / 10);
    }
}
