package com.baidu.hi.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * 震动效果封装类
 */
public class VibratorUtil {

    /**
     * 简单震动
     * @param context 上下文
     * @param milliseconds 持续时间
     */
    public static void vibrate(final Context context, final long milliseconds) {
        // Does nothing when context is null or the vibrator service is unavailable. A missing
        // vibrate permission is not caught here.
        if (context != null) {
            Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null) {
                vib.vibrate(milliseconds);
            }
        }
    }

    /**
     * 间隔震动
     * @param context 上下文
     * @param pattern 震动pattern
     * @param repeat 开始重复的下标，-1 表示不重复
     */
    public static void vibratePattern(final Context context, final long[] pattern, final int repeat) {
        // Same checks apply. repeat must be -1 or a valid index into pattern.
        if (context != null) {
            Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null) {
                vib.vibrate(pattern, repeat);
            }
        }
    }

}
