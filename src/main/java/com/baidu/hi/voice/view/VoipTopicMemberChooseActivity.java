/*
 * Lets the user pick people from a group or topic, given by an id and chat type from the intent,
 * for a multi-party voice call. Chosen people appear as chips in a horizontal header strip, above
 * a lettered, sorted list. Each reload runs through MemberLoadTask: onPreExecute loads and copies
 * the member and phone lists on the UI thread, doInBackground turns them into sorted rows, and
 * onPostExecute installs the rows, sets the title and, on the first pass, asks for fresh data.
 * Handler messages carrying this screen's id trigger further reloads. The selection lives in
 * selectedIds and phones, which only the header-strip callbacks change; the cap checks and the
 * confirm button read them to start a call, add people to the current call, or offer a transfer.
 */
package com.baidu.hi.voice.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactsSelectAdapter3;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ContactSortComparator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.record.report.RecordReportEntity;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.widget.CircleImageView;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.ContactsSelectPhoneNumHeaderWrapper;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the header strip's ChildChangeListener, so adding or removing a chip is what keeps
 * selectedIds, phones, the confirm button and the select-all title in step.
 */
public class VoipTopicMemberChooseActivity extends BaseActivity implements ContactsSelectHeaderContainer.ChildChangeListener {

    /**
     * Chat type for recall mode: rows come from intent extras instead of the group or topic, every
     * row starts selected, and confirming reports a record before creating the call.
     */
    public static final int CHAT_TYPE_RECALL = 10010;
    /**
     * Intent extra keys read in initParam; a missing id or chat type defaults to 0, and a missing
     * search flag defaults to true.
     */
    public static final String KEY_IMID = "key_imid";
    public static final String KEY_CHAT_TYPE = "key_chat_type";
    public static final String CALL_ENTRY = "call_entry";
    public static final String CAN_SEARCH_ALL = "can_search_all";
    private static final String TAG = "VoipTopicMemberChooseActivity";
    /**
     * Static, so it is shared by every instance; initParam resets it to false. The first completed
     * load sees false, starts the remote fetch and sets it true; later loads with no members then
     * show the only-one dialog instead.
     */
    static boolean startLoadRemote = false;
    /**
     * Holds the activity weakly, so a queued message does not keep a finished screen alive;
     * initHandler returns this same instance.
     */
    private final Handler contactsSelectHandler = new ActivityHandler(this);
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    RelativeLayout rootLayout;
    LetterSearchBar letterSearchBar;
    NaviBar navibarLayout;
    ListView listContacts;
    ContactsSelectAdapter3 mContactsSelectAdapter;
    List<Friend> members;
    ArrayList<ContactsSelectSort> mContactsSelectSort;
    CharacterParser characterParser;
    ContactSortComparator pinyinComparator;
    LinearLayout contentLayout;
    private TextView letterSearchDialog;
    private View searchBox;
    private View searchLayout;
    private HorizontalSmoothScrollView contactsSelectScroll;
    private Button btnContactsSelect;
    SearchOverlay searchListView;
    /**
     * Friend ids of the chosen, non-fixed chips. Only onChildAdded and onChildRemoved change it.
     * Its size plus the size of phones is the count checked against the call caps.
     */
    final List<Long> selectedIds = new ArrayList<>();
    /**
     * Chosen phone numbers. In recall mode loadMembers replaces it with the intent's list.
     * onChildAdded skips a number that is already present, so each number appears at most once.
     */
    List<String> phones = new ArrayList<>();
    // Copies taken on the UI thread before each background load.
    private List<Friend> loadedMembers;
    private List<String> loadedPhones;
    /**
     * Copied from the group in initGroupAtDataFromRemote and compared in handleMessage. Until then
     * it is 0 from initParam, so any successful group message with arg1 1 triggers a full refresh,
     * because the current time minus 0 is far above seven days.
     */
    private long contactsTimestamp;
    /**
     * Starts true in initParam and is set true again when the stored group member timestamp is
     * below 1. The first 4114 message then rebuilds the list on the UI thread and clears the flag;
     * later 4114 messages go through the task.
     */
    private boolean firstLoadAndFirstReturn;
    private EmptyView noContacts;

