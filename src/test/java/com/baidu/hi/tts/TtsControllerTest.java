/*
 * Installs a test plugin package, asks TtsController to configure reading, and waits until the
 * test PluginInvoker has recorded a call. It then checks that exactly one call was recorded:
 * config, with the gender and the ringer as JSON.
 */
package com.baidu.hi.tts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.hi.ttsplugin.PluginInvoker;
import com.baidu.searchbox.plugin.api.PluginInvokerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TtsControllerTest {

    private static final String TTS = "com.baidu.hi.ttsplugin";

    /** The reading settings reach the plugin's "config" command with the gender and the ringer. */
    @Test
    public void configureSendsGenderAndRinger() throws Exception {
        // tts-plugin.apk: just the manifest of package com.baidu.hi.ttsplugin
        PluginInvokerTest.installPlugin(RuntimeEnvironment.getApplication(), TTS, "tts", 1,
                TtsControllerTest.class.getResourceAsStream("tts-plugin.apk"));

        TtsController.getInstance().configure(new TTsConfig("1", "0"));
        // The loop ends once a call is recorded or after 200 rounds of 50 ms, about 10 seconds in
        // all, and each round idles the main looper so that work posted there runs.
        for (int i = 0; i < 200 && PluginInvoker.CALLS.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("[config:{\"gender\":\"1\",\"ringer\":\"0\"}]", PluginInvoker.CALLS.toString());
    }
}
