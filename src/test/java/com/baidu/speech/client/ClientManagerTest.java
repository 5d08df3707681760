package com.baidu.speech.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import java.lang.reflect.Field;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientManagerTest {

    /** Each case builds the single instance anew with its own application's context. */
    @Before
    public void dropInstance() throws Exception {
        Field instance = ClientManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Single-command mode: a message goes to the audio HAL as Base64 text in 63-character chunks
     * under baidu_spil0..3; one too long for four chunks is not sent.
     */
    @Test
    public void singleCommandSplitsBase64IntoChunks() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ClientManager manager = ClientManager.getInstance(context, Client.TYPE_SINGLE_COMMAND);

        byte[] data = new byte[150];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String b64 = new String(Base64.encodeBase64(data));
        manager.setMsg(data);
        assertEquals(b64.substring(0, 63), shadowOf(am).getParameter("baidu_spil0"));
        assertEquals(b64.substring(63, 126), shadowOf(am).getParameter("baidu_spil1"));
        assertEquals(b64.substring(126, 189), shadowOf(am).getParameter("baidu_spil2"));
        assertEquals(b64.substring(189), shadowOf(am).getParameter("baidu_spil3"));

        byte[] tooLong = new byte[189];
        manager.setMsg(tooLong);
        assertEquals(b64.substring(0, 63), shadowOf(am).getParameter("baidu_spil0"));
    }

    /**
     * An instance made for a socket type and then started in single-command mode sends through the
     * audio HAL too. (The host's audio stand-in takes no empty value, so the message fills all four
     * chunks.)
     */
    @Test
    public void singleCommandChosenAtStartSendsToTheAudioHal() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ClientManager manager = ClientManager.getInstance(context, Client.TYPE_DomainTCP);

        manager.startClient(Client.TYPE_SINGLE_COMMAND, context.getPackageName());
        byte[] data = new byte[150];
        data[0] = ClientManager.REQ_MSG_RECOGNIZE_BEGIN;
        manager.setMsg(data);
        assertEquals(new String(Base64.encodeBase64(data)).substring(0, 63), shadowOf(am).getParameter("baidu_spil0"));
    }
}
