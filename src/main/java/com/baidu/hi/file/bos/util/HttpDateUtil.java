package com.baidu.hi.file.bos.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 将时间转换为GMT格式的日期字符串
 */

public class HttpDateUtil {
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /**
     * 获取格林时间
     * @param time 毫秒时间戳
     * @return 转换后的格林时间
     */
    public static String toHttpDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Shifting back by the local zone and daylight offsets makes the default-zone formatter
        // print UTC clock time; at UTC+8, 08:00 local prints as 00:00 GMT.
        cal.setTimeInMillis(time);
        cal.add(Calendar.MILLISECOND,
                -(cal.get(Calendar.ZONE_OFFSET)
                        + cal.get(Calendar.DST_OFFSET)));
        Date date = cal.getTime();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        return format.format(date);
    }
}
