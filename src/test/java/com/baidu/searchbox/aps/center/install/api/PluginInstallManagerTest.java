/*
 * Runs HiPluginAPIManager's install and uninstall end to end against PluginDBManager and
 * MAPackageManager records. Each call returns whether it was accepted right away and reports its
 * result later through a callback. The tests poll for that result by sleeping and idling the main
 * looper: up to 300 rounds of 50 ms (15 s) for the install, and 100 rounds (5 s) for the
 * uninstall. Each result is recorded as a joined string so that one assertEquals checks the whole
 * outcome.
 */
package com.baidu.searchbox.aps.center.install.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.hi.plugin.HiPluginAPIManager;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginInstallManagerTest {

    /**
     * Installing an offered plugin first asks the plugin server for it; with the server out of
     * reach (its address is this machine) the install fails with the network code and nothing is
     * installed.
     */
    @Test
    public void anUnreachablePluginServerFailsTheInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = "com.example.offline";
        Plugin plugin = new Plugin(pkg);
        plugin.name = "offline";
        plugin.version = 3;
        plugin.enable = true;
        plugin.visible = true;
        // The download URL points at the loopback address, so the request to the server fails.
        plugin.downloadUrl = "http://127.0.0.1/offline.apk";
        // The offer is recorded first so the install has a plugin to ask the server for.
        PluginDBManager.getInstance(app).handleNet(plugin);
        final List<String> results = new ArrayList<String>();

        boolean accepted = HiPluginAPIManager.getInstance().startInstall(app, pkg, new PluginInstallCallback() {
            @Override
            public void onResult(String packageName, int resultCode, String extraInfo) {
                results.add(packageName + ":" + resultCode + ":" + extraInfo);
            }
        });
        // The loop stops as soon as a result arrives. If it runs out, the empty list fails the
        // assertEquals below.
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(accepted);
        // The failure arrives as result code 2, with extraInfo carrying status_code 101 as JSON.
        assertEquals("[com.example.offline:2:{\"status_code\":101}]", results.toString());
        assertFalse(MAPackageManager.getInstance(app).isPackageInstalled(pkg));
    }

    /** Uninstalling an installed plugin removes its APK and record and reports success. */
    @Test
    public void uninstallRemovesTheInstalledPlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = "com.example.removable";
        Plugin plugin = new Plugin(pkg);
        plugin.name = "removable";
        plugin.version = 2;
        plugin.enable = true;
        plugin.visible = true;
        plugin.removable = true;
        PluginDBManager db = PluginDBManager.getInstance(app);
        db.handleNet(plugin);
        // The offer, install start and install calls give PluginDBManager an install record. The
        // empty file and handleInstallSuccess give MAPackageManager an installed package.
        db.handleInstallStart(pkg);
        db.handleInstalled(pkg);
        MAPackageManager manager = MAPackageManager.getInstance(app);
        new java.io.FileOutputStream(manager.getInstallFile(pkg)).close();
        manager.handleInstallSuccess(app, pkg, null, 0, null, "2", null);
        final List<String> results = new ArrayList<String>();

        boolean accepted = HiPluginAPIManager.getInstance().uninstall(app, pkg, new PluginUninstallCallback() {
            @Override
            public void onResult(String name, int resultCode) {
                results.add(name + ":" + resultCode);
            }
        });
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(accepted);
        // Result code 1 is what a successful uninstall reports here.
        assertEquals("[com.example.removable:1]", results.toString());
        assertNull(manager.getPackageInfo(pkg));
        // The uninstall clears both the package manager's info and the plugin group's install
        // record.
        assertNull(PluginGroupManager.getPluginGroup(app, pkg).installPlugin);
    }
}
