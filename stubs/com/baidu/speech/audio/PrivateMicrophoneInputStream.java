// Stand-in for com.baidu.speech.audio.PrivateMicrophoneInputStream of the speech SDK: 16-bit PCM
// from a raw stream the caller hands in, or from the caller's AudioRecord, counting the bytes read
// (globalPosition) and the bytes since a position was set (position). With neither, it would open
// the microphone, a device that isn't here: the constructor fails with an IOException.
package com.baidu.speech.audio;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.InputStream;

public class PrivateMicrophoneInputStream extends InputStream {

    private final InputStream raw;
    private final AudioRecord record;
    private long global;
    private long position;

    public PrivateMicrophoneInputStream(int audioSource, int sample, InputStream raw, AudioRecord record,
                                        int channel, long globalMills) throws IOException {
        if (raw == null && record == null) {
            throw new IOException("no audio input device");
        }
        this.raw = raw;
        this.record = record;
    }

    public long globalPosition() {
        return global;
    }

    public long position() {
        return position;
    }

    public void position(long position, int unused) {
        this.position = position;
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = raw != null ? raw.read(b, off, len) : record.read(b, off, len);
        if (n > 0) {
            global += n;
            position += n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (raw != null) {
            raw.close();
        }
    }
}
