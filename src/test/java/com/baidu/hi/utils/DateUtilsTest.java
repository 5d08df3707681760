/*
 * Checks that DateUtils.formatWithThreadLocalFormat gives the same text as formatMillis for two
 * different patterns, so a formatter kept per thread does not stay bound to the first pattern it
 * was built with.
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /** The thread's formatter writes the caller's pattern, hours and minutes too. */
    @Test
    public void threadLocalFormatUsesTheGivenPattern() {
        // This is a fixed epoch-millisecond instant; both sides format it in the same default
        // zone, so the two results are compared with each other instead of a hard-coded string.
        long time = 1700000000000L;
        assertEquals(DateUtils.formatMillis(time, "yyyy-MM-dd HH:mm"),
                DateUtils.formatWithThreadLocalFormat(time, "yyyy-MM-dd HH:mm"));
        assertEquals(DateUtils.formatMillis(time, "yyyy-MM-dd"),
                DateUtils.formatWithThreadLocalFormat(time, "yyyy-MM-dd"));
    }
}
