/*
 * Fakes the server's replies to a phone call create request, in the same shape as the conference
 * create mock. handleCreate picks a reply from the action field. Action 1 builds a create_pstn
 * code 200 answer and then a create_pstn_notify. The listed error actions build an answer carrying
 * only a code. Action 41 builds a code 467 answer listing the secondary member, and any other
 * value throws. The builders read the current call from CallHandler for type and id, so a call
 * must be current first.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.DelayedMessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MockProvider;
import com.baidu.hi.utils.MockServer;
import com.baidu.hi.voice.conference.BaseMessage;
import com.baidu.hi.voice.conference.CreateConferenceCommand;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.ContactInfoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Mocks the server answers and notifications for creating a phone (PSTN) call.
 */
public class MockPstnCreate extends DelayedMessageSender implements MockProvider {

    /**
     * Lazily created single instance; volatile so the double-checked getInstance publishes it
     * fully built.
     */
    private static volatile MockPstnCreate instance;

    /**
     * Chooses the reply in handleCreate and the code line in buildErrorAnswer.
     */
    private int action = 1;

    private final List<MockAction> actionList = new ArrayList<>();

    private MockPstnCreate() {
    }

    public static MockPstnCreate getInstance() {
        if (instance == null) {
            synchronized (MockPstnCreate.class) {
                if (instance == null) {
                    instance = new MockPstnCreate();
                }
            }
        }
        return instance;
    }

    @Override
    public void handleMock(MockAction mockAction) {

    }


    /**
     * Only action 1 sends two messages, answer first and notify second; every other handled action
     * sends one answer.
     */
    public void handleCreate(CreateConferenceCommand command) {
        String xml = null;
        switch (action) {
            case 1:
                xml = buildPstnAnswer(command);
                break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 42:
            case 43:
            case 44:
            case 45:
                xml = buildErrorAnswer(command);
                break;

            case 41:
                xml = buildMemberSetAnswer(command);
                break;

            default:
                break;
        }

        // Unhandled actions such as 2 leave xml null and throw here before anything is sent.
        if (xml == null) {
            throw new RuntimeException("mock create answer xml is null");
        }
        sendBytesDelayed(xml);

        if (action == 1) {
            sendBytesDelayed(buildPstnNotify(command));
        }
    }


    /**
     * Code 200 answer echoing command.seq, with no body. cid, relay_id, from, to and their types
     * are fixed values, and order_conf is fixed at 0 rather than copied from the command. type
     * comes from the current call and uid from the self member.
     */
    private String buildPstnAnswer(CreateConferenceCommand command) {
        ConferenceMember member = ContactInfoProvider.getInstance().getCurrentMember();
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();
        StringBuilder sb = new StringBuilder();
        sb.append("multimedia 1.0 A ").append(command.seq)
                .append("\r\n")
                .append("method:create_pstn")
                .append("\r\n")
                .append("cid:127622")
                .append("\r\n")
                .append("code:200")
                .append("\r\n")
                .append("from:+86 10 55500100")
                .append("\r\n")
                .append("from_type:0")
                .append("\r\n")
                .append("order_conf:0")
                .append("\r\n")
                .append("plat:android")
                .append("\r\n")
                .append("relay_id:72916")
                .append("\r\n")
                .append("to:+86 15500000000")
                .append("\r\n")
                .append("to_type:1")
                .append("\r\n")
                .append("type:").append(call.getConfType().value())
                .append("\r\n")
                .append("uid:").append(member.imid)
                .append("\r\n");
        return sb.toString();
    }

