/*
 * Shows a placeholder made of an image and a message, inflated from the common_emptyview layout
 * into this LinearLayout. When built from XML it copies the standard android:text and android:src
 * attributes onto the inflated TextView and ImageView, and callers can later change the text by
 * string or by resource id.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;

/**
 * 空页面
 *
 */
public class EmptyView extends LinearLayout {
    private TextView textView = null;
    private ImageView imageView = null;

    /**
     * Inflates the layout but reads no attributes, so text and image keep the layout's own values.
     */
    public EmptyView(Context context) {
        super(context);
        initView(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated and both child fields stay null.
        if (!isInEditMode()) {
            initView(context);
            setAttribute(attrs);
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.common_emptyview, this, true);
        textView = (TextView) findViewById(R.id.empty_text);
        imageView = (ImageView) findViewById(R.id.empty_img);
    }

    private void setAttribute(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        Resources res = getResources();
        // -1 marks an attribute that is absent or not a resource reference; a literal android:text
        // then goes to the else branch and is used as plain text.
        int textStrId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
        int imgId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
        if (textStrId > -1) {
            String text = res.getString(textStrId);
            setText(text);
        } else {
            String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            setText(text);
        }
        if (imgId > -1) {
            setImage(imgId);
        }
    }

    /**
     * Set text.
     *
     * @param text the text
     */
    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Set text.
     *
     * @param resId the res id
     */
    public void setText(@StringRes int resId) {
        textView.setText(resId);
    }

    /**
     * set ImageView's backGround
     * @param resId the drawable id
     */
    private void setImage(int resId) {
        // The image is set as the ImageView's background, not its source.
        imageView.setBackgroundDrawable(getResources().getDrawable(resId));
    }
}
