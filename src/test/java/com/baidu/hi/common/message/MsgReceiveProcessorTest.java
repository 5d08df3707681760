/*
 * Opens a MsgReceiveProcessor over a Screen that records what it is handed, publishes
 * MessageListState batches through the TransactionChannelLogic singleton, and checks which Screen
 * list each message lands in. Every processor is given setChatInfo and then init before anything
 * is published, and the @After unregister detaches it from the shared channel so a later test's
 * publishes do not reach it. Source type 1 batches reach the received side and source type 2 the
 * sent side, and a paused processor holds both until resume.
 */
package com.baidu.hi.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.entity.ChatInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * What the open chat hears of the messages the app publishes on its channel: its own, by the
 * rules of its chat type, held while it is paused.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgReceiveProcessorTest {

    /** The chat screen's side, as it is told. */
    static class Screen implements AudioRecordListener {
        /**
         * Messages per callback; order notes which of the received and sent callbacks came, and in
         * what sequence.
         */
        final List<ChatInformation> received = new ArrayList<>();
        final List<ChatInformation> sent = new ArrayList<>();
        final List<ChatInformation> other = new ArrayList<>();
        final List<ChatInformation> deleted = new ArrayList<>();
        final List<String> order = new ArrayList<>();
        /**
         * Sid of the last other-chat call; -1 means no such call came.
         */
        long otherSid = -1;

        @Override
        public void showAndReceiveNeedDeleteMsg(List<ChatInformation> list) {
            deleted.addAll(list);
        }

        @Override
        public void showAndReceiveChatInformationList(List<ChatInformation> list) {
            received.addAll(list);
            order.add("received");
        }

        @Override
        public void showAndReceiveOtherChatInformationList(boolean isCircleGroup, List<ChatInformation> list,
                                                           int msgType, long sid) {
            other.addAll(list);
            otherSid = sid;
        }

        @Override
        public void showAndSendChatInformationList(List<ChatInformation> list) {
            sent.addAll(list);
            order.add("sent");
        }
    }

    private final Screen screen = new Screen();
    private MsgReceiveProcessor processor;

    /**
     * Each open makes a new processor over the shared screen, configured with the chat's id and
     * type before init.
     */
    private void open(long chatId, int chatType) {
        processor = new MsgReceiveProcessor(screen);
        processor.setChatInfo(chatId, chatType);
        processor.init();
    }

    @After
    public void close() {
        processor.unregister();
    }

    private static ChatInformation message(int type, long uid, long owner) {
        ChatInformation info = new ChatInformation();
        info.setMsgType(type);
        info.setOppositeUid(uid);
        info.setOppositeOwner(owner);
        return info;
    }

    /**
     * Wraps the messages into one state of the given source type and dispatches it; the assertions
     * right after a publish expect it delivered by the time the call returns.
     */
    private static void publish(int sourceType, ChatInformation... messages) {
        MessageListState state = new MessageListState();
        state.setSourceType(sourceType);
        for (ChatInformation message : messages) {
            state.addMessage(message);
        }
        TransactionChannelLogic.getInstance().dispatchNotification(state);
    }

    /**
     * A single chat takes its contact's messages of types 1 and 4 alike; a group chat takes those
     * of its group (by owner, not sender); what belongs elsewhere goes to the other-chat side.
     */
    @Test
    public void eachChatTakesItsOwnMessagesByTheRulesOfItsType() {
        open(42L, 1);
        ChatInformation plain = message(1, 42L, 0L);
        ChatInformation temporary = message(4, 42L, 0L);
        ChatInformation stranger = message(1, 43L, 0L);
        ChatInformation flagged = message(1, 42L, 0L);
        flagged.flagJ = true;

        // Trace: of the four, plain and temporary are received, stranger goes to the other-chat
        // side with sid 43, and flagged reaches neither list.
        publish(1, plain, temporary, stranger, flagged);

        assertEquals(2, screen.received.size());
        assertTrue(screen.received.contains(plain) && screen.received.contains(temporary));
        assertEquals(1, screen.other.size());
        assertEquals(43L, screen.otherSid);
        // Detached before the group processor opens, so the first screen hears nothing more;
        // @After then unregisters the second.
        processor.unregister();

        Screen groupScreen = new Screen();
        processor = new MsgReceiveProcessor(groupScreen);
        processor.setChatInfo(900L, 2);
        processor.init();
        ChatInformation inGroup = message(2, 42L, 900L);
        // Its uid equals the group id, yet it is not received, showing group matching goes by
        // owner rather than uid.
        ChatInformation sameUidAsGroup = message(1, 900L, 0L);
        publish(1, inGroup, sameUidAsGroup);

        assertEquals(1, groupScreen.received.size());
        assertTrue(groupScreen.received.contains(inGroup));
    }

    /** While paused, the chat's messages wait; resuming hands over the received before the sent. */
    @Test
    public void aPausedChatGetsWhatArrivedWhenItResumes() {
        open(42L, 1);
        // Paused before publishing, so both batches are held rather than delivered.
        processor.pause();
        ChatInformation ack = message(1, 42L, 0L);
        ChatInformation incoming = message(1, 42L, 0L);

        publish(2, ack);
        publish(1, incoming);
        assertTrue(screen.received.isEmpty() && screen.sent.isEmpty());

        processor.resume();

        assertEquals(1, screen.received.size());
        assertEquals(1, screen.sent.size());
        // The sent batch was published first, yet resume hands over the received one before it.
        assertEquals("received", screen.order.get(0));
        assertEquals("sent", screen.order.get(1));
    }
}
