/*
 * Drives the member picker in three scenarios: opened from the main screen's "+" menu for a new
 * group chat, and opened directly to add members or create a group when the server answers 401.
 * Each test starts the core with CoreHost, signs in with its own account and builds the
 * activities, recording each controller in opened. Server traffic is scripted through ServerSide:
 * the test waits for the command the picker sent, then answers with that command's seq so the
 * reply matches the request. Results arrive asynchronously, so every check polls with
 * CoreHost.runUntil.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.GroupAddMemberCommand;
import com.baidu.hi.bean.command.GroupCreateCommand;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.database.TeamDBUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.TeamInfo;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The member picker (ContactsSelect) as the Messages tab's "+" opens it. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSelectTest {

    /**
     * Controllers of every activity a test builds, kept so the After method can hand them all to
     * ChatScreenTest.closeAll.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    /** New group chat from the "+" menu: the picker's entries read their titles, the contacts entry with its count. */
    @Test
    public void theEntriesOfANewGroupChatReadTheirTitles() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138705");
        // Waits for the login sync first, so the contact and team written below are not
        // overwritten by data the sync brings in later.
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        // the sync's team list, which replaces the stored teams, has come once its time is kept
        assertTrue(CoreHost.runUntil(() -> PreferenceUtil.getSyncTimestamps().teamTime != -1L));
        SignedInUser.addFriendWithChat(6705L, "Gus", "see you");
        TeamInfo team = new TeamInfo();
        team.teamName = "Friends";
        team.totalCount = 1;
        // This write must follow the wait above; if it came earlier, the sync's own team list
        // would take its place.
        TeamDBUtil.getInstance().replaceAllTeams(List.of(team));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        main.get().findViewById(R.id.main_title_add).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Clicks the menu's first row, position 0, which the next lines expect to start the
        // picker.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        // Robolectric records a started activity rather than launching it, so the picker is built
        // from this intent below.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsSelect.class.getName(), intent.getComponent().getClassName());

        ActivityController<ContactsSelect> select = Robolectric.buildActivity(ContactsSelect.class, intent).setup();
        opened.add(select);
        ListView entries = (ListView) select.get().findViewById(R.id.list_contacts_group);
        // The entries fill in asynchronously, so this polls; the failure message is the current
        // joined titles, which shows what was listed instead.
        assertTrue(ChatJobsTest.texts(entries), CoreHost.runUntil(() -> ChatJobsTest.texts(entries).contains("|All contacts (1)|Recent chats|")));
        // The last entry must be Gus, the friend added before the main screen opened, and no title
        // may render as the text null.
        assertTrue(ChatJobsTest.texts(entries), ChatJobsTest.texts(entries).endsWith("|Gus|") && !ChatJobsTest.texts(entries).contains("null"));
    }

    /** Members added to a group the server refuses with 401: the picker says the permission is missing. */
    @Test
    public void aRefusedAddMemberSaysWhy() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138706");
        // Opens the picker directly in add-member mode for group 9107, without going through a
        // chat screen.
        Intent intent = new Intent(app, ContactsSelect.class)
                .putExtra(ContactsSelect.START_FROM_KEY, ContactsSelect.START_FROM_GROUP_ADD_MEMBER).putExtra(ContactsSelect.KEY_IMID, 9107L);
        ActivityController<ContactsSelect> select = Robolectric.buildActivity(ContactsSelect.class, intent).setup();
        opened.add(select);
        ContactsSelectSort gus = new ContactsSelectSort();
        gus.setFriendId(6706L);
        // Calls the request method directly with one chosen contact instead of going through the
        // list UI.
        select.get().sendGroupAddMemberReq(List.of(gus), false);
        // Blocks until the picker's add-member command reaches the scripted server; its seq goes
        // into the reply header.
        GroupAddMemberCommand add = ServerSide.waiting(GroupAddMemberCommand.class);
        // A header of CRLF-separated lines carrying code 401 and an empty body.
        ServerSide.answer("group 1.0 A " + add.seq + "\r\nmethod:add_member\r\ncode:401", "");
        String refused = app.getString(R.string.group_cancel_manager_no_permissions);
        // Uses the latest toast as the failure message, so a failure shows which text appeared
        // instead of the permission message.
        assertTrue(ShadowToast.getTextOfLatestToast(), CoreHost.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** A new group the server refuses with 401: the picker says the permission is missing. */
    @Test
    public void aRefusedNewGroupSaysWhy() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138707");
        Intent intent = new Intent(app, ContactsSelect.class)
                .putExtra(ContactsSelect.START_FROM_KEY, ContactsSelect.START_FROM_CREATE_GROUP).putExtra("KEY_GROUP_NAME", "Crew");
        ActivityController<ContactsSelect> select = Robolectric.buildActivity(ContactsSelect.class, intent).setup();
        opened.add(select);
        // The confirm button starts group creation; the next steps show a verify request is sent
        // first and answered before the create request appears.
        select.get().findViewById(R.id.btn_contacts_select).performClick();
        assertTrue(CoreHost.runUntil(() -> GroupInfoTest.waiting(VerifyCommand.class) != null));
        ServerSide.answer("security 1.0 A " + ServerSide.waiting(VerifyCommand.class).seq + "\r\nmethod:verify\r\ncode:200",
                "<verify v_url=\"http://127.0.0.1/v\" v_time=\"1\" v_period=\"60\" v_code=\"abcd\"/>");
        assertTrue(CoreHost.runUntil(() -> GroupInfoTest.waiting(GroupCreateCommand.class) != null));
        // Refuses the create with 401; this maps to a different string than the 401 on adding
        // members.
        ServerSide.answer("group 1.0 A " + ServerSide.waiting(GroupCreateCommand.class).seq + "\r\nmethod:create\r\ncode:401", "");
        String refused = app.getString(R.string.group_create_error_permissions);
        assertTrue(ShadowToast.getTextOfLatestToast(), CoreHost.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
    }
}
