/*
 * A WebView whose drawing is clipped to a rectangle with its top corners rounded by 3 dp. On
 * Android N and later, the constructor also refreshes the locale of the given context and of the
 * application context. onMeasure caches the size that onDraw uses to place the clip.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.CommonUtils;

/**
 * how to use in xml: <com.baidu.hi.widget.RoundCornerWebView/>
 */
@SuppressWarnings("WeakerAccess")
public class RoundCornerWebView extends WebView {
    private int measuredWidth;
    private int measuredHeight;

    /**
     * Only the first four entries (the x and y radii of the top left and top right corners) are
     * set, so the bottom corners stay square.
     */
    private final float[] corners = {0, 0, 0, 0, 0, 0, 0, 0};// x/y radius pairs in px: top left, top right, bottom right, bottom left

    private final RectF rect = new RectF(0, 0, 0, 0);

    private final Path path = new Path();

    public RoundCornerWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CommonUtils.updateLocale(context);
            CommonUtils.updateLocale(HiApplication.context);
        }
        corners[0] = corners[1] = corners[2] = corners[3] = CommonUtils.dpToPx(3.0f);
    }

    public RoundCornerWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    @Override
    public void onDraw(Canvas canvas) {
        path.rewind();
        // The canvas is translated by the scroll position, so the clip is offset by scrollX and
        // scrollY to follow the visible area.
        rect.left = getScrollX();
        rect.top = getScrollY();
        rect.right = getScrollX() + measuredWidth;
        rect.bottom = rect.top  + measuredHeight;
        path.addRoundRect(rect, corners, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
