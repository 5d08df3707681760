/*
 * Wraps a received ability notification and keeps its raw XML. The sender, conference id and
 * status are read as required values, and codec, network status, loss rate and ability are read as
 * optional ones.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.bean.response.BaseResponse;

public class AbilityNotify extends BaseResponse {
    public final long from;
    public final long cid;
    public final int status;
    public final int codecType;
    public final int netStatus;
    public final int lostRate;
    public final int ability;

    public AbilityNotify(final BaseResponse r) {
        super(r);
        xml = r.getXml();
        from = r.getLong("from");
        cid = r.getLong("cid");
        status = r.getInt("status");
        // Optional fields fall back to -1 when the response lacks them, so -1 here means the value
        // was not reported.
        codecType = r.getIntOr("codec_type", -1);
        netStatus = r.getIntOr("net_status", -1);
        lostRate = r.getIntOr("lost_rate", -1);
        ability = r.getIntOr("ability", -1);
    }

    @Override
    public String toString() {
        return "MultimediaStatusNotify{" +
                "from=" + from +
                ", cid=" + cid +
                ", status=" + status +
                ", codecType=" + codecType +
                ", netStatus=" + netStatus +
                ", lostRate=" + lostRate + '}';
    }
}
