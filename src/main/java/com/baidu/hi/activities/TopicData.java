/*
 * Shows a discussion group's (topic's) profile screen. It reads the topic for the "im_id" intent
 * extra from the local database, asks TopicLogic for fresher data, and lays the members out in
 * rows of numColumns cells through TopicMemberHeaderAdapter. Background results come back as
 * Messages on topicDataHandler; most codes are acted on only when msg.obj equals imid, and they
 * then re-read the topic and refresh the members, name, scheme, follow or watermark views. Member
 * rows are built off the UI thread by MemberLoadTask, which calls updateTopicMembeTaskBg and then
 * onUpdateTopicMemberTaskComplete; that last step sets listItemClickable, and the shared click
 * listener ignores taps until then. The name, scheme, follow and watermark views are handed in
 * through public setters, and every update method skips a view that has not been set yet.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.SingleChoiceAdapter;
import com.baidu.hi.adapter.TopicMemberHeaderAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.file.view.FileListActivity;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.menu.VcardMenuBuilder;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.ProgressDialogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.widget.ContactsSelectedHeaderContainer;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 讨论组资料窗口
 */
public class TopicData extends BaseActivity {

    /**
     * Log tag for every LogUtil call in this activity.
     */
    public static final String TAG = "TopicData";

    /**
     * Intent extra key. initParam reads the topic id under it, and the same key carries the friend
     * id when FriendData is opened.
     */
    public static final String IMID_TAG = "im_id";

    private LinearLayout chatBtn;
    private LinearLayout callBtn;
    private NaviBar naviBar;

    private Switch watermarkSwitch;
    private Switch followSwitch;

    /**
     * Mirrors whether the topic's scheme differs from 1 (unchecked only for scheme 1). It is set
     * together with schemeIcon, schemeLayout and topConversationLayout in setTopicSchemeStatus.
     */
    private Switch aSwitch;
    private View topConversationLayout;
    private TextView schemeIcon;
    private View schemeLayout;

    /**
     * Horizontal gap between member avatars, computed once in initParam and passed to the adapter
     * in initMemberHeaderView.
     */
    private int mHeaderImageSpaceing;

    /**
     * Cells per member row. prepareAdapterData sizes every row array with it, so it must be set
     * (initParam sets 4) before any member rows are built.
     */
    public int numColumns;
    /**
     * Recomputed from ownerId whenever the topic or its owner changes. It decides the reserved
     * delete cell and the owner-only menu and click paths.
     */
    public boolean isTopicOwner;
    public long ownerId;

    /**
     * Cap on members shown while the list is collapsed. initTopicInfo sets 14 for the owner and 15
     * otherwise, so with the add cell (and the owner's delete cell) both cases fill exactly 16
     * cells, four full rows of four.
     */
    public int firstShowMemberNum = 15;
    /**
     * Full size of the last list given to prepareAdapterData, taken before any cap.
     * onUpdateTopicMemberTaskComplete copies it into topic.notifyFlag.
     */
    public int mMemberNum = 0;
    /**
     * Rows of numColumns cells as handed to the adapter. The click listener indexes it by row
     * (position) and column (index).
     */
    ArrayList<ContactsSelectSort[]> mContactsSelectSortArray;
    /**
     * Flat member list from the latest background load. It is used to detect that only one member
     * is left.
     */
    ArrayList<ContactsSelectSort> mContactsSelectSortArrayRaw;

    private ListView listMemberHeaders;
    /**
     * False while the adapter shows placeholder rows; set true once real member rows are applied.
     */
    boolean listItemClickable = false;

    // 消息提醒设置对话框
    Dialog mSchmeDialog;
    /**
     * Topic id taken from the intent, 0 when the extra is absent. Handler messages are matched
     * against it.
     */
    long imid = 0;
    TopicMemberHeaderAdapter mTopicDataAdapter;
    Topic topic;
    TextView txtTopicName;

    private RelativeLayout watermarkRelativeLayout;

    /**
     * MessageHandler holds the activity only through a WeakReference, so queued messages do not
     * keep a finished activity alive.
     */
    private final Handler topicDataHandler = new MessageHandler(this);

    /**
     * {@link #topicDataHandler}消息体.
     * */
    private static class MessageHandler extends Handler {

        private final WeakReference<TopicData> topicRef;

        MessageHandler(final TopicData topicData) {
            topicRef = new WeakReference<>(topicData);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Once the activity has been collected, incoming messages are silently dropped.
            final TopicData topicData = topicRef.get();
            if (topicData != null) {
                topicData.handleMessage(msg);
            }
        }

    }

