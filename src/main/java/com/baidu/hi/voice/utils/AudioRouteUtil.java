/*
 * Turns a bit mask of audio routes into a readable, comma-separated list of route names, or
 * "UNKNOWN" when any bit outside the four known flags is set; toString tests the flags from lowest
 * to highest and appendName puts a separator before every name but the first.
 */
package com.baidu.hi.voice.utils;

/**
 * VoiceChat 音频播放路由工具类
 *
 */
public class AudioRouteUtil {

    public static String toString(int route) {
        String value = "UNKNOWN";
        // only the lowest four bits are known route flags
        if ((route & ~0xf) != 0) {
            return value;
        }

        StringBuilder buffer = new StringBuilder();
        if ((route & 1) == 1) {
            appendName(buffer, "WIRED_HEADSET");
        }
        if ((route & 2) == 2) {
            appendName(buffer, "EARPIECE");
        }
        if ((route & 4) == 4) {
            appendName(buffer, "SPEAKER");
        }
        if ((route & 8) == 8) {
            appendName(buffer, "BLUETOOTH");
        }
        // Zero sets no flag, so it yields an empty string rather than "UNKNOWN"; 5 (bits 1 and 4)
        // yields "WIRED_HEADSET, SPEAKER".
        return buffer.toString();
    }

    private static void appendName(StringBuilder buffer, String name) {
        if (buffer.length() > 0) {
            buffer.append(", ");
        }
        buffer.append(name);
    }
}
