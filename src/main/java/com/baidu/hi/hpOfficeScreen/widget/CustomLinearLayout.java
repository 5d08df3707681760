/*
 * A LinearLayout that hands the back key to its OnKeyListener instead of dispatching it; all other
 * keys are dispatched as usual.
 */
package com.baidu.hi.hpOfficeScreen.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * 自定义KeyEvent事件处理的LinearLayout
 */
public class CustomLinearLayout extends LinearLayout {

	private OnKeyListener keyListener;

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back press's down and up events both reach the listener, and each one is consumed
		// here.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && keyListener != null) {
			keyListener.onKey(this, KeyEvent.KEYCODE_BACK, event);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void setOnKeyListener(OnKeyListener l) {
		// Kept in a field because the listener that View stores is not readable from this class.
		this.keyListener = l;
		super.setOnKeyListener(l);
	}
}
