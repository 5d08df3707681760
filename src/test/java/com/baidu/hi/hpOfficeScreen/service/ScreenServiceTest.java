package com.baidu.hi.hpOfficeScreen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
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
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> shown = windows.getViews();
        assertEquals(1, shown.size());

        shown.get(0).performClick();
        shown = windows.getViews();
        assertEquals(1, shown.size());
        View stop = shown.get(0).findViewById(R.id.wireless_stop);

        stop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }
}
