// Stand-in for com.baidu.mail.browse.MessageScrollView, the maker's mail library: the scroll view
// around a message; it keeps the inner view that scrolls on its own (the message web view).
package com.baidu.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class MessageScrollView extends ScrollView {
    private View innerScrollableView;

    public MessageScrollView(Context context) {
        super(context);
    }

    public MessageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInnerScrollableView(View view) {
        innerScrollableView = view;
    }

    public View getInnerScrollableView() {
        return innerScrollableView;
    }
}
