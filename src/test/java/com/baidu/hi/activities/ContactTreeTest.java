/*
 * Robolectric tests of the company directory screen, ContactTreeActivity, against a
 * HostMappedService that answers department and employee requests by URL path. Each test signs in,
 * marks the current account as belonging to an authorised company, builds the screen and waits
 * until the tree's groups (the children of the department on show) match the server's data.
 * Tapping a group opens that department: its sub-departments or its staff replace the groups, and
 * the breadcrumb above gains a tab. The helpers read the adapter and the breadcrumb views
 * directly, and settled holds a check back until the app's thread pools and main looper are idle.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bus.OttoBus;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.event.GetTreeDeptEmployeeEvent;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.utils.HostMappedService;
import com.baidu.hi.utils.ThreadPoolManager;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/** The company directory: a department's staff, as the server lists them, show under it. */
@RunWith(RobolectricTestRunner.class)
public class ContactTreeTest {

    /** The names shown under the first group of the tree, as its adapter binds them. */
    private static List<String> staff(ExpandableListView tree) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        // Only the first group's children are read; the group count is tested in each iteration's
        // condition, so an empty tree gives an empty list without calling getChildrenCount(0).
        for (int i = 0; adapter.getGroupCount() > 0 && i < adapter.getChildrenCount(0); i++) {
            // Each child view is built fresh, with no view to reuse, and read for its display
            // name.
            TextView name = (TextView) adapter.getChildView(0, i, false, null, tree).findViewById(R.id.friend_display_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * The tree from the server shows the company's department; tapping it asks the server for its
     * staff, whom the chat core then tells the app about, and lists them under it.
     */
    @Test
    public void aDepartmentWithThreeStaffListsThemUnderIt() throws Exception {
        CoreHost.start();
        List<String> uids = new ArrayList<>();
        // Each account first signs in as another client so it has a uid on the chat core; those
        // uids fill the employees JSON below.
        for (String account : new String[]{"amy@example.com", "bob@example.com", "cat@example.com"}) {
            String[] uid = new String[1];
            ConversationListTest.anotherClient(account, new IEvtCallback(), uid);
            uids.add(uid[0]);
        }
        CoreHost.signIn("dan@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        UserAccount me = AccountUtil.getInstance().getNowUser();
        // Company id 77 is the corpId every department in the server's JSON carries; the two auth
        // flags are set on the same current account.
        me.setCorpId(77L);
        me.setCorpAuthed(true);
        me.setBeepAuthed(true);

        StringBuilder sales = new StringBuilder();
        // Joins the three employees with commas, each named "staff <uid>"; uids 5 and 6, for
        // example, give {"uid":5,"corp_id":77,"name":"staff 5"},{"uid":6,...}.
        for (String uid : uids) {
            sales.append(sales.length() > 0 ? "," : "").append("{\"uid\":").append(uid)
                    .append(",\"corp_id\":77,\"name\":\"staff ").append(uid).append("\"}");
        }
        // the company (department 1) has no staff of its own; its department Sales (2) has three
        final HostMappedService[] server = new HostMappedService[1];
        // A one-slot array, because the handler reads server[0].bodies, the request bodies the
        // service recorded: an employee request whose latest body names "dept_id":2 gets the three
        // staff, any other gets an empty list.
        server[0] = new HostMappedService(path -> path.endsWith("/org/getDepartments")
                ? "{\"code\":200,\"version\":\"1\",\"departments\":["
                        + "{\"deptId\":1,\"name\":\"Acme\",\"pid\":0,\"path\":\"1.\",\"corpId\":77},"
                        + "{\"deptId\":2,\"name\":\"Sales\",\"pid\":1,\"path\":\"1.2.\",\"countEmp\":3,\"corpId\":77}]}"
                : "{\"code\":200,\"version\":1,\"employees\":["
                        + (server[0].bodies.get(server[0].bodies.size() - 1).contains("\"dept_id\":2") ? sales : "") + "]}");
        ActivityController<ContactTreeActivity> screen = Robolectric.buildActivity(ContactTreeActivity.class).setup();
        try {
            ExpandableListView tree = (ExpandableListView) screen.get().findViewById(R.id.contact_tree_listview);
            // Acme, with pid 0, is the level shown, so its only child, Sales, is the single group.
            assertTrue(CoreHost.runUntil(() -> tree.getExpandableListAdapter().getGroupCount() == 1
                    && "Sales".equals(((DepartmentEntity) tree.getExpandableListAdapter().getGroup(0)).getDepartmentName())));
            // Clicks group position 0, Sales, which makes the screen ask the server for department
            // 2's staff.
            tree.performItemClick(null, 0, 0);

            assertTrue(CoreHost.runUntil(() -> staff(tree).size() == 3));
            // The expected names are the sign-in accounts, not the "staff <uid>" names in the
            // JSON, so the rows must show what the chat core reports for those uids.
            assertEquals(Arrays.asList("amy@example.com", "bob@example.com", "cat@example.com"), staff(tree));
        } finally {
            // Runs after a failed assert too, so the screen is destroyed and the service stopped
            // before the next test.
            screen.pause().stop().destroy();
            server[0].stop();
        }
    }

    /** The department names the breadcrumb above the tree shows. */
    private static List<String> tabs(ContactTreeActivity screen) {
        List<String> names = new ArrayList<>();
        // Each child of the tab row is taken as a TextView holding one department name.
        ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.mRadioGroup_content);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            names.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** The breadcrumb names the company when the tree opens, and the department tapped after it. */
    @Test
    public void theBreadcrumbNamesTheCompanyAndTheTappedDepartment() throws Exception {
        CoreHost.start();
        CoreHost.signIn("eve@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        UserAccount me = AccountUtil.getInstance().getNowUser();
        me.setCorpId(79L);
        me.setCorpAuthed(true);
        me.setBeepAuthed(true);
        // Three levels, Acme > Sales > East, linked by pid and path; every employee request gets
        // an empty list.
        HostMappedService server = new HostMappedService(path -> path.endsWith("/org/getDepartments")
                ? "{\"code\":200,\"version\":\"1\",\"departments\":["
                        + "{\"deptId\":1,\"name\":\"Acme\",\"pid\":0,\"path\":\"1.\",\"corpId\":79},"
                        + "{\"deptId\":2,\"name\":\"Sales\",\"pid\":1,\"path\":\"1.2.\",\"corpId\":79},"
                        + "{\"deptId\":3,\"name\":\"East\",\"pid\":2,\"path\":\"1.2.3.\",\"corpId\":79}]}"
                : "{\"code\":200,\"version\":1,\"employees\":[]}");
        ActivityController<ContactTreeActivity> screen = Robolectric.buildActivity(ContactTreeActivity.class).setup();
        try {
            ExpandableListView tree = (ExpandableListView) screen.get().findViewById(R.id.contact_tree_listview);
            // settled() makes the breadcrumb wait until all work from loading the tree has
            // finished, not just the adapter update.
            assertTrue(CoreHost.runUntil(() -> groups(tree).equals(List.of("Sales")) && settled()));
            assertEquals(List.of("Acme"), tabs(screen.get()));

            // Tapping Sales should show its child East and add Sales to the breadcrumb after Acme.
            tree.performItemClick(null, 0, 0);
            assertTrue(CoreHost.runUntil(() -> groups(tree).equals(List.of("East")) && settled()));
            assertEquals(List.of("Acme", "Sales"), tabs(screen.get()));
        } finally {
            screen.pause().stop().destroy();
            server.stop();
        }
    }

    /** A tree the server sends in two pages shows the departments of both. */
    @Test
    public void aTreeSentInTwoPagesShowsBothPages() throws Exception {
        CoreHost.start();
        CoreHost.signIn("fay@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        UserAccount me = AccountUtil.getInstance().getNowUser();
        me.setCorpId(80L);
        me.setCorpAuthed(true);
        me.setBeepAuthed(true);
        final HostMappedService[] server = new HostMappedService[1];
        // The first page, recognised by "current_page":1 in the latest body, is answered with code
        // 210, Acme and Sales; any other departments request gets code 200 and Support; employee
        // requests get empty lists.
        server[0] = new HostMappedService(path -> !path.endsWith("/org/getDepartments")
                ? "{\"code\":200,\"version\":1,\"employees\":[]}"
                : server[0].bodies.get(server[0].bodies.size() - 1).contains("\"current_page\":1")
                ? "{\"code\":210,\"version\":\"1\",\"departments\":["
                        + "{\"deptId\":1,\"name\":\"Acme\",\"pid\":0,\"path\":\"1.\",\"corpId\":80},"
                        + "{\"deptId\":2,\"name\":\"Sales\",\"pid\":1,\"path\":\"1.2.\",\"corpId\":80}]}"
                : "{\"code\":200,\"version\":\"1\",\"departments\":["
                        + "{\"deptId\":3,\"name\":\"Support\",\"pid\":1,\"path\":\"1.3.\",\"corpId\":80}]}");
        ActivityController<ContactTreeActivity> screen = Robolectric.buildActivity(ContactTreeActivity.class).setup();
        try {
            ExpandableListView tree = (ExpandableListView) screen.get().findViewById(R.id.contact_tree_listview);
            // Two groups appear only if the app asked for the second page after the code 210 and
            // merged both: Sales from the first page, Support from the second, both children of
            // Acme.
            assertTrue(CoreHost.runUntil(() -> groups(tree).size() == 2 && settled()));
            assertEquals(List.of("Sales", "Support"), groups(tree));
        } finally {
            screen.pause().stop().destroy();
            server[0].stop();
        }
    }

    /** The names of the tree's groups, as its adapter holds them. */
    private static List<String> groups(ExpandableListView tree) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tree.getExpandableListAdapter().getGroupCount(); i++) {
            names.add(((DepartmentEntity) tree.getExpandableListAdapter().getGroup(i)).getDepartmentName());
        }
        return names;
    }

    /** The queries for the second level of the users' data that the app sent the chat core. */
    private static long secondLevelQueries(List<String> uids) {
        // Sums, over the given uids, what FriendDataTest.queries reports for the field list
        // personal_comment;cli_type;psp_status; a test compares the sum before and after a redraw.
        return uids.stream().mapToLong(uid -> FriendDataTest.queries(uid, "personal_comment;cli_type;psp_status")).sum();
    }

    /**
     * True once no work of the app's pools (but the scheduled one's timers) is queued or running
     * and the main looper is idle.
     */
    static boolean settled() {
        // Reads every declared field of ThreadPoolManager off its instance by reflection, so a
        // pool added there is covered too; fields that aren't ThreadPoolExecutors fail the
        // instanceof test and are skipped.
        for (java.lang.reflect.Field field : ThreadPoolManager.class.getDeclaredFields()) {
            Object pool = ReflectionHelpers.getField(ThreadPoolManager.getInstance(), field.getName());
            // Scheduled pools are left out because their delayed timers stay queued and would keep
            // this false; any other pool with a running or queued task means work is still
            // pending.
            if (pool instanceof ThreadPoolExecutor && !(pool instanceof ScheduledThreadPoolExecutor)
                    && (((ThreadPoolExecutor) pool).getActiveCount() > 0
                    || !((ThreadPoolExecutor) pool).getQueue().isEmpty())) {
                return false;
            }
        }
        // Both must hold in the same call: empty pools and an idle main looper.
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * A department with two staff and no sub-departments, opened, lists its direct staff once,
     * after the server's answer and the names that come after it, and again when opened a second
     * time (its staff then read from the phone first).
     */
    @Test
    public void aLeafDepartmentListsItsStaffOnceAlsoWhenOpenedAgain() throws Exception {
        CoreHost.start();
        List<String> uids = new ArrayList<>();
        for (String account : new String[]{"sam@example.com", "sue@example.com"}) {
            String[] uid = new String[1];
            ConversationListTest.anotherClient(account, new IEvtCallback(), uid);
            uids.add(uid[0]);
        }
        CoreHost.signIn("ted@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        UserAccount me = AccountUtil.getInstance().getNowUser();
        me.setCorpId(78L);
        me.setCorpAuthed(true);
        me.setBeepAuthed(true);

        // Two direct staff of Sales, named sam and sue in the JSON; the rows are expected to show
        // their accounts instead.
        String staff = "{\"uid\":" + uids.get(0) + ",\"corp_id\":78,\"name\":\"sam\"},"
                + "{\"uid\":" + uids.get(1) + ",\"corp_id\":78,\"name\":\"sue\"}";
        final HostMappedService[] server = new HostMappedService[1];
        server[0] = new HostMappedService(path -> path.endsWith("/org/getDepartments")
                ? "{\"code\":200,\"version\":\"1\",\"departments\":["
                        + "{\"deptId\":1,\"name\":\"Acme\",\"pid\":0,\"path\":\"1.\",\"corpId\":78},"
                        + "{\"deptId\":2,\"name\":\"Sales\",\"pid\":1,\"path\":\"1.2.\",\"countEmp\":2,\"corpId\":78}]}"
                : "{\"code\":200,\"version\":1,\"employees\":["
                        + (server[0].bodies.get(server[0].bodies.size() - 1).contains("\"dept_id\":2") ? staff : "") + "]}");
        // Collects each GetTreeDeptEmployeeEvent for department 2 posted on the bus, to count how
        // many answers the screen got on each opening.
        List<GetTreeDeptEmployeeEvent> answers = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void on(GetTreeDeptEmployeeEvent event) {
                if (event.getDeptId() == 2) {
                    answers.add(event);
                }
            }
        };
        OttoBus.get().register(listener);
        ActivityController<ContactTreeActivity> screen = Robolectric.buildActivity(ContactTreeActivity.class).setup();
        try {
            ExpandableListView tree = (ExpandableListView) screen.get().findViewById(R.id.contact_tree_listview);
            String direct = screen.get().getString(R.string.corp_directly_staff);
            // Opens the same department twice, with a back press in between that returns to the
            // level where Sales is the only group.
            for (int opening = 1; opening <= 2; opening++) {
                assertTrue(CoreHost.runUntil(() -> groups(tree).equals(List.of("Sales"))));
                // Counts taken before the click, so the checks below see only what this opening
                // caused.
                int before = answers.size();
                long asked = secondLevelQueries(uids);
                tree.performItemClick(null, 0, 0);
                // the server's answer at once, then (the first time) when the staff's names came;
                // settled before this check draws the rows (rows read before their second level came
                // ask for it each time they are drawn)
                int expected = opening == 1 ? 2 : 1;
                // Waits for at least the expected number of new events, no pending work, and both
                // names shown.
                assertTrue(CoreHost.runUntil(() -> answers.size() >= before + expected && settled()
                        && staff(tree).equals(List.of("sam@example.com", "sue@example.com"))));
                // A department without sub-departments shows one group, the localized direct-staff
                // label, with the staff under it.
                assertEquals("opening " + opening, List.of(direct), groups(tree));
                assertEquals(List.of("sam@example.com", "sue@example.com"), staff(tree));
                if (opening == 2) {
                    // their second level came: drawn again, the staff aren't asked for again
                    assertEquals(asked, secondLevelQueries(uids));
                }
                // Back takes the tree to the company level for the next opening's wait on Sales.
                screen.get().onBackPressed();
            }
        } finally {
            // Unregistered in the finally block, so the listener isn't left on the bus after the
            // test.
            OttoBus.get().unregister(listener);
            screen.pause().stop().destroy();
            server[0].stop();
        }
    }
}
