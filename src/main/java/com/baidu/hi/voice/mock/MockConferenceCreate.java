/*
 * Fakes the server's replies to a conference create request so the voice client can run without a
 * network. sendAnswer picks a reply shape from the action field, builds the answer text with one
 * of the private builders, and hands it to the inherited sendBytesDelayed. For actions 1, 4, 2 and
 * 5 it then builds and sends a create_notify as well. Every builder reads the current call from
 * CallHandler for its type header, and several also read the self member from ContactInfoProvider,
 * so a call must be current before sendAnswer runs. Each message is a block of name:value header
 * lines ending in CRLF; messages with a body add a blank line and an XML body.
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
 * Mocks the server answers and notifications for creating a conference.
 */
public class MockConferenceCreate extends DelayedMessageSender implements MockProvider {

    /**
     * Single shared instance, created lazily by getInstance; volatile so a thread that sees it
     * non-null also sees the constructor's completed writes.
     */
    private static volatile MockConferenceCreate instance;

    /**
     * Selects the reply variant in sendAnswer and the member layout inside the builders. Any value
     * outside the cases listed in sendAnswer makes sendAnswer throw.
     */
    private int action = 1;

    /**
     * Returned by getMocks; nothing in this class adds entries to it.
     */
    private final List<MockAction> actionList = new ArrayList<>();

