package com.baidu.hi.webapp.core.webview.input;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The input bar a page may ask for, made when first needed.
 */
public interface HiWebInputViewStub {

    void setListener(HiWebInputListener listener);

    void showInputBar(Activity activity, String keyboardType, ArrayList<String> emotions, boolean enable,
                      int inputLimit, String value, int inputFormat, String inputId,
                      List<String> recommendList, int showAppVoice, boolean must, int height, String extra);

    /**
     * Puts the bar at the bottom of the layout.
     */
    void attachTo(RelativeLayout parent);

    void hideInputBar(String inputId);

    void showEmotion(Activity activity, String inputId);

    /**
     * The listener hears where the bar's top is whenever the bar's layout changes.
     */
    void setHeightListener(HiWebInputListener listener);

    /**
     * The screen y of the bar's edit area; 0 without a bar.
     */
    int getInputBarHeight();

    boolean isShowing();

    HiWebInputView getInputView();

    /**
     * Closes a bar that is still on screen though not asked for; returns whether it did.
     */
    boolean consumeBackKey();

    void release();
}
