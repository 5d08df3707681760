/*
 * Wraps a 16000 Hz PrivateMicrophoneInputStream and passes its bytes through unchanged, while
 * MicrophoneLeft and MicrophoneRight keep one of two interleaved samples per frame. Every
 * convenience constructor chains down to the five-argument one. Defaults are audio source 1, no
 * raw stream, no AudioRecord and a global offset of 0, and the stream is built with 0 as its fifth
 * argument. Time helpers turn the wrapped stream's byte counters into milliseconds at 32 bytes per
 * millisecond, and the setters move the wrapped stream's read position.
 */
package com.baidu.speech.audio;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public final class MicrophoneDouble extends InputStream {

    private static final String TAG = "MicrophoneRight";
    private static final Logger logger = Logger.getLogger(TAG);

    private final int sample;

    private final PrivateMicrophoneInputStream micIn;
    private final InputStream in;

    public MicrophoneDouble(int sample)
            throws IOException {
        this(1, sample);
    }

    public MicrophoneDouble(int audioSource, int sample)
            throws IOException {
        this(audioSource, sample, null);
    }

    public MicrophoneDouble(int audioSource, int sample, InputStream raw) throws IOException {
        this(audioSource, sample, raw, null);
    }

    public MicrophoneDouble(int audioSource, int sample, InputStream raw, AudioRecord record) throws IOException {
        this(audioSource, sample, raw, record, 0);
    }

    public MicrophoneDouble(int audioSource, int sample, InputStream raw, AudioRecord record, long globalMills)
            throws IOException {
        super();
        this.sample = sample;
        this.micIn = new PrivateMicrophoneInputStream(audioSource,
                16000, raw, record, 0, globalMills);
        // Only 16000 is accepted and any other rate throws, so 16000 / sample in globalPosition()
        // is always 1.
        if (16000 == sample) {
            in = micIn;
        } else {
            throw new UnsupportedOperationException("bad sample, " + sample);
        }
    }

    public MicrophoneDouble(int sample, InputStream raw) throws IOException {
        this(1, sample, raw);
    }

    public MicrophoneDouble(AudioRecord record) throws IOException {
        this(1, 16000, null, record);
    }

    private long globalPosition() {
        return micIn.globalPosition() / (16000 / sample);
    }

    private long position() {
        long l = micIn.position();
        if (8000 == sample) {
            return l / 2;
        }
        return l;
    }

    /**
     * 某时刻重置, 从某个位置读取数据阶段计算
     *
     * @param position
     */
    public void position(long position) {
        // The value goes to micIn.position with a second argument of 0.
        micIn.position(position, 0);
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Closing this stream closes the wrapped micIn, since in and micIn are the same object.
        in.close();
    }

    /**
     * 录制时间
     */
    public long globalMills() {
        // 16000 * 2 / 1000 is 32, so 32000 bytes of global position give 1000 ms.
        return micIn.globalPosition() / (16000 * 2 / 1000);
    }

    /**
     * 截取时间
     */
    public long mills() {
        // For the only accepted rate this divides the read position by 32, e.g. 64000 bytes give
        // 2000 ms.
        return position() / (sample * 2 / 1000);
    }

    public void mills(long mills) {
        // This is the inverse of mills(), so 250 ms sets position 8000.
        position(mills * (sample * 2 / 1000));
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads are not offered; callers must use an array read.
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return in.read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }
}
