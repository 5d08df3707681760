/*
 * Lists phone contacts, read either through PhoneContactLogic or from the handset through
 * PhoneContacts, and then does one of three things: opens a contact's detail page, returns one
 * number to a share flow, or lets the user pick several numbers for a voice call. A background
 * task loads and sorts the contacts into loadedContacts, and the UI thread then copies them into
 * mListData for the indexed list. In pick mode each chosen entry becomes a header view in a
 * horizontal strip. The strip's child callbacks keep mContactsSelectSortList in step with those
 * headers and post the list back as the activity result. A search overlay, built on first use,
 * runs the same three actions on search results.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactsSelectAdapter;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.voice.utils.PhoneContacts;
import com.baidu.hi.widget.CircleImageView;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.ContactsSelectPhoneNumHeaderWrapper;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.NaviBar;
import com.woozzu.android.widget.IndexableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述:手机通讯录页面
 *
 * @ClassName: PhoneContactActivity
 */
public class PhoneContactActivity extends BaseActivity implements ContactsSelectHeaderContainer.ChildChangeListener {
    private static final String TAG = "PhoneContactActivity";
    /**
     * Values of phoneContactType, read from the "contact_type" extra, which defaults to 0. They
     * choose the data source, the empty view shown and the search routine used.
     */
    public static final int HI_PHONE_CONTACT = 0;
    public static final int LOCAL_PHONE_CONTACT = 1;
    //手机通讯录专用requestCode
    public static final int REQUEST_CODE_FOR_PHONE_CONTACT = 2;
    /**
     * Result codes passed to setResult. OK carries the current selection in "select_contact" after
     * each change to the header strip. FINISH is set just before finishing, once a call has been
     * started or members have been added to one.
     */
    public static final int RESPONSE_PHONE_CONTACT_CODE_OK = 1;
    public static final int RESPONSE_PHONE_CONTACT_CODE_FINISH = 2;

    /**
     * Holds the activity only through a weak reference, so queued messages do not keep a destroyed
     * activity alive. A message that arrives after the activity has been collected is dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<PhoneContactActivity> activityRef;

        ActivityHandler(PhoneContactActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PhoneContactActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * bg task : refresh phone contacts list
     */
    static class ContactsRefreshTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<PhoneContactActivity> activityRef;

        ContactsRefreshTask(PhoneContactActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * background task
         */
        @Override
        protected Integer doInBackground(Void... params) {
            PhoneContactActivity activity = activityRef.get();
            // The count is returned only after refreshPhoneContactsListDataBg has replaced
            // loadedContacts. onPostExecute can therefore rely on loadedContacts matching that
            // count.
            return activity != null ? activity.refreshPhoneContactsListDataBg() : null;
        }

        /**
         * after bg
         */
        @Override
        protected void onPostExecute(Integer size) {
            onRefreshDone(size);
        }

        protected void onRefreshDone(Integer size) {
            LogUtil.d(TAG, "onPostExecute size: " + size);
            PhoneContactActivity activity = activityRef.get();
            if (activity != null) {
                activity.onRefreshPhoneContactsListDataComplete(size);
            }
        }
    }

    /**
     * Returned from initHandler. Messages posted to it reach handleMessage below on the thread
     * that created it.
     */
    private final Handler handler = new ActivityHandler(this);

    SelectActivity selectActivity;

    /**
     * Either HI_PHONE_CONTACT or LOCAL_PHONE_CONTACT. It is read on the background thread during a
     * refresh, so it is set in initParam before the first refresh starts.
     */
    int phoneContactType;

    private TextView searchTv;

    LinearLayout emptyView;
    LinearLayout localEmptyView;
    IndexableListView mListView;
    ContactsSelectAdapter mAdapter;
    private NaviBar naviBar;
    /**
     * Rows shown by the list. This list is only mutated on the UI thread, in
     * onRefreshPhoneContactsListDataComplete.
     */
    final List<Contact> mListData = new ArrayList<Contact>();
    /**
     * Written by the background task as a whole new list, never mutated in place, then copied into
     * mListData on the UI thread.
     */
    List<Contact> loadedContacts = new ArrayList<Contact>();
    private ContactsRefreshTask refreshTask;

    Button addPhoneContact;

    RelativeLayout mainFrame;

    RelativeLayout mainLayout;

    LinearLayout mainPage;

    SearchOverlay searchListView;

    private HorizontalSmoothScrollView contactsSelectScroll;
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    private Button btnContactsSelect;

