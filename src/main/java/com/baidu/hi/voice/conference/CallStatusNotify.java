/*
 * Reads a call status notification from an already parsed BaseResponse into public fields. It
 * normalizes plat and scene, and reads the two display strings only for the pstn platform.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.bean.response.BaseResponse;

public class CallStatusNotify extends BaseResponse {

    private final long baseMsgId;

    public final long uid;

    public String plat;

    public final int aliveNum;

    public final long id;

    public final long cid;

    public final int confType;

    public final String sessionId;

    public final int reason;

    public final boolean keepAlive;

    public String scene;

    public String cnDis;

    public String enDis;

    public CallStatusNotify(BaseResponse response) {
        super(response);
        xml = response.getXml();
        baseMsgId = response.getLong("s_basemsgid");
        uid = response.getLong("uid");
        confType = response.getInt("type");
        id = response.getLong("id");
        cid = response.getLong("cid");
        aliveNum = response.getInt("alive_num");
        plat = response.getString("plat");


        scene = response.getString("scene");
        // Only an empty plat becomes "unknown". A missing (null) plat stays null, so later checks
        // on plat must handle null.
        if (plat != null && plat.isEmpty()) {
            plat = "unknown";
        }
        // Unlike plat, scene falls back to "default" for both null and empty values.
        if (scene == null || scene.isEmpty()) {
            scene = "default";
        }

        keepAlive = response.getIntOr("keepalive", 0) != 0;
        reason = response.getIntOr("reason", 1);

        sessionId = response.getStringOr("sid", "");

        // Putting the constant first keeps a null plat from throwing. For any other platform,
        // enDis and cnDis stay null.
        if ("pstn".equals(plat)) {
            enDis = response.getString("en_dis");
            cnDis = response.getString("cn_dis");
        }
    }
}
