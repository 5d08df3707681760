/*
 * These tests check BaseBridgeActivity's static activities list, which created screens join and
 * finished ones leave. Two empty subclasses are used so that the class-based closing can tell
 * screens apart. The list lives for the whole JVM, so tearDown empties it after every test;
 * otherwise the next test would not start with getTopActivity returning null.
 */
package com.baidu.hi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseBridgeActivityTest {

    /**
     * Screen and OtherScreen differ only in their class names, which closeApplicationExcept
     * matches on.
     */
    public static class Screen extends BaseBridgeActivity {
    }

    public static class OtherScreen extends BaseBridgeActivity {
    }

    @After
    public void tearDown() {
        // Clearing holds the list's own lock, the same object the static list is guarded by.
        synchronized (BaseBridgeActivity.activities) {
            BaseBridgeActivity.activities.clear();
        }
    }

    /** Opened screens stack up; logic reaches the top one and the one below, and closing drops them. */
    @Test
    public void keepsTheStackOfOpenScreens() {
        assertNull(BaseBridgeActivity.getTopActivity());
        // create() alone is enough to put a screen on the list; no resume is needed.
        Screen first = Robolectric.buildActivity(Screen.class).create().get();
        Screen second = Robolectric.buildActivity(Screen.class).create().get();

        assertSame(second, BaseBridgeActivity.getTopActivity());
        assertSame(first, BaseBridgeActivity.getSecondActivity());

        // Finishing the top screen removes it, leaving one screen, so there is no second one.
        second.finish();
        assertSame(first, BaseBridgeActivity.getTopActivity());
        assertNull(BaseBridgeActivity.getSecondActivity());
    }

    /** Closing the app finishes every open screen; closing from a screen ends it and the later ones. */
    @Test
    public void closesAllScreensOrThoseFromOne() {
        Screen a = Robolectric.buildActivity(Screen.class).create().get();
        OtherScreen b = Robolectric.buildActivity(OtherScreen.class).create().get();
        Screen c = Robolectric.buildActivity(Screen.class).create().get();

        // With a, b and c opened in that order, closing from b finishes b and the later c but
        // leaves a open as the top.
        b.closeActivitysBeforeHiAppActivity();
        assertFalse(a.isFinishing());
        assertTrue(b.isFinishing());
        assertTrue(c.isFinishing());
        assertSame(a, BaseBridgeActivity.getTopActivity());

        a.closeApplication();
        assertTrue(a.isFinishing());
        assertTrue(BaseBridgeActivity.activities.isEmpty());
    }

    /** Closing all but the named kind of screen keeps exactly the screens of that class. */
    @Test
    public void closeApplicationExceptKeepsTheNamedScreens() {
        Screen a = Robolectric.buildActivity(Screen.class).create().get();
        OtherScreen b = Robolectric.buildActivity(OtherScreen.class).create().get();

        // a is not of the named class and finishes; b is, stays open and becomes the top.
        a.closeApplicationExcept(OtherScreen.class.getName());
        assertTrue(a.isFinishing());
        assertFalse(b.isFinishing());
        assertSame(b, BaseBridgeActivity.getTopActivity());
    }
}
