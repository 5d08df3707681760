/*
 * Launches MainActivity under Robolectric after creating the plugin application as the container
 * does, and checks what the screen shows. Two tests pass a room code in the "wirelessCode" extra
 * and expect the code field to show it split in two groups of three with the cast button enabled;
 * one of them first starts RecordingTimer so the screen opens while a cast runs. The third builds
 * MainActivity and MeetingSearchActivity in turn and checks ActivityStack after the first is
 * destroyed.
 */
package com.baidu.hi.hpOfficeScreen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;
import com.baidu.hi.hpOfficeScreen.local.R;
import com.baidu.hi.hpOfficeScreen.util.ActivityStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The cast screen opened with a room code fills the code in and is ready to cast to it. */
    @Test
    public void openedWithACodeFillsItIn() {
        Application app = RuntimeEnvironment.getApplication();
        WirelessScreenApplication plugin = new WirelessScreenApplication();
        plugin.setApplicationProxy(app);
        plugin.setTargetPackageName("com.baidu.hi.hpOfficeScreen");
        plugin.onCreate();
        // Six digits go in; the field shows them with a space after the third, so "123456" becomes
        // "123 456".
        Intent intent = new Intent(app, MainActivity.class).putExtra("wirelessCode", "123456");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Idle the main looper so work posted during setup has run before the field is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("123 456", ((EditText) activity.findViewById(R.id.wireless_screen_code)).getText().toString());
        // With a code filled in, the cast button is enabled.
        assertTrue(((Button) activity.findViewById(R.id.wireless_button)).isEnabled());
        controller.destroy();
    }

    /**
     * Opened with a new room code while a cast runs, the screen stops that cast and fills the new
     * code in, ready to cast to it.
     */
    @Test
    public void openedWithANewCodeWhileCastingFillsItIn() {
        Application app = RuntimeEnvironment.getApplication();
        WirelessScreenApplication plugin = new WirelessScreenApplication();
        plugin.setApplicationProxy(app);
        plugin.setTargetPackageName("com.baidu.hi.hpOfficeScreen");
        plugin.onCreate();
        // Starting the singleton timer means a cast is running when the screen opens; the new code
        // must still fill the field and leave the button enabled.
        com.baidu.hi.hpOfficeScreen.util.RecordingTimer.getInstance().startRecording();
        Intent intent = new Intent(app, MainActivity.class).putExtra("wirelessCode", "654321");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("654 321", ((EditText) activity.findViewById(R.id.wireless_screen_code)).getText().toString());
        assertTrue(((Button) activity.findViewById(R.id.wireless_button)).isEnabled());
        controller.destroy();
    }

    /**
     * The cast screen closed while the meeting-room search is open over it leaves the search as the
     * top of the plugin's stack.
     */
    @Test
    public void closingTheScreenUnderTheSearchKeepsTheSearchOnTop() {
        Application app = RuntimeEnvironment.getApplication();
        WirelessScreenApplication plugin = new WirelessScreenApplication();
        plugin.setApplicationProxy(app);
        plugin.setTargetPackageName("com.baidu.hi.hpOfficeScreen");
        plugin.onCreate();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The search is built after the main screen, so it sits above it on the plugin's stack.
        ActivityController<MeetingSearchActivity> search = Robolectric.buildActivity(MeetingSearchActivity.class).setup();

        // Destroying the lower activity must remove only that activity, leaving the top entry in
        // place.
        main.destroy();

        assertEquals(search.get(), ActivityStack.getInstance().peek());
        search.destroy();
    }
}
