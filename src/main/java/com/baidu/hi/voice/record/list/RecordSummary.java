/*
 * An immutable value holding a record's title, author uid, reason, time, group flag and status.
 * isSelf turns the current account's imid into a string and compares it with uid ignoring case; a
 * null uid gives false.
 */
package com.baidu.hi.voice.record.list;

import android.support.annotation.Nullable;

import com.baidu.hi.common.AccountUtil;

class RecordSummary {

    private final String title;
    private final String uid;
    private final int reason;
    private final long time;
    private final boolean group;
    private final int status;
    @Nullable
    private final String extra;


    RecordSummary(final String title, final String uid, final int reason, final long time,
                  final boolean group, final int status, @Nullable final String extra) {
        this.title = title;
        this.uid = uid;
        this.reason = reason;
        this.time = time;
        this.group = group;
        this.status = status;
        this.extra = extra;
    }

    public String getTitle() {
        return title;
    }

    public int getReason() {
        return reason;
    }

    boolean isSelf() {
        return String.valueOf(AccountUtil.getInstance().getImid()).equalsIgnoreCase(uid);
    }

    public boolean isGroup() {
        return group;
    }

    public long getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }
}
