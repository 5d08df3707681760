/*
 * Three callbacks for a page's load phases: initial start, refresh and loading more.
 */
package com.baidu.hi.listener;

public interface PageStateListener {
    void onLoadStart();

    void onLoadRefresh();

    void onLoadMore();
}
