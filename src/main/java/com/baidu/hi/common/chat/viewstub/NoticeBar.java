package com.baidu.hi.common.chat.viewstub;

import android.view.View;

/**
 * A notification bar shown on top of a list.
 */
public interface NoticeBar {
    void show(View view, int textRes, int rightRes, boolean isIcon, NotificationListener listener);

    void dismiss();

    boolean isVisible();
}
