/*
 * Runs the settings page for one group chat, which shows the group's name, id, icon, announcement,
 * introduction, the user's own card name and app entries, plus switches for pinning, quiet quit,
 * following, notification scheme and watermark, and entry points to chat, voice, files, QR code,
 * search, share, quit and transfer. initParamT reads the group id from the intent and asks
 * DataLoader for LOAD_GROUP_FROM_LOCAL; loadData fills group, isManager, isOwner and myCardName,
 * and loadFinish hands them to initShow, which draws the page. Later changes arrive as messages
 * through GroupInfoHandler into handleMessage, which either reruns initParam or refreshes a single
 * row. SchemeSwitchHelper owns the notification-scheme switch and row and reports user changes
 * back through SchemeChangeListener. Work off the main thread is done by TopStatusTask for the
 * pinned flag and by initGroupApps for the app list, and each reports its result back on the main
 * thread.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.SingleChoiceAdapter;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.OffsetBitmapDrawable;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.file.view.FileListActivity;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.app.GroupAppAdapter;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.otto.AppDetailChangeEvent;
import com.baidu.hi.listener.VerificationListener;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.ConversationTopLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.GroupQuitLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.menu.VcardMenuBuilder;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ProgressDialogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.RoundImageView;
import com.baidu.hi.widget.Switch;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VerificationListener lets onVerification receive the code typed into the quit-group verification
 * dialog. DataLoadListener supplies the loadData and loadFinish callbacks that DataLoader drives
 * for the two LOAD_ constants.
 */
public class GroupInfo extends BaseActivity implements VerificationListener, DataLoadListener {
    /**
     * Static, so every GroupInfo instance shares it. initParamT writes it and the background
     * runnable in initGroupApps reads it, so with two pages open the apps are loaded for whichever
     * gid was written last.
     */
    static long groupid = 0;
    Context context;
    /**
     * Holds the activity only weakly. initHandler returns it, and the corp-id callback in initShow
     * posts 4160 to it.
     */
    final GroupInfoHandler groupInfoHandler = new GroupInfoHandler(this);
    //群所属企业id
    int corpId;
    /**
     * isManager, isOwner and myCardName belong to this GroupInfo instance, so each open page
     * renders its own values.
     */
    boolean isManager;
    /**
     * Set by loadData for both load types. A null or empty value makes the card row show the
     * none_setting text.
     */
    String myCardName;
    // 启动该页面的来源
    private String isFrom;
    private static final String TAG = "GroupInfo";
    /**
     * The two load types passed to DataLoader.loadWithCallback and switched on in both loadData
     * and loadFinish. Any other value does nothing in either method.
     */
    private static final int LOAD_GROUP_FROM_LOCAL = 200;
    private static final int LOAD_GROUP_MEMBER_CARD_NAME = 201;

    private LinearLayout groupAppLayout;
    private RecyclerView groupAppsRecyclerView;
    private TextView groupName;
    private TextView groupAnnouncement;
    private TextView groupIntroduction;
    private View groupAnnounceContainer;
    private View groupAnnounceTip;
    private View groupIntroductionContainer;
    private View getGroupIntroductionTip;
    private TextView groupCard;
    private View groupMyCardContainer;
    private RoundImageView groupIcon;
    private View topConversationLayout;
    private RelativeLayout groupmemberLayout;
    private RelativeLayout groupFileLayout;
    private LinearLayout groupchatLayout;
    private LinearLayout groupVoipLayout;
    private RelativeLayout convDeleteLayout;
    private View groupInformationLayout;
    private View groupInformationGuide; // 群信息可编辑的样式提示
    private View groupQuietQuitLayout;
    private RelativeLayout groupQrLayout;
    private NaviBar naviBar;
    private RelativeLayout mSearchChatInfoLayout;
    Switch mTopConversationSetting;
    private Switch followSwitch;
    private TextView tvGroupId;

    // 企业群名称旗帜
    private Drawable groupNameDrawable;
    private boolean isOwner;
    private RelativeLayout watermarkRelativeLayout;
    private Switch watermarkSwitch;

    @Override
    public void loadData(int loadType) {
        // For LOAD_GROUP_FROM_LOCAL, refreshes the group object and the user's role and card name
        // in that group. For LOAD_GROUP_MEMBER_CARD_NAME, reloads only the card name, for the case
        // where just the card was edited.
        switch (loadType) {
            case LOAD_GROUP_FROM_LOCAL: {
                Group tempGroup = GroupLogic.getInstance().getGroup(group.gid);
                // When GroupLogic has no cached group, the existing object stays. It still carries
                // the gid that initParamT wrote, so the member lookups below use the right id.
                if (tempGroup != null) {
                    group = tempGroup;
                }
                // 是否为群管理员
                isManager = GroupMemberLogic.getInstance().isGroupMemberFlagged(
                        group.gid, AccountUtil.getInstance().getImid());
                // 判断是不是归属人
                isOwner = GroupMemberLogic.getInstance().isGroupOwner(
                        group.gid);
                // 群名片
                myCardName = GroupMemberLogic.getInstance().getGroupMemberName(
                        group.gid, AccountUtil.getInstance().getImid());
            }
            break;
            case LOAD_GROUP_MEMBER_CARD_NAME: {
                myCardName = GroupMemberLogic.getInstance().getGroupMemberName(group.gid,
                        AccountUtil.getInstance().getImid());
            }
            break;
            default:
                break;
        }
    }


