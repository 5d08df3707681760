package com.baidu.hi.tts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.hi.ttsplugin.PluginInvoker;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TtsControllerTest {

    private static final String TTS = "com.baidu.hi.ttsplugin";

    /**
     * The TTS plugin as the plugin center and the installer leave it: its record, and its APK
     * (tts-plugin.apk: just the manifest of package com.baidu.hi.ttsplugin, made by aapt).
     */
    private static void installTtsPlugin(Application app) throws Exception {
        Plugin plugin = new Plugin(TTS);
        plugin.name = "tts";
        plugin.version = 1;
        plugin.enable = true;
        plugin.visible = true;
        PluginDBManager db = PluginDBManager.getInstance(app);
        db.handleNet(plugin);
        db.handleInstallStart(TTS);
        db.handleInstalled(TTS);
        MAPackageManager manager = MAPackageManager.getInstance(app);
        InputStream apk = TtsControllerTest.class.getResourceAsStream("tts-plugin.apk");
        Files.copy(apk, manager.getInstallFile(TTS).toPath(), StandardCopyOption.REPLACE_EXISTING);
        apk.close();
        manager.handleInstallSuccess(app, TTS, null, 0, null, "1:1.0", null);
    }

    /** The reading settings reach the plugin's "config" command with the gender and the ringer. */
    @Test
    public void configureSendsGenderAndRinger() throws Exception {
        installTtsPlugin(RuntimeEnvironment.getApplication());

        TtsController.getInstance().configure(new TTsConfig("1", "0"));
        for (int i = 0; i < 200 && PluginInvoker.CALLS.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("[config:{\"gender\":\"1\",\"ringer\":\"0\"}]", PluginInvoker.CALLS.toString());
    }
}
