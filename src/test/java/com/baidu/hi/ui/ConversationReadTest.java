package com.baidu.hi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.adapter.ConversationListAdapter;
import com.baidu.hi.bean.command.MessageReadAckCommand;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.MessageRef;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading the chats of the main list: two users sent the signed-in user 3 and 2 texts (rows 3 and
 * 2, the Messages tab's badge 5).
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationReadTest {

    @Rule
    public final TestName test = new TestName();

    private Application app;
    private UserAccount me;
    private ActivityController<MainActivity> main;
    private RecyclerView list;
    private TextView badge;
    private long first;
    private long second;

    @Before
    public void twoUsersSendTexts() throws Exception {
        app = CoreHost.start();
        // the stand-in keeps every user's chats: each test has users of its own
        String name = test.getMethodName().toLowerCase().substring(0, Math.min(24, test.getMethodName().length()));
        me = CoreHost.signIn(name + "@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        list = (RecyclerView) main.get().findViewById(R.id.lv_conversation);
        badge = (TextView) main.get().findViewById(R.id.main_unread_count);
        first = ConversationListTest.sendFromAnotherClient("kurt." + name + "@example.com", me.imid,
                "one", "two", "three");
        second = ConversationListTest.sendFromAnotherClient("lola." + name + "@example.com", me.imid,
                "four", "five");
        assertTrue(CoreHost.runUntil(() -> "3".equals(unread(first)) && "2".equals(unread(second))
                && "5".equals(badge())));
    }

    @After
    public void close() {
        main.pause().stop().destroy();
    }

    /** What the chat's row shows as its unread count ("" when none), or null when it has no row. */
    private String unread(long chatId) {
        View row = row(chatId);
        if (row == null) {
            return null;
        }
        TextView count = (TextView) row.findViewById(R.id.conversation_unread_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** The Messages tab's badge ("" when hidden). */
    private String badge() {
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private View row(long chatId) {
        ConversationListAdapter adapter = (ConversationListAdapter) list.getAdapter();
        for (int i = 0; i < list.getChildCount(); i++) {
            Conversation c = adapter.getItem(list.getChildAdapterPosition(list.getChildAt(i)));
            if (c != null && c.getTargetId() == chatId) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The chats of the list's rows, top down. */
    private List<Long> rows() {
        ConversationListAdapter adapter = (ConversationListAdapter) list.getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Conversation c = adapter.getItem(list.getChildAdapterPosition(list.getChildAt(i)));
            if (c != null) {
                ids.add(c.getTargetId());
            }
        }
        return ids;
    }

    /** Taps the chat's row, shows the chat that opens and goes back to the list. */
    private void openAndGoBack(long chatId) throws Exception {
        row(chatId).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Chat.class.getName(), opened.getComponent().getClassName());
        main.pause();
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, opened).create().start()
                .postCreate(null).resume();
        assertTrue(CoreHost.runUntil(() -> true));
        chat.pause();
        main.resume();
        chat.stop().destroy();
    }

    private static List<String> labels(ListAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(String.valueOf(adapter.getItem(i)));
        }
        return labels;
    }

    /** Long-presses the chat's row; the options its dialog offers. */
    private ListView longPress(long chatId) {
        row(chatId).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (ListView) dialog.findViewById(R.id.dialog_list);
    }

    private void choose(long chatId, int option) {
        ListView options = longPress(chatId);
        int at = labels(options.getAdapter()).indexOf(app.getString(option));
        assertTrue(labels(options.getAdapter()).toString(), at >= 0);
        options.performItemClick(options.getAdapter().getView(at, null, options), at, at);
    }

    /**
     * The unread counts that the chat core's list sync gives the user's chats (by chat id), as
     * another client of the user asks it again and again, until they are as expected (the app's
     * ack goes out on its own thread).
     */
    private boolean synced(String expected) throws Exception {
        final List<String> answers = Collections.synchronizedList(new ArrayList<>());
        String[] uid = new String[1];
        HiCoreSession session = ConversationListTest.anotherClient(me.account, new IEvtCallback() {
            @Override
            public void notify(byte[] buf, int len, long logid) {
                answers.add(new String(buf, 0, len, StandardCharsets.UTF_8));
            }
        }, uid);
        final String[] counts = new String[1];
        for (int seq = 1; seq <= 100; seq++) {
            answers.clear();
            post(session, "query 2.6 R " + seq + "\nmethod:get_list_change\nuid:" + uid[0] + "\ntimestamp:0\nlist_type:7\r\n");
            assertTrue(CoreHost.runUntil(() -> answers.toString().contains("get_list_change")));
            counts[0] = "";
            Matcher info = Pattern.compile("<info id=\"(\\d+)\"[^>]*unread_count=\"(\\d+)\"").matcher(answers.toString());
            while (info.find()) {
                counts[0] += info.group(1) + "=" + info.group(2) + " ";
            }
            if (counts[0].trim().equals(expected)) {
                return true;
            }
        }
        throw new AssertionError(counts[0]);
    }

    private static void post(HiCoreSession session, String request) {
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        DirectMessage_T packet = new DirectMessage_T();
        packet.setBuf(bytes);
        packet.setUlen(bytes.length);
        assertTrue(session.postMessage(packet));
    }

    /** Opening the first chat and going back shows it read, the badge 2, and the chat core's next sync counts it 0. */
    @Test
    public void openingAChatReadsItHereAndAtTheChatCore() throws Exception {
        openAndGoBack(first);

        assertTrue(unread(first) + " / " + badge(), CoreHost.runUntil(() -> "".equals(unread(first)) && "2".equals(badge())));
        assertEquals("2", unread(second));
        assertTrue(synced(second + "=2 " + first + "=0"));
    }

    /** "Mark as read" on the second chat's row clears it and the badge follows. */
    @Test
    public void markAsReadClearsTheRow() throws Exception {
        choose(second, R.string.long_click_read_ack);

        assertTrue(CoreHost.runUntil(() -> "".equals(unread(second)) && "3".equals(badge())));
        assertEquals("3", unread(first));
    }

    /** A read chat marked unread shows unread and raises the badge; opening it clears that. */
    @Test
    public void aChatMarkedUnreadShowsUnreadUntilItIsOpened() throws Exception {
        openAndGoBack(first);
        assertTrue(CoreHost.runUntil(() -> "".equals(unread(first)) && "2".equals(badge())));

        choose(first, R.string.long_click_unread);
        assertTrue(unread(first) + " / " + badge(), CoreHost.runUntil(() -> "1".equals(unread(first)) && "3".equals(badge())));

        openAndGoBack(first);
        assertTrue(CoreHost.runUntil(() -> "".equals(unread(first)) && "2".equals(badge())));
    }

    /** The user reads the first chat up to its message read on another device (msg_read_ack there). */
    private void readOnAnotherDevice(MessageChat read) throws Exception {
        MessageRef ref = new MessageRef();
        ref.type = 1;
        ref.from = first;
        ref.sessionId = read.getsMsgId2();
        ref.msgId = read.getMsgKeyOne();
        List<MessageRef> refs = new ArrayList<>();
        refs.add(ref);
        HiCoreSession otherDevice = ConversationListTest.anotherClient(me.account, new IEvtCallback(), new String[1]);
        post(otherDevice, new MessageReadAckCommand(refs).buildRequest());
    }

    /** The user reads the first chat on another device: the chat core tells this one, and its row clears. */
    @Test
    public void aChatReadOnAnotherDeviceIsReadHere() throws Exception {
        readOnAnotherDevice(MessageDBUtil.getInstance().getNewestSent(first, 1));

        assertTrue(CoreHost.runUntil(() -> "".equals(unread(first)) && "2".equals(badge())));
        assertEquals("2", unread(second));
    }

    /** Read on another device up to its second message ("two"), the first chat keeps "three" unread, as the chat core counts it. */
    @Test
    public void aChatReadUpToAMessageOnAnotherDeviceKeepsTheLaterOnesUnread() throws Exception {
        MessageChat three = MessageDBUtil.getInstance().getNewestSent(first, 1);
        MessageChat two = MessageDBUtil.getInstance().queryForwardMessages(first, 0, three.getMsgKeyOne(), 0, 0, 1).get(0);
        assertTrue(two.getMsgBody(), two.getMsgBody().contains("\"two\""));
        readOnAnotherDevice(two);

        assertTrue(unread(first) + " / " + badge(), CoreHost.runUntil(() -> "1".equals(unread(first)) && "3".equals(badge())));
        assertTrue(synced(second + "=2 " + first + "=1"));
    }

    /** An unpinned row offers "Pin to top" and goes to the top; pinned, it offers "Unpin" and goes back. */
    @Test
    public void pinAndUnpinARow() throws Exception {
        assertTrue(rows() + " " + second + "," + first, CoreHost.runUntil(() -> rows().equals(List.of(second, first))));
        assertTrue(labels(longPress(first).getAdapter()).contains(app.getString(R.string.msg_conversation_sticky_on_top)));
        choose(first, R.string.msg_conversation_sticky_on_top);
        assertTrue(rows().toString(), CoreHost.runUntil(() -> rows().equals(List.of(first, second))));

        assertTrue(labels(longPress(first).getAdapter()).contains(app.getString(R.string.msg_conversation_cancel_top)));
        choose(first, R.string.msg_conversation_cancel_top);
        assertTrue(rows().toString(), CoreHost.runUntil(() -> rows().equals(List.of(second, first))));
    }

    /** After "Remove from list" on the second chat's row, the list and the badge still follow new messages. */
    @Test
    public void afterARowIsRemovedNewMessagesStillShow() throws Exception {
        choose(second, R.string.msg_remove_conversation);
        boolean removed = CoreHost.runUntil(() -> rows().equals(List.of(first)) && "3".equals(badge()));
        assertTrue(rows() + " / " + badge(), removed);

        ConversationListTest.sendFromAnotherClient("kurt." + test.getMethodName().toLowerCase().substring(0, 24) + "@example.com", me.imid, "six");
        boolean shown = CoreHost.runUntil(() -> "4".equals(unread(first)) && "4".equals(badge()));
        assertTrue(rows() + " / " + badge(), shown);
    }

    /** Opening a chat that holds no messages marks nothing: the rows and the badge stay, no row comes. */
    @Test
    public void readingAChatWithoutMessagesChangesNothing() throws Exception {
        Intent intent = new Intent(app, Chat.class);
        intent.putExtra("chat_intent_type", 1);
        intent.putExtra("chatUserImid", 7700399L);
        main.pause();
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, intent).create().start()
                .postCreate(null).resume();
        assertTrue(CoreHost.runUntil(() -> true));
        chat.pause();
        main.resume();
        chat.stop().destroy();

        assertTrue(CoreHost.runUntil(() -> rows().size() == 2));
        assertEquals("3", unread(first));
        assertEquals("2", unread(second));
        assertEquals("5", badge());
    }
}
