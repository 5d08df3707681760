package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.baidu.hi.R;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.MessageChatReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.ui.ConversationListTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Online, a sent message is answered by the chat core with its ack, which the app reads back
 * into the message's sent state.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSendAckTest {

    /**
     * The user the next test signs in: each test has one of its own, as the chat core's stand-in
     * holds what a user sent and hands it to the user's next login.
     */
    private static long nextUser = 5301L;
    private static final long FRIEND = 5401L;

    private final List<ActivityController<Chat>> opened = new ArrayList<>();

    /** Signed in, with the app's core bound and logged in, as after the app started. */
    @Before
    public void online() throws Exception {
        // permissions, the core's binder, and what an earlier test left in the singletons (a message
        // waiting for its ack too) let go
        CoreHost.start();
        SignedInUser.signInWithTokens(nextUser++);
        NetManager.getInstance().bindCoreService();
        CoreHost.await(() -> NetManager.getInstance().isConnected(), 20);
    }

    @After
    public void offline() {
        ChatScreenTest.closeAll(opened);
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

    private static boolean storedAsSent(String text) {
        for (MessageChat stored : MessageDBUtil.getInstance().queryBackwardMessages(FRIEND, 0, 0, 0, Long.MAX_VALUE, 20)) {
            if (text.equals(stored.getDisplayMsg()) && stored.getSentStatus() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A chat closed right after sending: the ack still stores the message as sent, and nothing
     * throws on the closed screen.
     */
    @Test
    public void aTextAcknowledgedAfterTheChatClosedIsStoredAsSent() throws Exception {
        final List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler crashes = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
            ((EditText) chat.findViewById(R.id.chat_input)).setText("see you there");
            chat.findViewById(R.id.chat_send).performClick();
            opened.remove(0).pause().stop().destroy();

            assertTrue(CoreHost.await(() -> storedAsSent("see you there"), 20));
            CoreHost.await(() -> !thrown.isEmpty(), 1);
            assertTrue(thrown.toString(), thrown.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashes);
        }
    }

    /**
     * A text sent from the chat screen reaches its recipient (another client signed in to the
     * chat core) as a message that parses back to the text the sender shows.
     */
    @Test
    public void aSentTextReachesItsRecipientReadable() throws Exception {
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        String[] rose = new String[1];
        ConversationListTest.anotherClient("rose@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                received.add(packet);
            }
        }, rose);
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, Long.parseLong(rose[0]));
        ((EditText) chat.findViewById(R.id.chat_input)).setText("1 < 2 & \"3\"");
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(CoreHost.await(() -> !received.isEmpty(), 20));

        MsgNotifyResponse notified = new MsgNotifyResponse(BaseResponse.parse2(received.get(0)));
        List<MessageChat> parts = new MessageChatReceiver().convertNotifications(Collections.singletonList(notified.message));
        assertEquals(1, parts.size());
        MessageChat sent = MessageDBUtil.getInstance().getNewestSent(Long.parseLong(rose[0]), 1);
        assertEquals(sent.getDisplayMsg(), parts.get(0).getDisplayMsg());
    }
}
