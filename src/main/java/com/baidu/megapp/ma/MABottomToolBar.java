package com.baidu.megapp.ma;

/**
 * The bottom tool bar of the host window that shows a plugin's activity.
 */
public class MABottomToolBar {
}
