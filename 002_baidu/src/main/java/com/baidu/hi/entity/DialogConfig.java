package com.baidu.hi.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

/**
 * 弹出框配置
 */
public class DialogConfig {

    public CharSequence title;

    public Drawable icon;

    public CharSequence message;

    public boolean isCancelable;

    public CharSequence positiveText;

    public CharSequence negativeText;

    public CharSequence neutralText;

    public Bitmap bitmap;

    public com.baidu.hi.logic.DialogLogic.DialogCallback actionListener;

    public com.baidu.hi.logic.DialogLogic.CancelCallback cancelListener;

    public com.baidu.hi.logic.DialogLogic.ConfirmCallback selectListener;

    public com.baidu.hi.logic.DialogLogic.ChoiceValidator dismissListener;

    public com.baidu.hi.logic.DialogLogic.InputValidator confirmListener;

    public AdapterView.OnItemClickListener itemOnClickListener;

    public com.baidu.hi.adapter.ImageListAdapter.ItemClickListener listAdapter;

    /**
     * Starts as an empty array rather than null, so readers can check its length directly.
     */
    public int[] checkedItems = new int[0];

    public BaseAdapter adapter;

    public boolean showCheckBox;

    public String[] itemNames;

    public int[] itemIcons;

    public boolean checked;

    public String hint;

    public final int type;

    public final int style;

    public Context context;

    public int width;

    public int height;

    public boolean cancelOnTouch = false;

    public String tag;

    public CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * type and style are fixed for the dialog's lifetime. By default the dialog can be cancelled,
     * has no bitmap, and does not cancel on an outside touch.
     */
    public DialogConfig(int type, int style, Context context) {
        this.type = type;
        this.style = style;
        this.context = context;
        bitmap = null;
        isCancelable = true;
    }
}