    /**
     * Members already in the current call, from the "member_num" extra. It counts against the
     * member cap in addSelectedFriend for the chat-voice entry points.
     */
    private int memberNum;

    /**
     * The current selection. Entries passed in through "select_contact" become headers in
     * initParam. After that, onChildAdded and onChildRemoved add and remove entries as headers
     * change.
     */
    ArrayList<ContactsSelectSort> mContactsSelectSortList;

    private LinearLayout bottomLayout;

    /**
     * True for the four voice and NFC start_from values. It switches list and search taps from
     * opening details to toggling selection.
     */
    boolean isFromMenuVoice;

    String startFrom;

    // from share vcard
    boolean isFromShareVcard;

    // share vcard
    SelectParameters mSelectParameters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HiApplication.getInstance().registerBus(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Only message code 131136 is handled; it reloads the list. Any other code is ignored.
     */
    void handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
        case 131136:
            refreshPhoneContactsListData();
            break;
        default:
            break;
        }
    }

    /**
     * 描述:刷新通讯录
     */
    int refreshPhoneContactsListDataBg() {
        // Runs on a worker thread. A null result from either source is treated as an empty list,
        // so size stays 0 and the empty view is shown.
        List<Contact> loaded = new ArrayList<Contact>();
        List<Contact> contacts = new ArrayList<Contact>();
        if (phoneContactType == HI_PHONE_CONTACT) {
            contacts = PhoneContactLogic.getInstance().getAllContacts();
            contacts = PhoneContactLogic.getInstance().sortContacts(contacts);
        }
        else if (phoneContactType == 1) {
            contacts = PhoneContacts.readPhoneContacts(this);
            contacts = PhoneContactLogic.getInstance().sortContacts(contacts);
        }
        int size = 0;
        if (contacts != null) {
            size = contacts.size();
        }
        if (size > 0) {
            loaded.addAll(contacts);
        }
        loadedContacts = loaded;
        return size;
    }

    /**
     * Runs on the UI thread. It always replaces mListData, even when empty, so stale rows are
     * cleared before the adapter is next drawn.
     */
    void onRefreshPhoneContactsListDataComplete(int size) {
        mListData.clear();
        mListData.addAll(loadedContacts);
        // With no contacts, the list and the search bar are hidden and the empty view for the
        // current source is shown. A type other than the two constants only hides the list.
        if (size <= 0) {
            mListView.setVisibility(View.GONE);
            if (phoneContactType == HI_PHONE_CONTACT) {
                emptyView.setVisibility(View.VISIBLE);
                localEmptyView.setVisibility(View.GONE);
                findViewById(R.id.search_phone_contact).setVisibility(View.GONE);
            }
            else if(phoneContactType == LOCAL_PHONE_CONTACT){
                localEmptyView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                findViewById(R.id.search_phone_contact).setVisibility(View.GONE);
            }
        }
        else {
            findViewById(R.id.search_phone_contact).setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            localEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter.setData(mListData);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * description: refresh phone contacts list
     */
    private void refreshPhoneContactsListData() {
        // A refresh requested while one is running is dropped, not queued, so its result reflects
        // the data read by the running task. executeOnExecutor uses the shared thread pool rather
        // than AsyncTask's default serial executor, so the load does not wait behind unrelated
        // tasks.
        if (refreshTask == null || refreshTask.getStatus() != AsyncTask.Status.RUNNING) {
            // make sure multi threads support
            refreshTask = new ContactsRefreshTask(this);
            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_contact;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        // the bar takes the status bar's place, which the search overlay slides away with it
        setCustomizeNaviBar(R.id.navibar_layout);
        naviBar.setForwardVisibility(View.VISIBLE);
        mListView = (IndexableListView) findViewById(R.id.phone_contact_list);
        mListView.setFastScrollEnabled(true);
        mListView.setFadingEdgeLength(0);
        mListView.setDivider(null);
        emptyView = (LinearLayout) findViewById(R.id.no_phone_contact);
        localEmptyView = (LinearLayout) findViewById(R.id.no_local_phone_contact);
        // The add button in the HI empty view. Like the navigation bar's forward action, it opens
        // AddPhoneContactActivity only when the network is connected.
        addPhoneContact = (Button) findViewById(R.id.phone_contact_add);

        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        contactsSelectScroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer =
                (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);
        btnContactsSelect = (Button) findViewById(R.id.btn_contacts_select);
        // Starts with the plain label. onChildNumChanged later swaps it for the formatted label
        // that includes the header count.
        btnContactsSelect.setText(R.string.capture_call);

        searchTv = (TextView) findViewById(R.id.search_tv);
        searchTv.setVisibility(View.VISIBLE);
        // The list page shows only the tappable search line. The actual text field appears in the
        // overlay that onSearchPhoneContactClick opens.
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        mainLayout = (RelativeLayout) findViewById(R.id.search_phone_contact);
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        mContactsSelectSortList = intent.getParcelableArrayListExtra("select_contact");
        startFrom = intent.getStringExtra("start_from");
        memberNum = intent.getIntExtra("member_num", 0);

        phoneContactType = intent.getIntExtra("contact_type", 0);

        // Preselected entries are re-added as headers with isFirstTimeAdd true, so
        // addSelectedFriend skips the duplicate and cap checks. Those checks would otherwise count
        // these entries, which are already in the list, against themselves. A non-null empty list
        // is kept as it is, and null is replaced so later code can add to it.
        if (null != mContactsSelectSortList && mContactsSelectSortList.size() > 0) {
            btnContactsSelect.setEnabled(true);
            final int selectSize = mContactsSelectSortList.size();
            for (int i = 0; i < selectSize; i++) {
                addSelectedFriend(mContactsSelectSortList.get(i), i, true);
            }
        } else if (null == mContactsSelectSortList) {
            mContactsSelectSortList = new ArrayList<ContactsSelectSort>();
        }

        // The second activity is cast without a check, so it must be a SelectActivity when
        // present. select() is the only place it is used.
        BaseBridgeActivity secondActivity = getSecondActivity();
        if (secondActivity != null) {
            selectActivity = (SelectActivity) secondActivity;
        }

        Bundle extras = intent.getExtras();
        // A "parameters" extra puts the screen in share mode, where a tap returns the tapped
        // number through select(). mSelectParameters is non-null whenever isFromShareVcard is
        // true.
        if (null != extras && extras.getParcelable("parameters") != null) {
            mSelectParameters = (SelectParameters) extras.getParcelable("parameters");
            isFromShareVcard = true;
        }

        if (null != startFrom) {
            if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")
                || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")) {
                // In pick mode the adapter receives the selection list so rows can show their
                // selected state. The bottom bar holding the header strip and the call button is
                // shown.
                isFromMenuVoice = true;
                bottomLayout.setVisibility(View.VISIBLE);
                mAdapter = new ContactsSelectAdapter(this, mListData, mContactsSelectSortList);
                mAdapter.setSelectable(true);
                naviBar.setForwardVisibility(View.GONE);
            }
        } else {
            getWindow().setSoftInputMode(32);
            mAdapter = new ContactsSelectAdapter(this, mListData);
            naviBar.setForwardVisibility(View.VISIBLE);
        }

        // The local source and share mode both hide the forward action. These checks run after the
        // start_from branch, so they override the visibility it set.
        if (phoneContactType == LOCAL_PHONE_CONTACT) {
            naviBar.setTitle(getString(R.string.local_phone_num));
            naviBar.setForwardVisibility(View.GONE);
            naviBar.setForwardEnable(false);
        }

        if (isFromShareVcard) {
            if (null != mSelectParameters && null != mSelectParameters.getTitle()) {
                naviBar.setTitle(mSelectParameters.getTitle());
            }
            naviBar.setForwardVisibility(View.GONE);
        }

        mListView.setAdapter(mAdapter);
        refreshPhoneContactsListData();
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchPhoneContactClick();
            }
        });
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        naviBar.setForwardListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetworkUtil.isConnected()) {
                    CommonUtils.showToast(R.string.chat_net_fail);
                } else {
                    Intent intent = new Intent(getApplicationContext(), AddPhoneContactActivity.class);
                    startActivity(intent);
                }

            }
        });

        addPhoneContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.isConnected()) {
                    CommonUtils.showToast(R.string.chat_net_fail);
                } else {
                    Intent intent = new Intent(getApplicationContext(), AddPhoneContactActivity.class);
                    startActivity(intent);
                }

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first cellphone number of a row is used. In pick mode a second tap on a
                // selected row removes its header, found by number. Otherwise a new header is
                // built from the row.
                if (isFromMenuVoice) {
                    if (mAdapter.isSelectedAt(position)) {
                        final View headerWapperByPhoneNum =
                                getHeaderWapperByPhoneNum(mListData.get(position).getCellphone()[0]);
                        if (null != headerWapperByPhoneNum) {
                            contactsSelectHeaderContainer.removeView(headerWapperByPhoneNum);
                        }
                    } else {
                        addSelectedFriend(initContactsSelectSort(mListData.get(position)), 1, false);
                    }
                } else if (isFromShareVcard) {
                    select(mListData.get(position).getCellphone()[0], 11);
                } else {
                    gotoPhoneContactDetail(mListData.get(position).getCellphone()[0]);
                }
            }
        });

        contactsSelectHeaderContainer.setOnChildChangedNotify(this);

        // The button splits the selection by friendId. An entry with -1 is a phone number, and any
        // other value is a friend id. For example, entries (-1, number X) and (42) give phoneNums
        // [X] and friendIds [42]. The start_from value then decides the action.
        btnContactsSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Long> friendIds = new ArrayList<Long>();
                List<String> phoneNums = new ArrayList<String>();
                if (mContactsSelectSortList != null) {
                    for (ContactsSelectSort sort : mContactsSelectSortList) {
                        if (sort.getFriendId() == -1) {
                            phoneNums.add(sort.getPhoneNum());
                        } else {
                            friendIds.add(sort.getFriendId());
                        }
                    }
                }

                if (null != startFrom) {
                    if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")) {
                        processCall(friendIds, phoneNums);
                    } else if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                        || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")) {
                        // Adding to an existing call does not ask the user anything. The screen
                        // closes with FINISH at once.
                        InCallPresenter.getInstance().addMemberToMultiConf(friendIds, phoneNums, false);
                        setResult(RESPONSE_PHONE_CONTACT_CODE_FINISH);
                        finish();
                    } else if (startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")) {
                        // The NFC path reuses the same two lists: phone numbers are passed as
                        // member names for the transfer.
                        DeviceLinkageLogic.transferMode = 5;
                        DeviceLinkageLogic.getInstance().setMemberIds(friendIds);
                        DeviceLinkageLogic.getInstance().setMemberNames(phoneNums);
                        DeviceLinkageLogic.getInstance().startTransfer(true);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The search overlay counts as open while its root view is attached under mainFrame. In
        // that case Back closes the search instead of leaving the screen.
        if (mainFrame != null && mainFrame.findViewById(R.id.layout_root) != null && searchListView != null) {
            searchListView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a selection entry for a list row. The display name falls back to the first cellphone
     * number when blank. friendId -1 marks it as a phone number for the call button's split.
     * Contact type 1 maps to header type 7 and type 2 maps to type 6; other types leave the header
     * type unset.
     */
    ContactsSelectSort initContactsSelectSort(final Contact contact) {
        String phoneNum = contact.getCellphone()[0];
        String contactName = contact.getName();

        ContactsSelectSort sort = new ContactsSelectSort();
        sort.setDisplayName(StringUtil.isNotBlank(contactName) ? contactName : phoneNum);
        sort.setPhoneNum(phoneNum);
        sort.setFriendId(-1L);
        if (contact.getType() == 1) {
            sort.setContactType(7);
        } else if (contact.getType() == 2) {
            sort.setContactType(6);
        }
        sort.setSelected(true);
        sort.setSelectable(false);

        return sort;
    }

    /**
     * Asks how to start the call. Option 0 starts the call at once. Option 1 hands the members to
     * the transfer chooser, first showing a one-time guide while the stored guide flag is 0.
     */
    void processCall(final List<Long> friendIds, final List<String> phoneNums) {
        final String[] callList = getResources().getStringArray(R.array.voice_call_list);
        DialogLogic.getInstance().showListDialog(this, getString(R.string.voice_call_list_title), callList,
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        switch (position) {
                        case 0:
                            // Exactly one friend id and no numbers, or exactly one number and no
                            // ids, gives a one-to-one call. Any other mix, such as one id plus one
                            // number, goes to a multi-party call.
                            if (friendIds.size() == 1 && phoneNums.size() == 0) {
                                InCallPresenter.getInstance()
                                        .createDoubleCallById(friendIds.get(0), 11);
                            } else if (friendIds.size() == 0 && phoneNums.size() == 1) {
                                InCallPresenter.getInstance()
                                        .createDoubleStrangeCall(phoneNums.get(0), 11);
                            } else {
                                InCallPresenter.getInstance()
                                        .createMultiCall(friendIds, phoneNums, 11);
                            }
                            setResult(RESPONSE_PHONE_CONTACT_CODE_FINISH);
                            finish();
                            break;
                        case 1:
                            if (PreferenceUtil.getDeviceLinkageGuid() == 0) {
                                DialogLogic.getInstance().showTopDialog(
                                        getString(R.string.transfer_to_hibox_guid_title),
                                        getString(R.string.transfer_to_hibox_guid_msg),
                                        getString(R.string.button_know2), new DialogLogic.DialogCallback() {

                                            @Override
                                            public boolean rightLogic() {
                                                return true;
                                            }

                                            // Acting on this guide option marks the guide as seen,
                                            // so later picks of option 1 open the chooser
                                            // directly. The other option only closes the dialog.
                                            @Override
                                            public boolean leftLogic() {
                                                PreferenceUtil.setDeviceLinkageGuid(1);
                                                DeviceLinkageLogic.transferMode = 5;
                                                DeviceLinkageLogic.getInstance()
                                                        .showTransferChooserWithNames(PhoneContactActivity.this, friendIds,
                                                                phoneNums);
                                                BusinessReport.reportHiboxEntry(1);
                                                return true;
                                            }
                                        });
                            } else {
                                DeviceLinkageLogic.transferMode = 5;
                                DeviceLinkageLogic.getInstance().showTransferChooserWithNames(PhoneContactActivity.this, friendIds,
                                        phoneNums);
                                BusinessReport.reportHiboxEntry(1);
                            }

                            break;
                        default:
                            break;
                        }
                    }
                });
    }

    /**
     * Validates a new entry and then builds its header view. Adding the header to the container is
     * what updates mContactsSelectSortList, through onChildAdded. The index i is used only as the
     * avatar header's position.
     */
    void addSelectedFriend(ContactsSelectSort sort, int i, boolean isFirstTimeAdd) {

        int contactType = sort.getContactType();
        // Phone-number entries, types 5 to 7, are rejected when an entry of those types already
        // has the same number. Entries with other types are never compared here.
        if (!isFirstTimeAdd
            && (contactType == 5
            || contactType == 6
            || contactType == 7)) {
            for (ContactsSelectSort contactSelectSort : mContactsSelectSortList) {
                int unContactType = contactSelectSort.getContactType();
                if (unContactType == 5
                    || unContactType == 6
                    || unContactType == 7) {
                    if (sort.getPhoneNum().equals(contactSelectSort.getPhoneNum())) {
                        Toast.makeText(getApplication(),
                                getResources().getString(R.string.select_existed_phone_num),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
            }

        }
        // A number that matches the phone or bound phone of a member already in the current call
        // is rejected. This check applies to preselected entries too.
        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        List<ConferenceMember> members = null != call ? call.getMembers() : null;
        if (null != members) {
            for (ConferenceMember member : members) {
                if (member.isInCall()) {
                    if ((StringUtil.isNotBlank(member.phoneNumber) && sort.getPhoneNum().equals(member.phoneNumber))
                            || (StringUtil.isNotBlank(member.bindPhoneNumber) && sort.getPhoneNum().equals(member.bindPhoneNumber))) {
                        Toast.makeText(getApplication(), getResources().getString(R.string.select_incall_phone_num),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }

        if (!isFirstTimeAdd && null != startFrom
            && (startFrom.equalsIgnoreCase("start_from_value_menu_voice")
            || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call"))) {
            // The check runs before the add, so the cap is 9 selected entries. For the chat-voice
            // paths, members already in the call count too. With memberNum 3, an add is allowed at
            // 6 selected (6 + 3 = 9) but rejected at 7 (7 + 3 = 10), so at most 7 are chosen.
            if (mContactsSelectSortList.size() >= 9) {
                Toast.makeText(getApplication(), getResources().getString(R.string.multi_conf_max_memebers_tips),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (!isFirstTimeAdd && null != startFrom
            && (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
            || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi"))) {
            if ((mContactsSelectSortList.size() + memberNum) >= 10) {
                Toast.makeText(getApplication(), getResources().getString(R.string.multi_conf_max_memebers_tips),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        int width = getResources().getDimensionPixelSize(R.dimen.chat_head);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        if (contactType == 5) {
            ContactsSelectPhoneNumHeaderWrapper wapper = (ContactsSelectPhoneNumHeaderWrapper) LayoutInflater
                    .from(this).inflate(R.layout.contacts_phone_num_head, null);
            wapper.setContainer(contactsSelectHeaderContainer);
            View viewById = wapper.findViewById(R.id.contact_header_phone_num);
            TextView phoneNumView = (TextView) viewById;
            String phoneNum = sort.getPhoneNum();
            // Shows only the last four characters of a longer number. For example, "5550001234" is
            // shown as "1234". Shorter or null numbers are shown as they are.
            if (null != phoneNum && phoneNum.length() >= 4) {
                phoneNumView.setText(phoneNum.substring(phoneNum.length() - 4));
            } else {
                phoneNumView.setText(phoneNum);
            }
            wapper.setLayoutParams(params);
            wapper.setContactsSelectSort(sort);
            sort.setSelected(true);
            contactsSelectHeaderContainer.addView(wapper);
        } else if (contactType == 6
                || contactType == 7) {
            // hi本地手机
            ContactsSelectPhoneNumHeaderWrapper wapper = (ContactsSelectPhoneNumHeaderWrapper) LayoutInflater
                    .from(this).inflate(R.layout.contacts_phone_num_head, null);
            wapper.setContainer(contactsSelectHeaderContainer);
            View iconView = wapper.findViewById(R.id.contact_header_phone_contact_icon);
            CircleImageView icon = (CircleImageView) iconView;
            View numView = wapper.findViewById(R.id.contact_header_phone_num);
            TextView phoneNumView = (TextView) numView;
            // Types 6 and 7 differ only in the icon's color fill. The label is the tail of the
            // display name, or of the number when the name is blank.
            if (contactType == 6) {
                icon.setImageResource(R.color.record_call_2);
            } else {
                icon.setImageResource(R.color.record_call_9);
            }
            phoneNumView.setText(DisplayNameSuffix.tailOf(StringUtil.isNotBlank(sort.getDisplayName())
                    ? sort.getDisplayName() : sort.getPhoneNum()));
            wapper.setLayoutParams(params);
            wapper.setContactsSelectSort(sort);
            sort.setSelected(true);
            contactsSelectHeaderContainer.addView(wapper);
        } else {
            ContactsSelectHeaderWapper wapper = new ContactsSelectHeaderWapper(this, contactsSelectHeaderContainer,
                    true);
            wapper.setLayoutParams(params);
            // Avatar headers load their picture by type: 4 by head md5 online, 2 from the group
            // portrait and alias, 3 with the topic fallback, and anything else as a friend's head
            // keyed by friendId.
            if (contactType == 4) {
                ImageLoaderManager.getInstance().displayHeadiconOnline(sort.getHeadMd5(), wapper);
            } else if (contactType == 2) {
                String portraitId = Group.normalizeHeadName(sort.getRemark());
                ImageLoader2.getInstance().loadImageWithUrl(portraitId, sort.getAlias(), R.drawable.default_headicon_group, wapper, sort.getTimestamp(), true, PhoneContactActivity.class.getSimpleName());
            } else if (contactType == 3) {
                ImageLoader2.getInstance().loadImageWithFallback(null, R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic, wapper, sort.getTimestamp(), false, PhoneContactActivity.class.getSimpleName());
            } else {
                ImageLoader2.getInstance().loadImage(sort.getHeadMd5(), R.drawable.default_headicon_online, wapper, sort.getFriendId(), false, PhoneContactActivity.class.getSimpleName());
            }
            wapper.setPosition(i);
            wapper.setContainer(contactsSelectHeaderContainer);
            wapper.setContactsSelectSort(sort);
            contactsSelectHeaderContainer.addView(wapper);
            sort.setSelected(true);
        }
    }

    @Override
    public void onChildAdded() {
        contactsSelectScroll.scrollSmoothlyTo(contactsSelectHeaderContainer.getWidth(), 0);
    }

    @Override
    public void onChildAdded(View view) {
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactsSelectSort contactsSelectSort = ((ContactsSelectHeaderWapper) view).getContactsSelectSort();
            mContactsSelectSortList.add(contactsSelectSort);
        } else if (view instanceof ContactsSelectPhoneNumHeaderWrapper) {
            ContactsSelectSort contactsSelectSort = ((ContactsSelectPhoneNumHeaderWrapper) view).getContactsSelectSort();
            mContactsSelectSortList.add(contactsSelectSort);
        }
        mAdapter.notifyDataSetChanged();
        final int addedListSize = mContactsSelectSortList.size();
        for (int i = 0; i < addedListSize; i++) {
            LogUtil.i(TAG, "after added =>" + mContactsSelectSortList.get(i).toString());
        }
    }

    @Override
    public void onChildNumChanged() {
        int childCount = contactsSelectHeaderContainer.getChildCount();
        btnContactsSelect.setText(String.format(getResources().getString(R.string.capture_call_complete), childCount));
        if (childCount > 0) {
            btnContactsSelect.setEnabled(true);
        } else {
            btnContactsSelect.setEnabled(false);
        }
        Intent intent = new Intent();
        intent.putExtra("select_contact", mContactsSelectSortList);
        setResult(RESPONSE_PHONE_CONTACT_CODE_OK, intent);
    }

    @Override
    public void onChildRemoved(View view) {
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactsSelectSort contactsSelectSort = ((ContactsSelectHeaderWapper) view).getContactsSelectSort();
            contactsSelectSort.setSelected(false);
            mContactsSelectSortList.remove(contactsSelectSort);
        } else if (view instanceof ContactsSelectPhoneNumHeaderWrapper) {
            ContactsSelectSort contactsSelectSort = ((ContactsSelectPhoneNumHeaderWrapper) view).getContactsSelectSort();
            contactsSelectSort.setSelected(false);
            mContactsSelectSortList.remove(contactsSelectSort);
        }
        mAdapter.notifyDataSetChanged();
        final int removedListSize = mContactsSelectSortList.size();
        for (int i = 0; i < removedListSize; i++) {
            LogUtil.i(TAG, "after removed =>" + mContactsSelectSortList.get(i).toString());
        }
    }

    /**
     * Checks only phone-number headers and returns the first whose number matches, or null when
     * none does.
     */
    View getHeaderWapperByPhoneNum(String phoneNum) {
        final int childcCount = contactsSelectHeaderContainer.getChildCount();
        for (int i = 0; i < childcCount; i++) {
            View view = contactsSelectHeaderContainer.getChildAt(i);
            if (view instanceof ContactsSelectPhoneNumHeaderWrapper) {
                ContactsSelectPhoneNumHeaderWrapper head = (ContactsSelectPhoneNumHeaderWrapper) view;
                if (head.getContactsSelectSort().getPhoneNum().equals(phoneNum)) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * The overlay is built once and reused, and later taps only reshow it. Its start offset is the
     * search bar's current top, taken before the overlay exists.
     */
    void onSearchPhoneContactClick() {
        mainFrame = (RelativeLayout)findViewById(R.id.phone_contact_frame_layout);
        mainPage = (LinearLayout)findViewById(R.id.phone_contact_mainLayout);
        float startTranslationY = mainLayout.getTop();

        if (searchListView == null) {
            searchListView = new SearchOverlay(this, mainFrame,
                    mainPage, startTranslationY,
                    new SearchOverlay.SearchEventListener() {
                        @Override
                        public void onQueryChanged(String keywords) {
                            // The search source follows phoneContactType. Any type other than
                            // HI_PHONE_CONTACT searches the handset's contacts.
                            if (phoneContactType == HI_PHONE_CONTACT) {
                                ContactLogic.getInstance().searchHiPhoneContactsAsync(
                                        keywords, searchListView.getGlobalSearchListener(), false);
                            }
                            else {
                                ContactLogic.getInstance().searchLocalPhoneContactsAsync(
                                        keywords, searchListView.getGlobalSearchListener(), false);
                            }
                        }

                        @Override
                        public void onResultClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            // A null row view is logged and ignored. The result's data comes from
                            // the row's tag, a PhoneContactHolder, and a null tag also does
                            // nothing.
                            if (view == null) {
                                LogUtil.i("NullP", "View isNull");
                                return;
                            }
                            GlobalSearchAdapter.PhoneContactHolder holder =
                                    (GlobalSearchAdapter.PhoneContactHolder) view.getTag();
                            if (holder != null) {
                                if (isFromMenuVoice) {
                                    ContactsSelectSort contactsSelectSort = new ContactsSelectSort();
                                    contactsSelectSort
                                            .setDisplayName(StringUtil
                                                    .isNotBlank(holder.name)
                                                    ? holder.name
                                                    : holder.phoneNum);
                                    contactsSelectSort.setPhoneNum(holder.phoneNum);
                                    contactsSelectSort.setFriendId(-1L);
                                    // Mirrors initContactsSelectSort for a search result. A
                                    // "hi_phone_contact" result becomes header type 6 and any
                                    // other result becomes type 7.
                                    if (ObjectUtils.equals(holder.type, "hi_phone_contact")) {
                                        contactsSelectSort.setContactType(6);
                                    } else {
                                        contactsSelectSort.setContactType(7);
                                    }
                                    contactsSelectSort.setSelected(true);
                                    contactsSelectSort.setSelectable(false);

                                    final int childcCount =
                                        contactsSelectHeaderContainer.getChildCount();
                                    View wapperByPhoneNum = null;
                                    // Unlike addSelectedFriend, this duplicate check scans the
                                    // headers themselves, both kinds, and so also catches an
                                    // avatar header with the same number.
                                    for (int i = 0; i < childcCount; i++) {
                                        wapperByPhoneNum =
                                            contactsSelectHeaderContainer.getChildAt(i);
                                        if (wapperByPhoneNum instanceof ContactsSelectHeaderWapper) {
                                            ContactsSelectHeaderWapper head =
                                                (ContactsSelectHeaderWapper) wapperByPhoneNum;
                                            final ContactsSelectSort sort =
                                                head.getContactsSelectSort();
                                            if (holder.phoneNum.equals(sort.getPhoneNum())) {
                                                Toast.makeText(getApplication(),
                                                    R.string.voip_add_phone_contact_duplicate,
                                                    Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        } else if (wapperByPhoneNum instanceof ContactsSelectPhoneNumHeaderWrapper) {
                                            ContactsSelectPhoneNumHeaderWrapper head =
                                                (ContactsSelectPhoneNumHeaderWrapper) wapperByPhoneNum;
                                            final ContactsSelectSort sort =
                                                head.getContactsSelectSort();
                                            if (holder.phoneNum.equals(sort.getPhoneNum())) {
                                                Toast.makeText(getApplication(),
                                                    R.string.voip_add_phone_contact_duplicate,
                                                    Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }
                                    }

                                    addSelectedFriend(contactsSelectSort, 1, false);
                                } else if (isFromShareVcard) {
                                    select(holder.phoneNum, 11);
                                } else {
                                    // Only the detail path closes the search. The pick and share
                                    // paths leave it open so more results can be used.
                                    gotoPhoneContactDetail(holder.phoneNum);
                                    searchListView.dismissSearch();
                                }
                            }
                        }

                        @Override
                        public void onResultLongClick(AdapterView<?> parent, View view, int positon,
                                long id) {

                        }

                        // The overlay reports when it ends. In pick mode the page is then anchored
                        // above the bottom bar again.
                        @Override
                        public void showAmEndProcessor() {
                            searchTv.setVisibility(View.VISIBLE);
                            if (isFromMenuVoice) {
                                PhoneContactActivity.this.showAmEndProcessor();
                            }
                        }

                        @Override
                        public void hideAmEndProcessor() {
                            // the overlay's field takes the search line's place
                            searchTv.setVisibility(View.INVISIBLE);
                            if (isFromMenuVoice) {
                                PhoneContactActivity.this.hideAmEndProcessor();
                            }
                        }
                    });
        }
        searchListView.showWithHint(getString(R.string.hint_search_edit));
        if (isFromMenuVoice) {
            // In pick mode the overlay keeps a bottom margin, which leaves the selection bar
            // visible below the results.
            searchListView.setBottomMarginEnabled(true);
        } else {
            searchListView.setBottomMarginEnabled(false);
        }
        searchListView.setCancelVisible(true);
    }

    /**
     * Drops the rules that kept the page above the bottom bar.
     */
    void hideAmEndProcessor() {
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainPage.setLayoutParams(layoutParams);
    }

    /**
     * Keeps the page between the top and the bottom selection bar, so the last rows are not
     * covered.
     */
    void showAmEndProcessor() {
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mainPage.setLayoutParams(layoutParams);
    }

    void gotoPhoneContactDetail(String phoneNumber) {
        Intent detailIntent = new Intent(getApplicationContext(), PhoneContactDetail.class);
        detailIntent.putExtra("phone_contact_detail_phone_key", phoneNumber);
        // The detail page receives the number and a fixed type value of 2 under its two extra
        // keys.
        detailIntent.putExtra("phone_contact_detail_type_key", 2);
        startActivity(detailIntent);
    }

    /**
     * Wraps the single number in a SparseArray keyed by phoneType, which callers pass as 11. It
     * only acts when the share parameters allow exactly one pick and a SelectActivity is present.
     * When that activity has no select callback, ShareLogic first sets it up as a vcard target.
     * mSelectParameters must be non-null, which holds in share mode, the only mode that calls
     * this.
     */
    void select(String phoneContactNumber, int phoneType) {
        LogUtil.i(TAG, "PhoneContactActivity::select " + "phoneContactNumber" + phoneContactNumber);
        SparseArray<List<String>> array = new SparseArray<List<String>>();
        final List<String> list = new ArrayList<String>();
        list.add(phoneContactNumber);
        array.put(phoneType, list);
        if (this.mSelectParameters.getLimit() == 1 && selectActivity != null) {
            if (selectActivity.getSelectCallback() == null) {
                ShareLogic.getInstance().selectVCardTarget(selectActivity);
            }
            selectActivity.onSelectPhoneNumFinish(new Activity[] { this }, array);
        }
    }

}
