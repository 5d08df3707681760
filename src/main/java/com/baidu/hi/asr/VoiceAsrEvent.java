/*
 * Carries a speech-to-text result: one of the code constants and, from the four-argument
 * constructor, the voice's fid, md5 and text. The one-argument form leaves md5 and text null and
 * fid zero.
 */
package com.baidu.hi.asr;

import com.baidu.hi.BaseEvent;

/**
 * 语音转写事件，包含结果状态码、fid、md5和text.
 */
public class VoiceAsrEvent extends BaseEvent {

    public static final int ASR_TIMEOUT = 1;

    public static final int ASR_MORE = 210;

    public static final int ASR_SUCCESS = 200;

    public static final int ASR_EXFIRED = 404;

    public static final int ASR_FAILED = 500;

    public final int result;

    private long fid;

    public String text;

    public String md5;

    public VoiceAsrEvent(int result) {
        this.result = result;
    }

    public VoiceAsrEvent(int result, long fid, String md5, String text) {
        this.result = result;
        this.fid = fid;
        this.text = text;
        this.md5 = md5;
    }

}
