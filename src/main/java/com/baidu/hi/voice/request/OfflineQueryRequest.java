package com.baidu.hi.voice.request;

/**
 * A query for the conferences of a user that can still be joined: from a time on, a page (index,
 * limit), and whether every conference is taken again (force refresh).
 */
public class OfflineQueryRequest {

    private final long uid;

    private final long time;

    private final int index;

    private final int limit;

    private final boolean forceRefresh;

    public OfflineQueryRequest(long uid, long time, int index, int limit, boolean forceRefresh) {
        this.uid = uid;
        this.time = time;
        this.index = index;
        this.limit = limit;
        this.forceRefresh = forceRefresh;
    }

    public long getUid() {
        return uid;
    }

    public long getTime() {
        return time;
    }

    public int getIndex() {
        return index;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }
}
