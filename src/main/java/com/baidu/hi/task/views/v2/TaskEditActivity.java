/*
 * Screen for composing a new task. It offers a title field whose text is kept as a preference
 * draft on every edit, deadline and reminder pickers in panels that switch with the keyboard, a
 * contact chooser, and a counter ring that submits. The pickers, text watcher and contact result
 * fill deadTime, remindTime, mTaskTitle and mFriendsList, which the getters expose. The deadline
 * callback validates against remindTime and the reminder callback against deadTime. A downward
 * fling of more than 500 px closes the screen, and finish and back both route through cleanFinish.
 */
package com.baidu.hi.task.views.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.database.OATaskAttendeeDB;
import com.baidu.hi.kpswitch.util.KPSwitchConflictUtil;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.kpswitch.widget.KPSwitchPanelLinearLayout;
import com.baidu.hi.mdc.interpreter.utils.StringUtils;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.presenter.TaskCreateHelper;
import com.baidu.hi.task.views.widget.ProgressRingLayout;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.widget.showcase.StatusBarTinter;

import java.util.ArrayList;

public class TaskEditActivity extends BaseActivity {

    //创建任务Helper
    TaskCreateHelper mPresenter;

    //下滑关闭gesture检测
    private GestureDetector mDetector;

    //任务标题
    String mTaskTitle;

    //截止时间
    long deadTime;

    //提醒时间
    long remindTime;

    //时间选择器
    DateTimePicker mDateView;

    //计数器
    ProgressRingLayout mProgressRingLayout;

