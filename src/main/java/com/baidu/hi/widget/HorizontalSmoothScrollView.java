/*
 * A HorizontalScrollView that uses reflection to read the OverScroller its platform superclass
 * keeps in a private field, so it can run its own fixed 500 ms scroll animation. If the field
 * cannot be read, scrollSmoothlyTo falls back to the standard smoothScrollBy.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import java.lang.reflect.Field;

/**
 * 带平滑滚动动画的HorizontalScrollView.
 *
 */
public class HorizontalSmoothScrollView extends HorizontalScrollView {

	/**
	 * OverScroller.
	 */
	private OverScroller scroller;

	public HorizontalSmoothScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HorizontalSmoothScrollView(Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HorizontalSmoothScrollView(Context context) {
		super(context);
		init();
	}

	/**
	 * 初始化scroller，可以通过反射获得该值.
	 */
	private void init() {
		try {
			// The walk starts at the runtime class, which may be a subclass, and climbs to
			// HorizontalScrollView, because getDeclaredField sees only fields declared on that
			// exact class.
			Class<?> clazz = HorizontalSmoothScrollView.this.getClass();
			while (true) {
				clazz = clazz.getSuperclass();
				if (clazz.getName().equals(
						"android.widget.HorizontalScrollView")) {
					break;
				}
			}
			// If the field is missing, the exception is caught and scroller stays null, selecting
			// the fallback path.
			Field field = clazz.getDeclaredField("mScroller");
			field.setAccessible(true);
			scroller = (OverScroller) field.get(HorizontalSmoothScrollView.this);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 平顺移动一段距离.
	 *
	 * @param dx X轴移动距离
	 * @param dy Y轴移动距离
	 */
	@SuppressLint("NewApi")
	private void scrollSmoothlyBy(final int dx, final int dy) {
		if (scroller == null) {
			smoothScrollBy(dx, dy);
		} else if (getChildCount() != 0) {
			// Example: a 300 px viewport and a 1000 px child give maxX 700; at scrollX 600 with dx
			// 200 the target clamps to 700, so toScrollX is 100.
			final int width = getWidth() - getPaddingRight() - getPaddingLeft();
			final int right = getChildAt(0).getWidth();
			final int maxX = Math.max(0, right - width);
			final int scrollX = getScrollX();
			final int toScrollX = Math.max(0, Math.min(scrollX + dx, maxX))
					- scrollX;
			// Only the horizontal offset is animated, and dy is ignored on this path; invalidate
			// triggers computeScroll, which advances the scroller frame by frame.
			scroller.startScroll(scrollX, getScrollY(), toScrollX, 0, 500);
			invalidate();
		}
	}

	/**
	 * 滑动到某个位置.
	 *
	 * @param x X轴
	 * @param y Y轴
	 */
	public void scrollSmoothlyTo(final int x, final int y) {
		scrollSmoothlyBy(x - getScrollX(), y - getScrollY());
	}
}
