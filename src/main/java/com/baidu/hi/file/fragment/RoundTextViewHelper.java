/*
 * Builds and applies the background and pressed text color of a rounded view from its XML
 * attributes. The constructor reads every attribute once into fields, and nothing reaches the view
 * until refresh() runs, which setCornerRadius also triggers. refresh() either wraps the normal
 * shape in a RippleDrawable or builds a pressed/unpressed StateListDrawable. applyDrawable fills
 * the two reused GradientDrawables in place. Integer.MAX_VALUE marks a pressed color as unset, and
 * each unset pressed color falls back to its normal color.
 */
package com.baidu.hi.file.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;

/**
 * 
 * <b>功能描述:</b> RoundTextview 助手类
 *
 */
@SuppressLint("NewApi")
public class RoundTextViewHelper {
    private int backgroundColor;
    /** Integer.MAX_VALUE 表示未设置 */
    private int pressedBackgroundColor;
    private int cornerRadius;
    private int strokeWidth;
    private int strokeColor;
    /** Integer.MAX_VALUE 表示未设置 */
    private int pressedStrokeColor;
    private boolean bold;
    private boolean italic;
    private int topLeftRadius;
    private int bottomLeftRadius;
    private int bottomRightRadius;
    private int topRightRadius;
    private boolean rippleEnabled;
    /** Integer.MAX_VALUE 表示未设置 */
    private int pressedTextColor;
    private final GradientDrawable normalDrawable = new GradientDrawable();
    private final GradientDrawable pressedDrawable = new GradientDrawable();
    private final float[] cornerRadii = new float[8];
    private final View view;
    private final Context context;

    public RoundTextViewHelper(View view, Context context, AttributeSet attrs) {
        this.view = view;
        this.context = context;
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Each value is read by its fixed index within the RoundTextView styleable array, and the
        // TypedArray must be recycled once all reads are done. Ripple is enabled unless the
        // attribute turns it off.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundTextView);

        backgroundColor = ta.getColor(0, 0);
        pressedBackgroundColor = ta.getColor(1, Integer.MAX_VALUE);
        cornerRadius = ta.getDimensionPixelSize(2, 0);
        strokeWidth = ta.getDimensionPixelSize(12, 0);
        strokeColor = ta.getColor(10, 0);
        pressedStrokeColor = ta.getColor(11, Integer.MAX_VALUE);
        pressedTextColor = ta.getColor(13, Integer.MAX_VALUE);
        bold = ta.getBoolean(7, false);
        italic = ta.getBoolean(9, false);
        topLeftRadius = ta.getDimensionPixelSize(5, 0);
        topRightRadius = ta.getDimensionPixelSize(6, 0);
        bottomLeftRadius = ta.getDimensionPixelSize(3, 0);
        bottomRightRadius = ta.getDimensionPixelSize(4, 0);
        rippleEnabled = ta.getBoolean(8, true);

        ta.recycle();
    }

    /**
     * Takes dp and stores pixels, e.g. 4dp at density 3.0 gives 12.5, truncated to 12px. It has no
     * visible effect while any per-corner radius is positive, because applyDrawable then ignores
     * the uniform radius.
     */
    public void setCornerRadius(int cornerRadiusDP) {
        this.cornerRadius = dpToPx(cornerRadiusDP);
        refresh();
    }

    /**
     * Only reported to callers; this helper never applies bold or italic itself.
     */
    public boolean getBold() {
        return bold;
    }

    public boolean getItalic() {
        return italic;
    }

    private int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input, e.g.
        // 3dp at density 1.5 gives 4.5 + 0.5, so 5px.
        return (int) (dp * this.context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void applyDrawable(GradientDrawable drawable, int backgroundColor, int strokeColor) {
        drawable.setColor(backgroundColor);
        // Any single positive corner switches to per-corner mode, and then the corners left unset
        // get radius 0. For example, topLeft 8 with the rest 0 rounds only the top-left corner,
        // whatever cornerRadius is.
        if (topLeftRadius > 0 || topRightRadius > 0 || bottomRightRadius > 0 || bottomLeftRadius > 0) {
            // GradientDrawable reads the array as x/y radius pairs in the order top-left,
            // top-right, bottom-right, bottom-left.
            cornerRadii[0] = topLeftRadius;
            cornerRadii[1] = topLeftRadius;
            cornerRadii[2] = topRightRadius;
            cornerRadii[3] = topRightRadius;
            cornerRadii[4] = bottomRightRadius ;
            cornerRadii[5] = bottomRightRadius ;
            cornerRadii[6] = bottomLeftRadius ;
            cornerRadii[7] = bottomLeftRadius ;
            drawable.setCornerRadii(cornerRadii);
        } else {
            drawable.setCornerRadius(cornerRadius);
        }
        drawable.setStroke(strokeWidth, strokeColor);
    }

    @SuppressLint("ObsoleteSdkInt")
    public void refresh() {
        StateListDrawable drawable = new StateListDrawable();
        // With ripple on API 21+, the pressed look comes from the ripple color, so
        // pressedStrokeColor is not used on this path.
        if (Build.VERSION.SDK_INT >= 21 && rippleEnabled) {
            applyDrawable(normalDrawable, backgroundColor, strokeColor);
            RippleDrawable rippleDrawable = new RippleDrawable(
                    createRippleColorStateList(backgroundColor,
                            pressedBackgroundColor == Integer.MAX_VALUE ? backgroundColor : pressedBackgroundColor),
                    normalDrawable,
                    null);
            view.setBackground(rippleDrawable);
        } else {
            applyDrawable(normalDrawable, backgroundColor, strokeColor);
            drawable.addState(new int[] {-android.R.attr.state_pressed}, normalDrawable);
            // The pressed entry is added only when a pressed background or stroke color is set.
            // The one not set takes the normal value, e.g. only pressedStrokeColor set keeps the
            // normal background with the pressed stroke.
            if (pressedBackgroundColor != Integer.MAX_VALUE || pressedStrokeColor != Integer.MAX_VALUE) {
                applyDrawable(pressedDrawable,
                        pressedBackgroundColor == Integer.MAX_VALUE ? backgroundColor : pressedBackgroundColor,
                        pressedStrokeColor == Integer.MAX_VALUE ? strokeColor : pressedStrokeColor);
                drawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
            }
            if (Build.VERSION.SDK_INT >= 16) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
        if (view instanceof TextView) {
            // The unpressed entry keeps the view's current default text color, so only the pressed
            // color is replaced.
            if (pressedTextColor != Integer.MAX_VALUE) {
                ColorStateList currentTextColor = ((TextView) view).getTextColors();
                ColorStateList textColorList = new ColorStateList(
                        new int[][] {new int[]{-android.R.attr.state_pressed}, new int[] {android.R.attr.state_pressed}},
                        new int[] {currentTextColor.getDefaultColor(), pressedTextColor });
                ((TextView) view).setTextColor(textColorList);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ColorStateList createRippleColorStateList(int normalBackgroundColor, int pressedBackgroundColor) {
        // ColorStateList picks the first spec that matches. Pressed, focused and activated get the
        // pressed color, and the empty spec matches every other state.
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_activated},
                new int[]{}
        }, new int[]{
                pressedBackgroundColor,
                pressedBackgroundColor,
                pressedBackgroundColor,
                normalBackgroundColor
        });
    }
}
