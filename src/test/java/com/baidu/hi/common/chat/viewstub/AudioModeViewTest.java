/*
 * Builds a hand-made view tree with the four ids AudioModeView looks up, then drives the banner's
 * timing through Robolectric's paused main looper. Each test calls show with a delay, an icon, a
 * text resource and a duration, moves the looper clock with advance, and checks the container's
 * visibility and the text. The shared handler posts onto the main looper, so nothing the view
 * schedules runs until advance idles the looper for the given time.
 */
package com.baidu.hi.common.chat.viewstub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioModeViewTest {

    private Activity activity;
    private LinearLayout container;
    private ImageView close;
    private TextView text;
    /**
     * Bound to the main looper, so runnables posted through it wait on Robolectric's clock and run
     * only when advance moves it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        container = new LinearLayout(activity);
        container.setId(R.id.chat_audio_mode_container);
        // The container starts GONE, so a visible banner can only come from the view itself.
        container.setVisibility(View.GONE);
        close = new ImageView(activity);
        close.setId(R.id.chat_audio_mode_close);
        ImageView icon = new ImageView(activity);
        icon.setId(R.id.chat_audio_mode_icon);
        text = new TextView(activity);
        text.setId(R.id.chat_audio_mode_text);
        container.addView(close);
        container.addView(icon);
        container.addView(text);
        root.addView(container);
        activity.setContentView(root);
    }

    /**
     * Runs every main-looper task that falls due within the next millis; advance(0) runs only
     * tasks already due.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theBannerAppearsAfterTheDelayAndHidesAfterTwoSecondsByDefault() {
        AudioModeView view = new AudioModeView();
        // The last argument is 0; the steps below show the banner still hides on its own.
        view.show(activity, handler, 500, R.drawable.chat_top_msg_tips_selector, R.string.app_name, 0);

        assertFalse(view.isVisible());
        advance(500);
        assertTrue(view.isVisible());
        assertEquals(activity.getString(R.string.app_name), text.getText().toString());

        // Trace: shown at 500 ms, still visible at 1500, gone at 2600, so the default display time
        // lies between 1000 and 2100 ms.
        advance(1000);
        assertTrue(view.isVisible());
        advance(1100);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void theCloseButtonHidesTheBannerAndANewShowCancelsThePendingOne() {
        AudioModeView view = new AudioModeView();
        // A duration of 10000 keeps the banner up long after the click, so the GONE state below
        // can only come from the close button.
        view.show(activity, handler, 0, R.drawable.chat_top_msg_tips_selector, R.string.app_name, 10000);
        advance(0);
        assertTrue(view.isVisible());

        close.performClick();
        advance(0);
        assertEquals(View.GONE, container.getVisibility());

        // The second show replaces the first before it fires, so only one banner appears.
        view.show(activity, handler, 1000, R.drawable.chat_top_msg_tips_selector, R.string.app_name, 0);
        view.show(activity, handler, 3000, R.drawable.chat_top_msg_tips_selector, R.string.accept_group_msg, 0);
        // At 1000 ms the first show would have fired; staying hidden proves it was cancelled, and
        // at 3000 the second fires with its own text.
        advance(1000);
        assertFalse(view.isVisible());
        advance(2000);
        assertEquals(activity.getString(R.string.accept_group_msg), text.getText().toString());
        assertTrue(view.isVisible());
    }
}
