package com.baidu.hi.task.views;

import static com.baidu.hi.activities.GroupInfoTest.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.activities.ServerSide;
import com.baidu.hi.bean.command.GroupCreateCommand;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.OATaskDB;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.task.TaskMarker;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.presenter.TaskActionCallback;
import com.baidu.hi.task.views.v2.TaskDetailActivity;
import com.baidu.hi.task.views.v2.TaskEditActivity;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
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

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * To-dos, with the to-do server played on this machine (the app's host mapping points the
 * server's address at it): it keeps the to-dos it is sent and answers from them.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoTest {

    /** The to-do server: the to-dos it keeps, by id, as it lists them. */
    public static final class TodoServer {
        /**
         * Each value is the same JSONObject that info and list answers return. Modify edits it in
         * place, so later answers show the change.
         */
        final Map<Long, JSONObject> todos = new ConcurrentHashMap<>();
        /** The list's version, one more each time it is asked for. */
        final AtomicLong listed = new AtomicLong();
        public final HostMappedService service;

        public TodoServer() throws Exception {
            // The handler lambda cannot read the service field before the constructor assigns it.
            // This one-element array holds the reference and is filled at the end of the
            // constructor.
            final HostMappedService[] self = new HostMappedService[1];
            service = new HostMappedService(path -> {
                try {
                    List<String> bodies = self[0].bodies;
                    // The request body is taken to be the last body the service recorded, so the
                    // handler relies on the body being stored before it is called.
                    return answer(path, new JSONObject(bodies.get(bodies.size() - 1)));
                } catch (Exception e) {
                    // Any failure answers ec 1. That covers no recorded body, unparsable JSON, a
                    // missing required field, and an unknown tdid in modify (null to-do).
                    return "{\"ec\":1}";
                }
            });
            self[0] = service;
        }

        private String answer(String path, JSONObject request) throws Exception {
            // Seconds, not milliseconds. Create sends this as a number and also stores it as a
            // string.
            long now = System.currentTimeMillis() / 1000;
            switch (path) {
                case "/appcenter/set/todo": {
                    // Ids follow the count of held to-dos. The first create gets 7001 and the
                    // second 7002, and the server never removes to-dos, so no id repeats.
                    long id = 7001 + todos.size();
                    // getString throws when bdid, title or recipients is missing, which produces
                    // the ec 1 answer. content is optional and becomes "" when absent.
                    JSONObject todo = new JSONObject().put("tdid", id).put("creator", request.getString("bdid"))
                            .put("title", request.getString("title")).put("content", request.optString("content"))
                            .put("create_time", String.valueOf(now)).put("recipients", request.getJSONArray("recipients"));
                    todos.put(id, todo);
                    return new JSONObject().put("ec", 0).put("tdid", id).put("create_time", now).toString();
                }
                case "/appcenter/modify/todo": {
                    JSONObject todo = todos.get(request.getLong("tdid"));
                    JSONObject change = request.getJSONObject("recipients");
                    List<String> recipients = new ArrayList<>();
                    // The held recipients are copied into a list because JSONArray offers no
                    // removal by value here.
                    JSONArray held = todo.getJSONArray("recipients");
                    for (int i = 0; i < held.length(); i++) {
                        recipients.add(held.getString(i));
                    }
                    // Removals run before additions, and each removes only the first equal entry.
                    // With held [rita, sam], remove [sam] and add [tom], the result is [rita,
                    // tom].
                    for (int i = 0; i < change.getJSONArray("remove").length(); i++) {
                        recipients.remove(change.getJSONArray("remove").getString(i));
                    }
                    for (int i = 0; i < change.getJSONArray("add").length(); i++) {
                        recipients.add(change.getJSONArray("add").getString(i));
                    }
                    todo.put("recipients", new JSONArray(recipients));
                    return "{\"ec\":0}";
                }
                case "/appcenter/get/todoinfo": {
                    JSONArray list = new JSONArray();
                    JSONArray ids = request.getJSONArray("idlist");
                    for (int i = 0; i < ids.length(); i++) {
                        // Requested ids the server does not hold are skipped silently, so the list
                        // can be shorter than the id list.
                        if (todos.containsKey(ids.getLong(i))) {
                            list.put(todos.get(ids.getLong(i)));
                        }
                    }
                    return new JSONObject().put("ec", 0).put("todolist", list).toString();
                }
                case "/appcenter/get/todolist": {
                    JSONArray list = new JSONArray();
                    for (JSONObject todo : todos.values()) {
                        list.put(todo);
                    }
                    // last_update is the bumped counter as a string. The pull-to-refresh test
                    // compares it with the stored tail timestamp.
                    return new JSONObject().put("ec", 0).put("last_update", String.valueOf(listed.incrementAndGet()))
                            .put("lastest", 1)
                            .put("todolist", list).toString();
                }
                case "/appcenter/finish/todo":
                    // Finishing only answers with a time and leaves the stored to-do unchanged.
                    return new JSONObject().put("ec", 0).put("finish_time", String.valueOf(now)).toString();
                case "/appcenter/count/todo":
                    return new JSONObject().put("ec", 0).put("count", todos.size()).toString();
                default:
                    // Any other path is answered as a success without changing any state.
                    return "{\"ec\":0}";
            }
        }
    }

    private TodoServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void stop() throws Exception {
        for (ActivityController<?> controller : opened) {
            // The teardown calls run in lifecycle order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.service.stop();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start and resume, so its views exist before
        // the test clicks them.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The user's contacts that the tests pick as attendees: their accounts, and ids. */
    private static final List<String> CONTACTS = List.of("rita@example.com", "sam@example.com", "tom@example.com");

    /** The contacts in the user's contact list, as the contact selector lists them. */
    private static void addContacts() {
        List<Friend> friends = new ArrayList<>();
        for (String account : CONTACTS) {
            Friend friend = new Friend();
            // Ids are 8101 plus the list position: rita is 8101, sam 8102 and tom 8103. attendee()
            // uses the same formula, so picked contacts match stored friends.
            friend.imId = 8101L + CONTACTS.indexOf(account);
            friend.validated = 1;
            friend.baiduId = account;
            friend.name = account;
            friend.setIdentity(1);
            friends.add(friend);
        }
        FriendsDBUtil.getInstance().insertOrUpdateFriends(friends, 1);
    }

    /** A contact as the contact selector hands it back: the account and the contact's id. */
    private static ContactsSelectSort attendee(String account) {
        ContactsSelectSort sort = new ContactsSelectSort();
        sort.setBaiduId(account);
        sort.setFriendId(8101L + CONTACTS.indexOf(account));
        return sort;
    }

    /** The titles that the to-do list's rows show, as its adapter binds them. */
    @SuppressWarnings("unchecked")
    private static List<String> titles(TaskListActivity list) {
        List<String> titles = new ArrayList<>();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so this reads what the
            // adapter binds, not what is on screen.
            RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView title = (TextView) row.itemView.findViewById(R.id.text_title);
            // Rows without a title view, such as other view types, are skipped.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        // Sorting makes the comparison independent of list order.
        Collections.sort(titles);
        return titles;
    }

    /**
     * From the to-do list: the new to-do's screen, its title typed, its attendees picked, then
     * sent; waits for the confirmation.
     */
    private void create(TaskListActivity list, String title, String... attendees) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The toast count taken before sending lets the later wait detect the new confirmation
        // toast.
        int toasts = ShadowToast.shownToastCount();
        list.findViewById(R.id.action_create).performClick();
        // The create button starts the edit screen. The test opens that screen from the intent the
        // click recorded.
        TaskEditActivity edit = open(TaskEditActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.edit)).setText(title);
        edit.findViewById(R.id.option_contact).performClick();
        ArrayList<ContactsSelectSort> picked = new ArrayList<>();
        for (String account : attendees) {
            picked.add(attendee(account));
        }
        // The contact picker's answer is fed back directly, with the picked attendees under
        // "contacts".
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("contacts", picked));
        edit.findViewById(R.id.counter).performClick();
        // The title is the failure message, so a timeout shows which create failed.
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
        // The test waits for the login sync before the to-do server exists and before anything is
        // opened.
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        server = new TodoServer();
        addContacts();

        TaskListActivity list = open(TaskListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TaskListActivity.class));
        create(list, "Book the rooms", "rita@example.com", "sam@example.com");
        create(list, "Plan the offsite", "rita@example.com", "sam@example.com");

        List<String> both = List.of("Book the rooms", "Plan the offsite");
        // runUntil keeps polling because the list fills in asynchronously. The equality check
        // fails if a title is missing or shown twice.
        assertTrue(titles(list).toString(), CoreHost.runUntil(() -> titles(list).equals(both)));
        List<Long> stored = new ArrayList<>();
        for (OATask task : OATaskDB.getInstance().getTasksOrderedBy("tid")) {
            stored.add(task.taskId);
        }
        // The stored ids are exactly those the server assigned, in creation order.
        assertEquals(List.of(7001L, 7002L), stored);

        RecyclerRefreshLayout pull = (RecyclerRefreshLayout) list.findViewById(R.id.refresh_layout);
        long before = server.listed.get();
        // The refresh listener is read through reflection and called directly, in place of a pull
        // gesture.
        ReflectionHelpers.<RecyclerRefreshLayout.OnRefreshListener>getField(pull, "onRefreshListener").onRefresh();
        // Exactly one list request should come from the refresh, so the stored tail equals the
        // counter value before the refresh plus one.
        assertTrue(CoreHost.runUntil(() -> PreferenceUtil.getTimestampUnfinishedTaskTail() == before + 1));
        TaskListActivity reopened = open(TaskListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TaskListActivity.class));
        assertTrue(titles(reopened).toString(), CoreHost.runUntil(() -> titles(reopened).equals(both)));
        // After the sync, the database still holds two to-dos, so syncing stored no duplicates.
        assertEquals(2, OATaskDB.getInstance().getCount());
    }

    /** The attendees (their accounts) that a to-do's detail screen shows. */
    private static List<String> attendees(TaskDetailActivity detail) {
        List<String> shown = new ArrayList<>();
        ViewGroup heads = (ViewGroup) detail.findViewById(R.id.contacts_select_header_container);
        for (int i = 0; i < heads.getChildCount(); i++) {
            // Each child of the header container is cast to ContactsSelectHeaderWapper, so any
            // other child type would throw here.
            shown.add(((ContactsSelectHeaderWapper) heads.getChildAt(i)).getContactsSelectSort().getBaiduId());
        }
        Collections.sort(shown);
        return shown;
    }

    /**
     * A to-do's attendees edited from its detail screen: one removed, another added and done; the
     * change goes to the server, and the detail opened again shows the new attendees.
     */
    @Test
    public void anAttendeeRemovedAndAnotherAddedAreSentAndTheReopenedDetailShowsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CoreHost.start();
        CoreHost.signIn("uma@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        server = new TodoServer();
        addContacts();
        create(open(TaskListActivity.class, new Intent(app, TaskListActivity.class)), "Review the budget",
                "rita@example.com", "sam@example.com");
        OATask task = OATaskDB.getInstance().getTaskByTaskId(7001L);

        TaskDetailActivity detail = open(TaskDetailActivity.class, TaskDetailActivity.buildIntent(app, task));
        // The expected attendees include the signed-in user, uma, besides the two who were picked.
        List<String> first = List.of("rita@example.com", "sam@example.com", "uma@example.com");
        assertTrue(attendees(detail).toString(), CoreHost.runUntil(() -> attendees(detail).equals(first)));
        detail.findViewById(R.id.layout_contact).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivity();
        TaskSelectContactsActivity_ select = open(TaskSelectContactsActivity_.class, pick);
        ListView rows = (ListView) select.findViewById(R.id.listContacts);
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("sam@example.com".equals(((ContactsSelectSort) adapter.getItem(i)).getBaiduId())) {
                // A row view is built for sam's position and its delete checkbox is clicked. The
                // loop stops at the first match.
                adapter.getView(i, null, rows).findViewById(R.id.chk_is_delete).performClick();
                break;
            }
        }
        // The add button starts a contact picker. Its answer, tom, is fed back below.
        select.findViewById(R.id.btAdd).performClick();
        ArrayList<ContactsSelectSort> added = new ArrayList<>(List.of(attendee("tom@example.com")));
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("contacts", added));
        select.findViewById(R.id.forward_btn).performClick();

        // The selector finishing marks that the modify request has been handled.
        assertTrue(CoreHost.runUntil(() -> select.isFinishing()));
        // Taking the same index into bodies relies on the service recording called paths and
        // bodies in the same order.
        int sent = server.service.called.indexOf("/appcenter/modify/todo");
        JSONObject change = new JSONObject(server.service.bodies.get(sent)).getJSONObject("recipients");
        assertEquals("[\"tom@example.com\"]", change.getJSONArray("add").toString());
        assertEquals("[\"sam@example.com\"]", change.getJSONArray("remove").toString());
        assertEquals(app.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());

        // the selector closed: the detail takes its result and reads the to-do again
        shadowOf(detail).receiveResult(pick, Activity.RESULT_CANCELED, null);
        List<String> edited = List.of("rita@example.com", "tom@example.com", "uma@example.com");
        // The info request shows that the reread happened before the new detail screen is opened.
        assertTrue(CoreHost.runUntil(() -> server.service.called.contains("/appcenter/get/todoinfo")));
        TaskDetailActivity reopened = open(TaskDetailActivity.class,
                TaskDetailActivity.buildIntent(app, OATaskDB.getInstance().getTaskByTaskId(7001L)));
        assertTrue(attendees(reopened).toString(), CoreHost.runUntil(() -> attendees(reopened).equals(edited)));
    }

    /**
     * A new to-do and a new group (named, with nobody picked; the server verifies and creates it,
     * played here) are each confirmed with "Created", which reads right for both.
     */
    @Test
    public void aNewToDoAndANewGroupAreEachConfirmedAsCreated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CoreHost.start();
        CoreHost.signIn("vera@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        server = new TodoServer();
        // No attendees are passed, so the to-do is created with an empty pick.
        create(open(TaskListActivity.class, new Intent(app, TaskListActivity.class)), "Order lunch");
        assertEquals("Created", ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        ContactsSelect select = open(ContactsSelect.class, new Intent(app, ContactsSelect.class)
                .putExtra(ContactsSelect.START_FROM_KEY, ContactsSelect.START_FROM_CREATE_GROUP)
                .putExtra("KEY_GROUP_NAME", "Lunch club"));
        select.findViewById(R.id.btn_contacts_select).performClick();
        // waiting() returns the pending command once it is sent. Its seq goes into the answer
        // header so the answer pairs with that request.
        assertTrue(CoreHost.runUntil(() -> waiting(VerifyCommand.class) != null));
        ServerSide.answer("security 1.0 A " + waiting(VerifyCommand.class).seq
                + "\r\nmethod:verify\r\ncode:200", "<verify v_url=\"http://127.0.0.1/v\" v_time=\"1\" v_period=\"60\" v_code=\"abcd\"/>");
        assertTrue(CoreHost.runUntil(() -> waiting(GroupCreateCommand.class) != null));
        // The create answer carries gid 7801 in its header and has an empty body.
        ServerSide.answer("group 1.0 A " + waiting(GroupCreateCommand.class).seq
                + "\r\nmethod:create\r\ncode:200\r\ngid:7801", "");
        assertTrue(CoreHost.runUntil(() -> ShadowToast.shownToastCount() > toasts));
        assertEquals("Created", ShadowToast.getTextOfLatestToast());
    }

    /** A to-do's archiving that the server refuses (ec 1): the caller hears that deleting failed. */
    @Test
    public void aRefusedArchiveIsReportedAsAFailedDeletion() throws Exception {
        SignedInUser.signIn(8201L);
        // Every path answers ec 1, so the archive request is refused.
        HostMappedService service = new HostMappedService(path -> "{\"ec\":1}");
        List<String> heard = new CopyOnWriteArrayList<>();
        TaskMarker callback = (TaskMarker) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TaskActionCallback.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + " " + args[1]);
                    return null;
                });
        try {
            OATaskLogic.getInstance().archiveTasks(new ArrayList<>(List.of(7001L)), callback);
            assertTrue(CoreHost.runUntil(() -> !heard.isEmpty()));
        } finally {
            // The service is stopped even if the wait times out.
            service.stop();
        }
        // Exactly one call is expected: onDeleted with false.
        assertEquals(List.of("onDeleted false"), heard);
    }
}
