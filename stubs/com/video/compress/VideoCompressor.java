// Stand-in for com.video.compress.VideoCompressor, a video re-encoding library (native codecs).
// No codec runs on the JVM: every compression fails and writes nothing, so the app takes its
// "compression failed" path.
package com.video.compress;

public class VideoCompressor {
    /** Told how far a compression has got (0 to 100). */
    public interface ProgressListener {
        void onProgress(float percent);
    }

    private static final VideoCompressor INSTANCE = new VideoCompressor();

    public static VideoCompressor getInstance() {
        return INSTANCE;
    }

    public boolean compressVideo(String sourcePath, String destinationPath, int outWidth, int outHeight,
                                 int bitrate, ProgressListener listener) {
        return false;
    }
}
