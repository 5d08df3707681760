package com.baidu.hi.sapi2.util;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Helpers of the login form's input fields.
 */
public class HiViewUtils {

    /**
     * The clear button shows while its field has focus and holds text.
     */
    public static void setClearBtnVisibility(ImageView clearButton, EditText editText) {
        if (clearButton == null || editText == null) {
            return;
        }
        boolean show = editText.isFocused() && editText.getText() != null && editText.getText().length() > 0;
        clearButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes every whitespace character that was typed or pasted into the field, keeping the
     * cursor after the same text.
     */
    public static void kickWhiteSpace(EditText editText) {
        if (editText == null || editText.getText() == null) {
            return;
        }
        String text = editText.getText().toString();
        String trimmed = text.replaceAll("\\s", "");
        if (!trimmed.equals(text)) {
            int cursor = editText.getSelectionStart();
            String before = cursor >= 0 && cursor <= text.length() ? text.substring(0, cursor).replaceAll("\\s", "") : trimmed;
            editText.setText(trimmed);
            editText.setSelection(Math.min(before.length(), trimmed.length()));
        }
    }
}
