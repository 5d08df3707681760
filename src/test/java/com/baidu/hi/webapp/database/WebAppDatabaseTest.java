/*
 * Exercises WebAppDatabase, which is built from an id, a user, a version and SQL statements keyed
 * by version. One test opens the database at version 1, then reopens the same id and user at
 * version 2 with a statement that cannot succeed. The other test stores a text with quotes,
 * selects it, and reads it back from the JSON result.
 */
package com.baidu.hi.webapp.database;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class WebAppDatabaseTest {

    /** An upgrade whose statement fails is reported as a statement error, not as an opened database. */
    @Test
    public void aFailingUpgradeStatementIsReported() {
        // A TreeMap keeps the version keys in ascending order.
        Map<Integer, List<String>> sql = new TreeMap<>();
        sql.put(1, Collections.singletonList("CREATE TABLE note (id INTEGER)"));
        WebAppDatabase first = new WebAppDatabase(7L, "u1", 1, sql);
        first.openDatabase();
        first.close();

        sql.put(2, Collections.singletonList("ALTER TABLE todo ADD COLUMN title TEXT"));
        WebAppDatabase upgraded = new WebAppDatabase(7L, "u1", 2, sql);
        upgraded.openDatabase();

        assertEquals(-2, upgraded.getStatus());
    }

    /** A selected text with quotes comes back in the result's JSON as it was stored. */
    @Test
    public void aSelectedTextWithQuotesComesBackAsStored() {
        Map<Integer, List<String>> sql = new TreeMap<>();
        sql.put(1, Collections.singletonList("CREATE TABLE note (title TEXT)"));
        WebAppDatabase database = new WebAppDatabase(8L, "u1", 1, sql);
        database.openDatabase();
        JSONObject result = new JSONObject();
        // The same result object takes the insert's output and then the query's, and the test
        // reads only the data array.
        database.execSql("INSERT INTO note VALUES ('say \"hi\"')", result);

        database.query("SELECT title FROM note", result);
        database.close();

        String data = JSON.parseObject(result.toString()).getJSONArray("data").getJSONObject(0).getString("title");
        assertEquals("say \"hi\"", data);
    }
}
