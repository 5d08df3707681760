/*
 * A radio button that drops its standard button image and instead paints a styled indicator
 * drawable near its left edge, centred vertically. Its text color switches between two fixed
 * colors as it becomes checked or unchecked. The indicator's drawable, width, height and left
 * offset are read once from the view's styled attributes in the constructor.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.baidu.hi.R;

/**
 * @description 修改自AppCompatRadioButton之上
 */
public class SendAudioModeSwitch extends AppCompatRadioButton {

    private final Drawable indicatorDrawable;
    private final int indicatorWidth;
    private final int indicatorHeight;
    private final int indicatorLeft;

    public SendAudioModeSwitch(Context context) {
        this(context, null);
    }

    public SendAudioModeSwitch(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.radioButtonStyle);
    }


    public SendAudioModeSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The numeric indices are positions in the SendAudioModeSwitch styleable array: 0 is the
        // drawable, 3 the width, 1 the height and 2 the left offset.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.SendAudioModeSwitch);
        indicatorDrawable = attrArray.getDrawable(0);
        indicatorWidth = (int) attrArray.getDimension(3, 0);
        indicatorHeight = (int) attrArray.getDimension(1, 0);
        indicatorLeft = (int) attrArray.getDimension(2, 0);
        attrArray.recycle();
        // Clearing the built-in button drawable keeps it from being drawn alongside the indicator
        // painted in onDraw.
        setButtonDrawable(null);

        // A CompoundButton holds a single change listener, so a later setOnCheckedChangeListener
        // call replaces this one, and the text color then stops following the checked state.
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                setTextColor(isChecked ? Color.parseColor("#2A88FC") : Color.parseColor("#363839"));
            }
        });
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Example: a measured height of 100 with an indicatorHeight of 40 gives a top of 30 and a
        // bottom of 70, so the indicator is centred.
        indicatorDrawable.setBounds(indicatorLeft, (getMeasuredHeight() - indicatorHeight) / 2,
                indicatorLeft + indicatorWidth, (getMeasuredHeight() + indicatorHeight) / 2);
        indicatorDrawable.draw(canvas);
    }
}
