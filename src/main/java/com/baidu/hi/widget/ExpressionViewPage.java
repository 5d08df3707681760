/*
 * A ViewPager that neither handles nor intercepts touch events, so swipes never turn its pages and
 * touches stay with the page views.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 表情窗口页
 * 
 */
public class ExpressionViewPage extends ViewPager {

	public ExpressionViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here as well means the pager never takes a drag gesture away from the
		// views on its pages.
		return false;
	}
}
