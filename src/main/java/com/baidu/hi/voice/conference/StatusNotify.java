/*
 * Status report for a conference peer: from, cid, status, codec type, network status, loss rate,
 * ability and a relay flag. isInCall is derived from status, and toString summarizes the numeric
 * fields.
 */
package com.baidu.hi.voice.conference;

public class StatusNotify {

    private boolean needsRelay;
    private long from;
    private long cid;
    private int status;
    private int codecType;
    private int netStatus;
    private int lostRate;
    private int ability;

    public StatusNotify() {
    }

    public boolean isNeedsRelay() {
        return needsRelay;
    }

    public void setNeedsRelay(boolean needsRelay) {
        this.needsRelay = needsRelay;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * codecType and lostRate have package-private setters and no getters, so they are read only
     * through toString.
     */
    void setCodecType(int codecType) {
        this.codecType = codecType;
    }

    public int getNetStatus() {
        return netStatus;
    }

    public void setNetStatus(int netStatus) {
        this.netStatus = netStatus;
    }

    void setLostRate(int lostRate) {
        this.lostRate = lostRate;
    }

    public int getAbility() {
        return ability;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }

    @Override
    public String toString() {
        // needsRelay is left out of this summary.
        return "StatusNotify: from-> " + from + ", cid-> " + cid + ", status-> " + status
                + ", codecType-> " + codecType + ", netStatus-> " + netStatus + ", lostRate-> " +
                lostRate + ", ability-> " + ability;
    }

    /**
     * True only when status is exactly 7; any other value, including the default 0, counts as not
     * in call.
     */
    public boolean isInCall() {
        return status == 7;
    }
}
