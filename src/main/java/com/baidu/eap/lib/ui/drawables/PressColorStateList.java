package com.baidu.eap.lib.ui.drawables;

import android.content.res.ColorStateList;

/**
 * Text colours of a clickable view: one while pressed, one while disabled, one otherwise.
 */
public class PressColorStateList extends ColorStateList {

    public PressColorStateList(int normalColor, int pressedColor, int disabledColor) {
        super(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed},
                new int[0]
        }, new int[]{disabledColor, pressedColor, normalColor});
    }
}