    /**
     * Holds contacts chosen in the selection screen, minus the current user. It is replaced only
     * by a non-empty result in onActivityResult, and getFriends returns this same list.
     */
    final ArrayList<ContactsSelectSort> mFriendsList = new ArrayList<>();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The status bar colour is set before super.onPostCreate runs.
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //创建任务Helper
        mPresenter = new TaskCreateHelper(this);
        // Receives every touch from dispatchTouchEvent; onFling is the only callback that acts.
        mDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                // Closes when the finger travels more than 500 px downward. With a threshold of 0
                // the vertical velocity only has to be nonzero.
                final int FLING_MIN_DISTANCE = 500;
                final int FLING_MIN_VELOCITY = 0;
                if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    finish();
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

        });
    }

    //保存草稿
    void saveDraft() {
        // A null title is stored as an empty string, so the preference always gets a non-null
        // value.
        PreferenceUtil.putTodoTaskDraft("todo_task_draft", mTaskTitle == null ? "" : mTaskTitle);
    }

    //读取草稿
    private void restoreDraft() {
        // setText fires the text watcher, which updates mTaskTitle and the counter ring and
        // re-saves the same draft. The cursor is then placed at the end.
        String draft = PreferenceUtil.getTodoTaskDraft("todo_task_draft");
        if (!StringUtils.isEmpty(draft)) {
            EditText edit = (EditText) findViewById(R.id.edit);
            edit.setText(draft);
            edit.setSelection(draft.length());
        }

    }

    //清除草稿
    void clearDraft() {
        PreferenceUtil.putTodoTaskDraft("todo_task_draft", "");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event reaches the detector before normal dispatch and its result is ignored, so
        // children still receive touches and a fling is seen even when a child consumes it.
        mDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_task_edit;
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initView(Context context) {
        // Tapping the content_ryv view closes the screen.
        findViewById(R.id.content_ryv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanFinish();
            }
        });

        new StatusBarTinter(this).tintStatusBar(Integer.MIN_VALUE);

        mProgressRingLayout = (ProgressRingLayout) findViewById(R.id.counter);
        // The ring's total is the title length limit; the text watcher supplies the current
        // length.
        mProgressRingLayout.setTotal(getResources().getInteger(R.integer.title_max_length));
        mProgressRingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission happens only with a connection. The draft is cleared after
                // submitting, so the next opening starts empty, and then the screen closes.
                if (!NetworkUtil.isNetworkStateConnected()) {
                    CommonUtils.showToast(R.string.network_error);
                } else {
                    OATaskLogic.reportTodoEvent(1, -1);
                    mPresenter.submitNewTask();
                    clearDraft();
                    finish();
                }
            }
        });

        //输入框监听
        EditText edit = (EditText) findViewById(R.id.edit);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Updating the title, counter and draft on every edit keeps the draft current
                // however the screen is left.
                mTaskTitle = s.toString();
                mProgressRingLayout.setCurrent(s.toString().length());
                saveDraft();
            }
        });

        View taskDate = findViewById(R.id.option_date);
        View taskAlert = findViewById(R.id.option_alert);
        iniKey(taskDate, taskAlert, edit);

        findViewById(R.id.option_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When friends are already chosen, the selection screen gets a copy with the
                // creator added, so mFriendsList itself is left unchanged. With no friends it
                // opens the general contact picker with nothing preselected.
                if (mFriendsList.size() > 0) {
                    ArrayList<ContactsSelectSort> copy = new ArrayList<>(mFriendsList);
                    copy.add(TaskCreateHelper.buildCreatorSort());
                    ActivityNavigator.startTaskSelectContacts(TaskEditActivity.this,
                            0, 0, 1, 0,
                            copy,
                            OATaskAttendeeDB.getInstance().getSortByName(AccountUtil.getInstance().getNowUser().account));
                } else {
                    ActivityNavigator.startContactsSelect(TaskEditActivity.this, new ArrayList<ContactsSelectSort>());
                }
            }
        });

        // This runs last so that the text watcher is already attached when the draft is put back.
        restoreDraft();
    }

    @Override
    protected void initListener(Context context) {

    }

    @Nullable
    public String getTaskTitle() {
        return mTaskTitle;
    }


    /**
     * The chat id, chat type and ctype travel as the extras chatid, chattype and ctype.
     */
    public static Intent buildIntent(Context context, long chatId, int chatType, int ctype) {
        Intent intent = new Intent(context, TaskEditActivity.class);
        intent.putExtra("chatid", chatId);
        intent.putExtra("chattype", chatType);
        intent.putExtra("ctype", ctype);
        return intent;
    }

    private void iniKey(View taskDate, View taskAlert, EditText edit) {
        KPSwitchPanelLinearLayout panel = (KPSwitchPanelLinearLayout) findViewById(R.id.panel_root);
        panel.setIgnoreRecommendHeight(false);
        // One picker instance serves both panels, since DateTimePicker keeps no state.
        mDateView = new DateTimePicker();

        View datePanel = panel.findViewById(R.id.sub_panel_1);
        View remindPanel = panel.findViewById(R.id.sub_panel_2);
        // Passing deadTime's current value means 0 opens the picker at the present time with its
        // remove link hidden.
        mDateView.bindPicker(
                datePanel,
                getString(R.string.task_end_time_label),
                new DateTimePicker.Callback() {
                    @Override
                    public void onDateSelected(long time) {
                        // Each commit hands the panel and edit to KPSwitchConflictUtil.resetPanel,
                        // ticks the matching check box and stores the time; a clear unticks it and
                        // stores 0.
                        KPSwitchConflictUtil.resetPanel(datePanel, edit);
                        ((CheckBox) findViewById(R.id.check_date)).setChecked(true);
                        deadTime = time;
                    }

                    @Override
                    public void onCleared() {
                        KPSwitchConflictUtil.resetPanel(datePanel, edit);
                        ((CheckBox) findViewById(R.id.check_date)).setChecked(false);
                        deadTime = 0;
                    }

                    @Override
                    public void onTimeChanged(long time) {

                    }

                    @Override
                    public boolean isTimeValid(long time) {
                        // The deadline is checked against the reminder as it currently stands; 0
                        // means no reminder is set.
                        return mDateView.isValidDeadline(time, remindTime);
                    }
                },
                deadTime);

        mDateView.bindPicker(
                remindPanel,
                getString(R.string.set_remind_time),
                new DateTimePicker.Callback() {
                    @Override
                    public void onDateSelected(long time) {
                        KPSwitchConflictUtil.resetPanel(remindPanel, edit);
                        ((CheckBox) findViewById(R.id.check_alert)).setChecked(true);
                        remindTime = time;
                    }

                    @Override
                    public void onCleared() {
                        KPSwitchConflictUtil.resetPanel(remindPanel, edit);
                        ((CheckBox) findViewById(R.id.check_alert)).setChecked(false);
                        remindTime = 0;
                    }

                    @Override
                    public void onTimeChanged(long time) {

                    }

                    @Override
                    public boolean isTimeValid(long time) {
                        // The reminder is checked against the current deadline; 0 means no
                        // deadline is set.
                        return mDateView.isValidRemindTime(time, deadTime);
                    }
                },
                remindTime);

        KeyboardUtil.attach(this, panel);
        // The title field gives up focus while a picker panel is visible and takes it back when
        // the panel is hidden. Each PanelBinding ties a panel to the option view that opens it.
        KPSwitchConflictUtil.attach(panel, edit, (visible, i) -> {
            if (visible) {
                edit.clearFocus();
            } else {
                edit.requestFocus();
            }
        }, new KPSwitchConflictUtil.PanelBinding(datePanel, taskDate),
                new KPSwitchConflictUtil.PanelBinding(remindPanel, taskAlert));
    }


    @Override
    public void finish() {
        // Every exit path, including back, a fling and submission, goes through cleanFinish.
        cleanFinish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public long getDeadTime() {
        return deadTime;
    }

    public long getRemindTime() {
        return remindTime;
    }


    /**
     * Posting through runOnUiThread lets callers on any thread show a toast.
     */
    public void showToast(String text) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CommonUtils.showToast(text);
            }
        });
    }


    public void showToast(@StringRes int id) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CommonUtils.showToast(id);
            }
        });
    }

    public ArrayList<ContactsSelectSort> getFriends() {
        return mFriendsList;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of request code 12 with data updates the contact list.
        if (requestCode == 12 && data != null) {
            ArrayList<ContactsSelectSort> contacts = data.getParcelableArrayListExtra("contacts");
            if (contacts != null && contacts.size() > 0) {
                // A null or empty contact list keeps the previous selection rather than clearing
                // it.
                mFriendsList.clear();
                for (ContactsSelectSort sort : contacts) {
                    // The current user's own account is left out, matched against each contact's
                    // Baidu id.
                    if (!AccountUtil.getInstance().getNowUser().account.equals(sort.getBaiduId())){
                        mFriendsList.add(sort);
                    }
                }
            }
            CheckBox check = (CheckBox) findViewById(R.id.check_contact);
            // The contact check box shows whether any friend remains selected.
            if (mFriendsList.size() > 0) {
                check.setChecked(true);
            } else {
                check.setChecked(false);
            }
        }

        // The soft input is toggled after every result, including cancelled results and other
        // request codes.
        toggleSoftInput();
    }

    private void toggleSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // The two 1 values are InputMethodManager.SHOW_IMPLICIT and HIDE_IMPLICIT_ONLY.
        imm.toggleSoftInput(1, 1);
    }
}
