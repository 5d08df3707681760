/*
 * Creates the page's input bar on the first showInputBar or showEmotion call and reuses it until
 * release. obtainView gives the new view the stored callback and, once a height listener is known,
 * installs a single global-layout listener. setListener and setHeightListener may come before or
 * after the view exists, so each is kept in a field and applied when the view appears. The showing
 * flag records what the last show, hide, back-key or release call did, not the view's real
 * visibility. attachTo places only a view that already exists, and after release the next show
 * builds a fresh view.
 */
package com.baidu.hi.webapp.core.webview.input;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the HiWebInputView on first use and keeps it for the screen.
 */
public class HiWebInputViewStubImpl implements HiWebInputViewStub {

    /**
     * Custom bar entry that adds the in-app voice input.
     */
    private static final String VOICE = "voice";

    /**
     * Null until the first show call and again after release, which is why every method checks it
     * first.
     */
    private HiWebInputView inputView;

    private HiWebInputListener listener;

    /**
     * Kept apart from listener so it can be set before the view exists and installed once
     * obtainView creates the view.
     */
    private HiWebInputListener heightListener;

    /**
     * Non-null once installed; it guards against adding a second layout listener to the same view
     * and is needed to remove it in release.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Set by both show calls, cleared by hide, consumeBackKey and release; isShowing returns it
     * unchanged.
     */
    private boolean showing;

    @Override
    public void setListener(HiWebInputListener listener) {
        this.listener = listener;
        // The callback is stored for a view made later and also pushed at once to a view that
        // already exists.
        if (inputView != null) {
            inputView.setCallBack(listener);
        }
    }

    private HiWebInputView obtainView(Activity activity) {
        if (inputView == null) {
            inputView = new HiWebInputView(activity);
            inputView.attachPanelWithOperation(activity);
            inputView.setCallBack(listener);
            // Must come after inputView is assigned, because installHeightListener returns early
            // while inputView is null.
            installHeightListener();
        }
        return inputView;
    }

    @Override
    public void showInputBar(Activity activity, String keyboardType, ArrayList<String> emotions, boolean enable,
                             int inputLimit, String value, int inputFormat, String inputId,
                             List<String> recommendList, int showAppVoice, boolean must, int height, String extra) {
        HiWebInputView view = obtainView(activity);
        view.setInputId(inputId);
        view.setFixed(must);
        // A limit of 0 or below leaves the view's current limit as it is.
        if (inputLimit > 0) {
            view.setInputLimit(inputLimit);
        }
        // Works on a copy so adding the voice entry never changes the caller's list; a null list
        // gives a bar with no entries.
        ArrayList<String> bar = emotions == null ? new ArrayList<String>() : new ArrayList<>(emotions);
        // For example, emotions ["smile"] with showAppVoice 1 becomes ["smile", "voice"]; a list
        // that already holds "voice" is not given a second one.
        if (showAppVoice == 1 && !bar.contains(VOICE)) {
            bar.add(VOICE);
        }
        view.setCustomBar(bar);
        view.showOperationBar(activity);
        // Mode 1 hides the expression switch, mode 0 shows it; a draft kept for this id comes back.
        view.restoreInput(enable ? 0 : 1, inputId);
        // A null or empty value keeps whatever restoreInput brought back; a non-empty value
        // replaces it.
        if (!TextUtils.isEmpty(value)) {
            view.setValue(value);
            view.setInputState(0, value, false);
        }
        showing = true;
    }

    @Override
    public void attachTo(RelativeLayout parent) {
        // Returns when the bar already sits in this parent, so calling again adds nothing.
        if (inputView == null || parent == null || inputView.getParent() == parent) {
            return;
        }
        // A view can have only one parent, and addView throws if it still has one, so the bar is
        // taken out of its old parent first.
        if (inputView.getParent() instanceof ViewGroup) {
            ((ViewGroup) inputView.getParent()).removeView(inputView);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(inputView, params);
    }

    /**
     * The text typed so far is kept for the id and comes back when the bar shows again.
     */
    @Override
    public void hideInputBar(String inputId) {
        if (inputView != null) {
            // An empty inputId falls back to the id the view currently holds.
            inputView.saveAndClose(TextUtils.isEmpty(inputId) ? inputView.getInputId() : inputId);
        }
        showing = false;
    }

    @Override
    public void showEmotion(Activity activity, String inputId) {
        HiWebInputView view = obtainView(activity);
        view.setInputId(inputId);
        view.showWithMode(2);
        showing = true;
    }

    @Override
    public void setHeightListener(HiWebInputListener listener) {
        this.heightListener = listener;
        installHeightListener();
    }

    private void installHeightListener() {
        // Called from both obtainView and setHeightListener, so whichever runs second does the
        // installing; it returns until both exist and while one is already installed.
        if (inputView == null || heightListener == null || layoutListener != null) {
            return;
        }
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at Integer.MIN_VALUE so the first visible layout always reports.
            private int lastTop = Integer.MIN_VALUE;

            @Override
            public void onGlobalLayout() {
                // A hidden bar reports nothing.
                if (inputView == null || heightListener == null || inputView.getVisibility() != View.VISIBLE) {
                    return;
                }
                int top = inputView.getInputHeight();
                // Only changes are reported; layouts giving 1200, 1200, then 900 send 1200 and
                // then 900.
                if (top != lastTop) {
                    lastTop = top;
                    heightListener.onGlobalChange(inputView.getInputId(), top);
                }
            }
        };
        inputView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public int getInputBarHeight() {
        return inputView == null ? 0 : inputView.getInputHeight();
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public HiWebInputView getInputView() {
        return inputView;
    }

    @Override
    public boolean consumeBackKey() {
        // Acts only on a visible bar; returning true tells the caller the key was handled.
        if (inputView != null && inputView.getVisibility() == View.VISIBLE) {
            inputView.close();
            showing = false;
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        if (inputView != null) {
            if (layoutListener != null) {
                inputView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
            inputView.setCallBack(null);
            if (inputView.getParent() instanceof ViewGroup) {
                ((ViewGroup) inputView.getParent()).removeView(inputView);
            }
        }
        // Clearing every field lets the next show build a new view and install a new layout
        // listener on it.
        inputView = null;
        layoutListener = null;
        listener = null;
        heightListener = null;
        showing = false;
    }
}
