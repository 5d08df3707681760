/*
 * Wraps a View to report its global on-screen rectangle, plus a variant that returns it only when
 * the view is locally visible and its bottom and left edges lie within the given height and width,
 * otherwise null.
 */
package com.baidu.hi.widget.showcase;

import android.graphics.Rect;
import android.view.View;

public class ViewBounds {
    private View mView;
    public ViewBounds(View view) {
        mView = view;
    }

    public boolean isEmpty() {
        return false;
    }

    public Rect getRect() {
        Rect rect = new Rect();
        mView.getGlobalVisibleRect(rect);
        return rect;
    }

    public Rect getVisibleRectWithin(int width, int height) {
        Rect rect = new Rect();
        if (mView.getLocalVisibleRect(rect)) {
            Rect bounds = getRect();
            if (bounds != null) {
                if (bounds.bottom <= height && bounds.left <= width) {
                    return bounds;
                }
            }
        }
        return null;
    }
}
