/*
 * Builds the cancel request. Conference type, own imid, conference id, reason and session id all
 * go out as parameters, and there is no XML body. The static helpers give the request command and
 * the matching notify command.
 */
package com.baidu.hi.voice.conference;

/**
 * 取消请求的协议类.
 */
public class CancelRequest extends BaseMessage {
    private final int type;

    private final long id;

    private final long cid;

    private final int reason;

    private final String sessionId;

    public CancelRequest(final int conferenceType,
                         final long selfImid,
                         final long conferenceId,
                         final String sid,
                         final int reason) {
        super("cancel");
        type = conferenceType;
        id = selfImid;
        cid = conferenceId;
        this.reason = reason;
        sessionId = sid;
        // addParams runs last so every field is already assigned when it is read.
        addParams();
    }

    private void addParams() {
        addParam("type", String.valueOf(type));
        addParam("id", String.valueOf(id));
        addParam("cid", String.valueOf(cid));
        addParam("reason", String.valueOf(reason));
        // String.valueOf on a null String reference resolves to the Object overload and sends the
        // text "null". AddMemberRequest instead passes sid through unchanged.
        addParam("sid", String.valueOf(sessionId));
    }

    @Override
    protected String buildBody() {
        // A null body means the request is made up of its parameters only.
        return null;
    }

    public static String getRequestCommand() {
        return getCommand() + ":" + "cancel";
    }

    public static String getNotifyCommand() {
        // This is the request command plus "_notify", for example ":cancel" becomes
        // ":cancel_notify".
        return getRequestCommand() + "_notify";
    }
}
