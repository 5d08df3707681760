package com.baidu.hi.voice.presenter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.voice.CallServer;
import com.baidu.hi.voice.utils.MediaSessionCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadsetButtonTest {

    /**
     * One press of the headset button during a call ends it with one leave request, also when the
     * media session was opened again for the call before the first one was released (as a call
     * set-up that was never torn down leaves it).
     */
    @Test
    public void onePressPostsOneLeave() throws Exception {
        Application app = CallServer.signIn("headset");
        CallServer.callBob(app);
        CallServer.bobAnswers();
        new MediaSessionCompat(app, new InCallPresenter.MediaCallback(InCallPresenter.getInstance().getCurrentCall()));

        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        CoreHost.await(() -> false, 2);

        assertEquals(1, CallServer.posted().stream().filter(p -> p.contains("\nmethod:leave\n")).count());
        CallServer.stopEngine();
    }
}
