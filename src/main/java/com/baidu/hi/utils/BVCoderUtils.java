/*
 * Exposes static native speech-encoding calls. Loading the class first loads the encoder library,
 * then the library that holds the native implementation.
 */
package com.baidu.hi.utils;

import android.support.annotation.WorkerThread;

public final class BVCoderUtils {

    public static native void initialize();

    public static native void release();

    @WorkerThread
    public static native int encode(byte[] pcm16bit, int pcmLen, byte[] outputBuf, int outputBufLen);

    static {
        /** 语音编码库  **/
        System.loadLibrary("BaiduSpeechEncoders");

        /** native具体实现 **/
        System.loadLibrary("BVCoderUtils");
    }
}
