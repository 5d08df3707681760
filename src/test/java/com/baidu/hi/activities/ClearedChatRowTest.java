/*
 * Drives the app's main conversation list under Robolectric to check what a chat's row shows after
 * its history is cleared, or after its newest message is deleted. Each test starts the chat core,
 * signs in, and seeds friends, a group and incoming texts. It then stops the main screen while an
 * info screen clears a chat, and resumes it to read the rows back as text through
 * ConversationListTest.rows. The clear helper works both sides: it taps and confirms in the UI,
 * then answers the outgoing delete command and sends the server's notify.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.ContactDeleteCommand;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The main list's row of a chat whose history the user cleared. */
@RunWith(RobolectricTestRunner.class)
public class ClearedChatRowTest {

    /**
     * Ids of the contact, the file helper and the group in the first test; the file helper is
     * cleared from SpecialFriendData, not FriendDataNotStranger.
     */
    private static final long DORA = 6311L;
    private static final long FILE_HELPER = 2248282820L;
    private static final long CREW = 9311L;

    /**
     * Controllers of every screen a test built, main list included, all closed by the After method
     * whether the test passed or not.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    /**
     * The histories of a contact's chat, the file helper's and a group's, cleared from their info
     * screens while the main list waits behind them: back on the list, each row is still there,
     * without its old text.
     */
    @Test
    public void aClearedChatsRowLosesItsOldText() throws Exception {
        Application app = CoreHost.start();
        UserAccount me = CoreHost.signIn("13800138621");
        // The wait is asserted, so a sync that never finishes fails the test here rather than at a
        // later step.
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        SignedInUser.addFriend(DORA, "Dora");
        SignedInUser.addFriend(FILE_HELPER, "File helper");
        Group group = new Group();
        group.gid = CREW;
        group.groupName = "Crew";
        GroupDBUtil.getInstance().insert(group);
        ChatScreenTest.notifyText(DORA, me.imid, 1, 11, "old text of Dora");
        ChatScreenTest.notifyText(FILE_HELPER, me.imid, 1, 12, "old text of a note");
        // The third argument is the chat type that clear later passes as chat_type: 1 for the two
        // one-to-one chats, 2 for the group; the group's text comes from a user who isn't a
        // friend.
        ChatScreenTest.notifyText(5501L, CREW, 2, 13, "old text of the crew");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        // Three rows, each holding "old text" and each ending in a newline, split into four
        // pieces, so this waits until every seeded message shows on the list.
        assertTrue(CoreHost.runUntil(() -> ConversationListTest.rows((RecyclerView) main.get().findViewById(R.id.lv_conversation)).split("old text").length == 4));

        // The list is stopped behind the info screens and resumed only after all three clears, so
        // the rows checked below are read after it comes back to the front.
        main.pause().stop();
        ListView contact = (ListView) open(FriendDataNotStranger.class, new Intent(app, FriendDataNotStranger.class)
                .putExtra(FriendDataNotStranger.IM_ID, DORA)).findViewById(R.id.list_topic_member_header);
        // The delete button sits in one of the header list's rows; the loop builds rows from
        // position 0 until one contains it.
        View button = null;
        for (int i = 0; button == null; i++) {
            button = contact.getAdapter().getView(i, null, contact).findViewById(R.id.friend_data_conv_delete);
        }
        clear(button, 1, DORA);
        clear(open(SpecialFriendData.class, new Intent(app, SpecialFriendData.class)
                .putExtra(SpecialFriendData.IM_ID, FILE_HELPER)).findViewById(R.id.friend_data_conv_delete), 1, FILE_HELPER);
        clear(open(GroupInfo.class, new Intent(app, GroupInfo.class).putExtra("chat_intent_chatId", CREW))
                .findViewById(R.id.group_conv_delete), 2, CREW);
        // Restart, start and resume bring the stopped activity back in the order Android uses.
        main.restart().start().resume();

        // Waiting for the old text to vanish, then counting lines, shows that all three rows
        // survived the clear; the row string is the assertion message, so a failure shows what was
        // listed.
        assertTrue(CoreHost.runUntil(() -> !ConversationListTest.rows((RecyclerView) main.get().findViewById(R.id.lv_conversation)).contains("old text")));
        String rows = ConversationListTest.rows((RecyclerView) main.get().findViewById(R.id.lv_conversation));
        assertEquals(rows, 3, rows.split("\n").length);
    }

