/*
 * Passes through, unchanged, the bytes of a 16000 Hz PrivateMicrophoneInputStream built over a
 * caller-supplied raw stream. It uses audio source 0, no AudioRecord, 1 as the fifth argument and
 * the given global value. The two-argument constructor fixes the rate at 16000, and any other rate
 * throws.
 */
package com.baidu.speech.audio;

import java.io.IOException;
import java.io.InputStream;

public final class MicrophonePCM extends InputStream {

    private final int sample;

    private final PrivateMicrophoneInputStream micIn;
    private final InputStream in;

    public MicrophonePCM(int sample, InputStream raw, long global) throws IOException {
        super();
        this.sample = sample;
        this.micIn = new PrivateMicrophoneInputStream(0,
                16000, raw, null, 1, global);
        if (16000 == sample) {
            in = micIn;
        } else {
            throw new UnsupportedOperationException("bad sample, " + sample);
        }
    }

    public MicrophonePCM(InputStream raw, long global) throws IOException {
        this(16000, raw, global);
    }

    @Override
    public void close() throws IOException {
        super.close();
        in.close();
    }

    @Override
    public int read() throws IOException {
        // Only array reads are supported.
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