    private MockConferenceCreate() {
    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static MockConferenceCreate getInstance() {
        if (instance == null) {
            synchronized (MockConferenceCreate.class) {
                if (instance == null) {
                    instance = new MockConferenceCreate();
                }
            }
        }
        return instance;
    }

    @Override
    public void handleMock(MockAction mockAction) {

    }


    /**
     * Passes the answer to sendBytesDelayed before any notify. For example, action 2 gives the
     * code 281 answer from buildMemberSetXml, then the create_notify from buildInviteNotifyAlt
     * with the peer at state 3; action 23 gives only the code 475 error answer.
     */
    public void sendAnswer(CreateConferenceCommand command) {
        String xml = null;
        switch (action) {
            case 1:
            case 4:
                xml = buildSimpleAnswer(command);
                break;

            case 2:
            case 5:
                xml = buildMemberSetXml(command);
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
            case 61:
                xml = buildMemberSetAnswer(command);
                break;

            default:
                break;
        }

        // Any action without a case reaches this point with xml null, and the exception means
        // nothing is sent for it.
        if (xml == null) {
            throw new RuntimeException("mock create answer xml is null");
        }
        sendBytesDelayed(xml);

        // Only the success variants 1, 4, 2 and 5 follow up with a notify; error answers and the
        // code 467 answer are sent alone.
        if (action == 1 || action == 4) {
            sendBytesDelayed(buildInviteNotify(command));
        }

        if (action == 2 || action == 5) {
            sendBytesDelayed(buildInviteNotifyAlt(command));
        }
    }


    /**
     * Code 200 answer with no body, so it has no content-length and ends at the last header's
     * CRLF. seq is echoed from the command so the reply pairs with the request, and order_conf and
     * id are copied from it too. cid and relay_id are fixed, and uid is the self member's imid.
     */
    private String buildSimpleAnswer(CreateConferenceCommand command) {
        ConferenceMember member = ContactInfoProvider.getInstance().getCurrentMember();
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();
        StringBuilder sb = new StringBuilder();
        sb.append("multimedia 1.0 A ").append(command.seq)
                .append("\r\n")
                .append("method:create")
                .append("\r\n")
                .append("code:200")
                .append("\r\n")
                .append("cid:123")
                .append("\r\n")
                .append("type:").append(call.getConfType().value())
                .append("\r\n")
                .append("relay_id:12345")
                .append("\r\n")
                .append("order_conf:").append(command.orderConf)
                .append("\r\n")
                .append("id:").append(command.id)
                .append("\r\n")
                .append("uid:").append(member.imid)
                .append("\r\n")
                .append("plat:android")
                .append("\r\n");
        return sb.toString();
    }

    /**
     * Code 281 answer whose body is a member_set. Action 2 lists only the peer with state 3. Any
     * other action lists command.memberList, and an empty list gives an empty member_set.
     */
    private String buildMemberSetXml(CreateConferenceCommand command) {
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();
        StringBuilder sb = new StringBuilder();
        sb.append("<member_set>\r\n");
        if (action == 2) {
            sb.append("    <member imid=\"").append(command.secondaryMember.imid).append("\" state=\"3\" />\r\n");
        } else {
            List<ConferenceMember> memberList = command.memberList;
            // The first entry gets state 1 and every later one state 0; for members A, B, C the
            // body lists A with 1, then B and C with 0.
            for (int i = 0; i < memberList.size(); i++) {
                if (i == 0) {
                    sb.append("    <member imid=\"").append(memberList.get(i).imid)
                            .append("\" state=\"1\" />\r\n");
                } else {
                    sb.append("    <member imid=\"").append(memberList.get(i).imid)
                            .append("\" state=\"0\" />\r\n");
                }
            }
        }
        sb.append("</member_set>");

        StringBuilder answerSb = new StringBuilder();
        // content-length is the body's character count from sb.length(). For an empty list the
        // body is "<member_set>", CRLF and "</member_set>", so 12 + 2 + 13 = 27. The CRLF pair
        // after it leaves the blank line that separates headers from body.
        String answer = answerSb.append("multimedia 1.0 A ").append(command.seq)
                .append("\r\n")
                .append("method:create")
                .append("\r\n")
                .append("code:281")
                .append("\r\n")
                .append("type:").append(call.getConfType().value())
                .append("\r\n")
                .append("cid:123")
                .append("\r\n")
                .append("relay_id:12345")
                .append("\r\n")
                .append("order_conf:").append(command.orderConf)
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
     * create_notify announcing the call, taking a fresh seq from NetManager.allocateSeqId() and a fresh
     * base message id on every call. The inviter is always the self member, and every listed
     * member has state 0.
     */
    private String buildInviteNotify(CreateConferenceCommand command) {
        // Inviter is the self member, and the uid header below repeats its imid.
        ConferenceMember member = ContactInfoProvider.getInstance().getCurrentMember();
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();

        StringBuilder sb = new StringBuilder();
        sb.append("<conference>\r\n");
        sb.append("    <inviter imid=\"").append(member.imid)
                .append("\" lid=\"").append(member.lid)
                .append("\" name=\"").append(member.nickname).append("\" />\r\n");
        sb.append("    <member_set>\r\n");
        // Action 1 lists just command.secondaryMember. Action 4, the only other caller, lists every entry of
        // command.memberList.
        if (action == 1) {
            ConferenceMember peer = command.secondaryMember;
            sb.append("        <member imid=\"").append(peer.imid)
                    .append("\" lid=\"").append(peer.lid)
                    .append("\" name=\"").append(peer.nickname).append("\" state=\"0\" />\r\n");
        } else {
            List<ConferenceMember> memberList = command.memberList;
            for (ConferenceMember memberItem : memberList) {
                sb.append("        <member imid=\"").append(memberItem.imid)
                        .append("\" lid=\"").append(memberItem.lid)
                        .append("\" name=\"").append(memberItem.nickname).append("\" state=\"0\" />\r\n");
            }
        }
        sb.append("    </member_set>\r\n");
        sb.append("</conference>");

        StringBuilder msgSb = new StringBuilder();
        // Answers echo command.seq, but this message is marked N and does not. id comes from the
        // current call, not from the command, and cid 123 matches the one in buildSimpleAnswer, so
        // keep the two equal when editing either. content-length counts only the conference body.
        String notify = msgSb
                .append("multimedia 1.0 N ").append(NetManager.allocateSeqId())
                .append("\r\n")
                .append("method:create_notify")
                .append("\r\n")
                .append("uid:").append(member.imid)
                .append("\r\n")
                .append("type:").append(call.getConfType().value())
                .append("\r\n")
                .append("id:").append(call.getId())
                .append("\r\n")
                .append("cid:123")
                .append("\r\n")
                .append("ring:1")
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
     * Builds the create_notify sent after the code 281 answer. Its headers match
     * buildInviteNotify, including a fresh seq and base message id; only the member set differs.
     */
    private String buildInviteNotifyAlt(CreateConferenceCommand command) {
        ConferenceMember member = ContactInfoProvider.getInstance().getCurrentMember();
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();

        StringBuilder sb = new StringBuilder();
        sb.append("<conference>\r\n");
        sb.append("    <inviter imid=\"").append(member.imid)
                .append("\" lid=\"").append(member.lid)
                .append("\" name=\"").append(member.nickname).append("\" />\r\n");
        sb.append("    <member_set>\r\n");
        // Action 2 lists only the peer with state 3. Action 5 lists command.memberList with the first
        // at state 1 and the rest at 0.
        if (action == 2) {
            ConferenceMember peer = command.secondaryMember;
            sb.append("        <member imid=\"").append(peer.imid)
                    .append("\" lid=\"").append(peer.lid)
                    .append("\" name=\"").append(peer.nickname).append("\" state=\"3\" />\r\n");
        } else {
            List<ConferenceMember> memberList = command.memberList;
            // Members in this branch carry only imid and state, with no lid or name, the same
            // layout buildMemberSetXml uses; for A, B, C the list is A at 1, then B and C at 0.
            for (int i = 0; i < memberList.size(); i++) {
                if (i == 0) {
                    sb.append("    <member imid=\"").append(memberList.get(i).imid)
                            .append("\" state=\"1\" />\r\n");
                } else {
                    sb.append("    <member imid=\"").append(memberList.get(i).imid)
                            .append("\" state=\"0\" />\r\n");
                }
            }
        }

        sb.append("    </member_set>\r\n");
        sb.append("</conference>");

        StringBuilder msgSb = new StringBuilder();
        String notify = msgSb.append("multimedia 1.0 N ").append(NetManager.allocateSeqId())
                .append("\r\n")
                .append("method:create_notify")
                .append("\r\n")
                .append("uid:").append(member.imid)
                .append("\r\n")
                .append("type:").append(call.getConfType().value())
                .append("\r\n")
                .append("id:").append(call.getId())
                .append("\r\n")
                .append("cid:123")
                .append("\r\n")
                .append("ring:1")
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
     * Error answer for the actions listed in sendAnswer; only seq is read from the message. It has
     * no body and no CRLF after the id line. If action matches no branch, no code line is written
     * at all.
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

        // type and id come from the current call, not from the request.
        sb.append("type:").append(call.getConfType().value()).append("\r\n");
        sb.append("id:").append(call.getId());
        return sb.toString();
    }


    /**
     * Code 467 answer whose member set marks each listed member with state 1. The cast to
     * CreateConferenceCommand throws ClassCastException for any other BaseMessage.
     */
    private String buildMemberSetAnswer(BaseMessage message) {
        ConferenceCall call = CallHandler.getInstance().getCurrentCall();
        StringBuilder sb = new StringBuilder();
        sb.append("<member_set>\r\n");
        CreateConferenceCommand command = (CreateConferenceCommand) message;
        // type 1 lists only command.secondaryMember. Every other type lists all of command.memberList.
        if (command.type == 1) {
            ConferenceMember memberItem = command.secondaryMember;
            sb.append("    <member imid=\"").append(memberItem.imid).append("\" state=\"1\" />\r\n");
        } else {
            List<ConferenceMember> memberList = command.memberList;
            for (ConferenceMember memberItem : memberList) {
                sb.append("    <member imid=\"").append(memberItem.imid).append("\" state=\"1\" />\r\n");
            }
        }
        sb.append("</member_set>");

        StringBuilder answerSb = new StringBuilder();
        String answer = answerSb.append("multimedia 1.0 A ").append(message.seq)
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
     * Returns the list itself, not a copy, so changes made by a caller are seen here.
     */
    @Override
    public List<MockAction> getMocks() {
        return actionList;
    }
}
