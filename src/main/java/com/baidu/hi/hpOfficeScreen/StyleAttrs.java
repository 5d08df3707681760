package com.baidu.hi.hpOfficeScreen;

import com.baidu.hi.hpOfficeScreen.local.R;

/**
 * Attribute sets of the plugin's custom views, for obtainStyledAttributes.
 */
public final class StyleAttrs {

    private StyleAttrs() {
    }

    public static final class PasswordKeyboardStyle {
        /**
         * keyBackgroundColor, keyDeleteIcon, keyEmptyTextSize, keyMaxLength, keyTextSize: indexes
         * 0 to 4, the order PasswordKeyboardView reads them in.
         */
        public static final int[] PasswordKeyboardView = R.styleable.PasswordKeyboardView;

        private PasswordKeyboardStyle() {
        }
    }
}
