/*
 * Adds to the paged container a listener that hears which page a move is heading to, and a setter
 * that jumps straight to a page.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pages of one group of expressions, side by side; tells its listener which page shows.
 */
public class ExpressScrollLayout extends PageContainer {

    public interface ExpressPageListener {

        void onPageChanged(int page);
    }

    private ExpressPageListener expressPageListener;

    public ExpressScrollLayout(Context context) {
        super(context);
    }

    public ExpressScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageListener(ExpressPageListener listener) {
        this.expressPageListener = listener;
    }

    public void setCurScreen(int screen) {
        setToScreen(screen);
    }

    @Override
    protected void onScreenChanged(int screen, boolean completed) {
        super.onScreenChanged(screen, completed);
        // Only the call with completed false is passed on; the base class makes that call only
        // when the screen really changes, so a jump to the page already shown reports nothing.
        if (!completed && expressPageListener != null) {
            expressPageListener.onPageChanged(screen);
        }
    }
}
