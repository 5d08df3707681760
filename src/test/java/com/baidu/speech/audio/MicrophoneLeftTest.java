/*
 * Checks that MicrophoneLeft, reading an in-memory stream of interleaved stereo frames with two
 * bytes per channel, returns only the left bytes of each frame and then -1.
 */
package com.baidu.speech.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneLeftTest {

    /** Two stereo frames give their two left samples, then the end of the recording. */
    @Test
    public void readGivesTheLeftChannelThenTheEnd() throws Exception {
        // The frames 1,2,3,4 and 5,6,7,8 keep 1,2 and 5,6, so the first read fills 4 bytes of the
        // buffer.
        MicrophoneLeft mic = new MicrophoneLeft(16000,
                new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}), 0);
        byte[] buf = new byte[1024];
        assertEquals(4, mic.read(buf));
        assertArrayEquals(new byte[]{1, 2, 5, 6}, Arrays.copyOf(buf, 4));
        assertEquals(-1, mic.read(buf));
    }
}
