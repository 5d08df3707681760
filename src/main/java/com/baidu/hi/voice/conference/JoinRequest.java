/*
 * Builds a join request whose content is carried entirely in parameters. The constructor copies
 * call identity from ConferenceCall plus the media settings, then fillParams writes them in one
 * pass; buildBody returns null.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceCall;

public class JoinRequest extends BaseMessage {
    private final int confType;
    private final long id;
    private final int mediaType;
    private final long cid;
    private final int mediaDirection;
    private final int codecType;
    private final boolean keepAlive;
    private final String sessionId;
    public JoinRequest(int mediaType, int mediaDirection, int codecType, int confType, ConferenceCall callInfo, boolean poll) {
        super("join");
        this.mediaType = mediaType;
        this.mediaDirection = mediaDirection;
        this.codecType = codecType;
        this.confType = confType;
        id = callInfo.getId();
        cid = callInfo.getCid();
        keepAlive = poll;
        // The call's room key becomes the sid parameter.
        sessionId = callInfo.getRoomKey();
        // Must run after every field is assigned, since fillParams reads them.
        fillParams();
    }

    private void fillParams() {
        addParam("type", String.valueOf(confType));
        addParam("id", String.valueOf(id));
        addParam("cid", String.valueOf(cid));
        addParam("media_type", String.valueOf(mediaType));
        addParam("media_dire", String.valueOf(mediaDirection));
        addParam("codec_type", String.valueOf(codecType));
        // keepAlive is sent as "1" or "0", not as true/false.
        addParam("keepalive", keepAlive ? "1" : "0");
        addParam("sid", sessionId);
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getJoinCommand() {
        return getCommand() + ":" + "join";
    }

    /**
     * Yields the join command followed by "_notify".
     */
    public static String getJoinNotifyCommand() {
        return getJoinCommand() + "_" + "notify";
    }
}