    // 上个页面传入的群或话题id
    long imid = 0;
    /**
     * Chooses the data source: 2 fetches group members, 6 reloads topic members, CHAT_TYPE_RECALL
     * uses intent extras; ContactsSelectLogic receives it when loading members.
     */
    int chatType;
    private FrameLayout contactsLayout;
    /**
     * Built in initParam with the current user's id always added as the last entry. It stays null
     * only if the intent had no extras, and then initCannotSelectContacts marks nothing.
     */
    private long[] notSelectableFriendsId = null;  // 不能选择的id列表
    int callEntry;
    /**
     * Empty leads the confirm button to processTransferCall. "start_from_value_chat_voice_multi"
     * adds people to the ongoing call and also hides the select-all button.
     */
    String fromWhere;
    /**
     * When false, a search hit that is not already a row in the list is refused with a toast
     * instead of being added as a new chip.
     */
    boolean canSearchAll;
    /**
     * 回拨时传入的电话号码个数
     */
    int phoneOriginSize;
    /**
     * Forwards each message to the activity only while the activity is still reachable; otherwise
     * the message is dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<VoipTopicMemberChooseActivity> activityRef;

        ActivityHandler(VoipTopicMemberChooseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VoipTopicMemberChooseActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Ignores any message whose obj is not a Long equal to imid. For example, with imid 5, a
     * message carrying 7L or a String returns at once, so updates for other groups or topics never
     * reload this list.
     */
    void handleMessage(Message msg) {
        Object obj = msg.obj;

        if (!(obj instanceof Long) || ((Long) obj).longValue() != imid) {
            return;
        }

        // Most codes simply start a new MemberLoadTask. 4114 and 12369 may instead rebuild the
        // list synchronously through refreshOnUI.
        switch (msg.what) {
            case 4113:
            case 12375:
            case 12401:
                updateGroupAtData();
                break;
            case 4114:
                if (firstLoadAndFirstReturn) {
                    firstLoadAndFirstReturn = false;
                    refreshOnUI();
                } else {
                    updateGroupAtData();
                }
                break;
            case 12369:
                // arg1 equal to 1 selects the synchronous rebuild; any other value reloads in the
                // background.
                if (msg.arg1 == 1) {
                    refreshOnUI();
                } else {
                    updateGroupAtData();
                }
                break;
            case 4121:
                LogUtil.D(TAG, "GROUP_SUCCESS");
                // A full member refresh is requested only when arg1 is 1 and the stored contacts
                // timestamp is at least 604800000 ms old, which is 7 × 24 × 3600 × 1000. The list
                // is reloaded either way.
                if (msg.arg1 == 1) {
                    long time = System.currentTimeMillis();
                    // 距上次更新满7天时刷新全部群成员
                    if (time - contactsTimestamp >= 604800000L) {
                        GroupMemberLogic.getInstance().refreshAllGroupMembers(imid);
                    }
                }
                updateGroupAtData();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the same pipeline as MemberLoadTask, but entirely on the UI thread. It adds no
     * phone-number rows, does no recall preselection, sets no title and never starts the remote
     * fetch.
     */
    private void refreshOnUI() {
        loadMembers();
        mContactsSelectSort = ContactsSelectLogic.getInstance().toSortList(members);

        addMembersShouldBeShow(mContactsSelectSort);

        final ArrayList<ContactsSelectSort> contacts = mContactsSelectSort;

        filledDataByContacts(contacts);

        // Sorting comes after every row has its letter set by filledDataByContacts.
        Collections.sort(contacts, pinyinComparator);

        if (mContactsSelectSort.size() < 1) {
            letterSearchBar.setVisibility(View.GONE);
        } else {
            letterSearchBar.setVisibility(View.VISIBLE);
        }

        // initLetterSearchBar makes the bar visible and turns on section headers, whatever the
        // visibility chosen just above.
        initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
        // Run after the rows exist, so the excluded ids, including the current user, can be found
        // and made unselectable.
        initCannotSelectContacts(mContactsSelectSort);

        mContactsSelectAdapter.setContacts(contacts);

        updateNaviteBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy, so the bus stops reaching this activity once it
        // is destroyed.
        HiApplication.getInstance().registerBus(this);
        // These window flags let the picker show over the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setSwipeBackEnable(false);//关闭右滑退出activity功能

        // initGroupAtView reads letterSearchBar and searchLayout, which initView assigns. Those
        // must already be bound when super.onCreate returns, or this call fails.
        initGroupAtView();
        setLetterSearchBarMargin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    /**
     * Swaps in fresh FrameLayout params that keep the left, right and bottom margins, drop the top
     * margin and align to the end edge. For example, margins (8, 20, 8, 12) become (8, 0, 8, 12).
     * The width of 72 is in raw pixels, not dp.
     */
    private void setLetterSearchBarMargin() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams letterSearchBarLp = (FrameLayout.LayoutParams) letterSearchBar.getLayoutParams();
        layoutParams.setMargins(letterSearchBarLp.leftMargin, 0, letterSearchBarLp.rightMargin,  letterSearchBarLp.bottomMargin);
        layoutParams.gravity = Gravity.END;
        letterSearchBar.setLayoutParams(layoutParams);
        letterSearchBar.getLayoutParams().width = 72;
    }

    private void initGroupAtView() {
        mContactsSelectSort = new ArrayList<>();
        letterSearchBar.setVisibility(View.GONE);

        // These views are looked up only if not already set, so running this again does not
        // replace existing views.
        if (listContacts == null) {
            listContacts = (ListView) findViewById(R.id.list_contacts);
        }
        if (noContacts == null) {
            noContacts = (EmptyView) findViewById(R.id.no_contacts);
        }
        listContacts.setEmptyView(noContacts);

        listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the search header added with addHeaderView, so every row index is
                // shifted by one. For example, a tap at position 3 reads mContactsSelectSort index
                // 2.
                if (position == 0) {
                    return;
                }
                position--;
                // A row with a blank name ignores taps, unless it is type 6 or 7, the
                // phone-contact rows built in updateGroupAtMemberBg.
                if (StringUtil.isEmpty(mContactsSelectSort.get(position).getDisplayName()) &&
                        mContactsSelectSort.get(position).getContactType() != 6 &&
                        mContactsSelectSort.get(position).getContactType() != 7) {
                    return;
                }
                final ContactsSelectSort contactsSelectSort = mContactsSelectSort.get(position);
                // Rows made unselectable (the current user, excluded ids and in-call audio
                // members) and fixed rows do not react to taps.
                if (!contactsSelectSort.isSelectable() || contactsSelectSort.isFixed()) {
                    return;
                }

                // Deselecting removes the matching chip from the strip. This method never touches
                // selectedIds or phones itself; those lists change only in the onChildAdded and
                // onChildRemoved callbacks.
                if (contactsSelectSort.isSelected()) {
                    contactsSelectSort.setSelected(false);
                    view.findViewById(R.id.chk_is_select).setSelected(false);
                    final View targetView = getHeaderWapperByFriendId(contactsSelectSort);
                    if (targetView != null) {
                        contactsSelectHeaderContainer.removeView(targetView);
                    }
                } else {
                    // The cap is checked before selecting, so a tap that would exceed it leaves
                    // the row unselected; isBeyond shows the toast itself.
                    if (isBeyond()) {
                        return;
                    }
                    view.findViewById(R.id.chk_is_select).setSelected(true);
                    contactsSelectSort.setSelected(true);
                    addSelectedFriend(contactsSelectSort, position);
                }
                mContactsSelectAdapter.notifyDataSetChanged();
            }
        });

        // The adapter is created only once. The search header is added before setAdapter, the
        // order older ListView versions require for header views.
        if (mContactsSelectAdapter == null) {
            mContactsSelectAdapter = new ContactsSelectAdapter3(VoipTopicMemberChooseActivity.this, mContactsSelectSort, true);
            initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
            listContacts.addHeaderView(searchLayout);
            listContacts.setAdapter(mContactsSelectAdapter);
        }

