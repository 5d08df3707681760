/*
 * Robolectric tests of a long press on a row of the group member list. open() stores a group with
 * three members, opens GroupMembers and waits for the names. longPress calls the row's long-click
 * listener and returns the options list of any new dialog, and choose clicks an option by its
 * label. The owner makes Ben an admin and takes it back, each step answered by the simulated
 * server; then, in a group Ann owns, a long press offers nothing.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.GroupAddManagerCommand;
import com.baidu.hi.bean.command.GroupDeleteManagerCommand;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.CoreHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A long press on a member of a group's member list: the owner manages the members, a member
 * manages no one.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    /** The screens opened, closed after the test: an open one would hear the next test's app. */
    private final List<ActivityController<GroupMembers>> opened = new ArrayList<>();

    /**
     * Pauses, stops and destroys each opened screen in lifecycle order, so none outlives its test.
     */
    @After
    public void close() {
        for (ActivityController<GroupMembers> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /** A group of the signed-in user, Ann and Ben, its member list opened and shown. */
    private ListView open(Application app, long gid, long owner, long me) throws Exception {
        // The names Ann A and Ben B must already be stored as friends by the caller, or the wait
        // below fails.
        Group group = new Group();
        group.gid = gid;
        group.groupName = "Crew " + gid;
        group.ownerId = owner;
        GroupDBUtil.getInstance().insert(group);
        GroupMemberDBUtil.getInstance().addMembers(gid, Arrays.asList(me, 9611L, 9612L));
        Intent intent = new Intent(app, GroupMembers.class).putExtra("group_id", gid);
        // The controller is kept in opened so close() destroys it.
        opened.add(Robolectric.buildActivity(GroupMembers.class, intent).setup());
        ListView list = (ListView) opened.get(opened.size() - 1).get().findViewById(R.id.groupMember_listView);
        assertTrue(CoreHost.runUntil(() -> names(list.getAdapter()).containsAll(List.of("Ann A", "Ben B"))));
        return list;
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No parent or reusable view is passed; the row is built just to read its texts.
            View row = adapter.getView(i, null, null);
            TextView name = (TextView) row.findViewById(R.id.friend_display_name);
            // Rows without a friend_display_name view, such as a dialog's options, fall back to
            // the adapter item's string.
            names.add(name != null ? name.getText().toString() : String.valueOf(adapter.getItem(i)));
        }
        return names;
    }

    /** Long-presses the member's row; the options the dialog then offers, or null for none. */
    private static ListView longPress(ListView list, String name) {
        // The last dialog before the press is remembered so an older dialog is not taken for a new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        int row = names(list.getAdapter()).indexOf(name);
        // Calls the long-click listener directly, passing the position as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog appeared or the latest is still the earlier one.
        return dialog == null || dialog == before ? null : (ListView) dialog.findViewById(R.id.dialog_list);
    }

    private static void choose(ListView options, String option) {
        // The option is found by its label in the dialog's options list.
        int row = names(options.getAdapter()).indexOf(option);
        options.performItemClick(options.getAdapter().getView(row, null, options), row, row);
    }

    /**
     * The owner makes a member an admin and takes it back, each result shown as the server
     * answers; a plain member's long press on another member offers nothing.
     */
    @Test
    public void theOwnerAddsAndCancelsAnAdminAndAMemberManagesNoOne() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138611");
        long me = AccountUtil.getInstance().getImid();
        SignedInUser.addFriend(9611L, "Ann A");
        SignedInUser.addFriend(9612L, "Ben B");
        ListView list = open(app, 9201L, me, me);
        // Waits until the signed-in user's stored member row has identityType 2 before the owner's
        // long press.
        assertTrue(CoreHost.runUntil(() -> GroupMemberDBUtil.getInstance().getMember(9201L, me).identityType == 2));

        ListView options = longPress(list, "Ben B");
        assertNotNull(options);
        // An owner's options for a plain member: delete first, then add as admin.
        assertEquals(List.of(app.getString(R.string.group_member_delete), app.getString(R.string.group_add_manager)),
                names(options.getAdapter()));
        choose(options, app.getString(R.string.group_add_manager));
        // Choosing the option has already queued the add_manager request, so no wait comes first.
        GroupAddManagerCommand add = ServerSide.waiting(GroupAddManagerCommand.class);
        assertNotNull(add);
        ServerSide.answer("group 1.0 A " + add.seq + "\r\nmethod:add_manager\r\ncode:200", "");
        assertTrue(CoreHost.runUntil(() -> app.getString(R.string.group_add_manager_success).equals(ShadowToast.getTextOfLatestToast())));

        // The notify marks Ben as an admin (identityType 1); until then the options still offer
        // adding.
        ServerSide.answer("group 1.0 N 0\r\nmethod:add_manager_notify\r\ncode:200",
                "<add_manager_notify gid=\"9201\"><manager imid=\"9612\"/></add_manager_notify>");
        assertTrue(CoreHost.runUntil(() -> GroupMemberDBUtil.getInstance().getMember(9201L, 9612L).identityType == 1));
        options = longPress(list, "Ben B");
        // For an admin the second option becomes cancel admin.
        assertEquals(List.of(app.getString(R.string.group_member_delete), app.getString(R.string.group_cancel_manager)),
                names(options.getAdapter()));
        choose(options, app.getString(R.string.group_cancel_manager));
        GroupDeleteManagerCommand cancel = ServerSide.waiting(GroupDeleteManagerCommand.class);
        assertNotNull(cancel);
        ServerSide.answer("group 1.0 A " + cancel.seq + "\r\nmethod:delete_manager\r\ncode:200", "");
        assertTrue(CoreHost.runUntil(() -> app.getString(R.string.group_cancel_manager_success).equals(ShadowToast.getTextOfLatestToast())));

        // Ann (9611) owns this group, so the signed-in user is only a member.
        ListView asMember = open(app, 9202L, 9611L, me);
        // A plain member's long press opens no dialog at all.
        assertNull(longPress(asMember, "Ben B"));
    }
}
