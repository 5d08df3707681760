/*
 * Same placeholder as EmptyView but inflated from common_emptyview2 and with no public setters, so
 * text and image come only from the android:text and android:src attributes given in XML.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.Resources;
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
public class EmptyView2 extends LinearLayout {
    private TextView textView = null;
    private ImageView imageView = null;

    public EmptyView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor, leaving both child fields null.
        if (!isInEditMode()) {
            initView(context);
            setAttribute(attrs);
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.common_emptyview2, this, true);
        textView = (TextView) findViewById(R.id.empty_text);
        imageView = (ImageView) findViewById(R.id.empty_img);
    }

    private void setAttribute(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        Resources res = getResources();
        int textStrId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
        int imgId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
        // A resource reference is resolved with getString; otherwise the raw attribute value is
        // used, which is null when android:text is absent.
        if (textStrId > -1) {
            String text = res.getString(textStrId);
            setText(text);
        } else {
            String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            setText(text);
        }
        // An absent or non-reference android:src leaves the layout's own image in place.
        if (imgId > -1) {
            setImage(imgId);
        }
    }

    /**
     * Set text.
     *
     * @param text the text
     */
    private void setText(String text) {
        textView.setText(text);
    }

    /**
     * set ImageView's backGround
     * @param resId the drawable id
     */
    private void setImage(int resId) {
        imageView.setBackgroundDrawable(getResources().getDrawable(resId));
    }
}
