/*
 * Reads from a 16000 Hz PrivateMicrophoneInputStream created with 0 as its fifth argument, and
 * keeps only bytes 2-3 of every 4-byte frame. Each read returns half as many bytes as it pulled.
 * Constructors chain to the five-argument one, with defaults of audio source 1, no raw stream, no
 * AudioRecord and a global offset of 0. Position and time helpers work on the wrapped stream's
 * byte counters at 32 bytes per millisecond.
 */
package com.baidu.speech.audio;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public final class MicrophoneRight extends InputStream {

    private static final String TAG = "MicrophoneRight";
    private static final Logger logger = Logger.getLogger(TAG);

    private final int sample;

    private final PrivateMicrophoneInputStream micIn;
    private final InputStream in;

    public MicrophoneRight(int sample) throws IOException {
        this(1, sample);
    }

    public MicrophoneRight(int audioSource, int sample) throws IOException {
        this(audioSource, sample, null);
    }

    public MicrophoneRight(int audioSource, int sample, InputStream raw) throws IOException {
        this(audioSource, sample, raw, null);
    }

    public MicrophoneRight(int audioSource, int sample, InputStream raw, AudioRecord record) throws IOException {
        this(audioSource, sample, raw, record, 0);
    }

    public MicrophoneRight(int audioSource, int sample, InputStream raw, AudioRecord record, long globalMills)
            throws IOException {
        super();
        this.sample = sample;
        this.micIn = new PrivateMicrophoneInputStream(audioSource,
                16000, raw, record, 0, globalMills);
        // Only 16000 is accepted, so position() returns the wrapped position unchanged and
        // globalPosition() divides by 1.
        if (16000 == sample) {
            in = micIn;
        } else {
            throw new UnsupportedOperationException("bad sample, " + sample);
        }
    }

    public MicrophoneRight(int sample, InputStream raw) throws IOException {
        this(1, sample, raw);
    }

    public MicrophoneRight(AudioRecord record) throws IOException {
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
        micIn.position(position, 0);
    }

    @Override
    public void close() throws IOException {
        super.close();
        in.close();
    }

    /**
     * 录制时间
     */
    public long globalMills() {
        // 32000 bytes of global position give 1000 ms.
        return micIn.globalPosition() / (16000 * 2 / 1000);
    }

    /**
     * 位置时间
     */
    public long mills() {
        return position() / (sample * 2 / 1000);
    }

    public void mills(long mills) {
        // The conversion is 32 bytes per millisecond, so 500 ms moves the position to 16000.
        position(mills * (sample * 2 / 1000));
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buf) throws IOException {
        // The call goes through the three-argument read so that the channel split applies.
        return read(buf, 0, buf.length);
    }


    // 取单通道数据
    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        // The block is fixed at 2048 bytes, so b needs room for up to 1024 bytes from off.
        byte[] b1 = new byte[2048];
        int numBytesRead = in.read(b1, 0, b1.length);

        // p starts at 2 to take the second sample of each frame. From 8 bytes read, bytes 2-3 and
        // 6-7 go to off and off+2. On -1 the loop body never runs.
        for (int i = 0, p = 2; i <= numBytesRead; i += 2, p += 4) {
            if (p <= numBytesRead) {
                b[off + i] = b1[p];
                b[off + i + 1] = b1[p + 1];
            }
        }

        // Returns the number of bytes copied, half of those read, or -1 at end of stream.
        return numBytesRead < 0 ? -1 : numBytesRead / 2;
    }
}
