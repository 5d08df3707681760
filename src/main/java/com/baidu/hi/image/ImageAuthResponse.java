/*
 * Holds an image authentication reply: a session id, a time value and a result code. The
 * one-argument constructor sets only result and leaves sessionId and time at zero.
 */
package com.baidu.hi.image;

public class ImageAuthResponse {
    public long sessionId;
    private int time;
    public final int result;

    ImageAuthResponse(int rc){
        result = rc;
    }

    public ImageAuthResponse(long nSid, int uiRefTime, int nResult) {
        this.sessionId = nSid;
        this.time = uiRefTime;
        this.result = nResult;
    }

    @Override
    public String toString() {
        return "RESPImageAuth{" +
                "sessionId=" + sessionId +
                ", nTime=" + time +
                ", nResult=" + result +
                '}';
    }
}
