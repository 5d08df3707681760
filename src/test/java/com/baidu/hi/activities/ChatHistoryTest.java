package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.baidu.hi.R;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.database.TopicDbUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.ui.WatermarkDrawable;
import com.baidu.hi.widget.ChatListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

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
}