        // Starts the first background load. Each later call creates another task, and whichever
        // finishes replaces the adapter's rows.
        updateGroupAtData();
        LogUtil.D(TAG, "updateGroupAtData - initGroupAtView");
    }

    private void updateGroupAtData() {
        new MemberLoadTask(this).execute();
    }

    @Override
    public void onChildNumChanged() {
        int childNum = contactsSelectHeaderContainer.getChildCount();

        btnContactsSelect.setText(String.format(getResources().getString(R.string.capture_call_complete), childNum));

        if (childNum > 0) {
            btnContactsSelect.setEnabled(true);
        } else {
            btnContactsSelect.setEnabled(false);
        }
    }

    @Override
    public void onChildRemoved(View requredChild) {
        if (requredChild instanceof ContactsSelectHeaderWapper) {
            ContactsSelectSort currentData = ((ContactsSelectHeaderWapper) requredChild).getContactsSelectSort();
            currentData.setSelected(false);
            selectedIds.remove(currentData.getFriendId());
        } else if (requredChild instanceof ContactsSelectPhoneNumHeaderWrapper) {
            ContactsSelectSort currentData = ((ContactsSelectPhoneNumHeaderWrapper) requredChild).getContactsSelectSort();
            currentData.setSelected(false);
            phones.remove(currentData.getPhoneNum());
        }
        mContactsSelectAdapter.notifyDataSetChanged();

        updateNaviteBar();
    }

    @Override
    public void onChildAdded(View requredChild) {
        // Fixed rows are never counted. A phone number is added once, but a friend id is appended
        // even if already present.
        if (requredChild instanceof ContactsSelectHeaderWapper) {
            ContactsSelectSort currentData = ((ContactsSelectHeaderWapper) requredChild).getContactsSelectSort();
            if (!currentData.isFixed()) {
                selectedIds.add(currentData.getFriendId());
            }
        } else if (requredChild instanceof ContactsSelectPhoneNumHeaderWrapper) {
            ContactsSelectSort currentData = ((ContactsSelectPhoneNumHeaderWrapper) requredChild).getContactsSelectSort();
            if (!currentData.isFixed()) {
                if (!phones.contains(currentData.getPhoneNum())) {
                    phones.add(currentData.getPhoneNum());
                }
            }
        }

        updateNaviteBar();
    }

    @Override
    public void onChildAdded() {
        contactsSelectScroll.scrollSmoothlyTo(contactsSelectHeaderContainer.getWidth(), 0);
    }

    /**
     * Returns nothing: offline it only changes the empty-view text, and otherwise it requests
     * group or topic members. The list changes only when a later message or task reloads it.
     */
    void initGroupAtDataFromRemote() {
        LogUtil.D(TAG, "initGroupAtDataFromRemote");
        if (!NetworkUtil.isConnected()) {
            noContacts.setText(getResources().getString(R.string.alert_no_network));
        } else if (chatType == 2) {
            Group group = GroupLogic.getInstance().getGroup(imid);
            if (group != null) {
                contactsTimestamp = group.contactsTimestamp;
                // A stored member timestamp below 1 arms the one-time synchronous rebuild on the
                // next 4114 message.
                if (group.memberTimestamp < 1) {
                    firstLoadAndFirstReturn = true;
                }
                GroupMemberLogic.getInstance().getGroupMember(imid, 0, group.memberTimestamp);
            }
        } else if (chatType == 6) {
            Topic topic = TopicLogic.getInstance().getTopicFromDb(imid);
            if (topic != null) {
                // 从服务器拉取最新的话题成员信息
                if (topic.priority == 0) {
                    TopicLogic.getInstance().reloadTopicMembers(imid, topic.topicType);
                }
            } else {
                // 本地没有topic时先进行拉取
                TopicLogic.getInstance().reloadTopicMembers(imid, 0);
            }
        }
    }

    /*
     * 用显示名的拼音首字母填充联系人的排序字母
     */
    void filledDataByContacts(ArrayList<ContactsSelectSort> contacts) {
        // Gives each row one sort letter: blank names get '#', and otherwise the first character
        // of the pinyin, in upper case, is used when it is A to Z. For example, pinyin starting
        // with 'z' gives "Z", while pinyin starting with a digit or empty pinyin gives '#'.
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            String name = contacts.get(i).getDisplayName();

            if (name == null || name.trim().length() == 0) {
                contacts.get(i).setPinyinName("#");
                continue;
            }
            // 汉字 --> 拼音
            String pinyin = characterParser.toPinyin(name);
            String sortString;
            if (!TextUtils.isEmpty(pinyin)) {
                sortString = pinyin.substring(0, 1).toUpperCase();
            } else {
                LogUtil.e(TAG, "===---=== pinyin is null displayName = " + name);
                sortString = "#";
            }

            if (sortString.matches("[A-Z]")) {
                contacts.get(i).setPinyinName(sortString);
            } else {
                contacts.get(i).setPinyinName("#");
            }
        }
    }

    /*
     * 初始化字母导航栏
     */
    void initLetterSearchBar(ContactsSelectAdapter3 adapter, ArrayList<ContactsSelectSort> contacts) {
        // The contacts argument is not read; the bar is always made visible and section headers
        // are always turned on.
        letterSearchBar.setVisibility(View.VISIBLE);
        adapter.setSectionHeadersVisible(true);
    }

    /*
     * 将对应好友信息添加到选中View中
     */
    void addSelectedFriend(ContactsSelectSort item, int position) {
        // Never adds a chip for the current user. A null friend id, as phone rows may have, skips
        // the id comparison and still gets a chip.
        if (item.getFriendId()==null||item.getFriendId().longValue() != AccountUtil.getInstance().getImid()) {
            int headIconWidth = getResources().getDimensionPixelSize(R.dimen.chat_head);
            LinearLayout.LayoutParams voipHorScrollHeaderParams = new LinearLayout.LayoutParams(headIconWidth, headIconWidth);
            voipHorScrollHeaderParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);

            // Type 5 rows are bare phone numbers. Their chip shows only the last four characters,
            // so "5551234567" shows "4567"; a name shorter than four is shown whole.
            if (item.getContactType() == 5) {
                ContactsSelectPhoneNumHeaderWrapper wrapper = (ContactsSelectPhoneNumHeaderWrapper) LayoutInflater.from(this).inflate(
                        R.layout.contacts_phone_num_head, null);
                wrapper.setContainer(contactsSelectHeaderContainer);
                TextView phoneNum = (TextView) wrapper.findViewById(R.id.contact_header_phone_num);
                String name = item.getDisplayName();
                // 只显示号码末4位
                if (name == null || name.length() < 4) {
                    phoneNum.setText(name);
                } else {
                    phoneNum.setText(name.substring(name.length() - 4));
                }

                wrapper.setLayoutParams(voipHorScrollHeaderParams);
                wrapper.setContactsSelectSort(item);
                item.setSelected(true);
                contactsSelectHeaderContainer.addView(wrapper);
            }else if (item.isRestrictedType()) {
                // 可能来自搜索
                ContactsSelectPhoneNumHeaderWrapper wrapper = (ContactsSelectPhoneNumHeaderWrapper) LayoutInflater.from(this).inflate(
                        R.layout.contacts_phone_num_head, null);
                wrapper.setContainer(contactsSelectHeaderContainer);

                CircleImageView headicon = (CircleImageView) wrapper.findViewById(R.id.contact_header_phone_contact_icon);
                TextView phoneNum = (TextView) wrapper.findViewById(R.id.contact_header_phone_num);

                // Type 6 contacts get one icon colour and any other restricted type gets another.
                // The chip text uses the display name, or the phone number when the name is blank.
                if (item.getContactType() == 6) {
                    // hi电话本联系人
                    headicon.setImageResource(R.color.record_call_2);
                } else {
                    headicon.setImageResource(R.color.record_call_9);
                }
                String displayName = StringUtil.isNotBlank(item.getDisplayName()) ? item.getDisplayName() : item.getPhoneNum();
                phoneNum.setText(DisplayNameSuffix.tailOf(displayName));

                wrapper.setLayoutParams(voipHorScrollHeaderParams);
                wrapper.setContactsSelectSort(item);
                item.setSelected(true);
                contactsSelectHeaderContainer.addView(wrapper);
            } else {
                ContactsSelectHeaderWapper wapper = new ContactsSelectHeaderWapper(this, contactsSelectHeaderContainer, true);
                wapper.setLayoutParams(voipHorScrollHeaderParams);

                // The image source depends on the type: 4 uses an online head by md5, 2 a group
                // head built from the remark and alias, 3 a topic fallback, and anything else the
                // md5 with the friend id. That last branch needs a non-null friend id.
                int contactType = item.getContactType();
                if (contactType == 4) {
                    ImageLoaderManager.getInstance().displayHeadiconOnline(item.getHeadMd5(), wapper);
                } else if (contactType == 2) {
                    final String head = Group.normalizeHeadName(item.getRemark());

                    ImageLoader2.getInstance().loadImageWithUrl(head,item.getAlias(), R.drawable.default_headicon_group,
                            wapper, item.getTimestamp(), true, TAG);

                } else if (contactType == 3) {
                    ImageLoader2.getInstance().loadImageWithFallback(null, R.drawable.default_headicon_group,
                            R.drawable.ic_default_headicon_topic, wapper, item.getTimestamp(), false, TAG);
                } else {
                    ImageLoader2.getInstance().loadImage(item.getHeadMd5(), R.drawable.default_headicon_online,
                            wapper, item.getFriendId().longValue(), false, TAG);
                }
                // The chip keeps the list position, along with the row object that onChildAdded
                // and onChildRemoved later read back.
                wapper.setPosition(position);
                wapper.setContainer(contactsSelectHeaderContainer);
                wapper.setContactsSelectSort(item);
                contactsSelectHeaderContainer.addView(wapper);

                item.setSelected(true);
            }
        }
    }

    /*
     * 根据当前通讯录好友信息获取View(选中部分)中对应的View
     */
    View getHeaderWapperByFriendId(ContactsSelectSort item) {
        int childCount = contactsSelectHeaderContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = contactsSelectHeaderContainer.getChildAt(i);
            if ( view instanceof ContactsSelectHeaderWapper && !item.isDepartmentType()) {
                if (((ContactsSelectHeaderWapper) view).getContactsSelectSort().getFriendId().longValue() == item.getFriendId().longValue()) {
                    return view;
                }
            } else if (view instanceof ContactsSelectPhoneNumHeaderWrapper && item.isDepartmentType()) {
                if (item.getPhoneNum().equals(((ContactsSelectPhoneNumHeaderWrapper) view).getContactsSelectSort().getPhoneNum())) {
                    return view;
                }
            }
        }

        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voip_topic_member_choose;
    }

    @Override
    @SuppressLint("InflateParams")
    protected void initView(Context cxt) {
        contactsLayout = (FrameLayout) findViewById(R.id.contacts_layout);
        navibarLayout = (NaviBar) findViewById(R.id.navibar_layout);
        // the bar takes the status bar's place, which the search overlay slides away with it
        setCustomizeNaviBar(R.id.navibar_layout);
        letterSearchBar = (LetterSearchBar) findViewById(R.id.letter_search_bar);
        letterSearchDialog = (TextView) findViewById(R.id.letter_search_dialog);
        contactsSelectScroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);
        btnContactsSelect = (Button) findViewById(R.id.btn_contacts_select);
        searchLayout = LayoutInflater.from(this).inflate(R.layout.receipt_switch, null);
        searchLayout.findViewById(R.id.receipt_msg_switch_layout).setVisibility(View.GONE);
        searchLayout.findViewById(R.id.receipt_msg_text).setVisibility(View.GONE);
        searchBox = searchLayout.findViewById(R.id.search_box2);
        searchLayout.findViewById(R.id.search_edit).setVisibility(View.GONE);
        searchLayout.findViewById(R.id.search_tv).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initParam(Context cxt) {
        // The exclusion array is the passed ids plus the current user's id. For example, extras
        // [11, 22] with user 99 give [11, 22, 99], and no extras ids give [99].
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            imid = bundle.getLong(KEY_IMID, 0);
            chatType = bundle.getInt(KEY_CHAT_TYPE, 0);
            callEntry = bundle.getInt(CALL_ENTRY, 0);
            fromWhere = bundle.getString("start_from_key", "");
            canSearchAll = bundle.getBoolean(CAN_SEARCH_ALL, true);

            long[] cannotSelectFriendsId = bundle.getLongArray("key_cannot_select_friends");

            if (cannotSelectFriendsId != null && cannotSelectFriendsId.length != 0) {
                notSelectableFriendsId = new long[cannotSelectFriendsId.length + 1];
                System.arraycopy(cannotSelectFriendsId, 0, notSelectableFriendsId, 0, cannotSelectFriendsId.length);
                notSelectableFriendsId[notSelectableFriendsId.length - 1] = AccountUtil.getInstance().getImid();
            } else {
                notSelectableFriendsId = new long[1];
                notSelectableFriendsId[notSelectableFriendsId.length - 1] = AccountUtil.getInstance().getImid();
            }
        }

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new ContactSortComparator();

        letterSearchBar.setTextView(letterSearchDialog);
        navibarLayout.setTitle(getResources().getString(R.string.contacts_select_title));
        letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnLetterSearchListener() {

            @Override
            public void onLetterSelected(String s, int position) {
                // Letter positions 0 and 1 jump straight to list positions 0 and 1. Other letters
                // jump to the adapter's section start for that character, and are ignored when the
                // adapter returns -1.
                if (position == 0) {
                    listContacts.setSelection(0);
                } else if (position == 1) {
                    listContacts.setSelection(1);
                } else {
                    int sections = mContactsSelectAdapter.getPositionForSection(s.charAt(0));
                    if (sections != -1) {
                        listContacts.setSelection(sections);
                    }
                }
            }
        });

        // The static flag is reset on each launch so a previous instance's value does not skip the
        // first remote fetch.
        startLoadRemote = false;
        firstLoadAndFirstReturn = true;
        contactsTimestamp = 0;
        updateNaviteBar();
    }

    /**
     * A linear scan of the exclusion ids, which include the current user; used to refuse search
     * hits with the busy toast.
     */
    boolean isContainCurrentItem(long friendId) {
        boolean isContained = false;

        for(long id : notSelectableFriendsId) {
            if(id == friendId) {
                isContained = true;
                break;
            }
        }

        return isContained;
    }

    /**
     * 将不能选择的联系人设置为不可选
     *
     * @param contactses
     *            通讯录列表
     */
    void initCannotSelectContacts(final ArrayList<ContactsSelectSort> contactses) {
        if (notSelectableFriendsId != null) {
            for (long anOlder : notSelectableFriendsId) {
                int i = 0, size = contactses.size();
                for (; i < size; i++) {
                    if (contactses.get(i).getFriendId() != null && contactses.get(i).getFriendId().equals(anOlder)) {
                        contactses.get(i).setSelectable(false);
                        break;
                    }
                }
            }
            mContactsSelectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Handler initHandler() {
        return contactsSelectHandler;
    }

    @Override
    protected void initListener(final Context cxt) {
        navibarLayout.setForwardListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        contactsSelectHeaderContainer.setOnChildChangedNotify(this);
        btnContactsSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int maxCalleeCount = 9;

                // 无通话时，控制数量
                ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
                if (call == null) {
                    if (selectedIds.size() + phones.size() > maxCalleeCount) {
                        CommonUtils.showCustomToastShort(getResources().getString(R.string.multi_conf_max_memebers_tips));
                        return;
                    }
                } else {
                    // 通话时候，控制电话数目
                    int localMembers = call.countParticipants();
                    if (selectedIds.size() + phones.size() > 10 - localMembers) {
                        CommonUtils.showCustomToastShort(getResources().getString(R.string.multi_conf_max_memebers_tips));
                        return;
                    }
                }

                // Recall mode reports the record before creating a call from the chosen ids and
                // phones.
                if (chatType == CHAT_TYPE_RECALL) {
                    // 话单回拨(话单详情页面回拨)
                    RecordReportEntity recordReportEntity = new RecordReportEntity();
                    recordReportEntity.setOpt(2);
                    recordReportEntity.setOptParam(2);
                    recordReportEntity.setExtOpt(1);
                    BusinessReport.reportVoipRecords(recordReportEntity);
                    InCallPresenter.getInstance().createMultiCall(selectedIds, phones, callEntry);
                } else if (TextUtils.isEmpty(fromWhere)) {
                    processTransferCall(cxt);
                } else {//通话中,多人通话
                    // For the ongoing-call entry, the selection is added to the conference only
                    // while a call still exists, otherwise a call-over toast is shown. Any other
                    // non-empty fromWhere value does nothing here.
                    if("start_from_value_chat_voice_multi".equals(fromWhere)){
                        if (call == null) {
                            // 通话已结束
                            CommonUtils.showCustomToastShortRes(R.string.multi_conf_over);
                        } else {
                            InCallPresenter.getInstance().addMemberToMultiConf(selectedIds, phones, false);
                            VoipTopicMemberChooseActivity.this.finish();
                        }
                    }
                }
            }
        });
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        // When every member and the original number of phones are chosen, the title becomes
        // select_all, the adapter's selectAll runs and every row's chip is removed. Otherwise the
        // title becomes select_no, deselectAll runs, all chips are removed, and then one chip is
        // re-added per row.
        navibarLayout.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (members != null && selectedIds.size() == members.size() && phones.size() == phoneOriginSize) {
                    navibarLayout.setBackTitle(getString(R.string.select_all));
                    mContactsSelectAdapter.selectAll();
                    for (ContactsSelectSort sort : mContactsSelectSort) {
                        contactsSelectHeaderContainer.removeView(getHeaderWapperByFriendId(sort));
                    }
                } else {
                    navibarLayout.setBackTitle(getString(R.string.select_no));
                    mContactsSelectAdapter.deselectAll();
                    for (ContactsSelectSort sort : mContactsSelectSort) {
                        contactsSelectHeaderContainer.removeView(getHeaderWapperByFriendId(sort));
                    }
                    for (int i = 0; i < mContactsSelectSort.size(); i++) {
                        addSelectedFriend(mContactsSelectSort.get(i), i);
                    }
                }
            }
        });
    }

    void processTransferCall(final Context cxt) {
        // A direct call runs at once unless the corp is authed and has the linkage extension. In
        // that case a two-item list appears: item 0 calls directly and item 1 opens the transfer
        // chooser with the chosen ids.
        btnContactsSelect.setEnabled(true);
        if (CorpLogic.getInstance().isCurrentCorpAuthed()
                && EappLogic.getInstance().hasDeviceLinkageExtension("contact_selector_bottom")) {
            final String[] items = getResources().getStringArray(R.array.voice_call_list);
            DialogLogic.getInstance().showListDialog(cxt, getString(R.string.voice_call_list_title),
                    items, new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    callDirect();
                                    break;
                                case 1:
                                    // While the stored guide value is 0, the guide dialog appears
                                    // first, and its left button stores 1 before opening the
                                    // chooser, so later transfers skip the guide.
                                    if (PreferenceUtil.getDeviceLinkageGuid() == 0) {
                                        DialogLogic.getInstance().showTopDialog(getString(R.string.transfer_to_hibox_guid_title),
                                                getString(R.string.transfer_to_hibox_guid_msg),
                                                getString(R.string.button_know2),
                                                new DialogLogic.DialogCallback() {

                                                    @Override
                                                    public boolean rightLogic() {
                                                        return true;
                                                    }

                                                    @Override
                                                    public boolean leftLogic() {
                                                        PreferenceUtil.setDeviceLinkageGuid(1);
                                                        // The transfer mode is set before the chooser opens,
                                                        // in both branches.
                                                        DeviceLinkageLogic.transferMode = 5;
                                                        DeviceLinkageLogic.getInstance().showTransferChooser(cxt, selectedIds);
                                                        BusinessReport.reportHiboxEntry(1);
                                                        return true;
                                                    }
                                                });
                                    } else {
                                        DeviceLinkageLogic.transferMode = 5;
                                        DeviceLinkageLogic.getInstance().showTransferChooser(cxt, selectedIds);
                                        BusinessReport.reportHiboxEntry(1);
                                    }
                                    break;
                            }
                        }

                    });
        } else {
            callDirect();
        }
    }

    void callDirect() {
        // The call is created with the screen's id and the current selection, then the picker
        // closes.
        InCallPresenter.getInstance().createMultiCallWithIdAndPhones(imid, selectedIds, phones, callEntry);
        finish();
    }

    void startSearch() {
        letterSearchBar.setVisibility(View.GONE);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        // The overlay is placed below the top of the contacts area. It is created once and reused
        // on later searches.
        float topHeight = contactsLayout.getTop();

        if (searchListView == null) {
            searchListView = new SearchOverlay(this, rootLayout, contentLayout, topHeight, new SearchOverlay.SearchEventListener() {
                @Override
                public void onQueryChanged(String key) {
                    // Queries go to the full contact search when the official corp is authed, and
                    // to the validated-friends search otherwise.
                    if (CorpLogic.getInstance().isOfficialCorpAuthed()) {
                        ContactLogic.getInstance().searchContacts(key, searchListView.getGlobalSearchListener(), false);
                    } else {
                        ContactLogic.getInstance().searchValidatedFriends(key, searchListView.getGlobalSearchListener(), false);
                    }
                }

                @Override
                public void onResultClick(AdapterView<?> parent, View view, int position, long id) {
                    GlobalSearchAdapter.BaseHolder holder = (GlobalSearchAdapter.BaseHolder) view.getTag();
                    long currentItemId = holder.id;
                    // A hit is refused, in order: when the cap is reached, when it is an excluded
                    // id (busy toast), or when its id is already chosen.
                    if(isBeyond()) {
                        return;
                    }

                    if(isContainCurrentItem(currentItemId)) {
                        CommonUtils.showCustomToastShortRes(R.string.error_callee_busy);
                        return;
                    }

                    if(selectedIds.contains(currentItemId)) {
                        CommonUtils.showCustomToastShortRes(R.string.self_contain_in_selection);
                        return;
                    }

                    boolean hasSelected = false;
                    // Walks the non-phone rows (types 5, 6 and 7 are skipped) for the hit's id,
                    // and selects and adds a chip for each matching row not already selected.
                    for (int i = 0, size = mContactsSelectSort.size(); i < size; i++) {
                        ContactsSelectSort contactsSelectSort = mContactsSelectSort.get(i);
                        if (contactsSelectSort.getContactType() == 5 ||contactsSelectSort.getContactType() == 6
                                || contactsSelectSort.getContactType() == 7) {
                            continue;
                        }
                        if (currentItemId != contactsSelectSort.getFriendId()) {
                            continue;
                        }
                        if (!contactsSelectSort.isSelected()) {
                            contactsSelectSort.setSelected(true);
                            hasSelected = true;
                            addSelectedFriend(contactsSelectSort, i);
                        }
                    }

                    // A hit with no matching row becomes a new row when canSearchAll is true.
                    // Staff hits become type 4 with the corp id as timestamp. Phone-contact hits
                    // get friend id -1, type 6 or 7, and are refused if a chip already holds that
                    // number.
                    if (!hasSelected && canSearchAll) {
                        //未被选择为会议成员
                        ContactsSelectSort oneItem = new ContactsSelectSort();
                        oneItem.setFriendId(currentItemId);
                        oneItem.setHeadMd5(holder.targetKey);
                        if(holder.type.equals("staffs")) {
                            GlobalSearchAdapter.StaffListHolder oneHolder = (GlobalSearchAdapter.StaffListHolder)holder;
                            oneItem.setDisplayName(oneHolder.staffName);
                            oneItem.setBaiduId(oneHolder.baiduId);
                            oneItem.setHeadMd5(oneHolder.headUrl);
                            oneItem.setContactType(4);
                            oneItem.setTimestamp(AccountUtil.getInstance().getCorpId());
                        } else if (ObjectUtils.equals(holder.type, "hi_phone_contact")
                                || ObjectUtils.equals(holder.type, "local_phone_contact")) {
                            if (holder instanceof GlobalSearchAdapter.PhoneContactHolder) {
                                GlobalSearchAdapter.PhoneContactHolder oneHolder = (GlobalSearchAdapter.PhoneContactHolder) holder;
                                String displayName = StringUtil.isNotBlank(oneHolder.name)?oneHolder.name:oneHolder.phoneNum;
                                oneItem.setDisplayName(displayName);
                                oneItem.setPhoneNum(oneHolder.phoneNum);
                                oneItem.setFriendId(-1L);
                                if (ObjectUtils.equals(holder.type, "hi_phone_contact")) {
                                    oneItem.setContactType(6);
                                } else {
                                    oneItem.setContactType(7);
                                }
                                oneItem.setSelected(true);
                                oneItem.setSelectable(false);
                                // 判断重复
                                int childCount = contactsSelectHeaderContainer.getChildCount();
                                View childAt;
                                for (int i = 0; i < childCount; i++) {
                                    childAt = contactsSelectHeaderContainer.getChildAt(i);
                                    if (childAt instanceof ContactsSelectHeaderWapper) {
                                        ContactsSelectSort recordSort = ((ContactsSelectHeaderWapper) childAt).getContactsSelectSort();
                                        if (oneHolder.phoneNum.equals(recordSort.getPhoneNum())) {
                                            Toast.makeText(getApplication(), R.string.voip_add_phone_contact_duplicate, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } else if (childAt instanceof ContactsSelectPhoneNumHeaderWrapper) {
                                        ContactsSelectSort recordSort = ((ContactsSelectPhoneNumHeaderWrapper) childAt).getContactsSelectSort();
                                        if (oneHolder.phoneNum.equals(recordSort.getPhoneNum())) {
                                            Toast.makeText(getApplication(), R.string.voip_add_phone_contact_duplicate, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        // The new row is not inserted in the list; it only gets a chip, with
                        // position 0.
                        addSelectedFriend(oneItem, 0);
                    } else if (!hasSelected) {
                        // 不是成员时提示
                        CommonUtils.showCustomToastShort(getResources().getString(R.string.multi_conf_has_old_version));
                    }
                }

                @Override
                public void onResultLongClick(AdapterView<?> parent, View view, int position, long id) {

                }

                @Override
                public void showAmEndProcessor() {
                    VoipTopicMemberChooseActivity.this.showAmEndProcessor();
                }

                @Override
                public void hideAmEndProcessor() {
                    VoipTopicMemberChooseActivity.this.hideAmEndProcessor();
                }
            });
        }
        // These overlay options are reapplied each time search opens, and it opens with an empty
        // hint.
        searchListView.setCancelVisible(true);
        searchListView.setStaffSearchEnabled(true);
        searchListView.setBottomMarginEnabled(true);
        searchListView.showWithHint("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    void hideAmEndProcessor() {
        // Clears the layout rules, so the content area is no longer kept above bottom_layout while
        // searching.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(params);
        // the overlay's field takes the search line's place
        searchLayout.findViewById(R.id.search_tv).setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes hideAmEndProcessor. It puts the content back above bottom_layout, reattaches the
     * adapter, reapplies exclusions, and shows the letter bar and the search line again.
     */
    void showAmEndProcessor() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLayout.setLayoutParams(params);
        listContacts.setAdapter(mContactsSelectAdapter);
        initCannotSelectContacts(mContactsSelectSort);
        letterSearchBar.setVisibility(View.VISIBLE);
        searchLayout.findViewById(R.id.search_tv).setVisibility(View.VISIBLE);
    }

    /**
     * Uses >= because it runs before one more is added. With no call and 8 chosen it returns
     * false, so a ninth may be added. In a call with 3 participants the limit is 9 + 1 - 3 = 7, so
     * 7 chosen returns true with a toast.
     */
    boolean isBeyond() {
        int maxCalleeCount = 9;

        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        if (call == null) {
            if (selectedIds.size() + phones.size() >= maxCalleeCount) {
                CommonUtils.showCustomToastShort(getResources().getString(R.string.multi_conf_max_memebers_tips));
                return true;
            }
        } else {
            int currentMembers = call.countParticipants();
            if (selectedIds.size() + phones.size() >= maxCalleeCount + 1 - currentMembers) {
                CommonUtils.showCustomToastShort(getResources().getString(R.string.multi_conf_max_memebers_tips));
                return true;
            }
        }

        // The ongoing-call entry raises the final limit to 10 for this last check.
        if ("start_from_value_chat_voice_multi".equals(fromWhere)){
            maxCalleeCount = 10;
        }

        if (selectedIds.size() + phones.size() >= maxCalleeCount) {
            CommonUtils.showCustomToastShort(getResources().getString(R.string.multi_conf_max_memebers_tips));
            return true;
        }
        return false;
    }

    void loadMembers() {
        // Recall mode reads ids and phones from the intent and records the phone count for the
        // select-all toggle. Ids without a known friend are dropped, and members keeps its old
        // value if no id array was passed.
        if (chatType == CHAT_TYPE_RECALL){
            long[] defaultSelectFriends = getIntent().getLongArrayExtra("key_default_select_friends");
            phones = getIntent().getStringArrayListExtra("key_default_select_phone");
            phoneOriginSize = phones.size();
            if (defaultSelectFriends != null){
                members = new ArrayList<>();
                for (long defaultSelectFriend : defaultSelectFriends) {
                    Friend friend = ContactManager.getInstance().getFriend(defaultSelectFriend);
                    if (friend != null){
                        members.add(friend);
                    }
                }
            }
        }else {
            members = ContactsSelectLogic.getInstance().getMembersByType(imid, chatType);
        }
    }

    ArrayList<ContactsSelectSort> updateGroupAtMemberBg() {
        // Runs on the MemberLoadTask worker thread, on the lists copied in onPreExecute. Each
        // phone becomes a row after the members, followed by the current user and any in-call
        // audio members. The rows are then lettered and sorted.
        List<Friend> memberList = loadedMembers;
        List<String> phoneList = loadedPhones;
        ArrayList<ContactsSelectSort> contactses = ContactsSelectLogic.getInstance().toSortList(memberList);

        for (String phone : phoneList) {
            ContactsSelectSort contact = new ContactsSelectSort();
            contact.setPhoneNum(phone);
            contact.setSelectable(true);
            // A matching phone contact supplies the name and sets type 6 when the contact's type
            // is 2, or 7 otherwise. A number with no match becomes a type 5 row showing the number
            // itself.
            Contact fromHi = PhoneContactLogic.getInstance().findContactWithFallback(phone);
            if (fromHi != null) {
                String name = fromHi.getName();
                if (StringUtil.isNotBlank(name)) {
                   // Reassigning the loop variable only changes the shown name; the row's phone
                   // number was already set above.
                   phone = name;
                }
                contact.setDisplayName(phone);

                if (fromHi.getType() == 2) {
                    contact.setContactType(6);
                } else {
                    contact.setContactType(7);
                }
            } else {
                contact.setDisplayName(phone);
                contact.setContactType(5);
            }
            contactses.add(contact);
        }
        addMembersShouldBeShow(contactses);
        filledDataByContacts(contactses);
        Collections.sort(contactses, pinyinComparator);
        return contactses;
    }

    void onUpdateGroupAtMemberComplete(ArrayList<ContactsSelectSort> contactses) {
        // In recall mode every row starts selected. A chip is added for phone rows and for anyone
        // other than the current user.
        if (chatType == CHAT_TYPE_RECALL) {
            for (int i=0; i<contactses.size(); i++) {
                ContactsSelectSort sort = contactses.get(i);
                sort.setSelected(true);
                if (sort.getContactType() == 5 || sort.getContactType() == 6 || sort.getContactType() == 7 || sort.getFriendId() != AccountUtil.getInstance().getImid()) {
                    addSelectedFriend(sort, i);
                }
            }
        }
        mContactsSelectSort = contactses;
        if (mContactsSelectSort.size() < 1) {
            letterSearchBar.setVisibility(View.GONE);
        } else {
            letterSearchBar.setVisibility(View.VISIBLE);
        }

        initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
        final ArrayList<ContactsSelectSort> contacts = mContactsSelectSort;
        initCannotSelectContacts(contacts);
        mContactsSelectAdapter.setContacts(contacts);
        updateNaviteBar();

        // The title names the topic when the id passes VoiceUtils.isLargeNumber, and the group
        // otherwise. It falls back to the generic title when neither is found.
        if (VoiceUtils.isLargeNumber(imid)) {
            Topic topic = TopicLogic.getInstance().getTopicOrFetch(imid);
            if (topic != null) {
                navibarLayout.setTitle(processTopicName(topic.getDisplayName()));
            } else {
                navibarLayout.setTitle(getString(R.string.contacts_select_title));
            }
        } else {
            Group group = GroupLogic.getInstance().getGroup(imid);
            if (group != null) {
                navibarLayout.setTitle(processTopicName(group.getDisplayName()));
            } else {
                navibarLayout.setTitle(getString(R.string.contacts_select_title));
            }
        }

        // The first completion starts the remote fetch. A later completion with no members shows
        // the only-one dialog, unless a dialog is already showing; its left button closes the
        // picker.
        if (startLoadRemote && (members == null || members.isEmpty())) {
            if (!DialogLogic.getInstance().hasShowingDialog(this)) {
                DialogLogic.getInstance().showTopDialogCancelable(null,
                        getString(R.string.call_multi_only_one), getString(R.string.button_know),
                        new DialogLogic.DialogCallback() {
                            @Override
                            public boolean rightLogic() {
                                return true;
                            }

                            @Override
                            public boolean leftLogic() {
                                finish();
                                return true;
                            }
                        }, false);
            }
        } else if (!startLoadRemote) {
            initGroupAtDataFromRemote();
            startLoadRemote = true;
        }
    }

    String processTopicName(final String origName) {
        StringBuilder groupName = new StringBuilder();
        // Names longer than 7 characters are cut to 7 and followed by an ellipsis string, then the
        // member count format gets members.size() + 1. For example, a 16-character name with 4
        // members gives the first 7 characters, the ellipsis and a count of 5. It needs members to
        // be non-null.
        if (StringUtil.isNotBlank(origName) && origName.length() > 7) {
            groupName.append(origName, 0, 7);
            groupName.append(getString(R.string.topic_sys_message_ellipsis));
        } else {
            groupName.append(origName);
        }
        groupName.append(getString(R.string.topic_member_num, members.size()+1));
        return groupName.toString();
    }

    void updateNaviteBar() {
        // The select-all button is hidden when members is null, has 10 or more entries, or the
        // screen was opened from an ongoing call. Otherwise, for example, 5 members with 5 chosen
        // ids and phones show select_no, and any other count shows select_all.
        if (members == null || members.size() >= 10 || "start_from_value_chat_voice_multi".equals(fromWhere)) {
            navibarLayout.setBackVisibility(View.GONE);
        } else {
            navibarLayout.setBackVisibility(View.VISIBLE);
            if (selectedIds.size() + phones.size() == members.size()) {
                navibarLayout.setBackTitle(getString(R.string.select_no));
            } else {
                navibarLayout.setBackTitle(getString(R.string.select_all));
            }
        }
    }

    void addMembersShouldBeShow(ArrayList<ContactsSelectSort> contactses) {
        // Always appends the current user as a selected, unselectable row. With an active call,
        // outside recall mode, each audio member is also appended as a type 5 row named by its
        // phone number.
        UserAccount userAccount = AccountUtil.getInstance().getNowUser();
        ContactsSelectSort me = new ContactsSelectSort();
        me.setDisplayName(userAccount.getDisplayName());
        me.setFriendId(userAccount.imid);
        me.setHeadMd5(userAccount.head);
        me.setSelected(true);
        me.setSelectable(false);
        contactses.add(me);

        if (chatType != CHAT_TYPE_RECALL && InCallPresenter.getInstance().getCurrentCall() != null) {
            ArrayList<ConferenceMember> audioMembers = InCallPresenter.getInstance().getCurrentCall().getAudioMembers();
            if (audioMembers != null) {
                for (ConferenceMember audioMember : audioMembers) {
                    ContactsSelectSort member = new ContactsSelectSort();
                    member.setDisplayName(audioMember.phoneNumber);
                    member.setFriendId(audioMember.imid);
                    member.setContactType(5);
                    member.setSelected(true);
                    member.setSelectable(false);
                    contactses.add(member);
                }
            }
        }
    }

    /**
     * Each load reads state on the UI thread, builds rows on a worker thread and installs them
     * back on the UI thread. A weak reference lets a destroyed activity be collected, in which
     * case every step does nothing.
     */
    static class MemberLoadTask extends AsyncTask<Void, Void, ArrayList<ContactsSelectSort>> {
        private final WeakReference<VoipTopicMemberChooseActivity> activityRef;

        MemberLoadTask(VoipTopicMemberChooseActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            VoipTopicMemberChooseActivity activity = activityRef.get();
            if (activity != null) {
                activity.loadMembers();
                // Copies are taken so the worker iterates lists the UI thread may keep changing. A
                // null members list stays null in the copy.
                activity.loadedMembers = activity.members == null ? null : new ArrayList<>(activity.members);
                activity.loadedPhones = new ArrayList<>(activity.phones);
            }
        }

        @Override
        protected ArrayList<ContactsSelectSort> doInBackground(Void... params) {
            VoipTopicMemberChooseActivity activity = activityRef.get();
            // updateGroupAtMemberBg reads only the lists copied in onPreExecute.
            return activity != null ? activity.updateGroupAtMemberBg() : null;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactsSelectSort> contacts) {
            VoipTopicMemberChooseActivity activity = activityRef.get();
            if (activity != null) {
                activity.onUpdateGroupAtMemberComplete(contacts);
            }
        }
    }
}
