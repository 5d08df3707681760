/*
 * Shows and hides the soft keyboard through InputMethodManager, and detects the keyboard by
 * watching global layouts of the activity's content view. attach installs a
 * KeyboardStatusListener, which measures how far the window's visible frame has shrunk below the
 * tallest frame seen so far. When that drop exceeds a minimum, the listener saves it as the
 * keyboard height in preferences and passes it to the panel. It reports changes in whether the
 * keyboard shows to the panel and to an optional listener. The instance attach returns is the one
 * detach must remove.
 */
package com.baidu.hi.kpswitch.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.kpswitch.KPSwitchPanelListener;

/**
 * Shows and hides the soft keyboard, and watches an activity's layout to tell a panel the keyboard's
 * height and whether it is showing.
 */
public final class KeyboardUtil {

    /** Default panel height, in dp, until a keyboard height was seen. */
    private static final int DEFAULT_PANEL_HEIGHT_DP = 230;

    /** A visible area shrinking by less than this, in dp, is not a keyboard (e.g. a status bar). */
    private static final int MIN_KEYBOARD_HEIGHT_DP = 80;

    private KeyboardUtil() {
    }

    public interface OnKeyboardShowingListener {

        void onKeyboardShowing(boolean isShowing);
    }

    public static void showKeyboard(View view) {
        // showSoftInput acts on the view that holds focus, so the view takes focus first.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is hidden by window token, so any view attached to that window can be
            // passed.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getDefaultPanelHeight(Resources resources) {
        // Converts 230 dp to pixels; at density 3.0 that is 690 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PANEL_HEIGHT_DP,
                resources.getDisplayMetrics());
    }

    /**
     * @return the height last saved for the keyboard, or the default panel height
     */
    public static int getKeyboardHeight(Context context) {
        return PreferenceUtil.getSoftKeyboardHeight(getDefaultPanelHeight(context.getResources()));
    }

    public static ViewTreeObserver.OnGlobalLayoutListener attach(Activity activity, KPSwitchPanelListener panel) {
        return attach(activity, panel, null);
    }

    public static ViewTreeObserver.OnGlobalLayoutListener attach(Activity activity, KPSwitchPanelListener panel,
                                                                  OnKeyboardShowingListener listener) {
        final ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        final KeyboardStatusListener globalLayoutListener = new KeyboardStatusListener(contentView, panel, listener);
        // The panel gets the saved or default height up front, so it is sized before the keyboard
        // first shows.
        if (panel != null) {
            panel.setKeyboardHeight(getKeyboardHeight(activity));
        }
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        return globalLayoutListener;
    }

    public static void detach(Activity activity, ViewTreeObserver.OnGlobalLayoutListener listener) {
        View contentView = activity.findViewById(android.R.id.content);
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Compares the content's full height with the part the window shows: the difference is the
     * keyboard.
     */
    static class KeyboardStatusListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final View contentView;
        private final KPSwitchPanelListener panel;
        private final OnKeyboardShowingListener listener;
        private final int minKeyboardHeight;
        private final Rect visible = new Rect();
        private boolean lastKeyboardShowing = false;
        /**
         * Tallest visible frame seen so far, taken as the height with no keyboard. It only grows;
         * it starts at 0, so the first layout sets it.
         */
        private int maxVisibleHeight = 0;

        KeyboardStatusListener(View contentView, KPSwitchPanelListener panel, OnKeyboardShowingListener listener) {
            this.contentView = contentView;
            this.panel = panel;
            this.listener = listener;
            this.minKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    MIN_KEYBOARD_HEIGHT_DP, contentView.getResources().getDisplayMetrics());
        }

        @Override
        public void onGlobalLayout() {
            contentView.getWindowVisibleDisplayFrame(visible);
            // Example: frames of 1800 px and then 1000 px give a keyboard height of 800.
            int visibleHeight = visible.bottom - visible.top;
            if (visibleHeight > maxVisibleHeight) {
                maxVisibleHeight = visibleHeight;
            }
            // If the keyboard is already up at the first layout, that shrunk frame becomes the
            // baseline and the keyboard reads 0 until a taller frame is seen.
            onVisibleHeight(maxVisibleHeight - visibleHeight);
        }

        void onVisibleHeight(int keyboardHeight) {
            // At density 3.0 the minimum is 240 px, so a 75 px drop counts as no keyboard while an
            // 800 px drop counts as showing.
            boolean showing = keyboardHeight > minKeyboardHeight;
            if (showing) {
                // Reading with a fallback of 0 and writing only on a change avoids a preference
                // write on every layout pass while the keyboard stays up.
                if (keyboardHeight != PreferenceUtil.getSoftKeyboardHeight(0)) {
                    PreferenceUtil.setSoftKeyboardHeight(keyboardHeight);
                }
                if (panel != null) {
                    panel.setKeyboardHeight(keyboardHeight);
                }
            }
            // Showing changes go out only on transitions, while the height goes to the panel on
            // every layout pass where the keyboard shows.
            if (showing != lastKeyboardShowing) {
                lastKeyboardShowing = showing;
                if (panel != null) {
                    panel.setKeyboardShowing(showing);
                }
                if (listener != null) {
                    listener.onKeyboardShowing(showing);
                }
            }
        }
    }
}
