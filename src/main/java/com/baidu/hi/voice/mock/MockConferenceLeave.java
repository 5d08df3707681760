/*
 * Fakes leave traffic for a call in progress. sendLeave answers the client's own leave request
 * with a code 200 answer echoing its fields, then sends a leave_notify for the self member.
 * handleMock turns three registered action names into leave_notify messages from other members: a
 * peer hanging up in a two-party call, a member leaving a multi-party call, and a multi-party call
 * ending. peerMember links the last two: multi_hangup_by_peer stores the member it picks and
 * multi_call_over reuses it, so multi_call_over must come after a multi_hangup_by_peer or
 * buildMultiCallOverNotify dereferences a null peer.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.DelayedMessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MockProvider;
import com.baidu.hi.utils.MockServer;
import com.baidu.hi.voice.conference.LeaveRequest;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.ContactInfoProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Mocks the server answers and notifications for leaving a call.
 */
public class MockConferenceLeave extends DelayedMessageSender implements MockProvider {

    private static volatile MockConferenceLeave instance;

    /**
     * Set only by multi_hangup_by_peer and read by multi_call_over; keeps the last picked member
     * across calls until a later pick replaces it.
     */
    private ConferenceMember peerMember;

    private final List<MockAction> actionList = new ArrayList<>();

