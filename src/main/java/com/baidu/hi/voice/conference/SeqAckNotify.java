/*
 * Holds a sequence number and an acked flag, both only written through this class's setters.
 */
package com.baidu.hi.voice.conference;

public class SeqAckNotify {

    private int seq;
    private boolean acked;

    public SeqAckNotify() {
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
