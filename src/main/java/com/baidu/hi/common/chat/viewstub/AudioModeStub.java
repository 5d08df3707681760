/*
 * Contract for a banner that shows an icon and text after a delay, then hides again.
 */
package com.baidu.hi.common.chat.viewstub;

import android.app.Activity;
import android.os.Handler;

/**
 * Title:语音模式view
 */
public interface AudioModeStub {

    void show(Activity activity, Handler handler, long delay, int audioIconRes, int audioTextRes, int durationMillis);

    boolean isVisible();
}
