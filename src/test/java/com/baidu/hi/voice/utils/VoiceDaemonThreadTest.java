/*
 * Drives VoiceDaemonThread's work looper by hand to check delayed tasks. A WhatRunnable tagged
 * with an id runs on the daemon thread only after its full delay, and it can be found and removed
 * by that id. A plain postDelayed runnable is not matched by any id. Time on the daemon looper
 * advances only through idleFor on its shadow, so each idle step decides which tasks are due.
 * tearDown quits the singleton's thread.
 */
package com.baidu.hi.voice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VoiceDaemonThreadTest {

    /** The daemon's looper; time on it passes only when the test lets it. */
    private static ShadowLooper daemonLooper() {
        // Finds the looper by its thread name among all loopers Robolectric tracks, so
        // startWorkThread must have run first or this throws.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("CustomWorkThread".equals(looper.getThread().getName())) {
                return org.robolectric.Shadows.shadowOf(looper);
            }
        }
        throw new AssertionError("no daemon looper");
    }

    @After
    public void tearDown() {
        VoiceDaemonThread.getInstance().quit();
    }

    /** A call timeout runs on the daemon thread after its delay, unless its id is removed first. */
    @Test
    public void timeoutsRunUnlessRemoved() throws Exception {
        VoiceDaemonThread daemon = VoiceDaemonThread.getInstance();
        daemon.startWorkThread();

        final CountDownLatch ran = new CountDownLatch(1);
        final String[] thread = new String[1];
        daemon.sendTask(new WorkThreadHandler.WhatRunnable(37) {
            @Override
            public void run() {
                thread[0] = Thread.currentThread().getName();
                ran.countDown();
            }
        }, 3000L);
        // After 2000 of the 3000 ms the task is not yet due, so the latch stays at 1; the next
        // 1000 ms reach 3000 and it runs.
        daemonLooper().idleFor(Duration.ofMillis(2000));
        assertEquals(1, ran.getCount());
        daemonLooper().idleFor(Duration.ofMillis(1000));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("CustomWorkThread", thread[0]);

        final AtomicInteger cancelled = new AtomicInteger();
        daemon.sendTask(new WorkThreadHandler.WhatRunnable(38) {
            @Override
            public void run() {
                cancelled.incrementAndGet();
            }
        }, 300L);
        assertTrue(daemon.hasMessages(38));
        daemon.removeMessages(38);
        assertFalse(daemon.hasMessages(38));

        // A plain post is not found by an id, and runs in order after the removed one would have.
        final CountDownLatch posted = new CountDownLatch(1);
        daemon.postDelayed(new Runnable() {
            @Override
            public void run() {
                posted.countDown();
            }
        }, 400L);
        assertFalse(daemon.hasMessages(38));
        // 500 ms covers both the removed 300 ms task and the 400 ms post, so the post runs while
        // cancelled stays 0.
        daemonLooper().idleFor(Duration.ofMillis(500));
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        assertEquals(0, cancelled.get());
    }
}
