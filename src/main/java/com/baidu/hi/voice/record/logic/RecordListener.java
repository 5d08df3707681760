/*
 * Callbacks for a record query: start and finish notices, then the loaded records.
 */
package com.baidu.hi.voice.record.logic;

import android.support.annotation.NonNull;

import java.util.List;

public interface RecordListener {
    void onQueryStarted();
    void onQueryFinished();
    void onRecordsLoaded(@NonNull List<ConferenceRecord> recordList);
}
