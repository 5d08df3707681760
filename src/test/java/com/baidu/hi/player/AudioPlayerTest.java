/*
 * Drives the shared AudioPlayer singleton through playEntry under Robolectric, with
 * ShadowMediaPlayer standing in for the media player and ShadowLooper moving the main looper's
 * clock. Each test writes a small file under Constant.AUDIO_HOME, registers a duration for it with
 * the shadow, starts playback, and then checks the ordered list of callback events along with
 * isPlaying and getCurrentPath. The events show which callbacks fire in four cases: a normal end,
 * a missing file, a file that never reaches the media player, and a second message started over
 * the first.
 */
package com.baidu.hi.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.common.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /** A received voice message (decoded to wav) plays through the media player to its end. */
    @Test
    public void playsAVoiceMessageToItsEnd() throws Exception {
        File wav = new File(Constant.AUDIO_HOME, "msg-1.wav");
        wav.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(wav)) {
            // The file only has to exist, because the shadow player doesn't read it. The duration
            // comes from the media info registered next: 1200 ms, with no preparation delay.
            out.write(new byte[44]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(1200, 0));

        // Callbacks append here in the order they fire, so the last element shows how playback
        // ended.
        final List<String> events = new ArrayList<>();
        AudioPlayer.getInstance().playEntry("msg-1", wav.getPath(), new ProgressCallback() {
            @Override
            public void callback(String id) {
                events.add("start " + id);
            }

            @Override
            public void onDurationReady(int duration) {
                events.add("duration " + duration);
            }
        }, new PlayCallback() {
            @Override
            public void callback(String id) {
                events.add("stop " + id);
            }
        }, new PlayCallback() {
            @Override
            public void callback(String id) {
                events.add("complete " + id);
            }
        }, 0, true);
        // Runs only the main-looper tasks already due, so the shadow prepares and starts playback
        // without the clock moving toward the end.
        ShadowLooper.idleMainLooper();
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(wav.getPath(), AudioPlayer.getInstance().getCurrentPath());

        // Advancing 1300 ms passes the 1200 ms duration, so the shadow reports completion and the
        // complete callback fires.
        ShadowLooper.idleMainLooper(1300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(AudioPlayer.getInstance().isPlaying());
        assertTrue(events.toString(), events.contains("start msg-1"));
        assertTrue(events.toString(), events.contains("duration 1200"));
        // Completion must be the final event, so a stop reported after it fails this check.
        assertEquals(events.toString(), "complete msg-1", events.get(events.size() - 1));
    }

    /**
     * Builds a callback that records "what id", for example "stop gone", so a test can compare the
     * whole event list as one string.
     */
    private static PlayCallback record(final List<String> events, final String what) {
        return new PlayCallback() {
            @Override
            public void callback(String id) {
                events.add(what + " " + id);
            }
        };
    }

    /**
     * A message whose file is gone ends at once as stopped, not completed; one in the app's own
     * format goes to the sound device, which isn't there, so nothing plays.
     */
    @Test
    public void aMissingFileStopsAndTheDeviceFormatNeedsTheDevice() throws Exception {
        List<String> events = new ArrayList<>();
        // No file exists at this path and no media info is registered for it, so only the stop
        // callback is expected, with no start before it.
        AudioPlayer.getInstance().playEntry("gone", new File(Constant.AUDIO_HOME, "gone.wav").getPath(),
                record(events, "start"), record(events, "stop"), record(events, "complete"), 0, true);
        assertEquals("[stop gone]", events.toString());
        assertFalse(AudioPlayer.getInstance().isPlaying());

        File hd = new File(Constant.AUDIO_HOME, "msg-2.hd");
        hd.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(hd)) {
            out.write(new byte[64]);
        }
        events.clear();
        AudioPlayer.getInstance().playEntry("msg-2", hd.getPath(),
                record(events, "start"), record(events, "stop"), record(events, "complete"), 1, true);
        assertEquals("[start msg-2]", events.toString());
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    /** Starting another voice message while one plays stops the first, and its row hears so. */
    @Test
    public void startingAnotherMessageStopsTheOnePlaying() throws Exception {
        List<String> events = new ArrayList<>();
        for (String id : new String[] {"msg-3", "msg-4"}) {
            File wav = new File(Constant.AUDIO_HOME, id + ".wav");
            wav.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(wav)) {
                out.write(new byte[44]);
            }
            // 5000 ms is far longer than any clock movement in this test, so neither message can
            // complete, and any stop seen comes from the next playEntry.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
            AudioPlayer.getInstance().playEntry(id, wav.getPath(),
                    record(events, "start"), record(events, "stop"), record(events, "complete"), 0, true);
            ShadowLooper.idleMainLooper();
        }
        // The stop for msg-3 shows that starting msg-4 ended it, and the player is left on msg-4.
        assertTrue(events.toString(), events.contains("stop msg-3"));
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertTrue(AudioPlayer.getInstance().getCurrentPath().endsWith("msg-4.wav"));
    }
}
