/*
 * Exercises the shared CallAudioState singleton through a listener that records each callback as a
 * string in events, so the tests can assert on the order and arguments of notifications. Because
 * the state is a singleton, tearDown removes the listener and resets it so that mode and mute do
 * not leak into the next test.
 */
package com.baidu.hi.voice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallAudioStateTest {

    /**
     * Each entry is "mode:<mode>" or "mute:<fromUser>:<type>", in the order the callbacks arrive.
     */
    private final List<String> events = new ArrayList<>();

    private final CallAudioState.AudioStateListener listener = new CallAudioState.AudioStateListener() {
        @Override
        public void onMuteChanged(boolean fromUser, int muteType) {
            events.add("mute:" + fromUser + ":" + muteType);
        }

        @Override
        public void onModeChanged(int audioMode) {
            events.add("mode:" + audioMode);
        }
    };

    @After
    public void tearDown() {
        CallAudioState.getInstance().removeListener(listener);
        CallAudioState.getInstance().reset();
    }

    /** The microphone follows the mute type: muted by the manager (1) or by the user (2); 0 and 100 open it. */
    @Test
    public void muteTypesOpenAndCloseTheMicrophone() {
        CallAudioState state = CallAudioState.getInstance();
        state.addListener(listener);
        // Adding a listener replays the current state at once, mode 2 and then unmuted type 0,
        // before any update.
        assertEquals("mode:2", events.get(0));
        assertEquals("mute:false:0", events.get(1));

        state.updateMute(false, 1);
        assertTrue(state.isMuted());
        state.updateMute(false, 100);
        assertFalse(state.isMuted());
        state.updateMute(true, 2);
        assertTrue(state.isMuted());
        state.updateMute(true, 0);
        assertFalse(state.isMuted());
        // The two replayed events take indices 0 and 1, and each of the four updates adds one, so
        // the first update (false, 1) lands at 2 and the fourth (true, 0) at 5.
        assertEquals("mute:false:1", events.get(2));
        assertEquals("mute:true:0", events.get(5));
    }

    /** A plain mute flag is reported as the user's own mute type, after the mode; a listener is told once. */
    @Test
    public void audioStateReportsModeThenMute() {
        CallAudioState state = CallAudioState.getInstance();
        state.addListener(listener);
        // The second registration of the same listener, together with exactly two events after
        // clearing, shows a duplicate add is not notified twice; the true flag arrives as type 2
        // with fromUser false.
        state.addListener(listener);
        events.clear();

        state.setAudioState(1, true);
        assertEquals(2, events.size());
        assertEquals("mode:1", events.get(0));
        assertEquals("mute:false:2", events.get(1));
        assertEquals(1, state.getMode());
        assertTrue(state.isMuted());
    }
}
