/*
 * Fakes incoming call notifications. handleMock logs the action name, maps it to a builder, and
 * sends any non-empty result with sendBytesDelayed. The double and multi builders both go through
 * buildIncomingNotify, which makes a create_notify naming the member found for uid as inviter.
 * With forSelf true it gives a type 1 call whose id and only listed member are the self member.
 * With false it gives a type 0 call with id topicId, listing the group members of topicId.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.DelayedMessageSender;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MockProvider;
import com.baidu.hi.utils.MockServer;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.ContactInfoProvider;

import java.util.ArrayList;
import java.util.List;

/*
 * Mocks incoming call notifications.
 */
public class MockIncomingCall extends DelayedMessageSender implements MockProvider {
    /**
     * Lazily created single instance; volatile so the double-checked getInstance publishes it
     * fully built.
     */
    private static volatile MockIncomingCall instance;

    private final List<MockAction> actionList = new ArrayList<>();

    public static MockIncomingCall getInstance() {
        if (instance == null) {
            synchronized (MockIncomingCall.class) {
                if (instance == null) {
                    instance = new MockIncomingCall();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the three action names handleMock switches on, each carrying this provider.
     */
    private MockIncomingCall() {
        MockAction acceptClick = new MockAction();
        acceptClick.setProvider(this);
        acceptClick.setAction("double_incoming_call");
        actionList.add(acceptClick);

        MockAction refuseClick = new MockAction();
        refuseClick.setProvider(this);
        refuseClick.setAction("multi_incoming_call");
        actionList.add(refuseClick);

        MockAction refuseClick2 = new MockAction();
        refuseClick2.setProvider(this);
        refuseClick2.setAction("add_member_incoming_call");
        actionList.add(refuseClick2);

    }

    @Override
    public void handleMock(MockAction mockAction) {
        LogUtil.d("MockIncoming", "action: " + mockAction.getAction());
        String message = "";
        switch (mockAction.getAction()) {
            case "double_incoming_call":
                message = buildDoubleIncomingCall();
                break;
            case "multi_incoming_call":
                message = buildMultiIncomingCall();
                break;
            case "add_member_incoming_call":
                message = buildAddMemberIncomingCall();
                break;
            default:
                break;
        }

        if (!message.isEmpty()) {
            sendBytesDelayed(message);
        }
    }

    private String buildIncomingNotify(boolean forSelf) {

        // A null lookup throws here rather than building a notify without an inviter.
        ConferenceMember member = ContactInfoProvider.getInstance().findMember(uid);
        if (member == null) {
            throw new RuntimeException("get conference member error by uid: " + uid);
        }
        ConferenceMember selfMember = ContactInfoProvider.getInstance().getCurrentMember();
        StringBuilder sb = new StringBuilder();
        sb.append("<conference>\r\n");
        sb.append("    <inviter imid=\"").append(member.imid).append("\" ")
          .append("lid=\"").append(member.lid).append("\" ")
          .append("name=\"").append(member.nickname).append("\" />\r\n");
        sb.append("    <member_set>\r\n");

        if (forSelf) {
            sb.append("        <member imid=\"").append(selfMember.imid).append("\" ")
                    .append("lid=\"").append(selfMember.lid).append("\" ")
                    .append("name=\"").append(selfMember.nickname).append("\" state=\"0\" />\r\n");
        } else {
            // Lists whatever getGroupMembers returns, each at state 0.
            for (ConferenceMember memberItem : ContactInfoProvider.getInstance().getGroupMembers(topicId)) {
                sb.append("        <member imid=\"").append(memberItem.imid).append("\" ")
                        .append("lid=\"").append(memberItem.lid).append("\" ")
                        .append("name=\"").append(memberItem.nickname).append("\" state=\"0\" />\r\n");
            }
        }

        sb.append("    </member_set>\r\n");
        sb.append("</conference>");

        StringBuilder msgSb = new StringBuilder();
        // The uid header is the inviter's imid, and seq and s_basemsgid are new for each notify.
        msgSb.append("multimedia 1.0 N ").append(NetManager.allocateSeqId()).append("\r\n")
                .append("method:create_notify").append("\r\n")
                .append("uid:").append(member.imid).append("\r\n")
                .append("s_basemsgid:").append(MockServer.nextId()).append("\r\n");
        if (forSelf) {
            msgSb.append("type:1").append("\r\n")
                    .append("id:").append(selfMember.imid).append("\r\n");
        } else {
            msgSb.append("type:0").append("\r\n")
                    .append("id:").append(topicId).append("\r\n");
        }

        // content-length is the body's character count, read from sb after the body is complete.
        msgSb.append("cid:12345").append("\r\n")
                .append("ring:1").append("\r\n")
                .append("plat:mac").append("\r\n")
                .append("content-type:text").append("\r\n")
                .append("content-length:").append(sb.length()).append("\r\n\r\n")
                .append(sb.toString());

        return msgSb.toString();
    }

    private String buildDoubleIncomingCall() {
        return buildIncomingNotify(true);
    }

    private String buildMultiIncomingCall() {
        return buildIncomingNotify(false);
    }

    private String buildAddMemberIncomingCall() {
        return " ";
    }

    @Override
    public List<MockAction> getMocks() {
        return actionList;
    }

    /**
     * Read by buildIncomingNotify: uid selects the inviter, and topicId selects the group and
     * gives the type 0 id.
     */
    private long uid;
    private long topicId;


}
