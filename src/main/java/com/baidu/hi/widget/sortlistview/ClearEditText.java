/*
 * Text field that shows a clear icon in the right compound-drawable slot while it has focus and
 * holds text, and empties itself when that icon area is tapped. It listens to its own focus and
 * text changes to toggle the icon, leaving the left, top and bottom drawables unchanged.
 */
package com.baidu.hi.widget.sortlistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.hi.R;

@SuppressLint("AppCompatCustomView")
public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {

    /**
     * 一键清除按钮
     */
    private Drawable clearIcon;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Takes the right drawable from the layout if one was set, otherwise a bundled clear icon. It
     * gives the icon bounds so setCompoundDrawables can draw it, and the icon starts hidden.
     */
    private void init() {
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.sapi_icon_clear_input);
        }
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The check only passes while the icon is showing, since the right slot is null when it is
        // hidden.
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The hit area spans the icon width plus 20 pixels from the right edge. With a
                // width of 300 and a 40-pixel icon, an up event at x between 240 and 300 clears
                // the text.
                boolean isInnerWidth = event.getX()
                        > getWidth() - 20 - clearIcon.getIntrinsicWidth()
                        && event.getX() < getWidth();
                if (isInnerWidth) {
                    this.setText("");
                }
            }
        }
        // The event still goes to the normal handling, so the field keeps its usual touch
        // behaviour.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // On gaining focus the icon appears only if there is text. Losing focus always hides
            // it.
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    /**
     * 设置清除按钮是否可见
     *
     * @param visible 是否可见
     */
    private void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // Re-reads the other three slots each time, so only the right drawable changes.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int count,
                              int after) {
        // Runs on every edit, so typing shows the icon and deleting the last character hides it,
        // whatever the focus state.
        setClearIconVisible(s.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
