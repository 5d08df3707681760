package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.cache.ChatCache;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.ChatPatterns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat's input through the chat screen's DraftPresenter: drafts kept per chat, the members
 * picked after an @ (ContactsSelectGroupAt) and a long-pressed avatar as mentions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextPaint.class)
public class ChatDraftTest {

    private static final long ME = 6501L;
    private static final long FRIEND = 6601L;
    /** A contact never chatted with: the chat has no conversation row. */
    private static final long NEWCOMER = 6604L;
    private static final long GROUP = 6701L;
    private static final long BOB = 6602L;
    private static final long CAROL = 6603L;

    private final List<ActivityController<Chat>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        CoreHost.start();
        SignedInUser.signInWithTokens(ME);
    }

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    private static EditText input(Chat chat) {
        return (EditText) chat.findViewById(R.id.chat_input);
    }

    /** Leaves the chat screen as the back key does. */
    private void leave() {
        opened.remove(opened.size() - 1).pause().stop().destroy();
    }

    /** The input of the chat opened anew, once its draft is read back. */
    private String reopenedInput(long chatId) throws Exception {
        final Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, chatId);
        CoreHost.await(() -> input(chat).length() > 0, 2);
        // the draft reads back with its spaces kept from breaking
        return input(chat).getText().toString().replace('\u00a0', ' ');
    }

    /** Typed and left unsent, the text is back when the chat opens again, also after a restart; sent, it is gone. */
    @Test
    public void aDraftIsKeptUntilItIsSent() throws Exception {
        SignedInUser.addFriendWithChat(FRIEND, "Alice", "hi");
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        input(chat).setText("half a thought");
        leave();

        assertEquals("half a thought", reopenedInput(FRIEND));
        leave();
        // a restart starts with no conversation held in memory
        ChatCache.getInstance().clear();
        assertEquals("half a thought", reopenedInput(FRIEND));

        opened.get(opened.size() - 1).get().findViewById(R.id.chat_send).performClick();
        leave();
        ChatCache.getInstance().clear();
        assertEquals("", reopenedInput(FRIEND));
    }

    /** Typed in a chat with a contact never chatted with and left unsent, the text is back when the chat opens again. */
    @Test
    public void aDraftInANewChatIsKept() throws Exception {
        SignedInUser.addFriend(NEWCOMER, "Dora");
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, NEWCOMER);
        input(chat).setText("first words");
        leave();

        assertEquals("first words", reopenedInput(NEWCOMER));
    }

    /** A group with Bob and Carol as members. */
    private static void groupWithMembers() {
        Group group = new Group();
        group.gid = GROUP;
        group.groupName = "Crew";
        GroupDBUtil.getInstance().insert(group);
        for (long member : new long[]{BOB, CAROL}) {
            SignedInUser.addFriend(member, member == BOB ? "Bob" : "Carol");
            GroupMember row = new GroupMember();
            row.groupId = GROUP;
            row.friendId = member;
            GroupMemberDBUtil.getInstance().insertIfAbsent(row);
        }
    }

    /** The text of the newest message stored for the group, with its mentions as member ids. */
    private static String newestGroupText() throws Exception {
        CoreHost.await(() -> !GroupMessageDBUtil.getInstance().findNewestMessage(GROUP, 2).isEmpty(), 5);
        return GroupMessageDBUtil.getInstance().findNewestMessage(GROUP, 2).get(0).getMsgBody();
    }

    /** @ in a group chat opens the member picker; the two members picked are mentioned in the message sent. */
    @Test
    public void membersPickedAfterAnAtAreMentionedInTheMessage() throws Exception {
        groupWithMembers();
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_GROUP, GROUP);
        ActivityController<Chat> controller = opened.get(opened.size() - 1);

        input(chat).setText("lunch @");
        ShadowActivity.IntentForResult picking = shadowOf(chat).getNextStartedActivityForResult();
        assertNotNull(picking);
        assertEquals(ContactsSelectGroupAt.class.getName(), picking.intent.getComponent().getClassName());
        assertEquals(Chat.REQUEST_GROUP_AT, picking.requestCode);
        controller.pause();

        ActivityController<ContactsSelectGroupAt> pickerController =
                Robolectric.buildActivity(ContactsSelectGroupAt.class, picking.intent);
        final ContactsSelectGroupAt picker = pickerController.setup().get();
        final ListView members = (ListView) picker.findViewById(R.id.list_contacts);
        CoreHost.await(() -> members.getAdapter().getCount() > 3, 5);
        for (int position = 0; position < members.getAdapter().getCount(); position++) {
            Object item = members.getAdapter().getItem(position);
            if (item instanceof ContactsSelectSort && (((ContactsSelectSort) item).getFriendId() == BOB
                    || ((ContactsSelectSort) item).getFriendId() == CAROL)) {
                members.performItemClick(members.getAdapter().getView(position, null, members), position, position);
            }
        }
        picker.findViewById(R.id.btn_contacts_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        pickerController.pause().stop().destroy();

        shadowOf(chat).receiveResult(picking.intent, Activity.RESULT_OK, picked);
        controller.resume();
        assertEquals(2, ChatPatterns.getAtUserIds(input(chat).getText()).size());
        chat.findViewById(R.id.chat_send).performClick();

        String sent = newestGroupText();
        assertTrue(sent, sent.contains("lunch @[" + BOB + "]") && sent.contains("@[" + CAROL + "]"));
    }

    /** A long press on a member's avatar in a group chat puts the member's mention into the input. */
    @Test
    public void aLongPressedAvatarAddsItsMention() throws Exception {
        groupWithMembers();
        final Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_GROUP, GROUP);
        final ChatFragment fragment = chat.getChatFragment();
        ChatScreenTest.notifyText(BOB, GROUP, 2, 7, "who is in?");
        CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 5);

        int position = fragment.getAdapter().getCount() - 1;
        View row = fragment.getAdapter().getView(position, null, fragment.getChatListView());
        assertEquals(BOB, ((BaseChatItem) row.getTag()).getChatInformation().getOppositeUid());
        row.findViewById(R.id.chat_item_left_text_head).performLongClick();

        assertEquals("@[" + BOB + "] ", ChatPatterns.toPlainText(input(chat).getText()));
    }
}
