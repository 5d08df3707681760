/*
 * Robolectric tests that drive the group screens (group info, member lists, member search, my
 * groups, group chat) against a simulated server. Each test starts the app with CoreHost, signs
 * in, stores what it needs, opens a screen and clicks through it. The requests the app sends are
 * looked up with ServerSide.waiting and answered with raw protocol text that carries the request's
 * seq, so the app's own reply handling runs. CoreHost.runUntil lets the app work until a condition
 * holds and returns whether it did. Screens opened here are kept in two lists and closed after
 * each test.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.ContactDeleteCommand;
import com.baidu.hi.bean.command.GroupGetMemberCommand;
import com.baidu.hi.bean.command.GroupQueryCreateCommand;
import com.baidu.hi.bean.command.GroupQuitCommand;
import com.baidu.hi.bean.command.GroupTransferCommand;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.msgsearch.MembersRoamMsgActivity;
import com.baidu.hi.msgsearch.MsgSearchMembersActivity;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {

    /**
     * Lets a lambda passed to runUntil look up the pending quit request; any checked exception
     * becomes an AssertionError, which fails the test.
     */
    private static GroupQuitCommand waitingQuit() {
        try {
            return ServerSide.waiting(GroupQuitCommand.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The screens opened, closed after the test: an open one would hear the next test's app. */
    private final List<ActivityController<GroupInfo>> opened = new ArrayList<>();

    /** The other screens a test opened, closed after it too. */
    private final List<ActivityController<?>> others = new ArrayList<>();

    /**
     * Runs after every test. GroupInfo screens are paused, stopped and destroyed in that lifecycle
     * order; the other screens are closed by ChatScreenTest.closeAll.
     */
    @After
    public void close() {
        for (ActivityController<GroupInfo> controller : opened) {
            controller.pause().stop().destroy();
        }
        ChatScreenTest.closeAll(others);
    }

    /** A text in the group from another member, as the server pushes it. */
    private static void receive(long gid, String text) throws Exception {
        // The header's content-length is the body's character count, which equals its byte length
        // for the ASCII texts these tests pass.
        String body = "<msg><text c=\"" + text + "\" /></msg>";
        // A push with type 2 from member 5501 to the group. s_basemsgid is the current time
        // shifted left by 20 bits, that is, multiplied by 1,048,576: 1000 ms gives 1,048,576,000.
        ServerSide.answer("msg 1.0 N 0\r\nmethod:msg_notify\r\ntype:2\r\nfrom:5501\r\nto:" + gid + "\r\nmsgid:1\r\ntime:"
                + System.currentTimeMillis() + "\r\ns_basemsgid:" + (System.currentTimeMillis() << 20)
                + "\r\ncontent-length:" + body.length() + "\r\ncontent-type:text", body);
    }

    /** The names that the main list's rows show. */
    private static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        // Reads only the children the RecyclerView has laid out, not every adapter item.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.lv_conversation);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.conversation_name);
            // Rows without a conversation_name view are skipped rather than failing the cast.
            if (name != null) {
                rows.add(name.getText().toString());
            }
        }
        return rows;
    }

    private GroupInfo open(Application app, long gid, long owner) {
        // The group is stored before the screen is built, so the screen finds it when it is
        // created.
        Group group = new Group();
        group.gid = gid;
        group.groupName = "Crew " + gid;
        group.ownerId = owner;
        GroupDBUtil.getInstance().insert(group);
        Intent intent = new Intent(app, GroupInfo.class);
        intent.putExtra("chat_intent_chatId", gid);
        // setup() runs create, start and resume. The controller goes into opened so close()
        // destroys it after the test.
        opened.add(Robolectric.buildActivity(GroupInfo.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    /**
     * Leaving a group: confirmed in the dialog, verified with the server, then the quit request;
     * once the server confirms, the screen says so and closes. The owner can't leave.
     */
    @Test
    public void aMemberLeavesTheGroupAndTheOwnerCannot() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138601");
        // This is the signed-in user's id; the first group opened below names it as owner.
        long me = AccountUtil.getInstance().getImid();

        GroupInfo own = open(app, 9101L, me);
        // A condition that never holds just lets the screen's pending startup work run before the
        // click.
        CoreHost.runUntil(() -> false);
        own.findViewById(R.id.group_quit_button).performClick();
        // The owner's click shows only this toast; there is no confirmation dialog and no request.
        assertEquals(app.getString(R.string.group_info_null), ShadowToast.getTextOfLatestToast());

        // Owner 9999 makes the signed-in user a plain member of this group.
        final GroupInfo screen = open(app, 9102L, 9999L);
        // The pushed message gives the group a conversation, so it gets a row on the main list.
        receive(9102L, "see you all");
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        others.add(list);
        MainActivity main = list.get();
        // The actual rows are the assertion message, so a failure shows what the list held.
        assertTrue(rows(main).toString(), CoreHost.runUntil(() -> rows(main).equals(List.of("Crew 9102"))));
        CoreHost.runUntil(() -> false);
        screen.findViewById(R.id.group_quit_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        // The left button confirms leaving.
        confirm.findViewById(R.id.dialog_left_bt).performClick();

        // Confirming first sends a verify request; the quit request is only sent after that
        // answer.
        VerifyCommand verify = ServerSide.waiting(VerifyCommand.class);
        assertNotNull(verify);
        // The answer repeats the verify request's seq so the app matches it to that request.
        ServerSide.answer("security 1.0 A " + verify.seq + "\r\nmethod:verify\r\ncode:200",
                "<verify v_url=\"http://127.0.0.1/v\" v_time=\"1\" v_period=\"60\" v_code=\"4321\"/>");
        // The quit request only appears after the verify answer has been processed.
        CoreHost.runUntil(() -> waitingQuit() != null);
        GroupQuitCommand quit = waitingQuit();
        assertNotNull(quit);
        ServerSide.answer("group 1.0 A " + quit.seq + "\r\nmethod:quit\r\ncode:200", "");
        // Waits for both signs of success, because the screen finishing and the toast need not
        // come in the same step.
        CoreHost.runUntil(() -> screen.isFinishing() && ShadowToast.getTextOfLatestToast() != null);

        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.group_info_quit_success), ShadowToast.getTextOfLatestToast());
        // the group left has no row on the main list
        CoreHost.runUntil(() -> rows(main).isEmpty());
        assertEquals("rows on the main list", 0, rows(main).size());
    }

    /**
     * A group's "clear history": confirmed in the dialog, the request names the group's chat; once
     * the server confirms and notifies the clear, the "Deleting…" dialog is closed and the group's
     * chat opens empty.
     */
    @Test
    public void aGroupsClearHistoryEmptiesItsChatAndClosesTheDialog() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138604");
        // Waits for the sync that follows sign-in, so later stored data is not overwritten by it.
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        GroupInfo screen = open(app, 9105L, 9999L);
        receive(9105L, "minutes attached");
        // The pushed message is stored asynchronously, so the test waits until it can be read
        // back.
        assertTrue(CoreHost.runUntil(() -> !GroupMessageDBUtil.getInstance().findNewestMessage(9105L, 2).isEmpty()));
        // The newest message's key must appear in the delete request as
        // contact_latest_s_basemsgid.
        long newest = GroupMessageDBUtil.getInstance().findNewestMessage(9105L, 2).get(0).getMsgKeyOne();

        screen.findViewById(R.id.group_conv_delete).performClick();
        // The right button confirms the clear; the progress dialog shows at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();
        assertTrue(ProgressDialogUtil.isShowing());
        assertTrue(CoreHost.runUntil(() -> waiting(ContactDeleteCommand.class) != null));
        ContactDeleteCommand request = waiting(ContactDeleteCommand.class);
        // One attribute string serves both checks: it must be in the request, and it is echoed in
        // the notify.
        String named = "chat_type=\"2\" contact_latest_s_basemsgid=\"" + newest + "\" chat_id=\"9105\"";
        assertTrue(request.buildRequest(), request.buildRequest().contains(named));
        // First the reply to the request by its seq, then a separate notify that the server
        // pushes. The test waits for the stored messages to go only after both.
        ServerSide.answer("msg 1.0 A " + request.seq + "\r\nmethod:contact_delete\r\ncode:200", "");
        ServerSide.answer("msg 1.0 N 0\r\nmethod:contact_delete_notify",
                "<contact_delete_list><contact_delete " + named + "/></contact_delete_list>");
        assertTrue(CoreHost.runUntil(() -> GroupMessageDBUtil.getInstance().findNewestMessage(9105L, 2).isEmpty()));

        assertTrue(CoreHost.runUntil(() -> !ProgressDialogUtil.isShowing()));
        // openChat adds the chat's controller to others, so close() destroys it.
        Chat chat = ChatScreenTest.openChat(others, 2, 9105L);
        assertTrue(chat.getChatFragment().getAdapter().getMessages().toString(),
                chat.getChatFragment().getAdapter().getMessages().isEmpty());
    }

    /**
     * A group's member list read from the server: the members screen asks for the group's
     * members, the server answers their ids, the app asks the chat core for their contacts, and
     * the list shows them.
     */
    @Test
    public void theMemberListReadFromTheServerShowsItsMembers() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138603");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        // One-element arrays are filled by anotherClient with the other clients' ids, which the
        // server answer below names as members.
        String[] rita = new String[1];
        String[] sam = new String[1];
        ConversationListTest.anotherClient("rita@example.com", new IEvtCallback(), rita);
        ConversationListTest.anotherClient("sam@example.com", new IEvtCallback(), sam);
        Group group = new Group();
        group.gid = 9104L;
        group.groupName = "Crew 9104";
        // The group is stored without members or owner, so the member list can only come from the
        // server.
        GroupDBUtil.getInstance().insert(group);

        Intent intent = new Intent(app, GroupMembers.class).putExtra("group_id", 9104L);
        ActivityController<GroupMembers> members = Robolectric.buildActivity(GroupMembers.class, intent).setup();
        // This controller is not in opened or others, so the finally block closes it itself.
        try {
            ListView list = (ListView) members.get().findViewById(R.id.groupMember_listView);
            assertTrue(CoreHost.runUntil(() -> waiting(GroupGetMemberCommand.class) != null));
            // The answer names the pending get_member request by its seq and lists the two
            // clients' ids as members.
            ServerSide.answer("group 1.5 A " + waiting(GroupGetMemberCommand.class).seq
                            + "\r\nmethod:get_member\r\ncode:200\r\ntimestamp:3",
                    "<group><member imid=\"" + rita[0] + "\"/><member imid=\"" + sam[0] + "\"/></group>");
            // The names come through the chat core after the ids arrive, so the test waits. Only
            // membership is checked, not order.
            assertTrue(names(list).toString(), CoreHost.runUntil(
                    () -> names(list).containsAll(List.of("rita@example.com", "sam@example.com"))));
        } finally {
            members.pause().stop().destroy();
        }
    }

    /**
     * My groups' title bar shows Add with its word; opening its menu asks the server how
     * many groups are left to create: with some left Create group opens the group creation, with
     * none it says the limit.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void createGroupFromMyGroupsFollowsTheGroupsLeft() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800137702");
        // visible() attaches and lays out the window, which gives the button a real height to
        // check.
        ActivityController<GroupActivity> controller = Robolectric.buildActivity(GroupActivity.class).setup().visible();
        others.add(controller);
        GroupActivity groups = controller.get();
        Button add = (Button) groups.findViewById(R.id.forward_btn);
        assertTrue(add.isShown() && add.getHeight() > 0);
        assertEquals(app.getString(R.string.add), add.getText().toString());

        // Two rounds: with 2 groups left, Create group opens the creation screen; with 0, a limit
        // dialog shows.
        for (int left : new int[]{2, 0}) {
            // Remembers the seq of any query still pending, or -1, so the wait below needs a new
            // request. In the second round, before is the first round's seq.
            int before = waiting(GroupQueryCreateCommand.class) == null ? -1 : waiting(GroupQueryCreateCommand.class).seq;
            add.performClick();
            assertTrue(CoreHost.runUntil(() -> waiting(GroupQueryCreateCommand.class) != null
                    && waiting(GroupQueryCreateCommand.class).seq > before));
            ServerSide.answer("group 1.0 A " + waiting(GroupQueryCreateCommand.class).seq
                    + "\r\nmethod:query_create\r\ncode:200\r\ncount:" + left, "");
            // The count from the reply is kept in groupQueryNum; the menu item acts on it.
            assertTrue(CoreHost.runUntil(() -> groups.groupQueryNum == left));
            ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
            // Position 1 of the popup menu is the Create group item; the position is also passed
            // as its id.
            menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
            if (left > 0) {
                // getNextStartedActivity takes the intent off the queue, so each round sees only
                // its own start.
                assertEquals(GroupCreateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            } else {
                Dialog limit = ShadowDialog.getLatestDialog();
                assertTrue(limit.isShowing());
                assertEquals(app.getString(R.string.group_count_limit), ((TextView) limit.findViewById(R.id.dialog_msg)).getText().toString());
            }
        }
    }

    /** The newest command of this type that waits for the server's answer, or null. */
    public static <T extends ProtocolCommand> T waiting(Class<T> type) {
        try {
            return ServerSide.waiting(type);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The names the member list's rows show, as its adapter binds them. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Each row is built from the adapter with no view to reuse, so rows not on screen are
        // counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.friend_display_name)).getText().toString());
        }
        return names;
    }

    /**
     * The members of a group, as stored: the member list shows each one's name, and a tap on a
     * member opens the chat with that member.
     */
    @Test
    public void theMemberListShowsTheMembersAndATapOpensOne() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138602");
        Group group = new Group();
        group.gid = 9103L;
        group.groupName = "Crew 9103";
        GroupDBUtil.getInstance().insert(group);
        // Names come from stored friends and membership from the local member table, so no server
        // answer is needed.
        SignedInUser.addFriend(9601L, "Ann A");
        SignedInUser.addFriend(9602L, "Ben B");
        GroupMemberDBUtil.getInstance().addMembers(9103L, Arrays.asList(9601L, 9602L));

        Intent intent = new Intent(app, GroupMembers.class).putExtra("group_id", 9103L);
        GroupMembers screen = Robolectric.buildActivity(GroupMembers.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.groupMember_listView);
        // The list fills asynchronously; the names read so far are the failure message.
        assertTrue(names(list).toString(), CoreHost.runUntil(() -> names(list).containsAll(List.of("Ann A", "Ben B"))));

        int row = names(list).indexOf("Ben B");
        // The adapter position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Chat.class.getName(), started.getComponent().getClassName());
        // The chat is opened for Ben B's id, passed as a long extra.
        assertEquals(9602L, started.getLongExtra("chatUserImid", 0));
    }

    /**
     * A group's members (group info → members) at a phone's
     * size: the owner's add-member button shows its word and opens the member picker; "Ann" lists
     * Ann Lee, not Ben Lee, and a tap on her opens the chat with her.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theMembersSearchFindsAMemberAndAddOpensThePicker() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138115");
        long me = AccountUtil.getInstance().getImid();
        SignedInUser.addFriend(9811L, "Ann Lee");
        SignedInUser.addFriend(9812L, "Ben Lee");
        SignedInUser.addFriend(9813L, "Carl");
        // The signed-in user is one of four members; open() then stores group 9106 with that user
        // as owner.
        GroupMemberDBUtil.getInstance().addMembers(9106L, Arrays.asList(me, 9811L, 9812L, 9813L));
        open(app, 9106L, me).findViewById(R.id.group_member_layout).performClick();
        // The members screen is built from the intent the group info screen started.
        ActivityController<GroupMembers> controller = Robolectric.buildActivity(GroupMembers.class, shadowOf(app).getNextStartedActivity());
        others.add(controller);
        GroupMembers members = controller.setup().visible().get();

        Button add = members.findViewById(R.id.forward_btn);
        // The button may become visible only after the screen has loaded the group, so the test
        // waits.
        assertTrue(CoreHost.runUntil(add::isShown));
        assertEquals(app.getString(R.string.add), add.getText().toString());
        add.performClick();
        assertEquals(ContactsSelect.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        members.findViewById(R.id.search_tv).performClick();
        // Advances the main looper's clock by 700 ms so delayed work posted by the search tap runs
        // before typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        ((EditText) members.findViewById(R.id.search_overlay_bar).findViewById(R.id.search_edit)).setText("Ann");
        ListView results = members.findViewById(R.id.search_list);
        assertTrue(CoreHost.runUntil(() -> ChatScreensTest.textIn(results, "Ann Lee") != null));
        View ann = ChatScreensTest.textIn(results, "Ann Lee");
        // At 640dp and xhdpi (2 pixels per dp) the screen is 1280 pixels tall, so Ann's row must
        // end within the screen.
        assertTrue(ann.isShown() && ChatScreensTest.bounds(ann).bottom <= 1280);
        assertEquals(null, ChatScreensTest.textIn(results, "Ben Lee"));
        int row = results.getPositionForView(ann);
        // Child views are counted from the first visible row: row 3 with row 2 first visible is
        // child 1.
        results.performItemClick(results.getChildAt(row - results.getFirstVisiblePosition()), row, results.getItemIdAtPosition(row));
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        // The chat opens for Ann Lee's id, not for another row's.
        assertEquals(9811L, chat.getLongExtra("chatUserImid", 0));
    }

    /**
     * The group chat's search by member (group info → Search chat → Group members)
     * at a phone's size names the screen in its bar, shows the members in rows of their own height,
     * its letters a narrow strip at the right edge, and a finger on Ann Lee opens her messages.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theChatSearchByMemberOpensTheTouchedMembersMessages() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138116");
        long me = AccountUtil.getInstance().getImid();
        SignedInUser.addFriend(9821L, "Ann Lee");
        SignedInUser.addFriend(9822L, "Ben Lee");
        SignedInUser.addFriend(9823L, "Carl Lee");
        GroupMemberDBUtil.getInstance().addMembers(9107L, Arrays.asList(me, 9821L, 9822L, 9823L));
        // The group's Search chat entry starts ChatSearchActivity; its intent is taken from the
        // queue to build the screen.
        open(app, 9107L, me).findViewById(R.id.search_chat_info_layout).performClick();
        ActivityController<ChatSearchActivity> search = Robolectric.buildActivity(ChatSearchActivity.class, shadowOf(app).getNextStartedActivity());
        others.add(search);
        // The members entry starts the member search screen, built the same way.
        search.setup().visible().get().findViewById(R.id.empty_msg_members).performClick();
        ActivityController<MsgSearchMembersActivity> controller = Robolectric.buildActivity(MsgSearchMembersActivity.class, shadowOf(app).getNextStartedActivity());
        others.add(controller);
        MsgSearchMembersActivity members = controller.setup().visible().get();

        RecyclerView rows = members.findViewById(R.id.groupMember_listView);
        assertTrue(CoreHost.runUntil(() -> ChatScreensTest.textIn(rows, "Ann Lee") != null));
        TextView title = members.findViewById(R.id.title_text);
        assertEquals(app.getString(R.string.group_member_title_hint), title.getText().toString());
        assertTrue(title.isShown() && title.getWidth() > 0);
        Rect list = ChatScreensTest.bounds(rows);
        for (String name : new String[]{"Ann Lee", "Ben Lee", "Carl Lee"}) {
            View shown = ChatScreensTest.textIn(rows, name);
            // Each member's row must lie wholly inside the list's bounds.
            assertTrue(name, shown != null && list.contains(ChatScreensTest.bounds(shown)));
        }
        Rect letters = ChatScreensTest.bounds(members.findViewById(R.id.letter_search_bar));
        // The letter strip must be narrower than a fifth of the list and share its right edge; a
        // 720-pixel-wide list allows at most 143 pixels.
        assertTrue(letters + " by " + list, letters.width() < list.width() / 5 && letters.right == list.right);

        // a finger on the middle of Ann Lee's row, as the window takes it
        ChatScreensTest.tap(members, rows.findContainingItemView(ChatScreensTest.textIn(rows, "Ann Lee")));
        Intent messages = shadowOf(app).getNextStartedActivity();
        assertEquals(MembersRoamMsgActivity.class.getName(), messages == null ? null : messages.getComponent().getClassName());
        // Here the member's id travels as a string extra, unlike the long extra of the Chat
        // screen.
        assertEquals("9821", messages.getStringExtra("chatUserImid"));
    }

    /** What the open chat's rows show, each row's texts joined. */
    private static List<String> rows(Chat chat) {
        // Builds every adapter row with no view to reuse, so rows scrolled out of view are read
        // too.
        ChatFragment fragment = chat.getChatFragment();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < fragment.getAdapter().getCount(); i++) {
            rows.add(ChatJobsTest.texts(fragment.getAdapter().getView(i, null, fragment.getChatListView())));
        }
        return rows;
    }

    /**
     * Members added to a group: the notice that the group's chat shows names them, a contact by
     * his name and a user the app didn't hold by the name the chat core tells, in the open chat,
     * once it is reopened and after signing in again.
     */
    @Test
    public void theMemberAddedNoticeNamesTheNewMembers() throws Exception {
        CoreHost.start();
        CoreHost.signIn("13800138604");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        String[] bob = new String[1];
        ConversationListTest.anotherClient("bob.b@example.com", new IEvtCallback(), bob);
        SignedInUser.addFriend(9701L, "Carl C");
        Group group = new Group();
        group.gid = 9105L;
        group.groupName = "Crew 9105";
        GroupDBUtil.getInstance().insert(group);
        // The expected row text exactly as ChatJobsTest.texts joins a row's texts.
        String notice = "Carl C, bob.b@example.com joined the group|";
        // The chats get their own list, closed in the finally block, because the test closes and
        // reopens them itself.
        List<ActivityController<Chat>> chats = new ArrayList<>();
        try {
            Chat chat = ChatScreenTest.openChat(chats, ChatFragment.CHAT_TYPE_GROUP, 9105L);
            // The push names a known contact (9701) and a user the app does not hold as a contact
            // (bob's id).
            ServerSide.answer("group 1.0 N 0\r\nmethod:add_member_notify\r\ncode:200\r\ns_basemsgid:5242880\r\nquiet:0",
                    "<add_member_notify gid=\"9105\" manager=\"9999\"><member imid=\"9701\"/>"
                            + "<member imid=\"" + bob[0] + "\"/></add_member_notify>");
            assertTrue(rows(chat).toString(), CoreHost.runUntil(() -> rows(chat).contains(notice)));

            // The first chat is destroyed before reopening, so the reopened chat must read the
            // notice from storage.
            chats.remove(0).pause().stop().destroy();
            Chat reopened = ChatScreenTest.openChat(chats, ChatFragment.CHAT_TYPE_GROUP, 9105L);
            assertTrue(rows(reopened).toString(), rows(reopened).contains(notice));

            // signed out and in again: the names are read from the stored contacts
            chats.remove(0).pause().stop().destroy();
            // Signing out and back in with the same number checks that the names survive a new
            // session.
            LoginLogic.getInstance().logout();
            CoreHost.signIn("13800138604");
            Chat again = ChatScreenTest.openChat(chats, ChatFragment.CHAT_TYPE_GROUP, 9105L);
            assertTrue(rows(again).toString(), rows(again).contains(notice));
        } finally {
            ChatScreenTest.closeAll(chats);
        }
    }

    /** The owner hands the group on and the server refuses (452, banned): the group's info says why. */
    @Test
    public void aRefusedTransferSaysWhy() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138606");
        // The signed-in user is the owner, so the transfer is allowed to be asked for.
        open(app, 9107L, AccountUtil.getInstance().getImid());
        // The transfer is started through GroupLogic directly, with no clicks on the screen.
        GroupLogic.getInstance().transferGroup(9107L, 9811L);
        // The verify request must already be pending when transferGroup returns; no wait comes
        // before this lookup.
        ServerSide.answer("security 1.0 A " + waiting(VerifyCommand.class).seq + "\r\nmethod:verify\r\ncode:200",
                "<verify v_url=\"http://127.0.0.1/v\" v_time=\"1\" v_period=\"60\" v_code=\"4321\"/>");
        assertTrue(CoreHost.runUntil(() -> waiting(GroupTransferCommand.class) != null));
        // Code 452 is the refusal that the toast below must explain.
        ServerSide.answer("group 1.0 A " + waiting(GroupTransferCommand.class).seq + "\r\nmethod:transfer\r\ncode:452", "");
        String banned = app.getString(R.string.group_translate_banned);
        // The toast is shown asynchronously, so the test waits for it to equal the banned text.
        assertTrue(ShadowToast.getTextOfLatestToast(), CoreHost.runUntil(() -> banned.equals(ShadowToast.getTextOfLatestToast())));
    }
}
