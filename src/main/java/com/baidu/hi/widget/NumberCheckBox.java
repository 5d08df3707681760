/*
 * A TextView that toggles a checked state on each click and shows its number only while checked.
 * setText remembers the last non-empty text, and setChecked swaps the display between that text
 * and empty. onCreateDrawableState adds nc_state_checked so a state-list drawable can draw the
 * checked look.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;

@SuppressLint("AppCompatCustomView")
public class NumberCheckBox extends TextView implements View.OnClickListener {
    /**
     * Last non-empty text; the empty text set by setChecked(false) never overwrites it.
     */
    private String text;
    private boolean isChecked = false;
    private static final int[] CHECKED_STATE_SET = {R.attr.nc_state_checked};

    public NumberCheckBox(Context context) {
        this(context, null);
    }

    public NumberCheckBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //设置点击事件监听器
        setOnClickListener(this);
        // Starts unchecked, so text from XML is stored but not shown.
        setChecked(false);
    }

    /**
     * @param number 显示的数字
     */
    public void setNumber(int number) {
        // The number is shown immediately even when unchecked, and it is remembered for the next
        // check.
        this.setText(String.valueOf(number));
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener pListener) {
        // The listener is passed on only while the view is clickable; otherwise the call is
        // dropped.
        if (this.isClickable()) {
            super.setOnClickListener(pListener);
        }
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
        if (isChecked) {
            this.setText(text);
        } else {
            this.setText("");
        }
        refreshDrawableState();
    }

    @Override
    public void setText(CharSequence pText, BufferType pType) {
        if (!TextUtils.isEmpty(pText)) {
            text = pText.toString();
        }

        super.setText(pText, pType);
    }

    @Override
    protected int[] onCreateDrawableState(int pExtraSpace) {
        //注意这里不要再向extraSpace参数中传入0了
        //方便自定义View接下来的额外状态添加，不会覆盖View自带的状态Drawable
        int[] drawableState = super.onCreateDrawableState(pExtraSpace + 1);

        // Without the extra slot reserved above, mergeDrawableStates would have no room for the
        // checked state.
        if (isChecked) {
            //mergeDrawableStates就是状态Drawable的工具方法
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void onClick(View v) {
        this.setClickable(false); //不能快速点击
        // setChecked reassigns the toggled value, shows or hides the stored text and refreshes the
        // drawable state.
        isChecked = !isChecked;
        setChecked(isChecked);
        this.setClickable(true);
    }
}
