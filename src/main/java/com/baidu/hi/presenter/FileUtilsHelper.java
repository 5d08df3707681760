package com.baidu.hi.presenter;

import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the voice screens: the raw PCM kept beside a recorded voice message (16 kHz,
 * mono, 16 bit, as the speech recorder takes it) wrapped as a WAV file that the player can read.
 */
public final class FileUtilsHelper {
    private static final String TAG = "FileUtilsHelper";

    static final int SAMPLE_RATE = 16000;
    static final int CHANNELS = 1;
    static final int BITS_PER_SAMPLE = 16;

    private FileUtilsHelper() {
    }

    /**
     * Writes wavFile as a 44-byte WAV header followed by the PCM data of pcmFile.
     *
     * @return false when the PCM can't be read or the WAV can't be written
     */
    public static boolean pcmToWav(File pcmFile, File wavFile) {
        if (pcmFile == null || wavFile == null || !pcmFile.isFile()) {
            return false;
        }
        long dataLength = pcmFile.length();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(pcmFile);
            out = new FileOutputStream(wavFile);
            out.write(wavHeader(dataLength));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "pcmToWav failed: " + pcmFile, e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    static byte[] wavHeader(long dataLength) {
        long byteRate = (long) SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        long riffLength = dataLength + 36;
        byte[] header = new byte[44];
        writeAscii(header, 0, "RIFF");
        writeInt(header, 4, riffLength);
        writeAscii(header, 8, "WAVE");
        writeAscii(header, 12, "fmt ");
        writeInt(header, 16, 16);
        writeShort(header, 20, 1);
        writeShort(header, 22, CHANNELS);
        writeInt(header, 24, SAMPLE_RATE);
        writeInt(header, 28, byteRate);
        writeShort(header, 32, blockAlign);
        writeShort(header, 34, BITS_PER_SAMPLE);
        writeAscii(header, 36, "data");
        writeInt(header, 40, dataLength);
        return header;
    }

    private static void writeAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    private static void writeInt(byte[] b, int offset, long v) {
        b[offset] = (byte) (v & 0xff);
        b[offset + 1] = (byte) ((v >> 8) & 0xff);
        b[offset + 2] = (byte) ((v >> 16) & 0xff);
        b[offset + 3] = (byte) ((v >> 24) & 0xff);
    }

    private static void writeShort(byte[] b, int offset, int v) {
        b[offset] = (byte) (v & 0xff);
        b[offset + 1] = (byte) ((v >> 8) & 0xff);
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close", e);
            }
        }
    }
}