    /**
     * Notification naming the self member as inviter and only command.secondaryMember as member, at state 0.
     * Needs command.secondaryMember to be non-null.
     */
    private String buildPstnNotify(CreateConferenceCommand command) {
        ConferenceMember member = ContactInfoProvider.getInstance().getCurrentMember();
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();

        ConferenceMember peer = command.secondaryMember;
        StringBuilder sb = new StringBuilder();
        sb.append("<conference>\r\n");
        sb.append("    <inviter imid=\"").append(member.imid)
                .append("\" lid=\"").append(member.lid)
                .append("\" name=\"").append(member.nickname).append("\" />\r\n");
        sb.append("    <member_set>\r\n");
        sb.append("        <member imid=\"").append(peer.imid)
                .append("\" lid=\"").append(peer.lid)
                .append("\" name=\"").append(peer.nickname).append("\" state=\"0\" />\r\n");
        sb.append("    </member_set>\r\n");
        sb.append("</conference>");

        StringBuilder msgSb = new StringBuilder();
        // Marked N, with a new seq and base message id, and id taken from the current call. cid
        // and the from/to values repeat the ones in buildPstnAnswer, so changing them in one
        // builder means changing them in the other to keep the two matching.
        String notify = msgSb
                .append("multimedia 1.0 N ").append(NetManager.allocateSeqId())
                .append("\r\n")
                .append("method:create_pstn_notify")
                .append("\r\n")
                .append("uid:").append(member.imid)
                .append("\r\n")
                .append("type:").append(call.getConfType().value())
                .append("\r\n")
                .append("id:").append(call.getId())
                .append("\r\n")
                .append("cid:127622")
                .append("\r\n")
                .append("from:+86 10 55500100")
                .append("\r\n")
                .append("from_type:0")
                .append("\r\n")
                .append("to:+86 15500000000")
                .append("\r\n")
                .append("to_type:1")
                .append("\r\n")
                .append("ring:1")
                .append("\r\n")
                .append("plat:android")
                .append("\r\n")
                .append("s_basemsgid:").append(MockServer.nextId())
                .append("\r\n")
                .append("content-type:text")
                .append("\r\n")
                .append("content-length:").append(sb.length())
                .append("\r\n\r\n")
                .append(sb.toString())
                .toString();

        return notify;
    }


    /**
     * Same action-to-code chain as the conference create mock: for example, action 21 writes code
     * 400 and action 45 writes code 474. Only seq is read from the message. There is no body and
     * no CRLF after the id line.
     */
    private String buildErrorAnswer(BaseMessage message) {
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();
        StringBuilder sb = new StringBuilder();
        sb.append("multimedia 1.0 A ").append(message.seq).append("\r\n");
        sb.append("method:create").append("\r\n");
        // error code returned for each mocked error action
        if (action == 21) {
            sb.append("code:").append(400).append("\r\n");
        } else if (action == 22) {
            sb.append("code:").append(466).append("\r\n");
        } else if (action == 23) {
            sb.append("code:").append(475).append("\r\n");
        } else if (action == 24) {
            sb.append("code:").append(506).append("\r\n");
        } else if (action == 25) {
            sb.append("code:").append(525).append("\r\n");
        } else if (action == 26) {
            sb.append("code:").append(500).append("\r\n");
        } else if (action == 27) {
            sb.append("code:").append(888).append("\r\n");
        } else if (action == 42) {
            sb.append("code:").append(471).append("\r\n");
        } else if (action == 43) {
            sb.append("code:").append(472).append("\r\n");
        } else if (action == 44) {
            sb.append("code:").append(473).append("\r\n");
        } else if (action == 45) {
            sb.append("code:").append(474).append("\r\n");
        }

        sb.append("type:").append(call.getConfType().value()).append("\r\n");
        sb.append("id:").append(call.getId());
        return sb.toString();
    }


    /**
     * Code 467 answer listing a single member, command.secondaryMember, at state 1; that member
     * must be non-null. content-length is the body's character count.
     */
    private String buildMemberSetAnswer(CreateConferenceCommand command) {
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();
        StringBuilder sb = new StringBuilder();
        sb.append("<member_set>\r\n")
                .append("    <member imid=\"").append(command.secondaryMember.imid).append("\" state=\"1\" />\r\n")
                .append("</member_set>");

        StringBuilder answerSb = new StringBuilder();
        String answer = answerSb.append("multimedia 1.0 A ").append(command.seq)
                .append("\r\n")
                .append("method:create")
                .append("\r\n")
                .append("code:467")
                .append("\r\n")
                .append("type:").append(call.getConfType().value())
                .append("\r\n")
                .append("id:").append(call.getId())
                .append("\r\n")
                .append("content-type:text")
                .append("\r\n")
                .append("content-length:").append(sb.length())
                .append("\r\n\r\n")
                .append(sb.toString())
                .toString();

        return answer;
    }


    /**
     * Returns the list itself, not a copy, and nothing in this class adds entries to it.
     */
    @Override
    public List<MockAction> getMocks() {
        return actionList;
    }
}
