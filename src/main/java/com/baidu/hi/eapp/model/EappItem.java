package com.baidu.hi.eapp.model;

/**
 * A row of the app center list. The view type picks the row's layout and binder (see
 * EappCenterAdapter.registerDelegates): 1 app, 2 category title, 3 empty placeholder, 4 new app,
 * 5 divider.
 */
public abstract class EappItem {

    public abstract int getViewType();
}
