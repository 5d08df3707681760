package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.baidu.hi.R;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.net.NetManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Online, a sent message is answered by the chat core with its ack, which the app reads back
 * into the message's sent state.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSendAckTest {

    private static final long ME = 5301L;
    private static final long FRIEND = 5401L;

    private final List<ActivityController<Chat>> opened = new ArrayList<>();

    /** Signed in, with the app's core bound and logged in, as after the app started. */
    @Before
    public void online() throws Exception {
        // a new process has no message in flight: what an earlier test left waiting for its ack
        // (the retry thread blocks on one at a time) is let go
        java.lang.reflect.Field retry = NetManager.class.getDeclaredField("retryControl");
        retry.setAccessible(true);
        retry.set(NetManager.getInstance(), null);
        // permissions, the core's binder, and what an earlier test left in the singletons let go
        CoreHost.start();
        SignedInUser.signInWithTokens(ME);
        NetManager.getInstance().bindCoreService();
        CoreHost.await(() -> NetManager.getInstance().isConnected(), 20);
    }

    @After
    public void offline() {
        for (ActivityController<Chat> controller : opened) {
            controller.pause().stop().destroy();
        }
        NetManager.getInstance().unbindCoreService();
    }

    /**
     * A text sent from the chat screen turns sent when the core acknowledges it: shown as sent,
     * and stored as sent with the server's message id (the server time in ms shifted left by 20)
     * and the chat's session id.
     */
    @Test
    public void aSentTextIsAcknowledged() throws Exception {
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        final ChatFragment fragment = chat.getChatFragment();
        long before = System.currentTimeMillis();

        ((EditText) chat.findViewById(R.id.chat_input)).setText("are you there?");
        chat.findViewById(R.id.chat_send).performClick();
        CoreHost.await(() -> {
            int count = fragment.getAdapter().getCount();
            return count > 0 && fragment.getAdapter().getMessages().get(count - 1).getSentStatus() == 1;
        }, 20);

        ChatInformation shown = fragment.getAdapter().getMessages().get(fragment.getAdapter().getCount() - 1);
        assertEquals(1, shown.getSentStatus());
        MessageChat sent = MessageDBUtil.getInstance().get(shown.getMsgId());
        assertEquals(1, sent.getSentStatus());
        assertEquals("are you there?", sent.getDisplayMsg());
        assertTrue(sent.getMsgKeyOne() >> 20 >= before);
        assertTrue(sent.getsMsgId2() > 0);
    }
}
