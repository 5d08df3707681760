package com.baidu.hi.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoEntityTest {

    /** A received video whose body names no type is still read, not thrown on. */
    @Test
    public void aVideoWithoutATypeIsRead() {
        VideoEntity video = VideoEntity.parseFromXml("<video fid=\"v-1\" name=\"clip\" size=\"10\" d=\"3\" md5=\"m\">"
                + "<thumb w=\"4\" h=\"3\" md5=\"t\" compression_type=\"2\" /></video>");

        assertEquals("clip", video.videoName);
    }

    /** The body stored again from a parsed video (as after its download) keeps its compression type. */
    @Test
    public void aVideoWrittenAgainKeepsItsCompressionType() {
        VideoEntity video = VideoEntity.parseFromXml("<video fid=\"v-1\" name=\"clip\" type=\".mp4\" size=\"10\" d=\"3\" md5=\"m\">"
                + "<thumb w=\"4\" h=\"3\" md5=\"t\" compression_type=\"2\" /></video>");

        assertEquals(2, VideoEntity.parseFromXml(video.toXmlString()).compressionType);
    }
}
