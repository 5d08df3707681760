package com.baidu.hi.bubbleview;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup that shows a bubble beside an anchor view, with the bubble's arrow pointing at the
 * anchor, kept a padding away from the screen's edges.
 */
public class BubblePopupWindow extends PopupWindow {

    private final BubbleFrameLayout bubbleView;
    private int padding = 0;

    public BubblePopupWindow(View contentView, BubbleFrameLayout bubbleView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.bubbleView = bubbleView;
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * @param padding the least distance (px) from the screen's left and right edges
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int getPadding() {
        return padding;
    }

    /**
     * Shows the bubble beside the anchor.
     *
     * @param marginH moves the bubble right by this much (px)
     * @param marginV moves the bubble away from the anchor by this much (px); negative moves it
     *                over the anchor
     */
    public void showArrowTo(View anchor, RelativePos relativePos, int marginH, int marginV) {
        View content = getContentView();
        int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
        content.measure(View.MeasureSpec.makeMeasureSpec(screenWidth - 2 * padding, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorCentreX = location[0] + anchor.getWidth() / 2;

        int x;
        switch (relativePos.getHorizontalRelate()) {
            case RelativePos.TO_LEFT_OF:
                x = location[0] - width;
                break;
            case RelativePos.TO_RIGHT_OF:
                x = location[0] + anchor.getWidth();
                break;
            default:
                x = anchorCentreX - width / 2;
                break;
        }
        x += marginH;
        x = Math.max(padding, Math.min(x, screenWidth - padding - width));

        int y;
        BubbleFrameLayout.ArrowDirection direction;
        switch (relativePos.getVerticalRelate()) {
            case RelativePos.ABOVE:
                y = location[1] - height - marginV;
                direction = BubbleFrameLayout.ArrowDirection.Down;
                break;
            case RelativePos.BELOW:
                y = location[1] + anchor.getHeight() + marginV;
                direction = BubbleFrameLayout.ArrowDirection.Up;
                break;
            default:
                y = location[1] + (anchor.getHeight() - height) / 2 + marginV;
                direction = BubbleFrameLayout.ArrowDirection.None;
                break;
        }
        if (bubbleView != null) {
            bubbleView.setArrow(direction, anchorCentreX - x);
            content.measure(View.MeasureSpec.makeMeasureSpec(screenWidth - 2 * padding, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (content.getMeasuredHeight() != height) {
                showArrowTo(anchor, relativePos, marginH, marginV);
                return;
            }
        }
        if (isShowing()) {
            update(x, y, width, height);
        } else {
            showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }
    }
}
