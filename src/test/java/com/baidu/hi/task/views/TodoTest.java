package com.baidu.hi.task.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.OATaskDB;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.views.v2.TaskEditActivity;
import com.baidu.hi.utils.HostMappedService;
import com.baidu.hi.widget.list.RecyclerRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * To-dos, with the to-do server played on this machine (the app's host mapping points the
 * server's address at it): it keeps the to-dos it is sent and answers from them.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoTest {

    /** The to-do server: the to-dos it keeps, by id, as it lists them. */
    static final class TodoServer {
        final Map<Long, JSONObject> todos = new ConcurrentHashMap<>();
        /** The list's version, one more each time it is asked for. */
        final AtomicLong listed = new AtomicLong();
        final HostMappedService service;

        TodoServer() throws Exception {
            final HostMappedService[] self = new HostMappedService[1];
            service = new HostMappedService(path -> {
                try {
                    List<String> bodies = self[0].bodies;
                    return answer(path, new JSONObject(bodies.get(bodies.size() - 1)));
                } catch (Exception e) {
                    return "{\"ec\":1}";
                }
            });
            self[0] = service;
        }

        private String answer(String path, JSONObject request) throws Exception {
            long now = System.currentTimeMillis() / 1000;
            switch (path) {
                case "/appcenter/set/todo": {
                    long id = 7001 + todos.size();
                    JSONObject todo = new JSONObject().put("tdid", id).put("creator", request.getString("bdid"))
                            .put("title", request.getString("title")).put("content", request.optString("content"))
                            .put("create_time", String.valueOf(now)).put("recipients", request.getJSONArray("recipients"));
                    todos.put(id, todo);
                    return new JSONObject().put("ec", 0).put("tdid", id).put("create_time", now).toString();
                }
                case "/appcenter/get/todolist":
                case "/appcenter/get/todoinfo": {
                    JSONArray list = new JSONArray();
                    for (JSONObject todo : todos.values()) {
                        list.put(todo);
                    }
                    return new JSONObject().put("ec", 0).put("last_update", String.valueOf(listed.incrementAndGet()))
                            .put("lastest", 1)
                            .put("todolist", list).toString();
                }
                case "/appcenter/count/todo":
                    return new JSONObject().put("ec", 0).put("count", todos.size()).toString();
                default:
                    return "{\"ec\":0}";
            }
        }
    }

    private TodoServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void stop() throws Exception {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.service.stop();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static ContactsSelectSort attendee(String account) {
        ContactsSelectSort sort = new ContactsSelectSort();
        sort.setBaiduId(account);
        return sort;
    }

    /** The titles that the to-do list's rows show, as its adapter binds them. */
    @SuppressWarnings("unchecked")
    private static List<String> titles(TaskListActivity list) {
        List<String> titles = new ArrayList<>();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView title = (TextView) row.itemView.findViewById(R.id.text_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        Collections.sort(titles);
        return titles;
    }

    /**
     * From the to-do list: the new to-do's screen, its title typed, its attendees picked, then
     * sent; waits for the confirmation.
     */
    private void create(TaskListActivity list, String title, String... attendees) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int toasts = ShadowToast.shownToastCount();
        list.findViewById(R.id.action_create).performClick();
        TaskEditActivity edit = open(TaskEditActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.edit)).setText(title);
        edit.findViewById(R.id.option_contact).performClick();
        ArrayList<ContactsSelectSort> picked = new ArrayList<>();
        for (String account : attendees) {
            picked.add(attendee(account));
        }
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("contacts", picked));
        edit.findViewById(R.id.counter).performClick();
        assertTrue(title, CoreHost.runUntil(() -> ShadowToast.shownToastCount() > toasts));
        assertEquals(app.getString(R.string.group_create_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Two to-dos created with attendees: each is confirmed, stored with the id the server gave it,
     * and listed once, also after the list is pulled to sync with the server.
     */
    @Test
    public void createdToDosAreConfirmedStoredWithTheServersIdsAndListedOnce() throws Exception {
        CoreHost.start();
        CoreHost.signIn("tess@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        server = new TodoServer();

        TaskListActivity list = open(TaskListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TaskListActivity.class));
        create(list, "Book the rooms", "rita@example.com", "sam@example.com");
        create(list, "Plan the offsite", "rita@example.com", "sam@example.com");

        List<String> both = List.of("Book the rooms", "Plan the offsite");
        assertTrue(titles(list).toString(), CoreHost.runUntil(() -> titles(list).equals(both)));
        List<Long> stored = new ArrayList<>();
        for (OATask task : OATaskDB.getInstance().getTasksOrderedBy("tid")) {
            stored.add(task.taskId);
        }
        assertEquals(List.of(7001L, 7002L), stored);

        RecyclerRefreshLayout pull = (RecyclerRefreshLayout) list.findViewById(R.id.refresh_layout);
        long before = server.listed.get();
        ReflectionHelpers.<RecyclerRefreshLayout.OnRefreshListener>getField(pull, "onRefreshListener").onRefresh();
        assertTrue(CoreHost.runUntil(() -> PreferenceUtil.getTimestampUnfinishedTaskTail() == before + 1));
        TaskListActivity reopened = open(TaskListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TaskListActivity.class));
        assertTrue(titles(reopened).toString(), CoreHost.runUntil(() -> titles(reopened).equals(both)));
        assertEquals(2, OATaskDB.getInstance().getCount());
    }
}
