/*
 * A CheckBox whose extended listener checks connectivity on each touch-driven check change. With
 * no connection it flips the box back, with the network utility responsible for any toast. With a
 * connection it forwards the change to the caller's listener.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.baidu.hi.utils.NetworkUtil;

@SuppressLint({ "AppCompatCustomView", "ClickableViewAccessibility" })
public class HiCheckBox extends CheckBox {

    // Set by the touch listener and cleared when a change is handled, so only changes that follow
    // a touch are checked; setChecked calls from code with no touch pass through unhandled.
    boolean touched = false;

    /**
     * @param context 上下文
     */
    public HiCheckBox(Context context) {
        super(context);
    }

    /**
     * @param context 上下文
     * @param attrs  参数
     */
    public HiCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context 上下文
     * @param attrs   参数
     * @param defStyleAttr
     */
    public HiCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 提供在网络错误时的扩展CheckedChangeListener，可提示网络错误  (备注：仅能解决touch引起的check变化时网络共用，  若通过程序或非手动设置的情况，仍需手动处理)
     *
     * @param listener
     */
    public void setOnCheckedChangeListenerExt(final OnCheckedChangeListener listener) {
        // Returning false lets the CheckBox still process the touch and toggle itself.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touched = true;
                return false;
            }
        });

        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (touched) {
		    // touched is cleared before setChecked(!isChecked), so the reverting change re-enters
		    // this listener with touched false and is ignored instead of looping.
		    setEnabled(false);
		    touched = false;
		    if (!NetworkUtil.checkConnectedWithToast()) {
			setChecked(!isChecked);
		    } else if (listener != null) {
			listener.onCheckedChanged(buttonView, isChecked);
		    }
		    setEnabled(true);
		}
            }

        });
    }
}
