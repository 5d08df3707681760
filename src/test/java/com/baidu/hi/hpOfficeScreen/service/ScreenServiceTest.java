/*
 * Tests ScreenService's floating windows through Robolectric's shadow window manager, whose
 * getViews lists the views currently added. Each test first creates the plugin application as the
 * container does, then creates the service, which adds one floating button straight away. The
 * tests click views and send configuration changes, then count the windows and check whether the
 * service stopped itself.
 */
package com.baidu.hi.hpOfficeScreen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;
import com.baidu.hi.hpOfficeScreen.local.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {

    /**
     * While casting, a floating button floats over other apps; tapping it opens the panel, whose
     * stop button ends the cast, takes the panel away and stops the service.
     */
    @Test
    public void floatingButtonOpensThePanelThatStopsTheCast() {
        Application app = RuntimeEnvironment.getApplication();
        WirelessScreenApplication plugin = new WirelessScreenApplication();
        plugin.setApplicationProxy(app);
        plugin.setTargetPackageName("com.baidu.hi.hpOfficeScreen");
        plugin.onCreate();

        ServiceController<ScreenService> controller = Robolectric.buildService(ScreenService.class).create();
        ScreenService service = controller.get();
        // The shadow of the service's own window manager, so views the service adds and removes
        // are visible to the test.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> shown = windows.getViews();
        // Once created, the service shows exactly one window, the floating button.
        assertEquals(1, shown.size());

        // Clicking the button swaps it for the panel, still a single window, which holds the stop
        // button.
        shown.get(0).performClick();
        shown = windows.getViews();
        assertEquals(1, shown.size());
        View stop = shown.get(0).findViewById(R.id.wireless_stop);

        stop.performClick();
        // Idle so any work posted by the stop click runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows.getViews().isEmpty());
        // isStoppedBySelf is true only once the service has called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    /**
     * A configuration change in portrait while the panel is open docks it again as the one
     * floating button; after a turn to landscape, which takes the windows away, the cast's end
     * still stops the service.
     */
    @Test
    public void configurationChangesKeepOneFloatingWindowAndTheCastCanStillEnd() {
        Application app = RuntimeEnvironment.getApplication();
        WirelessScreenApplication plugin = new WirelessScreenApplication();
        plugin.setApplicationProxy(app);
        plugin.setTargetPackageName("com.baidu.hi.hpOfficeScreen");
        plugin.onCreate();

        ServiceController<ScreenService> controller = Robolectric.buildService(ScreenService.class).create();
        ScreenService service = controller.get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // Opens the panel first, so the portrait change starts from the panel.
        windows.getViews().get(0).performClick();
        Configuration turned = new Configuration(service.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(turned);
        assertEquals(1, windows.getViews().size());
        // The remaining window has no stop button, so it is the floating button and not the panel.
        assertEquals(null, windows.getViews().get(0).findViewById(R.id.wireless_stop));

        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(turned);
        // Landscape removes every floating window.
        assertTrue(windows.getViews().isEmpty());
        // Called directly as the cast's end; it must stop the service even with no window left to
        // remove.
        service.onConnected();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }
}
