/*
 * Calendar-based date helpers that work in the device's default time zone and locale: day and year
 * comparisons on millisecond timestamps, and formatting a timestamp with a SimpleDateFormat
 * pattern.
 */
package com.baidu.hi.widget.showcase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 时间日期工具类
 */

public class ShowcaseDateUtils {

    /**
     * 判断是否为昨天
     */
    public static boolean isYesterday(long timeInMills) {
        Calendar yesterday = Calendar.getInstance();
        // Subtracting on DAY_OF_YEAR also rolls the year, so on the first day of a year
        // "yesterday" is the last day of the previous year, and comparing both fields still works.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeInMills);

        return yesterday.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 判断是否为同一天
     */
    public static boolean isSameDay(long timeInMills1, long timeInMills2) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMills1);
        int day1 = calendar.get(Calendar.DAY_OF_YEAR);
        int year1 = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(timeInMills2);
        int day2 = calendar.get(Calendar.DAY_OF_YEAR);
        // Both fields are compared because the same day-of-year in different years is not the same
        // day.
        return day1 == day2 && year1 == calendar.get(Calendar.YEAR);
    }

    /**
     * 判断是否为同一年
     */
    public static boolean isSameYear(long timeInMills1, long timeInMills2) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMills1);
        int year1 = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(timeInMills2);
        int year2 = calendar.get(Calendar.YEAR);
        return year1 == year2;
    }

    /**
     * 时间格式化
     * @param format 时间格式字符串
     * @param timeInMills 时间戳
     */
    public static String formatTime(String format, long timeInMills) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between calls.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(timeInMills);
        return sdf.format(now.getTime());
    }

    /**
     * 格式化整个时间(年月日时分秒)
     */
    public static String formatFullTime(long timeInMills) {
        // The pattern gives an unpadded month and day, 24-hour time, milliseconds after a comma
        // and a numeric zone offset.
        return formatTime("yyyy.M.d H:mm:ss,SSSZ", timeInMills);
    }

    /**
     * 小时/分钟
     */
    public static String formatHourMinute(long timeInMills) {
        // Gives a two-digit 24-hour hour and a two-digit minute.
        return formatTime("HH:mm", timeInMills);
    }
}
