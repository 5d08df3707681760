package com.baidu.megapp.callback;

import android.content.Context;
import android.view.View;

import com.baidu.megapp.ma.MABottomToolBar;

/**
 * 供宿主实现的回调接口类
 */
public abstract class BottomToolBarCallback {

    /**
     * manifest中配置的Android:name
     */
    public static final String META_DATA_NAME = "aps.plugin.callback.bottombar";

    /**
     * 得到托管窗口底部的工具栏
     * 
     * @param context
     * 
     * @param barMgr
     *            托管窗口管理器，创建view后，可将view设置到窗口底部的工具栏上
     */
    public abstract View getBottomToolBar(Context context, MABottomToolBar barMgr);

    /**
     * 显示app的菜单栏
     */
    public abstract void showBarMenu();

    /**
     * 隐藏app的菜单栏
     */
    public abstract void dismissBarMenu();

}