    /**
     * A group's row names the sender of the message it shows: with the newest message deleted (on
     * another device of the user), the one before under its own sender; cleared, no text at all.
     */
    @Test
    public void aGroupsRowNamesTheSenderOfItsNewestRemainingMessage() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138622");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        SignedInUser.addFriend(6321L, "Fay");
        SignedInUser.addFriend(6322L, "Ivy");
        Group group = new Group();
        group.gid = 9321L;
        group.groupName = "Ops";
        GroupDBUtil.getInstance().insert(group);
        ChatScreenTest.notifyText(6321L, group.gid, 2, 21, "fay text one");
        ChatScreenTest.notifyText(6322L, group.gid, 2, 22, "ivy text two");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.lv_conversation);
        // Only the newest message shows, after the group name and its sender's friend name.
        assertTrue(ConversationListTest.rows(list), CoreHost.runUntil(() -> ConversationListTest.rows(list).equals("Ops: Ivy: ivy text two\n")));

        main.pause().stop();
        // The delete notify names the group's newest message by its key, read here before anything
        // removes it.
        String named = "type=\"2\" chat_id=\"" + group.gid + "\" s_basemsgid=\"" + MessageOperationLogic.getInstance().getLastMsgKeyOne(2, group.gid) + "\"";
        ServerSide.answer("msg 1.0 N 0\r\nmethod:msg_delete_notify", "<msg_delete><delete " + named + "/></msg_delete>");
        // The list is resumed only once the stored last message comes from Fay, so the row can
        // show nothing but Fay's older text.
        assertTrue(CoreHost.runUntil(() -> MessageOperationLogic.getInstance().getLastMessage(2, group.gid).getOppositeUid() == 6321L));
        main.restart().start().resume();
        assertTrue(ConversationListTest.rows(list), CoreHost.runUntil(() -> ConversationListTest.rows(list).equals("Ops: Fay: fay text one\n")));

        main.pause().stop();
        clear(open(GroupInfo.class, new Intent(app, GroupInfo.class).putExtra("chat_intent_chatId", group.gid))
                .findViewById(R.id.group_conv_delete), 2, group.gid);
        main.restart().start().resume();
        // After the clear the row stays, holding the group name and an empty text.
        assertTrue(ConversationListTest.rows(list), CoreHost.runUntil(() -> ConversationListTest.rows(list).equals("Ops: \n")));
    }

    /**
     * The controller is added before setup, so close shuts the screen even if setup throws.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /** Taps the clear button, confirms, and plays the server: its answer and its notify of the clear. */
    private static void clear(View button, int type, long chatId) throws Exception {
        // Read before the tap, because the notify below must name the chat's newest message key as
        // contact_latest_s_basemsgid.
        long newest = MessageOperationLogic.getInstance().getLastMsgKeyOne(type, chatId);
        button.performClick();
        // dialog_right_bt is the confirm button of the dialog that the tap opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();
        // A one-slot array lets the lambda hand back the command it found; its seq addresses the
        // answer below.
        ContactDeleteCommand[] request = new ContactDeleteCommand[1];
        assertTrue(CoreHost.runUntil(() -> (request[0] = GroupInfoTest.waiting(ContactDeleteCommand.class)) != null));
        String named = "chat_type=\"" + type + "\" contact_latest_s_basemsgid=\"" + newest + "\" chat_id=\"" + chatId + "\"";
        // The answer carries the request's seq and code 200; the second message, with seq 0, is
        // the notify naming the chat type, its id and its newest key.
        ServerSide.answer("msg 1.0 A " + request[0].seq + "\r\nmethod:contact_delete\r\ncode:200", "");
        ServerSide.answer("msg 1.0 N 0\r\nmethod:contact_delete_notify",
                "<contact_delete_list><contact_delete " + named + "/></contact_delete_list>");
        // The clear counts as done once the chat has no last message left.
        assertTrue(CoreHost.runUntil(() -> MessageOperationLogic.getInstance().getLastMessage(type, chatId) == null));
    }
}
