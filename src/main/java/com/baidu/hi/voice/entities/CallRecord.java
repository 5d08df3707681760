package com.baidu.hi.voice.entities;

/**
 * A call that arrived by push: the conference id and the pushed message (base64), kept so that
 * the message can be replayed once the conference is found ongoing.
 */
public class CallRecord {

    private long cid;

    private String pushMessage;

    public CallRecord() {
    }

    public CallRecord(long cid, String pushMessage) {
        this.cid = cid;
        this.pushMessage = pushMessage;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public String getPushMessage() {
        return pushMessage;
    }

    public void setPushMessage(String pushMessage) {
        this.pushMessage = pushMessage;
    }
}
