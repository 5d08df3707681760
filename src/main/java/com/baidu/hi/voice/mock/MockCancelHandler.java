/*
 * Mock provider that fakes the server side of cancelling a call. answerCreateCall answers a
 * CancelRequest with a 200 reply that echoes its seq, then queues a cancel_notify, both through
 * DelayedMessageSender. handleMock sends just the notify for the registered cancel_call action.
 * Both builders read the current call from CallHandler, so a call must exist when they run.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.DelayedMessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MockProvider;
import com.baidu.hi.utils.MockServer;
import com.baidu.hi.voice.conference.CancelRequest;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.ContactInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class MockCancelHandler extends DelayedMessageSender implements MockProvider{
    private static volatile MockCancelHandler instance;
    private final List<MockAction> handlers = new ArrayList<>();
    /**
     * Selects the reply scenario; only 1 is handled, and it sends the answer followed by the
     * notify.
     */
    private int action = 1;

    public static MockCancelHandler getInstance() {
        if (instance == null) {
            synchronized (MockCancelHandler.class) {
                if (instance == null) {
                    instance = new MockCancelHandler();
                }
            }
        }
        return instance;
    }

    private MockCancelHandler() {
        MockAction action = new MockAction();
        action.setProvider(this);
        action.setAction("cancel_call");
        handlers.add(action);
    }

    public void answerCreateCall(CancelRequest cmd){
        String reply = null;
        switch (action){
            case 1:
                reply = buildCancelAnswerXml(cmd);
                break;
            default:
                break;
        }

        // Any action other than 1 leaves reply null, so this throws instead of sending anything.
        if(reply == null){
            throw new RuntimeException("mock create answer xml is null");
        }

        sendBytesDelayed(reply);

        if(action == 1) {
            // 200通知
            sendBytesDelayed(buildCancelNotifyXml());
        }
    }

    private String buildCancelAnswerXml(CancelRequest cmd){
        ConferenceMember local = ContactInfoProvider.getInstance().getCurrentMember();
        ConferenceCall entity = CallHandler.getInstance().getCurrentCall();
        ConferenceMember remote;

        // In a double conference the peer is the call's current member, otherwise its remote
        // member. Its plat goes into the answer, while uid is the local user's imid.
        if (entity.isDoubleConf()) {
            remote = entity.getCurrentMember();
        } else {
            remote = entity.getRemoteMember();
        }

        // A missing peer aborts with a RuntimeException rather than emitting an answer without
        // plat.
        if(remote == null) {
            throw new RuntimeException("prepareCancelAnswerXml200-> caller is null");
        }

        StringBuilder bizHead = new StringBuilder();
        bizHead.append("multimedia 1.0 A ")
                .append(cmd.seq)
                .append("\r\n")
                .append("method:cancel\r\n")
                .append("code:200\r\n")
                .append("cid:").append(entity.getCid()).append("\r\n")
                .append("type:").append(entity.getConfType().value()).append("\r\n")
                .append("plat:").append(remote.plat).append("\r\n")
                .append("uid:").append(local.imid).append("\r\n");

        return bizHead.toString();

    }

    private String buildCancelNotifyXml(){
        ConferenceCall entity=CallHandler.getInstance().getCurrentCall();
        long source;
        ConferenceMember local;
        // A null peer member here ends in a NullPointerException when its imid is read.
        if (entity.isDoubleConf()) {
            source =  entity.getCurrentMember().imid;
            local = entity.getCurrentMember();
        } else {
            source = entity.getRemoteMember().imid;
            local = entity.getRemoteMember();
        }

        StringBuilder bizHead = new StringBuilder();
        // Unlike the answer, uid and plat both come from the peer picked by the branch above. The
        // seq is freshly allocated from NetManager, and s_basemsgid comes from
        // MockServer.nextId().
        bizHead.append("multimedia 1.0 N ")
                .append(NetManager.allocateSeqId())
                .append("\r\n")
                .append("method:cancel_notify\r\n")
                .append("uid:")
                .append(source)
                .append("\r\n")
                .append("s_basemsgid:")
                .append(MockServer.nextId())
                .append("\r\n")
                .append("type:").append(entity.getConfType().value()).append("\r\n")
                .append("cid:").append(entity.getCid()).append("\r\n")
                .append("id:").append(entity.getId()).append("\r\n")
                .append("plat:").append(local.plat).append("\r\n");

        return bizHead.toString();

    }

    @Override
    public void handleMock(MockAction cmd) {
        String call = "";
        if (cmd.getAction().equals("cancel_call")) {
            call = buildCancelNotifyXml();
        }
        // call stays empty for other action names, so only cancel_call sends; the built notify is
        // never empty.
        if (!call.isEmpty()) {
            sendBytesDelayed(call);
        }
    }

    @Override
    public List<MockAction> getMocks() {
        // Returns the live list, not a copy.
        return handlers;
    }
}
