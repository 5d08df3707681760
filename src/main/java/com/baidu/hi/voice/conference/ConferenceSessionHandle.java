/*
 * Wraps a CancelResponse given at construction together with a flagged state, a cid and a seq.
 */
package com.baidu.hi.voice.conference;

public class ConferenceSessionHandle {

    private boolean flagged;
    private long cid;
    private int seq;
    /**
     * final and set only by the package-private constructor, so a handle's session never changes.
     */
    private final CancelResponse session;

    ConferenceSessionHandle(CancelResponse session) {
        this.session = session;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Package-private, so only code in this package can flag a handle.
     */
    void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    /**
     * seq can be set but has no getter here.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public CancelResponse getSession() {
        return session;
    }
}
