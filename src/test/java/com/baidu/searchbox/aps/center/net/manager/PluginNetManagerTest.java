/*
 * Runs the plugin list fetch twice through one update listener while the server can't be reached,
 * and checks that each fetch still ends in a listener call. The 20-second waits turn a fetch that
 * never reports, or a second fetch dropped as still running, into a test failure instead of a
 * hang.
 */
package com.baidu.searchbox.aps.center.net.manager;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.hi.logic.CoreHost;
import com.baidu.searchbox.aps.base.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PluginNetManagerTest {

    /**
     * The plugin list fetch with the server unreachable (its address is this machine): listeners
     * hear once, and the next fetch is not dropped as still running.
     */
    @Test
    public void unreachableServerStillNotifiesAndAllowsNextFetch() throws Exception {
        Context context = CoreHost.start();
        PluginManager.init(context, true);
        PluginNetManager manager = PluginNetManager.getInstance(context);
        final CountDownLatch first = new CountDownLatch(1);
        // Starts at 2 because the first fetch's call already takes it to 1, so only a call from
        // the second fetch can open it.
        final CountDownLatch second = new CountDownLatch(2);
        manager.addUpdateListener(new PluginNetManager.UpdateListener() {
            @Override
            public void onUpdated() {
                first.countDown();
                second.countDown();
            }
        });
        manager.updateNetData();
        assertTrue(first.await(20, TimeUnit.SECONDS));
        manager.updateNetData();
        assertTrue(second.await(20, TimeUnit.SECONDS));
    }
}