    /**
     * Dispatches on msg.what. Most branches first check that msg.obj is a Long equal to imid, so
     * events for other topics are ignored; the Long is unboxed, so values are compared, not
     * references.
     */
    void handleMessage(final Message msg) {
        switch (msg.what) {
            case 12369:
                if (msg.obj != null && (Long) msg.obj == imid) {
                    updateTopicMember();
                    LogUtil.I(TAG, "[Member Ids Refreshed]");
                }
                break;
            case 12375:
                if (msg.obj != null && (Long) msg.obj == imid) {
                    updateTopicMember();
                    LogUtil.I(TAG, "[Member Infos Refreshed]");
                }
                break;

            case 12364:
                if (msg.obj != null && (Long) msg.obj == imid) {
                    // Re-reads the topic before initTopicInfo, so ownership and firstShowMemberNum
                    // follow the stored owner before the name is redrawn.
                    topic = TopicLogic.getInstance().getTopicFromDb(imid);
                    initTopicInfo(topic);
                    updateTopicName();
                    LogUtil.I(TAG, "[Topic Info Refreshed]");
                }
                break;
            case 12387:
                if (msg.obj != null && (Long) msg.obj == imid) {
                    updateTopicMember();
                }
                break;

            case 10498:
                // An id of 0 applies to every topic; any other id must match imid for the follow
                // switch to be refreshed.
                long fimid = (long) msg.obj;
                if (fimid != 0 && fimid != imid) {
                    break;
                }

                if (followSwitch != null) {
                    followSwitch.setCheckedFast(FollowLogic.getInstance().isTopicFollowed(imid));
                }
                break;

            case 12380:
            case 12382:
            case 12393: {
                // 获取topic scheme状态成功
                if (msg.obj != null && (Long) msg.obj == imid) {
                    if (msg.arg1 != 0 && topic != null) {
                        topic.scheme = msg.arg1;
                    }
                }
                updateTopicSchemeStatus();
                break;
            }

            case 12381:
                // 修改topic scheme状态失败
                CommonUtils.showToast(R.string.topic_scheme_setting_failed);
                break;
            case 12368: {
                // 修改topic name成功
                // 启动后台查询topic的信息
                // 1. 设置头部显示
                Bundle bundle = msg.peekData();
                // A null obj gives 0, which skips the database reload below.
                long tempImid = msg.obj != null ? (long) msg.obj : 0;
                // With a bundle, only the displayed name changes and the branch ends. Without one,
                // the topic is reloaded by msg.obj and the watermark row is re-evaluated.
                if (bundle != null) {
                    long topicId = bundle.getLong("topic_id");
                    String topicName = bundle.getString("topic_name");
                    if (topicId != 0 && StringUtil.isNotBlank(topicName)) {
                        topic.customName = topicName;
                        updateTopicName();
                    }
                    break;
                }
                if (tempImid > 0) {
                    topic = TopicLogic.getInstance().getTopicFromDb(
                            tempImid
                    );
                    updateWatermarkSet();
                }
                break;
            }
            case 12367: {
                CommonUtils.showToast(R.string.op_failed);
                break;
            }
            case 12388:
                if (msg.obj == null || (Long) msg.obj != imid) {
                    break;
                }
                // Reloading the topic also re-derives ownership, because the owner may have
                // changed; the watermark row and member rows depend on it.
                topic = TopicLogic.getInstance().getTopicFromDb((Long) msg.obj);
                if (topic != null) {
                    ownerId = topic.ownerId;
                    isTopicOwner = ownerId == AccountUtil.getInstance().getImid();
                    updateWatermarkSet();
                    updateTopicMember();
                }
                break;
            case 12365:
                // 获取讨论组Topic信息失败
                CommonUtils.showToast(R.string.topic_get_info_fail);
                break;

            case 65540:
                // Re-reads the currently shown topic by its own tid and redraws the watermark row
                // from the stored values.
                topic = TopicLogic.getInstance().getTopicFromDb(topic.tid);
                updateWatermarkSet();
                break;

            case 12360: {
                Bundle bundle = msg.peekData();
                if (bundle != null) {
                    // Both ids must be non-zero and the topic id must match before the removal
                    // toast names the friend.
                    long paramTopicId = bundle.getLong("topic_id");
                    long paramFriendId = bundle.getLong("friend_id");
                    if (paramTopicId != 0 && paramFriendId != 0 && paramTopicId == imid) {
                        Friend friend = ContactManager.getInstance().getFriend(paramFriendId);
                        if (friend != null) {
                            CommonUtils.showFormatToast(R.string.topic_del_member_success, friend.getDisplayName());
                        }
                        // mContactsSelectSortArrayRaw still holds the previous load here, so a
                        // size of 1 means the owner was the last one able to be removed, and
                        // delete mode ends.
                        if (mContactsSelectSortArrayRaw != null && mContactsSelectSortArrayRaw.size() == 1) {
                            mTopicDataAdapter.deleteMode = false;
                        }
                    }
                }
                break;
            }
            case 12361:
                CommonUtils.showToast(R.string.topic_del_member_fail);
                break;
            case 12386:

                Bundle bundle4 = msg.peekData();
                if (bundle4 != null) {
                    long paramTopicId = bundle4.getLong("topic_id");
                    long paramFriendId = bundle4.getLong("friend_id");
                    // by_self decides how the current user's own removal is handled. 0 shows the
                    // has-exited toast, sets priority to 1 (the value other paths treat as having
                    // left) and finishes; 1 finishes without a toast. The member reload below is
                    // queued in every matching case.
                    int status = bundle4.getInt("by_self");
                    if (paramTopicId != 0 && paramFriendId != 0 && paramTopicId == imid) {
                        if (paramFriendId == AccountUtil.getInstance().getImid()) {
                            if (status == 0) {
                                CommonUtils.showToast(R.string.topic_has_been_exit);
                                if (topic != null) {
                                    topic.priority = 1;
                                }
                                finish();
                            } else if (status == 1) {
                                finish();
                            }
                        }
                        updateTopicMember();
                    }
                }
                break;
            case 12378:
                if (msg.obj != null && (Long) msg.obj == imid) {
                    CommonUtils.showToast(R.string.topic_quit_success);
                }
                break;
            case 12379:
                CommonUtils.showToast(R.string.topic_quit_failed);
                break;
            case 12419: {
                // getData() always returns a Bundle, so a missing key reads as 0 and does not
                // match a real tid.
                Bundle bundle3 = msg.getData();
                if (bundle3 != null) {
                    long userId = bundle3.getLong("ownerid");
                    long tid = bundle3.getLong("tid");
                    // On a matching tid the new owner is applied at once, ownership is recomputed,
                    // and both the members and the watermark row are refreshed.
                    if (topic != null && topic.tid == tid) {
                        topic.ownerId = userId;
                        ownerId = userId;
                        isTopicOwner = ownerId == AccountUtil.getInstance().getImid();
                        topic = TopicLogic.getInstance().getTopicFromDb(topic.tid);
                        updateTopicMember();
                        updateWatermarkSet();
                    }
                }
                // Runs whether or not the tid matched, so the topic and watermark row are
                // refreshed from the database either way.
                if (topic != null) {
                    topic = TopicLogic.getInstance().getTopicFromDb(topic.tid);
                }
                updateWatermarkSet();
                break;
            }

            case 12392:
                long tempImid = (long)msg.obj;
                if (tempImid != 0 && tempImid == imid){
                    // Resets priority to 0 for this topic, which re-enables the actions blocked
                    // while priority is 1.
                    topic.priority = 0;
                }
                break;

            case 131091:

                ChatTopInfo chatTopInfo = (ChatTopInfo) msg.obj;
                if (chatTopInfo != null) {
                    // Only a top-flag change for this topic with chat type 6, the same value as
                    // TOPIC_TYPE, reaches the adapter.
                    if (chatTopInfo.getChatId() == imid && chatTopInfo.getChatType() == 6) {
                        refreshIsTopAdapter(chatTopInfo.getTop());
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shared by the chat button and every member cell of the adapter. Taps do nothing until the
     * first real member load completes or while no topic is loaded.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!listItemClickable) {
                return;
            }
            if (topic == null) {
                return;
            }
            if (v instanceof ContactsSelectedHeaderContainer) {
                ContactsSelectedHeaderContainer headerContainer = (ContactsSelectedHeaderContainer) v;
                // position is the row and index the column inside mContactsSelectSortArray, the
                // same layout prepareAdapterData builds.
                int position = headerContainer.getPosition();
                int index = headerContainer.getIndex();

                // Cell (0,0) is the reserved add cell. In delete mode it only leaves delete mode;
                // otherwise it opens the contact picker.
                if (position == 0 && index == 0) {
                    if (topic.priority == 1) {
                        CommonUtils.showToast(R.string.topic_has_been_exit);
                    } else {
                        if (mTopicDataAdapter.deleteMode) {
                            mTopicDataAdapter.deleteMode = false;
                            mTopicDataAdapter.notifyDataSetChanged();
                        } else {
                            // The picker gets the current member count from notifyFlag, which
                            // loads keep equal to the member list size, and a maximum of 100.
                            new ActivityNavigator.ContactsSelectBuilder(TopicData.this)
                            .setStartFrom("start_from_value_topic")
                            .setImId(imid).setSelectMemberNum(topic == null ? 1 : topic.notifyFlag)
                            .setSelectMemberMaxNum(100).start();
                        }
                    }
                    return;
                }
                // Cell (0,1) is the owner's reserved delete cell. It toggles delete mode unless
                // the owner is the only member or the topic was exited.
                if (isTopicOwner && position == 0 && index == 1) {
                    if (mContactsSelectSortArrayRaw != null && mContactsSelectSortArrayRaw.size() == 1) {
                        mTopicDataAdapter.deleteMode = false;
                        CommonUtils.showToast(R.string.topic_del_member_self_only);
                    } else {
                        if (topic.priority == 1) {
                            CommonUtils.showToast(R.string.topic_has_been_exit);
                        } else {
                            mTopicDataAdapter.deleteMode = !mTopicDataAdapter.deleteMode;
                            mTopicDataAdapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }

                ContactsSelectSort[] contacts = mContactsSelectSortArray.get(position);
                ContactsSelectSort contactsSelectSort = contacts[index];
                // Cells past the last member in the final row are null and ignore taps.
                if (contactsSelectSort != null) {
                    if (mTopicDataAdapter.deleteMode) {
                        // In delete mode a one-element list with the tapped member goes to
                        // TopicLogic.addMembersToTopic; tapping yourself shows a toast instead.
                        // The outcome arrives as message 12360 or 12361.
                        ArrayList<ContactsSelectSort> contactsSelectSorts = new ArrayList<>();
                        if (contactsSelectSort.getFriendId() == AccountUtil.getInstance().getImid()) {
                            CommonUtils.showToast(R.string.topic_del_member_self_fail);
                        } else {
                            contactsSelectSorts.add(contactsSelectSort);
                            TopicLogic.getInstance().addMembersToTopic(imid, contactsSelectSorts);
                        }
                    } else {
                        // Outside delete mode, your own cell opens SelfData and any other member
                        // opens FriendData with that friend's id.
                        if (contactsSelectSort.getFriendId() == AccountUtil.getInstance().getImid()) {
                            Intent selfDataIntent = new Intent(HiApplication.context, SelfData.class);
                            selfDataIntent.putExtra("info_type", 0);
                            startActivity(selfDataIntent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(TopicData.this, FriendData.class);
                            intent.putExtra("info_type", 1);
                            intent.putExtra(IMID_TAG, contactsSelectSort.getFriendId());
                            startActivity(intent);
                        }
                    }
                }
            } else {
                // After the topic is exited (priority 1), only the view-all-members button still
                // works.
                if (topic.priority == 1 && v.getId() != R.id.btn_view_all_member) {
                    CommonUtils.showToast(R.string.topic_has_been_exit);
                    return;
                }
                switch (v.getId()) {
                    case R.id.chat_btn:
                        // Finishes every Chat in the base class's activities list before starting
                        // a fresh one for this topic with chat type 6.
                        for (Activity act : activities) {
                            if (act instanceof Chat) {
                                act.finish();
                            }
                        }
                        ActivityNavigator.startActivityWithLongAndIntExtras(
                                TopicData.this, Chat.class,
                                "chatUserImid", imid,
                                "chat_intent_type", 6
                        );
                        break;
                    case R.id.search_chat_info_layout:
                        Map<String, String> extras = new HashMap<>();
                        extras.put("chat_intent_chatId", String.valueOf(imid));
                        extras.put("chat_intent_type", String.valueOf(6));
                        ActivityNavigator.startActivityWithMap(TopicData.this, ChatSearchActivity.class, extras);
                        break;
                    case R.id.btn_view_all_member:
                        // 展开讨论组回调
                        mTopicDataAdapter.setMembersExpanded(true);
                        updateTopicMember();
                        break;
                    case R.id.topic_change_title:
                        editTopicName();
                        break;
                    case R.id.topic_data_file_list:
                        Intent intent = new Intent(TopicData.this, FileListActivity.class);
                        intent.putExtra("target_type", 6);
                        intent.putExtra("gid", imid);
                        startActivity(intent);
                        break;
                    case R.id.topic_data_conv_delete:
                        deleteConvForSure();
                        break;
                    case R.id.topic_scheme_layout:
                        //消息提醒设置
                        if (topic == null) {
                            return;
                        }
                        if (mSchmeDialog != null) {
                            mSchmeDialog.dismiss();
                        }
                        // Maps the stored scheme to a dialog row: 3 selects row 2, 2 or 4 row 0, 5
                        // row 1, and anything else row 0. No dialog opens while imid or scheme is
                        // 0.
                        if (imid != 0 && topic.scheme != 0) {
                            int schemeSelect = 0;
                            switch (topic.scheme) {
                                case 3:
                                    schemeSelect = 2;
                                    break;
                                case 2:
                                case 4:
                                    schemeSelect = 0;
                                    break;
                                case 5:
                                    schemeSelect = 1;
                                default:
                                    break;

                            }
                            mSchmeDialog = DialogLogic.getInstance().showAdapterDialog(
                                    TopicData.this,
                                    getString(R.string.msg_scheme_setting_title_general),
                                    new SingleChoiceAdapter(TopicData.this, R.array.topic_scheme_strs2, schemeSelect),
                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // Reverses the mapping: row 0 gives 4, row 1 gives 5,
                                            // row 2 gives 3, and any other row 1. For example, a
                                            // topic at scheme 2 picking row 0 sends 4, because 4
                                            // differs from 2.
                                            int schemeMode = 1;
                                            switch (position) {
                                                case 0:
                                                    schemeMode = 4;
                                                    break;
                                                case 1:
                                                    schemeMode = 5;
                                                    break;
                                                case 2:
                                                    schemeMode = 3;
                                                default:
                                                    break;
                                            }

                                            // Picking the current scheme only closes the dialog.
                                            // Otherwise a change is requested, and its result
                                            // returns as handler messages 12380, 12382, 12393 or
                                            // 12381.
                                            if (topic.scheme == schemeMode) {
                                                if (mSchmeDialog.isShowing()) {
                                                    mSchmeDialog.dismiss();
                                                }
                                                return;
                                            }
                                            TopicLogic.getInstance().changeTopicScheme(imid, schemeMode);
                                            if (mSchmeDialog.isShowing()) {
                                                mSchmeDialog.dismiss();
                                            }
                                        }
                                    }, null);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Sets up the member list after the base class's onCreate, then starts a background read of
     * this conversation's top flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMemberHeaderView();
        //set Conversation Is Top
        setConversationIsTopStatus(imid, TOPIC_TYPE);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any popup opened by ForwardClickListener so it does not outlive the activity.
        PopupManager.getInstance().dismissPopupMenu();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.topic_data;
    }

    @Override
    protected void initView(Context mContext) {
        chatBtn = (LinearLayout) findViewById(R.id.chat_btn);
        callBtn = (LinearLayout) findViewById(R.id.voice_btn);

        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(Context mContext) {
        Intent intent = getIntent();
        // 0 when the extra is missing; every later lookup and request uses this id.
        imid = intent.getLongExtra(IMID_TAG, 0);
        int maxImageSize = getResources().getDimensionPixelSize(R.dimen.px_90);
        int screenWidth = MobileUtil.getScreenWidth();
        // 2. 图片将要均分的空隙数量
        numColumns = 4;
        // Splits the leftover width into numColumns + 1 equal gaps with integer division. For
        // example, a 1080 px screen with 200 px images gives (1080 - 800) / 5 = 56 px.
        mHeaderImageSpaceing = (screenWidth - maxImageSize * numColumns) / (numColumns + 1);

        // A stored topic is refreshed only while priority is 0: its info is requested using the
        // stored timestamp, and unreadFlag then picks between deleting the topic locally (1) and
        // reloading its members (0). A topic missing locally is fetched with its members from
        // scratch.
        topic = TopicLogic.getInstance().getTopicFromDb(imid);
        initTopicInfo(topic);
        if (topic != null) {
            if (topic.priority == 0) {
                LogUtil.I(TAG, "[Local Topic][Validated][Refresh Topic Info]");
                TopicLogic.getInstance().requestTopicNoForce(imid, topic.timestamp, 0);
                if (topic.unreadFlag == 1) {
                    LogUtil.I(TAG, "[Local Topic][Validated][Refresh Member Infos]");
                    TopicLogic.getInstance().deleteTopicLocally(imid);
                } else if (topic.unreadFlag == 0) {
                    TopicLogic.getInstance().reloadTopicMembers(imid, topic.topicType);
                    LogUtil.I(TAG, "[Local Topic][Validated][Refresh Member Ids][Refresh Member Infos]");
                }
            }
        } else {
            LogUtil.I(TAG, "[Remote Topic][Get Topic Info]");
            TopicLogic.getInstance().requestTopic(imid, 0, 0);
            LogUtil.I(TAG, "[Remote Topic][Get Member Ids][Get Member Infos]");
            TopicLogic.getInstance().reloadTopicMembers(imid, 0);
        }
    }

    @Override
    protected Handler initHandler() {
        return topicDataHandler;
    }

    @Override
    protected void initListener(Context mContext) {
        chatBtn.setOnClickListener(onClickListener);
        // The navigation bar's forward button opens the transfer/quit popup built by
        // ForwardClickListener.
        naviBar.setForwardListener(new ForwardClickListener(mContext));
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickThrottle keyed on this class suppresses rapid repeats before the
                // multi-party call query for chat type 6.
                if (ClickThrottle.of(TopicData.class).canClick()) {
                    InCallPresenter.getInstance().queryMultiConfBeforeCall(imid, 6);
                }
            }
        });
    }

    /**
     * Back first leaves member delete mode; only a second press closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (mTopicDataAdapter != null && mTopicDataAdapter.deleteMode) {
            mTopicDataAdapter.deleteMode = false;
            mTopicDataAdapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch handling is delegated to the base class, which reports gestures through
        // checkFling.
        return dispatchTouchProcess(event);
    }

    @Override
    protected void checkFling(int state) {
        // Only state 4 from the base class's gesture handling closes the screen.
        if (state == 4) {
            finish();
        }
    }


    /**
     * Builds the member list once: tapping a row outside a cell leaves delete mode, the adapter
     * starts from an empty row list, placeholder rows are shown, and a real member load is queued.
     */
    private void initMemberHeaderView() {
        if (listMemberHeaders == null) {
            listMemberHeaders = (ListView) findViewById(R.id.list_topic_member_header);
        }

        listMemberHeaders.setOnItemClickListener((adapterView, view, i, l) -> {
            if (mTopicDataAdapter != null) {
                if (mTopicDataAdapter.deleteMode) {
                    mTopicDataAdapter.deleteMode = false;
                    mTopicDataAdapter.notifyDataSetChanged();
                }
            }
        });

        mContactsSelectSortArray = new ArrayList<>();
        if (mTopicDataAdapter == null) {
            mTopicDataAdapter = new TopicMemberHeaderAdapter(
                    this, mContactsSelectSortArray, this);
        }
        mTopicDataAdapter.setHeaderImageSpacing(mHeaderImageSpaceing);
        mTopicDataAdapter.setItemClickListener(onClickListener);
        mTopicDataAdapter.setImid(imid);
        listMemberHeaders.setAdapter(mTopicDataAdapter);
        initEmptyTopicMemberView();

        // Posting defers the name fill until the list's queued work runs, by which time
        // setTopicNameTextView may have supplied the view.
        listMemberHeaders.post(new Runnable() {
            @Override
            public void run() {
                if (topic == null) {
                    return;
                }
                if (txtTopicName == null) {
                    return;
                }
                if (StringUtil.isNotBlank(topic.customName)) {
                    txtTopicName.setText(topic.customName);
                } else {
                    txtTopicName.setText(getResources().getString(R.string.topic_data_no_title));
                }
            }
        });

    }

    /**
     * 刷新TopicConversationIsTopAdapter.
     * @param isTop 置顶标志
     */
    void refreshIsTopAdapter(final int isTop) {
        if (mTopicDataAdapter != null) {
            mTopicDataAdapter.setConversationMode(isTop);
            mTopicDataAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Chat type value used for topics here and in the chat, search, file and call requests.
     */
    private static final int TOPIC_TYPE = 6;
    private void setConversationIsTopStatus(final long topicId, final int topicType) {
        ConversationIsTopTask mConversationIsTopTask = new ConversationIsTopTask(this,
                topicType, topicId);
        if (mConversationIsTopTask.getStatus() != AsyncTask.Status.RUNNING) {
            // Runs on the thread pool executor, so this query does not wait behind MemberLoadTask,
            // which uses the default executor.
            mConversationIsTopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
    }


    /** 在后台查询会话是否置顶. */
    static class ConversationIsTopTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<TopicData> topicRef;

        final private int mChatType;
        final private long mChatId;

        ConversationIsTopTask(final TopicData topicData, final int chatType, final long chatId) {
            topicRef = new WeakReference<>(topicData);
            mChatType = chatType;
            mChatId = chatId;
        }

        /**
         * Reads the conversation's top flag from the database on a worker thread.
         */
        @Override
        protected Integer doInBackground(final Void... params) {
            return ConversationDBUtil.getInstance().getTopFlag(mChatId, mChatType);
        }

        @Override
        protected void onPostExecute(final Integer isTop) {
            // onPostExecute runs on the UI thread and does nothing once the activity has been
            // collected.
            final TopicData topicData = topicRef.get();
            if (topicData != null) {
                topicData.refreshIsTopAdapter(isTop);
            }
        }
    }

    /**
     * Opens PersonalDataEdit in mode 15 with the current name, or an empty string. The edit result
     * comes back as handler message 12368 or 12367.
     */
    void editTopicName() {
        Intent intent = new Intent(this, PersonalDataEdit.class);
        intent.putExtra("type", 15);
        intent.putExtra("im_id", imid);
        topic = TopicLogic.getInstance().getTopicOrFetch(imid);
        intent.putExtra("topic_name", (topic != null && StringUtil.isNotBlank(topic.customName))
                ? topic.customName : "");
        startActivity(intent);
    }

    /**
     * A null topic leaves the previous owner values and firstShowMemberNum unchanged.
     */
    private void initTopicInfo(final Topic topic) {
        if (topic != null) {
            isTopicOwner = topic.ownerId == AccountUtil.getInstance().getImid();
            ownerId = topic.ownerId;
            firstShowMemberNum = isTopicOwner ? 14 : 15;
        }
    }

    /**
     * Builds rows with no cap (max -1).
     */
    ArrayList<ContactsSelectSort[]> prepareAdapterData(ArrayList<ContactsSelectSort> mList) {
        return prepareAdapterData(mList, -1);
    }

    /**
     * Lays members into rows of numColumns, leaving the first one or, for the owner, two cells of
     * row 0 null for the add and delete buttons. mMemberNum keeps the full count while at most max
     * members are placed. This is called on a worker thread by updateTopicMembeTaskBg.
     */
    ArrayList<ContactsSelectSort[]> prepareAdapterData(ArrayList<ContactsSelectSort> mList, int max) {
        ArrayList<ContactsSelectSort[]> arrayList = new ArrayList<>();
        mMemberNum = mList.size();
        if (mMemberNum < 1) {
            return arrayList;
        }
        // For example, 20 members with max 15 places 15; a max of -1, or a count at or under max,
        // places all of them.
        int listSize = max == -1 || mMemberNum <= max ? mMemberNum : max;
        int arrayIndex = 0;
        // 第一行预留的格子数（添加按钮，群主另有删除按钮）
        int arrayLength = 1;

        if (isTopicOwner) {
            arrayLength++;
        }
        int index = listSize;
        ContactsSelectSort[] temp;
        // Tracing a non-owner with 5 members: index counts down from 5, the first member lands in
        // cell 1, the row [null, m0, m1, m2] fills and is added, then m3 and m4 go into a second
        // row.
        do {
            temp = new ContactsSelectSort[numColumns];

            for (; index > 0; index--) {
                if (index == listSize || index + 1 == listSize) {
                    // Only the first member shifts the column: by 1 past the add cell, or by 2 for
                    // the owner so the delete cell stays empty.
                    if (!isTopicOwner && index == listSize) {
                        arrayIndex += 1;
                    } else if (isTopicOwner && index == listSize) {
                        arrayIndex += 2;
                    }
                    temp[arrayIndex] = mList.get(listSize - index);
                    arrayIndex++;
                } else {
                    temp[arrayIndex] = mList.get(listSize - index);
                    arrayIndex++;
                }
                // A full row is stored at once. The extra index-- makes up for the skipped loop
                // decrement, so the next row continues from the right member.
                if (arrayIndex != 0 && arrayIndex % numColumns == 0) {
                    arrayList.add(temp);
                    index--;
                    arrayIndex = 0;
                    break;
                }
            }

        } while (index != 0);

        // The last partial row is added only when the reserved cells plus members don't fill whole
        // rows. For example, 5 + 1 = 6 is not a multiple of 4, so [m3, m4, null, null] is added;
        // an owner with 2 members gives 2 + 2 = 4, a single full row.
        if ((listSize + arrayLength) % numColumns != 0) {
            arrayList.add(temp);
        }
        return arrayList;
    }

    /**
     * Shows blank placeholder cells for min(firstShowMemberNum, notifyFlag) members, so the grid
     * keeps its size while the real load runs. For example, notifyFlag 8 for a non-owner gives
     * three rows. Taps stay disabled until onUpdateTopicMemberTaskComplete.
     */
    private void initEmptyTopicMemberView() {
        listItemClickable = false;
        ArrayList<ContactsSelectSort[]> emptyContacts = null;
        if (topic != null && topic.notifyFlag != 0) {
            ArrayList<ContactsSelectSort> noteArray = new ArrayList<>();
            int eMemberNum = firstShowMemberNum > topic.notifyFlag ? topic.notifyFlag
                    : firstShowMemberNum;

            LogUtil.I(TAG, "Init topic data member num " + eMemberNum);
            for (int index = 0; index < eMemberNum; index++) {
                noteArray.add(new ContactsSelectSort());
            }

            emptyContacts = prepareAdapterData(noteArray, firstShowMemberNum);
        }

        if (emptyContacts != null) {
            mTopicDataAdapter.setSortedContacts(emptyContacts);
        }
        updateTopicMember();
    }

    /**
     * Loads member rows through the activity on a worker thread and hands them back on the UI
     * thread. Only a WeakReference to the activity is held.
     */
    static class MemberLoadTask extends AsyncTask<Void, Void, ArrayList<ContactsSelectSort[]>> {
        private final WeakReference<TopicData> topicRef;

        MemberLoadTask(final TopicData topicData) {
            topicRef = new WeakReference<>(topicData);
        }

        @Override
        protected ArrayList<ContactsSelectSort[]> doInBackground(final Void... params) {
            TopicData topicData = topicRef.get();
            if (topicData != null) {
                // Returns null once the activity is gone; onPostExecute then skips the update,
                // because the reference is empty as well.
                return topicData.updateTopicMembeTaskBg();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<ContactsSelectSort[]> contactsSelectSorts) {
            //this method is executed on UI thread
            final TopicData topicData = topicRef.get();
            if (topicData != null) {
                topicData.onUpdateTopicMemberTaskComplete(contactsSelectSorts);
            }
        }
    }

    /**
     * Every call starts its own MemberLoadTask, so several events in a row each queue a load, and
     * the adapter ends with whichever result is applied last.
     */
    synchronized void updateTopicMember() {
        new MemberLoadTask(this).execute((Void)null);
    }

    /**
     * Runs on a worker thread. It stores the raw list and the member count, then builds rows
     * capped at firstShowMemberNum unless the adapter's members are expanded.
     */
    ArrayList<ContactsSelectSort[]> updateTopicMembeTaskBg() {
        ArrayList<ContactsSelectSort> mList = ContactsSelectLogic.getInstance()
                .getTopicMemberSorts(imid);
        mContactsSelectSortArrayRaw = mList;

        if (topic != null) {
            topic.notifyFlag = mList.size();
        }

        if (mTopicDataAdapter != null && mTopicDataAdapter.membersExpanded) {
            return prepareAdapterData(mList);
        }

        return prepareAdapterData(mList, firstShowMemberNum);
    }

    void onUpdateTopicMemberTaskComplete(
            final ArrayList<ContactsSelectSort[]> contactsSelectSorts) {
        mContactsSelectSortArray = contactsSelectSorts;
        // Rows are applied and taps enabled only when there are members (at least one row).
        // Otherwise the adapter keeps its previous rows. A topic event (65540, 12364) may have
        // read the topic anew from the database while the load ran: the count that the load put
        // on the earlier one goes on the topic shown now.
        if (topic != null && mContactsSelectSortArray.size() > 0) {
            topic.notifyFlag = mMemberNum;
            mTopicDataAdapter.setSortedContacts(mContactsSelectSortArray);
            listItemClickable = true;
        }
    }

    /**
     * Stores the name view handed in from outside and fills it immediately from the current topic.
     */
    public void setTopicNameTextView(TextView txtTopicView) {
        this.txtTopicName = txtTopicView;
        updateTopicName();
    }

    private void updateTopicName() {
        if (txtTopicName == null) {
            return;
        }
        // A blank custom name falls back to the no-title string.
        if (topic != null && StringUtil.isNotBlank(topic.customName)) {
            txtTopicName.setText(topic.customName);
        } else {
            txtTopicName.setText(getResources().getString(R.string.topic_data_no_title));
        }
    }

    /**
     * Stores the scheme views handed in from outside and draws them at once.
     * updateTopicSchemeStatus checks only schemeIcon for null, so all four views should be
     * supplied together.
     */
    public void setTopicSchemeStatus(TextView tip, View layout, Switch aSwitch,
                                     View topConversationLayout) {
        this.schemeIcon = tip;
        this.schemeLayout = layout;
        this.aSwitch = aSwitch;
        this.topConversationLayout = topConversationLayout;
        updateTopicSchemeStatus();
    }

    public void setTopicFollowSwitch(Switch followSwitchView) {
        followSwitch = followSwitchView;
        // Sets the initial state from FollowLogic by topic.tid; later changes arrive as message
        // 10498.
        if (topic != null) {
            followSwitch.setCheckedFast(FollowLogic.getInstance().isTopicFollowed(topic.tid));
        }
    }

    /**
     * Stores the watermark row and switch, then decides right away whether the row is shown.
     */
    public void setWatermarkSwitch(RelativeLayout watermarkRelativeLayout,
                                   Switch watermarkSwitchView) {
        this.watermarkRelativeLayout = watermarkRelativeLayout;
        this.watermarkSwitch = watermarkSwitchView;
        updateWatermarkSet();
    }

    private void updateWatermarkSet() {
        if (watermarkRelativeLayout == null) {
            return;
        }
        if (watermarkSwitch == null) {
            return;
        }
        if (topic == null) {
            return;
        }
        // The row appears only for a topic with corpId > 0, owned by the current user, with the
        // user preference "wm" above 0; the switch is checked when watermark equals 1.
        if (topic.corpId > 0
                && topic.ownerId == AccountUtil.getInstance().getImid()
                && PreferenceUtil.getUserInt("wm") > 0) {
            watermarkRelativeLayout.setVisibility(View.VISIBLE);
            watermarkSwitch.setCheckedFast(topic.watermark == 1);
        } else {
            watermarkRelativeLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Sends the scheme change for the topic's tid. For any scheme other than 1 it also calls
     * setSelection on the member list with the list's bottom coordinate.
     */
    public void setScheme(final int scheme) {
        if (topic != null) {
            if (scheme == 1) {
                TopicLogic.getInstance().changeTopicScheme(topic.tid, scheme);
            } else {
                TopicLogic.getInstance().changeTopicScheme(topic.tid, scheme);
                if (listMemberHeaders != null) {
                    listMemberHeaders.setSelection(listMemberHeaders.getBottom());
                }
            }
        }
    }

    /**
     * Redraws the scheme views from topic.scheme. Scheme 5 hides the top-conversation row; scheme
     * 1 hides schemeLayout and unchecks aSwitch; any other scheme shows it and checks the switch.
     */
    private void updateTopicSchemeStatus() {
        if (schemeIcon == null) {
            return;
        }
        if (topic == null) {
            schemeIcon.setVisibility(View.GONE);
        } else {
            if (topConversationLayout != null) {
                if (topic.scheme == 5) {
                    topConversationLayout.setVisibility(View.GONE);
                } else {
                    topConversationLayout.setVisibility(View.VISIBLE);
                }
            }
            if (topic.scheme == 1) {
                schemeLayout.setVisibility(View.GONE);
                aSwitch.setCheckedFast(false);
            } else {
                schemeLayout.setVisibility(View.VISIBLE);
                aSwitch.setCheckedFast(true);
            }
            switch (topic.scheme) {
                case 1:
                    schemeIcon.setVisibility(View.VISIBLE);
                    schemeIcon.setText(R.string.msg_scheme_enable_tip);
                    break;
                case 2:
                case 4:
                    schemeIcon.setVisibility(View.VISIBLE);
                    schemeIcon.setText(R.string.msg_scheme_shownum_tip);
                    break;
                case 3:
                    schemeIcon.setVisibility(View.VISIBLE);
                    schemeIcon.setText(R.string.msg_scheme_disable_tip);
                    break;
                case 5:
                    schemeIcon.setVisibility(View.VISIBLE);
                    schemeIcon.setText(R.string.msg_scheme_assistant_tip);
                    break;
                // An unknown scheme keeps schemeIcon's current visibility and shows the enable
                // tip.
                default:
                    schemeIcon.setText(R.string.msg_scheme_enable_tip);
                    break;
            }
        }
    }

    /**
     * 删除消息前提示
     */
    void deleteConvForSure() {
        // Confirms before clearing this topic's messages; the left (cancel) button does nothing
        // further.
        final Resources res = getResources();

        Dialog dialog = DialogLogic.getInstance().showFourFieldDialog(
                this,
                res.getString(R.string.title_dialog_title),
                res.getString(R.string.conv_delete_dialog_hint),
                res.getString(R.string.cancel),
                res.getString(R.string.ok),
                new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        // Shows a progress dialog and then clears the conversation for chat type 6
                        // and imid.
                        ProgressDialogUtil.showProgressDialog(TopicData.this,
                                res.getString(R.string.deleteing));
                        MessageOperationLogic.getInstance().clearConversation(
                                6, imid
                        );
                        return true;
                    }
                }
        );
        if (dialog != null) {
            // Touches outside the dialog do not dismiss it, so only the buttons close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * topic右上角菜单点击监听.
     */
    private class ForwardClickListener implements View.OnClickListener {

        final Context context;

        ForwardClickListener(final Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            VcardMenuBuilder vcardMenuBuilder = new VcardMenuBuilder(context);
            if (topic != null && topic.ownerId == AccountUtil.getInstance().getImid()) {
                vcardMenuBuilder.addTransferTopicItem();
            }
            vcardMenuBuilder.addTopicQuitItem();

            // types lines up with the menu rows, so types[position] gives the type of the tapped
            // item.
            final Integer[] types = vcardMenuBuilder.getTypes();
            PopupManager.getInstance().showPopupMenu(
                    R.id.root, v, TopicData.this,
                    vcardMenuBuilder.getTitles(),
                    vcardMenuBuilder.getIconIds(),
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view,
                                                final int position, final long id) {
                            // An exited topic ignores every menu item.
                            if (topic != null && topic.priority == 1) {
                                CommonUtils.showToast(R.string.topic_has_been_exit);
                                return;
                            }
                            boolean showToast = false;
                            ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
                            // While the current call is a non-double conference whose id equals
                            // imid, menu actions are refused with an error toast.
                            if (call != null && !call.isDoubleConf() && call.getId() == imid) {
                                showToast = true;
                            }
                            if (showToast) {
                                CommonUtils.showToast(HiApplication.context
                                        .getString(R.string.error_send_audio_msg));
                            } else {
                                switch (types[position]) {
                                    // Type 6 opens TopicMembers for this topic's tid; type 2 asks
                                    // TopicLogic to confirm quitting, using the display name.
                                    case 6:
                                        if (topic == null) {
                                            return;
                                        }
                                        Intent intent = new Intent(TopicData.this,
                                                TopicMembers.class);
                                        intent.putExtra("topic_id",
                                                topic.tid);
                                        startActivity(intent);
                                        break;
                                    case 2:
                                        if (topic != null) {
                                            String topicTitle = topic.getDisplayName();
                                            TopicLogic.getInstance()
                                                    .confirmQuitTopic(imid, topicTitle);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
            );
        }
    }
}
