/*
 * Builds the outgoing reject command. It always sends type, id, cid, reason and sid as parameters,
 * and the class also names the full reject command and its notify variant.
 */
package com.baidu.hi.voice.conference;

public class RejectCommand extends BaseMessage {
    public final int type;

    private final long id;

    public final long cid;

    private final int reason;

    private final String sid;

    public RejectCommand(final int type,
                         final long id,
                         final long cid,
                         final int reason,
                         final String sid) {
        super("reject");

        this.type = type;
        this.id = id;
        this.cid = cid;
        this.reason = reason;
        this.sid = sid;

        init();
    }

    private void init() {
        addParam("type", String.valueOf(type));
        addParam("id", String.valueOf(id));
        addParam("cid", String.valueOf(cid));
        addParam("reason", String.valueOf(reason));
        // sid is passed as it is, while the numeric values are turned into text with
        // String.valueOf.
        addParam("sid", sid);
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getFullCommand() {
        return getCommand() + ":reject";
    }

    public static String getNotifyCommand() {
        return getFullCommand() + "_notify";
    }
}
