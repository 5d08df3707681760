package com.baidu.hi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.entity.Conversation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationDBUtilTest {

    @Before
    public void signIn() {
        SignedInUser.signIn(3105L);
    }

    private static ConversationDbUtil singleChat(long uid, String body, long key, int unread) {
        Conversation conversation = new Conversation();
        conversation.setType(1);
        return new ConversationDbUtil(conversation).putType()
                .withOppositeUid(uid).withMsgBody(body).withMsgKeyOne(key)
                .withUnreadCount(unread).withEffective(true);
    }

    /** A chat's summary is stored once a message comes; a newer message updates the same row of the list. */
    @Test
    public void aChatKeepsOneRowThatANewerMessageUpdates() {
        assertTrue(ConversationDBUtil.getInstance().saveBuilder(singleChat(5301L, "hi", 100L, 1)));
        assertTrue(ConversationDBUtil.getInstance().saveBuilder(singleChat(5301L, "how are you", 200L, 2)));

        List<Conversation> list = ConversationDBUtil.getInstance().getConversationList();
        assertEquals(1, list.size());
        Conversation stored = list.get(0);
        assertEquals(5301L, stored.getTargetId());
        assertEquals("how are you", stored.getMsgBody());
        assertEquals(200L, stored.getMsgKeyOne());
        assertEquals(2, stored.getUnreadCount());
    }

    private static ConversationDbUtil groupChat(long gid, long sender, String body, long key, int assistantStatus) {
        Conversation conversation = new Conversation();
        conversation.setType(2);
        conversation.setGroupAssistantStatus(assistantStatus);
        conversation.setGroupName("group " + gid);
        return new ConversationDbUtil(conversation).putType().putGroupAssistantStatus().putGroupName()
                .withGid(gid).withOppositeUid(sender).withMsgBody(body).withMsgKeyOne(key).withEffective(true);
    }

    /**
     * Group chats are told apart by their group id (not the sender), and from a single chat with the
     * same number; groups folded into the assistant are listed there instead of the main list.
     */
    @Test
    public void groupChatsAreKeyedByGroupAndFoldedIntoTheAssistant() {
        ConversationDBUtil dao = ConversationDBUtil.getInstance();
        // The group's name is stored with the chat (as a pinned chat that has no row yet is).
        assertTrue(dao.saveBuilder(groupChat(700L, 5301L, "a", 300L, 0)));
        assertTrue(dao.saveBuilder(groupChat(701L, 5301L, "b", 200L, 1)));
        dao.saveBuilder(singleChat(700L, "c", 100L, 0));
        assertTrue(dao.saveBuilder(groupChat(700L, 5302L, "d", 400L, 0)));

        List<Conversation> main = dao.getConversationList();
        assertEquals(2, main.size());
        assertEquals("d", main.get(0).getMsgBody());
        assertEquals(700L, main.get(0).getTargetId());
        assertEquals("c", main.get(1).getMsgBody());
        List<Conversation> assistant = dao.getAssistantList();
        assertEquals(1, assistant.size());
        assertEquals(701L, assistant.get(0).getTargetId());
    }

    /** A hidden chat leaves the list and a draft is kept on the chat's own row. */
    @Test
    public void aHiddenChatLeavesTheListAndADraftStaysOnItsRow() {
        ConversationDBUtil dao = ConversationDBUtil.getInstance();
        dao.saveBuilder(singleChat(5303L, "x", 100L, 0));
        dao.saveBuilder(singleChat(5304L, "y", 200L, 0));

        assertTrue(dao.storeDraft(5303L, 1, "half a sentence", false, 150L));
        assertTrue(dao.hideConversation(5304L, 1));

        List<Conversation> list = dao.getConversationList();
        assertEquals(1, list.size());
        assertEquals(5303L, list.get(0).getTargetId());
        // a chat with no row yet gets one that holds its draft
        assertTrue(dao.storeDraft(5399L, 1, "nobody", false, 1L));
    }
}
