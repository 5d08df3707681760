package com.baidu.speech.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientManagerTest {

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
}
