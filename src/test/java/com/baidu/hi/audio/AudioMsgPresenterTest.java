package com.baidu.hi.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.presenter.VoicePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioMsgPresenterTest {

    /** The chat's recording panel as the presenter sees it: a one-to-one chat; what it is told is kept. */
    private static AudioMsgPresenter.AudioMsgView panel(final List<String> calls) {
        return (AudioMsgPresenter.AudioMsgView) Proxy.newProxyInstance(AudioMsgPresenterTest.class.getClassLoader(),
                new Class<?>[]{AudioMsgPresenter.AudioMsgView.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getReturnType() == int.class) {
                        return 1;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /**
     * Recording a voice message records through the speech service for its text; with no speech
     * service, once the recording stops, the user is told the network is at fault.
     */
    @Test
    public void recordingWithNoSpeechServiceStopsWithANetworkHint() throws Exception {
        SignedInUser.signIn(1006L);
        // the recognizer is one per process, and refuses a session started right after another:
        // this test's process starts with a new one
        java.lang.reflect.Field instance = VoicePresenter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        List<String> calls = new CopyOnWriteArrayList<>();
        AudioMsgPresenter presenter = new AudioMsgPresenter(panel(calls));

        presenter.startRecording();
        assertEquals(".hd", AudioMessage.FORMAT);
        assertTrue(calls.contains("initAudioMsgParams"));
        for (int i = 0; i < 250 && !VoicePresenter.getInstance(RuntimeEnvironment.getApplication()).isRunning(); i++) {
            Thread.sleep(20);
        }
        presenter.stopRecording(false);
        String hint = RuntimeEnvironment.getApplication().getString(R.string.audio_network_hint);
        for (int i = 0; i < 250 && !hint.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertFalse(RecordManager.getInstance().recording);
        assertTrue(new File(presenter.getTempPath().replace("temp2", "temp1")).exists());
        presenter.destory();
    }
}
