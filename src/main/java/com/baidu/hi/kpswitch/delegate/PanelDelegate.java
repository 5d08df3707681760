package com.baidu.hi.kpswitch.delegate;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Logic of a panel layout: keeps it away while the keyboard shows, and gives it the keyboard's
 * height so that switching between the two does not move the rest of the screen.
 */
public class PanelDelegate {

    private static final String APP_NAMESPACE = "http://schemas.android.com/apk/res-auto";

    private final View panelLayout;

    private boolean isHide = false;

    private boolean isKeyboardShowing = false;

    private boolean ignoreRecommendHeight = false;

    private final int[] processedMeasureWHSpec = new int[2];

    public PanelDelegate(View panelLayout, AttributeSet attrs) {
        this.panelLayout = panelLayout;
        if (attrs != null) {
            ignoreRecommendHeight = attrs.getAttributeBooleanValue(APP_NAMESPACE, "ignore_recommend_height", false);
        }
    }

    /**
     * @return true when the change is consumed and must not reach the view
     */
    public boolean handleSetVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            isHide = false;
        }
        if (visibility == panelLayout.getVisibility()) {
            return true;
        }
        // While the keyboard shows, the panel waits: it is shown when the keyboard leaves.
        return isKeyboardShowing && visibility == View.VISIBLE;
    }

    /**
     * @return the width spec at index 0 and the height spec at index 1
     */
    public int[] adjustMeasureSpecs(int widthMeasureSpec, int heightMeasureSpec) {
        if (isHide) {
            panelLayout.setVisibility(View.GONE);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
        }
        processedMeasureWHSpec[0] = widthMeasureSpec;
        processedMeasureWHSpec[1] = heightMeasureSpec;
        return processedMeasureWHSpec;
    }

    public boolean isVisible() {
        return !isHide;
    }

    public void hidePanel() {
        isHide = true;
    }

    public boolean isPanelShowing() {
        return !isHide && panelLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isKeyboardShowing() {
        return isKeyboardShowing;
    }

    public void setKeyboardShowing(boolean isKeyboardShowing) {
        this.isKeyboardShowing = isKeyboardShowing;
    }

    public void setKeyboardHeight(int keyboardHeight) {
        if (ignoreRecommendHeight || keyboardHeight <= 0) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = panelLayout.getLayoutParams();
        if (layoutParams == null) {
            panelLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight));
        } else if (layoutParams.height != keyboardHeight) {
            layoutParams.height = keyboardHeight;
            panelLayout.requestLayout();
        }
    }

    public void setIgnoreRecommendHeight(boolean ignoreRecommendHeight) {
        this.ignoreRecommendHeight = ignoreRecommendHeight;
    }
}
