package com.baidu.hi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages that the chat core delivers to the signed-in user are kept, each of them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedMessagesTest {

    /**
     * Two texts from another client are both kept: stored in the chat, and its row holds the last
     * one with unread 2.
     */
    @Test
    public void twoMessagesDeliveredToTheUserAreBothKept() throws Exception {
        CoreHost.start();
        UserAccount me = CoreHost.signIn("lena@example.com");
        final long kate = ConversationListTest.sendFromAnotherClient("kate@example.com", me.imid,
                "lunch at noon?", "room 5 please");

        assertTrue(CoreHost.runUntil(() -> {
            Conversation row = ConversationDBUtil.getInstance().findLatestConversation(kate, 1);
            return row != null && row.getUnreadCount() == 2;
        }));
        Conversation row = ConversationDBUtil.getInstance().findLatestConversation(kate, 1);
        assertTrue(row.getMsgBody(), row.getMsgBody().contains("room 5 please"));
        List<String> stored = new ArrayList<>();
        for (MessageChat message : MessageDBUtil.getInstance().queryBackwardMessages(kate, 0, 0, 0, Long.MAX_VALUE, 20)) {
            stored.add(message.getDisplayMsg());
        }
        assertEquals(stored.toString(), 2, stored.size());
        assertTrue(stored.toString(), stored.get(0).contains("lunch at noon?") && stored.get(1).contains("room 5 please"));
    }
}
