/*
 * Shows and edits the attendee list of one task. The intent supplies the organizer, the attendees,
 * a select mode and a local task id. initSelectViews fills missing names from the attendee
 * database, takes the organizer out of the list, snapshots what is left and decides which edit
 * controls to show. The contact picker result (onResult) and row deletions (deleteItem) keep
 * addedAccounts and deletedAccounts as a diff against that snapshot. On done, mode 0 submits the
 * diff through the presenter and closes in onUpdateResult on success; any other mode returns the
 * organizer, the list and the diff as an activity result.
 */
package com.baidu.hi.task.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactsSelectAdapter2;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.OATaskAttendeeDB;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.task.TaskBaseActivity;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.presenter.TaskCreator;
import com.baidu.hi.task.presenter.TaskViewPresenter;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.todo_select_contacts)
@SuppressLint("Registered")
public class TaskSelectContactsActivity extends TaskBaseActivity implements ContactsSelectAdapter2.ItemDeleteListener, TaskUpdateView {

    private static final String TAG = "TaskSelectContactsActivity";

    @ViewById protected Button btAdd;

    @ViewById protected ImageView ivCHeader;

    @ViewById protected NaviBar naviBar;

    @ViewById protected TextView tvCName;

    @ViewById protected ListView listContacts;

    @ViewById protected LinearLayout alay;

    /**
     * Built in initParam; used only in mode 0, where done submits the attendee change through
     * createTask.
     */
    TaskCreator presenter;

    /**
     * Working list that the adapter shows; after initSelectViews it never holds the organizer.
     * Each run of initSelectViews replaces it with the list from the intent.
     */
    ArrayList<ContactsSelectSort> mContactsSelectSort = new ArrayList<>();

    /**
     * Attendees as first loaded, organizer excluded; the baseline for isPreviousAttendents and
     * deleteItem.
     */
    private final ArrayList<ContactsSelectSort> initialAccounts = new ArrayList<>();

    /**
     * Contacts added in this session that were not in the snapshot; sent back or submitted as part
     * of the change.
     */
    final ArrayList<ContactsSelectSort> addedAccounts = new ArrayList<>();

    /**
     * Snapshot members removed in this session; an entry leaves this list again if a contact with
     * the same Baidu id is added back.
     */
    final ArrayList<ContactsSelectSort> deletedAccounts = new ArrayList<>();

    /**
     * Read from the "select" extra; 0 edits an existing task's attendees in place, and any other
     * value returns the selection to the caller.
     */
    int selectType = -1;

    private ContactsSelectAdapter2 mContactsSelectAdapter;

    ContactsSelectSort orgnizer;

    /**
     * Local task id from the "taskId" extra, used to look up the task for permissions and for
     * submission.
     */
    long taskId;

    private final Handler handler = new SelectContactsHandler(this);

    /**
     * The three listed codes reload the organizer and attendees from the intent extras and rebuild
     * the adapter; other messages are ignored.
     */
    void handleMessage(final Message msg) {
        switch (msg.what) {
            case 12369:
            case 12375:
            case 524290:
                initCreatorInfo();
                initSelectViews();
                break;
            default:
        }
    }

    /**
     * Runs once views are bound: wires the navigation bar and the add button, loads the organizer,
     * then builds the attendee list.
     */
    @AfterViews
    public void init() {
        initNaviBar();
        initSelectViews();
    }

