/*
 * Checks that shortenUrl returns a distinct short link for each of two links whose strings have
 * the same hash code.
 */
package com.baidu.hi.eapp.logic;

import static org.junit.Assert.assertEquals;

import com.baidu.hi.utils.HostMappedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ShortUrlLogicTest {

    /** Two links whose strings share a hash code each get the short link made for them. */
    @Test
    public void eachLinkGetsItsOwnShortLink() throws Exception {
        AtomicInteger made = new AtomicInteger();
        // The counter numbers each convertShort answer, so q1 and q2 show two separate server
        // calls; the percent-encoded shortUrl comes back decoded.
        HostMappedService shortLinks = new HostMappedService(path -> path.endsWith("convertShort")
                ? "{\"code\":200,\"data\":{\"shortUrl\":\"http%3A%2F%2F127.0.0.1%2Fs%2Fq" + made.incrementAndGet() + "\"}}"
                : "{}");
        try {
            // "Aa" and "BB" have the same hashCode
            assertEquals("http://127.0.0.1/s/q1", shorten("http://127.0.0.1/card?u=Aa"));
            assertEquals("http://127.0.0.1/s/q2", shorten("http://127.0.0.1/card?u=BB"));
        } finally {
            shortLinks.stop();
        }
    }

    /**
     * Waits for at most 250 rounds of 20 ms, idling the main looper so the posted callback can
     * run; returns null if no answer arrived.
     */
    private static String shorten(String link) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        ShortUrlLogic.shortenUrl(link, (success, url) -> answer.set(url));
        for (int i = 0; i < 250 && answer.get() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return answer.get();
    }
}
