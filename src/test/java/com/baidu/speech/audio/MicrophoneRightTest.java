/*
 * Checks that MicrophoneRight, reading an in-memory stream of interleaved stereo frames with two
 * bytes per channel, returns only the right bytes of each frame and then -1.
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
public class MicrophoneRightTest {

    /** Two stereo frames give their two right samples, then the end of the recording. */
    @Test
    public void readGivesTheRightChannelThenTheEnd() throws Exception {
        // The frames 1,2,3,4 and 5,6,7,8 keep 3,4 and 7,8, so the first read returns 4. The second
        // read finds the stream used up and returns -1.
        MicrophoneRight mic = new MicrophoneRight(16000,
                new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        byte[] buf = new byte[1024];
        assertEquals(4, mic.read(buf));
        assertArrayEquals(new byte[]{3, 4, 7, 8}, Arrays.copyOf(buf, 4));
        assertEquals(-1, mic.read(buf));
    }
}
