package com.baidu.hi.kpswitch;

/**
 * Told by {@link com.baidu.hi.kpswitch.util.KeyboardUtil} about the soft keyboard's height and
 * whether it is showing.
 */
public interface KPSwitchPanelListener {

    void setKeyboardHeight(int keyboardHeight);

    void setKeyboardShowing(boolean isKeyboard);
}
