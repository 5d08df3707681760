package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.hi.widget.sortlistview.ClearEditText;

/**
 * A field of a phone contact with a clear button; a focus listener set on it runs besides the one
 * that shows and hides the button.
 */
public class PhoneContactClearEditText extends ClearEditText {

    public PhoneContactClearEditText(Context context) {
        super(context);
    }

    public PhoneContactClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneContactClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener l) {
        if (l == this || l == null) {
            super.setOnFocusChangeListener(l);
            return;
        }
        super.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                PhoneContactClearEditText.this.onFocusChange(v, hasFocus);
                l.onFocusChange(v, hasFocus);
            }
        });
    }
}
