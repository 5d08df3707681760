/*
 * A LinearLayout panel that passes the keyboard height, keyboard-showing state, visibility
 * changes, measure specs and hide requests to a PanelDelegate built from this view and its XML
 * attributes. setVisibility lets the delegate take the change first and applies it itself only
 * when the delegate declines. showPanel skips the delegate and sets VISIBLE on the superclass
 * directly. The panel has no state of its own beyond the delegate.
 */
package com.baidu.hi.kpswitch.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.baidu.hi.kpswitch.KPSwitchPanel;
import com.baidu.hi.kpswitch.KPSwitchPanelListener;
import com.baidu.hi.kpswitch.delegate.PanelDelegate;

/**
 * Panel layout that hands its visibility and measuring to {@link PanelDelegate}.
 *
 * @see PanelDelegate
 */
public class KPSwitchPanelLinearLayout extends LinearLayout implements KPSwitchPanel, KPSwitchPanelListener {

    /**
     * Delegate containing all the logic
     */
    private PanelDelegate panelDelegate;

    public KPSwitchPanelLinearLayout(Context context) {
        super(context);
        init(null);
    }

    public KPSwitchPanelLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public KPSwitchPanelLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Every constructor calls this, so panelDelegate is set by the time construction ends and the
     * overridden methods below can use it.
     */
    private void init(AttributeSet attrs) {
        panelDelegate = new PanelDelegate(this, attrs);
    }

    @Override
    public void setKeyboardHeight(int keyboardHeight) {
        panelDelegate.setKeyboardHeight(keyboardHeight);
    }

    @Override
    public void setKeyboardShowing(boolean isKeyboard) {
        panelDelegate.setKeyboardShowing(isKeyboard);
    }

    @Override
    public boolean isPanelShowing() {
        return panelDelegate.isPanelShowing();
    }

    @Override
    public void setVisibility(int visibility) {
        // the delegate may consume the change; only apply it when it does not
        if (!panelDelegate.handleSetVisibility(visibility)) {
            super.setVisibility(visibility);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Index 0 holds the width spec and index 1 the height spec, either of which the delegate
        // may have replaced before the normal LinearLayout measure runs.
        int[] measures = panelDelegate.adjustMeasureSpecs(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(measures[0], measures[1]);
    }

    @Override
    public boolean isVisible() {
        return panelDelegate.isVisible();
    }

    @Override
    public void showPanel() {
        // Goes straight to the superclass, so showing the panel is never held back by
        // handleSetVisibility the way a plain setVisibility(VISIBLE) can be.
        super.setVisibility(VISIBLE);
    }

    @Override
    public void hidePanel() {
        panelDelegate.hidePanel();
    }

    public void setIgnoreRecommendHeight(boolean ignoreRecommendHeight) {
        panelDelegate.setIgnoreRecommendHeight(ignoreRecommendHeight);
    }

}
