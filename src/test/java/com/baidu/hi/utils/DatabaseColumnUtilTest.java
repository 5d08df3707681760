/*
 * Checks DatabaseColumnUtil.addColumnIfAbsent on a SQLCipher database that holds a friends table
 * with two rows. The second call uses a different initial value, which shows it does nothing once
 * the column exists.
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseColumnUtilTest {
    private SQLiteDatabase db;

    @Before
    public void openCipherDatabase() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("column_util_test.db");
        // The database directory may not exist yet in a fresh Robolectric sandbox, so it is
        // created before opening.
        file.getParentFile().mkdirs();
        // SQLCipher's native libraries must be loaded before any database is opened.
        SQLiteDatabase.loadLibs(RuntimeEnvironment.getApplication());
        db = SQLiteDatabase.openOrCreateDatabase(file, "key", null);
        db.execSQL("create table friends (imid integer, name text)");
        db.execSQL("insert into friends values (1, 'a')");
        db.execSQL("insert into friends values (2, 'b')");
    }

    @After
    public void close() {
        db.close();
    }

    /** An upgrade adds a missing column once, giving the rows already there the initial value. */
    @Test
    public void addsAMissingColumnOnceWithItsInitialValue() {
        DatabaseColumnUtil.addColumnIfAbsent(db, "friends", "sort", "text", "x");
        // The same column is named again with "y"; if this call rewrote the existing rows, the
        // loop below would read "y" instead of "x".
        DatabaseColumnUtil.addColumnIfAbsent(db, "friends", "sort", "text", "y");

        Cursor c = db.rawQuery("select imid, sort from friends order by imid", null);
        try {
            assertEquals(2, c.getCount());
            while (c.moveToNext()) {
                assertEquals("x", c.getString(1));
            }
            // getColumnIndex returns -1 for an absent column, so this confirms that "sort" is part
            // of the result set.
            assertTrue(c.getColumnIndex("sort") >= 0);
        } finally {
            c.close();
        }
    }
}
