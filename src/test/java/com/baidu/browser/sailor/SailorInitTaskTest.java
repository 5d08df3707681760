/*
 * Checks under Robolectric that starting BdSailor with a loader listener marks it initialised,
 * keeps the Robolectric application as its app context, and reports one successful load to the
 * listener. The listener adds each callback to a list, so the assertions can tell success, failure
 * and repeated calls apart.
 */
package com.baidu.browser.sailor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.browser.sailor.webkit.loader.IWebkitLoaderListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SailorInitTaskTest {

    /**
     * Starting the web engine runs its init task: it records the application and tells the waiting
     * listener it loaded.
     */
    @Test
    public void startsTheEngineAndTellsTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> heard = new ArrayList<String>();

        BdSailor.getInstance().start(new IWebkitLoaderListener() {
            @Override
            public void onInstallZeusSDKSuccess() {
                heard.add("loaded");
            }

            @Override
            public void onInstallZeusSDKFailed() {
                heard.add("failed");
            }
        }, false);

        assertTrue(BdSailor.getInstance().isInit());
        assertSame(app, BdSailor.getInstance().getAppContext());
        // Comparing the list's text checks which callback ran and that it ran exactly once, by the
        // time start returned, with no looper idling in between.
        assertEquals("[loaded]", heard.toString());
    }
}
