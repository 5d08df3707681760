/*
 * Builds the transfer command, sending the box, conference and target ids as parameters and the
 * check code in an XML body.
 */
package com.baidu.hi.voice.conference;

public class TransferCommand extends BaseMessage {
    private final long cid;
    private final long tid;
    private final long boxId;
    private final String checkCode;

    public TransferCommand(final long boxId, final long cid, final long tid, final String checkCode) {
        super("transfer");

        this.boxId = boxId;
        this.cid = cid;
        this.tid = tid;
        this.checkCode = checkCode;
        init();
    }

    private void init() {
        addParam("boxid", String.valueOf(boxId));
        addParam("cid", String.valueOf(cid));
        addParam("tid", String.valueOf(tid));
    }

    @Override
    protected String buildBody() {
        // For check code abc, the body is <transfer_info><info code="abc" /></transfer_info>, with
        // the code placed in the code attribute.
        return "<transfer_info><info code=\"" + checkCode + "\" /></transfer_info>";
    }

    public static String getFullCommand() {
        return getCommand() + ":transfer";
    }
}
