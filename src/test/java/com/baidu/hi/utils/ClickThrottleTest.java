/*
 * Checks ClickThrottle timing against Robolectric's shadow clock, and checks that ClickThrottle.of
 * gives one instance per class key.
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClickThrottleTest {

    @Test
    public void aSecondTapWithinTheIntervalIsIgnored() {
        ClickThrottle throttle = new ClickThrottle(300);
        // The first call starts the interval, so it is not throttled; 299 ms later is still inside
        // the 300 ms window.
        assertFalse(throttle.isThrottled());
        ShadowSystemClock.advanceBy(Duration.ofMillis(299));
        assertTrue(throttle.isThrottled());
        // The clock is now 300 ms past the previous call and 599 ms past the first, so this call
        // passes whichever of the two the throttle measures from.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertFalse(throttle.isThrottled());
    }

    @Test
    public void screensShareOneThrottlePerClass() {
        assertSame(ClickThrottle.of(ClickThrottleTest.class), ClickThrottle.of(ClickThrottleTest.class));
        // The shadow clock does not move between these two calls, so the first canClick on this
        // key passes and the immediate second one is refused.
        assertTrue(ClickThrottle.of(String.class).canClick());
        assertFalse(ClickThrottle.of(String.class).canClick());
    }
}
