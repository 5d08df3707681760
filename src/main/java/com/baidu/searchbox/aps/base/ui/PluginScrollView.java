/*
 * Sizes a ScrollView to its first child while keeping it within three height caps: the parent's
 * measure spec, an optional maximum set through setMaxHeight, and the screen height minus dialog
 * chrome. The chrome sizes are host dimension resources looked up by name. onMeasure first lets
 * ScrollView measure itself, then measures the children again and replaces the measured size with
 * the capped values. Debug builds log each layout and measure call.
 */
package com.baidu.searchbox.aps.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;

public class PluginScrollView extends ScrollView {

    /**
     * A value of zero or less means no cap, and -1 is the unset state.
     */
    private int maxHeight = -1;

    public PluginScrollView(Context context) {
        super(context);
    }

    public PluginScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PluginScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Recomputed on every measure from the current display metrics, so it follows rotation; for
     * example a 1920px screen with a 16px margin, 48px title and 56px buttons gives 1920 - 32 - 48
     * - 56 = 1784.
     */
    private int getLimitHeight() {
        // 屏幕高度减去对话框标题、按钮高度及上下边距
        return getContext().getResources().getDisplayMetrics().heightPixels
                - getContext().getResources().getDimensionPixelSize(ResourceUtils.getHostDimenId("aps_base_dialog_message_margin_bottom")) * 2
                - getContext().getResources().getDimensionPixelSize(ResourceUtils.getHostDimenId("aps_base_dialog_title_height"))
                - getContext().getResources().getDimensionPixelSize(ResourceUtils.getHostDimenId("aps_base_dialog_btns_height"));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (BaseConfiger.isDebug()) {
            Log.d("PluginScrollView", "onLayout( " + changed + ", " + l + ", " + t + ", " + r + ", " + b + ")");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (BaseConfiger.isDebug()) {
            Log.d("PluginScrollView", "onMeasure( " + widthMeasureSpec + ", " + heightMeasureSpec + ")");
        }
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Uses the spec size whatever its mode; for example a spec size of 1000 with maxHeight 600
        // gives 600, and with maxHeight -1 gives 1000.
        int heightLimit = maxHeight > 0 ? Math.min(heightSize, maxHeight) : heightSize;
        // 测量孩子
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Needs at least one child added before the first measure pass; only child 0 decides the
        // size.
        int childHeight = getChildAt(0).getMeasuredHeight();
        int childWidth = getChildAt(0).getMeasuredWidth();
        // A child measured at zero height takes the whole limit rather than collapsing the view.
        int finalHeight = childHeight > 0 ? Math.min(childHeight, heightLimit) : heightLimit;
        int finalWidth = childWidth > 0 ? Math.min(childWidth, widthSize) : widthSize;
        // 确保当前高度不超过限制高度
        heightLimit = getLimitHeight();
        // Applied last, so the screen-based limit wins even over a larger maxHeight.
        finalHeight = heightLimit < finalHeight ? heightLimit : finalHeight;
        // 设置高度
        setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * 设置最大高度，小于等于 0 表示不限制。
     */
    public void setMaxHeight(int heightPixels) {
        maxHeight = heightPixels;
    }
}
