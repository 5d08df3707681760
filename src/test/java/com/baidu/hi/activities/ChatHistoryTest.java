package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.MsgRequestCommand2;
import com.baidu.hi.common.message.MsgGetDiffRequest;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.database.TopicDbUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.ui.WatermarkDrawable;
import com.baidu.hi.widget.ChatListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The chat's stored history in pages (ChatHistoryLoader through MsgGetDiffTransaction), a chat
 * opened at a search hit, and the watermark of a topic.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

    private static final long ME = 6101L;
    private static final long FRIEND = 6201L;
    /** The server id of the first stored message; each next one is one more. */
    private static final long FIRST_KEY = 1700000000000L << 20;

    private final List<ActivityController<Chat>> opened = new ArrayList<>();

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    @Before
    public void signIn() throws Exception {
        CoreHost.start();
        SignedInUser.signInWithTokens(ME);
        SignedInUser.addFriend(FRIEND, "Alice");
    }

    /** Stores count texts the user sent to the contact, "message 0" the oldest. */
    private static void storeMessages(int count) {
        for (int i = 0; i < count; i++) {
            TextMessageSender sent = new TextMessageSender();
            sent.setMessage("message " + i);
            sent.setSenderId(ME);
            sent.setReceiverId(FRIEND);
            sent.setChatType(ChatFragment.CHAT_TYPE_SINGLE);
            MessageChat entity = sent.createEntity();
            entity.setSentStatus(1);
            entity.setMsgKeyOne(FIRST_KEY + i);
            MessageDBUtil.getInstance().insertValue(entity);
        }
    }

    /** Waits for the chat's page to land, and gives the texts shown, oldest first. */
    private static List<String> shown(final ChatFragment fragment) throws InterruptedException {
        CoreHost.await(() -> fragment.isIdle() && fragment.getAdapter().getCount() > 0, 10);
        List<String> texts = new ArrayList<>();
        for (ChatInformation info : fragment.getAdapter().getMessages()) {
            if (info.getMsgId() > 0) {
                texts.add(info.getDisplayMsg());
            }
        }
        return texts;
    }

    /** The texts stored for the chat with the contact, oldest first. */
    private static List<String> stored(long contact) {
        List<String> texts = new ArrayList<>();
        for (MessageChat message : MessageDBUtil.getInstance().queryBackwardMessages(contact, 0, 0, 0, Long.MAX_VALUE, 100)) {
            texts.add(message.getDisplayMsg());
        }
        return texts;
    }

    /**
     * Signed in as user (one of each test's own, as the chat-core stand-in keeps a user's logins),
     * online, a chat of count texts ("s00" the oldest) through the chat-core stand-in: the
     * contact's client (signed in as account) sends the even ones, the user the odd ones from the
     * chat screen, each stored (and acknowledged) before the next goes; the chat is closed after.
     * Answers the contact's id.
     */
    private long chatThroughTheServer(final long user, String account, int count) throws Exception {
        SignedInUser.signInWithTokens(user);
        NetManager.getInstance().bindCoreService();
        // signed in, and the first sync (the latest chats) handled: what it reads back doesn't meet the sends
        assertTrue(CoreHost.await(() -> HiApplication.getAppStatus2() == HiApplication.AppStatus.LOGIN_READLY
                && LoginLogic.getInstance().syncHandled.get(), 20));
        String[] uid = new String[1];
        HiCoreSession client = ConversationListTest.anotherClient(account, new IEvtCallback(), uid);
        final long contact = Long.parseLong(uid[0]);
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, contact);
        for (int i = 0; i < count; i++) {
            String text = String.format(Locale.ROOT, "s%02d", i);
            if (i % 2 == 0) {
                ChatInformation message = new ChatInformation();
                message.setMsgType(1);
                message.setChatId(user);
                message.setMsgBody("<msg><text c=\"" + text + "\" /></msg>");
                byte[] bytes = new MsgRequestCommand2(uid[0], message).buildRequest().getBytes(StandardCharsets.UTF_8);
                DirectMessage_T packet = new DirectMessage_T();
                packet.setBuf(bytes);
                packet.setUlen(bytes.length);
                assertTrue(client.postMessage(packet));
            } else {
                ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
                chat.findViewById(R.id.chat_send).performClick();
            }
            final int sent = i + 1;
            final boolean mine = i % 2 == 1;
            assertTrue(text, CoreHost.await(() -> stored(contact).size() == sent
                    && (!mine || MessageDBUtil.getInstance().getNewestSent(contact, 1).getSentStatus() == 1), 20));
        }
        opened.remove(opened.size() - 1).pause().stop().destroy();
        return contact;
    }

    /** The texts drawn in the list's row of the message with that text (spaces kept from breaking read as spaces). */
    private static String drawnRow(ChatFragment fragment, String text) {
        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        for (int i = 0; i < shown.size(); i++) {
            if (text.equals(shown.get(i).getDisplayMsg())) {
                return ChatJobsTest.texts(fragment.getAdapter().getView(i, null, fragment.getChatListView())).replace('\u00a0', ' ');
            }
        }
        return "";
    }

    /**
     * The contact's text and the user's own, stored while the chat was closed, are drawn in their
     * bubbles when it opens, and so is a text the user sends then.
     */
    @Test
    public void storedAndSentTextsAreDrawn() throws Exception {
        final long contact = chatThroughTheServer(6104L, "history-drawn@example.com", 2);
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, contact);
        final ChatFragment fragment = chat.getChatFragment();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("s02");
        chat.findViewById(R.id.chat_send).performClick();
        // sent: acknowledged, in the list with its new state
        assertTrue(CoreHost.await(() -> stored(contact).size() == 3 && fragment.getAdapter().getMessages().stream()
                .anyMatch(info -> "s02".equals(info.getDisplayMsg()) && info.getSentStatus() == 1), 20));

        for (String text : new String[]{"s00", "s01", "s02"}) {
            assertTrue(text, drawnRow(fragment, text).contains(text));
        }
    }

    /**
     * 25 texts through the chat-core stand-in: the chat opens with its newest 20, each once and in
     * order, and a pull brings in the 5 before; the server's pages store nothing twice.
     */
    @Test
    public void aChatThroughTheServerOpensWithEachMessageOnce() throws Exception {
        final long contact = chatThroughTheServer(6102L, "history-once@example.com", 25);
        List<String> all = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            all.add(String.format(Locale.ROOT, "s%02d", i));
        }

        final ChatFragment fragment = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, contact).getChatFragment();
        assertEquals(all.subList(5, 25), shown(fragment));
        ChatListView list = fragment.getChatListView();
        list.onScroll(list, 0, 5, list.getCount());
        CoreHost.await(() -> fragment.getAdapter().getMessages().size() >= 25 && fragment.isIdle(), 10);
        assertEquals(all, shown(fragment));
        assertEquals(all, stored(contact));
    }

    /**
     * Opened at its first, a middle and its last message (as a search hit opens it), a chat of 25
     * texts through the chat-core stand-in shows that message among its neighbours.
     */
    @Test
    public void aChatThroughTheServerOpenedAtAMessageShowsIt() throws Exception {
        long contact = chatThroughTheServer(6103L, "history-hits@example.com", 25);
        List<String> all = stored(contact);
        List<MessageChat> messages = MessageDBUtil.getInstance().queryBackwardMessages(contact, 0, 0, 0, Long.MAX_VALUE, 100);
        Chat other = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, 6301L);

        for (int hit : new int[]{0, 12, 24}) {
            MessageChat message = messages.get(hit);
            MessageLogic.getInstance().startChatAtMessage(other, 1, contact, ChatFragment.CHAT_TYPE_SINGLE,
                    message.getsMsgId2(), message.getMsgKeyOne(), message.getDisplayMsg());
            ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, shadowOf(other).getNextStartedActivity());
            opened.add(controller);
            List<String> texts = shown(controller.setup().get().getChatFragment());
            List<String> around = all.subList(Math.max(0, hit - 1), Math.min(all.size(), hit + 2));
            assertTrue(hit + ": " + texts, Collections.indexOfSubList(texts, around) >= 0);
            opened.remove(controller);
            controller.pause().stop().destroy();
        }
    }

    /** A chat with 25 stored messages opens with the newest 20; scrolled to the top it shows the 5 before. */
    @Test
    public void opensAtTheNewestPageAndAPullLoadsTheOlderOnes() throws Exception {
        storeMessages(25);

        final ChatFragment fragment = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, FRIEND).getChatFragment();
        List<String> page = shown(fragment);
        assertEquals(20, page.size());
        assertEquals("message 5", page.get(0));
        assertEquals("message 24", page.get(19));
        assertTrue(fragment.hasMoreHistory());

        ChatListView list = fragment.getChatListView();
        list.onScroll(list, 0, 5, list.getCount());
        CoreHost.await(() -> fragment.getAdapter().getMessages().size() >= 25 && fragment.isIdle(), 10);
        List<String> all = shown(fragment);
        assertEquals(25, all.size());
        assertEquals("message 0", all.get(0));
        assertEquals("message 24", all.get(24));
        assertFalse(fragment.hasMoreHistory());
    }

    /**
     * Opened from the chat list (which hands on the chat's @ and receipt counts as its location), a
     * chat of 45 stored texts loads the page before the oldest shown on each pull to the top.
     */
    @Test
    public void aChatOpenedFromTheListLoadsOlderPagesOnAPull() throws Exception {
        storeMessages(45);
        MsgLocationInfo location = new MsgLocationInfo();
        location.setAtUnreadCount(0);
        location.setReceiptUnreadCount(0);
        location.setTime(45);
        Intent fromList = new Intent(RuntimeEnvironment.getApplication(), Chat.class)
                .putExtra("chatUserImid", FRIEND).putExtra("chat_intent_type", ChatFragment.CHAT_TYPE_SINGLE)
                .putExtra("chat_unread_nums", 0).putExtra("msg_location_info", location);
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, fromList);
        opened.add(controller);
        final ChatFragment fragment = controller.setup().get().getChatFragment();
        shown(fragment);

        ChatListView list = fragment.getChatListView();
        for (int pull = 0; pull < 3 && !shown(fragment).contains("message 0"); pull++) {
            list.onScroll(list, 0, 5, list.getCount());
            CoreHost.await(fragment::isIdle, 10);
        }
        List<String> all = shown(fragment);
        assertEquals(45, all.size());
        assertEquals("message 0", all.get(0));
        assertEquals("message 44", all.get(44));
    }

    /** Opened from a search hit (the search's own start), the chat shows the hit among its neighbours, not the newest page. */
    @Test
    public void aSearchHitOpensTheChatAtTheHit() throws Exception {
        storeMessages(40);
        Chat other = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, 6301L);

        MessageLogic.getInstance().startChatAtMessage(other, 1, FRIEND, ChatFragment.CHAT_TYPE_SINGLE,
                0L, FIRST_KEY + 10, "message 10");
        Intent atHit = shadowOf(other).getNextStartedActivity();
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, atHit);
        opened.add(controller);
        final ChatFragment fragment = controller.setup().get().getChatFragment();
        CoreHost.await(() -> fragment.isIdle() && fragment.getAdapter().getMessages().size() > 20, 10);
        List<String> texts = shown(fragment);
        assertTrue(texts.toString(), texts.contains("message 9"));
        assertTrue(texts.contains("message 10"));
        assertTrue(texts.contains("message 11"));
        assertFalse(texts.contains("message 39"));
    }

    /** A topic whose watermark flag is 1 shows its messages over the user's name; one with 0 doesn't. */
    @Test
    public void aTopicWithTheWatermarkShowsIt() throws Exception {
        Topic marked = new Topic();
        marked.tid = 6401L;
        marked.name = "Marked";
        marked.watermark = 1;
        TopicDbUtil.getInstance().insertValue(marked);
        Topic plain = new Topic();
        plain.tid = 6402L;
        plain.name = "Plain";
        plain.watermark = 0;
        TopicDbUtil.getInstance().insertValue(plain);

        Chat withMark = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_TOPIC, marked.tid);
        Chat without = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_TOPIC, plain.tid);

        assertTrue(withMark.findViewById(R.id.chat_listview).getBackground() instanceof WatermarkDrawable);
        assertFalse(without.findViewById(R.id.chat_listview).getBackground() instanceof WatermarkDrawable);
    }

    /** One user signs out and another signs in: the next history request carries the new user's key. */
    @Test
    public void aHistoryRequestCarriesTheSignedInUsersKey() throws Exception {
        SignedInUser.signInWithTokens(6105L).md5Device = "key-6105";
        new MsgGetDiffRequest(FRIEND, 1, 0L, 1, 0L, 0L, 0L, 0L, 20);
        LoginLogic.getInstance().logout();
        SignedInUser.signInWithTokens(6106L).md5Device = "key-6106";

        String request = new MsgGetDiffRequest(FRIEND, 1, 0L, 1, 0L, 0L, 0L, 0L, 20).getCommand().buildRequest();
        assertTrue(request, request.contains("bind_key:key-6106\n"));
    }
}
