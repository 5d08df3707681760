/*
 * Checks the plugin API manager against the plugin library's own managers in a Robolectric
 * application. Asynchronous init must report its finish to a caller and leave every plugin inited.
 * getPluginInfo must read the plugin database and prefer the installed record over one only
 * offered from the network.
 */
package com.baidu.hi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.hi.HiApplication;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;
import com.baidu.searchbox.aps.center.init.manager.PluginInitManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HiPluginAPIManagerTest {

    /** The application initialises the plugin library at start; a later caller hears the finish too. */
    @Test
    public void applicationStartInitialisesPlugins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms Robolectric built the app's own application class rather than a plain
        // Application.
        assertTrue(app instanceof HiApplication);
        final CountDownLatch finished = new CountDownLatch(1);
        HiPluginAPIManager.getInstance().doInitAsync(app, new PluginInitManager.InitCallback() {
            @Override
            public void onFinish() {
                finished.countDown();
            }

            @Override
            public void onInited(String packageName) {
            }
        });
        // The latch makes the test wait up to 20 seconds for onFinish and fail if it never fires.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        assertTrue(PluginInitManager.getInstance(app).hasAllInited());
    }

    /** The plugin info is the installed record, else the offered one, else none. */
    @Test
    public void pluginInfoPrefersTheInstalledRecord() {
        Application app = RuntimeEnvironment.getApplication();
        PluginDBManager db = PluginDBManager.getInstance(app);
        HiPluginAPIManager api = HiPluginAPIManager.getInstance();
        // With no record for the package, getPluginInfo returns null.
        assertNull(api.getPluginInfo(app, "com.example.info"));

        // An offered record from the network is enough while nothing is installed.
        db.handleNet(plugin("com.example.info", 4));
        assertEquals(4, api.getPluginInfo(app, "com.example.info").version);

        // Marks the package installed at the offered version 4, after which a newer offer of 5
        // arrives. The info stays at 4, the installed version.
        db.handleInstallStart("com.example.info");
        db.handleInstalled("com.example.info");
        db.handleNet(plugin("com.example.info", 5));
        assertEquals(4, api.getPluginInfo(app, "com.example.info").version);
    }

    /**
     * Builds an enabled, visible plugin record with the given package and version, in the form
     * handleNet receives.
     */
    private static Plugin plugin(String packageName, long version) {
        Plugin plugin = new Plugin(packageName);
        plugin.name = "info";
        plugin.version = version;
        plugin.enable = true;
        plugin.visible = true;
        return plugin;
    }
}
