/*
 * Shows a bubble dropdown menu on the chat screen through one shared instance, and closes it
 * later. show builds a DropdownHolder from the labels, icons and item click listener, sets its
 * offsets from the chat list's on-screen location and height, and keeps the resulting popup so
 * dismiss can close it.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.widget.BubbleMenuPopup;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.entity.DropdownHolder;

/**
 *聊天界面弹出框管理调度类
 */
public class ChatPopupLogic {
    private static volatile ChatPopupLogic instance;

    private BubbleMenuPopup popupWindow;

    public static ChatPopupLogic getInstance() {
        if (null == instance) {
            // Double-checked locking: the volatile field makes sure other threads see a fully
            // built instance.
            synchronized (ChatPopupLogic.class) {
                if (null == instance) {
                    instance = new ChatPopupLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 对外提供dropdownmenu弹出接口
     * @param anchorView    定位控件
     * @param chatListView  响应的控件（用于点击消失快捷操作）
     * @param labels 标签数组
     * @param icons 标签图标数组
     * @param listener 指示弹出列表项目的点击事件监视器。
     */
    public void show(@NonNull Context context, @NonNull View anchorView, ChatListView chatListView,
                     @NonNull String[] labels, @NonNull Integer[] icons,
                     AdapterView.OnItemClickListener listener) {
        DropdownHolder holder = new DropdownHolder(anchorView,
                1, context);
        holder.labels = labels;
        holder.icons = icons;
        holder.itemClickListener = listener;
        int[] loc = new int[2];
        chatListView.getLocationOnScreen(loc);
        holder.offsetX = loc[1] + CommonUtils.dpToPx(15.0F);
        holder.offsetY = chatListView.getHeight();
        // Each call replaces the stored popup, so dismiss only reaches the menu shown most
        // recently.
        popupWindow = new BubbleMenuPopup(holder);
        popupWindow.updatePosition();
    }

    /**
     * 对外提供dropdownmenu消失接口
     */
    public void dismiss() {
        // Does nothing if show has never been called.
        if( null != popupWindow) {
            popupWindow.dismiss();
        }
    }
}