    public static MockConferenceLeave getInstance() {
        if (instance == null) {
            synchronized (MockConferenceLeave.class) {
                if (instance == null) {
                    instance = new MockConferenceLeave();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the three action names handleMock switches on, each carrying this provider.
     */
    private MockConferenceLeave() {
        MockAction twoMemberHangup = new MockAction();
        twoMemberHangup.setProvider(this);
        twoMemberHangup.setAction("double_hangup_by_peer");
        actionList.add(twoMemberHangup);

        MockAction multiMemberHangup = new MockAction();
        multiMemberHangup.setProvider(this);
        multiMemberHangup.setAction("multi_hangup_by_peer");
        actionList.add(multiMemberHangup);

        MockAction multiCallOver = new MockAction();
        multiCallOver.setProvider(this);
        multiCallOver.setAction("multi_call_over");
        actionList.add(multiCallOver);
    }

    @Override
    public void handleMock(MockAction mockAction) {
        // Stays empty for unknown names, and the isEmpty check below then sends nothing.
        String message = "";
        switch (mockAction.getAction()) {
            case "double_hangup_by_peer":
                message = buildPeerHangupNotify();
                break;

            case "multi_hangup_by_peer":
                // Takes the first member whose imid differs from the self member's. If no member
                // differs, the loop picks nothing and peerMember keeps its previous value.
                for (ConferenceMember member : CallHandler.getInstance().getCurrentCall().getMembers()) {
                    if (member.imid != ContactInfoProvider.getInstance().getCurrentMember().imid) {
                        peerMember = member;
                        break;
                    }
                }
                message = buildMultiHangupNotify(peerMember);
                break;

            case "multi_call_over":
                message = buildMultiCallOverNotify(peerMember);
                break;

            default:
                break;
        }

        if (!message.isEmpty()) {
            sendBytesDelayed(message);
        }
    }

    /**
     * Passes the answer to sendBytesDelayed before the notify.
     */
    public void sendLeave(final LeaveRequest leave) {

        String answer = buildLeaveAnswer(leave);
        sendBytesDelayed(answer);

        String notify = buildLeaveNotify(leave);
        sendBytesDelayed(notify);
    }


    /**
     * Echoes seq, type, id, cid and reason from the request so the answer matches it; plat and
     * keepalive are fixed. There is no body, so no content-length.
     */
    private String buildLeaveAnswer(LeaveRequest leave) {
        StringBuilder answerSb = new StringBuilder();
        String answer = answerSb
                .append("multimedia 1.0 A ").append(leave.seq)
                .append("\r\n")
                .append("method:leave")
                .append("\r\n")
                .append("code:200")
                .append("\r\n")
                .append("type:").append(leave.type)
                .append("\r\n")
                .append("id:").append(leave.id)
                .append("\r\n")
                .append("cid:").append(leave.cid)
                .append("\r\n")
                .append("reason:").append(leave.reason)
                .append("\r\n")
                .append("plat:android")
                .append("\r\n")
                .append("keepalive:0")
                .append("\r\n")
                .toString();
        return answer;
    }

    /**
     * Announces the self member's departure with a new seq and base message id. alive_num is fixed
     * at 1 whatever the call size.
     */
    private String buildLeaveNotify(LeaveRequest leave) {
        ConferenceMember member = ContactInfoProvider.getInstance().getCurrentMember();
        StringBuilder notifySb = new StringBuilder();
        String notify = notifySb.append("multimedia 1.0 N ").append(NetManager.allocateSeqId())
                .append("\r\n")
                .append("method:leave_notify")
                .append("\r\n")
                .append("uid:").append(member.imid)
                .append("\r\n")
                .append("s_basemsgid:").append(MockServer.nextId())
                .append("\r\n")
                .append("type:").append(leave.type)
                .append("\r\n")
                .append("id:").append(leave.id)
                .append("\r\n")
                .append("cid:").append(leave.cid)
                .append("\r\n")
                .append("alive_num:1")
                .append("\r\n")
                .append("reason:").append(leave.reason)
                .append("\r\n")
                .append("plat:android")
                .append("\r\n")
                .append("keepalive:0")
                .append("\r\n")
                .toString();
        return notify;
    }

    /**
     * Reports the current call's peer leaving, using getPeerMember(), which fits a two-party call.
     * type, id and cid all come from the current call.
     */
    private String buildPeerHangupNotify() {
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();
        StringBuilder notifySb = new StringBuilder();
        String notify = notifySb.append("multimedia 1.0 N ").append(NetManager.allocateSeqId())
                .append("\r\n")
                .append("method:leave_notify")
                .append("\r\n")
                .append("uid:").append(call.getPeerMember().imid)
                .append("\r\n")
                .append("s_basemsgid:").append(MockServer.nextId())
                .append("\r\n")
                .append("type:").append(call.getConfType().value())
                .append("\r\n")
                .append("id:").append(call.getId())
                .append("\r\n")
                .append("cid:").append(call.getCid())
                .append("\r\n")
                .append("alive_num:1")
                .append("\r\n")
                .append("reason:1")
                .append("\r\n")
                .append("plat:mac")
                .append("\r\n")
                .append("keepalive:0")
                .append("\r\n")
                .toString();
        return notify;
    }

    /**
     * Same headers as buildPeerHangupNotify, except that uid names the given peer; a null peer
     * throws NullPointerException.
     */
    private String buildMultiHangupNotify(ConferenceMember peer) {
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();
        StringBuilder notifySb = new StringBuilder();
        String notify = notifySb.append("multimedia 1.0 N ").append(NetManager.allocateSeqId())
                .append("\r\n")
                .append("method:leave_notify")
                .append("\r\n")
                .append("uid:").append(peer.imid)
                .append("\r\n")
                .append("s_basemsgid:").append(MockServer.nextId())
                .append("\r\n")
                .append("type:").append(call.getConfType().value())
                .append("\r\n")
                .append("id:").append(call.getId())
                .append("\r\n")
                .append("cid:").append(call.getCid())
                .append("\r\n")
                .append("alive_num:1")
                .append("\r\n")
                .append("reason:1")
                .append("\r\n")
                .append("plat:mac")
                .append("\r\n")
                .append("keepalive:0")
                .append("\r\n")
                .toString();
        return notify;
    }

    private String buildMultiCallOverNotify(ConferenceMember peer) {
        // HashSet has no defined iteration order, so the "last" entry is whichever one the hash
        // order ends on; with a single call in the set it is that call. An empty set leaves conf
        // null and throws.
        HashSet<ConferenceInfo> confSet = CallHandler.getInstance().getCallInteractor().getInCallTopics();
        // uses the last conference of the set
        ConferenceInfo conf = null;
        for (ConferenceInfo item : confSet) {
            conf = item;
        }
        if (conf == null) {
            throw new RuntimeException("conf is null");
        }

        StringBuilder notifySb = new StringBuilder();
        // type and alive_num are both fixed at 0, and id and cid come from the chosen conference
        // instead of the current call.
        String notify = notifySb.append("multimedia 1.0 N ").append(NetManager.allocateSeqId())
                .append("\r\n")
                .append("method:leave_notify")
                .append("\r\n")
                .append("uid:").append(peer.imid)
                .append("\r\n")
                .append("s_basemsgid:").append(MockServer.nextId())
                .append("\r\n")
                .append("type:0")
                .append("\r\n")
                .append("id:").append(conf.id)
                .append("\r\n")
                .append("cid:").append(conf.cid)
                .append("\r\n")
                .append("alive_num:0")
                .append("\r\n")
                .append("reason:1")
                .append("\r\n")
                .append("plat:mac")
                .append("\r\n")
                .append("keepalive:0")
                .append("\r\n")
                .toString();
        return notify;
    }


    @Override
    public List<MockAction> getMocks() {
        return actionList;
    }
}
