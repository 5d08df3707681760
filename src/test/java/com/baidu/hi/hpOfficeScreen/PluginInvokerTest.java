/*
 * Checks the plugin's entry point as the container calls it: invoke with the "startWireless"
 * method and a JSON settings string should start MainActivity with each setting copied into an
 * intent extra. Results are observed through Robolectric's record of started activities and
 * through a callback that stores the last status code in a one-element array. PluginInvoker keeps
 * the caller's callback in the static pendingCallback, so setUp clears it before each test.
 */
package com.baidu.hi.hpOfficeScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.baidu.hi.hpOfficeScreen.ui.MainActivity;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plugin container calls the wireless-screen plugin through its PluginInvoker: "startWireless"
 * opens the cast screen with the caller's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginInvokerTest {

    private Application app;
    /**
     * Starts at -1 so it stays -1 if onResult is never called; an array so the anonymous callback
     * can write to it.
     */
    private final int[] status = {-1};
    private final InvokeCallback callback = new InvokeCallback() {
        @Override
        public void onResult(int statusCode, String result) {
            status[0] = statusCode;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // pendingCallback is static and outlives a test; clearing it lets each test see only what
        // its own invoke stored.
        PluginInvoker.pendingCallback = null;
    }

    @Test
    public void startWirelessOpensTheCastScreenWithTheGivenSettings() {
        new PluginInvoker().invoke(app, "com.baidu.hi.wireless", "startWireless",
                "{\"title\":\"Room 1\",\"wirelessCode\":\"123456\",\"immersive\":\"#112233\",\"remoteCount\":3}",
                callback, new InvokeListener[0]);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The application context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Room 1", started.getStringExtra("title"));
        assertEquals("123456", started.getStringExtra("wirelessCode"));
        assertEquals("#112233", started.getStringExtra("immersive"));
        // remoteCount arrives as a JSON number and comes out as an int extra; the -1 default would
        // show it was missing.
        assertEquals(3, started.getIntExtra("remoteCount", -1));
        // startWireless reports status 0 through the callback.
        assertEquals(0, status[0]);
        assertSame(callback, PluginInvoker.pendingCallback);
        assertTrue(new PluginInvoker().getMethodList().contains("startWireless"));
    }

    /** A bad value stops reading the settings where it stands; the screen still opens with those before it. */
    @Test
    public void aBadSettingKeepsTheEarlierOnesAndAnUnknownMethodOpensNothing() {
        // port holds text where a number is read, so reading stops there: title, before it, is
        // copied, and wirelessCode, after it, is not.
        new PluginInvoker().startWirelessActivity(app, "{\"title\":\"T\",\"port\":\"not a number\",\"wirelessCode\":\"1\"}");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("T", started.getStringExtra("title"));
        assertFalse(started.hasExtra("wirelessCode"));

        // An unknown method name starts no activity and never calls the callback, leaving status
        // at -1, yet the callback is still stored as pendingCallback.
        new PluginInvoker().invoke(app, "com.baidu.hi.wireless", "stopWireless", null, callback, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(-1, status[0]);
        assertSame(callback, PluginInvoker.pendingCallback);
    }
}
