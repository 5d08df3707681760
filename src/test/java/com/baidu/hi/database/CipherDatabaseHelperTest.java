package com.baidu.hi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.task.models.OATask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CipherDatabaseHelperTest {

    /** The to-do table as the user database's first schema (version 1) made it: its id a plain column. */
    private static final String OATASK_VERSION_1 =
            "CREATE TABLE IF NOT EXISTS [oatask] ([all_day] INTEGER, [archive_time] INTEGER, [cbdtarget] TEXT, [ctarget] INTEGER, [ctype] INTEGER, [delete_time] INTEGER, [description] TEXT, [duration] TEXT, [end_time] INTEGER, [finish_time] INTEGER, [guests_can_invite_others] INTEGER, [guests_can_modify] INTEGER, [guests_can_see_guests] INTEGER, [has_alarm] INTEGER, [id] INTEGER, [isrecipient] INTEGER, [level] INTEGER, [local_event_id] INTEGER, [local_reminder_id] INTEGER, [location] TEXT, [organizer_avatar] TEXT, [organizer_bdid] TEXT, [organizer_email] TEXT, [organizer_imid] INTEGER, [organizer_name] TEXT, [rdate] TEXT, [remind_time] INTEGER, [rrule] TEXT, [src] INTEGER, [start_time] INTEGER, [start_timezone] TEXT, [status] INTEGER, [target] INTEGER, [tid] INTEGER, [title] TEXT)";

    /**
     * A user's database of the first schema: its to-dos table is made again with the local id as
     * its key when the database opens; the to-dos it held stay, each with its own id, and a new
     * one gets another.
     */
    @Test
    public void aFirstSchemaToDoTableGetsItsKeyAndKeepsItsToDos() {
        Application app = RuntimeEnvironment.getApplication();
        SignedInUser.signIn(3201L);
        File file = app.getDatabasePath(CipherDbLogic.newDbName("3201"));
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        SQLiteDatabase first = SQLiteDatabase.openOrCreateDatabase(file, null);
        first.execSQL(OATASK_VERSION_1);
        first.execSQL("INSERT INTO oatask (id, tid, title, status) VALUES (?, ?, ?, ?)", new Object[]{0, 7001, "Book the rooms", 0});
        first.execSQL("INSERT INTO oatask (id, tid, title, status) VALUES (?, ?, ?, ?)", new Object[]{0, 7002, "Plan the offsite", 0});
        first.setVersion(1);
        first.close();

        OATask rooms = OATaskDB.getInstance().getTaskByTaskId(7001L);
        OATask offsite = OATaskDB.getInstance().getTaskByTaskId(7002L);
        assertEquals("Book the rooms", rooms.title);
        assertEquals("Plan the offsite", offsite.title);
        assertTrue(rooms.taskDbId > 0);
        assertNotEquals(rooms.taskDbId, offsite.taskDbId);
        assertEquals(rooms.taskId, OATaskDB.getInstance().getTaskById(rooms.taskDbId).taskId);
    }
}
