package com.baidu.searchbox.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;
import com.baidu.hi.hpOfficeScreen.ui.MainActivity;
import com.baidu.hi.plugin.HiPluginAPIManager;
import com.baidu.megapp.ProxyEnvironment;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginInvokerTest {

    private static final String CAST = "com.baidu.hi.hpOfficeScreen";

    private final List<String> results = new ArrayList<String>();
    private final InvokeCallback callback = new InvokeCallback() {
        @Override
        public void onResult(int statusCode, String result) {
            results.add(statusCode + ":" + result);
        }
    };

    /**
     * A plugin as the plugin center and the installer leave it: its record, and its APK, which
     * holds just the plugin's manifest (made by aapt); its classes come from the host's loader, as
     * on the JVM no dex loads.
     */
    public static void installPlugin(Application app, String pkg, String name, int version, InputStream apk)
            throws Exception {
        Plugin plugin = new Plugin(pkg);
        plugin.name = name;
        plugin.version = version;
        plugin.enable = true;
        plugin.visible = true;
        PluginDBManager db = PluginDBManager.getInstance(app);
        db.handleNet(plugin);
        db.handleInstallStart(pkg);
        db.handleInstalled(pkg);
        MAPackageManager manager = MAPackageManager.getInstance(app);
        Files.copy(apk, manager.getInstallFile(pkg).toPath(), StandardCopyOption.REPLACE_EXISTING);
        apk.close();
        manager.handleInstallSuccess(app, pkg, null, 0, null, version + ":1.0", null);
    }

    /**
     * The host invokes the installed cast plugin: it is loaded, its application created, and its
     * entry opens the cast screen; its classes can then be asked for.
     */
    @Test
    public void invokesTheInstalledCastPlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // cast-plugin.apk: package com.baidu.hi.hpOfficeScreen with application
        // .WirelessScreenApplication and activity .ui.MainActivity
        installPlugin(app, CAST, "cast", 3, getClass().getResourceAsStream("cast-plugin.apk"));

        HiPluginAPIManager.getInstance().invokePlugin(app, CAST, "startWireless", "", "{\"title\":\"Room 1\"}",
                null, callback, null, 0, null);
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("[0:null]", results.toString());
        assertTrue(ProxyEnvironment.isApplicationCreated(CAST));
        assertNotNull(WirelessScreenApplication.getInstance());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Room 1", started.getStringExtra("title"));

        // a plugin class is had by its name or its alias, and not at all from a plugin that can't be loaded
        assertEquals(com.baidu.hi.hpOfficeScreen.PluginInvoker.class, PluginInvoker.invokePluginClass(CAST,
                CAST + ".NoSuchClass", CAST + ".PluginInvoker", true));
        try {
            PluginInvoker.invokePluginClass(CAST, CAST + ".NoSuchClass", null, true);
            fail();
        } catch (PluginInvokeException expected) {
        }
        try {
            PluginInvoker.invokePluginClass("com.example.none", CAST + ".PluginInvoker", null, true);
            fail();
        } catch (PluginInvokeException expected) {
        }
    }

    /**
     * A plugin with no record is not loaded: the caller hears at once that it is not installed
     * (-2), with the checks' code.
     */
    @Test
    public void aPluginNotInstalledReportsAFailureCode() {
        Application app = RuntimeEnvironment.getApplication();
        HiPluginAPIManager.getInstance().invokePlugin(app, "com.example.none", "startPlugin", "", "{}",
                null, callback, null, 0, null);
        assertEquals("[-2:-1000000]", results.toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
