/*
 * Wraps a native AMR coder from the amr_coder library and hands out one lazily created instance.
 * The native methods do all of the encoding and decoding.
 */
package com.baidu.hi.utils;

public class AmrCoder {

    private static volatile AmrCoder instance = null;

    static {
        System.loadLibrary("amr_coder");
    }

    public static AmrCoder getInstance() {
        synchronized (AmrCoder.class) {
            if (instance == null) {
                instance = new AmrCoder();
            }
        }
        return instance;
    }

    private AmrCoder() {
    }

    public native boolean decodeFile(String audioFile, String tmpAudioFile);
    public native void encodeExit();
    public native void encodeInit();
    public native byte[] encode(byte[] lin);
}
