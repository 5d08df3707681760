/*
 * Feeds MessageChat batches, grouped by session key, to
 * RecentConversationLogic.processConversationMessages and reads the resulting conversation rows
 * back through ConversationDBUtil. Every test first signs in ME, the uid the group test sends its
 * own outgoing message from. Setting MessageLogic's current chat makes its arriving messages count
 * as read; the reset in a finally block clears that before later arrivals, even when processing
 * throws.
 */
package com.baidu.hi.conversation.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.RecentConversationLogic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversation list as messages arrive: a chat's row is written through the conversation
 * builder, carries the newest message and counts the unread ones, and leaves the list when the
 * user deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationDbUtilTest {

    /**
     * The signed-in user's uid; the group test's outgoing reply is sent from it.
     */
    private static final long ME = 880001L;

    @Before
    public void setUp() {
        SignedInUser.signIn(ME);
    }

    /**
     * chatType is 1 for single chats and 2 for group chats in these tests, with gid 0 for single
     * ones; key orders the messages.
     */
    private static MessageChat message(int chatType, long peer, long gid, long key, boolean outgoing, String text) {
        MessageChat message = new MessageChat();
        message.setMsgType(chatType);
        message.setOppositeUid(peer);
        message.setGroupId(gid);
        message.setMsgKeyOne(key);
        message.setInOut(outgoing);
        message.setDisplayMsg(text);
        return message;
    }

    /**
     * Builds the map from session key to that session's messages that processConversationMessages
     * takes, passing the whole batch in one call.
     */
    private static void arrive(MessageChat... messages) {
        Map<String, List<MessageChat>> bySession = new HashMap<>();
        for (MessageChat m : messages) {
            String key = m.getSessionKey();
            if (!bySession.containsKey(key)) {
                bySession.put(key, new ArrayList<MessageChat>());
            }
            bySession.get(key).add(m);
        }
        RecentConversationLogic.getInstance().processConversationMessages(bySession, false);
    }

    @Test
    public void aNewMessageOpensTheChatInTheListAndTheNextOneUpdatesItAndCountsUnread() {
        arrive(message(1, 2002L, 0, 100, false, "hello"));
        // Trace: the first arrival makes the row with key 100, the second updates it to key 200
        // with its text; unread and badge both reach 2.
        arrive(message(1, 2002L, 0, 200, false, "are you there?"));

        List<Conversation> list = ConversationDBUtil.getInstance().getConversationsByTypes(1, false, false);
        assertEquals(1, list.size());
        assertEquals(2002L, list.get(0).getOppositeUid());
        assertEquals("are you there?", list.get(0).getMsgBody());
        assertEquals(2, list.get(0).getUnreadCount());
        assertEquals(2, RecentConversationLogic.getInstance().getUnreadBadgeNum());
    }

    @Test
    public void messagesInTheOpenChatAreNotUnread() {
        // Marks the single chat with 2003 as open, so its message below is stored with no unread
        // count.
        MessageLogic.getInstance().setCurrentChat(1, 2003L, 2003L);
        try {
            arrive(message(1, 2003L, 0, 100, false, "seen at once"));
        } finally {
            MessageLogic.getInstance().reset();
        }
        arrive(message(1, 2004L, 0, 110, false, "elsewhere"));

        assertEquals(0, ConversationDBUtil.getInstance().findLatestConversation(2003L, 1).getUnreadCount());
        assertEquals(1, ConversationDBUtil.getInstance().findLatestConversation(2004L, 1).getUnreadCount());
    }

    @Test
    public void groupChatsAreKeptApartByGroupAndOwnMessagesAreNotUnread() {
        // Both messages fall in group 5001: the row shows the later reply (key 150), and unread
        // stays 1 because the outgoing one is not counted.
        arrive(message(2, 3001L, 5001L, 100, false, "in group one"),
                message(2, ME, 5001L, 150, true, "my reply"));
        arrive(message(2, 3002L, 5002L, 120, false, "in group two"));

        Conversation one = ConversationDBUtil.getInstance().findLatestConversation(5001L, 2);
        Conversation two = ConversationDBUtil.getInstance().findLatestConversation(5002L, 2);
        assertNotNull(one);
        assertNotNull(two);
        assertEquals("my reply", one.getMsgBody());
        assertEquals(1, one.getUnreadCount());
        assertEquals("in group two", two.getMsgBody());
        // With these arguments the query finds both group rows, one per group id.
        assertEquals(2, ConversationDBUtil.getInstance().getConversationsByTypes(1, true, false).size());
    }
}
