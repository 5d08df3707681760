/*
 * Reads all conference records on a thread pool and turns each into a RecordListItem with an
 * unread count. The finished list is posted to the fragment through a Handler that holds the
 * fragment and the presenter only weakly. Registering a RecordListener in the constructor makes
 * every records-loaded callback trigger a full reload, and release() unregisters it. View changes
 * arrive as ViewAction objects that run on the Handler's thread.
 */
package com.baidu.hi.voice.record.list;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.record.a.VoipUnreadManager;
import com.baidu.hi.voice.record.logic.ConferenceRecord;
import com.baidu.hi.voice.record.logic.RecordListener;
import com.baidu.hi.voice.record.logic.VoipRecordDBUtil;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 通话记录列表的数据加载与视图分发。
 */
class RecordListPresenter {

    final PresenterHandler handler;

    public RecordListPresenter(VoipRecordListFragment view) {
        // The no-argument Handler constructor binds to the Looper of the thread running this
        // constructor, so view actions run there.
        handler = new PresenterHandler(view, this);
        // listCallback is a field initializer, which runs before this constructor body, so the
        // listener added here is never null.
        VoipRecordLogic.getInstance().addListener(listCallback);
        LogUtil.d("RecordingCallback", "addCallback");
    }

    public void loadRecords() {
        // All database reads and item building happen on a pool thread, and the view receives the
        // list only once it is fully built.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                VoipUnreadManager.getInstance().refreshUnread();
                final long startTime = System.currentTimeMillis();
                final List<RecordListItem> items = new ArrayList<>();
                final List<ConferenceRecord> records = VoipRecordDBUtil.getInstance().getAllRecords();
                buildItems(records, items);
                handler.dispatch(new PresenterHandler.ViewAction() {
                    @Override
                    void apply(VoipRecordListFragment view) {
                        // The cost spans from the start of the read to the moment the view applies
                        // it, so it includes time spent waiting in the message queue.
                        LogUtil.d("RecordListPresenter", "loadRecords size:" + records.size() + " cost:" + (System.currentTimeMillis() - startTime));
                        view.setRecords(items);
                    }
                });
                // dispatch only queues the message, so this upload can run before setRecords is
                // applied.
                VoipUnreadManager.getInstance().uploadReadTime();
            }
        });
    }

    /**
     * position is captured at call time and used after updateRecordMembers finishes, so it must
     * still refer to the same row when the message runs.
     */
    public void removeRecord(final RecordItem record, final int position) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                VoipRecordLogic.getInstance().updateRecordMembers(record);
                handler.dispatch(new PresenterHandler.ViewAction() {
                    @Override
                    void apply(VoipRecordListFragment view) {
                        view.removeRecord(position);
                    }
                });
            }
        });
    }

    @WorkerThread
    void buildItems(List<ConferenceRecord> records, List<RecordListItem> items) {
        for (ConferenceRecord record : records) {
            RecordItem item = new RecordItem(record);
            int unreadCount = 0;
            if (item.isCreator()) {
                unreadCount = 0;
            } else {
                String imids = item.getRecord().getImidMemberString();
                String phones = item.getRecord().getPhoneMemberString();
                String rooms = item.getRecord().getRoomIdString();
                unreadCount = VoipRecordDBUtil.getInstance().findRecordsSince(imids, phones, rooms, -1L).size();
            }
            items.add(new RecordListItem(item, unreadCount));
        }
    }

    public void release() {
        VoipRecordLogic.getInstance().removeListener(listCallback);
        LogUtil.d("RecordingCallback", "removeCallback");
    }

    /**
     * Only onRecordsLoaded acts, by reloading the whole list; the other two callbacks only log.
     */
    private final RecordListener listCallback = new RecordListener() {

        @Override
        public void onQueryStarted() {
            LogUtil.d("RecordingCallback", "onLoadFinish");
        }

        @Override
        public void onQueryFinished() {
            LogUtil.d("RecordingCallback", "onLoadFailed");
        }

        @Override
        public void onRecordsLoaded(@NonNull List<ConferenceRecord> list) {
            LogUtil.d("RecordingCallback", "onNewInsert");
            loadRecords();
        }
    };

    private static class PresenterHandler extends Handler {

        /**
         * 弱引用view
         */
        private final WeakReference<VoipRecordListFragment> mView;
        private final WeakReference<RecordListPresenter> presenterRef;

        PresenterHandler(VoipRecordListFragment view, RecordListPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VoipRecordListFragment view = mView.get();
            RecordListPresenter presenter = presenterRef.get();
            // The action is dropped once the fragment or the presenter has been garbage collected,
            // so no view work runs after either is gone.
            if (view != null && presenter != null) {
                // msg.obj is cast without a check; dispatch is the only sender shown and always
                // stores a ViewAction there.
                ViewAction viewAction = (ViewAction) msg.obj;
                viewAction.apply(view);
                super.handleMessage(msg);
            }
        }

        void dispatch(ViewAction action) {
            // Message.obtain reuses pooled Message objects instead of allocating a new one each
            // time.
            Message msg = Message.obtain();
            msg.obj = action;
            sendMessage(msg);
        }

        /**
         * Subclasses override apply; the base class does nothing, so an action that does not
         * override it is harmless.
         */
        static class ViewAction {

            void apply(VoipRecordListFragment view) {
                //default no-op
            }

        }

    }
}
