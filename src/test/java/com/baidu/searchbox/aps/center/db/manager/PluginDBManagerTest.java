/*
 * Drives PluginDBManager through a plugin's life and reads the outcome back through
 * PluginGroupManager.getPluginGroup, which exposes update, download and install records. In the
 * tests, handleNet records an offer as the update and handleInstallStart moves it to download.
 * handleInstalled makes it the install record, handleReset puts an interrupted download back as
 * the update, handleControl changes enable flags, and handleUninstalled marks or drops the
 * install. After each call the group is fetched again before it is checked.
 */
package com.baidu.searchbox.aps.center.db.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.net.PluginActionTaskHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginDBManagerTest {

    /**
     * Each plugin built here is enabled and visible, with a download URL on the loopback address.
     */
    private static Plugin plugin(String packageName, long version) {
        Plugin plugin = new Plugin(packageName);
        plugin.name = "P";
        plugin.version = version;
        plugin.downloadUrl = "http://127.0.0.1/p.apk";
        plugin.enable = true;
        plugin.visible = true;
        return plugin;
    }

    /** A plugin's records through offer, install start, install, a newer offer, control and uninstall. */
    @Test
    public void installStateMachine() {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = "com.example.sm";
        PluginDBManager db = PluginDBManager.getInstance(context);

        db.handleNet(plugin(pkg, 5));
        PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(context, pkg);
        assertNotNull(group.updatePlugin);
        assertNull(group.installPlugin);

        // Starting the install moves version 5 from update to download.
        db.handleInstallStart(pkg);
        group = PluginGroupManager.getPluginGroup(context, pkg);
        assertNull(group.updatePlugin);
        assertEquals(5, group.downloadPlugin.version);

        // Once installed, version 5 leaves download, becomes the install record, and is the
        // version PluginCache reports.
        db.handleInstalled(pkg);
        group = PluginGroupManager.getPluginGroup(context, pkg);
        assertNull(group.downloadPlugin);
        assertEquals(5, group.installPlugin.version);
        assertEquals(5, PluginCache.getInstance(pkg).getInstallVersion(context));

        // the server offering the installed version again adds no update; a newer one does
        db.handleNet(plugin(pkg, 5));
        assertNull(PluginGroupManager.getPluginGroup(context, pkg).updatePlugin);
        db.handleNet(plugin(pkg, 6));
        assertEquals(6, PluginGroupManager.getPluginGroup(context, pkg).updatePlugin.version);

        // disabling version 5 disables the installed record only
        db.handleControl(pkg, PluginActionTaskHelper.parseDisable("[\"5\"]"), -1L, -1L);
        group = PluginGroupManager.getPluginGroup(context, pkg);
        assertFalse(group.installPlugin.enable);
        assertTrue(group.updatePlugin.enable);

        // an uninstall while the plugin is open only marks the record
        db.handleUninstalled(pkg, false);
        assertTrue(PluginGroupManager.getPluginGroup(context, pkg).installPlugin.needRemove);
        db.handleUninstalled(pkg, true);
        assertNull(PluginGroupManager.getPluginGroup(context, pkg).installPlugin);
    }

    /** An interrupted install offers the plugin again; a forced version disables older installs. */
    @Test
    public void resetAndForcedVersion() {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = "com.example.reset";
        PluginDBManager db = PluginDBManager.getInstance(context);

        // handlePreset with true makes version 2 the install record, as the assertion on
        // installPlugin below shows.
        db.handlePreset(true, plugin(pkg, 2));
        db.handleNet(plugin(pkg, 4));
        db.handleInstallStart(pkg);
        // Reset drops the download record and offers version 4 again as the update. The installed
        // version 2 is untouched.
        db.handleReset(pkg);
        PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(context, pkg);
        assertNull(group.downloadPlugin);
        assertEquals(4, group.updatePlugin.version);
        assertEquals(2, group.installPlugin.version);

        // The disable list is empty here. With 4 as the last argument, the installed 2 is disabled
        // and the update 4 stays enabled.
        db.handleControl(pkg, PluginActionTaskHelper.parseDisable(""), -1L, 4L);
        group = PluginGroupManager.getPluginGroup(context, pkg);
        assertFalse(group.installPlugin.enable);
        assertTrue(group.updatePlugin.enable);
    }
}
