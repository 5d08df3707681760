package com.baidu.hi.voicecontrol.activities;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {

    /**
     * The voice screen keeps the screen on while it is open, and keeps the window flags that the
     * platform and its theme gave the window (laid out in the screen, touches split).
     */
    @Test
    public void theVoiceScreenKeepsTheScreenOnAndTheWindowsOtherFlags() throws Exception {
        CoreHost.start();
        CoreHost.signIn("speaker");
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();

        int flags = voice.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int given = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        assertEquals(given, flags & given);
    }
}
