/*
 * Loads the call records for one contact and time range on a worker thread, groups them under day
 * labels, and hands the rows and the header, chat and add-contact flags to the detail activity. It
 * also opens a chat for the call: a one-to-one chat with the friend, or a group chat found by
 * matching the same members, or a new group created after the user confirms. Background work
 * reaches the activity only through RecordDetailHandler, which holds weak references and runs
 * ActivityTask objects on its own thread. recordGroup and imIds are filled by loadRecords, so
 * enterChat does nothing until a load has finished; release must be called to undo the listener
 * registration made in the constructor.
 */
package com.baidu.hi.voice.record.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.AddPhoneContactActivity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.list.CallDialogs;
import com.baidu.hi.voice.record.list.RecordItem;
import com.baidu.hi.voice.record.logic.ConferenceRecord;
import com.baidu.hi.voice.record.logic.RecordListener;
import com.baidu.hi.voice.record.logic.VoipRecordDBUtil;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;
import com.baidu.hi.widget.showcase.ShowcaseDateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class VoipRecordDetailPresenter {

    /**
     * Of the three callbacks, only onQueryStarted acts: it reloads the activity's data if the
     * activity is still alive; the other two only log.
     */
    private final RecordListener recordingListener = new RecordListener() {
        @Override
        public void onRecordsLoaded(@NonNull final List<ConferenceRecord> items) {
            LogUtil.d(TAG, "onNewInsert");
        }

        @Override
        public void onQueryStarted() {
            LogUtil.d(TAG, "onLoadFinish");
            // The activity is read through the handler's weak reference, so a closed screen is
            // skipped rather than kept alive.
            VoipRecordDetailActivity activity = handler.activityRef.get();
            if (activity != null) {
                activity.loadData();
                return;
            }
        }

        @Override
        public void onQueryFinished() {
            LogUtil.d(TAG, "onLoadFailed");
        }

    };

    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * looper of the thread that built the presenter; every activity update is funnelled through
     * it.
     */
    final RecordDetailHandler handler;
    private static final String TAG = "RecordingCallback";
    /**
     * Built from the first loaded record, on the worker thread in loadRecords; stays null until a
     * load returns at least one record.
     */
    RecordItem recordGroup;

    /**
     * Ids left after checkParticipants drops meeting-box devices; null until checkParticipants has
     * run, which enterChat uses as its not-loaded-yet check.
     */
    private volatile List<Long> imIds;

    public Handler getHandler() {
        return handler;
    }

    VoipRecordDetailPresenter(VoipRecordDetailActivity activity) {
        handler = new RecordDetailHandler(activity, this);
        VoipRecordLogic.getInstance().addListener(recordingListener);
    }

    /**
     * The three checks below split the group by whether meeting devices and other phone entries
     * are present; when both lists are empty, none of them is true.
     */
    private boolean isOnlyMeeting() {
        return !recordGroup.getMeetingDevices().isEmpty() && recordGroup.getOtherInfos().isEmpty();
    }

    private boolean isOnlyPhone() {
        return recordGroup.getMeetingDevices().isEmpty() && !recordGroup.getOtherInfos().isEmpty();
    }

    private boolean hasMeetingAndPhone() {
        return !recordGroup.getMeetingDevices().isEmpty() && !recordGroup.getOtherInfos().isEmpty();
    }

    /**
     * Posted through the handler so the dialog is shown from the handler's thread, and only once a
     * record group has been loaded.
     */
    void updateList() {
        handler.postAction(new RecordDetailHandler.ActivityTask() {
            @Override
            public void perform(VoipRecordDetailActivity activity) {
                if (recordGroup != null) {
                    CallDialogs.showCallSessionDialog(recordGroup, activity);
                }
            }
        });
    }


    /**
     * The query, grouping and contact lookups all run on the thread pool. Only the final activity
     * calls are posted back, as one task.
     */
    public void loadRecords(final String imId, final String fromTime, final String toTime) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                final List<ConferenceRecord> records = VoipRecordDBUtil.getInstance()
                        .queryRecords(imId, fromTime, toTime);
                List<String> all = new ArrayList<>();
                final List<ConferenceRecordItem> items = new ArrayList<>();
                for (int i = 0; i < records.size(); i++) {
                    final ConferenceRecord record = records.get(i);
                    // The first record decides the group used for chat, add-contact and error
                    // messages.
                    if (i == 0) {
                        recordGroup = new RecordItem(record);
                    }
                    String text = ShowcaseDateUtils.formatTime(HiApplication.context
                            .getString(R.string.void_record_daily), record.getBeginTime());
                    // The label is the formatted date, replaced by "today" or "yesterday" when it
                    // matches. Records are compared by label, not by calendar day.
                    boolean same = ShowcaseDateUtils
                            .isSameDay(record.getBeginTime(), System.currentTimeMillis());
                    if (same) {
                        text = HiApplication.context.getString(R.string.today);
                    } else {
                        if (ShowcaseDateUtils.isYesterday(record.getBeginTime())) {
                            text = HiApplication.context.getString(R.string.yestoday);
                        }
                    }
                    // The first record with a new label adds a header item (true) and then its row
                    // (false); later ones add only a row. For records from today, today and
                    // yesterday this gives: header today, row, row, header yesterday, row. Labels
                    // seen anywhere earlier count, not just on the previous record.
                    if (all.contains(text)) {
                        items.add(new ConferenceRecordItem(text, record, false));
                    } else {
                        all.add(text);
                        items.add(new ConferenceRecordItem(text, record, true));
                        items.add(new ConferenceRecordItem(text, record, false));
                    }
                }
                // checkParticipants also sets imIds as a side effect, so it must run here before
                // enterChat can do anything.
                final boolean chatEnabled = recordGroup != null && checkParticipants();
                boolean showAdd = false;
                // Only for a one-to-one call with a phone entry: the first entry is looked up, and
                // the add-contact tab is shown when no contact is found or its type is 1.
                if (recordGroup != null && !recordGroup.isGroupCall() && recordGroup.getOtherInfos().size() > 0) {
                    String num = recordGroup.getOtherInfos().get(0);
                    Contact contact = PhoneContactLogic.getInstance().findContactWithFallback(num);
                    if (contact == null || contact.getType() == 1) {
                        showAdd = true;
                    }
                }
                final boolean showAddContact = showAdd;
                handler.postAction(new RecordDetailHandler.ActivityTask() {
                    @Override
                    public void perform(VoipRecordDetailActivity activity) {
                        // Runs on the handler's thread, and only if both the activity and the
                        // presenter are still reachable.
                        LogUtil.d("VoipRecordDetailPresent", "loadRecords size:" + records.size());
                        activity.onLoadData(items);
                        activity.updateHeadPanel(items);
                        activity.updateChatTab(chatEnabled);
                        activity.updateAddHiPhoneContactTab(showAddContact);
                    }
                });
            }
        });
    }

    void enterChat() {
        if (null == imIds) {
            return;
        }
        // A group call goes to a group chat with the same members; any other call opens the
        // friend's one-to-one chat.
        if (recordGroup.isGroupCall()) {
            enterOrCreateTopic();
        } else {
            enterFriendAio();
        }
    }

    /**
     * Spaces are stripped from the first other member's info, which is passed as the only
     * cellphone of a new Contact under "phone_contact_add_key". Nothing starts if there is no such
     * member or no top activity.
     */
    void addOtherPhoneContact() {
        if (recordGroup.getFirstOtherMember() != null) {
            Intent intent = new Intent(BaseActivity.getTopActivity(), AddPhoneContactActivity.class);
            Bundle bundle = new Bundle();
            Contact contact = new Contact();
            String[] phoneArray = new String[1];
            phoneArray[0] = recordGroup.getFirstOtherMember().getOtherInfo().replace(" ", "");
            contact.setCellphone(phoneArray);
            bundle.putSerializable("phone_contact_add_key", contact);
            intent.putExtras(bundle);
            Activity activity = BaseActivity.getTopActivity();
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    }

    private void enterFriendAio() {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // The friend is resolved off the main thread; if it is null, nothing is posted and
                // no chat opens.
                final Friend friends = recordGroup.getFriendEntity();
                if (friends != null) {
                    handler.postAction(new RecordDetailHandler.ActivityTask() {
                        @Override
                        public void perform(VoipRecordDetailActivity activity) {
                            activity.enterDoubleAIO(friends.imId);
                        }
                    });
                }
            }
        });
    }

    private void enterOrCreateTopic() {
        ThreadPoolManager.getInstance().addTask(new Runnable() {

            // Holds whether the last topic checked matched; it is true after the loop only when
            // the loop broke on a match.
            private boolean isMatch = false;

            @Override
            public void run() {
                Topic tempT = null;

                // The first topic whose member list equals imIds wins; later matches are ignored.
                List<Topic> topics = TopicLogic.getInstance().getTopicList();
                for (Topic topic : topics) {      // 根据与会人 进入或创建群
                    isMatch = isTopicMatch(topic);
                    if (isMatch) {
                        tempT = topic;
                        break;
                    }
                }

                final Topic t = tempT;

                if (isMatch && t != null) {       //进入群
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putLong("topic_id", t.tid);
                    message.setData(bundle);
                    message.what = RecordDetailHandler.ENTER_TOPIC_AIO;
                    // A plain message is used here, so it is handled by the ENTER_TOPIC_AIO case
                    // rather than as an ActivityTask.
                    handler.sendMessage(message);
                } else {
                    handler.postAction(new RecordDetailHandler.ActivityTask() {
                        @Override
                        public void perform(VoipRecordDetailActivity activity) {
                            // Posted so the confirmation dialog is shown from the handler's
                            // thread, not from the pool thread.
                            createTopic();
                        }
                    });
                }
            }
        });

    }

    void showCreateTopicError() {
        if (isOnlyMeeting()) {
            CommonUtils.showToast(R.string.has_only_meeting);
        } else if (isOnlyPhone()) {
            CommonUtils.showToast(R.string.has_only_phone);
        } else if (hasMeetingAndPhone()) {
            CommonUtils.showToast(R.string.has_meeting_and_phone);
        }
    }

    /**
     * Unlike showCreateTopicError, this has a fallback toast when the group has neither meeting
     * devices nor phone entries.
     */
    void showStrangeTopicError() {
        if (isOnlyMeeting()) {
            CommonUtils.showToast(R.string.has_only_meeting_strange);
        } else if (isOnlyPhone()) {
            CommonUtils.showToast(R.string.has_only_phone_strange);
        } else if (hasMeetingAndPhone()) {
            CommonUtils.showToast(R.string.has_meeting_and_phone_and_strange);
        } else {
            CommonUtils.showToast(R.string.has_only_strange);
        }
    }

    boolean isTopicMatch(Topic topic) {
        // 根据与会人 进入或创建群
        return isSameMembers(imIds, TopicFriendDBUtil.getInstance().listFriendIds(topic.tid));
    }

    /**
     * Matches on equal size plus every id in imIds being present; an empty imIds never matches.
     * Duplicates are not counted, so imIds [1, 1] matches a topic with [1, 2].
     */
    private boolean isSameMembers(List<Long> imIds, List<Long> topicFriendId) {

        if (imIds.size() == 0 || imIds.size() != topicFriendId.size()) {
            return false;
        }

        for (int i = 0; i < imIds.size(); i++) {
            if (!topicFriendId.contains(imIds.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * The left button starts creation; the right one only closes the dialog.
     */
    void createTopic() {
        DialogLogic.DialogCallback callback = new DialogLogic.DialogCallback() {
            @Override
            public boolean leftLogic() {
                doCreateTopic();
                return true;
            }

            @Override
            public boolean rightLogic() {
                return true;
            }
        };
        DialogLogic.getInstance().showOkDialog(callback, R.string.voip_message_create_topic);
    }

    /**
     * With no network it only shows a toast. Otherwise the other participants are handed to
     * TopicLogic, whose result is not returned here.
     */
    void doCreateTopic() {
        if (!NetworkUtil.isNetworkStateConnected()) {
            CommonUtils.showToast(R.string.no_network);
        } else {
            List<Friend> dataList = getOtherFriends();
            TopicLogic.getInstance().addContactsFromEntities(dataList);
        }
    }

    /**
     * The current account's own id is left out, and ids with no known contact are skipped
     * silently, so the list can be shorter than imIds minus one.
     */
    private List<Friend> getOtherFriends() {
        List<Friend> dataList = new ArrayList<>();
        for (long imid : imIds) {
            if (imid != AccountUtil.getInstance().getImid()) {
                Friend friend = VoipRecordLogic.getInstance().getContact(imid);
                if (friend != null) {
                    dataList.add(friend);
                }
            }
        }
        return dataList;
    }

    /**
     * Rebuilds imIds from the group's ids. Any id that belongs to a Hibox meeting device ("vhbox")
     * is dropped, and that device is removed from meetingDevices.
     */
    boolean checkParticipants() {
        List<MeetingEntity> meetingDevices = recordGroup.getMeetingDevices();
        // The ids are copied, but devices are removed from the list returned by getMeetingDevices,
        // so the record group's device list can be changed too.
        List<Long> ids = new ArrayList<>(recordGroup.getImids());
        if (!meetingDevices.isEmpty()) {
            // The loop walks backwards so that removing index j leaves the indices still to be
            // visited unchanged.
            for (int j = ids.size() - 1; j >= 0; j--) {
                long imid = ids.get(j);
                for (MeetingEntity device : meetingDevices) {
                    // The device uid is a String, so the long id is turned into text for the
                    // comparison.
                    if (device.isHiboxDevice() && device.getImid().equals("" + imid)) {
                        meetingDevices.remove(device);
                        ids.remove(j);
                        // Leaving the for-each right after removing from meetingDevices keeps the loop from
                        // iterating over the list it just changed.
                        break;
                    }
                }
            }
        }

        imIds = ids;
        // Example: ids [10, 20, 30] with a vhbox device of uid "20" leaves [10, 30]; a group call
        // needs more than one id left (true here), any other call at least one.
        if (recordGroup.isGroupCall()) {
            return ids.size() > 1;
        }
        return ids.size() > 0;
    }

    /**
     * Must be paired with the constructor; otherwise VoipRecordLogic keeps a reference to this
     * presenter's listener.
     */
    public void release() {
        VoipRecordLogic.getInstance().removeListener(recordingListener);
    }

    /**
     * Static, with weak references to both the activity and the presenter, so queued messages do
     * not keep either one from being collected.
     */
    private static class RecordDetailHandler extends Handler {

        static final int ENTER_TOPIC_AIO = 1;
        static final int TOPIC_CREATED = 12354;
        static final int TOPIC_CREATE_FAILED = 12355;
        static final int UPDATE_RECORDING = 131136;

        final WeakReference<VoipRecordDetailActivity> activityRef;
        private final WeakReference<VoipRecordDetailPresenter> presenterRef;

        RecordDetailHandler(VoipRecordDetailActivity activity, VoipRecordDetailPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            final VoipRecordDetailActivity activity = activityRef.get();
            final VoipRecordDetailPresenter presenter = presenterRef.get();

            // If either one has been collected, the whole message is dropped, including any
            // ActivityTask it carries.
            if (activity == null || presenter == null) {
                return;
            }

            // postAction messages keep what = 0, which matches no case, so they fall through to
            // the task check below.
            switch (message.what) {
                case ENTER_TOPIC_AIO:
                    Bundle data = message.getData();
                    long topicId = data.getLong("topic_id");
                    activity.enterTopicAio(topicId);
                    break;
                case UPDATE_RECORDING:
                    activity.loadData();
                    break;
                case TOPIC_CREATE_FAILED:
                    activity.showTopicCreateFailed();
                    break;
                // The status code picks which toast is shown (281 selects the stranger variant),
                // and the new topic is opened in both cases.
                case TOPIC_CREATED://群建立成功时
                    Bundle data1 = message.getData();
                    long topicId1 = data1.getLong("topic_id");
                    int status = data1.getInt("status_code");
                    if (status == 281) {
                        presenter.showStrangeTopicError();
                    } else {
                        presenter.showCreateTopicError();
                    }
                    activity.enterTopicAio(topicId1);
                    break;
                default:
                    break;
            }

            // Checked after the switch, so one message could both match a case and run a task.
            if (message.obj instanceof ActivityTask) {
                ActivityTask task = (ActivityTask) (message.obj);
                task.perform(activity);
            }

            super.handleMessage(message);
        }

        /**
         * A base class with an empty perform; callers override it, and it runs on the handler's
         * thread with a live activity.
         */
        static class ActivityTask {
            void perform(VoipRecordDetailActivity activity) {
            }
        }

        void postAction(ActivityTask runnable) {
            Message message = Message.obtain();
            message.obj = runnable;
            sendMessage(message);
        }
    }
}
