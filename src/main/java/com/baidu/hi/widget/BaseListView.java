/*
 * Declares four setup hooks for ListView subclasses to implement; the base constructor calls none
 * of them, so each subclass must call them itself.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public abstract class BaseListView extends ListView {

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected abstract void initView(Context context);

	protected abstract void initParam(Context context);

	protected abstract void initHandler();

	protected abstract void initListener(Context context);
}
