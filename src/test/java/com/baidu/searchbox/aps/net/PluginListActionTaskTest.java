/*
 * Parses a server answer into a plugin list with PluginListActionTask.parseData and replays that
 * list through a PluginListResponseCallback whose two hooks record what they receive. The sample
 * answer has five entries and only two survive, so the test pins down which entries are dropped
 * and how fields become plugin values. The second test checks ResponseData.fromString on non-JSON
 * input and on an error code, and that an empty dataList parses to null.
 */
package com.baidu.searchbox.aps.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.net.base.ResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginListActionTaskTest {

    /** The plugin list parsed from a server answer, and handed out one plugin at a time. */
    @Test
    public void serverAnswerBecomesPluginList() {
        // Five entries: a (version 12, disable list 11, force 1), a second a, b with min_v 5 above
        // its version 3, one with no pkg, and c whose disable list names its own version 7.
        String answer = "{\"errorCode\":0,\"dataList\":["
                + "{\"pkg\":\"com.example.a\",\"name\":\"A\",\"version\":\"12\",\"update_v\":\"3\","
                + "\"disable\":\"[\\\"11\\\"]\",\"force\":\"1\"},"
                + "{\"pkg\":\"com.example.a\",\"name\":\"A again\",\"version\":\"13\"},"
                + "{\"pkg\":\"com.example.b\",\"version\":\"3\",\"min_v\":\"5\"},"
                + "{\"name\":\"no package\"},"
                + "{\"pkg\":\"com.example.c\",\"version\":\"7\",\"disable\":\"[\\\"7\\\"]\"}]}";
        ResponseData data = ResponseData.fromString(answer);
        PluginList list = new PluginListActionTask(RuntimeEnvironment.getApplication()).parseData(data);

        List<Plugin> plugins = list.getPluginList();
        // Only a and c remain: the second a, b and the entry with no pkg are dropped, and the
        // first a is kept over the duplicate.
        assertEquals(2, plugins.size());
        PluginNetData a = (PluginNetData) plugins.get(0);
        assertEquals("com.example.a", a.getPackageName());
        assertEquals("A", a.name);
        assertEquals(12, a.version);
        // a's disable list names 11, not its version 12, and a stays enabled; c's names its own
        // version 7, and c is disabled.
        assertTrue(a.enable);
        assertTrue(a.force);
        PluginNetData c = (PluginNetData) plugins.get(1);
        assertEquals("com.example.c", c.getPackageName());
        assertFalse(c.enable);

        final List<String> seen = new ArrayList<String>();
        // With status 200, handleResponse hands each plugin to onPluginData in list order and then
        // the whole list to onPluginList once.
        new PluginListResponseCallback() {
            @Override
            protected void onPluginData(String packageName, PluginNetData netData) {
                seen.add(packageName + ":" + netData.version);
            }

            @Override
            protected void onPluginList(int what, List params, PluginList pluginList) {
                seen.add("list");
            }
        }.handleResponse(200, null, list);
        assertEquals("[com.example.a:12, com.example.c:7, list]", seen.toString());
    }

    /** An answer that is no JSON object gives no data; an error code is kept for the caller. */
    @Test
    public void badAnswers() {
        assertNull(ResponseData.fromString("<html>"));
        assertEquals(3, ResponseData.fromString("{\"errorCode\":3}").getErrorCode());
        assertNull(new PluginListActionTask(RuntimeEnvironment.getApplication())
                .parseData(ResponseData.fromString("{\"errorCode\":0,\"dataList\":[]}")));
    }
}
