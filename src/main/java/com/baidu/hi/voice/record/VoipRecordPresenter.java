/*
 * start looks at the local database first and shows the list at once when records exist. Otherwise
 * it listens to VoipRecordLogic, shows loading and schedules a server sync. The callbacks then
 * settle the page, and a per-user preference flag makes the first-use page appear at most once.
 */
package com.baidu.hi.voice.record;

import android.support.annotation.NonNull;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.voice.record.logic.ConferenceRecord;
import com.baidu.hi.voice.record.logic.RecordListener;
import com.baidu.hi.voice.record.logic.VoipRecordDBUtil;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;

import java.util.List;

/**
 * Chooses the page of the call record screen: the list when records are stored, loading while
 * the first sync runs, and afterwards the first-use page (once) or the empty page.
 */
public class VoipRecordPresenter implements RecordListener {

    /**
     * Page codes passed to VoipRecordActivity.switchFragment.
     */
    static final int PAGE_EMPTY = 0;
    static final int PAGE_FIRST_USE = 1;
    static final int PAGE_LIST = 2;
    static final int PAGE_LOADING = 3;

    private static final String KEY_FIRST_USE_SHOWN = "voip_record_first_use_shown";

    private final VoipRecordActivity activity;

    public VoipRecordPresenter(VoipRecordActivity activity) {
        this.activity = activity;
    }

    public void start() {
        if (VoipRecordDBUtil.getInstance().hasRecord()) {
            activity.switchFragment(PAGE_LIST);
        } else {
            // Registering before the sync is scheduled lets the callbacks that sync triggers reach
            // this presenter.
            VoipRecordLogic.getInstance().addListener(this);
            activity.switchFragment(PAGE_LOADING);
            VoipRecordLogic.getInstance().scheduleSyncFromServer();
        }
    }

    @Override
    public void onQueryStarted() {
        activity.switchFragment(PAGE_LOADING);
    }

    @Override
    public void onQueryFinished() {
        // Stops listening after a query ends, so later syncs no longer switch this screen.
        VoipRecordLogic.getInstance().removeListener(this);
        if (VoipRecordDBUtil.getInstance().hasRecord()) {
            activity.switchFragment(PAGE_LIST);
        } else if (!PreferenceUtil.getUserBoolean(KEY_FIRST_USE_SHOWN, false)) {
            // The flag is saved before switching, so the next empty result shows PAGE_EMPTY
            // instead.
            PreferenceUtil.putUserBoolean(KEY_FIRST_USE_SHOWN, true);
            activity.switchFragment(PAGE_FIRST_USE);
        } else {
            activity.switchFragment(PAGE_EMPTY);
        }
    }

    @Override
    public void onRecordsLoaded(@NonNull List<ConferenceRecord> recordList) {
        if (!recordList.isEmpty()) {
            activity.switchFragment(PAGE_LIST);
        }
    }
}
