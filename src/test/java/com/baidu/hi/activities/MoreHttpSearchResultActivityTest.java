/*
 * Robolectric tests of the screen that loads more global-search results for groups, served by a
 * local HTTP service. setUp starts the core host and signs in a user. It then builds a JSON answer
 * whose data field, and the group field inside it, are themselves JSON strings, and serves that
 * answer for any path through HostMappedService. tearDown stops the service. answer is volatile
 * because the service's handler reads it while a test may have replaced it before opening the
 * screen.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.HostMappedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** Global search's "more" for groups: the search server's groups are listed as groups. */
@RunWith(RobolectricTestRunner.class)
public class MoreHttpSearchResultActivityTest {

    private HostMappedService service;
    private volatile String answer;

    @Before
    public void setUp() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(6601L);
        JSONObject item = new JSONObject();
        item.put("gid", 1501L);
        item.put("name", "dev team");
        JSONArray items = new JSONArray();
        items.add(item);
        JSONObject group = new JSONObject();
        group.put("page", 1);
        group.put("total", 1);
        group.put("items", items);
        JSONObject data = new JSONObject();
        // group and data are stored as serialised strings, not objects, so the answer nests
        // encoded JSON twice.
        data.put("group", group.toJSONString());
        JSONObject groups = new JSONObject();
        groups.put("code", 0);
        groups.put("query", "dev");
        groups.put("data", data.toJSONString());
        answer = groups.toJSONString();
        // The handler ignores the path and returns whatever answer holds when it is called.
        service = new HostMappedService(path -> answer);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
    }

    @Test
    public void moreGroupsAreListedAsGroups() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreHttpSearchResultActivity.class);
        intent.putExtra("query", "dev");
        intent.putExtra("load_more_type", "search_groups");
        MoreHttpSearchResultActivity screen = Robolectric.buildActivity(MoreHttpSearchResultActivity.class, intent)
                .setup().get();

        // Two rows are expected, a divider and then the one group, so the host runs until the
        // adapter exists and holds both.
        assertTrue(CoreHost.runUntil(() -> screen.adapter != null && screen.adapter.getCount() == 2));
        // service.called records the requested paths in order, and the first one must be /search.
        assertEquals("/search", service.called.get(0));
        assertEquals("type_groups_divide", ((HashMap<?, ?>) screen.adapter.getItem(0)).get("match_TYPE"));
        HashMap<?, ?> row = (HashMap<?, ?>) screen.adapter.getItem(1);
        assertEquals("type_search_groups", row.get("match_TYPE"));
        // The numeric gid 1501 comes back as the string id of the row.
        assertEquals("1501", row.get("_id"));
    }

    /** A search the server refuses ends the loading and shows the server's failure where the groups would be. */
    @Test
    public void aRefusedSearchShowsItsFailure() throws Exception {
        // The answer has a non-zero code and no data, which the screen must show as a failure.
        answer = "{\"code\":18050}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreHttpSearchResultActivity.class);
        intent.putExtra("query", "dev");
        intent.putExtra("load_more_type", "search_groups");
        MoreHttpSearchResultActivity screen = Robolectric.buildActivity(MoreHttpSearchResultActivity.class, intent)
                .setup().get();

        View loading = screen.findViewById(R.id.common_chat_loading_layout);
        assertTrue(loading.isShown());
        // Waits for both the request to arrive and the loading view to hide, so a screen that hid
        // the loading view without asking the server does not pass.
        assertTrue(CoreHost.runUntil(() -> !service.called.isEmpty() && !loading.isShown()));
        assertTrue(screen.noMsgRecord.isShown());
        assertEquals("Search failed: server error", screen.noMsgRecord.getText().toString());
    }
}
