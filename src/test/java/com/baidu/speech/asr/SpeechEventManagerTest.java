/*
 * Exercises SpeechEventManager.startAsr, which rewrites the caller's JSON parameters in place, and
 * initModelFile, which copies a model file. The startAsr tests read the same JSONObject back after
 * the call to check filled defaults and the values derived from the VAD endpoint timeout and the
 * one-shot wake-up fields; two of them also read the statics CommonParam.Audio_MILS and
 * ClientManager.enableIPC that the call sets. Those statics and the registered listener outlive a
 * test, so tearDown exits, unregisters, releases and restores enableIPC to true after each one.
 */
package com.baidu.speech.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.baidu.speech.EventListener;
import com.baidu.speech.client.ClientManager;
import com.baidu.speech.utils.CommonParam;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechEventManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private final EventListener listener = new EventListener() {
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            events.add(name + " " + params);
        }
    };

    @After
    public void tearDown() {
        SpeechEventManager.exitASR();
        SpeechEventManager.unregisterASRListener(listener);
        SpeechEventManager.release();
        ClientManager.enableIPC = true;
    }

    /** The asr phase turns an endpoint timeout into frame counts and fills the defaults. */
    @Test
    public void startAsrFillsDefaultsAndEndpointFrames() throws Exception {
        JSONObject params = new JSONObject();
        params.put("pid", 42);
        // At 10 ms a frame, 1500 ms is 150 frames, the expected end backtrack; the maximum wait is
        // one frame more, 151.
        params.put(SpeechConstant.VAD_ENDPOINT_TIMEOUT, 1500);
        SpeechEventManager.startAsr(RuntimeEnvironment.getApplication(), params, listener);

        assertEquals(42, params.getInt("pid"));
        assertEquals("ONLINE_APP_KEY_PLACEHOLDER", params.getString("key"));
        assertEquals("dnn", params.getString("vad"));
        assertTrue(params.getBoolean("enable-early-return"));
        assertEquals(151, params.getInt(SpeechConstant.ASR_PARAM_KEY_MAX_WAIT_DURATION));
        assertEquals(150, params.getInt(SpeechConstant.ASR_PARAM_KEY_END_BACK_FRAME));
        assertEquals(40, params.getInt("vad.min-speech-duration"));
    }

    /** One-shot: the audio start is the wake-up time less the backtrack, and the one-shot limits win. */
    @Test
    public void oneShotTakesAudioStartFromWakeupAndOverridesLimits() throws Exception {
        JSONObject params = new JSONObject();
        params.put("wpIsOneshot", 1);
        params.put("wpBacktrackFrameLen", 50);
        // The expected audio start of 7800 lies 2200 ms before this wake-up time of 10000.
        params.put("wakeupTime", 10000L);
        // The 500 given here is overwritten with 1790; the wait of 180 is again one frame past
        // 1790 / 10 = 179.
        params.put(SpeechConstant.VAD_ENDPOINT_TIMEOUT, 500);
        SpeechEventManager.startAsr(RuntimeEnvironment.getApplication(), params, listener);

        assertEquals(7800L, CommonParam.Audio_MILS);
        assertEquals(1790, params.getInt(SpeechConstant.VAD_ENDPOINT_TIMEOUT));
        assertEquals(180, params.getInt(SpeechConstant.ASR_PARAM_KEY_MAX_WAIT_DURATION));
        assertEquals(178, params.getInt(SpeechConstant.ASR_PARAM_KEY_END_BACK_FRAME));
        assertEquals(1, params.getInt("wakeup_status"));
    }

    /** A server URL with "dcs" turns IPC off unless the caller chose it. */
    @Test
    public void dcsServerTurnsIpcOffUnlessChosen() throws Exception {
        JSONObject params = new JSONObject();
        // The URL contains dcs and there is no enable_spil_ipc key, so IPC is switched off.
        params.put("decoder-server.url", "https://dcs.local/v2");
        SpeechEventManager.startAsr(RuntimeEnvironment.getApplication(), params, listener);
        assertFalse(ClientManager.enableIPC);
        assertEquals(600, params.getInt("vad.head-sil-duration"));

        JSONObject chosen = new JSONObject();
        chosen.put("decoder-server.url", "https://dcs.local/v2");
        // The first call left enableIPC false, so the true asserted below is set by this call, not
        // carried over.
        chosen.put("enable_spil_ipc", true);
        SpeechEventManager.startAsr(RuntimeEnvironment.getApplication(), chosen, listener);
        assertTrue(ClientManager.enableIPC);
    }

    /** The model file is copied once; an identical target is kept, a changed one copied again. */
    @Test
    public void initModelFileCopiesOnlyWhenChanged() throws Exception {
        File source = tmp.newFile("model.dat");
        write(source, "model-1");
        File target = new File(tmp.getRoot(), "copy.dat");

        // First call: the target doesn't exist yet, so the source is copied.
        assertTrue(SpeechEventManager.initModelFile(source.getPath(), target.getPath()));
        assertEquals("model-1", read(target));
        long copied = target.lastModified();
        // The copy's timestamp is set back 10 seconds; a second copy would change it, so finding
        // it unchanged proves the identical target was kept.
        assertTrue(target.setLastModified(copied - 10000));
        assertTrue(SpeechEventManager.initModelFile(source.getPath(), target.getPath()));
        assertEquals(copied - 10000, target.lastModified());

        // Same target, new source content: the files now differ and the target is replaced.
        write(source, "model-2");
        assertTrue(SpeechEventManager.initModelFile(source.getPath(), target.getPath()));
        assertEquals("model-2", read(target));

        // Both an empty source path and a missing source file return false.
        assertFalse(SpeechEventManager.initModelFile("", target.getPath()));
        assertFalse(SpeechEventManager.initModelFile(new File(tmp.getRoot(), "none").getPath(),
                new File(tmp.getRoot(), "none-copy").getPath()));
    }

    /**
     * Overwrites the file with the string's UTF-8 bytes; try-with-resources closes the stream even
     * if the write fails.
     */
    private static void write(File f, String s) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(Charset.forName("UTF-8")));
        }
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), Charset.forName("UTF-8"));
    }
}
