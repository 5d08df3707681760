/*
 * Feeds a voice message's audio to the attachment logic in three slices, with slice 1 arriving
 * after slice 2, then checks that finishing the download leaves a cache file equal to the whole
 * audio. The download is registered under its MD5, each slice is inserted under that key with its
 * index, and the file is read back by a path built from the same MD5 and file type.
 */
package com.baidu.hi.attachment.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.attachment.cache.AttachmentsSlice;
import com.baidu.hi.common.Constant;
import com.baidu.hi.database.SignedInUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * Receiving a voice message: its audio comes in slices; once every slice is there the audio is
 * written whole to the audio cache, in slice order, even when a missing slice is sent again after
 * the later ones.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsLogicTest {

    private static final String MD5 = "a1b2c3d4e5f60718293a4b5c6d7e8f90";

    @Before
    public void setUp() {
        SignedInUser.signIn(590001L);
    }

    /**
     * Cuts slice seg out of the audio: it starts at seg times fileSliceSize and holds a full slice
     * or whatever is left. With a slice size of 8000, for example, slice 2 starts at 16000, holds
     * min(8000, 4000) = 4000 bytes and, ending at 20000, is marked as the end.
     */
    private static AttachmentsSlice slice(Attachments voice, byte[] audio, int seg) {
        AttachmentsSlice slice = new AttachmentsSlice();
        slice.attachments = voice;
        slice.seg = (short) seg;
        slice.position = seg * voice.fileSliceSize;
        slice.size = Math.min(voice.fileSliceSize, audio.length - slice.position);
        slice.data = Arrays.copyOfRange(audio, slice.position, slice.position + slice.size);
        slice.isEnd = slice.position + slice.size == audio.length;
        return slice;
    }

    @Test
    public void aVoiceMessagesSlicesAreWrittenInOrderOnceAllArrived() throws Exception {
        byte[] audio = new byte[20000];
        // A fixed seed gives the same audio on every run, so a failure repeats.
        new Random(11).nextBytes(audio);
        Attachments voice = new Attachments();
        voice.type = "audio_download";
        voice.fileType = "amr";
        voice.md5 = MD5;
        voice.length = audio.length;
        AttachmentsLogic.getInstance().cacheDownload(MD5, voice);

        assertEquals(2, AttachmentsLogic.getInstance().insertDownloadSlice(MD5, (short) 0, slice(voice, audio, 0)));
        assertEquals(2, AttachmentsLogic.getInstance().insertDownloadSlice(MD5, (short) 2, slice(voice, audio, 2)));
        // slice 1 was lost and comes again after slice 2
        assertEquals(0, AttachmentsLogic.getInstance().insertDownloadSlice(MD5, (short) 1, slice(voice, audio, 1)));
        assertTrue(AttachmentsLogic.getInstance().finishDownload(MD5));

        // Uppercasing with Locale.US keeps the file name the same whatever the default locale.
        File written = new File(Constant.AUDIO_CACHE_DIR + MD5.toUpperCase(Locale.US) + ".amr");
        assertArrayEquals(audio, Files.readAllBytes(written.toPath()));
    }
}
