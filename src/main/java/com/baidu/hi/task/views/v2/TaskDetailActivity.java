/*
 * Shows and edits one task: its title, memo, remind time, deadline and attendee avatars. The task
 * is either an existing one or a new one being created from a chat. buildIntent and
 * buildIntentGroup pack an OATask into the intent, initParam loads it, and fillView builds a
 * ChangeableTask that collects pending edits against that task. Picker callbacks, the clear arrows
 * and onExit push those edits through TaskDetailPresenter. In create mode (the intent carries
 * "chatType"), only onExit hands the finished task to the presenter. showTaskContact resolves
 * attendees, puts the creator first, draws at most four avatars and requests details for attendees
 * not known locally.
 */
package com.baidu.hi.task.views.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.OATaskAttendeeDB;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.task.TaskBaseActivity;
import com.baidu.hi.task.presenter.TaskCreateHelper;
import com.baidu.hi.task.presenter.TaskDetailPresenter;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ContactSortComparator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskDetailActivity extends TaskBaseActivity {

    private NaviBar mNaviBar;

    /**
     * One picker instance serves both the remind row and the deadline row; each row click rebinds
     * it with its own label, start value and callback.
     */
    DateTimePicker mDateView;
    private EditText mEditTitle;
    private TextView mTextTimeRemind;
    private TextView mTextTimeDead;
    private EditText mEditMemo;

    /**
     * Rebuilt by every fillView call, so a refresh from onRefreshTasks discards edits that were
     * pending but not yet sent.
     */
    TaskDetailActivity.ChangeableTask mChangeable;
    /**
     * Task being shown; fillView and initListener finish the activity when it is null.
     */
    OATask mOATask;

    TaskDetailPresenter mPresenter;

    /**
     * Local id copied from mOATask in fillView; onRefreshTasks compares against it and
     * onActivityResult reloads by it.
     */
    private long mTaskId;
    
    private ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    private TextView mTextContactCount;
    /**
     * Attendees in display order, creator at index 0 when the creator is found locally; handed to
     * the contact picker. showTaskContact may replace this list object, not just refill it.
     */
    ArrayList<ContactsSelectSort> contacts = new ArrayList<>();//联系人数据
    /**
     * Attendees (and possibly the creator) lacking local details, sent as one batch to
     * requestTodoAttendents.
     */
    private final List<Friend> unkownFriendsList = new ArrayList<>();//未知的联系人列表

    /**
     * No "chatType" extra is added here, so a screen opened through this intent runs in edit mode.
     */
    public static Intent buildIntent(Context packageContext, OATask task) {
        Intent intent = new Intent(packageContext, TaskDetailActivity.class);
        intent.putExtra("task", task);
        return intent;
    }

    /**
     * Builds an unsaved task for a chat. Recipients start with the current user's sort, followed
     * by the chat members whose friend id differs from it. For a topic (type 6), extraInt7
     * receives the raw member count; for example, 5 topic members including the creator give 5
     * recipients and extraInt7 = 5.
     */
    public static Intent buildIntentGroup(Context packageContext, long chatTarget, int chatType) {
        ArrayList<ContactsSelectSort> createrInfo = new ArrayList<>();
        ContactsSelectSort creatorSort = TaskCreateHelper.buildCreatorSort();
        createrInfo.add(creatorSort);
        ArrayList<ContactsSelectSort> members = null;
        int teamId = 0;
        switch (chatType) {
            case 1:
                members = ContactsSelectLogic.getInstance().getSingleSortByImId(chatTarget);
                break;
            case 6:
                members = ContactsSelectLogic.getInstance().getTopicMemberSorts(chatTarget);
                teamId = members.size();
                break;
            default:
                break;
        }
        if (members != null && members.size() > 0) {
            for (ContactsSelectSort sort : members) {
                // getFriendId is compared with equals, so ids with the same value match even when
                // they are different boxed objects.
                if (!sort.getFriendId().equals(creatorSort.getFriendId())) {
                    createrInfo.add(sort);
                }
            }
        }
        String cbdTarget = null;
        // Only a single chat resolves cbdTarget, to the friend's baiduId; it stays null when the
        // friend is not found locally.
        if (chatType == 1) {
            Friend friend =  ContactManager.getInstance().getFriend(chatTarget);
            if (friend != null) {
                cbdTarget = friend.baiduId;
            }
        }
        OATask task = new OATask();
        task.extraInt7 = teamId;
        task.title = "";
        task.description = "";
        task.recipients = createrInfo;
        // Zero times mean "not set": fillView skips them and updateRemindTime/updateDeadTime show
        // an empty row for 0.
        task.endTime = 0;
        task.remindTime = 0;
        task.creatorAccount = AccountUtil.getInstance().getNowUser().account;
        task.src = 1;
        task.target = 1;
        // Chat type mapping: 1 becomes 1, 6 becomes 2, and any other value becomes 3.
        switch (chatType) {
            case 1:
                task.chatType = 1;
                break;
            case 6:
                task.chatType = 2;
                break;
            default:
                task.chatType = 3;
                break;
        }
        task.chatTarget = chatTarget;
        task.cbdTarget = cbdTarget;
        task.startTime = System.currentTimeMillis();
        task.status = -1;

        Intent intent = buildIntent(packageContext, task);
        // This extra is what isCreateMode tests; only this builder adds it.
        intent.putExtra("chatType", chatType);
        return intent;
    }

    /**
     * The presenter is created before super.onCreate, so it is already set if the base class runs
     * the overridden hooks, such as initHandler, during its own onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPresenter = new TaskDetailPresenter(this,getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_task_detail;
    }

    @Override
    protected void initView(Context context) {
        mNaviBar = (NaviBar) findViewById(R.id.navibar_layout);
        mNaviBar.setTitle(getString(R.string.task_detail_title));

        mEditTitle = (EditText) findViewById(R.id.edit_title);
        mTextTimeRemind = (TextView) findViewById(R.id.text_remind_time);
        mTextTimeDead = (TextView) findViewById(R.id.text_dead_time);
        mEditMemo = (EditText) findViewById(R.id.edit_memo);
        contactsSelectHeaderContainer = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);
        mTextContactCount = (TextView) findViewById(R.id.text_contact_count);
        mDateView = new DateTimePicker();
    }

    /**
     * A task with a non-zero id is replaced by the stored copy when one exists; otherwise the
     * passed task is inserted and used. A task with id 0 is shown as passed.
     */
    @Override
    protected void initParam(Context context) {
        OATask task = getIntent().getParcelableExtra("task");
        if (task.taskId != 0) {
            mOATask = OATaskLogic.getInstance().getTaskByLocalId(task.taskId);
            if (mOATask == null) {
                OATaskLogic.getInstance().insertTask(task);
                mOATask = task;
            }
        } else {
            mOATask = task;
        }
        fillView();
    }

    /**
     * Ignores refreshes for other tasks. A reload that returns null makes fillView finish the
     * activity.
     */
    public void onRefreshTasks(OATask task){
        if(mTaskId==task.taskId){
            mOATask= OATaskLogic.getInstance().getTaskByLocalId(task.taskId);
            fillView();
        }
    }

    /**
     * Sets the enabled state of the rows before the time updates, because updateRemindTime and
     * updateDeadTime read isEnabled to decide whether to offer the clear arrow. The title, memo
     * and deadline are editable only by the creator of an unfinished task; the remind row is
     * enabled for anyone while the task is unfinished.
     */
    private void fillView() {
        if (mOATask == null) {
            finish();
            return;
        }
        mTaskId = mOATask.taskId;
        mChangeable = new ChangeableTask(mOATask);
        boolean changeable = mOATask.isCreator() && !mOATask.isFinished();
        mEditTitle.setFocusable(changeable);
        mEditMemo.setFocusable(changeable);
        mEditTitle.setTextColor(changeable ? getResources().getColor(R.color.task_c_2) : getResources().getColor(R.color.task_c_6));
        mEditMemo.setTextColor(changeable ? getResources().getColor(R.color.task_c_2) : getResources().getColor(R.color.task_c_6));
        findViewById(R.id.layout_dead).setEnabled(mOATask.isCreator() && !mOATask.isFinished());
        findViewById(R.id.layout_remind).setEnabled(!mOATask.isFinished());

        if (!TextUtils.isEmpty(mOATask.title)) {
            mEditTitle.setText(mOATask.title);
        }

        if (mOATask.remindTime > 0) {
            updateRemindTime(mOATask.remindTime);
        }

        if (mOATask.endTime > 0) {
            updateDeadTime(mOATask.endTime);
        }

        if (!TextUtils.isEmpty(mOATask.description)) {
            mEditMemo.setText(mOATask.description);
        }
        showTaskContact(mOATask);
        // An unsaved task (id 0) gets no forward button, since sharing at the forward button uses
        // mOATask.
        if(mOATask.taskId == 0){
            mNaviBar.setForwardVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected Handler initHandler() {
        return mPresenter.getHandler();
    }

    @Override
    protected void initListener(Context context) {
        // Mirrors fillView's guard, because finish() there does not stop this hook from being
        // called.
        if (mOATask == null) {
            finish();
            return;
        }
        mNaviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExit();
            }
        });

        findViewById(R.id.layout_remind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears focus and the keyboard so the picker panel is not covered by the soft
                // keyboard.
                removeFocus();
                // The picker starts from the stored remindTime of mOATask, not from the pending
                // value in mChangeable.
                mDateView.bindPickerToChild(
                        findViewById(R.id.timer_layout),
                        R.id.sub_panel_1,
                        getString(R.string.remind_time),
                        mOATask.remindTime,
                        new DateTimePicker.Callback() {
                            @Override
                            public void onTimeChanged(long outDate) {

                            }

                            // Offline, the selection is dropped with a toast and neither the
                            // pending value nor the label changes. In edit mode the change is sent
                            // at once with kind 3, the value this screen uses for reminder edits.
                            @Override
                            public void onDateSelected(long outDate) {
                                if(!NetworkUtil.isNetworkStateConnected()){
                                    CommonUtils.showToast(R.string.alert_network_error);
                                }else {
                                    mChangeable.setRemindTime(outDate);
                                    updateRemindTime(outDate);
                                    if (!isCreateMode()) {
                                        mPresenter.sendEditedTask(mChangeable, 3);
                                    }
                                }
                            }

                            @Override
                            public void onCleared() {
                                // Goes through removeRemind, so clearing is also refused while
                                // offline.
                                removeRemind();
                            }

                            @Override
                            public boolean isTimeValid(long time) {
                                // The remind time is checked against the pending end time,
                                // and the deadline against the pending remind time.
                                return mDateView.isValidRemindTime(time, mChangeable.getEndTime());
                            }
                        });
            }
        });

        findViewById(R.id.layout_dead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFocus();
                mDateView.bindPickerToChild(
                        findViewById(R.id.timer_layout),
                        R.id.sub_panel_1,
                        getString(R.string.task_end_time_label),
                        mOATask.endTime,
                        new DateTimePicker.Callback() {
                            @Override
                            public void onTimeChanged(long outDate) {

                            }

                            // The deadline is validated against the pending reminder, so a
                            // reminder picked earlier in this session is taken into account.
                            @Override
                            public boolean isTimeValid(long time) {
                                return mDateView.isValidDeadline(time, mChangeable.getRemindTime());
                            }

                            // Same flow as the reminder, except edit mode sends kind 1, the value
                            // also used for deadline clears and onExit.
                            @Override
                            public void onDateSelected(long outDate) {
                                if(!NetworkUtil.isNetworkStateConnected()){
                                    CommonUtils.showToast(R.string.alert_network_error);
                                }else {
                                    updateDeadTime(outDate);
                                    mChangeable.setEndTime(outDate);
                                    if (!isCreateMode()) {
                                        mPresenter.sendEditedTask(mChangeable, 1);
                                    }
                                }
                            }

                            @Override
                            public void onCleared() {
                                removeDead();
                            }
                        });
            }
        });


        findViewById(R.id.layout_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!NetworkUtil.isNetworkStateConnected()){
                    CommonUtils.showToast(R.string.alert_network_error);
                }else {
                    // The creator is looked up by account; a missing friend id is set to -1 before
                    // the sort is passed to the picker. The picker gets model 1 for a new task and
                    // 0 otherwise.
                    ContactsSelectSort creatorSort = OATaskAttendeeDB.getInstance().getSortByName(mOATask.creatorAccount);
                    if(creatorSort.getFriendId()==null){
                        creatorSort.setFriendId((long)-1);//任务创建者id通过baiduid查询数据库时没有找到
                    }
                    int model = 0;
                    if (isCreateMode()) {
                        model = 1;			// 说明是创建任务
                    }
                    ActivityNavigator.startTaskSelectContacts(TaskDetailActivity.this, 0, 0, model, mOATask.taskDbId , contacts,creatorSort);
                }
            }
        });

        findViewById(R.id.forward_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reachable for saved tasks, since fillView hides the forward button when
                // taskId is 0.
                OATaskLogic.getInstance().shareTask(TaskDetailActivity.this,mOATask);
            }
        });
    }

    private String getTimeString(long time) {
        return OATaskLogic.getInstance().formatTaskTime(time, getApplicationContext());
    }

    /**
     * A value of 0 empties the label, deactivates the row and hides the clear arrow. A non-zero
     * value always shows the formatted time, but the clear arrow appears only when the row is
     * enabled, so a finished task shows its reminder without a way to clear it.
     */
    void updateRemindTime(long remindTime) {

        if (remindTime == 0) {
            mTextTimeRemind.setText("");
            findViewById(R.id.layout_remind).setActivated(false);
            findViewById(R.id.arrow_right_remind).setVisibility(View.GONE);
            return;
        }

        mTextTimeRemind.setText(getTimeString(remindTime));
        if (findViewById(R.id.layout_remind).isEnabled()) {

            findViewById(R.id.layout_remind).setActivated(true);
            findViewById(R.id.arrow_right_remind).setVisibility(View.VISIBLE);
            findViewById(R.id.arrow_right_remind).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeRemind();
                }
            });
        } else {

            findViewById(R.id.layout_remind).setActivated(false);
            findViewById(R.id.arrow_right_remind).setVisibility(View.GONE);
        }
    }

    /**
     * Offline, nothing changes and a toast is shown. Otherwise the pending reminder becomes 0, and
     * in edit mode it is sent with kind 3.
     */
    void removeRemind() {
        if(!NetworkUtil.isNetworkStateConnected()){
            CommonUtils.showToast(R.string.alert_network_error);
            return;
        }
        mChangeable.setRemindTime(0);
        updateRemindTime(0);
        if (!isCreateMode()) {
            mPresenter.sendEditedTask(mChangeable, 3);
        }
    }

    /**
     * Same display rules as updateRemindTime. Because layout_dead is enabled only for the creator
     * of an unfinished task, only that user gets the clear arrow.
     */
    void updateDeadTime(long endTime) {

        if (endTime == 0) {
            mTextTimeDead.setText("");
            findViewById(R.id.layout_dead).setActivated(false);
            findViewById(R.id.arrow_right_dead).setVisibility(View.GONE);
            return;
        }

        mTextTimeDead.setText(getTimeString(endTime));
        if (findViewById(R.id.layout_dead).isEnabled()) {

            findViewById(R.id.layout_dead).setActivated(true);
            findViewById(R.id.arrow_right_dead).setVisibility(View.VISIBLE);
            findViewById(R.id.arrow_right_dead).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeDead();
                }
            });
        } else {

            findViewById(R.id.layout_dead).setActivated(false);
            findViewById(R.id.arrow_right_dead).setVisibility(View.GONE);
        }
    }

    /**
     * Offline, nothing changes. Otherwise the pending deadline becomes 0, and in edit mode it is
     * sent with kind 1.
     */
    void removeDead() {
        if(!NetworkUtil.isNetworkStateConnected()){
            CommonUtils.showToast(R.string.alert_network_error);
            return;
        }
        mChangeable.setEndTime(0);
        updateDeadTime(0);
        if (!isCreateMode()) {
            mPresenter.sendEditedTask(mChangeable, 1);
        }
    }

    /**
     * One hide call through the title field is enough to close the keyboard for either field.
     */
    void removeFocus() {
        mEditTitle.clearFocus();
        mEditMemo.clearFocus();
        KeyboardUtil.hideKeyboard(mEditTitle);
    }

    /**
     * Copies the title and memo into mChangeable, then branches on the mode. Create mode only
     * creates the task when the title length is non-zero, and uses the intent's task because
     * onActivityResult keeps its recipients current. Edit mode trims the title, blocks exit with a
     * toast when the result is empty, and otherwise sends the edits with kind 1 before finishing.
     */
    void onExit() {
        KeyboardUtil.hideKeyboard(mEditTitle);
        String title = mEditTitle.getText().toString();
        String memo = mEditMemo.getText().toString();
        mChangeable.setTitle(title);
        mChangeable.setDescription(memo);
        mChangeable.setEndTime(mChangeable.task.endTime);
        if (isCreateMode()) {
            // An empty title leaves nothing created, and the activity still reaches finish().
            if (title.length() != 0) {
            	OATask  creatTask = getIntent().getParcelableExtra("task");
            	if(creatTask != null){
            		creatTask.title = title ;
            		creatTask.description = memo ;
		            OATaskLogic.reportTodoEvent(1, -1);
                    mPresenter.updateTask(mChangeable,creatTask);
            	}
            }
        } else {
            if (title.trim().length() == 0) {
                CommonUtils.showToast(R.string.no_title_hint);
                // Returning here keeps the screen open, so both back paths stay on this screen
                // until a title is entered.
                return;
            }
            mPresenter.sendEditedTask(mChangeable, 1);
        }
        finish();
    }

    /**
     * True only for intents built by buildIntentGroup, the only place that adds "chatType".
     */
    boolean isCreateMode() {
        return getIntent() != null && getIntent().hasExtra("chatType");
    }

    /**
     * Back goes through onExit, so in edit mode it does not close the screen while the title is
     * blank.
     */
    @Override
    public void onBackPressed() {
        onExit();
    }

    /**
     * Holds the edits made on this screen against the OATask it wraps. Each setter compares the
     * new value with the wrapped task's original value, not with the pending one. A value equal to
     * the original is ignored, and changed is only ever set to true by the setters; setChanged is
     * the only way to reset it.
     */
    public class ChangeableTask {
        final OATask task;
        private String title;
        private String description;
        private long remindTime;
        private long endTime;
        private boolean changed;

        private final List<ContactsSelectSort> contacts = new ArrayList<>();
        private final List<ContactsSelectSort> extraContacts = new ArrayList<>();

        ChangeableTask(OATask task) {
            this.task = task;
            this.title = task.title;
            this.description = task.description;
            this.remindTime = task.remindTime;
            this.endTime = task.endTime;
        }

        public boolean isChanged() {
            return changed;
        }

        public long getTaskId() {
            return task.taskId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public long getRemindTime() {
            return remindTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public List<ContactsSelectSort> getContacts() {
            return contacts;
        }

        public List<ContactsSelectSort> getExtraContacts() {
            return extraContacts;
        }

        void setTitle(String title) {
            if (!ObjectUtils.equals(task.title, title)) {
                this.title = title;
                changed = true;
            }
        }

        void setDescription(String description) {
            if (!ObjectUtils.equals(task.description, description)) {
                this.description = description;
                changed = true;
            }
        }

        void setRemindTime(long remindTime) {
            if (task.remindTime != remindTime) {
                this.remindTime = remindTime;
                changed = true;
            }
        }

        void setEndTime(long endTime) {
            if (task.endTime != endTime) {
                this.endTime = endTime;
                changed = true;
            }
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }
    }

    /**
     * Rebuilds the attendee list and avatars. A saved task (taskDbId > 0) reads its attendees from
     * the database by task id. Otherwise each recipient is looked up by im id, and recipients not
     * found are dropped.
     */
    private void showTaskContact(OATask task) {
        contacts.clear();
        contactsSelectHeaderContainer.removeAllViews();
        if(unkownFriendsList.size() > 0){
            unkownFriendsList.clear();
        }
        if(task.taskDbId > 0){
            contacts = OATaskAttendeeDB.getInstance().getSortsByTaskId(task.taskDbId);
        }else{
            for(ContactsSelectSort sort : task.recipients){
                ContactsSelectSort searchSort = OATaskAttendeeDB.getInstance().getSortByImid(sort.getFriendId());
                if(searchSort != null){
                    contacts.add(searchSort);
                }
            }
        }

        // The lookup is by the creator's account, and the result's friend id decides whether the
        // creator can be placed at the front.
        ContactsSelectSort creatorSort = OATaskAttendeeDB.getInstance().getSortByName(task.creatorAccount);
        filledDataByContacts(contacts);
        ContactSortComparator comparator = new ContactSortComparator();
        // Sorting happens before the creator is moved, so the "#" set on the creator below does
        // not affect the order of the others.
        Collections.sort(contacts, comparator);
        // When the creator is known, the first entry with the same baiduId is removed and the
        // creator is inserted at index 0, so it appears once and first. When unknown, only the
        // account is queued for lookup and the creator is not added to the list.
        if(creatorSort.getFriendId() != null) {
            for (ContactsSelectSort sort : contacts) {
                if (sort.getBaiduId().equals(creatorSort.getBaiduId())) {
                    contacts.remove(sort);
                    break;
                }
            }
            creatorSort.setPinyinName("#");
            contacts.add(0, creatorSort);
        }else{
            Friend friend = new Friend();
            friend.baiduId = task.creatorAccount;
            unkownFriendsList.add(friend);
            creatorSort.setFriendId((long) -1);
        }

        // Only indexes 0 to 3 get an avatar, with positions 1 to 4. Every entry with a friend id
        // of 0 or less is queued as unknown, with its baiduId when present.
        for (int i = 0; i < contacts.size(); i++) {
            if (i < 4) {
                addContactsToHeaderWrapper(contacts.get(i), i + 1);
            }
            if (contacts.get(i).getFriendId() != null && contacts.get(i).getFriendId() <= 0) {
                Friend friend = new Friend();
                if (contacts.get(i).getBaiduId() != null) {
                    friend.baiduId = contacts.get(i).getBaiduId();
                }
                unkownFriendsList.add(friend);
            }
        }
        // The label depends on the count. With exactly one contact that is not the current user,
        // the label is blanked and the task is reloaded through the presenter. A lone current user
        // gets "non_exist". More than four, for example 6, shows total_friends with "6" beside 4
        // avatars. Otherwise all_friends shows the count.
        if(contacts.size() == 1){
            if(contacts.get(0).getFriendId() != AccountUtil.getInstance().getImid()){
                mTextContactCount.setText("");
                mPresenter.loadTaskById(mOATask.taskId);
            }else{
                mTextContactCount.setText(getString(R.string.non_exist));
            }
        }else if(contacts.size() > 4) {
            mTextContactCount.setText(getString(R.string.total_friends, String.valueOf(contacts.size())));
        }else{
            mTextContactCount.setText(getString(R.string.all_friends, String.valueOf(contacts.size())));
        }
        if (unkownFriendsList.size() > 0) {
            ContactLogic.getInstance().requestTodoAttendents(unkownFriendsList);
        }
    }

    /**
     * Handles request code 12. In edit mode the task is reloaded by mTaskId. In create mode the
     * picked contacts replace the intent task's recipients and the list is redrawn. The task is
     * then written back into the intent, so onExit and later picks read the updated recipients.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 12){
            if(!isCreateMode()) {
                mPresenter.loadTaskById(mTaskId);
            }else {
                if (data != null && data.getParcelableArrayListExtra("contacts") != null) {
                    ArrayList<ContactsSelectSort> contacts = data.getParcelableArrayListExtra("contacts");
                    OATask task = getIntent().getParcelableExtra("task");
                    task.recipients.clear();
                    task.recipients.addAll(contacts);
                    showTaskContact(task);
                    getIntent().putExtra("task", task);
                }
            }
        }
    }
    /**
     * Each avatar is a non-clickable square of hw_5 pixels with a px_15 left margin. It loads the
     * head image by md5, falling back to default_headicon_online. Its position is 1-based, as
     * passed in by showTaskContact.
     */
    private void addContactsToHeaderWrapper(ContactsSelectSort sort, int position) {
        ContactsSelectHeaderWapper wapper = new ContactsSelectHeaderWapper(getApplicationContext(),
                contactsSelectHeaderContainer);
        wapper.setClickable(false);
        int dimens = getResources().getDimensionPixelSize(R.dimen.hw_5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimens, dimens);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        wapper.setLayoutParams(params);
        ImageLoader2.getInstance().loadImage(sort.getHeadMd5(), R.drawable.default_headicon_online,
                wapper, sort.getFriendId(), false, "TaskDataActivity");
        wapper.setPosition(position);
        wapper.setContainer(contactsSelectHeaderContainer);
        wapper.setContactsSelectSort(sort);
        contactsSelectHeaderContainer.addView(wapper);
    }

    /**
     * 通过联系人填充数据源
     */
    private void filledDataByContacts(ArrayList<ContactsSelectSort> list) {
        // Each entry's pinyinName becomes the upper-cased first character of the pinyin of its
        // display name when that character is A to Z, and "#" otherwise. For example, pinyin
        // starting with "w" gives "W", and a blank name gives "#". ContactSortComparator then
        // orders the list using these letters.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String name = list.get(i).getDisplayName();
            if (StringUtil.isNotBlank(name)) {
                String pinyin = CharacterParser.getInstance().toPinyin(name);
                String sortString = pinyin.substring(0, 1).toUpperCase();
                if (sortString.matches("[A-Z]")) {
                    list.get(i).setPinyinName(sortString);
                } else {
                    list.get(i).setPinyinName("#");
                }
            } else {
                list.get(i).setPinyinName("#");
            }
        }
    }
}
