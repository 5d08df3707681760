/*
 * Mutable record of one call's parties, video flag, times and session id.
 */
package com.baidu.hi.entity;

public class CallInfo {
    public int callType = 0;
    public long callerId;
    public long calleeId;
    public boolean isVideo;
    public long startTime;
    public long endTime;
    public String sessionId;
}