    private void initNaviBar() {
        naviBar.setForwardVisibility(View.VISIBLE);
        naviBar.setForwardImg(R.drawable.txt_button_selector);
        naviBar.setForwardTitle(getString(R.string.done));
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0: unchanged attendees just close the screen. Otherwise the task is looked
                // up and the diff is sent with its end time turned from milliseconds into seconds,
                // so 90000 becomes 90. If the lookup returns null, the click does nothing.
                if (selectType == 0) {
                    if (!isPreviousAttendents()) {
                        OATask task = OATaskLogic.getInstance().getTaskByLocalIdSafe(taskId);
                        if (task != null) {
                            presenter.createTask(task.taskId, task.title, task.description, addedAccounts, deletedAccounts, task.endTime / 1000, 0, 2);
                        }
                    } else {
                        finish();
                    }
                } else {
                    // The organizer is not counted in this limit. The add button refuses at 99,
                    // but one picker result can push the list past that, and this check catches
                    // it.
                    if (mContactsSelectSort.size() > 99) {
                        CommonUtils.showToast(R.string.max_attendent);
                    } else {
                        // The organizer is marked "#" and put at index 0 of a new list, so the
                        // caller gets the organizer first and then the attendees; the working list
                        // stays without the organizer.
                        orgnizer.setPinyinName("#");
                        ArrayList<ContactsSelectSort> temp = new ArrayList<>();
                        temp.add(0, orgnizer);
                        temp.addAll(mContactsSelectSort);

                        // The launching intent is reused to carry the result, so its original
                        // extras go back to the caller as well.
                        Intent returnIntent = getIntent();
                        returnIntent.putParcelableArrayListExtra("contacts", temp);
                        returnIntent.putParcelableArrayListExtra("added", addedAccounts);
                        returnIntent.putParcelableArrayListExtra("deleted", deletedAccounts);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
            }
        });

        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyHint();
            }
        });

        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts with the organizer followed by the current attendees; its
                // answer is handled in onResult.
                if (mContactsSelectSort.size() >= 99) {
                    CommonUtils.showToast(R.string.max_attendent);
                } else {
                    ArrayList<ContactsSelectSort> mContactsSelect = new ArrayList<>();
                    mContactsSelect.add(orgnizer);
                    mContactsSelect.addAll(mContactsSelectSort);
                    ActivityNavigator.startContactsSelect(TaskSelectContactsActivity.this, mContactsSelect);
                }
            }
        });

        initCreatorInfo();
    }

    @Override
    public void onBackPressed() {
        modifyHint();
    }

    void modifyHint() {
        // Read-only screens, where the add button is hidden, close at once. Editable screens close
        // directly when nothing changed or the mode is not 0. Only mode-0 edits with pending
        // changes ask first: the left button keeps the screen and the right one discards and
        // finishes.
        if (btAdd.getVisibility() != View.VISIBLE) {
            finish();
        } else {
            if (isPreviousAttendents() || selectType != 0) {
                finish();
            } else {
                DialogLogic.getInstance().showContextDialogIfActive(this, "", getString(R.string.cancel_attendents),
                        getString(R.string.button_cancel), getString(R.string.button_confirm),
                        new DialogLogic.DialogCallback() {
                            //left button
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }
                            //right button
                            @Override
                            public boolean rightLogic() {
                                finish();
                                return true;
                            }
                        }).show();
            }
        }
    }

    private void initCreatorInfo() {
        // Both values come from the intent; the organizer extra must be present, since its name,
        // head image and friend id are read below without a check.
        orgnizer = getIntent().getParcelableExtra("orgnizer");
        selectType = getIntent().getIntExtra("select", -1);
        tvCName.setText(orgnizer.getDisplayName());
        ImageLoader2.getInstance().loadImage(orgnizer.getHeadMd5(), R.drawable.default_headicon_online, ivCHeader,
                orgnizer.getFriendId().longValue(), true, "TaskSelectContactsActivity");
    }

    private void initSelectViews() {
        // A missing display name is filled from the attendee database, by Baidu id first and then
        // by friend id. If the stored name is null, the id itself is used as text. An entry with
        // neither id gets an empty name and no head image.
        mContactsSelectSort = getIntent().getParcelableArrayListExtra("contacts");
        boolean includeMySelf = false;
        for (ContactsSelectSort item : mContactsSelectSort) {
            if (item.getDisplayName() == null || item.getDisplayName().length() == 0) {
                if (item.getBaiduId() != null) {
                    final ContactsSelectSort sort = OATaskAttendeeDB.getInstance().getSortByName(item.getBaiduId());
                    item.setDisplayName((sort.getDisplayName() == null) ? item.getBaiduId() : sort.getDisplayName());
                    item.setHeadMd5(sort.getHeadMd5());
                } else if (item.getFriendId() != null) {
                    final ContactsSelectSort sort = OATaskAttendeeDB.getInstance().getSortByImid(item.getFriendId());
                    item.setDisplayName((sort.getDisplayName() == null) ? String.valueOf(item.getFriendId()) : sort.getDisplayName());
                    item.setHeadMd5(sort.getHeadMd5());
                } else {
                    item.setDisplayName("");
                    item.setHeadMd5(null);
                }
            }
        }
        // The snapshot is taken after names are filled but before the organizer is removed, so the
        // organizer has to be removed from both lists below.
        initialAccounts.clear();
        initialAccounts.addAll(mContactsSelectSort);
        // includeMySelf becomes true only when the signed-in account's Baidu id appears in the
        // list, which at this point still includes the organizer.
        for (ContactsSelectSort item : mContactsSelectSort) {
            if (item.getBaiduId() != null && item.getBaiduId().equals(AccountUtil.getInstance().getNowUser().account)) {
                includeMySelf = true;
                break;
            }
        }
        // Only the first entry with the organizer's Baidu id is removed. Breaking right after the
        // removal also stops the for-each from going on over a changed list, which would throw
        // ConcurrentModificationException.
        for (ContactsSelectSort item : mContactsSelectSort) {
            if (item.getBaiduId() != null && item.getBaiduId().equals(orgnizer.getBaiduId())) {
                mContactsSelectSort.remove(item);
                initialAccounts.remove(item);
                break;
            }
        }
        if (mContactsSelectSort.size() > 0) {
            alay.setVisibility(View.VISIBLE);
        } else {
            alay.setVisibility(View.GONE);
        }

        filledDataByContacts(mContactsSelectSort);
        mContactsSelectAdapter = new ContactsSelectAdapter2(this, mContactsSelectSort, listContacts, false);
        // Four separate checks each remove edit controls, and none of them brings controls back.
        // Delete, add and done are all hidden for a task with status 4, 5 or 6 or a passed end
        // time in milliseconds, when the current user is not in the list, or when the task was not
        // created by the current user. A user who is not the organizer loses only delete. A
        // missing task skips the first and last checks.
        OATask task = OATaskLogic.getInstance().getTaskByLocalIdSafe(taskId);
        if (task != null && (task.status == 4 || task.status == 5 || task.status == 6
                || (task.endTime > 0 && (task.endTime < System.currentTimeMillis())))) {
            mContactsSelectAdapter.setShowDelete(false);
            btAdd.setVisibility(View.GONE);
            naviBar.setForwardVisibility(View.GONE);
        }
        if (!includeMySelf) {
            mContactsSelectAdapter.setShowDelete(false);
            btAdd.setVisibility(View.GONE);
            naviBar.setForwardVisibility(View.GONE);
        }
        if (!isOrgnizer()) {
            mContactsSelectAdapter.setShowDelete(false);
        }
        if (task != null) {
            if (!task.isCreator()) {
                mContactsSelectAdapter.setShowDelete(false);
                naviBar.setForwardVisibility(View.GONE);
                btAdd.setVisibility(View.GONE);
            }
        }
        mContactsSelectAdapter.setShowFirstLetter(false);
        mContactsSelectAdapter.hideSearchBar();
        mContactsSelectAdapter.setDeleteListener(this);
        listContacts.setAdapter(mContactsSelectAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initView(Context context) {
    }

    @Override
    protected void initParam(Context context) {
        presenter = new TaskViewPresenter(this);
        taskId = getIntent().getLongExtra("taskId", 0);
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
    }

    /**
     * Sets each contact's index letter from the first pinyin character, upper-cased. A letter from
     * A to Z is kept; anything else, and any blank name, becomes "#". Also calls
     * setReadyForTodo(true) on every entry.
     */
    private void filledDataByContacts(ArrayList<ContactsSelectSort> mContacts) {
        int recMLSize = mContacts.size();
        for (int i = 0; i < recMLSize; i++) {
            final String name = mContacts.get(i).getDisplayName();
            if (StringUtil.isNotBlank(name)) {
                final CharacterParser cp = CharacterParser.getInstance();
                String pinyin = cp.toPinyin(name);
                String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());
                // 正则表达式，判断首字母是否是英文字母
                if (sortString.matches("[A-Z]")) {
                    mContacts.get(i).setPinyinName(sortString);
                } else {
                    mContacts.get(i).setPinyinName("#");
                }
            } else {
                mContacts.get(i).setPinyinName("#");
            }

            mContacts.get(i).setReadyForTodo(true);
        }
    }

    @OnActivityResult(12)
    void onResult(int resultCode, Intent data) {
        // Contacts whose Baidu id matches an attendee already listed are skipped. Contacts with no
        // Baidu id are always added. Each addition is recorded in addedAccounts, unless it restores
        // an attendee deleted earlier, which is then taken out of deletedAccounts instead.
        if (data != null) {
            ArrayList<ContactsSelectSort> create = data.getParcelableArrayListExtra("contacts");
            for (ContactsSelectSort item : create) {
                // The organizer is never added as an attendee; an item with a null Baidu id passes
                // this test.
                boolean canAdd = !(item.getBaiduId() != null && item.getBaiduId().equals(this.orgnizer.getBaiduId()));
                // The loop variable named orgnizer is each listed attendee, not the organizer
                // field; any Baidu id match with the list blocks the add.
                for (ContactsSelectSort orgnizer : mContactsSelectSort) {
                    if (item.getBaiduId() != null && orgnizer.getBaiduId() != null && orgnizer.getBaiduId().equals(item.getBaiduId())) {
                        canAdd = false;
                    }
                }
                if (canAdd) {
                    ContactsSelectSort restored = null;
                    for (ContactsSelectSort deleted : deletedAccounts) {
                        if (item.getBaiduId() != null && item.getBaiduId().equals(deleted.getBaiduId())) {
                            restored = deleted;
                            break;
                        }
                    }
                    // Adding back a deleted attendee restores the original snapshot object, so
                    // initialAccounts.contains still finds it if it is deleted again.
                    if (restored != null) {
                        deletedAccounts.remove(restored);
                        mContactsSelectSort.add(restored);
                    } else {
                        mContactsSelectSort.add(item);
                        addedAccounts.add(item);
                    }
                    mContactsSelectAdapter.notifyDataSetChanged();
                }
            }
            if (mContactsSelectSort.size() > 0) {
                alay.setVisibility(View.VISIBLE);
            }
            // Runs after the loop so newly added entries also get an index letter.
            filledDataByContacts(mContactsSelectSort);
        }
    }

    @Override
    public void deleteItem(int position) {
        // A snapshot member moves to deletedAccounts. An entry added in this session is only
        // dropped from addedAccounts, so adding and then deleting the same contact leaves both
        // diff lists as they were. The section hides once the list is empty.
        if (initialAccounts.contains(mContactsSelectSort.get(position))) {
            deletedAccounts.add(mContactsSelectSort.get(position));
        } else {
            addedAccounts.remove(mContactsSelectSort.get(position));
        }
        mContactsSelectSort.remove(position);
        if (mContactsSelectSort.size() <= 0) {
            alay.setVisibility(View.GONE);
        }
        mContactsSelectAdapter.notifyDataSetChanged();
    }

    boolean isPreviousAttendents() {

        // Counts matching pairs between the current list and the snapshot, comparing Baidu ids
        // first and friend ids otherwise; different sizes return false at once. Example: snapshot
        // [A, B] and current [A, C] give one match against a size of 2, so false; current [B, A]
        // gives 2, so true whatever the order.
        if (initialAccounts.size() != mContactsSelectSort.size()) {
            return false;
        }
        int same = 0;
        for (ContactsSelectSort item : mContactsSelectSort) {
            for (ContactsSelectSort account : initialAccounts) {
                if (account.getBaiduId() != null && item.getBaiduId() != null
                        && account.getBaiduId().equals(item.getBaiduId())) {
                    same++;
                } else if (account.getFriendId() != null && item.getFriendId() != null
                        && account.getFriendId().equals(item.getFriendId())) {
                    same++;
                }
            }
        }
        return same == initialAccounts.size();
    }

    //判断是否为Owner
    private boolean isOrgnizer() {
        // Organizer status is decided by comparing the organizer's friend id with the signed-in
        // user's imid, not by Baidu id.
        if (orgnizer.getFriendId().equals(AccountUtil.getInstance().getNowUser().imid)) {
            return true;
        }
        return false;
    }

    @Override
    public void onUpdateResult(String step, boolean success, String errorMessage) {
        // Receives the outcome of the mode-0 submission. Success shows a toast and closes the
        // screen; failure keeps the screen open and shows the given message when it is non-empty,
        // or a generic failure text otherwise.
        if (success) {
            CommonUtils.showToast(getString(R.string.modify_success));
            finish();
        } else {
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.task_update_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch handling is passed to the base class's dispatchTouchProcess.
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void onDestroy() {
        // The adapter exists only after initSelectViews has run, hence the null check; loading is
        // stopped before the base teardown.
        if ( mContactsSelectAdapter != null ) {
            mContactsSelectAdapter.stopLoading();
        }
        super.onDestroy();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity in memory;
     * messages that arrive after it is collected are dropped.
     */
    private static class SelectContactsHandler extends Handler {

        private final WeakReference<TaskSelectContactsActivity> activityRef;

        SelectContactsHandler(TaskSelectContactsActivity activity) {
            activityRef = new WeakReference<TaskSelectContactsActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final TaskSelectContactsActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }

    }
}
