// Stand-in for com.baidu.speech.utils.CommonParam of the speech SDK: log tags and the audio start
// time (ms) shared by wake-up and recognition.
package com.baidu.speech.utils;

public class CommonParam {
    public static final String TAG_TIME_TYPE_WP = "TimeCost_WP";
    public static final String TAG_TIME_TYPE_ASR = "TimeCost_ASR";
    public static volatile long Audio_MILS = 0L;
}
