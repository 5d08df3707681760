// Stand-in for com.baidu.speech.MicrophoneInputStream of the speech SDK, the microphone as a stream.
// The microphone is a device that isn't here: opening it fails with an IOException (no audio
// device), which the app's code takes as "no microphone".
package com.baidu.speech;

import java.io.IOException;
import java.io.InputStream;

public class MicrophoneInputStream extends InputStream {

    public MicrophoneInputStream() throws IOException {
        this(1, 16000);
    }

    public MicrophoneInputStream(int audioSource, int sample) throws IOException {
        throw new IOException("no audio input device");
    }

    @Override
    public int read() throws IOException {
        return -1;
    }
}
