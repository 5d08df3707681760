/*
 * Inflates the arrow_emptyview layout into this LinearLayout and fills its TextView from the
 * android:text attribute, resolving a string resource reference or else taking the literal value.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;

/**
 * 有箭头的空页面
 *
 */
public class EmptyViewWithArrow extends LinearLayout {
    private TextView textView = null;

    /**
     * Builds no child views, leaving textView null; only the attribute constructor inflates the
     * layout.
     */
    public EmptyViewWithArrow(Context context) {
        super(context);
    }

    public EmptyViewWithArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initView(context);
            setAttribute(attrs);
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.arrow_emptyview, this, true);
        textView = (TextView) findViewById(R.id.emptyview_text);
    }

    private void setAttribute(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        Resources res = getResources();
        // -1 stands for an absent or non-reference attribute, which sends control to the
        // literal-value branch.
        int textStrId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
        if (textStrId > -1) {
            String text = res.getString(textStrId);
            setText(text);
        } else {
            String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            setText(text);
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
}
