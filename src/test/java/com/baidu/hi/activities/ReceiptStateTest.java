package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.MsgReceiptAckCommand;
import com.baidu.hi.bean.command.MsgRequestCommand2;
import com.baidu.hi.common.chat.listitem.RightReceiptListItem;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.MessageRef;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.utils.ReceiptHintUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The read state under a receipt the user sent. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptStateTest {

    private static final long ME = 5991L;
    private static final long BOB = 5992L;
    private static final long CREW = 9201L;

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    /**
     * A text sent with a read receipt shows "Unread" once the chat core took it; when Bob reads it
     * (the server's msg_receipt_ack_notify) the open chat shows "Read", and so does the chat
     * reopened. In a group where Dan and Eve have written it shows both unread, and the count
     * falls as their clients read it, to read by all.
     */
    @Test
    @Config(shadows = ShadowTextPaint.class)
    public void aSentReceiptShowsUnreadThenRead() throws Exception {
        CoreHost.start();
        SignedInUser.signInWithTokens(ME);
        SignedInUser.addFriend(BOB, "Bob");
        Group group = new Group();
        group.gid = CREW;
        group.groupName = "Crew";
        GroupDBUtil.getInstance().insert(group);
        NetManager.getInstance().bindCoreService();
        assertTrue(CoreHost.await(() -> NetManager.getInstance().isConnected() && LoginLogic.getInstance().syncHandled.get(), 20));

        Chat chat = sendReceipt(1, BOB);
        assertTrue(CoreHost.await(() -> chat.getString(R.string.receipt_msg_unread).equals(receiptState(chat)), 20));
        readBy(1, BOB, MessageDBUtil.getInstance().getNewestSent(BOB, 1), 0);
        assertTrue(CoreHost.runUntil(() -> chat.getString(R.string.receipt_msg_readed).equals(receiptState(chat))));
        opened.remove(0).pause().stop().destroy();
        assertEquals(chat.getString(R.string.receipt_msg_readed),
                receiptState(ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, BOB)));

        HiCoreSession dan = memberSays("dan.crew@example.com");
        HiCoreSession eve = memberSays("eve.crew@example.com");
        Chat crew = sendReceipt(2, CREW);
        assertTrue(CoreHost.await(() -> String.format(crew.getString(R.string.receipt_msg_unread_num), 2).equals(receiptState(crew)), 20));
        MessageChat sent = GroupMessageDBUtil.getInstance().findNewestMessage(CREW, 2).get(0);
        readIn(dan, sent);
        assertTrue(CoreHost.runUntil(() -> String.format(crew.getString(R.string.receipt_msg_unread_num), 1).equals(receiptState(crew))));
        readIn(eve, sent);
        assertTrue(CoreHost.runUntil(() -> crew.getString(R.string.receipt_all_readed).equals(receiptState(crew))));
    }

    /** A member's client: signed in to the chat core, it says hello in the group. */
    private static HiCoreSession memberSays(String account) throws Exception {
        String[] uid = new String[1];
        HiCoreSession client = ConversationListTest.anotherClient(account, new IEvtCallback(), uid);
        ChatInformation hello = new ChatInformation();
        hello.setMsgType(2);
        hello.setChatId(CREW);
        hello.setMsgBody("<msg><text c=\"hello\" /></msg>");
        AddFriendTest.post(client, new MsgRequestCommand2(uid[0], hello));
        return client;
    }

    /** The member's client reads the group's receipt, and acks it as the app does. */
    private static void readIn(HiCoreSession client, MessageChat sent) throws Exception {
        MessageRef receipt = new MessageRef();
        receipt.type = 2;
        receipt.roomId = CREW;
        receipt.sessionId = sent.getsMsgId2();
        receipt.msgId = sent.getMsgKeyOne();
        AddFriendTest.post(client, new MsgReceiptAckCommand(receipt, new ChatInformation()));
    }

    private Chat sendReceipt(int type, long chatId) {
        Chat chat = ChatScreenTest.openChat(opened, type, chatId);
        ((EditText) chat.findViewById(R.id.chat_input)).setText(ReceiptHintUtil.createReceiptHint(chat).append("read me"));
        chat.findViewById(R.id.chat_send).performClick();
        return chat;
    }

    /** The server tells the sender that his receipt was read, unread of its receivers left. */
    private static void readBy(int type, long chatId, MessageChat sent, int unread) throws Exception {
        ServerSide.answer("msg 1.0 N 0\r\nmethod:msg_receipt_ack_notify\r\nfrom:" + BOB + "\r\ns_basemsgid:" + sent.getMsgKeyOne(),
                "<msg_receipt_ack_notify><ack type=\"" + type + "\" chat_id=\"" + chatId + "\" s_msgid2=\"" + sent.getsMsgId2()
                        + "\" s_basemsgid=\"" + sent.getMsgKeyOne() + "\" msg_sender=\"" + ME + "\" unread_count=\"" + unread
                        + "\"/></msg_receipt_ack_notify>");
    }

    /** The read state drawn under the newest receipt of the open chat. */
    private static String receiptState(Chat chat) {
        ChatFragment fragment = chat.getChatFragment();
        for (int i = fragment.getAdapter().getCount() - 1; i >= 0; i--) {
            View row = fragment.getAdapter().getView(i, null, fragment.getChatListView());
            // bound while its message is being sent, a row turns a spinner until it is bound again;
            // this one, built only to be read, never is, and Robolectric would turn it for ever
            View spinner = row.findViewById(R.id.chat_item_sending_display);
            if (spinner != null) {
                spinner.clearAnimation();
            }
            if (row.getTag() instanceof RightReceiptListItem) {
                return ((TextView) row.findViewById(R.id.receipt_unread_info)).getText().toString();
            }
        }
        return null;
    }
}
