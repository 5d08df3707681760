/*
 * Pull-up result list for ordinary search; its only constructor passes 5 as the superclass's third
 * argument.
 */
package com.baidu.hi.search;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.hi.widget.PullRefreshListViewFooter;

/**
 * 普通搜索结果上拉列表
 */
public class SearchRefreshListView extends PullRefreshListViewFooter {

    public SearchRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs, 5);
    }

}