    @Override
    public void loadFinish(int loadType) {
        switch (loadType) {
            // A full load redraws the whole page. A card-only load touches only groupCard, so the
            // other rows keep their state.
            case LOAD_GROUP_FROM_LOCAL: {
                initShow();
            }
            break;
            case LOAD_GROUP_MEMBER_CARD_NAME: {
                if (StringUtil.isNotEmpty(myCardName)) {
                    groupCard.setText(myCardName);
                } else {
                    groupCard.setText(getString(R.string.none_setting));
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Dispatches on m.what, and any code not listed here is ignored. It is reached only through
     * GroupInfoHandler, and only while the activity has not been garbage collected.
     */
    void handleMessage(Message m) {
        Bundle data = null;
        switch (m.what) {
            case 99:
                long gidDelete = UIEvent.getInstance().getFriendId(m);
                // Closes the page only when the id carried by the message is this group's gid.
                // Removals of other groups are ignored.
                if (gidDelete == group.gid) {
                    CommonUtils.showToast(R.string.chat_group_removed);
                    finish();
                }
                break;
            case 4113: {
                // 群组信息刷新
                long id = UIEvent.getInstance().getFriendId(m);
                // Ids -1 and 0 are skipped. The local group shadows the field and is copied into
                // it, and initParamT then runs with needUrl false, so the app list is reloaded
                // locally without a new network fetch.
                if (id != -1 && id != 0) {
                    Group group = GroupLogic.getInstance().getGroup(id);
                    if (group != null) {
                        LogUtil.d(TAG, "UIEventCode.GROUP_INFO_REFRESH \n" + group.toString());
                        this.group = group;
                        initParamT(context, false);
                    }
                }
            }
            break;
            case 4114:
                // 群组信息更新成功
                initParam(context);
                break;
            case 4105:
                CommonUtils.showToast(R.string.group_info_quit_success);
                // 从添加群进入时直接关闭
                if (StringUtil.isNotEmpty(isFrom)) {
                    if (isFrom.equals("com.baidu.hi.activities.AddGroupAdvanced")) {
                        finish();
                        return;
                    }
                }
                long quitGid = UIEvent.getLongFromMessage(m);
                // 退群成功后关闭GroupInfo页面
                if (quitGid > 0 && quitGid == gid) {
                    finish();
                }
                break;
            case 4112:
                CommonUtils.showToast(R.string.group_info_quit_faile);
                break;
            case 4128:
                CommonUtils.showToast(R.string.dialog_verifycode_lasttime_error);
                break;
            // 收到修改成功的消息
            case 12410:
                setMyGroupCard();
                break;
            case 4160:
                //群名称刷新(企业群名称旗帜)
                if (groupNameDrawable == null) {
                    groupNameDrawable = OffsetBitmapDrawable.createFromResource(getResources(),
                            R.drawable.e_flag_icon);
                }
                groupName.setCompoundDrawables(null, null, groupNameDrawable, null);
                break;
            case 18: {
                // m.obj is the group id as a string. The dialog appears only when the last
                // verification response was for that same id. The image is decoded from a fixed
                // file path, and the entered code comes back through listener, which initShow
                // assigns.
                String gid = (String) m.obj; // 退群需要验证码时弹出验证码输入框
                if (GroupQuitLogic.lastVerifyResponse != null) {
                    if (GroupQuitLogic.lastVerifyResponse.requestGid.equals(gid)) {
                        Bitmap bmp = BitmapFactory.decodeFile("/data/data/com.baidu.hi.duenergy/v_code.jpg");
                        CommonUtils.showVerifyCodeDialog(bmp, context, listener, VerifyCodeType.VerifyCodeQuitGroup);
                    }
                }
            }
            break;
            case 10497: {
                // The field is copied into a final local so the null check and the reads below see
                // the same object.
                final Group group = this.group;
                if (group == null) {
                    break;
                }

                long changeGid = (long) m.obj;
                // A changed gid of 0 refreshes the follow switch no matter which group changed.
                // Any other id refreshes it only when it matches this group.
                if (changeGid == 0 || changeGid == group.gid) {
                    followSwitch.setCheckedFast(FollowLogic.getInstance().isGroupFollowed(group.gid));
                }
            }
            break;
            case 65536:
                // 更新群对象
                this.group = GroupLogic.getInstance().getGroupFromDb(group.gid);
                updateWatermarkStatus();
                break;
            case 66041:
                CommonUtils.showToast(R.string.alert_network_error);
                break;
            case 4126:
                // Only an Integer payload shows a toast. Codes 451, 452, 454 and 200 each have
                // their own message, and any other code falls back to group_translate_failure. For
                // example, 453 shows the failure text.
                if (m.obj instanceof Integer) {
                    int errCode = (Integer) m.obj;
                    if (errCode == 451) {
                        CommonUtils.showToast(R.string.group_translate_many_operations);
                    } else if (errCode == 452) {
                        CommonUtils.showToast(R.string.group_translate_banned);
                    } else if (errCode == 454) {
                        CommonUtils.showToast(R.string.group_translate_no_permissions);
                    } else if (errCode == 200) {
                        CommonUtils.showToast(R.string.sendok);
                    } else {
                        CommonUtils.showToast(R.string.group_translate_failure);
                    }
                }
                break;
            case 4161:
                // Both checks are needed because the helper is created in initView and group can
                // be replaced by other messages.
                if (groupSetSchemeHelper != null && group != null) {
                    setScheme(group.scheme);
                }
                break;
            case 66045:
                // The gid and ownerid are read with -1 defaults. Both must be positive and the gid
                // must match before ownerId is replaced and the page reloaded. ownerId decides
                // whether the forward menu offers quit or transfer.
                data = m.getData();
                if (data != null) {
                    long argGroupId = data.getLong("gid", -1);
                    long argOwnerId = data.getLong("ownerid", -1);
                    if (argGroupId > 0 && argOwnerId > 0 && argGroupId == group.gid) {
                        group.ownerId = argOwnerId;
                        initParam(context);
                    }
                }
            break;
            case 66034:
                // Only arg1 == 1 passes silently. Every other value, including 0, shows op_failed.
                if (m.arg1 != 1) {
                    // 设置失败
                    CommonUtils.showToast(R.string.op_failed);
                }
                break;
            case 131091:
                // Applies only to chat type 2 with this page's gid. mIsTop is updated before the
                // switch moves, so the pin switch listener sees a matching state and returns
                // without writing.
                ChatTopInfo chatTopInfo = (ChatTopInfo) m.obj;
                if (chatTopInfo != null) {
                    if (chatTopInfo.getChatId() == gid && chatTopInfo.getChatType() == 2) {
                        mIsTop = chatTopInfo.getTop();
                        if (chatTopInfo.getTop() == 1) {
                            mTopConversationSetting.setCheckedFast(true);
                        } else {
                            mTopConversationSetting.setCheckedFast(false);
                        }
                    }
                }
                break;
            case 1060885:
                // reFreshGroupInfo reruns initParam for any non-zero id and shows group_info_null
                // for 0.
                reFreshGroupInfo(UIEvent.getInstance().getFriendId(m));
                break;
            default:
                break;
        }
    }

    /**
     * 刷新群信息页面
     */
    private void reFreshGroupInfo(long gid) {
        if (gid != 0) {
            initParam(context);
        } else {
            CommonUtils.showToast(R.string.group_info_null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that any overrides reached during that call can
        // already use context.
        this.context = this;
        super.onCreate(savedInstanceState);
        // Registers this activity on the event bus so that the @Subscribe method
        // onAppDetailChangeEvent receives events. onDestroy unregisters it.
        HiApplication.getInstance().registerBus(this);
        if (group == null) {
            finish();
            return;
        }
        // A gid of 0 only shows a toast. Otherwise the corp id from GroupCache.loadGroup is copied
        // onto the group, so initShow can decide on the flag without the network call.
        if (group.gid != 0) {
            GroupLogic.getInstance().quitGroup(group.gid);
            long gid = group.gid;
            Group tmpGroup = GroupCache.getInstance().loadGroup(gid, false);
            if (tmpGroup != null) {
                group.corpId = tmpGroup.corpId;
            }
        } else {
            CommonUtils.showToast(R.string.group_info_null);
        }

        // Built once per activity and shared by initShow and the 4160 handler.
        if (groupNameDrawable == null) {
            groupNameDrawable = OffsetBitmapDrawable.createFromResource(getResources(),
                    R.drawable.e_flag_icon);
        }

        // Reads the pinned flag for the field gid with chat type 2, and the result lands in
        // onSetConversationTopStatusComplete.
        setConversationIsTopStatus(gid, 2);
    }

    private void setConversationIsTopStatus(long chatId, int type) {
        // A task built on this line is never RUNNING, so the check always passes and each call
        // starts one query. THREAD_POOL_EXECUTOR runs it in parallel instead of behind other
        // AsyncTasks on the serial executor.
        TopStatusTask topStatusTask = new TopStatusTask(this, type, chatId);
        if (topStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
            topStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    long gid;
    int mIsTop;
    void onSetConversationTopStatusComplete(Integer result) {
        // mIsTop is stored before the switch moves so the pin listener sees a match and returns.
        // Only 1 checks the switch, and any other value unchecks it.
        mIsTop = result;
        if (result == 1) {
            mTopConversationSetting.setCheckedFast(true);
        } else {
            mTopConversationSetting.setCheckedFast(false);
        }
    }

    /**
     * A raw AsyncTask that reads the pinned flag from ConversationDBUtil. It holds the activity
     * weakly, so a result that arrives after the page is collected is dropped.
     */
    static class TopStatusTask extends AsyncTask {
        private final WeakReference<GroupInfo> infoRef;
        private final int mChatType;
        private final long mChatId;

        TopStatusTask(GroupInfo activity, int chatType, long chatId) {
            this.infoRef = new WeakReference<GroupInfo>(activity);
            this.mChatType = chatType;
            this.mChatId = chatId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // setConversationIsTopStatus passes a Void[], so this cast holds.
            return queryTopStatus((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, which makes the switch update in
            // onSetConversationTopStatusComplete happen there.
            onTopStatusLoaded((Integer) result);
        }

        protected Integer queryTopStatus(Void... voids) {
            ConversationDBUtil conversationDBUtil = ConversationDBUtil.getInstance();
            return conversationDBUtil.getTopFlag(mChatId, mChatType);
        }

        protected void onTopStatusLoaded(Integer result) {
            GroupInfo activity = infoRef.get();
            if (activity != null) {
                activity.onSetConversationTopStatusComplete(result);
            }
        }
    }

    private void setHeaderImage(long gid, String id, String displayName, ImageView headerImageView) {
        // The URL is built from the head id. default_headicon_group is the placeholder, and the
        // gid and TAG are handed through to ImageLoader2 unchanged.
        String url = Group.getHeadUrl(id);
        ImageLoader2.getInstance().loadImageWithUrl(url, displayName,
                R.drawable.default_headicon_group,
                headerImageView, gid, true, TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
        // Closes any popup the forward menu left open so it does not outlive the activity.
        PopupManager.getInstance().dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.group_info_layout_main;
    }

    @Override
    protected void initView(Context mContext) {
        // The views looked up here are read by initShow, initListener and handleMessage, so those
        // only work once this method has run.
        groupAppLayout = (LinearLayout) findViewById(R.id.group_app);
        groupAppsRecyclerView = (RecyclerView) findViewById(R.id.group_app_list);
        groupName = (TextView) findViewById(R.id.group_name);
        tvGroupId = (TextView) findViewById(R.id.group_id);
        groupAnnouncement = (TextView) findViewById(R.id.group_announcement);
        groupIntroduction = (TextView) findViewById(R.id.group_introduction);
        groupAnnounceContainer = findViewById(R.id.group_announcement_container);
        groupAnnounceTip = findViewById(R.id.group_announcement_tip);
        groupIntroductionContainer = findViewById(R.id.group_introduction_container);
        getGroupIntroductionTip = findViewById(R.id.group_introduction_tip);
        groupCard = (TextView) findViewById(R.id.group_card_value);
        groupMyCardContainer = findViewById(R.id.group_card_container);
        groupIcon = (RoundImageView) findViewById(R.id.group_icon);
        topConversationLayout = findViewById(R.id.top_conversation_layout);
        groupmemberLayout = (RelativeLayout) findViewById(R.id.group_member_layout);
        groupFileLayout = (RelativeLayout) findViewById(R.id.group_file_layout);
        groupchatLayout = (LinearLayout) findViewById(R.id.group_chat_layout);
        groupVoipLayout = (LinearLayout) findViewById(R.id.group_voip_layout);
        convDeleteLayout = (RelativeLayout) findViewById(R.id.group_conv_delete);
        groupInformationLayout = findViewById(R.id.group_information_layout);
        groupInformationGuide = findViewById(R.id.ic_group_edit_guide);
        groupQuietQuitLayout = findViewById(R.id.quiet_quit_layout);
        groupQrLayout = (RelativeLayout) findViewById(R.id.group_qr_layout);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        mTopConversationSetting = (Switch) findViewById(R.id.top_conversation_switch);
        quitQuietSwitch = (Switch) findViewById(R.id.quiet_quit_switch);
        mSearchChatInfoLayout = (RelativeLayout) findViewById(R.id.search_chat_info_layout);
        // The helper looks up its own switch, row and texts, and uses group_info_container as the
        // scroll container it scrolls down.
        groupSetSchemeHelper = new SchemeSwitchHelper(this, R.id.group_info_container);
        followSwitch = (Switch) findViewById(R.id.follow_group_setting_switch);
        watermarkRelativeLayout = (RelativeLayout) findViewById(R.id.watermark_layout);
        watermarkSwitch = (Switch) findViewById(R.id.watermark_switch);
    }

    @Override
    protected void initParam(Context mContext) {
        // The full variant, which also fetches the group's apps from the network.
        initParamT(mContext, true);
    }

    private void initParamT(Context mContext, boolean needUrl) {
        // isFrom and gid are read from the intent on every call. When a refresh follows 4113, the
        // replacement group object gets the intent's gid written over its own below.
        isFrom = ActivityNavigator.getStringExtra(this, "is_from");

        // 获取群id
        gid = ActivityNavigator.getLongExtra(this, "chat_intent_chatId");
        // The intent gid is written to three places: the group object, the field gid and the
        // static groupid that initGroupApps reads.
        group.gid = gid;
        groupid = gid;
        // 获取群名等信息,异步
        DataLoader.getInstance().loadWithCallback(this, LOAD_GROUP_FROM_LOCAL, this);

        // Only a full init refetches the apps from the network. initGroupApps below always reloads
        // them from the local store.
        if (needUrl) {
            GroupAppLogic.getInstance().fetchGroupApps(group.gid);
        }

        initGroupApps();

    }

    private void initGroupApps() {
        // Does nothing unless group apps are enabled. The list is read on the thread pool, and
        // prepareGroupApps is posted back to the main thread because it changes views.
        if (EappLogic.getInstance().isGroupAppEnabled()) {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final ConcurrentHashMap<Integer, GroupApp> groupAppItems = GroupAppLogic.getInstance().getGroupApps(groupid);
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            prepareGroupApps(groupAppItems);
                        }
                    });
                }
            });
        }
    }

    private void updateWatermarkStatus() {
        if (group != null) {
            // Shows the row only when all three hold: a corp group (corpId above 0), the user is
            // owner, and the user preference "wm" is above 0. For example, corpId 0 hides it.
            // watermark 1 checks the switch and any other value unchecks it.
            if (group.corpId > 0 && isOwner && PreferenceUtil.getUserInt("wm") > 0) {
                watermarkRelativeLayout.setVisibility(View.VISIBLE);
                watermarkSwitch.setCheckedFast(group.watermark == 1);
            } else {
                watermarkRelativeLayout.setVisibility(View.GONE);
            }
        }
    }

    private void initShow() {
        if (group == null) {
            return;
        }
        // The intent's corp_id takes precedence over the group's own value. A non-numeric string
        // makes Integer.valueOf throw NumberFormatException.
        String corpIdStr = ActivityNavigator.getStringExtra(this, "corp_id");
        if (corpIdStr != null) {
            corpId = Integer.valueOf(corpIdStr);
        } else {
            corpId = group.corpId;
        }
        //是否是企业群
        if (corpId > 0) {
            groupName.setCompoundDrawables(null, null, groupNameDrawable, null);
        } else {
            // With no corp id on the group, a one-entry request keyed by gid goes to the network.
            // A positive first id in the reply is stored and reported as 4160, so handleMessage
            // attaches the flag.
            if (group.corpId <= 0) {
                LongSparseArray<Integer> requests = new LongSparseArray<>();
                requests.put(gid, 0);
                GroupLogic.CorpIdsCallback callback = new GroupLogic.CorpIdsCallback() {

                    @Override
                    public void onCorpIds(LongSparseArray<List<Integer>> corpIDs) {
                        if (corpIDs != null && corpIDs.indexOfKey(gid) >= 0) {
                            // Only the first corp id in the list for this gid is used.
                            corpId = corpIDs.get(gid).get(0);
                            if (corpId > 0) {
                                Message msg = new Message();
                                msg.what = 4160;
                                groupInfoHandler.sendMessage(msg);
                            }
                        }
                    }
                };
                GroupLogic.getInstance().fetchCorpIdsFromNet(callback, requests);
            } else {
                // Reached when corp_id was given as 0 or less while the group has its own corp id.
                // For example, extra "0" with group.corpId 12 gives 12, and the flag is shown.
                corpId = group.corpId;
            }
            // This check runs right after the request starts, so it sees the value from before any
            // network reply. A later positive reply is shown through 4160 instead.
            if (corpId > 0) {
                Drawable name = context.getResources().getDrawable(
                        R.drawable.e_flag_icon);
                name.setBounds(0, 0, name.getIntrinsicWidth(),
                        name.getIntrinsicHeight());
                groupName.setCompoundDrawables(null, null, groupNameDrawable, null);
            } else {
                groupName.setCompoundDrawables(null, null, null, null);
            }
        }

        groupName.setText(group.getDisplayName());
        // For gid 0 the id text is left unchanged.
        if (group.gid != 0) {
            tvGroupId.setText(String.valueOf(group.gid));
        }
        // 群公告
        if (StringUtil.isNotEmpty(group.bulletin)) {
            groupAnnounceTip.setVisibility(View.GONE);
            groupAnnouncement.setVisibility(View.VISIBLE);
            groupAnnouncement.setText(group.bulletin);
        } else {
            groupAnnounceTip.setVisibility(View.VISIBLE);
            groupAnnouncement.setVisibility(View.GONE);
        }

        // 群管理开关
        if (!isManager) {
            groupQuietQuitLayout.setVisibility(View.GONE);
            groupAnnounceContainer.setClickable(false);
            groupAnnounceTip.setVisibility(View.GONE);
            groupInformationLayout.setClickable(false);
            groupInformationGuide.setVisibility(View.GONE);
        } else {
            groupQuietQuitLayout.setVisibility(View.VISIBLE);
            groupInformationGuide.setVisibility(View.VISIBLE);
            groupInformationLayout.setClickable(true);
        }
        // 群简介
        if (StringUtil.isNotEmpty(group.desc)) {
            getGroupIntroductionTip.setVisibility(View.GONE);
            groupIntroduction.setText(group.desc);
            groupIntroduction.setVisibility(View.VISIBLE);
        } else {
            getGroupIntroductionTip.setVisibility(View.VISIBLE);
            groupIntroduction.setVisibility(View.GONE);
        }

        // The introduction click handler does not check isManager itself, so making the row
        // unclickable is what stops non-managers from opening the editor.
        if (!isManager) {
            groupIntroductionContainer.setClickable(false);
            getGroupIntroductionTip.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(myCardName)) {
            groupCard.setText(myCardName);
        } else {
            groupCard.setText(getString(R.string.none_setting));
        }
        // The 18 handler passes this listener to the verification dialog, so the dialog needs
        // initShow to have run first.
        listener = this;

        setHeaderImage(group.gid, group.head, group.getDisplayName(), groupIcon);

        // Updates both the scheme helper and the pin row, which is hidden in assistant mode.
        setScheme(group.scheme);

        if (group.isQuietQuit()) {
            quitQuietSwitch.setCheckedFast(true);
        } else {
            quitQuietSwitch.setCheckedFast(false);
        }
        followSwitch.setCheckedFast(FollowLogic.getInstance().isGroupFollowed(group.gid));
        updateWatermarkStatus();
    }

    /**
     * set group scheme
     *
     * @param scheme
     */
    private void setScheme(int scheme) {
        // Both callers pass group.scheme, so the helper and the check below see the same value.
        groupSetSchemeHelper.setScheme(group.scheme);
        if (scheme == 5) { // 群助手模式下隐藏置顶开关
            topConversationLayout.setVisibility(View.GONE);
        } else {
            topConversationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created in initView. The 4161 handler checks it for null before use.
     */
    private SchemeSwitchHelper groupSetSchemeHelper;

    /**
     * 在群里的群昵称
     */
    private void setMyGroupCard() {
        // A card-only reload, where loadFinish rewrites just groupCard.
        DataLoader.getInstance().loadWithCallback(this, LOAD_GROUP_MEMBER_CARD_NAME, this);
    }

    @Override
    protected Handler initHandler() {
        // Returns the same weakly referencing handler that the corp-id callback in initShow posts
        // to.
        return groupInfoHandler;
    }

    @Override
    protected void initListener(Context mContext) {
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu holds share plus either quit, for anyone other than the owner, or
                // transfer, for the owner.
                final VcardMenuBuilder menuBuilder = new VcardMenuBuilder(mContext);
                menuBuilder.addShareItem();
                if (AccountUtil.getInstance().getImid() != group.ownerId) {
                    // 非群主显示退出群，群主显示转让群
                    menuBuilder.addQuitItem();
                } else {
                    menuBuilder.addTransferGroupItem();
                }
                // tb holds the item types in the same order as the titles, so the clicked position
                // indexes the matching type.
                final Integer[] tb = menuBuilder.getTypes();
                PopupManager.getInstance().showPopup(R.id.chat_mainLayout, v,
                        GroupInfo.this, menuBuilder.getTitles(), menuBuilder.getIconIds(),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1,
                                                    int arg2, long arg3) {
                                switch (tb[arg2]) {
                                    case 0: // 分享
                                        share();
                                        break;
                                    case 2: // 退出群
                                        if (group != null) {
                                            // Ownership is checked again at click time because
                                            // ownerId can change through 66045 while the menu is
                                            // open.
                                            if (AccountUtil.getInstance().getImid() != group.ownerId) {
                                                LogUtil.i(TAG, "buttonGroupQuit退出群");
                                                groupQuitDialog();
                                            } else {
                                                CommonUtils.showToast(R.string.group_info_null);
                                            }
                                        } else {
                                            CommonUtils.showToast(R.string.group_info_null);
                                        }
                                        break;
                                    case 6: // 转让群
                                        if (group != null) {
                                            GroupMembers.selectGroupMembers(GroupInfo.this, group.gid);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
            }
        });

        // 群成员进入
        groupmemberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group != null) {
                    // The members page receives the gid as the "group_id" long extra.
                    ActivityNavigator.startActivityWithLongExtra(GroupInfo.this, GroupMembers.class,
                            "group_id", group.gid);
                }
            }
        });

        groupFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupInfo.this, FileListActivity.class);
                // Uses the gid read from the intent, not group.gid, with target_type 2.
                intent.putExtra("target_type", 2);
                intent.putExtra("gid", gid);
                startActivity(intent);
            }
        });

        convDeleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteConvForSure();
            }
        });


        // 进入聊天
        groupchatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each Chat found in activities is finished first, so the chat started below does
                // not stack on an older one. The group's contact unread count is then cleared.
                for (Activity activity : activities) {
                    if (activity instanceof Chat) {
                        activity.finish();
                    }
                }
                if (group == null) {
                    CommonUtils.showToast(R.string.group_info_null);
                    return;
                }
                ActivityNavigator.startActivityWithLongAndIntExtras(GroupInfo.this, Chat.class,
                        "chatUserImid", group.gid,
                        "chat_intent_type", 2);
                GroupAppLogic.getInstance().clearGroupContactUnread(group.gid);
            }
        });

        groupVoipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) {
                    CommonUtils.showToast(R.string.group_info_null);
                    return;
                }
                // ClickThrottle drops repeated taps, so quick double taps start only one call
                // query.
                if (ClickThrottle.of(GroupInfo.class).canClick()) {
                    InCallPresenter.getInstance().queryMultiConfBeforeCall(group.gid, 6);
                }
            }
        });

        // 群公告修改
        groupAnnounceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only managers open the editor. A null announcement is sent as an empty string,
                // with editor type 17.
                if (isManager) {
                    if (group == null) {
                        CommonUtils.showToast(R.string.group_info_null);
                        return;
                    }
                    Intent intent = new Intent(GroupInfo.this, PersonalDataEdit.class);
                    intent.putExtra("type", 17);
                    intent.putExtra("group_announce", group.bulletin == null ? "" : group.bulletin);
                    intent.putExtra("group_id", group.gid);
                    startActivityForResult(intent, 0);
                }

            }
        });

        groupAnnounceContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (group == null) {
                    CommonUtils.showToast(R.string.group_info_null);
                    return false;
                }
                DialogLogic.getInstance().showCopyDialog(GroupInfo.this,
                        getResources().getString(R.string.group_announcement),
                        group.bulletin);
                // Returning false leaves the long press unconsumed, so Android also delivers the
                // click when the finger lifts.
                return false;
            }
        });

        // 群简介修改
        groupIntroductionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (group == null) {
                    CommonUtils.showToast(R.string.group_info_null);
                    return;
                }

                Intent intent = new Intent(GroupInfo.this, PersonalDataEdit.class);
                // Type 18 reuses the "group_announce" key to carry the introduction text.
                intent.putExtra("type", 18);
                intent.putExtra("group_announce", group.desc == null ? "" : group.desc);
                intent.putExtra("group_id", group.gid);
                startActivityForResult(intent, 0);
            }
        });

        // 我的群名片修改
        groupMyCardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) {
                    CommonUtils.showToast(R.string.group_info_null);
                    return;
                }

                Intent intent = new Intent(GroupInfo.this, PersonalDataEdit.class);
                // Type 19 reuses the same key to carry the card name. Completion later shows up as
                // message 12410, which reloads the card.
                intent.putExtra("type", 19);
                intent.putExtra("group_announce", myCardName == null ? "" : myCardName);
                intent.putExtra("group_id", group.gid);
                startActivityForResult(intent, 0);
            }
        });

        // 群名称信息修改
        groupInformationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) {
                    CommonUtils.showToast(R.string.group_info_null);
                } else {
                    PersonalDataEdit.PersonEditEntity edit = new PersonalDataEdit.PersonEditEntity();
                    // The name editor starts from groupName, caps input at 30 characters and uses
                    // a 5000 ms timeout. On finish the new name is handed to GroupLogic with the
                    // gid.
                    edit.setTitleResId(R.string.group_name)
                            .setHintResId(R.string.input_group_info_hint2)
                            .setDefaultValue(group.groupName)
                            .setMaxLength(30)
                            .setEmptyRuleResId(false, R.string.group_name_edit_null)
                            .setTimeout(5000L)
                            .setOnEditFinishListener(new PersonalDataEdit.OnEditFinishListener() {
                                @Override
                                public void onFinish(PersonalDataEdit editor, String groupName) {
                                    GroupLogic.getInstance().updateGroupNotice(
                                            group.gid, groupName);
                                }
                            });
                    PersonalDataEdit.startInfoEditor(GroupInfo.this, edit);
                }
            }
        });

        // needPromt is true when the row is tapped, which opens the choice dialog, and false when
        // the switch is toggled, which sends 2 for checked or 1 for unchecked.
        groupSetSchemeHelper.setSchemeListener(new SchemeChangeListener() {
            @Override
            public void onSchemeChanged(Switch switchCompat,
                                        boolean needPromt, boolean isChecked) {
                if (group == null) {
                    CommonUtils.showToast(R.string.group_info_null);
                    return;
                }
                // 免打扰切换
                if (needPromt) {
                    // Any dialog still on screen is dismissed first, so only one scheme dialog
                    // exists at a time.
                    if (mSchmeDialog != null) {
                        mSchmeDialog.dismiss();
                    }
                    if (group.gid == 0 || group.scheme == 0) {
                        return;
                    }
                    // 旧版本的用户选择
                    int index = 0;
                    // Maps the current scheme to its dialog row. Scheme 1 matches no case and
                    // keeps index 0.
                    switch (group.scheme) {
                        case 5:
                            index = 2; //GROUP_SCHEME_ASSISTANT
                            break;
                        case 2:
                        case 4:
                            index = 1; //GROUP_SCHEME_SHOW_NUMBER
                            break;
                        case 3:
                            index = 3; //GROUP_SCHEME_DISABLE
                            break;
                    }

                    // For example, scheme 4 gives 1 and then 0, so the first row is preselected.
                    // Scheme 1 gives -1.
                    --index;    // 弹框选项下标从0开始

                    mSchmeDialog = DialogLogic.getInstance().showAdapterDialog(GroupInfo.this,
                            getString(R.string.msg_scheme_setting_title_general),
                            new SingleChoiceAdapter(GroupInfo.this,
                                    R.array.group_scheme_strs2, index),
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> arg0, View arg1,
                                                        int arg2, long arg3) {
                                    // Rows map as 0 to 4, 1 to 5 and 2 to 3. Any other position
                                    // keeps 1. A command is sent only when the choice differs from
                                    // the current scheme, and the dialog closes either way.
                                    int scheme = 1;
                                    switch (arg2) {
                                        case 0:
                                            scheme = 4;
                                            break;
                                        case 1:
                                            scheme = 5;
                                            break;
                                        case 2:
                                            scheme = 3;
                                            break;
                                        default:
                                            break;
                                    }

                                    if (group.scheme == scheme) {
                                        if (mSchmeDialog.isShowing()) {
                                            mSchmeDialog.dismiss();
                                        }
                                    } else {
                                        SettingLogic.getInstance().sendPeerCommand(group.gid, scheme);
                                        if (mSchmeDialog.isShowing()) {
                                            mSchmeDialog.dismiss();
                                        }
                                    }
                                }
                            }, null
                    );
                } else {
                    int scheme = isChecked ? 2 : 1;
                    SettingLogic.getInstance().sendPeerCommand(group.gid, scheme);
                }
            }
        });

        groupQrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入群二维码界面
                Intent intent = new Intent(GroupInfo.this, QrCodeGen.class);
                // Type 2 and the intent gid tell QrCodeGen which code to build.
                intent.putExtra("type", 2);
                intent.putExtra("imid", gid);
                startActivity(intent);
            }
        });

        // 退群静默开关
        quitQuietSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (group == null) {
                    CommonUtils.showToast(R.string.group_info_null);
                    return;
                }

                // When the switch already matches the stored flag nothing is sent. Pausing the
                // listener keeps a switch change during the call from re-entering this method.
                if (group.isQuietQuit() != isChecked) {
                    //如果不等说明有切换
                    quitQuietSwitch.pauseListener();
                    GroupLogic.getInstance().setGroupSwitch(
                            group.gid, isChecked);
                    quitQuietSwitch.resumeListener();
                }

            }
        });

        // 聊天置顶开关
        mTopConversationSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the switch already matches mIsTop (checked with 1, unchecked with 0), it
                // returns without a write. Otherwise a ChatTopInfo for this gid and chat type 2,
                // carrying mIsTop, goes to ConversationTopLogic in the background.
                if (isChecked && mIsTop == 1 || !isChecked && mIsTop == 0) {
                    return;
                }
                mTopConversationSetting.pauseListener();
                ChatTopInfo chatTopInfo = new ChatTopInfo(gid, 2);
                chatTopInfo.setTop(mIsTop);
                ConversationTopLogic.getInstance().addTopInBackground(chatTopInfo);
                mTopConversationSetting.resumeListener();
            }
        });

        mSearchChatInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params = new HashMap<>();
                // ChatSearchActivity receives both values as strings through the params map.
                params.put("chat_intent_chatId", String.valueOf(gid));
                params.put("chat_intent_type", String.valueOf(2));
                ActivityNavigator.startActivityWithMap(GroupInfo.this, ChatSearchActivity.class, params);
            }
        });

        followSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking cancels a pending UN_FOLLOW_GROUP change for this gid, and unchecking
                // submits one.
                if (isChecked) {
                    FollowLogic.getInstance().cancelListChange(Command.ListType.UN_FOLLOW_GROUP, group.gid);
                } else {
                    FollowLogic.getInstance().submitListChange(Command.ListType.UN_FOLLOW_GROUP, group.gid);
                }
            }
        });

        watermarkSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (group == null) {
                    CommonUtils.showToast(R.string.group_info_null);
                    return;
                }

                // A request is sent only when the switch differs from the stored watermark flag.
                boolean originValue = group.watermark == 1;
                if (originValue != isChecked) {
                    GroupLogic.getInstance().setInviteVerify(group.gid, isChecked);
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int type) {
        // Only fling type 4 closes the page, and all other types are ignored.
        if (type == 4) {
            finish();
        }
    }

    public void buttonGroupQuit(View v) {
        // A missing group and an owner both get group_info_null. Only a non-owner reaches the
        // confirmation dialog.
        if (group != null && AccountUtil.getInstance().getImid() != group.ownerId) {
            LogUtil.i(TAG, "buttonGroupQuit退出群");
            groupQuitDialog();
        } else {
            CommonUtils.showToast(R.string.group_info_null);
        }
    }

    void groupQuitDialog() {
        // Only the left action quits the group. The right action does nothing but return.
        DialogLogic.getInstance().showQuitGroupDialog(new DialogLogic.DialogCallback() {

            @Override
            public boolean rightLogic() {
                return true;
            }

            @Override
            public boolean leftLogic() {
                GroupQuitLogic.getInstance().quitGroup(group.gid);
                return true;
            }
        });
    }

    @Override
    public void onVerification(String value, int type) {
        // The code typed into the verification dialog is sent as the quit reason for this gid.
        // type is not used.
        GroupQuitLogic.getInstance().quitGroupWithReason(group.gid, value);
    }

    void share() {
        if (group == null) {
            return;
        }
        ShareInfo info = new ShareInfo();
        info.setPlatform("android");
        String name = group.getDisplayName();
        // A null or empty display name falls back to the vcard string as the title.
        if (name == null || name.length() == 0) {
            name = getString(R.string.vcard);
        }
        info.setTitle(name);
        info.setSummary("" + group.gid);
        String[] headInfo = group.getHeadInfo();
        // getHeadInfo is read as key in element 0 and URL in element 1.
        if (headInfo != null) {
            info.setHeadKey(headInfo[0]);
            info.setHeadUrl(headInfo[1]);
        }
        info.setLink("www.baidu.com");
        info.setContentType(ContentType.VCARDGROUP);
        // param is left unset for gid -1. The result of the share comes back through
        // shareSuccessHandler.
        if (group.gid != -1) {
            info.param = "" + group.gid;
        }
        info.fromPage = isFrom;
        ShareLogic.getInstance().shareToTargets(this, info, shareSuccessHandler, null, false);
    }
    private final Handler shareSuccessHandler = new ShareSuccessHandler(this);

    private static class ShareSuccessHandler extends Handler {
        /**
         * A weak reference, so a share result that arrives after the activity is gone is dropped.
         */
        private final WeakReference<GroupInfo> infoRef;
        ShareSuccessHandler(GroupInfo activity) {
            this.infoRef = new WeakReference<GroupInfo>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GroupInfo activity = infoRef.get();
            if (activity != null) {
                activity.handleShareSuccessMessage(msg);
            }
        }
    }

    void handleShareSuccessMessage(Message msg) {
        // Only what == 200 shows the success toast. Other results are ignored.
        if (msg.what == 200) {
            Toast.makeText(this,
                    getString(R.string.sendok),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 确认删除吗
     */
    void deleteConvForSure() {
        final Resources resources = context.getResources();
        Dialog dialog = DialogLogic.getInstance().showFourFieldDialog(context,
                resources.getString(R.string.title_dialog_title),
                resources.getString(R.string.conv_delete_dialog_hint),
                resources.getString(R.string.cancel),
                resources.getString(R.string.ok),
                new DialogLogic.DialogCallback() {

                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        // Confirming shows a progress dialog and deletes the conversation of chat
                        // type 2 for this gid. Cancelling only closes the dialog.
                        ProgressDialogUtil.showProgressDialog(context, resources.getString(R.string.deleteing));
                        ConversationLogic.getInstance().deleteConversation(2, group.gid);
                        return true;
                    }
                });
        // The dialog is shown only when one was built, and a touch outside does not dismiss it.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * 应用中心 轻应用 应用详情变化事件
     *
     * @param appDetailChangeEvent
     */
    @Subscribe
    public void onAppDetailChangeEvent(AppDetailChangeEvent appDetailChangeEvent) {
        // Reloads the app list from the local store, with no network fetch.
        initGroupApps();
    }

    private static class GroupInfoHandler extends Handler {
        final WeakReference<GroupInfo> infoRef;

        GroupInfoHandler(GroupInfo info) {
            this.infoRef = new WeakReference<GroupInfo>(info);
        }

        @Override
        public void handleMessage(Message m) {
            // The instance may already have been collected, in which case the message is dropped.
            GroupInfo fragment = infoRef.get();
            if (fragment != null) {
                fragment.handleMessage(m);
            }
        }
    }

    /**
     * 设置switch更新后的样式
     *
     */
    static class SchemeSwitchHelper implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        /**
         * Binds the notification-scheme switch, its detail row and its texts from the activity
         * layout. It keeps the last positive scheme so it can restore the switch when a change is
         * refused.
         */
        private final Activity activity;
        private final RelativeLayout schemeLayout;
        private final TextView schemeValueText;
        private final Switch aSwitch;
        private final ImageView schemeIcon;
        private final TextView schemeTitle;

        /**
         * 用户触摸开关时为true，仅此时回调监听
         */
        boolean userTouched = false;
        /**
         * May be null when the id is not found, and show checks for that before scrolling.
         */
        final ScrollView scrollView;
        /**
         * The last positive scheme passed to setScheme. onCheckedChanged uses it to restore the
         * switch when offline.
         */
        private int scheme;
        private SchemeChangeListener schemeListener;
        private final Animation fadeInAnimation;
        private final Animation fadeOutAnimation;

        SchemeSwitchHelper(Activity activity, int scrollViewId) {
            this.activity = activity;
            schemeLayout = (RelativeLayout) activity.findViewById(R.id.group_scheme_layout);
            aSwitch = (Switch) activity.findViewById(R.id.switch_no_disturb);
            fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
            aSwitch.setOnCheckedChangeListener(this);
            // Returning false lets the touch continue to the switch so it still toggles. The flag
            // only marks the next check change as user-made.
            aSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    userTouched = true;
                    return false;
                }
            });
            schemeIcon = (ImageView) activity.findViewById(R.id.group_scheme_icon);
            schemeTitle = (TextView) activity.findViewById(R.id.group_scheme_title);
            schemeLayout.setOnClickListener(this);
            scrollView = (ScrollView) activity.findViewById(scrollViewId);
            schemeValueText = (TextView) activity.findViewById(R.id.group_scheme_value);
        }

        /**
         * set group scheme
         *
         * @param scheme
         */
        void setScheme(int scheme) {
            // A value of 0 or below hides the row and keeps the stored scheme. 1 unchecks and
            // hides. Every other value checks and shows, so an unlisted value such as 6 shows the
            // row with the enable text.
            if (scheme <= 0) {
                show(false);
            } else {
                this.scheme = scheme;
                if (scheme == 1) {
                    aSwitch.setCheckedFast(false);
                    show(false);
                } else {
                    aSwitch.setCheckedFast(true);
                    show(true);
                }
                switch (scheme) {
                    case 1: // GROUP_SCHEME_ENABLE
                        schemeValueText.setText(R.string.msg_scheme_enable_tip);
                        break;
                    case 2:
                    case 4://GROUP_SCHEME_SHOW_NUMBER
                        schemeValueText.setText(R.string.msg_scheme_shownum_tip);
                        break;
                    case 3: // GROUP_SCHEME_DISABLE
                        schemeValueText.setText(R.string.msg_scheme_disable_tip);
                        break;
                    case 5: // GROUP_SCHEME_ASSISTANT
                        schemeValueText.setText(R.string.msg_scheme_assistant_tip);
                        break;
                    default:
                        schemeValueText.setText(R.string.msg_scheme_enable_tip);
                        break;
                }
            }
        }

        void setSchemeListener(SchemeChangeListener schemeListener) {
            this.schemeListener = schemeListener;
        }

        private void show(boolean show) {
            // The row is animated and then made visible or gone. The scroll to the bottom is
            // posted to run after layout, and only for a change made by touch.
            if (show) {
                schemeLayout.startAnimation(fadeInAnimation);
                schemeLayout.setVisibility(View.VISIBLE);
                if (scrollView != null) {
                    if (userTouched) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
            } else {
                schemeLayout.startAnimation(fadeOutAnimation);
                schemeLayout.setVisibility(View.GONE);
            }
            // Cleared after every show, so a later setScheme call made from code neither scrolls
            // nor counts as a user change.
            userTouched = false;
        }

        @Override
        public void onClick(View v) {
            // A tap on the row always reports needPromt true and isChecked true, whatever the
            // switch state.
            if (v.equals(schemeLayout)) {
                if (schemeListener != null) {
                    schemeListener.onSchemeChanged(aSwitch, true, true);
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // With no network, a touched switch is put back to checked for any stored scheme
            // except 1 and nothing is reported. For example, with scheme 1, flipping it on offline
            // turns it off again.
            if (userTouched && !NetworkUtil.isNetworkAvailable()) {
                aSwitch.setCheckedFast(scheme != 1);
                userTouched = false;
                return;
            }
            // The pause and resume stop switch changes made inside the callback from re-entering.
            // Changes made from code, when userTouched is false, are not reported.
            aSwitch.pauseListener();
            if (schemeListener != null && userTouched) {
                schemeListener.onSchemeChanged(aSwitch, false, isChecked);
            }
            aSwitch.resumeListener();
        }
    }

    interface SchemeChangeListener {
        /**
         * isTouchOnUI (needPromt in the implementation) is true for a row tap and false for a
         * switch toggle. isChecked is the switch state for a toggle.
         */
        void onSchemeChanged(Switch aSwitch, boolean isTouchOnUI, boolean isChecked);
    }

    /**
     * Starts as an empty Group so early reads do not fail. loadData, 4113 and 65536 replace it.
     */
    Group group = new Group();
    /**
     * Assigned in initShow and handed to the verification dialog in the 18 handler.
     */
    private VerificationListener listener;
    /**
     * The last scheme dialog shown, kept so it can be dismissed before a new one opens or after a
     * choice is made.
     */
    Dialog mSchmeDialog;
    Switch quitQuietSwitch;

    void prepareGroupApps(ConcurrentHashMap<Integer, GroupApp> groupAppItems) {
        LogUtil.I(TAG, "initGroupApps:: groupAppItems->" + groupAppItems);

        // A null or empty map hides both the section and the list.
        if (groupAppItems != null && groupAppItems.size() != 0) {
            groupAppLayout.setVisibility(View.VISIBLE);
            groupAppsRecyclerView.setVisibility(View.VISIBLE);

            // A new layout manager and adapter are built on every call and replace the previous
            // ones.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            groupAppsRecyclerView.setLayoutManager(linearLayoutManager);
            groupAppsRecyclerView.setHasFixedSize(true);

            List<GroupApp> sortGroupAppItems = new ArrayList<>();
            for (GroupApp groupAppItem : groupAppItems.values()) {
                // Apps with a null or empty frame URL are skipped, and only those with
                // default_entry 1 are kept. The list keeps ConcurrentHashMap iteration order,
                // which the map does not define.
                if (groupAppItem.getGroup_frame_url() == null || groupAppItem.getGroup_frame_url().length() <= 0) {
                    continue;
                }
                if (groupAppItem.getDefault_entry() == 1) {
                    sortGroupAppItems.add(groupAppItem);
                }
            }
            // When every app was filtered out, the section is hidden just as it is for an empty
            // map.
            if (sortGroupAppItems.size() > 0) {
                GroupAppAdapter groupAppAdapter = new GroupAppAdapter(this, sortGroupAppItems);
                groupAppsRecyclerView.setAdapter(groupAppAdapter);
            } else {
                groupAppLayout.setVisibility(View.GONE);
                groupAppsRecyclerView.setVisibility(View.GONE);
            }

        } else {
            groupAppLayout.setVisibility(View.GONE);
            groupAppsRecyclerView.setVisibility(View.GONE);
        }
    }
}
