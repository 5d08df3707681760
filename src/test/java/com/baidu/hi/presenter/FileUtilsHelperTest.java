/*
 * Checks pcmToWav's output byte by byte. The output must be a 44-byte little-endian WAV header
 * describing 16 kHz mono 16-bit PCM, followed by the PCM bytes unchanged. A missing input must
 * return false without creating the output file.
 */
package com.baidu.hi.presenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The recorded PCM of a voice message becomes a playable WAV: 16 kHz mono 16 bit header, then the samples. */
    @Test
    public void wrapsRecordedPcmAsWav() throws Exception {
        byte[] pcm = new byte[1000];
        for (int i = 0; i < pcm.length; i++) {
            // The cast wraps, so the bytes run 0..127, then -128..-1, and repeat; any shifted or
            // dropped byte changes the copy checked at the end.
            pcm[i] = (byte) i;
        }
        File pcmFile = tmp.newFile("voice.pcm");
        try (FileOutputStream out = new FileOutputStream(pcmFile)) {
            out.write(pcm);
        }
        File wavFile = new File(tmp.getRoot(), "voice.pcm.wav");

        assertTrue(FileUtilsHelper.pcmToWav(pcmFile, wavFile));

        byte[] wav = Files.readAllBytes(wavFile.toPath());
        assertEquals(44 + pcm.length, wav.length);
        ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size counts the file after its first 8 bytes: 36 header bytes plus 1000 data
        // bytes gives 1036.
        assertEquals(36 + pcm.length, header.getInt(4));
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
        // Format tag 1 is plain PCM, and offset 22 holds the channel count.
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        // Byte rate is sample rate × channels × bytes per sample: 16000 × 1 × 2 = 32000. Block
        // align is 1 × 2 = 2.
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(pcm.length, header.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    /** Without a PCM file there is nothing to convert and no WAV is written. */
    @Test
    public void missingPcmGivesNoWav() {
        File wavFile = new File(tmp.getRoot(), "none.wav");
        assertFalse(FileUtilsHelper.pcmToWav(new File(tmp.getRoot(), "none.pcm"), wavFile));
        // The false result leaves no output file behind.
        assertFalse(wavFile.exists());
    }
}
