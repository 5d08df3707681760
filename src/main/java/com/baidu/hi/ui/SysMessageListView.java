/*
 * A PullRefreshListViewFooter created with a fixed integer argument of 5 passed to its
 * constructor.
 */
package com.baidu.hi.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.hi.widget.PullRefreshListViewFooter;

public class SysMessageListView extends PullRefreshListViewFooter {
    public SysMessageListView(Context context, AttributeSet set) {
        super(context, set, 5);
    }
}
