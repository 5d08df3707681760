/*
 * Wraps a join reply. type is always read, while cid, sid and relay_id are read only on code 200
 * and otherwise keep 0, null and 0.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.bean.response.BaseResponse;

public class JoinResponse extends BaseResponse {
    public final int confType;

    public long cid;

    public String sessionId;

    public int relayId;

    public JoinResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        confType = response.getInt("type");
        if (code == 200) {
            cid = response.getLong("cid");
            sessionId = response.getString("sid");
            relayId = response.getInt("relay_id");
        }
    }
}
