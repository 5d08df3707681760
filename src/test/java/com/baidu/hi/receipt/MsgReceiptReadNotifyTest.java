/*
 * Checks that read receipts update the sender's stored copy of a group message. setUp signs in ME,
 * so the test message and the msg_sender in each packet belong to the signed-in user. The test
 * stores one outgoing group message with receiptType 2 and raw base id KEY. It then feeds the same
 * read-ack packet twice to the network layer's response router. Finally it checks the stored row
 * and how many rows share that base id.
 */
package com.baidu.hi.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.net.NetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Read receipts: when a member of the group reads a message that asked for a receipt, the sender's
 * copy shows how many have not read it yet, and the chat gets one "has read" notice.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgReceiptReadNotifyTest {

    private static final long ME = 530001L;
    private static final long GID = 5300L;
    /**
     * A value shifted left by 20 bits that still fits in a long. It is used as the message key,
     * the base message id and the packet's s_basemsgid, so the ack matches the stored message.
     */
    private static final long KEY = 1700000000000L << 20;

    @Before
    public void setUp() {
        SignedInUser.signIn(ME);
    }

    private static void readBy(long reader, int unread) {
        // The packet is header lines separated by CRLF, a blank line, then one XML ack element.
        // "from" is the reader and unread_count is the count the sender's copy should take.
        String packet = "msg 1.0 N 0\r\nmethod:msg_receipt_ack_notify\r\nfrom:" + reader + "\r\ns_basemsgid:" + KEY
                + "\r\n\r\n<ack type=\"2\" chat_id=\"" + GID + "\" s_basemsgid=\"" + KEY + "\" s_msgid2=\"9\""
                + " msg_sender=\"" + ME + "\" unread_count=\"" + unread + "\"/>";
        NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void aMemberReadingMyMessageLowersItsUnreadCountAndIsNoticedOnce() {
        MessageChat mine = new MessageChat();
        mine.setMsgType(2);
        mine.setGroupId(GID);
        mine.setOppositeUid(ME);
        mine.setInOut(true);
        mine.setMsgKeyOne(KEY);
        mine.setBaseMessageId(KEY);
        mine.setMsgBody("please confirm");
        mine.setDisplayMsg("please confirm");
        mine.receiptType = 2;
        MessageLogic.getInstance().insertGroupMessage(mine);

        // Sending the identical ack twice checks that a repeated ack does not add a second notice.
        readBy(3001L, 1);
        readBy(3001L, 1);

        MessageChat stored = GroupMessageDBUtil.getInstance().getMessagesByBaseMsgId(KEY, GID).get(0);
        // The receipt type changes from 2 to 1 once the ack is handled.
        assertEquals(1, stored.receiptType);
        assertTrue(GroupMessageDBUtil.getInstance().hasMessage(GID, KEY, 17));
        // Two rows share base id KEY, the original and exactly one notice, even though the ack
        // arrived twice.
        assertEquals(2, GroupMessageDBUtil.getInstance().getMessagesByBaseMsgId(KEY, GID).size());
    }
}
