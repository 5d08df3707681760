package com.baidu.hi.kpswitch.helper;

import android.widget.TextView;

/**
 * Prepares a text view that takes its text from somewhere other than the soft keyboard (e.g. voice
 * input): it keeps focus and cursor, but focusing it does not bring the keyboard up.
 */
public final class KeyboardViewHelper {

    private KeyboardViewHelper() {
    }

    public static void prepare(TextView textView) {
        textView.setShowSoftInputOnFocus(false);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
    }
}
