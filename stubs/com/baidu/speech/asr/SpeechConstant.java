// Stand-in for com.baidu.speech.asr.SpeechConstant of the speech SDK: the parameter keys and event
// names that the app's speech code uses.
package com.baidu.speech.asr;

public class SpeechConstant {
    public static final String DECODER = "decoder";
    public static final String VAD_ENDPOINT_TIMEOUT = "vad.endpoint-timeout";
    public static final String ASR_PARAM_KEY_MAX_WAIT_DURATION = "asr_param_key_max_wait_duration.int";
    public static final String ASR_PARAM_KEY_END_BACK_FRAME = "asr_param_key_end_back_frame.int";
    public static final String ONESHOT_BEGIN_FRAME = "oneshot_begin_frame";
    public static final String ONESHOT_END_FRAME = "oneshot_end_frame";
    public static final String CALLBACK_EVENT_WAKEUP_ANGLE = "wp.angle";
}
