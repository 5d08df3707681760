/*
 * Drives the calendar reminder manager against Robolectric's content resolver. With a calendar row
 * present, adding a reminder inserts an event and its alarm and stores a record linking the
 * owner's item to the event's local id; adding it again for the same item deletes the old event
 * and its alarms before inserting a new one. With no calendar row, nothing is inserted and a
 * failure toast is shown. Each test sets the current user and grants both calendar permissions
 * first.
 */
package com.baidu.hi.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.CalendarContract;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.CalendarMapDBUtil;
import com.baidu.hi.entity.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarReminderManagerTest {

    /** A page's "remind me" puts an event with its alarm in the phone calendar and remembers the link. */
    @Test
    public void addsTheEventToThePhoneCalendarAndKeepsTheLink() {
        AccountUtil.getInstance().setNowUser(new UserAccount(1003L));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the phone already has the app's local calendar
        shadowOf(activity.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public long getLong(int column) {
                return 9L;
            }

            @Override
            public void close() {
            }
        });

        // Owner 3, type "task" and id "t-1" name the item; the event runs from 2000000000000 to
        // 2000003600000 ms, one hour; the empty string is passed before the times.
        CalendarReminderManager.getInstance().addToCalendar(activity, 3, "task", "t-1", "Review",
                "weekly review", "", 2000000000000L, 2000003600000L, true, 0, false);
        // Runs what the manager posted to the main looper before the resolver and the store are
        // checked.
        ShadowLooper.idleMainLooper();

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // The event is the second-to-last insert and its alarm the last; any earlier inserts are
        // not checked.
        ShadowContentResolver.InsertStatement event = inserts.get(inserts.size() - 2);
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getUri());
        assertEquals("Review", event.getContentValues().getAsString(CalendarContract.Events.TITLE));
        assertEquals(2000000000000L, (long) event.getContentValues().getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(9L, (long) event.getContentValues().getAsLong(CalendarContract.Events.CALENDAR_ID));
        ShadowContentResolver.InsertStatement reminder = inserts.get(inserts.size() - 1);
        assertEquals(CalendarContract.Reminders.CONTENT_URI, reminder.getUri());
        assertEquals(5, (int) reminder.getContentValues().getAsInteger(CalendarContract.Reminders.MINUTES));

        // The link is stored under the same owner, type and id, and holds a positive local event
        // id.
        CalendarRecord record = CalendarMapDBUtil.getInstance().findByOwnerAndGenId(3, "task", "t-1");
        assertNotNull(record);
        assertTrue(record.getLocalEventId() > 0);

        // the same owner's reminder again replaces its event instead of adding a second one
        CalendarReminderManager.getInstance().addToCalendar(activity, 3, "task", "t-1", "Review 2",
                "", "", 2000007200000L, 2000010800000L, false, 0, false);
        ShadowLooper.idleMainLooper();
        // Two deletes, in this order: the old event, selected by its stored local id, then its
        // alarm rows.
        assertEquals(2, resolver.getDeleteStatements().size());
        assertEquals(CalendarContract.Events.CONTENT_URI, resolver.getDeleteStatements().get(0).getUri());
        assertEquals(String.valueOf(record.getLocalEventId()), resolver.getDeleteStatements().get(0).getSelectionArgs()[0]);
        assertEquals(CalendarContract.Reminders.CONTENT_URI, resolver.getDeleteStatements().get(1).getUri());
        CalendarRecord replaced = CalendarMapDBUtil.getInstance().findByOwnerAndGenId(3, "task", "t-1");
        // The record now holds the new event's id, so only one event stays linked to the item.
        assertTrue(replaced.getLocalEventId() != record.getLocalEventId());
        // The last insert carries the title, so it is the event and no alarm row followed it this
        // time.
        ShadowContentResolver.InsertStatement second = resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1);
        assertEquals("Review 2", second.getContentValues().getAsString(CalendarContract.Events.TITLE));
        // an empty description takes the default one
        assertEquals(RuntimeEnvironment.getApplication().getString(com.baidu.hi.R.string.calendar_description),
                second.getContentValues().getAsString(CalendarContract.Events.DESCRIPTION));
    }

    /** With no calendar on the phone and no account to make one for, nothing is added and the user is told. */
    @Test
    public void withNoCalendarTheUserIsToldItFailed() {
        // No cursor is set for the calendars URI in this test, so the calendar lookup finds no
        // row.
        AccountUtil.getInstance().setNowUser(new UserAccount(1009L));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CalendarReminderManager.getInstance().addToCalendar(activity, 3, "task", "t-2", "Review",
                "d", "", 2000000000000L, 2000003600000L, false, 0, false);
        ShadowLooper.idleMainLooper();

        assertEquals("\u6dfb\u52a0\u5230\u624b\u673a\u65e5\u5386\u5931\u8d25", ShadowToast.getTextOfLatestToast());
        // The failure leaves the resolver with no insert at all.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
