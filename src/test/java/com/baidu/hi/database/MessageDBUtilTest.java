package com.baidu.hi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.entity.MessageChat;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDBUtilTest {

    @Before
    public void signIn() {
        SignedInUser.signIn(3104L);
    }

    /** A text message the user sends is stored in the message database and reads back by its row id. */
    @Test
    public void aSentTextMessageReadsBackFromTheMessageDatabase() {
        MessageChat sent = MessageChat.createSimpleTextMessage(3104L, 5301L, "hello there", 5, 1, 0, 0);
        long id = MessageDBUtil.getInstance().insertValue(sent);
        assertTrue(id > 0);

        // A message left sending (5) is marked failed (6).
        MessageDBUtil.getInstance().updateSentStatus(id, 5);

        MessageChat stored = MessageDBUtil.getInstance().get(id);
        assertEquals("hello there", stored.getMsgBody());
        assertEquals(5301L, stored.getOppositeUid());
        assertEquals(sent.getMsgKeyOne(), stored.getMsgKeyOne());
        assertTrue(stored.isInOut());
        assertEquals(6, stored.getSentStatus());
    }

    /**
     * A group's messages are kept apart from single chats; the group's newest message is the one
     * with the highest key, whoever sent it.
     */
    @Test
    public void aGroupsNewestMessageIsReadFromTheGroupTable() {
        MessageChat first = MessageChat.createGroupTextMessage(3104L, 880201L, "first", 1, 2, 0, 0, 0);
        MessageChat second = MessageChat.createGroupTextMessage(5302L, 880201L, "second", 1, 2, 0, 0, 0);
        second.setMsgKeyOne(first.getMsgKeyOne() + 1);
        MessageChat other = MessageChat.createGroupTextMessage(3104L, 880202L, "elsewhere", 1, 2, 0, 0, 0);
        other.setMsgKeyOne(first.getMsgKeyOne() + 2);
        assertTrue(GroupMessageDBUtil.getInstance().insert(first) > 0);
        assertTrue(GroupMessageDBUtil.getInstance().insert(second) > 0);
        assertTrue(GroupMessageDBUtil.getInstance().insert(other) > 0);

        List<MessageChat> newest = GroupMessageDBUtil.getInstance().findNewestMessage(880201L, 2);
        assertEquals(1, newest.size());
        assertEquals("second", newest.get(0).getMsgBody());
        assertEquals(880201L, newest.get(0).getGroupId());
        assertEquals(0, MessageDBUtil.getInstance().getLatestList(880201L, 2).size());
    }
}
