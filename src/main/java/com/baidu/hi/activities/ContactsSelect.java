/*
 * Lets the user pick contacts, phone numbers or corporate employees, then acts on the picks
 * according to the startFrom extra read in initParam: it returns them to the caller, creates a
 * group or topic, adds members to one, or starts or extends a voice call. Four pages sit in
 * scrollViews (main entrance, sub entrance, contact list and organisation tree), and the state
 * field together with resetNaviBar keeps the title bar in step as the user moves between them.
 * Each pick becomes a header view in contactsSelectHeaderContainer; the confirm button reads that
 * strip, and the strip's add and remove callbacks keep the check marks in every list adapter in
 * step. Request results are handled in handleMessage on the weakly held handler, and delayed tasks
 * send timeout codes that the same switch handles when no reply comes in time. Event-bus
 * subscribers reload the department tree and department staff on worker threads and post all view
 * changes back to the main thread.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactGroupAdapter;
import com.baidu.hi.adapter.ContactTreeAdapter;
import com.baidu.hi.adapter.ContactsSelectAdapter2;
import com.baidu.hi.adapter.ContactsSelectAllAdapter;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.eapp.db.DepartmentDBUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.event.GetAllEmployeeFinishEvent;
import com.baidu.hi.eapp.event.GetTreeDeptEmployeeEvent;
import com.baidu.hi.eapp.event.GetTreeDeptEvent;
import com.baidu.hi.eapp.logic.CorpAuthDataLogic;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.ContactsGroupItem;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.entity.FriendSelect;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.luckymoney.Loading;
import com.baidu.hi.ui.DataSetChangeListener;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ContactSortComparator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.ProgressDialogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.hi.voice.view.AddPhoneNumActivity;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.widget.CircleImageView;
import com.baidu.hi.widget.ColumnHorizontalScrollView;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.ContactsSelectPhoneNumHeaderWrapper;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

public class ContactsSelect extends BaseActivity implements DataSetChangeListener, ContactsSelectHeaderContainer.ChildChangeListener, PageContainer.PageListener,
        ContactsSelectAdapter2.ItemDeleteListener {

	private static final String TAG = "ContactsSelect";
	/**
	 * Index of the organisation tree page inside scrollViews, added after the three PAGE_ pages in
	 * initView. The same value is stamped as the group id on headers picked from the tree, see
	 * addContactTreeSelectFriend.
	 */
	private static final int CONTACT_TREE = 3;
	/**
	 * A list longer than this many rows shows the letter index bar and section letters; both
	 * initLetterSearchBar overloads apply it, and for built lists the count includes the blank
	 * search row at index 0.
	 */
	private static final int NEED_SHOW_LETTERBAR_NUM = 15;

	/**
	 * Child indices of the pages inside scrollViews; they hold only because initView adds the
	 * pages in exactly this order.
	 */
	private static final int PAGE_MAIN_ENTRANCE = 0;
	private static final int PAGE_SUB_ENTRANCE = 1;
	private static final int PAGE_LIST = 2;

    /**
     * Records how the current page was reached so back navigation returns to the right page: from
     * PAGE_LIST, STATE_LIST_FROM_SUB goes back to the sub entrance, while STATE_LIST_FROM_MAIN and
     * STATE_LIST_SUB go back to the main entrance.
     */
    private static final int STATE_ENTRANCE_MAIN = 0;
    private static final int STATE_ENTRANCE_SUB = 1;
    private static final int STATE_LIST_FROM_MAIN = 2;
    private static final int STATE_LIST_FROM_SUB = 3;
    private static final int STATE_LIST_SUB = 4;

	//record call
    public static final String START_FROM_VALUE_MENU_VOICE = "start_from_value_menu_voice";
	/**
	 * Values of the START_FROM_KEY extra. startFrom holds one of them and is compared
	 * case-insensitively throughout; it decides what the confirm button does, the button caption,
	 * the minimum number of picks and which search the overlay runs.
	 */
	public static final String START_FROM_NFC_HIBOX_CALL = "start_from_nfc_hibox_call";
    public static final String START_FROM_VALUE_MENU = "start_from_value_menu";
    public static final String START_FROM_VALUE_CHAT_VOICE_DOUBLE = "start_from_value_chat_voice_double";
    public static final String START_FROM_VALUE_CHAT_VOICE_MULTI = "start_from_value_chat_voice_multi";

    // todo create
    public static final String START_FROM_CREATE_TODO = "start_from_create_todo";
    // voice
    public static final String KEY_SELECT_MEMBER_NUM = "key_select_member_num";
    /**
     * How many members are already present and how many may be present in total; a new pick is
     * refused once memberNum plus the number of headers reaches the maximum, while unchecking
     * stays allowed.
     */
    public static final String KEY_SELECT_MEMBER_MAX_NUM = "key_select_member_max_num";

    // topic
    public static final String START_FROM_VALUE_CHAT = "start_from_value_chat";
    public static final String START_FROM_VALUE_TOPIC = "start_from_value_topic";

    // group
    public static final String START_FROM_CREATE_GROUP = "start_from_create_group";
    public static final String START_FROM_GROUP_ADD_MEMBER = "start_from_group_add_member";

    public static final String KEY_DEFAULT_SELECT_PHONE = "key_default_select_phone";
    /**
     * Read in initParam together with START_FROM_KEY and KEY_IMID: the preselected friends, and
     * the friends that may not be picked, to which the signed-in user is always appended.
     */
    public static final String KEY_DEFAULT_SELECT_FRIENDS = "key_default_select_friends";
    public static final String KEY_CANNOT_SELECT_FRIENDS = "key_cannot_select_friends";
    public static final String KEY_IMID = "key_imid";
    public static final String START_FROM_KEY = "start_from_key";

    /**
     * Built lazily by showLoading(boolean) and reused for every later request; onDestroy dismisses
     * it.
     */
    private Dialog loadingDialog;

	/**
	 * CharacterParser实例
	 */
	private CharacterParser characterParser;
	/**
	 * Holds the four pages; its getCurrentScreen value decides which adapters the header add and
	 * remove callbacks update.
	 */
	PageContainer scrollViews;
	NaviBar navibarLayout;

	ListView listContacts;

	ContactsSelectAdapter2 mContactsSelectAdapter;
	ProgressBar loadingView;
	private View contactsGroupContainer;
	FrameLayout contactsContainer;
	private ListView listContactsGroup;
    private ListView subListContactsGroup;
	private View noContactsGroup;
	private View noContacts;
	LetterSearchBar letterSearchBar;
	private TextView letterSearchDialog;
    View subContactsGroupContainer;
    private View subNoContactsGroup;
	LinearLayout mRadioGroup_content;
	ColumnHorizontalScrollView mColumnHorizontalScrollView;

	private RelativeLayout rlColumn;

	private ImageView shadeLeft;
		
	private ImageView shadeRight;

	/**
	 * Rows shown on PAGE_LIST when opened from a main entrance group; when the list is non-empty,
	 * row 0 is a blank entry that stands for the search row.
	 */
	ArrayList<ContactsSelectSort> mContactsSelectSort;
	/**
	 * Main entrance adapter; its rows with select count 2 are single contacts that can be checked
	 * in place, and it is refreshed on every page when a header is added or removed.
	 */
	ContactsSelectAllAdapter mContactsGroupAdapter;
	ContactGroupAdapter mSubContactsGroupAdapter;
	PinnedExpandableListView mContactListView;
	ContactTreeAdapter mContactTreeAdapter;
	
	/**
	 * Strip of header views, one per picked contact or number. It is the selection the confirm
	 * button submits, and its ChildChangeListener callbacks, delivered to this activity, keep the
	 * list check marks in step.
	 */
	ContactsSelectHeaderContainer contactsSelectHeaderContainer;
	private HorizontalSmoothScrollView contactsSelectScroll;
	Button btnContactsSelect;
	private TextView contactTreeClose;
	TextView contactTreeTitle;
	private ImageButton contactTreeBackBtn;
	private TextView contactTreeLastStage;
	EmptyView mNoDataView;
	/**
	 * Department the tree currently shows; the tree event handlers ignore replies for other
	 * departments, and the up control and tabs start from it.
	 */
	DepartmentEntity mDepartmentEntity;
	/**
	 * Company and department names for the main entrance, filled on a worker thread by
	 * getCompanyDeptInfo and null until then.
	 */
	String mCorpName;
	String mDeptName;
	/**
	 * Top of the page container's parent, read in startSearch and handed to the search overlay as
	 * its offset.
	 */
	float offset;
    /**
     * True once the delayed progress dialog has actually been shown. Reply handlers then dismiss
     * it; otherwise they remove the pending COMMAND_TIMER_PROGRESS_MSG so the dialog never
     * appears.
     */
    private boolean isProgressShow = false;

	/**
	 * group name pinyin comparator
	 */
	private ContactSortComparator pinyinComparator;
	/**
	 * Opens the whole organisation tree from its root with picking enabled. The tree adapter is
	 * built only on the first open and reused afterwards, with its pick state set before it is
	 * attached.
	 */
	private final View.OnClickListener contactTreeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isEmployeeChoose = true;
			isFromDeptFlag = false;
			if (mContactTreeAdapter == null) {
				mContactTreeAdapter = new ContactTreeAdapter(
						ContactsSelect.this, mContactListView);
				setContractTreeAdapterData();
				mContactListView.setAdapter(mContactTreeAdapter);
			}
			
			// Loads departments on a worker thread; the page is shown at once below and filled
			// when the posted updates arrive.
			getDepartmentsInfo();
			
            // Groups left expanded from an earlier visit would otherwise stay open under the new
            // root.
            collapseAllGroups();
            
			showContactTeeView();

		}
	};


	/**
	 * Same as contactTreeClickListener except that isFromDeptFlag is set, so getDepartmentsInfo
	 * opens the tree at the user's own department through dealWithFromDeptRedirect, and the groups
	 * are not collapsed first.
	 */
	private final View.OnClickListener currentDeptClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isEmployeeChoose = true;
			isFromDeptFlag = true;
			if (mContactTreeAdapter == null) {
				mContactTreeAdapter = new ContactTreeAdapter(
						ContactsSelect.this, mContactListView);
				setContractTreeAdapterData();
				mContactListView.setAdapter(mContactTreeAdapter);
			}
			getDepartmentsInfo();
			showContactTeeView();

		}
	};

	/**
	 * Posted one second after a request is sent; if a reply arrives first the handler removes it,
	 * so the progress dialog only appears for slow replies.
	 */
	private static final int COMMAND_TIMER_PROGRESS_MSG = 100;
    /** Command timer start */
    public static final int COMMAND_TIMER_START = 1;
    /** Command timer halt */
    public static final int COMMAND_TIMER_HALT = 2;

	/** 想要选择的 成员的 数量 */
	int memberNum = 0;
	/** 创建时最多可选多少 成员 */
	int memberMaxNum = Integer.MAX_VALUE;
	
	
	/**
	 * Five-second timeout task for topic creation and topic invites; each topic reply code cancels
	 * it, and updateCommandTimer cancels it before starting a new one.
	 */
	private Future mCommandTimer;
	/**
	 * Group whose members PAGE_LIST currently shows, -1 when none. Friend headers remember the
	 * group they were picked from, so removing a header only touches list rows when that same
	 * group is still on screen.
	 */
	long currentGroupId = -1;
    /**
     * Page size passed to every department tree and department staff fetch.
     */
    private static final int PAGE_SIZE = 500;

	/**
	 * Holds the activity only through a WeakReference, so delayed messages still queued do not
	 * keep a finished activity alive; messages that arrive after the activity has been collected
	 * are dropped.
	 */
	private static final class WeakContactsHandler extends Handler {
		private final WeakReference<ContactsSelect> activityRef;
		
		WeakContactsHandler(ContactsSelect activity) {
			activityRef = new WeakReference<ContactsSelect>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ContactsSelect activity = activityRef.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Returned by initHandler; COMMAND_TIMER_PROGRESS_MSG is posted and removed on this handler
	 * directly.
	 */
	final Handler contactsSelectHandler = new WeakContactsHandler(this);

	/**
	 * Handles result and timeout codes for group creation, topic creation and invites, and group
	 * member adds. The first switch cancels the matching timer, shows toasts, opens a chat or
	 * finishes; the second switch then re-enables the confirm button and clears the progress
	 * dialog for the topic failure and timeout codes.
	 */
	void handleMessage(Message msg) {
		switch (msg.what) {

        // Code 18 serves two flows: while a group create timer exists it shows the group
        // verify-code dialog from an image file at a fixed path and breaks out early; otherwise it
        // takes an image path from msg.obj for the topic verify-code dialog.
        case 18: {
			if (groupCreateTimer != null) {
				groupCreateTimer.cancel(false);
				onChildNumChanged();
				showLoading(false);
				// A null bitmap means no image could be decoded from that path, which is reported
				// as a group create failure instead of a dialog.
				Bitmap imageCode = BitmapFactory.decodeFile("/data/data/com.baidu.hi.duenergy/v_code.jpg");
				if (null == imageCode) {
					CommonUtils.showToast(R.string.group_create_error);
				} else {
					GroupLogic.getInstance().showVerifyCodeDialog(this, imageCode);
				}
				break;
			}
            if (mCommandTimer != null) {
                mCommandTimer.cancel(false);
            }
            String codePath = (String)msg.obj;
            if(StringUtil.isNotBlank(codePath)) {
                TopicLogic.getInstance().showVerifyCodeDialog(this, codePath);
            }
            // Either dismiss the progress dialog that is already up or stop the queued one from
            // appearing later.
            if(isProgressShow){
                ProgressDialogUtil.dismissProgressDialog();
            }else{
                contactsSelectHandler.removeMessages(COMMAND_TIMER_PROGRESS_MSG);
            }
		} break;
		
		// Only reached when one second passed after a request and no reply removed this message
		// first.
		case COMMAND_TIMER_PROGRESS_MSG:
		    isProgressShow = true;
			ProgressDialogUtil.showProgressDialog(this, getResources().getString(R.string.loading));
			break;

        // Group created: msg.obj carries the new group id as text. A positive id shows the success
        // toast, opens that group's chat and returns RESULT_OK; a missing or non-positive id only
        // hides the loading dialog and leaves the screen open.
        case 4124:
            if (groupCreateTimer != null) {
                groupCreateTimer.cancel(false);
            }
            showLoading(false);
            if (msg.obj != null) {
                long groupId = Long.parseLong(msg.obj.toString());
                if(groupId > 0) {
                    CommonUtils.showToast(R.string.group_create_success);
                    GroupLogic.getInstance().requestCorpIds(groupId);
                    ActivityNavigator.startActivityWithIdExtras(this,
                            Chat.class, "chatUserImid", groupId,
                            "chat_intent_type",
                            2,"chat_unread_nums",0);
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                    return;
                }
            }
        break;
        // Group creation failed: an Integer msg.obj selects the toast, for example 401 the
        // permissions text, 453 the maximum text and any unlisted code the generic error.
        // onChildNumChanged re-enables the confirm button that the click disabled.
        case 4125:
            if (groupCreateTimer != null) {
                groupCreateTimer.cancel(false);
            }
            showLoading(false);
            onChildNumChanged();
            if (msg.obj instanceof Integer) {
                int code = (Integer) msg.obj;
                if (code == 401) {
                    CommonUtils.showToast(R.string.group_create_error_permissions);
                } else if (code == 404) {
                    CommonUtils.showToast(R.string.group_create_error_name);
                } else if (code == 413) {
                    CommonUtils.showToast(R.string.group_create_error_banned);
                } else if (code == 453) {
                    CommonUtils.showToast(R.string.group_create_error_maximum);
                } else {
                    CommonUtils.showToast(R.string.group_create_error);
                }
            }
        break;
            
        // Topic created: the bundle carries topic_id and an optional failed_list of members that
        // could not be added, whose names are joined with spaces into one toast. The chat opens
        // only when no call is in progress; the activity finishes only if a bundle was attached.
        case 12354: {
            if (mCommandTimer != null) {
                mCommandTimer.cancel(false);
            }
            if(isProgressShow){
                ProgressDialogUtil.dismissProgressDialog();
            }else{
                contactsSelectHandler.removeMessages(COMMAND_TIMER_PROGRESS_MSG);
            }
            // peekData returns null when no bundle was attached, instead of creating an empty one
            // as getData would.
            Bundle bd = msg.peekData();
            if(bd != null){
                long topicId = bd.getLong("topic_id");
                TopicMember[] invalidList = (TopicMember[])bd.getParcelableArray("failed_list");
                if (invalidList != null && invalidList.length != 0) {
                    StringBuilder ownersb = new StringBuilder();
                    for (int i = 0; i < invalidList.length; i++) {
                        if(ownersb.length() != 0){
                            ownersb.append(" ");
                        }
                        ownersb.append(invalidList[i].resolveName());
                    }
                    String tip = String.format(getResources().getString(R.string.topic_add_some_member_fail), ownersb.toString());
                    CommonUtils.showToast(tip);
                }

                if (InCallPresenter.getInstance().getCurrentCall() == null) {
                	ActivityNavigator.startActivityWithLongAndIntExtras(this, Chat.class, "chatUserImid", topicId, "chat_intent_type", 6);                
                }
                finish();
            }
        } break;

        // Topic creation failed; the confirm button and progress dialog are restored by the second
        // switch below.
        case 12355:
            if (mCommandTimer != null) {
                mCommandTimer.cancel(false);
            }
            showLoading(false);
            CommonUtils.showToast(R.string.topic_create_fail);
            break;

        // Topic invite result: names in failed_list are joined with spaces. Status 281 shows the
        // partial-failure toast with every name; status 283 shows the non-staff toast, naming only
        // the first failed member and, when several failed, their count.
        case 12358: {
            if (mCommandTimer != null) {
                mCommandTimer.cancel(false);
            }
            if(isProgressShow){
                ProgressDialogUtil.dismissProgressDialog();
            }else{
                contactsSelectHandler.removeMessages(COMMAND_TIMER_PROGRESS_MSG);
            }
            
            Bundle bd = msg.peekData();
            if(bd != null){
                TopicMember[] invalidList = (TopicMember[])bd.getParcelableArray("failed_list");
                
                if (invalidList != null && invalidList.length != 0) {
                    StringBuilder ownersb = new StringBuilder();
                    for (int i = 0; i < invalidList.length; i++) {
                        if(ownersb.length() != 0){
                            ownersb.append(" ");
                        }
                        ownersb.append(invalidList[i].resolveName());
                    }
                    if (bd.getInt("status_code") == 281) {
                        String tip = String.format(getResources().getString(R.string.topic_add_some_member_fail), ownersb.toString());
                        CommonUtils.showToast(tip);
                    } else if (bd.getInt("status_code") == 283) {
                        // Line breaks are removed from the first name; e.g. three failures give
                        // the first name and 3 in group_topic_cannot_person, wrapped in
                        // topic_add_nonStaff_failed, while one failure uses the name alone.
                        String nonStaff = invalidList[0].resolveName().replace("\n", "");
                        String tip = invalidList.length == 1? 
                                getString(R.string.topic_add_nonStaff_failed, nonStaff):
                                    getString(R.string.topic_add_nonStaff_failed, getString(R.string.group_topic_cannot_person, nonStaff, invalidList.length));
                        CommonUtils.showToast(tip);
                    }
                }
                
                finish();
            }
        } break;
        // An arg1 of 1 adds a failure toast; any other value only stops the timer and the loading
        // dialog.
        case 12359:
            if (mCommandTimer != null) {
                mCommandTimer.cancel(false);
            }
            showLoading(false);
            if (msg.arg1 == 1) {
                CommonUtils.showToast(R.string.topic_add_member_fail);
            }
            break;

        // Sent by commandTimeOut: 12362 when adding to an existing topic, 12363 for every other
        // start.
        case 12362:
            showLoading(false);
            CommonUtils.showToast(R.string.topic_add_member_timeout);
            break;

        case 12363:
            showLoading(false);
            CommonUtils.showToast(R.string.topic_create_timeout);
            break;

        // getData never returns null, so this check always passes; a missing topic_id reads as 0.
        case 12403:
            if (msg.getData() != null) {
                ActivityNavigator.startActivityWithLongAndIntExtras(this, Chat.class, "chatUserImid",
                        msg.getData().getLong("topic_id"), "chat_intent_type", 6);
            }
            finish();
            break;

        // Opens an existing group's chat from the id in msg.obj, without the toast or RESULT_OK
        // that 4124 sets.
        case 16401:
            if (msg.obj != null) {
                long groupId = Long.parseLong(msg.obj.toString());
                if(groupId > 0) {
                	GroupLogic.getInstance().requestCorpIds(groupId);
                    ActivityNavigator.startActivityWithIdExtras(this,
                            Chat.class, "chatUserImid", groupId,
                            "chat_intent_type",
                            2,"chat_unread_nums",0);
                    finish();
                    return;
                }
            }
            break;

        // Sent by the ten-second group creation timer in sendGroupCreateReq when no reply came in
        // time; the selection stays open for another try.
        case 66001:
            onChildNumChanged();
            showLoading(false);
            CommonUtils.showToast(R.string.alert_network_error_and_retry);
            break;

        // Sent by the ten-second add-member timer in sendGroupAddMemberReq; the toast appears only
        // when showAddMemberToast allows it.
        case 66042:
			onChildNumChanged();
            if (showAddMemberToast()) {
                CommonUtils.showToast(R.string.alert_network_error);
            }
            showLoading(false);
			break;

        // Members added: the timeout stops, an optional success toast shows and RESULT_OK is
        // returned with the launching intent.
        case 66043:
            if (groupAddMemberTimer != null) {
                groupAddMemberTimer.cancel(false);
            }
            
            showLoading(false);
            
            if (showAddMemberToast()) {
                CommonUtils.showToast(R.string.group_add_manager_success);
            }
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            break;
        // Add-member failure: an Integer code of 401 or 402 gets its own toast and any other code
        // the generic one; the screen stays open so the user can retry.
        case 66044:
            if (groupAddMemberTimer != null) {
                groupAddMemberTimer.cancel(false);
            }

            showLoading(false);

            onChildNumChanged();

			if (msg.obj instanceof Integer && showAddMemberToast()) {
				int code = (Integer) msg.obj;
				if(code == 401) {
					CommonUtils.showToast(R.string.group_cancel_manager_no_permissions);
				}else if (code == 402){
					CommonUtils.showToast(R.string.group_member_reach_limit);
				}else{
					CommonUtils.showToast(R.string.group_add_manager_failure);
				}
			}
			break;
        // Partial add: msg.obj is a list of friend ids that could not be added. Their names,
        // looked up through ContactManager, are joined with the comma resource and line breaks
        // turned to spaces for one toast; the screen still returns RESULT_OK and finishes.
        case 1056690:
            showLoading(false);

            if (groupAddMemberTimer != null) {
                groupAddMemberTimer.cancel(false);
            }
            
            if (msg.obj != null && showAddMemberToast()) {
                List<Long> list = (List<Long>)msg.obj;
                if (list != null && list.size() > 0) {
                    StringBuilder sbCannotAddContact = new StringBuilder();
                    for (int i = 0; i < list.size(); i++) {
                        sbCannotAddContact.append(ContactManager.getInstance().getContact((long)list.get(i)).resolveName());
                        if (i != list.size() -1) {
                            sbCannotAddContact.append(getString(R.string.topic_name_comma));
                        }
                    }
                    if (StringUtil.isNotBlank(sbCannotAddContact.toString())) {
                        String tip = HiApplication.context.getString(R.string.group_add_member_failed,
                                sbCannotAddContact.toString().trim().replace("\n", " "));
                        CommonUtils.showToast(tip);
                    }
                }
            }
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            break;

        default:
            break;

		}
		
		// Shared cleanup for topic failure and timeout codes, done after the first switch has
		// shown its toast.
		switch (msg.what) {
        case 12355:
        case 12359:
        case 12362:
        case 12363:
			btnContactsSelect.setEnabled(true);
            if(isProgressShow){
                ProgressDialogUtil.dismissProgressDialog();
            }else{
                contactsSelectHandler.removeMessages(COMMAND_TIMER_PROGRESS_MSG);
            }
			break;
		default:
			
			break;
		}
	}
	
    /**
     * response time expired
     */
    private final Runnable commandTimeOut = new Runnable() {
        @Override
        public void run() {
            LogUtil.e(TAG, "response time expired: ContactsSelect " + startFrom);

            // Invites come only from START_FROM_VALUE_TOPIC; every other start, including the
            // group flows, reports the create timeout.
            if (startFrom.equalsIgnoreCase(START_FROM_VALUE_TOPIC)) {
            	UIEvent.getInstance().send(12362);
            } else {
            	UIEvent.getInstance().send(12363);
            }
        }
    };

    /**
     * initParam replaces a missing extra with the empty string, so the many equalsIgnoreCase calls
     * never see null.
     */
    String startFrom = "";
    // contacts selected by default
    private long[] friendsId;
    /**
     * Ids shown but not pickable. initParam always appends the signed-in user; for topic adds
     * initContactTreeView may later replace the whole array with the topic's current member ids.
     */
    long[] notSelectableFriendsId = null;
    /**
     * Id of the group or topic being edited; 0 when the extra is absent.
     */
    long imid;
    /**
     * One of the STATE_ constants; together with the current page it decides where back and the
     * right swipe go.
     */
    int state;
    
    /**
     * Relies on the views and startFrom already being set when super.onCreate returns, since the
     * init methods below read both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		// Registers the @Subscribe methods with the event bus; onDestroy unregisters them.
		HiApplication.getInstance().registerBus(this);
		
		initContactsGroupView();
		initSubContactsGroupView();
		initContactsView();
		initContactTreeView();
		// When opened from a chat, each preselected friend becomes a fixed header with position
		// -1, so it cannot be removed and belongs to no list group, and initContactSelectAllState
		// marks its main entrance row fixed as well.
		if (startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT) &&
		        friendsId != null) {
		    for (long selectFriend : friendsId) {
		        ContactsSelectSort sort = TopicLogic.getInstance().toContactsSort(selectFriend);
		        if (sort != null) {
		            sort.setFixed(true);
		            addSelectedFriend(sort, -1);
		        }
		        
		        initContactSelectAllState(selectFriend);
		    }
		}
        // Pauses image loading while the list is dragged or flung and resumes it when the list is
        // idle, also clearing the adapter's busy flag then.
        listContacts.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    ImageLoader2.getInstance().resume();
                    if (mContactsSelectAdapter != null) {
						mContactsSelectAdapter.setBusy(false);
					}
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    ImageLoader2.getInstance().pause();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    ImageLoader2.getInstance().pause();
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
	}
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	setStatusBarColor();
    	super.onPostCreate(savedInstanceState);
    }

	/**
	 * Dismisses the loading dialog and stops each adapter's loading before the base teardown, then
	 * leaves the event bus and drops any progress dialog still on screen.
	 */
	@Override
    protected void onDestroy() {
	    if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (null != mContactsSelectAdapter) {
            mContactsSelectAdapter.stopLoading();
        }
        
        if (null != mSubContactsGroupAdapter) {
            mSubContactsGroupAdapter.stopLoading();
        }

        if (null != mContactsGroupAdapter) {
            mContactsGroupAdapter.stopLoading();
        }
        
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
        ProgressDialogUtil.dismissProgressDialog();
    }

	@Override
    protected int getLayoutId() {
	    return R.layout.contacts_select;
	}

	@SuppressLint("InflateParams")
	@Override
    protected void initView(Context context) {
		navibarLayout = (NaviBar)findViewById(R.id.navibar_layout);
		// the bar takes the status bar's place, which the search overlay slides away with it
		setCustomizeNaviBar(R.id.navibar_layout);
		scrollViews = (PageContainer)findViewById(R.id.scrollviews);
		contactsGroupContainer = getLayoutInflater().inflate(R.layout.contacts_group_container, null);
		scrollViews.addView(contactsGroupContainer, PAGE_MAIN_ENTRANCE);
        subContactsGroupContainer = getLayoutInflater().inflate(R.layout.contacts_group_container, null);
        scrollViews.addView(subContactsGroupContainer, PAGE_SUB_ENTRANCE);

		contactsContainer = (FrameLayout)getLayoutInflater().inflate(R.layout.contacts_container, null);
		scrollViews.addView(contactsContainer, PAGE_LIST);
		
		letterSearchBar = (LetterSearchBar)findViewById(R.id.letter_search_bar);
		letterSearchDialog = (TextView)findViewById(R.id.letter_search_dialog);
		
		contactsSelectScroll = (HorizontalSmoothScrollView)findViewById(R.id.contacts_select_scroll);
		
		contactsSelectHeaderContainer = (ContactsSelectHeaderContainer)findViewById(R.id.contacts_select_header_container);
		
		btnContactsSelect = (Button)findViewById(R.id.btn_contacts_select);
        // Call starts use a call caption; onChildNumChanged later replaces the caption with one
        // that includes the pick count.
        if (startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU_VOICE)
				|| startFrom.equalsIgnoreCase(START_FROM_NFC_HIBOX_CALL)) {
			btnContactsSelect.setText(R.string.capture_call);
        }

		// init CONTACT_TREE
		View contactTreeView = getLayoutInflater().inflate(
				R.layout.contact_tree, null);
		scrollViews.addView(contactTreeView, CONTACT_TREE);
		
		mColumnHorizontalScrollView = (ColumnHorizontalScrollView) contactTreeView.
				findViewById(R.id.mColumnHorizontalScrollView);	 	
		mRadioGroup_content = (LinearLayout) contactTreeView.findViewById(
				R.id.mRadioGroup_content);
			
		rlColumn = (RelativeLayout) contactTreeView.findViewById(R.id.rl_column);			
		shadeLeft = (ImageView) contactTreeView.findViewById(R.id.shade_left);
		shadeRight = (ImageView) contactTreeView.findViewById(R.id.shade_right);			
		mContactListView = (PinnedExpandableListView) contactTreeView.
				findViewById(R.id.contact_tree_listview);		
		
		// 给ExpandableListView设置自定义悬浮栏
		mContactListView.setPinnerHeaderView(getLayoutInflater().inflate(
				R.layout.direct_staff_item, mContactListView, false));		
		
		// Shown in place of the tree list when no department data could be loaded; see
		// showEmptyView and showListView.
		mNoDataView = (EmptyView) findViewById(R.id.no_contact_tree_data);
		
		contactTreeBackBtn = (ImageButton) contactTreeView.findViewById(R.id.chat_title_back);
		
		contactTreeLastStage = (TextView) contactTreeView.
				findViewById(R.id.back_to_last_stage);
		
		contactTreeTitle = (TextView) contactTreeView.findViewById(R.id.contact_tree_title);
		contactTreeClose = (TextView) contactTreeView.
				findViewById(R.id.contact_tree_close);	
			// init CONTACT_TREE end

		
        loadingView = (ProgressBar)findViewById(R.id.loading);
	}

	/**
	 * True while the tree is open for picking; a child tap then toggles the employee instead of
	 * opening a chat.
	 */
	boolean isEmployeeChoose = false;

	/**
	 * True when the tree opened at the user's own department instead of the root; it decides where
	 * getDepartmentsInfo starts and which back control showBackBtnStatus shows.
	 */
	boolean isFromDeptFlag = false;
	
	/**
	 * Reads the start extras, builds the excluded id list, sets the title, and installs the letter
	 * bar and the swipe-back gesture; it also wires the tree listeners.
	 */
	@Override
    protected void initParam(Context context) {
		state = STATE_ENTRANCE_MAIN;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			memberNum = bundle.getInt(KEY_SELECT_MEMBER_NUM, 0);
			memberMaxNum = bundle.getInt(KEY_SELECT_MEMBER_MAX_NUM, Integer.MAX_VALUE);
			startFrom = bundle.getString(START_FROM_KEY);
			if(startFrom == null) {
				startFrom = "";
			}
			
            friendsId = bundle.getLongArray(KEY_DEFAULT_SELECT_FRIENDS);

            // This local shadows the field. The field receives a copy one slot longer with the
            // signed-in user's id last, e.g. extras {5, 9} become {5, 9, self}; an absent or empty
            // extra leaves just {self}.
            long[] notSelectableFriendsId = bundle.getLongArray(KEY_CANNOT_SELECT_FRIENDS);
            
            if (notSelectableFriendsId == null || notSelectableFriendsId.length == 0) {
            	this.notSelectableFriendsId = new long[]{AccountUtil.getInstance().getImid()};
			}else {
	            this.notSelectableFriendsId = new long[notSelectableFriendsId.length + 1];
	            System.arraycopy(notSelectableFriendsId, 0, this.notSelectableFriendsId, 0, notSelectableFriendsId.length);    
	            this.notSelectableFriendsId[this.notSelectableFriendsId.length - 1] = AccountUtil.getInstance().getImid();
			}
			
            imid = bundle.getLong(KEY_IMID, 0);
        }
        
		navibarLayout.setBackVisibility(View.GONE);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new ContactSortComparator();
        
		letterSearchBar.setTextView(letterSearchDialog);

		if (startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU_VOICE)||startFrom.equalsIgnoreCase(START_FROM_NFC_HIBOX_CALL)) {
			navibarLayout.setTitle(getResources().getString(R.string.contact_select_voip_title));
			
		} else {
			navibarLayout.setTitle(getResources().getString(R.string.contacts_select_title));
		}
		

		// Letter position 0 jumps to the top; any other letter jumps to the first row of its
		// section, and a letter with no rows (-1) leaves the list where it is.
		letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnLetterSearchListener() {
			@Override
            public void onLetterSelected(final String s, final int position) {
				if (position == 0) {
					listContacts.setSelection(0);
				} else {
					final int p = mContactsSelectAdapter.getPositionForSection(s.charAt(0));
					if (p != -1) {
						listContacts.setSelection(p);
					}
				}
			}
		});
		
        // A right-moving fling that is more horizontal than vertical, travels over 80 px and
        // drifts under 80 px vertically acts as back, with the same page rules as the title bar's
        // back button.
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Target used when leaving the list; it becomes the main entrance unless the list
                // was reached from the sub entrance.
                int currentpage = PAGE_SUB_ENTRANCE;
                
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    
                    if (velocityX > 0) {
                        float e2X = e2.getX();
                        float e1X = e1.getX();
                        float e2Y = e2.getY();
                        float e1Y = e1.getY();
                        float distanceX = e2X - e1X;
                        float distanceY = Math.abs(e2Y - e1Y);
                        if (distanceX > 80.0F && distanceY < 80.0F) {
                            int current = scrollViews.getCurrentScreen();
                            switch (current) {
                                case PAGE_MAIN_ENTRANCE:
                                    state = STATE_ENTRANCE_MAIN;
                                    finish();
                                    break;
                                case PAGE_SUB_ENTRANCE:
                                    state = STATE_ENTRANCE_MAIN;
                                    resetNaviBar(PAGE_MAIN_ENTRANCE, state, HiApplication.context.getString(R.string.contacts_select_title));
                                    scrollViews.smoothScrollToScreen(PAGE_MAIN_ENTRANCE);
                                    break;
                                case PAGE_LIST:
                                    if (state == STATE_LIST_FROM_SUB) {
                                        state = STATE_ENTRANCE_SUB;
                                    } else {
                                        state = STATE_ENTRANCE_MAIN;
                                        currentpage = PAGE_MAIN_ENTRANCE;
                                    }
                                    resetNaviBar(currentpage, state, HiApplication.context.getString(R.string.contacts_select_title));
                                    scrollViews.smoothScrollToScreen(currentpage);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        scrollViews.setGestureDetector(detector);
        
        // For any language tag other than zh the confirm button gets a fixed width of 105 dp.
        if (!PreferenceUtil.getLanguageTag().equals("zh")) {
            ViewGroup.LayoutParams p = btnContactsSelect.getLayoutParams();  
            p.width = CommonUtils.dip2px(this, 105);
            btnContactsSelect.setLayoutParams(p);  
        }
        
        initContactTreeListener();
	}

	/**
	 * Left empty; swipes are handled by the gesture detector installed in initParam.
	 */
	@Override
	protected void checkFling(int currentPage) {
	}
	
	@Override
    protected Handler initHandler() {
		return contactsSelectHandler;
	}

	/**
	 * Wires title-bar back and forward, the page and header callbacks, the confirm button and the
	 * center buttons.
	 */
	@Override
    protected void initListener(Context context) {
		navibarLayout.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                int currentpage = PAGE_SUB_ENTRANCE;
                int current = scrollViews.getCurrentScreen();
                switch (current) {
				    case PAGE_MAIN_ENTRANCE:
				        state = STATE_ENTRANCE_MAIN;
				        finish();
				        break;
				    case PAGE_SUB_ENTRANCE:
				        state = STATE_ENTRANCE_MAIN;
                        resetNaviBar(PAGE_MAIN_ENTRANCE, state, HiApplication.context.getString(R.string.contacts_select_title));
				        scrollViews.smoothScrollToScreen(PAGE_MAIN_ENTRANCE);
				        break;
				    case PAGE_LIST:
				        if (state == STATE_LIST_FROM_SUB) {
                            state = STATE_ENTRANCE_SUB;
				        } else {
                            state = STATE_ENTRANCE_MAIN;
                            currentpage = PAGE_MAIN_ENTRANCE;
				        }
                        resetNaviBar(currentpage, state, HiApplication.context.getString(R.string.contacts_select_title));
				        scrollViews.smoothScrollToScreen(currentpage);
				        break;
				    default:
				        break;
				}
			}
		});
		navibarLayout.setForwardListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    finish();
			}
		});
		scrollViews.setPageListener(this);
		contactsSelectHeaderContainer.setOnChildChangedNotify(this);

		// Collects friend headers and phone number headers separately, in strip order, removes the
		// <em> and </em> tags from display names and getBaiduId values, and disables the button
		// before branching on startFrom.
		btnContactsSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                final ArrayList<ContactsSelectSort> contactsSelect = new ArrayList<ContactsSelectSort>();
                final ArrayList<ContactsSelectSort> PhoneNumContacts = new ArrayList<>();

				for (int i = 0; i < contactsSelectHeaderContainer.getChildCount(); i++) {
					final View view = contactsSelectHeaderContainer.getChildAt(i);
					if (view instanceof ContactsSelectHeaderWapper) {
						final ContactsSelectSort contactsSelectSort = ((ContactsSelectHeaderWapper) view).getContactsSelectSort();
						contactsSelect.add(contactsSelectSort);
                    } else if (view instanceof ContactsSelectPhoneNumHeaderWrapper) {
                        ContactsSelectSort contactsSelectSort = ((ContactsSelectPhoneNumHeaderWrapper) view).getContactsSelectSort();
                        PhoneNumContacts.add(contactsSelectSort);
                    }
				}

                for (ContactsSelectSort sort : contactsSelect) {
                    if (!TextUtils.isEmpty(sort.getDisplayName())) {
                        sort.setDisplayName(sort.getDisplayName().replace("<em>", "").replace("</em>", ""));
                    }
                    if (!TextUtils.isEmpty(sort.getBaiduId())) {
                        sort.setBaiduId(sort.getBaiduId().replace("<em>", "").replace("</em>", ""));
                    }
                }

				// Failure paths call onChildNumChanged or updateCommandTimer to enable the button
				// again.
				btnContactsSelect.setEnabled(false);
				if (startFrom.equalsIgnoreCase(START_FROM_CREATE_TODO)) {
                    Intent intent = getIntent();
                    intent.putParcelableArrayListExtra("contacts", contactsSelect);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
				} else if (startFrom.equalsIgnoreCase(START_FROM_VALUE_TOPIC)) {
				    processTopicAddMember(imid, contactsSelect);
				    return;
				} else if (startFrom.equalsIgnoreCase(START_FROM_CREATE_GROUP)) {
					// With no connection a toast is shown and onChildNumChanged re-enables the
					// button; nothing is sent.
					if (!NetworkUtil.checkConnectedWithToast()) {
						onChildNumChanged();
						return;
					}
				    processCreateGroup(contactsSelect);
				    return;
				} else if(startFrom.equalsIgnoreCase(START_FROM_GROUP_ADD_MEMBER)) {
					if (!NetworkUtil.checkConnectedWithToast()) {
						onChildNumChanged();
						return;
					}
					Group myGroup = GroupLogic.getInstance().getGroup(imid);
					if (myGroup != null) {
						processGroupAddMember(contactsSelect, myGroup);
					}
					return;
				} else if (startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU) || //create topic
						startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT)) {
				    // From a chat, this activity is removed from the bridge stack and a
				    // FriendDataNotStranger or TopicData screen now on top of it is finished
				    // before the topic is created.
				    if (startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT)) {
                        BaseBridgeActivity.removeActivity(ContactsSelect.this);
                        Activity baseActivity = BaseBridgeActivity.getTopActivity();
                        if (baseActivity instanceof FriendDataNotStranger || baseActivity instanceof TopicData)  {
                            baseActivity.finish();
                        }
				    }
					processCreateTopic(contactsSelect);
					return;
				} else if (startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_DOUBLE)) {
					List<Long> contactIds = new ArrayList<>();
					List<String> contactNames = new ArrayList<>();
					for (ContactsSelectSort sort: contactsSelect) {
						contactIds.add(sort.getFriendId());
					}
					for (ContactsSelectSort sort: PhoneNumContacts) {
						contactNames.add(sort.getPhoneNum());
					}
					InCallPresenter.getInstance().convertDoubleToMulti(contactIds, contactNames, false);
					finish();
				} else if (startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_MULTI)) {

					List<Long> contactIds = new ArrayList<>();
					List<String> contactNames = new ArrayList<>();
					for (ContactsSelectSort sort: contactsSelect) {
						contactIds.add(sort.getFriendId());
					}
					for (ContactsSelectSort sort: PhoneNumContacts) {
						contactNames.add(sort.getPhoneNum());
					}
					InCallPresenter.getInstance().addMemberToMultiConf(contactIds, contactNames, false);
					finish();
					return;
                } else if (startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU_VOICE)) { //new conference
                    final ArrayList<ContactsSelectSort> finalsd = contactsSelect;
                    final ArrayList<ContactsSelectSort> finalvoip = PhoneNumContacts;
					processCall(finalsd, finalvoip);
					return;
                } else if (startFrom.equalsIgnoreCase(START_FROM_NFC_HIBOX_CALL)) {
					DeviceLinkageLogic.transferMode = 5;
					btnContactsSelect.setEnabled(true);
					final List<Long> contactIds = DeviceLinkageLogic.getInstance().getContactIds(contactsSelect);
					final List<String> contactNames = DeviceLinkageLogic.getInstance().getContactNames(PhoneNumContacts);
					DeviceLinkageLogic.getInstance().setMemberIds(contactIds);
					DeviceLinkageLogic.getInstance().setMemberNames(contactNames);
					DeviceLinkageLogic.getInstance().startTransfer(true);
					return;
				}
				contactsSelectHandler.sendEmptyMessageDelayed(COMMAND_TIMER_PROGRESS_MSG, 1000);
			}

		});

		// The left center button switches to the sub entrance; the right one builds a fresh list
		// adapter with fixed arguments and shows it on PAGE_LIST. Each page view is removed and
		// re-added at its index before scrolling to it.
		navibarLayout.setCenterBtnsCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				if (checkedId == R.id.center_left_btn) {
					state = STATE_ENTRANCE_SUB;
                    resetNaviBar(PAGE_SUB_ENTRANCE, state);
					if (null != subContactsGroupContainer) {
					    scrollViews.removeViewAt(PAGE_SUB_ENTRANCE);
					    scrollViews.addView(subContactsGroupContainer, PAGE_SUB_ENTRANCE);
					}
	                scrollViews.smoothScrollToScreen(PAGE_SUB_ENTRANCE);
	                navibarLayout.setCenterMenuChecked(true);
				} else {
					mContactsSelectAdapter = new ContactsSelectAdapter2(ContactsSelect.this, listContacts, true, 98L, 2);
					mContactsSelectAdapter.loadData();
					listContacts.setAdapter(mContactsSelectAdapter);
					state = STATE_LIST_SUB;
                    resetNaviBar(PAGE_LIST, state);
					if (null != contactsContainer) {
					    scrollViews.removeViewAt(PAGE_LIST);
					    scrollViews.addView(contactsContainer, PAGE_LIST);
					}
					scrollViews.smoothScrollToScreen(PAGE_LIST);
				}
			}
		});
    }

	/**
	 * Adds picks to an existing group. Only a corporate group (corpId > 0) checks picks against
	 * the current corp. The owner may convert the group or add only corp members; a member for
	 * whom isGroupMemberFlagged is true may add only corp members; anyone else just closes the
	 * screen.
	 */
	void processGroupAddMember(final ArrayList<ContactsSelectSort> contactsSelect, Group myGroup) {
		if (needAuthenticate()) {
			return;
		}
		List<ContactsSelectSort> notInCorp = new ArrayList<>();
		final ArrayList<ContactsSelectSort> corpMembers = new ArrayList<>();
		
		if (myGroup.corpId > 0) {
		    for (ContactsSelectSort sort : contactsSelect) {
		        if (!CorpLogic.getInstance().isContactInCurrentCorp(sort)) {
		            notInCorp.add(sort);
		        }else {
		        	corpMembers.add(sort);
				}
		    }
		}
		
		// For a non-corporate group notInCorp stays empty, so every pick is sent without a dialog.
		if (notInCorp.size() == 0) {
		    sendGroupAddMemberReq(contactsSelect, false);
		} else {
		    String nonStaff = notInCorp.get(0).getDisplayName().replace("\n", ""); 
		    
		    // 判断是否创建者
            if (GroupMemberLogic.getInstance().isGroupOwner(imid)) {
                String tip = notInCorp.size() == 1 ? 
                        getString(R.string.group_add_member_owner_tip, nonStaff) : 
                            getString(R.string.group_add_member_owner_tip, getString(R.string.group_topic_cannot_person, nonStaff, notInCorp.size()));
                // When every pick is outside the corp, the owner only chooses between cancel and
                // converting the group while adding everyone; otherwise a three-item list also
                // offers adding just the corp members.
                if (notInCorp.size() == contactsSelect.size()) {
                    DialogLogic.getInstance().showTopTwoButtonDialog("", tip, 
                            getString(R.string.cancel), getString(R.string.group_transfer_general), new DialogLogic.DialogCallback() {                
                        @Override
                        public boolean rightLogic() {
                            // true makes sendGroupAddMemberReq change the group's corp setting
                            // before sending the member request.
                            sendGroupAddMemberReq(contactsSelect, true);
                            return true;
                        }           
                        @Override
                        public boolean leftLogic() {
                            onChildNumChanged();
                            return true;
                        }
                    }, false);
                }else {
                    // List positions: 0 adds only corp members, 1 converts and adds everyone, and
                    // anything else cancels and re-enables the button.
                    DialogLogic.getInstance().showListDialogCancelable(this, tip, 
                            new String[] {getString(R.string.only_add_enterprise_member), getString(R.string.group_transfer_general),
                            getString(R.string.cancel)}, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                            switch (position) {
                            case 0:
                                sendGroupAddMemberReq(corpMembers, false);
                                break;
                            case 1:
                                sendGroupAddMemberReq(contactsSelect, true);
                                break;
                            default:
                                onChildNumChanged();
                                break;
                            }
                            }
                        }, false);
                }
            } else {
            	// 判断是否管理员
                if (GroupMemberLogic.getInstance().isGroupMemberFlagged(imid, AccountUtil.getInstance().getImid())) {
                    String tip = notInCorp.size() == 1? 
                            getString(R.string.group_add_nonStaff_failed, nonStaff):
                                getString(R.string.group_add_nonStaff_failed, getString(R.string.group_topic_cannot_person, nonStaff, notInCorp.size()));
                    // When all picks are outside the corp, only an acknowledge dialog is shown and
                    // no request is sent.
                    if (notInCorp.size() == contactsSelect.size()) {
                        DialogLogic.getInstance().showContextDialog(this, "", tip, getString(R.string.button_iknow), new DialogLogic.DialogCallback() {
                            @Override
                            public boolean rightLogic() {
                                return true;
                            }           
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }
                        });
                    }else {
                        DialogLogic.getInstance().showTopTwoButtonDialog("", tip, 
                                getString(R.string.cancel), getString(R.string.only_add_enterprise_member), new DialogLogic.DialogCallback() {                
                            @Override
                            public boolean rightLogic() {
                                sendGroupAddMemberReq(corpMembers, false);
                                return true;
                            }           
                            @Override
                            public boolean leftLogic() {
                                onChildNumChanged();
                                return true;
                            }
                        }, false);
                        
                    }
                    
                }else {
					// A member who is neither owner nor flagged cannot add outsiders, and the
					// screen simply closes.
					finish();
				}
            }
		}		
	}
	/**
	 * Ten-second timeout for add-member requests; each add-member reply code cancels it.
	 */
	private Future groupAddMemberTimer;

	/**
	 * Optionally changes the group's corp setting, collects friend ids, starts the timeout that
	 * sends 66042, shows loading and sends the request.
	 */
	void sendGroupAddMemberReq(final List<ContactsSelectSort> memberNames, boolean ismanager) {
	    if (ismanager) {
            GroupLogic.getInstance().setGroupCorpSetting(imid);
        }
		List<Long> memebers = new ArrayList<Long>();
		for(ContactsSelectSort value : memberNames) {
		    memebers.add(value.getFriendId());
		}
		
		// The timer is started before the request, so even a very fast reply finds a timer to
		// cancel.
		groupAddMemberTimer = ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
			@Override
			public void run() {
			    UIEvent.getInstance().send(66042);
			}
		}, 10 * 1000);
		 
        showLoading(R.string.group_topic_progress_tip);
        GroupMemberLogic.getInstance().requestMemberNames(imid, memebers);
	}

	/**
	 * Creates a group from the picks. With an authenticated corp, picks outside it lead to a
	 * choice: an enterprise group of corp members only, an ordinary group of everyone, or cancel.
	 * Otherwise the request goes out at once, enterprise only when the corp is authenticated.
	 */
	void processCreateGroup(final ArrayList<ContactsSelectSort> contactsSelect) {
		if (needAuthenticate()) {
			return;
		}
		final List<ContactsSelectSort> notInCorp = new ArrayList<>();
		final ArrayList<ContactsSelectSort> corpMembers = new ArrayList<>();
		
		// Without authentication no pick is classified, so notInCorp stays empty and everyone goes
		// into an ordinary group.
		final boolean isCropAuth = CorpLogic.getInstance().isCurrentCorpAuthed();
		if (isCropAuth) {
            for (ContactsSelectSort sort : contactsSelect) {
                if (!CorpLogic.getInstance().isContactInCurrentCorp(sort)) {
                    notInCorp.add(sort);
                }else {
                	corpMembers.add(sort);
				}
            }
		}
		
		if (notInCorp.size() == 0) {
		    sendGroupCreateReq(contactsSelect, isCropAuth);
		} else {
		    String nonStaff = notInCorp.get(0).getDisplayName().replace("\n", ""); 
		    String tip = notInCorp.size() == 1 ? 
		            getString(R.string.group_create_owner_tip, nonStaff) : 
		                getString(R.string.group_create_owner_tip, getString(R.string.group_topic_cannot_person, nonStaff, notInCorp.size()));
	        DialogLogic.getInstance().showListDialogCancelable(this, tip, new String[] {getString(R.string.enterprise_group), getString(R.string.ordinary_group),
                    getString(R.string.cancel)}, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    switch (position) {
                        case 0:
                            sendGroupCreateReq(corpMembers, true);
                            break;
                        case 1:
                            sendGroupCreateReq(contactsSelect, false);
                            break;
                        default:
                            onChildNumChanged();
                            break;
                        }
                    }
                }, false);
            }
	}
	
	private Future groupCreateTimer;
	/**
	 * Reads the group name and description from the launching intent; a blank name ends the screen
	 * without a request. Otherwise starts the ten-second timeout that sends 66001 and asks
	 * GroupLogic to create the group with the given members.
	 */
	void sendGroupCreateReq(final List<ContactsSelectSort> memberNames, boolean isCropAuth) {
        String groupName = ActivityNavigator.getStringExtra(this, "KEY_GROUP_NAME");
        String groupDesc = ActivityNavigator.getStringExtra(this, "KEY_GROUP_DESC");
        if (StringUtil.isNull(groupName)) {
            finish();
            return;
        }
		
        List<Long> memebers = new ArrayList<Long>();
        for(ContactsSelectSort value : memberNames) {
		    memebers.add(value.getFriendId());
		}
		
		groupCreateTimer = ThreadPoolManager.getInstance().addDelayTask(new Runnable() {

            @Override
            public void run() {
                UIEvent.getInstance().send(66001);
            }

        }, 10 * 1000);
		GroupLogic.getInstance().startCreateGroup(groupName, groupDesc, isCropAuth, memebers);
		// runOnUiThread runs the block at once on the main thread and posts it from any other
		// thread.
		runOnUiThread(new Runnable () {
		    @Override
            public void run() {
		        showLoading(R.string.group_topic_progress_tip);
            }
		});
		
	}
	
	
	/**
	 * Marks picks whose friend belongs to the current corp with contact type 4 and the signed-in
	 * corp id. An enterprise topic is requested only when the corp is authenticated and every pick
	 * belongs to it; otherwise an ordinary topic is requested.
	 */
	void processCreateTopicFromVoice(final ArrayList<ContactsSelectSort> contactsSelect) {
		final List<ContactsSelectSort> notInCorp = new ArrayList<>();
		
		final boolean isCropAuth = CorpLogic.getInstance().isCurrentCorpAuthed();
		if (isCropAuth) {
            for (ContactsSelectSort sort : contactsSelect) {
            	Friend friend = ContactManager.getInstance().getFriend(sort.getFriendId());
            	if (friend != null && CorpLogic.getInstance().isCurrentCorp(friend.getCorpId())) {
                	sort.setContactType(4);
                	sort.setTimestamp(AccountUtil.getInstance().getCorpId());
            	}else {
                    notInCorp.add(sort);
				}
				
            }
		}
		
		if (notInCorp.size() == 0) {
		    sendTopicCreateReq(contactsSelect, isCropAuth);
		} else {
            sendTopicCreateReq(contactsSelect, false);
		}
	}


	/**
	 * Re-enables the button, converts picks to ids and numbers, then either calls at once and
	 * finishes, or, for an authenticated corp with the contact_selector_bottom device extension,
	 * offers a list where item 0 calls from this device and item 1 transfers the call to a linked
	 * device.
	 */
	void processCall(final ArrayList<ContactsSelectSort> contactsSelect, final ArrayList<ContactsSelectSort> PhoneNumContacts) {
		btnContactsSelect.setEnabled(true);
		final String[] callTypeStr = getResources().getStringArray(R.array.voice_call_list);
		final List<Long> contactIds = DeviceLinkageLogic.getInstance().getContactIds(contactsSelect);
		final List<String> contactNames = DeviceLinkageLogic.getInstance().getContactNames(PhoneNumContacts);
		if (CorpLogic.getInstance().isCurrentCorpAuthed() && EappLogic.getInstance().hasDeviceLinkageExtension("contact_selector_bottom")) {
			DialogLogic.getInstance().showListDialog(this, getString(R.string.voice_call_list_title), callTypeStr, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
					case 0:
						processCreateNewCall(contactIds, contactNames);
						finish();
						break;
					case 1:
						// A nonzero guide value means the guide was already seen; otherwise the
						// guide dialog is shown and its left button records the value 1 before
						// transferring.
						if (PreferenceUtil.getDeviceLinkageGuid() != 0) {
							DeviceLinkageLogic.transferMode = 5;
							DeviceLinkageLogic.getInstance().showTransferChooserWithNames(ContactsSelect.this, contactIds, contactNames);
							BusinessReport.reportHiboxEntry(1);
						}else {
							DialogLogic.getInstance().showTopDialog(getString(R.string.transfer_to_hibox_guid_title), 
						    		getString(R.string.transfer_to_hibox_guid_msg),
						    		getString(R.string.button_know2), 
						    		new DialogLogic.DialogCallback() {
						    	@Override
						    	public boolean leftLogic() {
						    		PreferenceUtil.setDeviceLinkageGuid(1);
						    		DeviceLinkageLogic.transferMode = 5;
									DeviceLinkageLogic.getInstance().showTransferChooserWithNames(ContactsSelect.this, contactIds, contactNames);
									BusinessReport.reportHiboxEntry(1);
						    		return true;
						    	}
						    	@Override
						    	public boolean rightLogic() {
						    		return true;
						    	}	
					    	});
						}
						break;
					default:
						break;
					}
				}
			});
		}else {
			processCreateNewCall(contactIds, contactNames);
			finish();
		}
	}
	
	/**
	 * Picks the call kind by counts: one friend and no numbers gives a two-party call, no friends
	 * and one number a call to that number, and anything else a multi-party call, e.g. two friends
	 * and one number go to createMultiCall. Only the menu voice start places a call here.
	 */
	void processCreateNewCall(List<Long> contactIds, List<String> contactNames) {
		if (startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU_VOICE)) {
			if (contactIds.size() == 1 && contactNames.size() == 0) {
				InCallPresenter.getInstance().createDoubleCallById(contactIds.get(0), 11);
			} else if (contactIds.size() == 0 && contactNames.size() == 1) {
				InCallPresenter.getInstance().createDoubleStrangeCall(contactNames.get(0), 11);
			} else {
				InCallPresenter.getInstance().createMultiCall(contactIds, contactNames, 11);
			}
		}
	}

	/**
	 * Creates a topic. With an authenticated corp, picks whose friend belongs to it are marked
	 * type 4 with the friend's corp id. No outsiders sends at once; only outsiders asks to confirm
	 * an ordinary topic; a mix offers an enterprise topic of corp members, an ordinary topic of
	 * everyone, or cancel.
	 */
	void processCreateTopic(final ArrayList<ContactsSelectSort> contactsSelect) {
		List<ContactsSelectSort> notInCorp = new ArrayList<>();
		final ArrayList<ContactsSelectSort> corpMembers = new ArrayList<>();
		
		final boolean isCurAuth = CorpLogic.getInstance().isCurrentCorpAuthed();
		if (isCurAuth) {
			for (ContactsSelectSort sort : contactsSelect) {
				Friend friend = ContactManager.getInstance().getFriend(sort.getFriendId());
				if (sort.getFriendId() != null && friend != null && CorpLogic.getInstance().isCurrentCorp(friend.getCorpId())) {
					sort.setContactType(4);
					sort.setTimestamp(friend.getCorpId());
					corpMembers.add(sort);
				}else {
					notInCorp.add(sort);
				}
				
			}
		}
		
		// Without authentication no pick is classified, so this branch sends every pick with
		// isCurAuth false.
		if (notInCorp.size() == 0) {
			sendTopicCreateReq(contactsSelect, isCurAuth);
		}else if(corpMembers.size() == 0){
			// Both the count and the first outsider's name, with line breaks removed, go into
			// group_topic_cannot_person, even when there is only one outsider.
			String tip = getString(R.string.topic_create_all_not_corpmember, getString(R.string.group_topic_cannot_person,
					notInCorp.get(0).getDisplayName().replace("\n", ""), notInCorp.size()));
			
            DialogLogic.getInstance().showFourFieldDialogCancelable(this, "", tip,
            		getString(R.string.cancel), getString(R.string.op_create), new DialogLogic.DialogCallback() {
                @Override
                public boolean rightLogic() {
                	sendTopicCreateReq(contactsSelect, false);
                    return true;
                }           
                @Override
                public boolean leftLogic() {
                	onChildNumChanged();
                    return true;
                }
            }, false);
		}else {
			// Mixed case: the tip names a single outsider directly, or the first one plus the
			// count when there are several.
			String nonStaff = notInCorp.get(0).getDisplayName().replace("\n", ""); 
			String tip = notInCorp.size() == 1 ? 	getString(R.string.topic_create_owner_tip, nonStaff) : 
				getString(R.string.topic_create_owner_tip, getString(R.string.group_topic_cannot_person, nonStaff, notInCorp.size()));
			
			DialogLogic.getInstance().showListDialogCancelable(this, tip, new String[] {getString(R.string.enterprise_topic), getString(R.string.ordinary_topic),
							getString(R.string.cancel)}, new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								switch (position) {
								case 0:
									sendTopicCreateReq(corpMembers, true);
									break;
								case 1:
									sendTopicCreateReq(contactsSelect, false);
									break;
								default:
									onChildNumChanged();
									break;
								}
								}
							}, false);
		}
	}

	/**
	 * Hands the picks to TopicLogic, starts the five-second commandTimeOut, and shows loading
	 * through runOnUiThread because processTopicAddMember calls this from a worker task.
	 */
	void sendTopicCreateReq(final ArrayList<ContactsSelectSort> contactsSelect, final boolean isCurAuth) {
		TopicLogic.getInstance().addContacts(contactsSelect, isCurAuth);
		 mCommandTimer = ThreadPoolManager.getInstance().addDelayTask
		            (commandTimeOut, 5000);
	    final Runnable showContactSelectProgress = new Runnable() {
	        @Override
	        public void run() {
	        	showLoading(R.string.group_topic_progress_tip);
	        }
	    };
	    
	    runOnUiThread(showContactSelectProgress);
	}
	
	/**
	 * Invites picks into an existing topic. Friends known to ContactManager are marked type 4 with
	 * their corp id. Outsiders count only when the corp is authenticated and the topic is
	 * corporate; with outsiders the user may instead create a new ordinary topic that also
	 * includes the current members.
	 */
	void processTopicAddMember(long imid, final ArrayList<ContactsSelectSort> contactsSelect) {
		final List<ContactsSelectSort> notInCorp = new ArrayList<>();
		final Topic topic = TopicLogic.getInstance().getTopicFromDb(imid);
		// A topic missing from the database never needs authentication here, so every pick is
		// invited.
		boolean needAuth = CorpLogic.getInstance().isCurrentCorpAuthed() && (topic != null && topic.corpId > 0);
		for (ContactsSelectSort sort : contactsSelect) {
			Friend friend = ContactManager.getInstance().getFriend(sort.getFriendId());
			if (sort.getFriendId() != null && friend != null) {
				sort.setContactType(4);
				sort.setTimestamp(friend.getCorpId());
			}
			// With authentication required, a pick with no local friend record also counts as an
			// outsider.
			if (needAuth && (friend == null || !CorpLogic.getInstance().isCurrentCorp(friend.getCorpId()))) {
				notInCorp.add(sort);
			}
			
		}
		
		if (notInCorp.size() == 0) {
			sendTopicAddMemberRep(imid, contactsSelect);
		} else {    
			String nonStaff = notInCorp.get(0).getDisplayName().replace("\n", ""); 
			String tip = notInCorp.size() == 1? 
					getString(R.string.topic_add_member_owner_tip, nonStaff):
						getString(R.string.topic_add_member_owner_tip, getString(R.string.group_topic_cannot_person, nonStaff, notInCorp.size()));
			
			DialogLogic.getInstance().showTopTwoButtonDialog("", tip, getString(R.string.cancel),
					getString(R.string.op_create), new DialogLogic.DialogCallback() {
				@Override
				public boolean rightLogic() {
                    // On a worker thread the topic's current members are passed with the picks to
                    // convertMembersToContacts, then a new ordinary topic is requested.
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                        	if (topic != null) {
                                List<TopicMember> mems = TopicLogic.getInstance().getTopicMembers(topic.tid);
                                TopicLogic.getInstance().convertMembersToContacts(mems, contactsSelect);
							}
                            
                            sendTopicCreateReq(contactsSelect, false);
                        }
                    });
				    
					return true;
				}           
				@Override
				public boolean leftLogic() {
					onChildNumChanged();
					return true;
				}
			}, false);
		}
	}
	
    /**
     * Invites into an existing topic: the five-second timeout starts, loading shows, then
     * TopicLogic sends the invite.
     */
    private void sendTopicAddMemberRep(long imid, final ArrayList<ContactsSelectSort> contactsSelect) {
        mCommandTimer = ThreadPoolManager.getInstance().
                addDelayTask(commandTimeOut, 5000);
        
        showLoading(R.string.group_topic_progress_tip);
        TopicLogic.getInstance().inviteContacts(imid, contactsSelect);                        
    }
    
    
    private boolean needAuthenticate() {
		return false;
    }

    /**
     * An open search overlay is closed first. Otherwise the main entrance finishes, the sub
     * entrance and tree return to the main entrance, and the list returns to the entrance it was
     * opened from.
     */
    @Override
    public void onBackPressed() {
        // The overlay counts as open while a view with id layout_root is found inside rootLayout
        // and the overlay exists.
        if (rootLayout != null && rootLayout.findViewById(R.id.layout_root) != null && searchListView != null) {
            searchListView.dismissSearch();
            return;
        }
        int currentpage = PAGE_SUB_ENTRANCE;
        int current = scrollViews.getCurrentScreen();
        LogUtil.d("contactsselectswitch", "4... currentpage->" + current + "|state->" + state);
        switch (current) {
            case PAGE_MAIN_ENTRANCE:
                state = STATE_ENTRANCE_MAIN;
                finish();
                break;
            case PAGE_SUB_ENTRANCE:
                state = STATE_ENTRANCE_MAIN;
                resetNaviBar(PAGE_MAIN_ENTRANCE, state, HiApplication.context.getString(R.string.contacts_select_title));
                scrollViews.smoothScrollToScreen(PAGE_MAIN_ENTRANCE);
                break;
            case PAGE_LIST:
                if (state == STATE_LIST_FROM_SUB) {
                    state = STATE_ENTRANCE_SUB;
                } else {
                    state = STATE_ENTRANCE_MAIN;
                    currentpage = PAGE_MAIN_ENTRANCE;
                }
                resetNaviBar(currentpage, state, HiApplication.context.getString(R.string.contacts_select_title));
                scrollViews.smoothScrollToScreen(currentpage);
                break;
            // The tree hid the title bar in showContactTeeView, so it is shown again; setToScreen
            // jumps there instead of scrolling.
            case CONTACT_TREE:
                state = STATE_ENTRANCE_MAIN;
                resetNaviBar(PAGE_MAIN_ENTRANCE, state, HiApplication.context.getString(R.string.contacts_select_title));
                scrollViews.setToScreen(PAGE_MAIN_ENTRANCE);
                navibarLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }


	/**
	 * Builds a new entity from the id and name of the signed-in employee's first department. With
	 * no employee info or no departments the field keeps its earlier value, which may be null.
	 */
	DepartmentEntity getCurrrentDeptEntity() {
		UserAccount user = AccountUtil.getInstance().getNowUser();
		if (user != null && user.getEmployeeInfo() != null) {
			EmployeeEntity employeeEntity = user.getEmployeeInfo();
			List<DepartmentEntity> departmentEntities = employeeEntity.parseAndGetDepartmentEntities();
			if (departmentEntities != null && departmentEntities.size() > 0) {
				final long id = departmentEntities.get(0).getDepartmentId();
				final String name = departmentEntities.get(0).getDepartmentName();				
				mDepartmentEntity = new DepartmentEntity();
				mDepartmentEntity.setDepartmentId(id);
				mDepartmentEntity.setDepartmentName(name);
			}
		}
		
		return mDepartmentEntity;
	}
	
	/**
	 * Gives the tree adapter the pick state: whether checking is on, the list of picked ids that
	 * the header callbacks edit, the preselected friends and the excluded ids. Must run after the
	 * adapter is created.
	 */
	void setContractTreeAdapterData() {
		mContactTreeAdapter.setChecked(isEmployeeChoose);
		mContactTreeAdapter.setAllFriendSelectList(mAllFriendSelectList);
		mContactTreeAdapter.addForbiddenIds(friendsId);
		mContactTreeAdapter.addExcludedIds(notSelectableFriendsId);
		
	}
	/** 显示类似微信那样子的选择联系人页面 */
	void showContactTeeView() {
		// Jumps straight to the tree and hides the main title bar; the tree page has its own
		// title, back, up and close controls.
		scrollViews.setToScreen(CONTACT_TREE);
		navibarLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void page(int currentPage, boolean isFromBottomBar) {
	}

	@Override
	@SuppressLint("ObsoleteSdkInt")
	public void onChildAdded() {
		
		
		if (Build.VERSION.SDK_INT > 8) {
			contactsSelectScroll.scrollSmoothlyTo(contactsSelectHeaderContainer.getWidth(), 0);
        }else {
        	contactsSelectScroll.scrollTo(contactsSelectHeaderContainer.getWidth(), 0);
        }
        // Only the last child is checked, since addView appends the new header at the end.
        if (!startFrom.equalsIgnoreCase(START_FROM_CREATE_TODO) && CorpLogic.getInstance().isCurrentCorpAuthed()
                && contactsSelectHeaderContainer.getChildCount() > 0) {
    		int currentCount = contactsSelectHeaderContainer.getChildCount();
        	View header = contactsSelectHeaderContainer.getChildAt(currentCount - 1);
        	if (header instanceof ContactsSelectHeaderWapper) {
        		ContactsSelectSort sort = ((ContactsSelectHeaderWapper)contactsSelectHeaderContainer.getChildAt(currentCount - 1))
        				.getContactsSelectSort();
        		if (sort != null && sort.getFriendId() > 0 && !CorpLogic.getInstance().isContactInCurrentCorp(sort)) {
        			EmployeeLogic.getInstance().queryEmployee(sort.getFriendId());
        		}
        	}
		}

	}
	

	@Override
	public void onChildNumChanged() {
		int childNum = contactsSelectHeaderContainer.getChildCount();
	        if (startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU_VOICE)||startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_DOUBLE)
					||startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_MULTI)||startFrom.equalsIgnoreCase(START_FROM_NFC_HIBOX_CALL)) {
			    btnContactsSelect.setText(String.format(getResources().getString(R.string.capture_call_complete), childNum));
			} else {
                btnContactsSelect.setText(String.format(getResources().getString(R.string.contacts_select_complete),childNum));
            }

		// Phone number headers count too, since the count is the strip's child count.
		int startfrommemberNum = 2;
			if (startFrom.equalsIgnoreCase(START_FROM_VALUE_TOPIC) || startFrom.equalsIgnoreCase(START_FROM_CREATE_TODO)
					|| startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_DOUBLE) || startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_MULTI)
					|| startFrom.equalsIgnoreCase(START_FROM_GROUP_ADD_MEMBER) || startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU_VOICE)
					|| startFrom.equalsIgnoreCase(START_FROM_NFC_HIBOX_CALL)) {
				startfrommemberNum = 1;
			}else if(startFrom.equalsIgnoreCase(START_FROM_CREATE_GROUP)){
				startfrommemberNum = 0;
			}
	        if (childNum >= startfrommemberNum) {
	            btnContactsSelect.setEnabled(true);
	        } else {
	            btnContactsSelect.setEnabled(false);
	        }
	}

    /**
     * The row's delete button takes the contact out of the selection, the way tapping a selected
     * row does; removing its header refreshes the lists through onChildRemoved.
     */
    @Override
    public void deleteItem(final int position) {
        // Rows with no friend id, rows not selected and fixed rows are ignored; the row's flag is
        // cleared only when a matching header was found and removed.
        final ContactsSelectSort item = (ContactsSelectSort) mContactsSelectAdapter.getItem(position);
        if (item == null || item.getFriendId() == null || !item.isSelected() || item.isFixed()) {
            return;
        }
        final View child = getHeaderWapperByFriendId(item.getFriendId());
        if (child != null) {
            contactsSelectHeaderContainer.removeView(child);
            item.setSelected(false);
        }
    }

	/**
	 * Drops the id from the picked list and unchecks the matching row in the lists behind the
	 * current page. The main entrance row is unchecked on all four pages; PAGE_LIST rows only when
	 * the header came from the group now shown, because row positions in another group's list do
	 * not apply.
	 */
	@Override
	public void onChildRemoved(View child) {
		
		if (child instanceof ContactsSelectHeaderWapper) {
			ContactsSelectHeaderWapper wapper = (ContactsSelectHeaderWapper) child;
			long curId = wapper.getContactsSelectSort().getFriendId();
			
			// contains and indexOf box curId to a Long and match by value; the index form of
			// remove then deletes that slot.
			if (curId > -1 && mAllFriendSelectList.contains(curId)) {
				int index = mAllFriendSelectList.indexOf(curId);
				if (index > -1) {
					mAllFriendSelectList.remove(index);
				}
			}
						
			// On the main entrance only its own adapter holds the row.
			if (scrollViews.getCurrentScreen() == PAGE_MAIN_ENTRANCE) { // deleteing item contains the selected item
				final int size = mContactsGroupAdapter.getCount();
				for (int i = 0; i < size; i++) {
					ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
					if (item == null || item.getFriendId() == null) {
						continue;
					}
					
					if (item.getFriendId().equals(curId)) {
						item.setSelected(false);
						mContactsGroupAdapter.refreshItemCheckState(i);
						break;
						
					}					
				}
			} else if(scrollViews.getCurrentScreen() == PAGE_SUB_ENTRANCE) {
				
				int size = mContactsSelectAdapter.getCount();
				for (int i = 0; i < size; i++) {
					ContactsSelectSort item = (ContactsSelectSort) mContactsSelectAdapter.getItem(i);
					if (item == null || item.getFriendId() == null) {
						continue;
					}
					
					
					if (item.getFriendId().equals(curId)) {
						item.setSelected(false);
						mContactsSelectAdapter.refreshItemCheckState(i);
						break;
					}
				}
				
				size = mContactsGroupAdapter.getCount();
				for (int i = 0; i < size; i++) {
					ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
					if (item == null || item.getFriendId() == null) {
						continue;
					}
					
					if (item.getFriendId().equals(curId)) {
						item.setSelected(false);
						mContactsGroupAdapter.refreshItemCheckState(i);
						break;
						
					}					
				}
			
			} else if(scrollViews.getCurrentScreen() == PAGE_LIST) {

                // Headers from other groups or fixed picks (group -1) skip the list adapter.
                if (wapper.getGroupId() == currentGroupId) {
                    int size = mContactsSelectAdapter.getCount();
                    for (int i = 0; i < size; i++) {
                        ContactsSelectSort item = (ContactsSelectSort) mContactsSelectAdapter.getItem(i);
                        if (item == null || item.getFriendId() == null) {
                            continue;
                        }
    
                            if (item.getFriendId().equals(curId)) {
                                item.setSelected(false);
                                mContactsSelectAdapter.refreshItemCheckState(i);
                                break;
                            }
                    }
                }

                int size = mContactsGroupAdapter.getCount();
				for (int i = 0; i < size; i++) {
					ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
					if (item == null || item.getFriendId() == null) {
						continue;
					}
					
					if (item.getFriendId().equals(curId)) {
						item.setSelected(false);
						mContactsGroupAdapter.refreshItemCheckState(i);
						break;
					}					
				}
			}else if (scrollViews.getCurrentScreen() == CONTACT_TREE) {
				// here process child deleted event
				
				if ( mChildDepartmentEntities.get(0) != null) {
					int size = mChildDepartmentEntities.get(0).size();
					
					for (int i = 0; i < size; i++) {
						FriendSelect friendSelect = mChildDepartmentEntities.get(0).get(i);
						if ( friendSelect != null && friendSelect.isSelected()) {
							Friend friend = friendSelect.getFriends();
							
							if (curId == friend.getImid()) {
								mChildDepartmentEntities.get(0).get(i).setSelected(false);
								mContactTreeAdapter.refreshCheckBox(i);
								break;
							}							
						}						
					}
				}			
				
				// The same contact may also appear as a main entrance row, which is unchecked here
				// too.
				final int size = mContactsGroupAdapter.getCount();
				for (int i = 0; i < size; i++) {
					ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
					if (item == null || item.getFriendId() == null) {
						continue;
					}
					
					if (item.getFriendId().equals(curId)) {
						item.setSelected(false);
						mContactsGroupAdapter.refreshItemCheckState(i);
						break;
						
					}					
				}
			}
			
		}

	}
	
	/**
	 * Mirror of onChildRemoved: records the id in the picked list and checks the matching rows in
	 * the lists behind the current page. The sub entrance falls through to the last branch, which
	 * updates the contact list adapter.
	 */
	@Override
	public void onChildAdded(View child) {
		if (child instanceof ContactsSelectHeaderWapper) {
			ContactsSelectHeaderWapper wapper = (ContactsSelectHeaderWapper)child;
			long curId = wapper.getContactsSelectSort().getFriendId();
			
			if (curId > -1 && !mAllFriendSelectList.contains(curId)) {
				mAllFriendSelectList.add(curId);
			}
			
			
			// On PAGE_LIST the list row is checked only when the header belongs to the group
			// shown; the main entrance row is checked in any case.
			if (scrollViews.getCurrentScreen() == PAGE_LIST) {
				
				if (wapper.getGroupId() == currentGroupId) {
					int size = mContactsSelectAdapter.getCount();
					for (int i = 0; i < size; i++) {
						ContactsSelectSort item = (ContactsSelectSort) mContactsSelectAdapter.getItem(i);
						if (item == null || item.getFriendId() == null) {
							continue;
						}
						
						if (item.getFriendId().equals(curId)) {
							item.setSelected(true);
							mContactsSelectAdapter.refreshItemCheckState(i);
							break;
						}
					}
				}
				
				int size = mContactsGroupAdapter.getCount();
				for (int i = 0; i < size; i++) {
					ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
					if (item == null || item.getFriendId() == null) {
						continue;
					}
					
					if (item.getFriendId().equals(curId)) {
						item.setSelected(true);
						mContactsGroupAdapter.refreshItemCheckState(i);
						break;
					}					
				}			
			}  else if (scrollViews.getCurrentScreen() == CONTACT_TREE) {
				
				// As in onChildRemoved, only rows of group 0 that are already selected are
				// compared.
				if ( mChildDepartmentEntities.get(0) != null) {
					int size = mChildDepartmentEntities.get(0).size();
					for (int i = 0; i < size; i++) {
						FriendSelect friendSelect = mChildDepartmentEntities.get(0).get(i);
						if ( friendSelect != null && friendSelect.isSelected()) {
							Friend friend = friendSelect.getFriends();
							
							if (curId == friend.getImid()) {
								mChildDepartmentEntities.get(0).get(i).setSelected(true);
								mContactTreeAdapter.refreshCheckBox(i);
								break;
							}							
						}						
					}
				}		
				
				final int size = mContactsGroupAdapter.getCount();
				for (int i = 0; i < size; i++) {
					ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
					if (item == null || item.getFriendId() == null) {
						continue;
					}
					
					if (item.getFriendId().equals(curId)) {
						item.setSelected(true);
						mContactsGroupAdapter.refreshItemCheckState(i);
						break;
						
					}					
				}
			}else if (scrollViews.getCurrentScreen() == PAGE_MAIN_ENTRANCE) {
				final int size = mContactsGroupAdapter.getCount();
				for (int i = 0; i < size; i++) {
					ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
					if (item == null || item.getFriendId() == null) {
						continue;
					}
					
					if (item.getFriendId().equals(curId)) {
						item.setSelected(true);
						mContactsGroupAdapter.refreshItemCheckState(i);
						break;
						
					}					
				}
			}else {
				// Covers the sub entrance, where the list adapter left from the last opened group
				// is searched.
				final int size = mContactsSelectAdapter.getCount();
				for (int i = 0; i < size; i++) {
					ContactsSelectSort item = (ContactsSelectSort) mContactsSelectAdapter.getItem(i);
					if (item == null || item.getFriendId() == null) {
						continue;
					}
					
					
					if (item.getFriendId().equals(curId)) {
						item.setSelected(true);
						mContactsSelectAdapter.refreshItemCheckState(i);
						break;
						
					}
					
				}
			}
		}
		
	}
	
	private RelativeLayout rootLayout;
	private LinearLayout contentLayout;
	SearchOverlay searchListView;

	/**
	 * Builds the search overlay once and reuses it. Call starts search all contacts, other starts
	 * only validated friends. A tapped friend or staff row passes membership, self, unbound, size
	 * and duplicate checks before a header is added; a tapped phone contact becomes a number
	 * header unless the number is already in the strip.
	 */
	void startSearch() {
		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		// The overlay is positioned from the top of the page container's frame (which also holds
		// the letter bar), below the title bar. It is created once and reused on later searches.
		offset = ((View) scrollViews.getParent()).getTop();
		// Later calls skip construction and only reopen the existing overlay below.
		if (searchListView == null) {
			
			searchListView = new SearchOverlay(this, rootLayout, contentLayout, offset,
					new SearchOverlay.SearchEventListener() {

						@Override
						public void onQueryChanged(String newKeyword) {							
							// Call starts can reach any contact, so they use searchContacts; every
							// other start is limited to validated friends.
							if (startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU_VOICE ) || startFrom.equalsIgnoreCase(START_FROM_NFC_HIBOX_CALL)
									||startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_DOUBLE) || startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_MULTI) ) {
								ContactLogic.getInstance().searchContacts(newKeyword,
										searchListView.getGlobalSearchListener(), false);
							} else {
								ContactLogic.getInstance().searchValidatedFriends(newKeyword,
										searchListView.getGlobalSearchListener(), false);
							}
							
							
						}

						@Override
						public void onResultClick(AdapterView<?> listView,
								View view, int position, long id) {

							GlobalSearchAdapter.BaseHolder viewHolder = (GlobalSearchAdapter.BaseHolder) view.getTag();
							if (viewHolder == null) {
								LogUtil.voip(TAG, "viewHolder is null");
								return;
							}else {

                            LogUtil.voip(TAG, "id->" + viewHolder.id + " type->" + viewHolder.type);
							}
							// Friend and staff rows share one path; staff rows then build their
							// own sort with contact type 4 and the signed-in corp id.
							if (ObjectUtils.equals(viewHolder.type, "friends")
									|| ObjectUtils.equals(viewHolder.type, "staffs")) {
							    
								final long currntId = viewHolder.id;
								
								// In call starts a hit means the id is excluded and the toast
								// reports the callee as busy; otherwise it means the person is
								// already a member of group or topic imid.
								if (isContainCurrentItem(currntId)) {
									String tip = getToastString(currntId);
									Toast.makeText(getApplication(), tip, Toast.LENGTH_SHORT).show();
									return;
								}
									
								// The signed-in user can never be picked from search.
								if (currntId == AccountUtil.getInstance().getImid()) {
									Toast.makeText(ContactsSelect.this, R.string.self_contain_in_selection, Toast.LENGTH_LONG).show();									
									return;
								}
                                // staff without a bound account: imid == 0
                                if(currntId == 0){
                                    Toast.makeText(ContactsSelect.this, R.string.bdstaff_search_nobind, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // Voice starts skip this member check, so existing call members
                                // are judged only by the excluded list above.
                                TopicMember member = getTopicMember(currntId);	
								
								if (member != null
								        && !startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_DOUBLE)
								        && !startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_MULTI)) {
									String tip = String.format(getResources().getString(R.string.contacts_topic_contain_current_friend),
											member.resolveName());
									Toast.makeText(getApplication(), tip, Toast.LENGTH_SHORT).show();
									return;
								}else if (memberNum  + contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) {
                                    showToastDependentOnStartFrom();
									return;
								} else if(getHeaderWapperByFriendId(currntId) == null) {
								    // No header for this id yet; an existing one leads to the
								    // already-selected toast in the last branch.
								    ContactsSelectSort sort = TopicLogic.getInstance().toContactsSort(currntId);
								    // getPositionByFriendId returns a row only while PAGE_LIST is
								    // shown and never row 0, so a positive value is a real list
								    // row to check.
								    int positon = getPositionByFriendId(currntId);
								    if(positon > 0) {
								        ContactsSelectSort selectSort = (ContactsSelectSort)mContactsSelectAdapter.getItem(positon);
								        selectSort.setSelected(true);
								    }
								    // With no local contact for the id, one is created from the
								    // staff row's name and account id when the row is a staff row,
								    // or with null name and id otherwise.
								    if (sort == null) {
								    	String baiduId = null;
								    	String displayName = null;
								    	if (viewHolder instanceof GlobalSearchAdapter.StaffListHolder) {
								    		GlobalSearchAdapter.StaffListHolder staffHolder = (GlobalSearchAdapter.StaffListHolder) viewHolder;											    		
								    		displayName = staffHolder.staffName;
								    		baiduId = staffHolder.baiduId;
										}
								    	ContactManager.getInstance().createContact(currntId, baiduId, null, displayName);
								    }
								    ContactsSelectSort sort2=null;
								    LogUtil.voip(TAG, "CorpId: "+AccountUtil.getInstance().getCorpId());
                                    // Staff rows replace whatever sort was built above with one
                                    // made from the row, so the header shows the row's name and
                                    // head image.
                                    if (viewHolder.type.equals("staffs")) {
                                    	LogUtil.voip(TAG, "STAFFS");
                                    	GlobalSearchAdapter.StaffListHolder staffHolder = (GlobalSearchAdapter.StaffListHolder) viewHolder;
                                    	sort2 = new ContactsSelectSort();
                                    	sort2.setDisplayName(staffHolder.staffName);
                                    	sort2.setBaiduId(staffHolder.baiduId);
                                    	sort2.setFriendId(staffHolder.id);
                                    	sort2.setHeadMd5(staffHolder.headMd5);
                                    	sort2.setContactType(4);
                                    	sort2.setTimestamp(AccountUtil.getInstance().getCorpId());
                                    	sort=sort2;
                                    }
                                    addSelectedFriend(sort,positon);
								}else{
									Friend friend = ContactManager.getInstance().getFriend(currntId);
									if (friend != null) {
										String tip = String.format(getResources().getString(R.string.contacts_select_contain_current_friend),
												friend.resolveName());
										Toast.makeText(getApplication(), tip, Toast.LENGTH_SHORT).show();
									}
								}
							}else if ((ObjectUtils.equals(viewHolder.type, "hi_phone_contact")
									|| ObjectUtils.equals(viewHolder.type, "local_phone_contact"))
									&& viewHolder instanceof GlobalSearchAdapter.PhoneContactHolder) {
								// Phone contacts get friend id -1 and are not selectable from
								// lists; the whole strip, friend and number headers alike, is
								// scanned so the same number is not added twice.
								final GlobalSearchAdapter.PhoneContactHolder phoneContactHolder = (GlobalSearchAdapter.PhoneContactHolder) viewHolder;
								ContactsSelectSort sort = new ContactsSelectSort();
								sort.setDisplayName(StringUtil.isNotBlank(phoneContactHolder.name)? phoneContactHolder.name : phoneContactHolder.phoneNum);
								sort.setPhoneNum(phoneContactHolder.phoneNum);
								sort.setFriendId(-1L);
								// Type 6 for the app's own phone contacts and 7 for the device's;
								// addSelectedFriend picks the header colour from this.
								if (ObjectUtils.equals(viewHolder.type, "hi_phone_contact")) {
									sort.setContactType(6);
								} else {
									sort.setContactType(7);
								}
								sort.setSelected(true);
								sort.setSelectable(false);


									for (int i = 0; i < contactsSelectHeaderContainer.getChildCount(); i++) {
										final View innerView = contactsSelectHeaderContainer.getChildAt(i);
										if (innerView instanceof ContactsSelectHeaderWapper) {
											ContactsSelectSort contactsSelectSort = ((ContactsSelectHeaderWapper) innerView).getContactsSelectSort();
											if (phoneContactHolder.phoneNum.equals(contactsSelectSort.getPhoneNum())) {
												Toast.makeText(getApplication(), R.string.voip_add_phone_contact_duplicate, Toast.LENGTH_SHORT).show();
												return;
											}
										} else if (innerView instanceof ContactsSelectPhoneNumHeaderWrapper) {
											ContactsSelectSort contactsSelectSort = ((ContactsSelectPhoneNumHeaderWrapper) innerView).getContactsSelectSort();
											if (phoneContactHolder.phoneNum.equals(contactsSelectSort.getPhoneNum())) {
												Toast.makeText(getApplication(), R.string.voip_add_phone_contact_duplicate, Toast.LENGTH_SHORT).show();
												return;
											}
										}
									}
								addSelectedFriend(sort, 1);
							}
						}

						@Override
						public void onResultLongClick(AdapterView<?> parent, View view,
								int position, long id) {
							
						}

						// Forwarded so the activity can resize its content and toggle the lists'
						// search rows while results show.
						@Override
						public void showAmEndProcessor() {							
							ContactsSelect.this.showAmEndProcessor();
						}

						@Override
						public void hideAmEndProcessor() {
							ContactsSelect.this.hideAmEndProcessor();							
						}
			});
			
		}
        
        // Every call reopens the overlay with an empty hint, bottom margin, staff search and a
        // cancel button.
        searchListView.showWithHint("");
        searchListView.setBottomMarginEnabled(true);
        searchListView.setStaffSearchEnabled(true);
        searchListView.setCancelVisible(true);
    
	}

	/**
	 * When a group search or friend search is over, make the listview scroll normally
	 */
	void hideAmEndProcessor() {
		// New params carry none of the ABOVE and ALIGN_PARENT_TOP rules that showAmEndProcessor
		// set, so the content wraps again.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(params);
		// the overlay's field takes the lists' search row's place
		showSearchRows(false);
	}

	/** Whether the lists' search row shows its word; the adapters read it each time they lay the row. */
	public boolean searchRowShown = true;

	/**
	 * Stores the flag and redraws each list adapter that exists so rows re-read it; adapters not
	 * yet built are skipped.
	 */
	private void showSearchRows(final boolean shown) {
		searchRowShown = shown;
		for (BaseAdapter adapter : new BaseAdapter[]{mContactsGroupAdapter, mSubContactsGroupAdapter, mContactsSelectAdapter}) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * When a group searching or friend searching is ongoing, make the listview scroll on itself, avoiding listview's view overlap
	 */
	void showAmEndProcessor() {
		
		// Keeps the content above the bottom layout and pinned to the top while results show.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		contentLayout.setLayoutParams(params);
		showSearchRows(true);
	}
	
	/**
	 * Views are looked up once; the adapter is built once but refreshed on every call. Row 0 opens
	 * search; any other row opens that group's members on PAGE_LIST, with the letter bar shown
	 * only for groups that have members.
	 */
	private void initSubContactsGroupView() {
		if (null == subListContactsGroup) {
			subListContactsGroup = (ListView)subContactsGroupContainer.findViewById(R.id.list_contacts_group);
		}

		if (null == subNoContactsGroup) {
			subNoContactsGroup = subContactsGroupContainer.findViewById(R.id.no_contacts_group);
		}
		
        if (mSubContactsGroupAdapter == null) {
            mSubContactsGroupAdapter = new ContactGroupAdapter(this);
        }
        mSubContactsGroupAdapter.refreshData();
        mSubContactsGroupAdapter.setAdapterNotifier(this);

        subListContactsGroup.setAdapter(mSubContactsGroupAdapter);
        
        subListContactsGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // Row 0 is the search row in every list built here.
                if (position == 0) {
                    startSearch();
                } else {
                    final ContactsGroupItem item = (ContactsGroupItem) mSubContactsGroupAdapter.getItem(position);
                    if (item.getTotalCount() < 1) {
                        letterSearchBar.setVisibility(View.GONE);
                    } else {
                        letterSearchBar.setVisibility(View.VISIBLE);
                    }
                    navibarLayout.setTitle(item.getSortKey());
                    currentGroupId = item.getGroupId();
                    mContactsSelectAdapter = new ContactsSelectAdapter2(ContactsSelect.this, listContacts, true, item);
                    mContactsSelectAdapter.loadData();
                    listContacts.setAdapter(mContactsSelectAdapter);
                    state = STATE_LIST_FROM_SUB;
                    resetNaviBar(PAGE_LIST, state);
                    scrollViews.smoothScrollToScreen(PAGE_LIST);
                }
            }
        });
	}
	
    /**
     * Chooses the member query the same way getContactsSelelctSortListById does: select count 2
     * uses the group queries, any other count the enterprise queries, and the topic start also
     * passes imid. The group comes from currentGroupId, not from the item.
     */
    public List<ContactsSelectSort> getSubContactsSort(ContactsGroupItem item) {
        
        List<ContactsSelectSort> list = null;
        if (startFrom.equalsIgnoreCase(START_FROM_VALUE_TOPIC)) {
            if (item.getSelectCount() == 2) {
                list = ContactsSelectLogic.getInstance().getGroupTopicSortList(currentGroupId, imid);
            } else{
                list = ContactsSelectLogic.getInstance().getEappGroupTopicSortList(currentGroupId, imid);
            }
        } else {
            if (item.getSelectCount() == 2) {
                list = ContactsSelectLogic.getInstance().getGroupSortList(currentGroupId);
            } else{
                list = ContactsSelectLogic.getInstance().getEappGroupSortList(currentGroupId);
            }
        }

        return list;
    }
    
    public void afterGetSubContactsSort(ArrayList<ContactsSelectSort> list) {
        //创建事项
        if (startFrom.equalsIgnoreCase(START_FROM_CREATE_TODO) && friendsId != null) {
            ArrayList<ContactsSelectSort> cannotSelect = new ArrayList<ContactsSelectSort>();
            for (long selectFriend : friendsId) {
                ContactsSelectSort sort = TopicLogic.getInstance().toContactsSort(selectFriend);
                if (sort != null) {
                    sort.setFixed(true);
                    sort.setSelected(true);
                    cannotSelect.add(sort);
                }
                
                initContactSelectAllState(selectFriend);
            }
            int cannotSelectSize = cannotSelect.size();
            for (int i = 0; i < cannotSelectSize; i++) {
                ContactsSelectSort fixedContact = cannotSelect.get(i);
            
                // Nested scan with break on the first match, e.g. 3 preselected friends over 200
                // rows is at most 600 comparisons.
                int listSize = list.size();
                for (int j = 0; j < listSize; j++) {
                    ContactsSelectSort contact = list.get(j);
                    if (contact.getFriendId().equals(fixedContact.getFriendId())) {
                        list.get(j).setSelected(true);
                        list.get(j).setFixed(fixedContact.isFixed());
                        break;
                    }
                }
            }
        }
        
        filledDataByContacts(list);
        // The sort must run before the placeholder row is inserted, or that row would be sorted
        // with the rest.
        if (currentGroupId != 99L) {
            Collections.sort(list, pinyinComparator);
        }
        
        if (list.size() > 0) {
            list.add(0, new ContactsSelectSort());
            mergeSelectedContacts(list);
            initCannotSelectContacts(list);
        }
    }
	
	/**
	 * Marks the main entrance row of a preselected friend fixed so it cannot be unchecked there;
	 * does nothing before that adapter exists.
	 */
	private void initContactSelectAllState(long friendId) {
	    if (mContactsGroupAdapter == null) {
	        return;
	    }
	    
        int size = mContactsGroupAdapter.getCount();
        for (int i = 0; i < size; i++) {
            ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
            if (item == null || item.getFriendId() == null) {
                continue;
            }

            if (item.getFriendId().equals(friendId)) {
                item.setFixed(true);
                break;
            }
        }
    }
    
	/**
	 * Builds the main entrance adapter once with two flags from startFrom, the first for menu
	 * topics and group creation, the second for voice, device and multi-call starts. Company names
	 * are filled later by getCompanyDeptInfo.
	 */
	private void initContactsGroupView() {
		if (null == listContactsGroup) {
			listContactsGroup = (ListView)contactsGroupContainer.findViewById(R.id.list_contacts_group);
		}

		if (null == noContactsGroup) {
			noContactsGroup = contactsGroupContainer.findViewById(R.id.no_contacts_group);
		}
		
        // The adapter is only built on the first call; later calls reload its data and reattach
        // it.
        if (mContactsGroupAdapter == null) {
            mContactsGroupAdapter = new ContactsSelectAllAdapter(ContactsSelect.this, listContactsGroup, true,
                    startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU) || startFrom.equalsIgnoreCase(START_FROM_CREATE_GROUP),
                    startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU_VOICE) || startFrom.equalsIgnoreCase(START_FROM_NFC_HIBOX_CALL) || startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_MULTI));
        }
        mContactsGroupAdapter.loadData();
        mContactsGroupAdapter.setUpdateListener(this);
        mContactsGroupAdapter.setCompanyAndDept(mCorpName, mDeptName);
        mContactsGroupAdapter.setContactTreeClickListener(contactTreeClickListener);
        mContactsGroupAdapter.setCurrentDeptClickListener(currentDeptClickListener);
        initLetterSearchBar(mContactsGroupAdapter);
        listContactsGroup.setAdapter(mContactsGroupAdapter);
        
        getCompanyDeptInfo();
        listContactsGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
            	if (position == 0) {
                    startSearch();
            	}else {
					
					final ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(position);
					// Select counts choose the action: 8 opens PhoneContactActivity with
					// contact_type 1 after a contacts permission check, 7 the same screen with
					// type 0, 6 AddPhoneNumActivity, 5 FaceToFaceCreateActivity, 2 toggles a
					// contact, 0 opens the sub entrance, 1 does nothing, and any other count lists
					// a group.
					if (item.getSelectCount() == 8) {
						// Counts 6 to 8 dial or add numbers, so each first needs canCallPhoneNum;
						// results return to onActivityResult with request code 2 or 1.
						if (canCallPhoneNum()) {
							PermissionRequester.RequestBuilder.with(ContactsSelect.this).contacts()
									.withCallback(new PermissionCallback() {
										@Override
										public void onPermissionGranted(int requestCode, List<String> permissions, Object[] objects) {
											Intent in1 = new Intent(ContactsSelect.this,  PhoneContactActivity.class);
											intentToActivityWithContactSelected(in1);
											in1.putExtra("contact_type", 1);
											startActivityForResult(in1, 2);
										}
										@Override
										public void onPermissionDenied(int requestCode, List<String> permissions, Object[] objects, boolean[] canRetry) {

										}
									}).setCallbackOnMain(true).check();
						}
					}else if (item.getSelectCount() == 7) {
						if (canCallPhoneNum()) {
							Intent in1 = new Intent(ContactsSelect.this,  PhoneContactActivity.class);
							intentToActivityWithContactSelected(in1);
							in1.putExtra("contact_type", 0);
							startActivityForResult(in1, 2);
						}
					}else if (item.getSelectCount() == 6) {
						if (canCallPhoneNum()) {
							Intent in1 = new Intent(ContactsSelect.this,  AddPhoneNumActivity.class);
							intentToActivityWithContactSelected(in1);
							startActivityForResult(in1, 1);
						}
					}else if (item.getSelectCount() == 5) {
						Intent intent = new Intent(ContactsSelect.this, FaceToFaceCreateActivity.class);
						startActivity(intent);
					}else if (item.getSelectCount() != 1) {
						if (item.getSelectCount() == 2) {
							final ContactsSelectAll contactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(position);
								
								// currentGroupId takes this row's group so the new header records
								// where it came from.
								currentGroupId = contactsSelectAll.getGroupId();
								if (!StringUtil.isNull(contactsSelectAll.getDisplayName())) {
								        // A full selection still allows unchecking a row that is
								        // already checked.
								        if (memberNum + contactsSelectHeaderContainer.getChildCount() >= memberMaxNum && !contactsSelectAll.isSelected()) {
		                                    showToastDependentOnStartFrom();
									} else {

										// Unselectable or fixed rows ignore taps, and their check
										// state is not refreshed.
										if (contactsSelectAll.isSelectable() && !contactsSelectAll.isFixed()) {
										    
											// The flag is cleared only when a matching header was
											// found and removed.
											if (contactsSelectAll.isSelected()) {
										        // remove header wapper
										        View innerChild = getHeaderWapperByFriendId(contactsSelectAll.getFriendId());
		                                        if (innerChild != null) {
		                                            contactsSelectHeaderContainer.removeView(innerChild);
		                                            contactsSelectAll.setSelected(false);											            
		                                        }
											} else {
											    addSelectedFriend(contactsSelectAll, position);
											}
									            
                                            mContactsGroupAdapter.refreshItemCheckState(position);				                       
										
										}
									}
								}
						} else if (item.getSelectCount() == 0) {
							// Select count 0 opens the sub entrance and shows the center buttons.
							state = STATE_ENTRANCE_SUB;
                            resetNaviBar(PAGE_SUB_ENTRANCE, state, "");
							scrollViews.smoothScrollToScreen(PAGE_SUB_ENTRANCE);
							navibarLayout.setCenterMenuChecked(true);
						} else {
							if (item.getTotalCount() < 1) {
								letterSearchBar.setVisibility(View.GONE);
							} else {
								letterSearchBar.setVisibility(View.VISIBLE);
							}
							navibarLayout.setTitle(item.getSortKey());
							currentGroupId = item.getGroupId();
							// Any other count lists that group's members; e.g. count 3 uses the
							// enterprise query branch of getContactsSelelctSortListById.
							mContactsSelectSort = getContactsSelelctSortListById(currentGroupId, item.getSelectCount());
							mContactsSelectAdapter = new ContactsSelectAdapter2(ContactsSelect.this, mContactsSelectSort, listContacts, true);
							initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
							listContacts.setAdapter(mContactsSelectAdapter);
							state = STATE_LIST_FROM_MAIN;
							resetNaviBar(PAGE_LIST, state);
							scrollViews.smoothScrollToScreen(PAGE_LIST);
						}
					}
				}
            }
        });
	}

	/**
	 * Packs the current strip, friend and number headers together with <em> tags removed, plus
	 * startFrom and memberNum, so the launched screen can show and extend the selection;
	 * onActivityResult replaces the strip with what it returns.
	 */
	void intentToActivityWithContactSelected(Intent intent) {
		ArrayList<ContactsSelectSort> contactsSelect = new ArrayList<ContactsSelectSort>();
		for (int i = 0; i < contactsSelectHeaderContainer.getChildCount(); i++) {
			final View view = contactsSelectHeaderContainer.getChildAt(i);
			if (view instanceof ContactsSelectHeaderWapper) {
				contactsSelect.add(((ContactsSelectHeaderWapper) view).getContactsSelectSort());
			} else if (view instanceof ContactsSelectPhoneNumHeaderWrapper) {
				contactsSelect.add(((ContactsSelectPhoneNumHeaderWrapper) view).getContactsSelectSort());
			}
		}

		for (ContactsSelectSort sort : contactsSelect) {
			if (!TextUtils.isEmpty(sort.getDisplayName())) {
				sort.setDisplayName(sort.getDisplayName().replace("<em>", "").replace("</em>", ""));
			}
			if (!TextUtils.isEmpty(sort.getBaiduId())) {
				sort.setBaiduId(sort.getBaiduId().replace("<em>", "").replace("</em>", ""));
			}
		}
		// The list goes in as a Serializable extra through putExtra; onActivityResult reads its
		// result through getParcelableArrayListExtra.
		intent.putExtra("select_contact", contactsSelect);
		intent.putExtra("start_from", startFrom);
		intent.putExtra("member_num", memberNum);
	}

	/**
	 * The list adapter starts with the same fixed arguments as the right center button and
	 * registers this activity for row deletes. Row 0 opens search; any other row toggles the
	 * contact, then syncs the same contact's main entrance row and the tapped row's check view.
	 */
	private void initContactsView() {
		if (null == listContacts) {
			listContacts = (ListView)contactsContainer.findViewById(R.id.list_contacts);
		}

		if (null == noContacts) {
			noContacts = contactsContainer.findViewById(R.id.no_contacts);
		}
		
		// A new adapter is built on each call, unlike the entrance adapters.
		mContactsSelectAdapter = new ContactsSelectAdapter2(ContactsSelect.this, listContacts, true, 98L, 2);
		mContactsSelectAdapter.loadData();
        mContactsSelectAdapter.setDeleteListener(this);
		listContacts.setAdapter(mContactsSelectAdapter);

        listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
            	if (position == 0) {
                    startSearch();
            	}else {
            		ContactsSelectSort item = (ContactsSelectSort) mContactsSelectAdapter.getItem(position);
            		// Rows with no display name do nothing.
            		if (StringUtil.isNull(item.getDisplayName())) {
            			return;
            		}
            		
            		// A full selection still allows unchecking.
            		if (memberNum + contactsSelectHeaderContainer.getChildCount() >= memberMaxNum  && !item.isSelected()) {
                        showToastDependentOnStartFrom();
            			return;
            		}
            		
					if (item.isSelectable() && !item.isFixed()) {

						if (item.isSelected()) {
						    View child = getHeaderWapperByFriendId(item.getFriendId());
							if (child != null) {
							    LogUtil.d("mContactsSelectSort", "contact is selected->"+ item.isSelected());
							    contactsSelectHeaderContainer.removeView(child);
								item.setSelected(false);
							}							
						} else {							
						    addSelectedFriend(item, position);
						}

						// Find the corresponding items in the main menu, to sync with selection status
						int size = mContactsGroupAdapter.getCount();
						// The main entrance may list the same contact; its check follows the row's
						// new state.
						for (int i = 0; i < size; i++) {
							ContactsSelectAll selectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
							
							if (selectAll.getFriendId() != null && selectAll.getFriendId().equals(item.getFriendId())) {
								((ContactsSelectAll)mContactsGroupAdapter.getItem(i)).setSelected(item.isSelected());
								mContactsGroupAdapter.refreshItemCheckState(i);								
								break;
							}
						}
						
				            
				        // Updates the tapped view's check at once instead of waiting for a redraw.
				        view.findViewById(R.id.chk_is_select).setSelected(item.isSelected());
						
					}
				}
            }
        });
	}

    
    /**
     * For topic adds, a worker task replaces notSelectableFriendsId with the topic's current
     * member ids so they show but cannot be picked; an empty topic keeps the array from initParam.
     */
    private void initContactTreeView() {
    	ThreadPoolManager.getInstance().submitTask(new Runnable() {
    		
    		@Override
    		public void run() {
    		    
                // Only the topic start replaces the array; other starts keep the one from
                // initParam.
                if (startFrom.equalsIgnoreCase(START_FROM_VALUE_TOPIC)) {
                    List<TopicMember> preSelectedContacts = TopicLogic.getInstance().getTopicMembers(imid);
                    int size = preSelectedContacts.size();
                    if (size > 0) {
                        long[] notSelectableFriendsId = new long[size];
                        int i = 0;
                        for (TopicMember member : preSelectedContacts) {
                            notSelectableFriendsId[i] = member.friendId;
                            i++;
                        }
                        ContactsSelect.this.notSelectableFriendsId = notSelectableFriendsId;
                    }
                }

    		}
    	});
    }
      
	/**
	 * Adds one header for a pick: type 5 shows the number's last four digits, restricted types
	 * show a coloured circle with the name's tail, and other picks show a head image. Friend
	 * headers record their list group (-1 for fixed picks) and row, and the matching rows in both
	 * adapters are checked.
	 */
	@SuppressLint("InflateParams")
	void addSelectedFriend(ContactsSelectSort contactsSelectSort, int position) {
		final ContactsSelectHeaderWapper headerWapper = new ContactsSelectHeaderWapper(ContactsSelect.this, contactsSelectHeaderContainer);
		int size = getResources().getDimensionPixelSize(R.dimen.chat_head);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
		
		// Number headers never touch the list adapters; only the pick's own flag is set.
		if (contactsSelectSort.getContactType() == 5) {
			ContactsSelectPhoneNumHeaderWrapper wrapper =(ContactsSelectPhoneNumHeaderWrapper) LayoutInflater.from(this).
					inflate(R.layout.contacts_phone_num_head, null);
			wrapper.setContainer(contactsSelectHeaderContainer);
			TextView chatHeader = (TextView) wrapper.findViewById(R.id.contact_header_phone_num);
			String phoneNum = contactsSelectSort.getPhoneNum();
			// E.g. 5551234 shows 1234; numbers shorter than four digits, or null, are shown as
			// they are.
			if (phoneNum != null && phoneNum.length() >= 4) {
				chatHeader.setText(phoneNum.substring(phoneNum.length() - 4));
			}else {
				chatHeader.setText(phoneNum);
			}
			wrapper.setLayoutParams(lp);
			wrapper.setContactsSelectSort(contactsSelectSort);
			contactsSelectSort.setSelected(true);
			contactsSelectHeaderContainer.addView(wrapper);
		}else if (contactsSelectSort.isRestrictedType()) {
			// Type 6 uses one colour and every other restricted type the other; the label falls
			// back to the number when the name is blank.
			ContactsSelectPhoneNumHeaderWrapper wrapper =(ContactsSelectPhoneNumHeaderWrapper) LayoutInflater.from(this).
					inflate(R.layout.contacts_phone_num_head, null);
			wrapper.setContainer(contactsSelectHeaderContainer);
			CircleImageView chatHeader = (CircleImageView) wrapper.findViewById(R.id.contact_header_phone_contact_icon);
			TextView chatHeaderView = (TextView) wrapper.findViewById(R.id.contact_header_phone_num);
			if (contactsSelectSort.getContactType() == 6) {
				chatHeader.setImageResource(R.color.record_call_2);
			} else {
				chatHeader.setImageResource(R.color.record_call_9);
			}
			chatHeaderView.setText(DisplayNameSuffix.tailOf(StringUtil.isNotBlank(contactsSelectSort.getDisplayName())
					? contactsSelectSort.getDisplayName() : contactsSelectSort.getPhoneNum()));
			wrapper.setLayoutParams(lp);
			wrapper.setContactsSelectSort(contactsSelectSort);
			contactsSelectSort.setSelected(true);
			contactsSelectHeaderContainer.addView(wrapper);
		} else {
			headerWapper.setLayoutParams(lp);
			if (contactsSelectSort.getContactType() == 4) {
				// Type 4 heads are loaded by md5 through the online head loader; others through
				// ImageLoader2, keyed by friend id with the default icon as placeholder.
				ImageLoaderManager.getInstance().displayHeadiconOnline(contactsSelectSort.getHeadMd5(), headerWapper);
			} else {
				ImageLoader2.getInstance().loadImage(contactsSelectSort.getHeadMd5(), R.drawable.default_headicon_online, headerWapper, contactsSelectSort.getFriendId(), false, TAG);
			}

			// Position -1 marks picks made outside any list, such as the preselected friends added
			// in onCreate.
			if (position == -1) {
				headerWapper.setGroupId(-1);
			} else {
				headerWapper.setGroupId(currentGroupId);
			}

			headerWapper.setPosition(position);
			headerWapper.setContainer(contactsSelectHeaderContainer);
			headerWapper.setContactsSelectSort(contactsSelectSort);
			contactsSelectHeaderContainer.addView(headerWapper);
			contactsSelectSort.setSelected(true);

			// On PAGE_LIST the header keeps the list's group and row; off it the header is
			// re-pointed at the main entrance row's group and index so a later removal unchecks
			// that row.
			if (mContactsSelectAdapter != null) {
				mContactsSelectAdapter.refreshItemCheckState(position);
				if (scrollViews.getCurrentScreen() == PAGE_LIST) {
					int currentCount = mContactsGroupAdapter.getCount();
					for (int i = 0; i < currentCount; i++) {
						ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
						if (item.getFriendId() != null && item.getFriendId().equals(contactsSelectSort.getFriendId())) {
							((ContactsSelectAll) mContactsGroupAdapter.getItem(i)).setSelected(true);
							mContactsGroupAdapter.refreshItemCheckState(i);
							break;
						}
					}
				} else {
					int currentCount = mContactsGroupAdapter.getCount();
					for (int i = 0; i < currentCount; i++) {
						ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
						if (item.getFriendId() != null && item.getFriendId().equals(contactsSelectSort.getFriendId())) {
							((ContactsSelectAll) mContactsGroupAdapter.getItem(i)).setSelected(true);
							mContactsGroupAdapter.refreshItemCheckState(i);
							headerWapper.setGroupId(item.getGroupId());
							headerWapper.setPosition(i);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Header for a main entrance row; only that adapter's row at position is refreshed, since the
	 * item itself is the main entrance model.
	 */
	void addSelectedFriend(ContactsSelectAll item, int position) {
		final ContactsSelectHeaderWapper headerWapper = new ContactsSelectHeaderWapper(ContactsSelect.this, contactsSelectHeaderContainer);
		int size = getResources().getDimensionPixelSize(R.dimen.chat_head);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
		headerWapper.setLayoutParams(lp);
		if (item.getContactType() == 4) {
		    ImageLoaderManager.getInstance().displayHeadiconOnline(item.getHeadMd5(), headerWapper);
		} else {
			ImageLoader2.getInstance().loadImage(item.getHeadMd5(), R.drawable.default_headicon_online, headerWapper, item.getFriendId(), false, TAG);
        }
        if (position == -1) {
            headerWapper.setGroupId(-1);
        } else {
            headerWapper.setGroupId(currentGroupId);
        }
        headerWapper.setPosition(position);
        headerWapper.setContainer(contactsSelectHeaderContainer);
        headerWapper.setContactsSelectAll(item);
        contactsSelectHeaderContainer.addView(headerWapper);
        item.setSelected(true);
        
        if (mContactsGroupAdapter != null) {
            mContactsGroupAdapter.refreshItemCheckState(position);
        }
	}
	
    /**调用添加单个选取 ****/
	void addContactTreeSelectFriend(FriendSelect friendSelect, int position) {
	    // Header for a tree pick; its group id is CONTACT_TREE, or -1 when position is -1, and
	    // setFriends fills the header's sort, whose contact type picks the image loader. A
	    // FriendSelect without a Friend is ignored.
	    Friend friend = friendSelect.getFriends();
	    
	    if (friend == null) {
			return;
		}
        final ContactsSelectHeaderWapper headerWapper = new ContactsSelectHeaderWapper(ContactsSelect.this, contactsSelectHeaderContainer);
        int size = getResources().getDimensionPixelSize(R.dimen.chat_head);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        headerWapper.setLayoutParams(lp);
        if (position == -1) {
            headerWapper.setGroupId(-1);
        } else {
            headerWapper.setGroupId(CONTACT_TREE);
        }
        headerWapper.setPosition(position);
        headerWapper.setContainer(contactsSelectHeaderContainer);
        headerWapper.setFriends(friend);
        // The sort read here is the one setFriends just filled from the friend.
        if (headerWapper.getContactsSelectSort().getContactType() == 4) {
        	ImageLoaderManager.getInstance().displayHeadiconOnline(friend.getHeadMd5(), headerWapper);
        } else {
			ImageLoader2.getInstance().loadImage(friend.getHeadMd5(), R.drawable.default_headicon_online, headerWapper, friend.getImid(), false, TAG);
        }

        
        contactsSelectHeaderContainer.addView(headerWapper);
        friendSelect.setSelected(true);
        
        if (mContactTreeAdapter != null) {
        	mContactTreeAdapter.refreshCheckBox(position);
        }
	
	}
	
	/**
	 * For each friend header, finds the same friend in a freshly built list from index 1, past the
	 * search row, checks it, copies its fixed flag and re-points the header at this group and row
	 * so a later removal unchecks the right row.
	 */
	private void mergeSelectedContacts(ArrayList<ContactsSelectSort> contactsSelect) {
	    for (int w = 0; w < contactsSelectHeaderContainer.getChildCount(); w++) {
	        if (contactsSelectHeaderContainer.getChildAt(w) instanceof ContactsSelectHeaderWapper) {
                ContactsSelectHeaderWapper wapper = (ContactsSelectHeaderWapper)contactsSelectHeaderContainer.getChildAt(w);
                
                for (int i = 1; i < contactsSelect.size(); i++) {
                    if (contactsSelect.get(i).getFriendId().equals(wapper.getContactsSelectSort().getFriendId())) {
                        contactsSelect.get(i).setSelected(true);
                        contactsSelect.get(i).setFixed(wapper.getContactsSelectSort().isFixed());
                        wapper.setGroupId(currentGroupId);
                        wapper.setPosition(i);
                        break;
                    }
                }
	        }
        }

	}
	
	/**
	 * Marks rows whose friend id is in notSelectableFriendsId as not selectable, changing only the
	 * first matching row for each id.
	 */
	private void initCannotSelectContacts(ArrayList<ContactsSelectSort> contactsSelect) {
	    if (notSelectableFriendsId != null) {
	        for (long fixedId : notSelectableFriendsId) {
	        
	            for (int i = 1; i < contactsSelect.size(); i++) {
	                if (contactsSelect.get(i).getFriendId().equals(fixedId)) {
	                    contactsSelect.get(i).setSelectable(false);
	                    break;
	                }
	            }
	        }
	    }

	}
	
	/**
	 * Sets each row's section letter to the upper-cased first letter of the pinyin of its display
	 * name; blank names, blank pinyin and pinyin not starting with A to Z get '#'. E.g. pinyin
	 * starting zhang gives Z, pinyin starting 9 gives #.
	 */
	private void filledDataByContacts(ArrayList<ContactsSelectSort> list) {
		
		for (int i = 0, size = list.size(); i < size; i++) {
			String pinyin = list.get(i).getDisplayName();
			if (StringUtil.isNotBlank(pinyin)) {
				String sortLetter = characterParser.toPinyin(pinyin);
				if (StringUtil.isNotBlank(sortLetter)) {
	
					// 正则表达式，判断首字母是否是英文字母
					String sortKey = sortLetter.substring(0, 1).toUpperCase(Locale.getDefault());
					if (sortKey.matches("[A-Z]")) {
						list.get(i).setPinyinName(sortKey);
					} else {
						list.get(i).setPinyinName("#");
					}
				} else {
					list.get(i).setPinyinName("#");
				}
			} else {
				list.get(i).setPinyinName("#");
			}
		}
	}
	
	/**
	 * Row of the friend in the contact list, searched from 1 past the search row and only while
	 * PAGE_LIST is shown; -1 otherwise.
	 */
	int getPositionByFriendId(long friendId) {
		int pos = -1;
		if (scrollViews.getCurrentScreen() == PAGE_LIST) {
			int size = mContactsSelectAdapter.getCount();
			for (int i = 1; i < size; i++) {
				ContactsSelectSort item = (ContactsSelectSort) mContactsSelectAdapter.getItem(i);
				if (item.getFriendId() == friendId) {
					pos = i;
					break;
				}
			}
		}

		return pos;
	}
	
   /**
    * Only friend headers are searched, number headers are skipped; returns the first header with
    * that friend id, or null.
    */
   View getHeaderWapperByFriendId(long friendId) {
        int size = contactsSelectHeaderContainer.getChildCount();
        
        for (int j = 0; j < size; j++) {
            View wapper = contactsSelectHeaderContainer.getChildAt(j);
            
            if (wapper instanceof ContactsSelectHeaderWapper) {
                if (((ContactsSelectHeaderWapper)wapper).getContactsSelectSort().getFriendId() == friendId) {
                    return wapper;
                }
            } 
        }     
        
        return null;
    }

	
   /**
    * Looks the friend up among the local members of the group or topic imid; null when not a
    * member.
    */
   TopicMember getTopicMember(long friendId) {
       // To determine whether there is in the establishment of discussion, whether there is.
       TopicMember member = TopicFriendDBUtil.getInstance().findMember(imid, friendId);

       if (member == null) {
           return null;
       } else {
           return member;
       }
   }
   

   /**
    * Call starts test the excluded id list; every other start tests membership of group or topic
    * imid.
    */
   boolean isContainCurrentItem(long friendId) {
        if (startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_DOUBLE)
		        || startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_MULTI)) {
            
            for (long voiceSelect : notSelectableFriendsId) {
                if (voiceSelect == friendId) {
                    return true;
                }
            }
        } else {
            if (getTopicMember(friendId) != null) {
                return true;
            }
        }
        
        return false;
    }
	
   /**
    * Text for a hit from isContainCurrentItem: the busy text in call starts, otherwise the
    * member's name in the already-a-member text.
    */
   String getToastString(long friendId) {
		if (startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_DOUBLE)
		        || startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT_VOICE_MULTI)) {
			return this.getString(R.string.error_callee_busy);
		} else {
		    TopicMember member = getTopicMember(friendId);
			return String.format(this.getString(R.string.contacts_topic_contain_current_friend), member.resolveName());
		}
		
	}

    /**
     * Command timer control state switch 修改命令超时处理，控制动画和超时时间.
     * 
     * @param state
     *            the state
     */
    public void updateCommandTimer(int state) {
        // Any earlier timer is cancelled first, so a start restarts the five-second window and
        // queues the one-second progress message; a halt only re-enables the button.
        if (mCommandTimer != null) {
            mCommandTimer.cancel(false);
        }

        if (state == COMMAND_TIMER_START) {
            mCommandTimer = ThreadPoolManager.getInstance().addDelayTask
                    (commandTimeOut, 5000);
            contactsSelectHandler.sendEmptyMessageDelayed(COMMAND_TIMER_PROGRESS_MSG, 1000);
        } else if (state == COMMAND_TIMER_HALT) {
            btnContactsSelect.setEnabled(true);
        }
    }

    /**
     * Sets title-bar controls for a page: the main entrance hides the center menu and back and
     * sets the title; the sub entrance shows both center buttons and back; the list hides the
     * center menu and sets the title when reached from either entrance, otherwise shows the center
     * buttons, with back visible.
     */
    void resetNaviBar(int currentpage, int state, String title) {
        if (currentpage == PAGE_MAIN_ENTRANCE) {
           navibarLayout.setCenterMenuVisibility(View.GONE);    
           navibarLayout.setBackVisibility(View.GONE);
           navibarLayout.setTitle(title);
        } else if (currentpage == PAGE_SUB_ENTRANCE) {
           navibarLayout.setCenterMenuVisibility(View.VISIBLE);
           navibarLayout.setBackVisibility(View.VISIBLE);
           navibarLayout.setCenterLeftBtnText(HiApplication.context.getString(R.string.topic_create_navibar_centerleft));
           navibarLayout.setCenterRightBtnText(HiApplication.context.getString(R.string.topic_create_navibar_centerright));
        } else {    
           if(state == STATE_LIST_FROM_MAIN){
               navibarLayout.setCenterMenuVisibility(View.GONE);
            navibarLayout.setTitle(title);
           } else if(state == STATE_LIST_FROM_SUB){
               navibarLayout.setCenterMenuVisibility(View.GONE);
            navibarLayout.setTitle(title);
           }else {
            navibarLayout.setCenterMenuVisibility(View.VISIBLE);
            navibarLayout.setCenterLeftBtnText(HiApplication.context.getString(R.string.topic_create_navibar_centerleft));
           navibarLayout.setCenterRightBtnText(HiApplication.context.getString(R.string.topic_create_navibar_centerright));
		   }
           navibarLayout.setBackVisibility(View.VISIBLE);
        }
    }

    
    /**
     * Same as the three-argument version but leaves the title as it is.
     */
    void resetNaviBar(int currentpage, int state) {
      if (currentpage == PAGE_MAIN_ENTRANCE) {
         navibarLayout.setCenterMenuVisibility(View.GONE);    
         navibarLayout.setBackVisibility(View.GONE);
      } else if (currentpage == PAGE_SUB_ENTRANCE) {
         navibarLayout.setCenterMenuVisibility(View.VISIBLE);
         navibarLayout.setBackVisibility(View.VISIBLE);
         navibarLayout.setCenterLeftBtnText(HiApplication.context.getString(R.string.topic_create_navibar_centerleft));
         navibarLayout.setCenterRightBtnText(HiApplication.context.getString(R.string.topic_create_navibar_centerright));
      } else {    
         if(state == STATE_LIST_FROM_MAIN){
             navibarLayout.setCenterMenuVisibility(View.GONE);
         } else if(state == STATE_LIST_FROM_SUB){
             navibarLayout.setCenterMenuVisibility(View.GONE);
         }else {
          navibarLayout.setCenterMenuVisibility(View.VISIBLE);
          navibarLayout.setCenterLeftBtnText(HiApplication.context.getString(R.string.topic_create_navibar_centerleft));
         navibarLayout.setCenterRightBtnText(HiApplication.context.getString(R.string.topic_create_navibar_centerright));
     }
         navibarLayout.setBackVisibility(View.VISIBLE);
      }
    }
    
    
    /**
     * Group 99 never shows the letter bar or letters; any other list shows both only above 15
     * rows, and the count includes the blank search row.
     */
    public void initLetterSearchBar(ContactsSelectAdapter2 adapter, ArrayList<ContactsSelectSort> mContactsSelectSort) {
        if (currentGroupId == 99L) {
            letterSearchBar.setVisibility(View.GONE);
            adapter.setShowFirstLetter(false);
        } else {
            if (mContactsSelectSort.size() > NEED_SHOW_LETTERBAR_NUM) {
                letterSearchBar.setVisibility(View.VISIBLE);
                adapter.setShowFirstLetter(true);
            } else {
                letterSearchBar.setVisibility(View.GONE);
                adapter.setShowFirstLetter(false);
            }
        }
    }
    
    /**
     * Same rule for the main entrance, measured by the adapter's item count.
     */
    private void initLetterSearchBar(ContactsSelectAllAdapter adapter) {
        if (currentGroupId == 99L) {
            letterSearchBar.setVisibility(View.GONE);
            adapter.setShowLetters(false);
        } else {
            if (adapter.getCount() > NEED_SHOW_LETTERBAR_NUM) {
                letterSearchBar.setVisibility(View.VISIBLE);
                adapter.setShowLetters(true);
            } else {
                letterSearchBar.setVisibility(View.GONE);
                adapter.setShowLetters(false);
            }
        }
    }
    
    public ArrayList<ContactsSelectSort> getContactsSelelctSortListById(final long id, int selectCount) {
        ArrayList<ContactsSelectSort> list = null;
        if (startFrom.equalsIgnoreCase(START_FROM_VALUE_TOPIC)) {
            if (selectCount == 2) {
                list = ContactsSelectLogic.getInstance().getGroupTopicSortList(id, imid);
            } else{
                list = ContactsSelectLogic.getInstance().getEappGroupTopicSortList(id, imid);
            }
        } else {
            if (selectCount == 2) {
                list = ContactsSelectLogic.getInstance().getGroupSortList(id);
            } else{
                list = ContactsSelectLogic.getInstance().getEappGroupSortList(id);
            }
        }

        //创建事项
        if (startFrom.equalsIgnoreCase(START_FROM_CREATE_TODO) && friendsId != null) {
            // Each preselected friend is converted so its fixed flag can be copied onto the
            // matching row.
            ArrayList<ContactsSelectSort> cannotSelect = new ArrayList<ContactsSelectSort>();
            for (long selectFriend : friendsId) {
                ContactsSelectSort sort = TopicLogic.getInstance().toContactsSort(selectFriend);
                if (sort != null) {
                    sort.setFixed(true);
                    sort.setSelected(true);
                    cannotSelect.add(sort);
                }
                
            }
            int cannotSelectSize = cannotSelect.size();
            for (int i = 0; i < cannotSelectSize; i++) {
                ContactsSelectSort fixedContact = cannotSelect.get(i);
            
                int listSize = list.size();
                for (int j = 0; j < listSize; j++) {
                    ContactsSelectSort contact = list.get(j);
                    if (contact.getFriendId().equals(fixedContact.getFriendId())) {
                        list.get(j).setSelected(true);
                        list.get(j).setFixed(fixedContact.isFixed());
                        break;
                    }
                }
            }
        }
        filledDataByContacts(list);
        
        // Sorting happens before the placeholder row is added so the placeholder stays at index 0.
        if (id != 99L) {
            Collections.sort(list, pinyinComparator);
        }
        
        if (list.size() > 0) {
            list.add(0, new ContactsSelectSort());
            mergeSelectedContacts(list);
            initCannotSelectContacts(list);
        }
        
        return list;
    }

	/**
	 * When authentication changes, an open overlay reruns its staff search. For group create or
	 * add starts, once the corp is authenticated while employees are still loading, loading shows
	 * with a fifteen-second timer that hides it with a network toast; onGetAllEmployeeFinishEvent
	 * cancels that timer.
	 */
	@Subscribe
	public void onAuthedChangeEvent(AuthedChangeEvent event) {
		if (event != null) {
			if (searchListView != null) {
				searchListView.searchStaff();
			}
			if (startFrom.equalsIgnoreCase(START_FROM_CREATE_GROUP)
					|| startFrom.equalsIgnoreCase(START_FROM_GROUP_ADD_MEMBER)) {
				// isClickable reads the button's clickable flag, which setEnabled does not change.
				if (CorpLogic.getInstance().isCurrentCorpAuthed() && btnContactsSelect.isClickable() && !getEmployeeInfoFinished) {
					showLoading(R.string.loading_enterprise_information);
					// The timer fires on a pool thread, so the dialog and toast are posted to the
					// main thread.
					getEmployeeTimer = ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showLoading(false);
									CommonUtils.showToast(R.string.alert_network_error);
								}
							});
						}
					}, 15 * 1000);
				}
			}
		}
	}

	private Future getEmployeeTimer;
	/**
	 * Set once by onGetAllEmployeeFinishEvent and never cleared, so later auth changes skip the
	 * loading dialog.
	 */
	private boolean getEmployeeInfoFinished = false;

	@Subscribe
	public void onGetAllEmployeeFinishEvent(GetAllEmployeeFinishEvent event) {
		if (null != event) {
			if (null != getEmployeeTimer) {
				getEmployeeTimer.cancel(false);
			}
			showLoading(false);
			getEmployeeInfoFinished = true;
		}
	}


    /**
     * In group starts, coming back to this screen recomputes the confirm button state from the
     * header count.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (startFrom.equalsIgnoreCase(START_FROM_CREATE_GROUP)
                || startFrom.equalsIgnoreCase(START_FROM_GROUP_ADD_MEMBER)) {
            onChildNumChanged();
        }
    }

    /**
     * Shows the shared loading dialog and starts its rotation, setting the description when desTip
     * is a positive resource id.
     */
    void showLoading(int desTip) {
        showLoading(true);
        if (loadingDialog != null) {
            Loading tv = (Loading) (loadingDialog.findViewById(R.id.loading));
            if (null != tv) {
            	tv.startRotateAnimation();
                if (desTip > 0) {
                    tv.setDesc(desTip);
                }
            }
        }
    }

    /**
     * Does nothing once the activity is finishing or, from API 17, destroyed, since no dialog
     * window can be attached then. The dialog is built once, not cancellable, with a transparent
     * window background.
     */
    @SuppressLint("ObsoleteSdkInt")
	void showLoading(boolean show) {
        if (((Build.VERSION.SDK_INT >= 17) && isDestroyed()) || isFinishing()) {
            return;
        }
        if (null == loadingDialog) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(R.layout.view_loading_dialog);
            loadingDialog.setCancelable(false);
            Window window = loadingDialog.getWindow();
            if (null != window) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }

        if (show) {
            if(!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            if(loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

    }

    /**
     * False when the activity returned by getSecondActivity is a GroupCreateActivity or
     * GroupActivity; true otherwise, including when there is none.
     */
    private boolean showAddMemberToast() {
        BaseBridgeActivity existActivity = getSecondActivity();
        if (existActivity == null || (!(existActivity instanceof GroupCreateActivity) && !(existActivity instanceof GroupActivity))) {
            return true;
        }
        return false;
    }

	/**
	 * All departments from the local database ordered by _id; replaced on each tree load.
	 */
	List<DepartmentEntity> mAllDepartmentEntities = new ArrayList<DepartmentEntity>();

    /**
     * Department id to name for every loaded department; rebuilt by fillGroupChildDeptData and
     * read by fillTabColumnData to name the path tabs.
     */
    private final LongSparseArray<String> mAllDeptIdNameMap = new LongSparseArray<String>();

     /**
      * Employee total for every department, summed over all descendants but excluding the
      * department's own countEmp; see the private overload for a worked case.
      */
     LongSparseArray<Integer> tranvelCalculateDeptEmployeeNum() {
		LongSparseArray<Integer> mDeptEmployeeNumber = new LongSparseArray<Integer>();
        for(int i = 0; i < mAllDepartmentEntities.size(); i++){
            mDeptEmployeeNumber.put(mAllDepartmentEntities.get(i).getDepartmentId(), tranvelCalculateDeptEmployeeNum(mAllDepartmentEntities.get(i)));            
        }

        return mDeptEmployeeNumber;
	} 
    
	/**
	 * Recursively adds countEmp of each department whose pid equals this id plus that child's own
	 * total. E.g. children 2 (3 staff) and 3 (4 staff) of department 1, with 4 (5 staff) under 2:
	 * department 2 totals 5 and department 1 totals 3+5+4 = 12. Each level rescans the whole list.
	 */
	private int tranvelCalculateDeptEmployeeNum(DepartmentEntity entity) {
		int size = mAllDepartmentEntities.size();
		int countTotal = 0;

		for (int i = 0; i < size; i++) {
			if (entity.getDepartmentId() == mAllDepartmentEntities.get(i).getPid()) {
	            countTotal += mAllDepartmentEntities.get(i).getCountEmp();
				countTotal += tranvelCalculateDeptEmployeeNum(mAllDepartmentEntities.get(i));
			}
		}

		return countTotal;
	}
	
    /**
     * 获得公司和部门信息
     */
    private void getCompanyDeptInfo() {
        // On a worker thread takes the root department's name as the company name and the cached
        // root department's name as the department name, then posts both to the main entrance
        // adapter; a missing entity leaves the earlier name.
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                final DepartmentEntity rootDepartment = EmployeeLogic.getInstance().getRootDepartment();
                if (null != rootDepartment) {
                    mCorpName = rootDepartment.getDepartmentName();
                }

                final DepartmentEntity cachedRootDepartment = EmployeeLogic.getInstance().getCachedRootDepartment();
                if (null != cachedRootDepartment) {
                    mDeptName = cachedRootDepartment.getDepartmentName();
                }

                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mContactsGroupAdapter.setCompanyAndDept(mCorpName, mDeptName);
                        mContactsGroupAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
	
	/**
	 * On a worker thread loads all departments. With data it finds the root, fills the tree from
	 * the user's department or the root, and posts subtree totals to the adapter. It then shows
	 * the empty view when offline with nothing usable, or requests the tree from the server,
	 * showing the spinner only when nothing is cached.
	 */
	void getDepartmentsInfo() {
		ThreadPoolManager.getInstance().submitTask(new Runnable() {
			
			@Override
			public void run() {

                // Clears a leftover empty view before loading; the call only posts, so it does not
                // block this thread.
                showListView();
				
				mAllDepartmentEntities = DepartmentDBUtil.getInstance().findList("_id");
				if (mAllDepartmentEntities.size() > 0) {
					
                    rootDepartmentEntity = getRootDepartmentEntity(mAllDepartmentEntities);
                    if (isFromDeptFlag) {
                        
                        // getCurrrentDeptEntity also stores the user's department in
                        // mDepartmentEntity; the root is used only when it returns null.
                        if (getCurrrentDeptEntity() == null) {
                            mDepartmentEntity = rootDepartmentEntity;
                        }
                         dealWithFromDeptRedirect();
                    } else {
                        if (rootDepartmentEntity != null) {
                            mDepartmentEntity = rootDepartmentEntity;
                            
                            isLeafNode = fillGroupChildDeptData(rootDepartmentEntity, false);
                            fillTabColumnData(rootDepartmentEntity);

                            showTitleText(rootDepartmentEntity.getDepartmentName());
                        }
					}

				    // Totals are computed here on the worker thread; only copying them into the
				    // shared map happens on the main thread.
				    final LongSparseArray<Integer> mDeptEmployeeNumber = tranvelCalculateDeptEmployeeNum();
				
				    HiApplication.getInstance().runOnMainThread(new Runnable() {
					
					    @Override
					    public void run() {
                            showBackBtnStatus();
						
						    mDeptEmployeeNumberMap.clear();            		
                		    for (int i = 0; i < mDeptEmployeeNumber.size(); i++) {
    						    mDeptEmployeeNumberMap.append(
    								    mDeptEmployeeNumber.keyAt(i),mDeptEmployeeNumber.valueAt(i));
    					    }
                		    mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
                            mContactTreeAdapter.notifyDataSetChanged();
                        
					    }
				    });
				}
				
				// Offline with no departments or no root means no tree can be shown; otherwise the
				// server is always asked, even with cached data.
				if (!NetworkUtil.isConnected()
						&& (mAllDepartmentEntities.size() == 0 || rootDepartmentEntity == null)) {
					showEmptyView(true);
					
				} else {
					if (mAllDepartmentEntities.size() == 0) {
						showLoadingCirle();
					}
					
					EmployeeLogic.getInstance().fetchDeptTree(1, 1, PAGE_SIZE);
				}
					
			}
		});
	}

	
	/**
	 * On a worker thread loads the department's directly attached staff from the local store. If
	 * there are any, a synthetic group (id 0, view type 2 for a leaf, 0 otherwise) heads them at
	 * index 0. Then it shows the empty view offline with nothing to show, or fetches fresh staff
	 * from the server.
	 */
	void getDeptEmployeeInfo(final DepartmentEntity headDepartment, final boolean isLeafNode) {
		ThreadPoolManager.getInstance().submitTask(new Runnable() {
			
			@Override
			public void run() {
				
				showListView();
				
				List<Friend> friends = EmployeeLogic.getInstance().
						getDeptContacts(headDepartment.getDepartmentId(), headDepartment.getCorpId());
				
				final List<FriendSelect> friendSelects = convertFriendToFriendSelect(friends);
				if (friends != null && friends.size() > 0 ) {
                    final DepartmentEntity tEntity = new DepartmentEntity();
                    
                    // View type 2 marks a leaf's staff group; type 0 marks the staff group above
                    // subdepartments, which a later load replaces.
                    if (isLeafNode) {
                        tEntity.setViewType(2);
					} else {
                        tEntity.setViewType(0);
						
					}
                    tEntity.setDepartmentName(getString(R.string.corp_directly_staff));
                    tEntity.setDepartmentId(0);
                    tEntity.setCountEmp(friends.size());                   
					
					HiApplication.getInstance().runOnMainThread(new Runnable() {
						
						@Override
						public void run() {
	                		
							// Keeps at most one type 0 staff group at the top: the earlier one is
							// removed with its child list so the two lists stay index-aligned.
							if (mGroupDepartmentEntities.size() > 0 
									&& mGroupDepartmentEntities.get(0).getViewType() == 0) {
								mGroupDepartmentEntities.remove(0);
								mChildDepartmentEntities.remove(0);
							}
										
                            mGroupDepartmentEntities.add(0, tEntity);
							mChildDepartmentEntities.add(0, friendSelects);
							mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
							mContactTreeAdapter.setDepartments(mGroupDepartmentEntities);
	                		mContactTreeAdapter.setFriendGroups(mChildDepartmentEntities);
	                		mContactTreeAdapter.notifyDataSetChanged();
	                		
	                		// expand the the employee
	                		if (isLeafNode && mChildDepartmentEntities.size() > 0) {
	                			// A leaf has no subgroups, so its staff group is expanded at once.
	                			mContactListView.expandGroup(0);
	                		}
						}
					});
					
				}
				
				// Offline, a leaf with no staff or a non-leaf with no groups has nothing to show;
				// online the spinner covers the same cases while the fetch runs.
				if (!NetworkUtil.isConnected() && 
						((friends != null && friends.size() == 0 && isLeafNode)
						|| (mGroupDepartmentEntities.size() == 0 && !isLeafNode))) {
					showEmptyView(true);
					
				} else {
					
					if ((friends != null && friends.size() == 0 && isLeafNode) 
							|| (mGroupDepartmentEntities.size() == 0 && !isLeafNode)) {
						showLoadingCirle();
					}
					
					// Asks the server for this department's staff using the version of the entity
					// passed in.
					EmployeeLogic.getInstance().fetchDeptEmployees(
							1, 1, PAGE_SIZE,
							headDepartment.getVersion(),
							headDepartment.getDepartmentId(),
							headDepartment.getCorpId());
				}
				
			}
		});
	}
	
	/**
	 * The root is the department with id 1; a blank path is set to "1." so fillTabColumnData can
	 * build the single root tab. Returns null when it is absent.
	 */
	DepartmentEntity getRootDepartmentEntity(List<DepartmentEntity> mAllDepartmentEntities) {
		int size = mAllDepartmentEntities.size();
		
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				DepartmentEntity entity = mAllDepartmentEntities.get(i);
				if (entity != null && entity.getDepartmentId() == 1) {
                    if (TextUtils.isEmpty(entity.getPath())) {
                        entity.setPath("1.");
                    }
					return entity;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Group rows and their child lists for the tree adapter; index i of one matches index i of the
	 * other, and the shown code changes both only on the main thread.
	 */
	final List<DepartmentEntity> mGroupDepartmentEntities = new ArrayList<>();
	final List<List<FriendSelect>> mChildDepartmentEntities = new ArrayList<List<FriendSelect>>();
	
	/**
	 * Friend ids of the headers now in the strip, kept by onChildAdded and onChildRemoved and
	 * handed to the tree adapter.
	 */
	private final List<Long> mAllFriendSelectList = new ArrayList<Long>();
	
	/**
	 * Subtree employee totals by department id for the tree rows; a staff event reporting a
	 * different real count replaces the entry.
	 */
	final LongSparseArray<Integer> mDeptEmployeeNumberMap = new LongSparseArray<Integer>();
	
	/**
	 * Gathers the direct subdepartments of the given department and rebuilds the id-to-name map;
	 * returns true when there are none. The posted UI step rebuilds tabs unless called from a tab,
	 * selects this department's tab, hands the groups to the adapter and loads the department's
	 * own staff.
	 */
	boolean fillGroupChildDeptData(final DepartmentEntity tDeptEntity, boolean isFromHeader) {
	    final long parentId = tDeptEntity.getDepartmentId();
		boolean isLeafNode = false;
		mAllDeptIdNameMap.clear();
		groupDepartmentEntities.clear();
		for (DepartmentEntity entity : mAllDepartmentEntities) {
		    mAllDeptIdNameMap.put(entity.getDepartmentId(), entity.getDepartmentName());
            if (entity.getPid() == parentId) {
                groupDepartmentEntities.add(entity);
                // For parent id 0, fillTabColumnData runs for each child, so the tabs follow the
                // path of the last child found.
                if (parentId == 0) {
                    fillTabColumnData(entity);
                }
            }

            
        }
		
		if (groupDepartmentEntities.size() == 0) {
            isLeafNode = true;
        }

        // A copy of the child lists as they are now is taken here; the posted block clears the
        // shared list and refills it from this copy.
        final List<List<FriendSelect>> mChildDepartmentEntitiesSync = new ArrayList<List<FriendSelect>>(mChildDepartmentEntities);
        LogUtil.v(TAG, "ContactTreeActivity::fillGroupChildDeptData::" + userChannelList.toString());
        final boolean isLeafNodeSync = isLeafNode;
        final boolean isFromHeaderSync = isFromHeader;

		HiApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
			    if (!isFromHeaderSync) {
			        initTabColumn();
                }
                // indexOf boxes parentId; -1 when the department is not on the current path, and
                // selectTab(-1) then leaves every tab unselected.
                int pos = mDeptIdNameList.indexOf(parentId);
                selectTab(pos);
                mGroupDepartmentEntities.clear();
                mChildDepartmentEntities.clear();
                mGroupDepartmentEntities.addAll(groupDepartmentEntities);
                mChildDepartmentEntities.addAll(mChildDepartmentEntitiesSync);
                if (mContactTreeAdapter == null) {
                    mContactTreeAdapter = new ContactTreeAdapter(ContactsSelect.this, mContactListView);
                    setContractTreeAdapterData();
                    mContactListView.setAdapter(mContactTreeAdapter);
                }
                
                mContactTreeAdapter.setDepartments(mGroupDepartmentEntities);
                mContactTreeAdapter.setFriendGroups(mChildDepartmentEntities);
                mContactTreeAdapter.notifyDataSetChanged();
                
                // Listeners are set again each time the tree is refilled.
                initClickListeners();
                getDeptEmployeeInfo(tDeptEntity, isLeafNodeSync);
			}
		});
		
		return isLeafNode;
	}

	/**
	 * Scratch list filled by fillGroupChildDeptData and copied into mGroupDepartmentEntities on
	 * the main thread; the staff event also reads its size to tell whether subgroups exist.
	 */
	final List<DepartmentEntity> groupDepartmentEntities = new ArrayList<DepartmentEntity>();
	
	/**
	 * Department with id 1 from the last load; null when absent.
	 */
	DepartmentEntity rootDepartmentEntity;
	/**
	 * Whether the department last filled has no subdepartments; decides the staff group's view
	 * type and whether it expands.
	 */
	boolean isLeafNode = false;
	/**
	 * At the root, matched by id and name, the tree shows its back button; below the root it shows
	 * the up control instead, and a tree opened at the user's own department shows the up control
	 * unless that department is the root.
	 */
	void showBackBtnStatus() {
	    if (mDepartmentEntity != null && rootDepartmentEntity != null 
	            && rootDepartmentEntity.getDepartmentId() == mDepartmentEntity.getDepartmentId()
	            && rootDepartmentEntity.getDepartmentName().equals(mDepartmentEntity.getDepartmentName())) {
	        contactTreeLastStage.setVisibility(View.GONE);
            contactTreeBackBtn.setVisibility(View.VISIBLE);
        } else {
            if (isFromDeptFlag) {
                contactTreeLastStage.setVisibility(View.VISIBLE);
                contactTreeBackBtn.setVisibility(View.GONE);
            } else if (mDepartmentEntity != null && rootDepartmentEntity != null && rootDepartmentEntity.getDepartmentId() != mDepartmentEntity.getDepartmentId()) {
                contactTreeLastStage.setVisibility(View.VISIBLE);
                contactTreeBackBtn.setVisibility(View.GONE);
            } else {
                contactTreeLastStage.setVisibility(View.GONE);
                contactTreeBackBtn.setVisibility(View.VISIBLE);
            }
        }

	}
	
	/**
	 * Back and close both return to the main entrance and show the title bar again; the up control
	 * moves to the department of the previous tab.
	 */
	private void initContactTreeListener() {
		
		contactTreeBackBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				state = STATE_ENTRANCE_MAIN;
	            resetNaviBar(PAGE_MAIN_ENTRANCE, state, HiApplication.context.getString(R.string.contacts_select_title));
				scrollViews.setToScreen(PAGE_MAIN_ENTRANCE);
				navibarLayout.setVisibility(View.VISIBLE);
			}
		});
		
		// Finds the current department among the path tabs and moves to the tab before it; at the
		// first tab, or when not found, index 0 is used, e.g. on path 1.7.12 at 12 it moves to 7.
		contactTreeLastStage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			    // Leaving the user's own department switches the tree to ordinary navigation for
			    // showBackBtnStatus.
			    isFromDeptFlag = false;
			    int currentIndex = 0;
			    for (int i = 0 ; i < mDeptIdNameList.size(); i++) {
			        if (mDepartmentEntity != null && mDeptIdNameList.get(i) == mDepartmentEntity.getDepartmentId()) {
			            if (i > 0) {
			                selectTab(i - 1);
	                        currentIndex = i - 1;
			            }
			            break;
			        }
			    }
			    if (currentIndex  >= 0 && currentIndex < userChannelList.size()) {
			        contactTreeTitle.setText(userChannelList.get(currentIndex));
                } 
                collapseAllGroups();
			    int size = mAllDepartmentEntities.size();
			    for (int j = 0; j < size; j++) {
                    // Looks the tab's id up among loaded departments; when none matches,
                    // mDepartmentEntity keeps its earlier value.
                    if (mAllDepartmentEntities.get(j) != null && mAllDepartmentEntities.get(j).getDepartmentId() == mDeptIdNameList.get(currentIndex)) {
                        mDepartmentEntity = mAllDepartmentEntities.get(j);
                        break;
                    } 
                }
			    
                if (mDepartmentEntity != null) {
                    fillGroupChildDeptData(mDepartmentEntity, true);
                }
				
				showBackBtnStatus();
			}
		});
		
		contactTreeClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				state = STATE_ENTRANCE_MAIN;
	            resetNaviBar(PAGE_MAIN_ENTRANCE, state, HiApplication.context.getString(R.string.contacts_select_title));
				scrollViews.setToScreen(PAGE_MAIN_ENTRANCE);
				navibarLayout.setVisibility(View.VISIBLE);
			}
		});
		
		initClickListeners();
		
		
	}
	
	/**
	 * Group taps: a view type 1 row opens that subdepartment and returns true to stop expansion; a
	 * collapsed type 0 row asks the server for the root's direct staff and then expands normally.
	 * Child taps toggle the employee while picking is on, otherwise open Chat with this activity's
	 * imid.
	 */
	void initClickListeners() {
		
		mContactListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {			
			@Override
			public boolean onGroupClick(final ExpandableListView parent,
					final View v, final int groupPosition, final long id) {
				isFromDeptFlag = false;
				final DepartmentEntity tEntity = mGroupDepartmentEntities.get(groupPosition);
				mDepartmentEntity = tEntity;
	            // Type 1 rows open only when departments are loaded; otherwise the tap falls
	            // through to normal expansion.
	            if (tEntity.getViewType() == 1) {
	                if (mAllDepartmentEntities.size() > 0) {
	                    collapseAllGroups();
	                    contactTreeTitle.setText(tEntity.getDepartmentName());
	                    isLeafNode = fillGroupChildDeptData(tEntity, false);
	                    fillTabColumnData(tEntity);

	                    showBackBtnStatus();

	                    return true;
	                }
					
				}else if (tEntity.getViewType() == 0) {
					// The fetch uses the root department's version, id and corp, whichever
					// department is shown.
					if (!mContactListView.isGroupExpanded(groupPosition)) {
						EmployeeLogic.getInstance().fetchDeptEmployees(
								1, 1, PAGE_SIZE,
								rootDepartmentEntity.getVersion(),
								rootDepartmentEntity.getDepartmentId(),
								rootDepartmentEntity.getCorpId());
					}
					
				} 				
				
				return false;
			}
		});
				
		mContactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
			  	FriendSelect friendSelect = mChildDepartmentEntities.get(
		        		groupPosition).get(childPosition);
		        boolean returnBtn = true;
		        
		        // The signed-in user can never be picked from the tree.
		        if (friendSelect != null 
		        		&& friendSelect.getFriends() != null
		        		&& friendSelect.getFriends().getImid() == AccountUtil.getInstance().getImid()) {
		        	Toast.makeText(ContactsSelect.this, 
		        			R.string.self_selected,
		        			Toast.LENGTH_LONG).show();
					return returnBtn;
		        }
		        
	            // Checks run in order: size limit unless the row is already checked, then
	            // selectable and fixed; rows failing either return without change.
	            if (isEmployeeChoose && friendSelect != null) {
	                    if (memberNum + contactsSelectHeaderContainer.getChildCount() >= memberMaxNum && !friendSelect.isSelected()) {
	                        showToastDependentOnStartFrom();
	                        return returnBtn;
	                                    }
	                    if (!friendSelect.isSelectable() || friendSelect.isFixed()) {
	                        return returnBtn;
	                    }

	                    if (friendSelect.isSelected()) {
	                        // remove header wapper
                            View child = getHeaderWapperByFriendId(friendSelect.getFriends().getImid());
	                        if (child != null) {
	                        LogUtil.i(TAG, "contact is selected->"+ friendSelect.isSelected());
	                            contactsSelectHeaderContainer.removeView(child);
                                mChildDepartmentEntities.get(groupPosition).get(childPosition).setSelected(false);
	                            }
	                    } else {
                            addContactTreeSelectFriend(friendSelect, childPosition);
	                    }
	                                
	                        //change header state
                        mContactTreeAdapter.refreshCheckBox(childPosition);
	                    
	            } else {
	                ActivityNavigator.startActivityWithLongExtra
	                (ContactsSelect.this, Chat.class,
	                        "chatUserImid", imid);
	            }
	            
				return false;
			}
		});
		
	}
	
	/**
	 * Builds the tab path from the department's dot-separated path, e.g. "1.7.12." gives ids 1, 7,
	 * 12 with names from mAllDeptIdNameMap, null for ids it lacks. split drops the trailing empty
	 * piece; a null entity or empty path leaves both lists empty.
	 */
	void fillTabColumnData(DepartmentEntity tDeptEntity) {
	    mDeptIdNameList.clear();
	    userChannelList.clear();
        if (tDeptEntity == null 
                || TextUtils.isEmpty(tDeptEntity.getPath())) {
            return;
        }
	    
	    String[] pathDepData = tDeptEntity.getPath().split("\\.");
	    for (String id : pathDepData) {
            Long pathID = Long.valueOf(id);
            mDeptIdNameList.add(pathID);
            userChannelList.add(mAllDeptIdNameMap.get(pathID));
        }
	}
	
	/**
	 * Department ids along the current path and their names, index-aligned; the tab row, title and
	 * up control read them.
	 */
	final List<Long> mDeptIdNameList = new ArrayList<Long>();
	final ArrayList<String> userChannelList = new ArrayList<String>();
	/**
	 * 	获得通讯录组织架构树的event
	 * @param event
	 */
	@Subscribe
	public void onProcessGetTreeDeptEvent(GetTreeDeptEvent event) {
		LogUtil.d(TAG, "otto_event::onProcessGetTreeDeptEvent");
		// Applies only while no department is set or the root (id 1) is shown. Code 0 shows the
		// empty view; anything else reloads departments and redraws the tree as getDepartmentsInfo
		// does, posting view changes to the main thread.
		if (event != null
				&& (mDepartmentEntity == null || mDepartmentEntity
						.getDepartmentId() == 1)) {
			hideLoadingCirle();
			
			if (event.getCode() == 0) {
			    showEmptyView(true);
			} else {
			    
			    // The database is read again here instead of reusing the earlier list, so
			    // departments stored by the fetch are included.
			    mAllDepartmentEntities = DepartmentDBUtil.getInstance().findList("_id");
				if (mAllDepartmentEntities.size() > 0) {
					
					rootDepartmentEntity = getRootDepartmentEntity(mAllDepartmentEntities);
					if (isFromDeptFlag) {
					    dealWithFromDeptRedirect();
					} else {
					    if (rootDepartmentEntity != null) {
                            isLeafNode = fillGroupChildDeptData(rootDepartmentEntity, false);
                            fillTabColumnData(rootDepartmentEntity);
                            
                            showTitleText(rootDepartmentEntity.getDepartmentName());
                        }
					}
				} 
				
				final LongSparseArray<Integer> mDeptEmployeeNumber = tranvelCalculateDeptEmployeeNum();
				HiApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
					    if (mAllDepartmentEntities.size() == 0) {
                            showEmptyView(false);
                        } else {
                            showListView();

                            mDeptEmployeeNumberMap.clear();
                            for (int i = 0; i < mDeptEmployeeNumber.size(); i++) {
                                mDeptEmployeeNumberMap.append(
                                        mDeptEmployeeNumber.keyAt(i),mDeptEmployeeNumber.valueAt(i));
                            }

                            if (mContactTreeAdapter == null) {
                                mContactTreeAdapter = new ContactTreeAdapter(ContactsSelect.this, mContactListView);
                                setContractTreeAdapterData();
                                mContactListView.setAdapter(mContactTreeAdapter);
                            }
                            mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
                            mContactTreeAdapter.notifyDataSetChanged();
                        }
					}
				});
			}
		}
	}

	/**
	 * Replaces mDepartmentEntity with the loaded entity of the same id, the last one if several
	 * match, so its path is present, then fills the tree and tabs and titles the page with the
	 * last path name. Requires mDepartmentEntity to be non-null.
	 */
	void dealWithFromDeptRedirect() {

	    int size = mAllDepartmentEntities.size();
	    
	    for (int i = 0; i < size; i++) {
            if (mDepartmentEntity.getDepartmentId() == mAllDepartmentEntities.get(i).getDepartmentId()) {
                mDepartmentEntity = mAllDepartmentEntities.get(i);
            }
        }
	    
	    isLeafNode = fillGroupChildDeptData(mDepartmentEntity, false);
	    fillTabColumnData(mDepartmentEntity);
        if (userChannelList.size() > 0) {
            showTitleText(userChannelList.get(userChannelList.size() -1));
        }
	}
	
	/**
	 * Posts the title change so worker threads can call it.
	 */
	void showTitleText(final String title) {

        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != contactTreeTitle) {
                    contactTreeTitle.setText(title);
                }
            }
        });
    }
	   
    /**
     * On a worker thread handles staff replies for the shown department only. Code 0 shows the
     * empty view; otherwise staff are reloaded locally and placed at index 0 as in
     * getDeptEmployeeInfo. A reported real count above -1 that differs from the stored total
     * triggers checkAuth and replaces the map entry.
     */
    @Subscribe
    public void onProcessGetTreeDeptEmployeeEvent(final GetTreeDeptEmployeeEvent event) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                // Replies for a department the user has since left are ignored.
                if (mDepartmentEntity != null && mDepartmentEntity.getDepartmentId() == event.getDeptId()) {
                    final long deptId = event.getDeptId();
                    final long corpId = AccountUtil.getInstance().getCorpId();
                    hideLoadingCirle();

                    if (event.getCode() == 0) {
                        showEmptyView(true);
                    } else {
                        showListView();

                        List<Friend> friends = EmployeeLogic.getInstance().getDeptContacts(deptId, corpId);

                        if (friends != null && friends.size() > 0) {
                            final List<FriendSelect> friendSelects = convertFriendToFriendSelect(friends);
                            final DepartmentEntity tEntity = new DepartmentEntity();

                            // A non-leaf staff group takes the department's id and lm, so its
                            // total can be compared below; a leaf group keeps the new entity's
                            // defaults.
                            if (isLeafNode) {
                                tEntity.setViewType(2);
                            } else {
                                tEntity.setViewType(0);
                                tEntity.setLm(mDepartmentEntity.getLm());
                                tEntity.setDepartmentId(mDepartmentEntity.getDepartmentId());
                                tEntity.setCountEmp(friendSelects.size());
                            }

                            tEntity.setDepartmentName(getString(R.string.corp_directly_staff));

                            // Integer compared with an int unboxes, so this compares values; a
                            // department with no stored total is skipped.
                            int countEmp = event.getRealCountEmp();
                            if (countEmp > -1) {
                                if (mDeptEmployeeNumberMap.get(tEntity.getDepartmentId()) != null) {
                                    if (mDeptEmployeeNumberMap.get(tEntity.getDepartmentId()) != countEmp) {
                                        CorpAuthDataLogic.getInstance().checkAuth(countEmp, tEntity.getDepartmentId(), tEntity.getCorpId());
                                    }
                                }
                            }

                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Same top-of-list replacement as in getDeptEmployeeInfo,
                                    // keeping the group and child lists aligned.
                                    if (mGroupDepartmentEntities.size() > 0 
                                            && mGroupDepartmentEntities.get(0).getViewType() == 0) {
                                        mGroupDepartmentEntities.remove(0);
                                        mChildDepartmentEntities.remove(0);
                                    }

                                    mGroupDepartmentEntities.add(0, tEntity);
                                    mChildDepartmentEntities.add(0, friendSelects);
                                  
                                    int countEmp = event.getRealCountEmp();
                                    if (countEmp > -1) {
                                        if (mDeptEmployeeNumberMap.get(tEntity.getDepartmentId()) != null) {
                                            if (mDeptEmployeeNumberMap.get(tEntity.getDepartmentId()) != countEmp) {
                                                mDeptEmployeeNumberMap.put(tEntity.getDepartmentId(), countEmp);
                                            }
                                        }
                                    }

                                    mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
                                    mContactTreeAdapter.setDepartments(mGroupDepartmentEntities);
                                    mContactTreeAdapter.setFriendGroups(mChildDepartmentEntities);
                                    mContactTreeAdapter.notifyDataSetChanged();

                                    // expand the the employee
                                    if (isLeafNode && mChildDepartmentEntities.size() > 0) {
                                        mContactListView.expandGroup(0);
                                    }
                                }
                            });

                        } else {
                            // No staff and no subgroups: unless the event says more results are
                            // awaited, a blank empty view is shown.
                            if (groupDepartmentEntities.size() == 0 && !event.isWaitingContactQuery() ) {
                                showEmptyView(false);
                            }
                        }
                    }
                }

            }
        });
       
    }
    
    /**
     * Wraps each friend in a FriendSelect; returns null, not an empty list, for null or empty
     * input.
     */
    List<FriendSelect> convertFriendToFriendSelect(List<Friend> friends) {
    	
    	List<FriendSelect> friendSelects = null;
    	if (friends != null && friends.size() > 0 ) {
    		
    		friendSelects = new ArrayList<FriendSelect>();
    		
        	for (int i = 0; i < friends.size(); i++) {
        		FriendSelect friendSelect = new FriendSelect(friends.get(i));
				friendSelects.add(friendSelect);
				
			}
    	}
    
    	
    	return friendSelects;
    }
	
	/**
	 * Rebuilds one tab per path entry, with a right arrow on every tab after the first. A tab tap
	 * selects it, sets the title, finds its department and refills the tree without rebuilding
	 * tabs. After 50 ms the row scrolls to its end so the deepest tab is visible.
	 */
	void initTabColumn() {
        mRadioGroup_content.removeAllViews();
        int count = userChannelList.size();
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mColumnHorizontalScrollView.configure(this, mScreenWidth, mRadioGroup_content, shadeLeft, shadeRight, null, rlColumn);
        
        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = 5;
            params.rightMargin = 5;
            TextView columnTextView = new TextView(ContactsSelect.this);

            columnTextView.setTextSize(16f);
            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Arrow bounds and padding are fixed pixel values, not dp.
            if (i > 0) {

                Drawable drawableUp = getResources().getDrawable(R.drawable.right_arrow);
                drawableUp.setBounds(0, 0, 36, 36);
                columnTextView.setCompoundDrawables(drawableUp, null, null, null);
                columnTextView.setCompoundDrawablePadding(18);
            }

            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setPadding(5, 5, 5, 5);
            columnTextView.setId(i);
            columnTextView.setText(userChannelList.get(i));
            columnTextView.setTextColor(getResources().getColorStateList(R.color.top_category_scroll_text_color_day));
            if (columnSelectIndex == i) {
                columnTextView.setSelected(true);
            }
            // The tab index is found by comparing views, so ids set above are not needed for it.
            columnTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isFromDeptFlag = false;
                    int currentIndex = 0;
                    for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
                        View localView = mRadioGroup_content.getChildAt(i);
                        if (localView != v) {
                            localView.setSelected(false);
                        } else {
                            localView.setSelected(true);
                            selectTab(i);
                            currentIndex = i;
                        }
                    }
                    contactTreeTitle.setText(userChannelList.get(currentIndex));
                    collapseAllGroups();
                    int size = mAllDepartmentEntities.size();
                    for (int j = 0; j < size; j++) {
                        if (mAllDepartmentEntities.get(j) != null && mAllDepartmentEntities.get(j).getDepartmentId() == mDeptIdNameList.get(currentIndex)) {
                            mDepartmentEntity = mAllDepartmentEntities.get(j);
                            break;
                        }
                    }
                    showBackBtnStatus();

                    // isFromHeader true keeps these tabs instead of rebuilding them.
                    isLeafNode = fillGroupChildDeptData(mDepartmentEntity, true);
                }
            });

            mRadioGroup_content.addView(columnTextView, i, params);
        }

        // The delay lets the new tabs be laid out so the row width is known before scrolling.
        mColumnHorizontalScrollView.postDelayed(new Runnable() {
            @SuppressLint("ObsoleteSdkInt")
			@Override
            public void run() {
                if (Build.VERSION.SDK_INT > 8) {
                    mColumnHorizontalScrollView.scrollToOffset(mRadioGroup_content.getWidth(), 0);
                } else {
                    mColumnHorizontalScrollView.scrollTo(mRadioGroup_content.getWidth(), 0);
                }
            }
        }, 50);
    }
	
	/**
	 * Requires mContactTreeAdapter; collapses every expanded group.
	 */
	void collapseAllGroups() {
		for (int i = 0; i < mContactTreeAdapter.getGroupCount(); i++) {
			if(mContactListView.isGroupExpanded(i)) {
				mContactListView.collapseGroup(i);
			}
		}
	}
	
    private int columnSelectIndex = 0;
    private int mScreenWidth = 0;
    /**
     * Centres the chosen tab: its left edge plus half its width minus half the screen width, e.g.
     * left 600, width 200 and screen 1080 give 600+100-540 = 160. Then only the chosen tab is
     * marked selected.
     */
    void selectTab(int tab_postion) {
        columnSelectIndex = tab_postion;
        for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {

            View checkView = mRadioGroup_content.getChildAt(tab_postion);
            if (checkView != null) {
                int itemWidth = checkView.getMeasuredWidth();
                int l = checkView.getLeft() + itemWidth / 2 - mScreenWidth / 2;
                mColumnHorizontalScrollView.smoothScrollTo(l, 0);
            }
        }

        for (int j = 0; j < mRadioGroup_content.getChildCount(); j++) {
            View checkView = mRadioGroup_content.getChildAt(j);
            if (checkView != null) {
                boolean ischeck;
                ischeck = j == tab_postion ? true : false;
                checkView.setSelected(ischeck);
            }
        }
    }
	
	/**
	 * Posts: shows the empty view with the no-data text for network errors or blank text
	 * otherwise, and hides the tree list.
	 */
	void showEmptyView(final boolean isNetWorkError) {
		
		HiApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mNoDataView != null) {
	        		mNoDataView.setVisibility(View.VISIBLE);
	        		if (isNetWorkError) {
	        			mNoDataView.setText(getString(R.string.contact_tree_no_data));
	        		} else {
	        			mNoDataView.setText("");
	        		}
	        		
	        	}
	        	
	        	if (mContactListView != null) {
	        		mContactListView.setVisibility(View.GONE);
	        	}
			}
		});
		
	}
	
	/**
	 * Posts the reverse of showEmptyView: hides the empty view and shows the tree list.
	 */
	void showListView() {
		HiApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mNoDataView != null) {
	        		mNoDataView.setVisibility(View.GONE);
	        	}
	        	
	        	if (mContactListView != null) {
	        		mContactListView.setVisibility(View.VISIBLE);
	        	}
				
			}
		});
		
	}
	
	/**
	 * Posts so worker threads can show the spinner.
	 */
	void showLoadingCirle() {
		
		HiApplication.getInstance().runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				if (loadingView != null) {
	        		loadingView.setVisibility(View.VISIBLE);
	        				        		
	        	}	
			}
		});  	
	}
	
	/**
	 * Posts so worker threads can hide the spinner.
	 */
	void hideLoadingCirle() {
		
		HiApplication.getInstance().runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				if (loadingView != null) {
	        		loadingView.setVisibility(View.GONE);
	        				        		
	        	}	
			}
		});  	
	}	

    /**
     * Dialing needs an authenticated corp, is refused for a top manager while
     * voipTopmgrShowDialPanel is 0, and needs the user's employee attributes to hold a non-empty
     * first value under the fixed attribute name. Each refusal shows a toast and returns false.
     */
    boolean canCallPhoneNum() {
        if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {

            CommonUtils.showToast(R.string.no_auth_dial_number);
            return false;
            
        } else if (CorpLogic.getInstance().isTopManager() && VoipConfig.voipTopmgrShowDialPanel == 0) {

            CommonUtils.showToast(R.string.no_tel_dial_number);
            return false;
        }
        // The signed-in user is read without a null check; only its employee info is checked.
        EmployeeEntity employeeEntity = AccountUtil.getInstance().getNowUser().getEmployeeInfo();
        if (employeeEntity == null) {

            CommonUtils.showToast(R.string.no_tel_dial_number);
            return false;
        }
        List<EmployeeAttrEntity> attrEntities = employeeEntity.parseAndGetEntities();
        boolean hasDesk = false;

        // Stops at the first matching attribute.
        for (EmployeeAttrEntity attrEntity : attrEntities) {
            if (TextUtils.equals(attrEntity.getName(), "座机") && attrEntity.getValues() != null
                    && !TextUtils.isEmpty(attrEntity.getValues()[0])) {
                hasDesk = true;
                break;
            }
        }

        if (!hasDesk) {
            CommonUtils.showToast(R.string.no_tel_dial_number);
            return false;
        }
        return true;
    }

    /**
     * Call starts get the conference size tip, all other starts the generic maximum tip.
     */
    void showToastDependentOnStartFrom() {
        if(startFrom == null){
            Toast.makeText(getApplication(), getResources().getString(R.string.contacts_select_max_num),Toast.LENGTH_SHORT).show();
        }else{
            if (startFrom.equals(START_FROM_VALUE_MENU_VOICE)||startFrom.equalsIgnoreCase(START_FROM_NFC_HIBOX_CALL) || startFrom.equals(START_FROM_VALUE_CHAT_VOICE_DOUBLE) || startFrom.equals(START_FROM_VALUE_CHAT_VOICE_MULTI)) {
                Toast.makeText(getApplication(), getResources().getString(R.string.multi_conf_max_memebers_tips), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplication(), getResources().getString(R.string.contacts_select_max_num),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adapters report their row counts by type: 3 for the contact list, 4 for the sub entrance and
     * 5 for the main entrance; a count of 0 or less shows that page's empty view.
     */
    @Override
    public void notifyAdapterDataSetChanged(int type, int count) {
        if (type == 3) {
            if (count <= 0) {
                noContacts.setVisibility(View.VISIBLE);
                listContacts.setEmptyView(noContacts);
            } else {
                noContacts.setVisibility(View.GONE);
            }
        }
        if (type == 4) {
            if (count <= 0) {
                subNoContactsGroup.setVisibility(View.VISIBLE);
                subListContactsGroup.setEmptyView(subNoContactsGroup);
            } else {
                subNoContactsGroup.setVisibility(View.GONE);
            }
        }
        if (type == 5) {
            if (count <= 0) {
                noContactsGroup.setVisibility(View.VISIBLE);
                listContactsGroup.setEmptyView(noContactsGroup);
            } else {
                noContactsGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests 1 and 2 come from the number and phone contact screens opened by the main entrance.
     * Result 1 replaces the whole strip with the returned selection, which
     * intentToActivityWithContactSelected seeded; result 2 closes this screen as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == 1) {
                    ArrayList<ContactsSelectSort> selectContacts = data.getParcelableArrayListExtra("select_contact");
                    if (selectContacts != null) {
                        // The strip is cleared first, so the returned list becomes the whole
                        // selection.
                        contactsSelectHeaderContainer.removeAllViews();
                        for (ContactsSelectSort sort : selectContacts) {
                            addSelectedFriend(sort, 1);
                        }
                    }
                } else if (resultCode == 2) {
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
