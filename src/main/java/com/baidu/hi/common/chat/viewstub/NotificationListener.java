/*
 * Tap callbacks for a notification strip's main area and its right-hand view.
 */
package com.baidu.hi.common.chat.viewstub;

public interface NotificationListener {
    void onTextClick();

    void onRightClick();
}
