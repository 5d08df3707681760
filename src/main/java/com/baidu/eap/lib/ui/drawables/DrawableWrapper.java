/*
 * Reports itself stateful so its view passes states in; each state change sets alpha 0x80 if
 * pressed is among them, else 0xFF, and redraws.
 */
package com.baidu.eap.lib.ui.drawables;

import android.graphics.drawable.Drawable;

/**
 * Draws the wrapped drawable, dimmed while its view is pressed.
 */
public class DrawableWrapper extends android.graphics.drawable.DrawableWrapper {

    private static final int PRESSED_ALPHA = 0x80;

    public DrawableWrapper(Drawable drawable) {
        super(drawable);
    }

    /**
     * A view hands states only to stateful drawables; without this no press arrives.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        super.onStateChange(state);
        setAlpha(pressed ? PRESSED_ALPHA : 0xFF);
        invalidateSelf();
        return true;
    }
}
