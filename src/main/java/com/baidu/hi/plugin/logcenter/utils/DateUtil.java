package com.baidu.hi.plugin.logcenter.utils;

/**
 * 日志文件用的时间。
 * Written by the utilities part (LogUtil → HiLogCenter → LogCenter needs it) with only the members
 * the files call; the owner of com.baidu.hi.plugin fills it.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * 当前时间的秒数（10 位十进制），用作日志文件名的开头和上传时间范围
     */
    public static String getNowDateTime() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
