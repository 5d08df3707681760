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

    public CharSequence leftButtonText;

    public CharSequence rightButtonText;

    /**
     * The line under the title; for an icon dialog it names the animation shown.
     */
    public String subtitle;

    public Bitmap bitmap;

    public com.baidu.hi.logic.DialogLogic.DialogCallback callback;

    public com.baidu.hi.logic.DialogLogic.CancelCallback cancelCallback;

    public com.baidu.hi.logic.DialogLogic.ConfirmCallback confirmCallback;

    public com.baidu.hi.logic.DialogLogic.ChoiceValidator choiceValidator;

    public com.baidu.hi.logic.DialogLogic.InputValidator inputValidator;

    public AdapterView.OnItemClickListener itemClickListener;

    public com.baidu.hi.adapter.ImageListAdapter.ItemClickListener pickerListener;

    /**
     * Starts as an empty array rather than null, so readers can check its length directly.
     */
    public int[] checkedItems = new int[0];

    public BaseAdapter adapter;

    public boolean hasCheckAll;

    public String[] items;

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
     * The text above the icons of a picker dialog.
     */
    public String pickerLabel;

    /**
     * A list dialog holds its last item back until it is appended.
     */
    public boolean autoDismiss;

    /**
     * A list dialog whose rows show the free-call tip.
     */
    public boolean noCheck;

    /**
     * Bounds of the text an input dialog takes.
     */
    public int inputMinLength;

    public int inputMaxLength;

    /**
     * The input type of an input dialog's field; negative keeps the field's own.
     */
    public int inputType = -1;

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
