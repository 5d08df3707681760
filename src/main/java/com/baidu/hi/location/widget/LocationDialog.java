/*
 * Wraps a themed Android Dialog whose layout has a title region, a middle region holding both a
 * message and a list, and a bottom button bar, and lets callers show or hide each part. The
 * constructor inflates the layout and caches the views once. The show, hide and listener methods
 * then only change text, visibility and handlers on those cached views. Callers display or dismiss
 * the public dialog field themselves. showContextMenu turns the middle region into a string list
 * and hides the button bar, and hideContextMenu brings the bar back.
 */
package com.baidu.hi.location.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.baiduhilocationlib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自定义的Dialog
 *
 */
public class LocationDialog {
    /**
     * Public so callers call show and dismiss on it directly; no method here shows the dialog.
     */
    public Dialog dialog;

    private TextView dialogTitle;
    private View topLine;
    private TextView dialogMsg;
    private ListView contextMenuList;

    private Button leftButton;
    private Button rightButton;

    private View topLayout;
    private View middleLayout;
    private View bottomLayout;

    /**
     * Rebuilt by each showContextMenu call; stays null until the first one.
     */
    List<String> list = null;
    ListAdapter contextMenuAdapter = null;

    /**
     * 初始化
     * 
     * @param context
     */
    public LocationDialog(Context context) {
        dialog = new Dialog(context, R.style.hi_dialog_style);
        initView();
    }

    private void initView() {
        // The findViewById lookups below depend on this content view being set first.
        dialog.setContentView(R.layout.location_dialog);
        // setCancelableAndOutsideTouch can later change this together with outside-touch
        // dismissal.
        dialog.setCancelable(true);
        dialog.closeOptionsMenu();
        dialogTitle = (TextView) dialog.findViewById(R.id.lib_dialog_title);
        dialogMsg = (TextView) dialog.findViewById(R.id.lib_dialog_msg);
        contextMenuList = (ListView) dialog.findViewById(R.id.lib_dialog_list);

        leftButton = (Button) dialog.findViewById(R.id.lib_dialog_left_bt);
        rightButton = (Button) dialog.findViewById(R.id.lib_dialog_right_bt);

        topLayout = dialog.findViewById(R.id.lib_dialog_top);
        middleLayout = dialog.findViewById(R.id.lib_dialog_middle);
        bottomLayout = dialog.findViewById(R.id.lib_dialog_bottom);

        topLine = dialog.findViewById(R.id.lib_custom_template_top_line);

    }

    /**
     * 设置对话框的标题
     * 
     * @param title
     */
    public void showTitle(String title) {
        dialogTitle.setText(title);
        topLayout.setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        topLayout.setVisibility(View.GONE);
    }

    /**
     * 设置对话框的内容部分
     * 
     * @param msg
     */
    public void showMessage(String msg) {
        dialogMsg.setText(msg);
        middleLayout.setVisibility(View.VISIBLE);
    }

    public void hideMessage() {
        middleLayout.setVisibility(View.GONE);
    }

    
    /**
     * 左按钮显示文字
     * 
     * @param rightBtnTxt
     */
    public void showLeftButton(String rightBtnTxt) {
        leftButton.setText(rightBtnTxt);
        leftButton.setVisibility(View.VISIBLE);
    }
    
    public void hideLeftButton() {
        leftButton.setVisibility(View.GONE);
    }

    public void hideRightButton() {
        rightButton.setVisibility(View.GONE);
    }
    
    public void setLeftButtonListener(View.OnClickListener listener) {
        this.leftButton.setOnClickListener(listener);
    }



    public void setRightButtonListener(View.OnClickListener listener) {
        this.rightButton.setOnClickListener(listener);
    }
    /**
     * 设置对话框是否能取消&能点外部消失
     */
    public void setCancelableAndOutsideTouch(boolean flag) {
        dialog.setCancelable(flag);
        dialog.setCanceledOnTouchOutside(flag);
    }
    /**
     * 显示长按菜单
     * @param items
     */
    public void showContextMenu(Context context,String[] items) {
        // The list lives inside the middle region, so that region must be visible even if no
        // message was shown; the message text and button bar are hidden to leave only the list.
        middleLayout.setVisibility(View.VISIBLE);
        contextMenuList.setVisibility(View.VISIBLE);
        dialogMsg.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        // Items are copied into a new ArrayList, so later changes to the caller's array do not
        // reach the adapter.
        list = new ArrayList<String>();
        list.addAll(Arrays.asList(items));
        contextMenuAdapter = new ArrayAdapter<String>(context,
                R.layout.location_context_menu_list_item, R.id.lib_context_menu_list_item, list);
        contextMenuList.setAdapter(contextMenuAdapter);
    }
    public void hideContextMenu() {
        // Only the button bar and list are toggled back. dialogMsg keeps the GONE that
        // showContextMenu set, and showMessage only shows middleLayout, so message text stays
        // hidden afterwards.
        bottomLayout.setVisibility(View.VISIBLE);
        contextMenuList.setVisibility(View.GONE);
    }

    public void setContextMenuItemClickListener(AdapterView.OnItemClickListener listener) {
        contextMenuList.setOnItemClickListener(listener);
    }



}
