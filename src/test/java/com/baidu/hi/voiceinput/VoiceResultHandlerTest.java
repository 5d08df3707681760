package com.baidu.hi.voiceinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.baidu.hi.presenter.VoicePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceResultHandlerTest {

    static final class Panel extends VoiceEventListenerAdapter {
        final List<String> events = new ArrayList<>();
        CharSequence partial;

        @Override
        public void onPartialResult(CharSequence result) {
            partial = result;
            events.add("partial " + result);
        }

        @Override
        public void onFinalResult(CharSequence res, String what) {
            events.add("final " + res + "|" + what);
        }

        @Override
        public void onAsrFinishError(int errorCode, String description) {
            events.add("error " + errorCode);
        }

        @Override
        public void onAsrExit() {
            events.add("exit");
        }

        @Override
        public void onAsrFinishSuccess() {
            events.add("ready");
        }

        @Override
        public void onVolumeChanged(int volume) {
            events.add("volume " + volume);
        }
    }

    /**
     * Voice input: the panel asks the recognizer for text; it listens, and once stopped, with no
     * speech service, the panel gets the recognizer's error, then the end.
     */
    @Test
    public void voiceInputWithNoSpeechServiceReportsTheError() throws Exception {
        // the recognizer is one per process, and refuses a session started right after another:
        // this test's process starts with a new one
        java.lang.reflect.Field instance = VoicePresenter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Panel panel = new Panel();
        VoicePresenter presenter = VoicePresenter.getInstance(RuntimeEnvironment.getApplication());
        presenter.setListener(new VoiceResultHandler(panel));
        presenter.setContinuous(false);
        presenter.start(null, true, "", "", "", "");
        for (int i = 0; i < 250 && !panel.events.contains("ready"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        presenter.stop();
        for (int i = 0; i < 250 && !panel.events.contains("exit"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals("[ready, error 2, exit]", panel.events.toString());
        assertFalse(presenter.isRunning());
        presenter.release();
    }

    /**
     * The recognizer's texts: the confirmed part of a partial text is coloured apart from the part
     * still heard, a final text is split from the raw result, and volume and exit codes arrive as
     * their events.
     */
    @Test
    public void recognizerCodesBecomePanelEvents() {
        Panel panel = new Panel();
        VoiceResultHandler handler = new VoiceResultHandler(panel);

        handler.onResult(VoicePresenter.CODE_PARTIAL, "hello\u0000wor");
        handler.onResult(VoicePresenter.CODE_FINAL, "hello world\u0000{\"raw\":1}");
        handler.onResult(VoicePresenter.CODE_VOLUME, "42");
        handler.onResult(VoicePresenter.CODE_QUIT_FOR_CALL, "");
        handler.onResult(VoicePresenter.CODE_ERROR, "{\"voice_error_code\":3101}");
        handler.onResult(VoicePresenter.CODE_ERROR, null);

        assertEquals("[partial hellowor, final hello world|{\"raw\":1}, volume 42, exit, error 3101]",
                panel.events.toString());
        Spanned spanned = (Spanned) panel.partial;
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(5, spanned.getSpanEnd(spans[0]));
        assertEquals(5, spanned.getSpanStart(spans[1]));
    }

    /** A partial text with no separator yet is shown whole, in the confirmed colour. */
    @Test
    public void aPartialTextWithoutSeparatorIsShown() {
        Panel panel = new Panel();
        new VoiceResultHandler(panel).onResult(VoicePresenter.CODE_PARTIAL, "hello");

        assertEquals("[partial hello]", panel.events.toString());
    }
}
