/*
 * Builds a security verification request carried entirely in headers: uid, lid, type, an optional
 * uid2 and, for add-friend verification, the friend uid. buildContent returns null rather than a
 * body.
 */
package com.baidu.hi.bean.command;

public class VerifyCommand extends ProtocolCommand {

    private final long uid;

    private final String verifyLid;

    private final long friendUid;

    private final long otherUid;

    public final VerifyCodeType verifyType;

    public VerifyCommand(VerifyCodeType verifyCodeType, long uid,
            String verifyLid, long friendUid, long otherUid) {
        super("security", "verify", "2.0");
        this.uid = uid;
        this.verifyLid = verifyLid;
        this.friendUid = friendUid;
        this.otherUid = otherUid;
        this.verifyType = verifyCodeType;

        // otherUid 0 means there is no second user, so the uid2 header is left out.
        if (otherUid != 0) {
            putHeader("uid2", String.valueOf(otherUid));
        }
        putParams();
    }

    private void putParams() {
        putHeader("uid", String.valueOf(uid));
        putHeader("lid", this.verifyLid);

        // Only VerifyCodeAddFriend sends the friend header; other types ignore friendUid.
        switch (this.verifyType) {
            case VerifyCodeAddFriend:
                putHeader("friend", String.valueOf(this.friendUid));
                break;
            default:
                break;
        }
        
        // The type header carries the enum's getValue() as text.
        putHeader("type", verifyType.getValue()+"");
    }

    @Override
    protected String buildContent() {
        return null;
    }

    @Override
    public String toString() {
        return "VerifyCommand [uid=" + uid + ", lid=" + verifyLid + ", friend="
                + friendUid + ", uid2=" + otherUid + ", type=" + verifyType
                + "]";
    }

    public static String getCommandName() {
        return "security:verify";
    }

}
