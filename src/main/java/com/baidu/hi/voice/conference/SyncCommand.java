package com.baidu.hi.voice.conference;

/**
 * The "get_member" command: asks for the members of a conference, sending the timestamp of the
 * list the client holds, so that the reply tells whether the list changed.
 */
public class SyncCommand extends BaseMessage {

    public final int confType;

    public final long id;

    public final long cid;

    public final long timestamp;

    public SyncCommand(int scene, long id, long cid, String sid, int confType, int muteFlag, long timestamp) {
        super("get_member");
        this.confType = confType;
        this.id = id;
        this.cid = cid;
        this.timestamp = timestamp;
        addParam("scene", String.valueOf(scene));
        addParam("type", String.valueOf(confType));
        addParam("id", String.valueOf(id));
        addParam("cid", String.valueOf(cid));
        addParam("sid", sid);
        addParam("mute", String.valueOf(muteFlag));
        addParam("timestamp", String.valueOf(timestamp));
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getCommandName() {
        return getCommand() + ":get_member";
    }
}
