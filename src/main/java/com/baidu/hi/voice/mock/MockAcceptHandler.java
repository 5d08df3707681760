/*
 * Mock provider that answers added-member events with an accept message. The constructor registers
 * one action named accept_by_added_member. When that action is handed back to handleMock, it
 * builds the reply and queues it through DelayedMessageSender.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.utils.DelayedMessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MockProvider;
import com.baidu.hi.voice.conference.AddMemberRequest;

import java.util.ArrayList;
import java.util.List;

public class MockAcceptHandler extends DelayedMessageSender implements MockProvider {
    private static volatile MockAcceptHandler instance;
    private final List<MockAction> handlers = new ArrayList<>();

    /**
     * Double-checked lazy creation; the field is volatile so other threads see a fully built
     * instance.
     */
    public static MockAcceptHandler getInstance() {
        if (instance == null) {
            synchronized (MockJoinResponder.class) {
                if (instance == null) {
                    instance = new MockAcceptHandler();
                }
            }
        }
        return instance;
    }

    private MockAcceptHandler() {
        MockAction action = new MockAction();
        action.setProvider(this);
        action.setAction("accept_by_added_member");
        handlers.add(action);
    }

    public void onAddedMember(AddMemberRequest addMember) {
    }

    private String buildAcceptXml() {
        return null;
    }

    @Override
    public void handleMock(MockAction cmd) {
        String call = "";
        if (cmd.getAction().equals("accept_by_added_member")) {
            call = buildAcceptXml();
        }
        // Nothing is sent when the built text is null or empty; this includes any other action
        // name, since call then stays empty.
        if (call != null && !call.isEmpty()) {
            sendBytesDelayed(call);
        }
    }

    @Override
    public List<MockAction> getMocks() {
        return handlers;
    }
}
