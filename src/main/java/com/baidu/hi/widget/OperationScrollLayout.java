package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pages of the chat operations (e.g. picture, file), side by side.
 */
public class OperationScrollLayout extends PageContainer {

    public OperationScrollLayout(Context context) {
        super(context);
    }

    public OperationScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmCurScreen(int screen) {
        setToScreen(screen);
    }
}
