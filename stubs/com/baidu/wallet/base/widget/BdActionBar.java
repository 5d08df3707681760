// Stand-in for com.baidu.wallet.base.widget.BdActionBar, the maker's payment SDK: the title bar of a wallet page, a plain view with a title and a right-hand text button.
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BdActionBar extends LinearLayout {
    private final TextView title;
    private final TextView rightNotify;
    private final LinearLayout rightZone;

    public BdActionBar(Context context) {
        this(context, null);
    }

    public BdActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = new TextView(context);
        rightZone = new LinearLayout(context);
        rightNotify = new TextView(context);
        rightNotify.setVisibility(View.GONE);
        rightZone.addView(rightNotify);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightZone);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setRightImgZone2NotifyVisibility(int visibility) {
        rightNotify.setVisibility(visibility);
    }

    public void setRightImgZone2NotifyText(String text) {
        rightNotify.setText(text);
    }

    public void setRightImgZone2NotifyClickListener(View.OnClickListener listener) {
        rightNotify.setOnClickListener(listener);
    }

    public View getRightZoneView() {
        return rightZone;
    }
}
