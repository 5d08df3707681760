/*
 * ImageView that holds a checked flag, read from the android:checked attribute on inflation, and
 * exposes it as the state_checked drawable state so state-list drawables can switch images.
 * setChecked refreshes the drawable state only on a real change, and the refresh calls
 * onCreateDrawableState to add the checked state.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable{

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private static final int[] CHECKED_ATTR_SET = {
            android.R.attr.checked
    };

    private boolean mChecked;

    /**
     * Passes null straight to the base class, so the attribute is never read and the view starts
     * unchecked.
     */
    public CheckableImageView(Context context) {
        super(context,null);
    }

    public CheckableImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, CHECKED_ATTR_SET);
        setChecked(typedArray.getBoolean(0, false));
        typedArray.recycle();
    }


    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, which the merge fills when the view is
        // checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
