/*
 * Builds the outgoing "status" conference command, which carries cid and sid plus optional status
 * and ability values, and supplies the full and notify command names built on the base command
 * prefix.
 */
package com.baidu.hi.voice.conference;

public class AbilityCommand extends BaseMessage {
    public final int ability;
    private final long cid;
    private final String sid;
    private final int status;

    public AbilityCommand(final long cid,final String sid, final int status, final int ability) {
        super("status");

        this.cid = cid;
        this.status = status;
        this.sid = sid;
        this.ability = ability;

        init();
    }

    private void init() {
    	addParam("cid", String.valueOf(cid));

    	// A value of -1 for status or ability leaves that parameter out; for example, status -1
    	// and ability 3 sends cid, sid and ability only.
    	if (status != -1) {
	        	addParam("status", String.valueOf(this.status));
    	}

    	// String.valueOf turns a null sid into the text "null".
    	addParam("sid", String.valueOf(this.sid));

    	if (ability != -1) {
        	addParam("ability", String.valueOf(this.ability));
        }
    }

    @Override
    protected String buildBody() {
    	return null;
    }

    public static String getFullCommand() {
        return getCommand() + ":status";
    }

    public static String getNotifyCommand() {
        return getFullCommand() + "_notify";
    }
}
