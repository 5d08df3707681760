/*
 * Formats, parses and compares dates and durations for display, using the device's default locale
 * and time zone. Most formatters build a new SimpleDateFormat on each call, while
 * formatWithThreadLocalFormat reuses one instance per thread. getToday, getYesterday and
 * getDayBeforeYesterday cache their yyyy-MM-dd strings in static fields. Each string is stored
 * with the zone-shifted start of the day it was made on, and isExpired discards it once the local
 * day changes. formatRelativeDate matches a date string's prefix against these strings and
 * tomorrow's, and swaps in a localized label. The duration methods turn millisecond counts into
 * unit text or zero-padded clock strings.
 */
package com.baidu.hi.utils;

import android.annotation.SuppressLint;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Gives each thread its own SimpleDateFormat, because a single instance must not be shared
     * across threads. The default locale is read when a thread first calls get.
     */
    private static final ThreadLocal<SimpleDateFormat> threadLocalDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @SuppressLint("ConstantLocale")
        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }

        @SuppressLint("ConstantLocale")
        protected synchronized SimpleDateFormat createDateFormat() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }
    };
    /**
     * Cached day strings, each paired with the shifted start-of-day millis it was made for. They
     * are shared by all callers and refreshed lazily by their getters.
     */
    private static String todayCache = null;
    private static long todayCacheTime = 0;
    private static String yesterdayCache = null;
    private static long yesterdayCacheTime = 0;
    private static String dayBeforeYesterdayCache = null;
    private static long dayBeforeYesterdayCacheTime = 0;

    /**
     * 功能描述:获取date日期
     * @param dateString String
     *
     * @return Date
     */
    public static Date parseDate(String dateString, String pattern) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
        Date date = null;
        try {
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over. A parse failure, or any other exception inside the try, yields null. The
            // format is built before the try, so an invalid pattern still throws.
            df.setLenient(false);
            date = df.parse(dateString);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * 取得北京时间(GMT＋8)的时间
     * @return 北京时间(GMT＋8)的时间毫秒数
     */
    public static long getBeijingTimeMillis() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return cal.getTimeInMillis();
    }

    /**
     * 功能描述:格式化毫秒数字符串
     */
    public static String formatTimeMillis(long time, String pattern) {
        // Gives the same output as formatMillis; the Calendar step only turns the millis into a
        // Date.
        Calendar calTime = Calendar.getInstance();
        calTime.setTimeInMillis(time);
        Date date = calTime.getTime();
        DateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
        return df.format(date);
    }

    /**
     * 功能描述:格式化毫秒数字符串
     */
    public static String formatMillis(long time, String pattern) {
        Date date = new Date(time);
        DateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
        return df.format(date);
    }

    /**
     * 功能描述:获取当前线程的日期格式对象 (made with yyyy-MM-dd; formatWithThreadLocalFormat sets
     * each call's pattern on it)
     */
    private static DateFormat getThreadLocalDateFormat() {
        return threadLocalDateFormat.get();
    }

    /**
     * 功能描述:格式化毫秒数字符串
     */
    public static String formatWithThreadLocalFormat(long time, String pattern) {
        Calendar calTime = Calendar.getInstance();
        calTime.setTimeInMillis(time);
        Date date = calTime.getTime();
        DateFormat df = getThreadLocalDateFormat();
        ((SimpleDateFormat) df).applyPattern(pattern);
        return df.format(date);
    }

    /**
     * 功能描述:日期到字符串
     * @param x Date
     *
     * @return 格式化后的字符串，失败时为空串
     */
    public static String dateToString(Date x, String pattern) {
        String re = "";

        // The format is built outside the try, so an invalid pattern throws; only an exception
        // from format falls back to the empty string.
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());

        try {
            re = df.format(x);
        } catch (Exception e) {

        }

        return re;
    }

    public static int getMonthMaxDay(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // month is 1-based and is converted to Calendar's 0-based field. Day 1 keeps the date
        // valid in every month. Example: month 2 of a leap year gives 29, and month 4 gives 30.
        cal.set(year, month - 1, 1);
        int result = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        return result;
    }

    private static Date addDays(Date date, int n) {
        Calendar cal = Calendar.getInstance();

        // A null date counts from the current time.
        if (date != null)
            cal.setTime(date);

        // Calendar.add carries across month and year ends, so n = -1 on the first day of a year
        // yields the last day of the year before.
        cal.add(Calendar.DAY_OF_YEAR, n);

        return cal.getTime();
    }

    /**
     * 功能描述:得到今天开始的时间
     */
    private static long getTodayStartMillis() {
        // Adds the current zone offset (DST included) and truncates to a multiple of 86,400,000.
        // With UTC+8 the offset is 28,800,000 ms. The result lies on this shifted scale, which
        // isExpired also uses.
        long currentTimeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long utcMillis = System.currentTimeMillis() + currentTimeZoneOffset;
        long utcTodayDayMillis = utcMillis - (utcMillis % (24 * 60 * 60 * 1000L));
        return utcTodayDayMillis;
    }

    /**
     * Works on the same zone-shifted scale as getTodayStartMillis. The time is expired once at
     * least 86,400,000 ms have passed since the stored start, which is the next local midnight, or
     * when now is at or before it. Example: with stored start S, local 23:59 gives S + 86,340,000
     * and is not expired, while the next 00:00 gives S + 86,400,000 and is expired.
     */
    private static boolean isExpired(long OriginalTime) {
        long currentTimeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long utcMillis = System.currentTimeMillis() + currentTimeZoneOffset;
        if (utcMillis <= OriginalTime || utcMillis - OriginalTime >= 24 * 60 * 60 * 1000) {
            return true;
        }
        return false;

    }

    public static String getToday() {
        // Recomputed when nothing is cached yet or when the stored day start has expired. The
        // stored time is today's start, not the moment of the call.
        if (todayCache == null || isExpired(todayCacheTime)) {
            todayCache = dateToString(new Date(), "yyyy-MM-dd");
            todayCacheTime = getTodayStartMillis();
        }
        return todayCache;
    }

    public static String getYesterday() {
        if (yesterdayCache == null || isExpired(yesterdayCacheTime)) {
            // Stamped with today's start, so yesterday's string is refreshed at the same midnight
            // as today's.
            yesterdayCache = formatYesterday("yyyy-MM-dd");
            yesterdayCacheTime = getTodayStartMillis();
        }
        return yesterdayCache;
    }

    private static String formatYesterday(String pattern) {
        return dateToString(addDays(new Date(), -1), pattern);
    }

    public static String getDayBeforeYesterday() {
        if (dayBeforeYesterdayCache == null || isExpired(dayBeforeYesterdayCacheTime)) {
            dayBeforeYesterdayCache = formatDayBeforeYesterday("yyyy-MM-dd");
            dayBeforeYesterdayCacheTime = getTodayStartMillis();
        }
        return dayBeforeYesterdayCache;
    }

    private static String formatDayBeforeYesterday(String pattern) {
        return dateToString(addDays(new Date(), -2), pattern);
    }

    private static String getTomorrow() {
        // Tomorrow has no cache and is formatted again on each call.
        return formatTomorrow("yyyy-MM-dd");
    }

    private static String formatTomorrow(String pattern) {
        return dateToString(addDays(new Date(), +1), pattern);
    }

    /**
     * Expects date to begin with a yyyy-MM-dd prefix. On a match, the label replaces those first
     * 10 characters and the rest, such as a time, is kept. The checks run in order: today,
     * yesterday, the day before, tomorrow. Any other date only loses its first two characters, so
     * yyyy-MM-dd HH:mm becomes yy-MM-dd HH:mm. A null date throws, and so does a fallback string
     * shorter than two characters.
     */
    public static String formatRelativeDate(String date) {
        String today = getToday();
        if (date.startsWith(today)) {
            return HiApplication.context.getString(R.string.chat_item_date_today) + date.substring(10);
        }
        String yesterday = getYesterday();
        if (date.startsWith(yesterday)) {
            return HiApplication.context.getString(R.string.chat_item_date_yesterday) + date.substring(10);
        }
        String beforeYesterday = getDayBeforeYesterday();
        if (date.startsWith(beforeYesterday)) {
            return HiApplication.context.getString(R.string.day_before_yestoday) + date.substring(10);
        }
        String tomorrow = getTomorrow();
        if (date.startsWith(tomorrow)) {
            return HiApplication.context.getString(R.string.chat_item_date_tomorrow) + date
                    .substring(10);
        }
        return date.substring(2);
    }

    /**
     * 获取指定时间在一天中的小时数
     *
     * @return 0-23
     */
    public static long getHourOfDay(long currentTimeMillis) {
        Date date = new Date(currentTimeMillis);
        long hour = 0;
        // Formats the hour with pattern H in the default zone and parses it back. If parsing
        // fails, 0 is returned.
        DateFormat df = new SimpleDateFormat("H", Locale.getDefault());
        try {
            hour = Long.parseLong(df.format(date));
        } catch (NumberFormatException e) {

        }
        return hour;
    }

    /**
     * 获取指定时间在一小时中的分钟数
     *
     * @return 0~59
     */
    public static long getMinuteOfHour(long currentTimeMillis) {
        Date date = new Date(currentTimeMillis);
        long minute = 0;
        // Uses the same approach with pattern m, which gives 0–59.
        DateFormat df = new SimpleDateFormat("m", Locale.getDefault());
        try {
            minute = Long.parseLong(df.format(date));
        } catch (NumberFormatException e) {

        }
        return minute;
    }

    public static long getDayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        // Setting AM together with HOUR 0 gives 00:00:00.000 of the current local day.
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getTimeOfDayMillis(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.AM_PM, Calendar.AM);
        // HOUR is the 12-hour field under AM, and the lenient Calendar carries larger values
        // forward. So hour 14 and minute 30 give 14:30 today.
        calendar.set(Calendar.HOUR, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();

    }

    /**
     * 将毫秒转换为 XX小时XX分钟XX秒 格式
     *
     * @param second 要转换的毫秒
     * @return 返回转换结果XX小时XX分钟XX秒 格式
     */
    public static String formatDurationText(long second) {
        // Despite its name, second holds milliseconds, and this line truncates it to whole
        // seconds.
        int time = (int) (second / 1000);
        int hour = time / 3600;
        int minute = (time - hour * 3600) / 60;
        int second2 = (time - hour * 3600) % 60;
        StringBuilder sb = new StringBuilder();
        // Under 60 s only seconds are shown. Under 180 s it shows minutes plus any non-zero
        // seconds, and under an hour minutes only, dropping the seconds. Otherwise it shows hours
        // plus any non-zero minutes. Example: 125,000 ms gives 2 minutes 5 seconds, and 7,260,000
        // ms gives 2 hours 1 minute, using the localized unit strings.
        if (time < 60) {
            sb.append(second2).append(HiApplication.context.getString(R.string.lucky_money_second));
        } else if (time < 180) {
            sb.append(minute).append(HiApplication.context.getString(R.string.lucky_money_minute));
            if (second2 != 0) {
                sb.append(second2).append(HiApplication.context.getString(R.string.lucky_money_second));
            }
        } else if (time < 3600) {
            sb.append(minute).append(HiApplication.context.getString(R.string.lucky_money_minute));
        } else {
            sb.append(hour).append(HiApplication.context.getString(R.string.lucky_money_hour));
            if (minute != 0) {
                sb.append(minute).append(HiApplication.context.getString(R.string.lucky_money_minute));
            }
        }
        return sb.toString();
    }

    /**
     * 将毫秒转换为00:00:00 格式
     *
     * @param milliSecond 要转换的毫秒
     * @return 返回转换结果00:00:00 格式
     */
    public static String formatDurationHms(long milliSecond) {
        int second = (int) (milliSecond / 1000L);
        String result = "00:00:00";
        // Zero or negative input stays 00:00:00.
        if (second > 0) {
            if (second <= 59) {
                result = "00:00:" + padTwoDigits(second);
            } else {
                int min = second / 60;
                if (min < 60) {
                    second = second % 60;
                    result = "00:" + padTwoDigits(min) + ":" + padTwoDigits(second);
                } else {
                    int hour = min / 60;
                    // From 100 hours up, the result is capped at 99:59:59.
                    if (hour > 99) {
                        result = "99:59:59";
                    } else {
                        min = min % 60;
                        // Example: 3,725,000 ms is 3725 s and 62 min, so hour is 1 and min is 2.
                        // The seconds are 3725 - 3600 - 120 = 5, which gives 01:02:05.
                        result = padTwoDigits(hour) + ":" + padTwoDigits(min) + ":" + padTwoDigits(second - hour * 3600 - min * 60);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 将毫秒转换为00:00 格式
     *
     * @param milliSecond 要转换的毫秒
     * @return 返回转换结果00:00 格式
     */
    public static String formatDurationMs(long milliSecond) {
        int second = (int) (milliSecond / 1000L);
        String result = "00:00";
        if (second > 0) {
            if (second <= 59) {
                result = "00:" + padTwoDigits(second);
            } else {
                // Minutes are neither capped nor wrapped into hours. So 6,000,000 ms gives 100:00,
                // and 125,000 ms gives 02:05.
                int min = second / 60;
                second = second % 60;
                result = padTwoDigits(min) + ":" + padTwoDigits(second);
            }
        }
        return result;
    }

    /**
     * 不足两位前面用0补齐
     * 例：9->09
     *
     * @param num 个位数
     * @return 两位数
     */
    public static String padTwoDigits(int num) {
        // Only 0–9 get a leading zero. Negatives and values of 10 or more are returned as they
        // are, so -5 gives -5 and 123 gives 123.
        if (num >= 0 && num < 10) {
            return "0" + Integer.toString(num);
        } else {
            return String.valueOf(num);
        }
    }

}
