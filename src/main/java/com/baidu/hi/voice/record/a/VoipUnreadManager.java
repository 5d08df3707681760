package com.baidu.hi.voice.record.a;

import android.support.annotation.NonNull;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.voice.record.logic.ConferenceRecord;
import com.baidu.hi.voice.record.logic.RecordListener;
import com.baidu.hi.voice.record.logic.VoipRecordDBUtil;

import java.util.List;

/**
 * Counts the call records that came in since the user last opened the record list, and keeps
 * the time the list was last read.
 */
public class VoipUnreadManager implements RecordListener {

    private static final String KEY_READ_TIME = "voip_record_read_time";

    private static volatile VoipUnreadManager instance;

    private volatile int unreadCount;

    public static VoipUnreadManager getInstance() {
        if (instance == null) {
            synchronized (VoipUnreadManager.class) {
                if (instance == null) {
                    instance = new VoipUnreadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Counts again the records newer than the last read time.
     */
    public void refreshUnread() {
        unreadCount = VoipRecordDBUtil.getInstance().countPendingRecords(getReadTime());
    }

    /**
     * The list was read now: keeps the time and clears the count.
     */
    public void uploadReadTime() {
        PreferenceUtil.putUserLong(KEY_READ_TIME, System.currentTimeMillis());
        unreadCount = 0;
    }

    public long getReadTime() {
        return PreferenceUtil.getUserLong(KEY_READ_TIME, 0L);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void onQueryStarted() {
    }

    @Override
    public void onQueryFinished() {
        refreshUnread();
    }

    @Override
    public void onRecordsLoaded(@NonNull List<ConferenceRecord> recordList) {
        refreshUnread();
    }
}
