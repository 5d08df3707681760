package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A member's head in a row of heads: it remembers the row (position) and its place in the row
 * (index), so that a click can find the member.
 */
public class ContactsSelectedHeaderContainer extends RelativeLayout {

    private int position;
    private int index;

    public ContactsSelectedHeaderContainer(Context context) {
        super(context);
    }

    public ContactsSelectedHeaderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsSelectedHeaderContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
