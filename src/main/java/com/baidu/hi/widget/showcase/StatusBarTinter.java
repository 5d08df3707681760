/*
 * Tints an Activity window's status bar and puts back the color it had at construction. The
 * constructor rejects any non-Activity context and, on API 21 and later, captures the current
 * status bar color; both public methods do nothing on older versions.
 */
package com.baidu.hi.widget.showcase;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.view.Window;

public class StatusBarTinter {
    private Window mWindow;
    private int mColor;
    private static int sStatusBarHeight;

    public StatusBarTinter(Context context) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("The context is not an activity");
        }

        sStatusBarHeight = getStatusBarHeight(context);

        mWindow = ((Activity) context).getWindow();

        if (isSupported()) {
            mColor = mWindow.getStatusBarColor();
        }
    }

    public void tintStatusBar(int color) {
        if (isSupported()) {
            // The tint is composited over the captured color, e.g. 0x80000000 over opaque white
            // gives an opaque mid grey.
            mWindow.setStatusBarColor(ColorUtils.compositeColors(color, mColor));
        }
    }

    public void restoreStatusBar() {
        if (isSupported()) {
            mWindow.setStatusBarColor(mColor);
        }
    }

    private boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private int getStatusBarHeight(Context context) {
        int result = 0;
        // The platform dimension is looked up by name; an id of 0 means not found and the height
        // stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
