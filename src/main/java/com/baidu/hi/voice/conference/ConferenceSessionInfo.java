/*
 * Mutable state of one conference session: connection and reconnection flags, call type, cid and
 * id, retry count and retry limit, keep-alive, name and sid, a closed flag, start time, and host
 * name and avatar. Nothing here links the fields: setting connected does not clear reconnecting,
 * and retryCount is never compared with maxRetry, so callers must keep them consistent.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceCall;

public class ConferenceSessionInfo {

    /**
     * Both flags start false, so a new session is neither connected nor reconnecting.
     */
    private boolean connected = false;
    private boolean reconnecting = false;
    private ConferenceCall.CallType type;
    private long cid;
    private long id;
    /**
     * Both counts start at 0; any retry limit takes effect only in code that reads and compares
     * them.
     */
    private int retryCount;
    private int maxRetry;
    private boolean keepAlive;
    private String name;
    private String sid;
    /**
     * closed starts false and is independent of connected, so a session can report both.
     */
    private boolean closed;
    /**
     * Stored exactly as given; 0 means it was never set.
     */
    private long startTime;
    /**
     * Host display data stays null until set.
     */
    private String hostName;
    private String hostAvatar;

    public ConferenceSessionInfo() {
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public ConferenceCall.CallType getType() {
        return type;
    }

    public void setType(ConferenceCall.CallType type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostAvatar() {
        return hostAvatar;
    }

    public void setHostAvatar(String hostAvatar) {
        this.hostAvatar = hostAvatar;
    }
}
