package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.UIEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Covers two settings behaviours for a core-backed signed-in user. The first is whether
 * do-not-disturb is in force, given its on/off flag and its start and end times of day. The second
 * is clearing the local cache. The DND times are offsets from the current time of day, which is
 * taken as now minus the day's start. The cache test stores one chat message and one group
 * message, registers a main-looper handler with UIEvent, clears the cache, and checks that both
 * messages are gone and which event the screens got.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingLogicTest {

    /**
     * One hour in milliseconds, the same unit as the day-start arithmetic below.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void doNotDisturbHoldsOnlyWhileOnAndWithinItsHours() throws Exception {
        CoreHost.start();
        CoreHost.signIn("13800138003");
        SettingLogic setting = SettingLogic.getInstance();
        // The hours are kept as times of day.
        long now = System.currentTimeMillis() - DateUtils.getDayStartMillis();

        // Start three hours before now and end three hours after, so the window contains now.
        setting.setDndStartTime(now - 3 * HOUR);
        setting.setDndEndTime(now + 3 * HOUR);
        setting.setDoNotDisturb(false);
        assertFalse(setting.isDndActive());
        // With DND off, the range text is null rather than an empty string.
        assertNull(setting.getDndRangeText());

        setting.setDoNotDisturb(true);
        assertTrue(setting.isDoNotDisturb());
        assertTrue(setting.isDndActive());
        assertEquals(now - 3 * HOUR, setting.getDndStartTime(0));
        // The range text is the formatted start and end, each turned back into an absolute time
        // today (day start plus offset) and joined by "~".
        assertEquals(setting.formatTime(DateUtils.getDayStartMillis() + now - 3 * HOUR) + "~"
                + setting.formatTime(DateUtils.getDayStartMillis() + now + 3 * HOUR), setting.getDndRangeText());

        // Hours that are over for today.
        setting.setDndStartTime(now - 6 * HOUR);
        // For example, at 12:00 this window runs from 06:00 to 09:00, which is already past.
        setting.setDndEndTime(now - 3 * HOUR);
        assertFalse(setting.isDndActive());

        // Hours across midnight (the start after the end) that hold now.
        setting.setDndStartTime(now - 3 * HOUR);
        // Start now-3h and end now-6h: at 12:00 that runs from 09:00 until 06:00 the next day,
        // which covers noon.
        setting.setDndEndTime(now - 6 * HOUR);
        assertTrue(setting.isDndActive());

        // The same start and end: never.
        setting.setDndEndTime(now - 3 * HOUR);
        assertFalse(setting.isDndActive());
    }

    @Test
    public void clearingTheLocalCacheDeletesTheChatHistoryAndTellsTheScreens() throws Exception {
        CoreHost.start();
        long me = CoreHost.signIn("13800138004").imid;
        // insertValue returns the new row id, which is used later to look the message up again.
        long sent = MessageDBUtil.getInstance().insertValue(MessageChat.createSimpleTextMessage(me, 5301L, "hello", 5, 1, 0, 0));
        assertTrue(sent > 0);
        assertTrue(GroupMessageDBUtil.getInstance().insert(MessageChat.createGroupTextMessage(me, 880201L, "hi all", 1, 2, 0, 0, 0)) > 0);
        final List<Integer> events = new CopyOnWriteArrayList<>();
        Handler screen = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        };
        UIEvent.getInstance().registerHandler(screen);
        try {
            SettingLogic.getInstance().clearLocalCache();

            // Waits for event 36883, then checks that 36884 was not sent. The database checks run
            // only after the event has arrived.
            assertTrue(CoreHost.runUntil(() -> events.contains(36883)));
            assertFalse(events.contains(36884));
            assertNull(MessageDBUtil.getInstance().get(sent));
            // The group message is checked through the newest messages of group 880201, which must
            // now be empty.
            assertEquals(0, GroupMessageDBUtil.getInstance().findNewestMessage(880201L, 2).size());
        } finally {
            UIEvent.getInstance().unregisterHandler(screen);
        }
    }
}
