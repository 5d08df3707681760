/*
 * Shows one contact's profile card and the actions on it: chat, call, add, follow, share, report,
 * delete, export, and copying or opening each field. initParam reads the contact id from the
 * intent and starts a DataLoader task. DataLoader calls loadData and then loadFinish with the same
 * task id. loadFinish calls showFriendInfo, which sorts the cached Friend into one of four
 * character states and sets rows, buttons, the status icon and listeners from that state.
 * UiEventHandler messages, the bus GetEmployeeEvent and the add-friend callback all run the same
 * load again. The fields friend, isEmployee, followCache and the two medal lists are shared by all
 * these paths.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.listener.FinishListener;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.logic.FriendInfoLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.menu.VcardMenuBuilder;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PromptView;
import com.baidu.hi.widget.RoundImageView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 显示联系人资料
 */
public class FriendData extends BaseActivity implements DataLoadListener {
    /**
     * getCharacterStatus returns one of these codes, and initUIMode, isFriendOrEmployee and
     * initListener switch on them; no code here uses the value 2.
     */
    private final static int CHARACTERSTATUS_NO_DB = 0;
    private final static int CHARACTERSTATUS_FRIEND = 1;
    private final static int CHARACTERSTATUS_CORP_STRANGER = 3;
    private final static int CHARACTERSTATUS_NORMAL_STRANGER = 4;

    /**
     * Intent extra key for the contact id; initParam reads it as a long and falls back to 0 when
     * it is absent.
     */
    public static final String IMID_TAG = "im_id";
    /**
     * Intent extra key for the page that opened this screen; a value equal to GLOBAL_SERACH fires
     * a stat report, and the value is also copied into ShareInfo.fromPage when sharing.
     */
    public static final String FROM_TAG = "FriendData_from";
    private static final String GLOBAL_SERACH = "global_search";
    // 详情类型标识
    public static final String INFO_TYPE_KEY = "info_type";
    /**
     * Request code for DeleteFriend; when that screen returns RESULT_OK, onActivityResult closes
     * this one too.
     */
    private static final int REQUEST_DELETE = 101;
    private static final String TAG = "FriendData";

    public static final int FRIEND_INFO = 1;
    /**
     * DataLoader task ids, passed back into loadData and loadFinish. Task 200 fetches the friend
     * and asks the server for missing data, then re-renders the whole card; task 201 only re-reads
     * the friend locally and refreshes the nickname.
     */
    private static final int LOAD_FRIEND_WITH_CONTACT_QUERY = 200;
    private static final int LOAD_FRIEND_FROM_LOACL = 201;

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished
     * activity in memory; once it has been collected, incoming messages are dropped.
     */
    private static class UiEventHandler extends Handler {
        final WeakReference<FriendData> dataRef;

        UiEventHandler(final FriendData friendData) {
            dataRef = new WeakReference<>(friendData);
        }

        @Override
        public void handleMessage(final Message msg) {
            final FriendData friendData = dataRef.get();
            if (friendData != null) {
                friendData.doUIEventHandler(msg);
            }
        }
    }

    /**
     * Set to this activity in onCreate; listeners and dialogs use it as their Context.
     */
    Context context;
    private NaviBar naviBar;// 标题栏
    private RoundImageView headerImageView;
    private LinearLayout chatButton;
    ImageView friendNickNameEditImageView;
    private ImageView friendFollowImageView;
    private TextView friendNickNameTextView;
    private ImageView chatTitleStatus; // 标题栏状态
    private TextView friendNameTextView;
    private TextView friendSignTextView;
    private TextView friendGenderTextView;
    private ImageView friendSexImg;
    private TextView friendPhoneTextView;
    private TextView friendEmailTextView;
    private TextView friendSeatTextView;
    private LinearLayout addContactButton;
    private LinearLayout callButton;
    private View friendNameView;
    private View friendNameViewIn;
    private View friendSignView;
    private View friendSignViewIn;
    private View friendPhoneView;
    private View friendPhoneViewLay;
    private View friendEmailView;
    private View friendEmailViewLay;
    private View friendSeatView;
    private View friendSeatViewIn;
    private LinearLayout friendDeptView;
    private LinearLayout friendUnkownView;

    private View duYearContainer;

    private LinearLayout duMedalsContainer;
    /**
     * Medals shown now. onGetEmployeeEvent compares this list, as JSON, against incoming data, and
     * each medal tap sends it to MedalsData.
     */
    List<MedalsEntity> medalsEntityList;
    private String from = "";
    private final FriendInfoLogic logic = FriendInfoLogic.getInstance();
    /**
     * Stays 0 until initParam reads the intent extra; every lookup, request and follow call uses
     * this id.
     */
    long imid = 0;// imid
    /**
     * Name passed in the intent; only showNoDbBaseInfo uses it, for the card of a contact without
     * stored data.
     */
    private String name = "";
    /**
     * Current contact, or null if it is not cached. loadData and message 16386 replace it, so
     * click handlers re-check it at click time.
     */
    Friend friend;
    /**
     * getCharacterStatus only ever sets this to true, when the contact's corp is the current corp;
     * no code here sets it back to false.
     */
    boolean isEmployee = false;

    /**
     * Ids whose follow change was started from this screen. Message 10496 shows a result toast
     * only when it can remove the id from this set, so changes made elsewhere refresh the star
     * without any toast.
     */
    final Set<Long> followCache = new HashSet<>();
    private PromptView followPrompt;
    /**
     * Medals parsed from a newer GetEmployeeEvent; while this is non-null, showEntryMedals uses it
     * instead of the contact's stored medals.
     */
    private List<MedalsEntity> newMedals = null;
    private final UiEventHandler handler = new UiEventHandler(this);

    /**
     * initListener sets these two flags; the navigation-bar menu reads them when it is opened.
     */
    boolean isStranger = false;
    boolean isFriend = false;

    /**
     * Given to ShareLogic as its callback; only a message with what 200 is acted on.
     */
    private final Handler shareSuccessHandler = new ShareSuccessHandler(this);

    /**
     * Runs for each task id given to DataLoader and fills friend; loadFinish then renders the
     * result.
     */
    @Override
    public void loadData(final int taskId) {
        switch (taskId) {
            case LOAD_FRIEND_WITH_CONTACT_QUERY:
                // On a cache miss a request is sent and friend stays null for this pass, so
                // initUIMode changes nothing until a later reload.
                friend = ContactManager.getInstance().getFriend(imid);
                if (friend == null) {
                    ContactManager.getInstance().requestFriend(imid);
                }
                if (friend != null) {
                    // A version of 0 for the second or third info tier triggers a by-id request
                    // for that tier.
                    if (friend.getSecondInfoVersion() == 0) {
                        ContactLogic.getInstance().requestSecondFriendById(imid);
                    }
                    if (friend.getThirdInfoVersion() == 0) {
                        ContactLogic.getInstance().requestThirdFriendById(imid);
                    }
                    // Reads the cache again after the requests, so friend holds whatever the cache
                    // has now.
                    friend = ContactManager.getInstance().getFriend(imid);
                }
                break;
            case LOAD_FRIEND_FROM_LOACL:
                friend = logic.getFriendById(imid);
                break;

            default:
                break;
        }

        // A member of the current corp with no departments yet gets an employee query, whether
        // friend came from task 200 or task 201.
        if (friend!=null && CorpLogic.getInstance().isCurrentCorp(friend.getCorpId())){
            if (friend.getDepartments()==null || friend.getDepartments().size()==0){
                EmployeeLogic.getInstance().queryEmployeeWithin(imid,0l);
            }
        }

    }

    /**
     * Task 200 re-renders the whole card. Task 201 only updates the nickname text, and leaves it
     * unchanged when friend is null.
     */
    @Override
    public void loadFinish(final int taskId) {
        switch (taskId) {
            case LOAD_FRIEND_WITH_CONTACT_QUERY:
                showFriendInfo();
                break;
            case LOAD_FRIEND_FROM_LOACL:
                if (null != friend) {
                    friendNickNameTextView.setText(friend.getDisplayName());
                }
                break;
            default:
                break;
        }
    }

    /**
     * handle UI event
     *
     * @param msg message
     */
    void doUIEventHandler(final Message msg) {
        // Dispatches the codes delivered through UiEventHandler. Codes 100, 4101, 4372, 4377 and
        // 12307 reload unconditionally, code 12306 reloads only for this contact, and code 4102
        // shows an error toast.
        switch (msg.what) {
            case 100:
                initFriend();
                break;
            case 4101:
            case 4372:
            case 4377:
                initFriend();
                break;
            case 4102:
                CommonUtils.showToast(R.string.personal_data_contact_error);
                break;
            case 4374:
            case 4375:
            case 36886:
            case 69636:
                // These codes run the same full load as initFriend, which ends in showFriendInfo.
                DataLoader.getInstance().loadWithCallback(this, LOAD_FRIEND_WITH_CONTACT_QUERY, this);
                break;
            case 10496:
                // msg.obj must be a boxed Long for this cast to work. A value of 0 is accepted as
                // well as this contact's own id.
                final long changeUserId = (long)msg.obj;
                if (changeUserId == 0 || changeUserId == imid) {
                    // remove returns true only for a change this screen started, and it also
                    // clears the entry, so a repeated message gives no second toast.
                    if (followCache.remove(changeUserId)) {
                        // arg1 carries the result: -2 shows the follow-limit toast, any other
                        // negative value shows failure, and 0 or more shows success.
                        if (msg.arg1 == -2) {
                            CommonUtils.showToast(R.string.follow_upper_limit);
                        } else if (msg.arg1 < 0) {
                            CommonUtils.showToast(R.string.follow_setting_toast_failure);
                        } else {
                            CommonUtils.showToast(R.string.follow_setting_toast_success);

                            if (FollowLogic.getInstance().isFollowingPerson(changeUserId)) {
                                final String text = getString(R.string.follow_set_prompt);
                                final SpannableStringBuilder tipText = new SpannableStringBuilder(text);
                                // Colours everything after the first comma. For a 10-character
                                // text with the comma at index 4, the span covers 5 to 10. If the
                                // comma is missing or is the last character, no span is added.
                                final int index = text.indexOf(",");
                                if (index >= 0 && index < text.length() - 1) {
                                    final ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                                            ContextCompat.getColor(this, R.color.s_3));
                                    tipText.setSpan(colorSpan, index + 1, text.length(),
                                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                }
                                // The prompt is shown only when the person is now followed. It
                                // points at the star, closes itself after 6000 ms, and a tap opens
                                // FollowSettingActivity for this id. It is kept in a field so
                                // onDestroy can release it.
                                followPrompt = new PromptView(this).setMessage(tipText)
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v) {
                                                final Intent intent = new Intent(FriendData.this,
                                                        FollowSettingActivity.class);
                                                intent.putExtra("KEY_USER_ID", imid);
                                                startActivity(intent);
                                            }
                                        }).dismissAfter(6000L);
                                followPrompt.showAt(friendFollowImageView, Gravity.TOP | Gravity.END, 10, 0);
                            }
                        }
                    }
                    // The star is refreshed for every message about this contact or id 0,
                    // including changes not started here.
                    showFollow4Friends(isFriendOrEmployee());
                }
                break;
            case 12306:
                //联系人数据改变点
                final long friendId = UIEvent.getInstance().getFriendId(msg);
                if (this.imid == friendId) {
                    initFriend();
                }
                break;
            case 12307:
                initFriend();
                break;
            case 16386:
                // Replaces friend with a fresh copy from ContactManager and requests missing info
                // tiers, but does not re-render the card itself.
                friend = ContactManager.getInstance().reloadFriend(this.imid);
                if (friend != null) {
                    if (friend.getSecondInfoVersion() == 0) {
                        ContactLogic.getInstance().requestSecondFriendById(imid);
                    }
                    if (friend.getThirdInfoVersion() == 0) {
                        ContactLogic.getInstance().requestThirdFriendById(imid);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Same full load as task 200, so it ends in showFriendInfo.
     */
    private void initFriend() {
        DataLoader.getInstance().loadWithCallback(this, LOAD_FRIEND_WITH_CONTACT_QUERY, this);
    }

    /**
     * Registers on the application bus, which onGetEmployeeEvent needs; onDestroy removes the
     * registration.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // context is set before super.onCreate runs.
        context = this;
        super.onCreate(savedInstanceState);
        HiApplication.getInstance().registerBus(this);
        // 员工卡片信息是否过时？
        EmployeeLogic.getInstance().queryEmployee(imid);
    }


    /**
     * Reverses onCreate: leaves the bus, releases any follow prompt, and closes a popup menu that
     * may still be open.
     */
    @Override
    protected void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        if (followPrompt != null) {
            followPrompt.release();
        }
        super.onDestroy();
        PopupManager.getInstance().dismiss();
    }

    /**
     * Only handles an employee event for this contact while the current corp is authed; every
     * other event is ignored.
     */
    @Subscribe
    public void onGetEmployeeEvent(final GetEmployeeEvent event) {
        if (event == null) {
            return;
        }
        if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
            return;
        }

        if (event.getEmployee() == null) {
            return;
        }

        if (event.getEmployee().getUid() != imid) {
            return;
        }

        //勋章有更新时解析新的勋章列表
        if(event.getEmployee().getMedals()!=null&&event.getEmployee().getMedals().length()>0 && this.medalsEntityList!=null&& !JSON.toJSONString(medalsEntityList).equals(event.getEmployee().getMedals())&&(event.getEmployee().getUid() == this.imid)){
                newMedals = JSON.parseArray(event.getEmployee().getMedals(), MedalsEntity.class);
        }
        // Reloads after every event that passes the guards, whether or not the medals changed.
        DataLoader.getInstance().loadWithCallback(this, LOAD_FRIEND_WITH_CONTACT_QUERY,this);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * A blank text shows as "--". Other text is set only when it differs from what the view
     * already shows; for example, "abc" over "abc" makes no setText call.
     */
    private void setTextView(final TextView v, final String text) {
        if(v != null) {
            if (StringUtil.isNull(text)) {
                v.setText("--");
            } else {
                String oriText = v.getText() == null ? "" : v.getText().toString();
                if (!oriText.equals(text)) {
                    v.setText(text);
                }
            }
        }
    }

    /**
     * initUIMode fills the rows for the current state, showFriendIsOnline sets the title icon, and
     * initListener rebinds every handler for the current friend. initListener works out the state
     * a second time.
     */
    private void showFriendInfo() {
        final int characterStat = getCharacterStatus();
        initUIMode(characterStat);
        showFriendIsOnline();
        initListener(this);
    }

    /**
     * Maps friend to a state code: null is NO_DB, friendType 1 is FRIEND, anything else is
     * CORP_STRANGER or NORMAL_STRANGER depending on the corp. It also sets isEmployee when the
     * corp matches.
     */
    private int getCharacterStatus() {
        int characterStatus;
        if (friend == null) {
            characterStatus = CHARACTERSTATUS_NO_DB; //没有实名信息的好友
        } else if (friend.friendType == 1) { //好友
            if (CorpLogic.getInstance().isCurrentCorp(friend.getCorpId())) {//看是否在企业里面，
                isEmployee = true;
            }
            characterStatus = CHARACTERSTATUS_FRIEND; //好友
        } else { //非好友
            if (CorpLogic.getInstance().isCurrentCorp(friend.getCorpId())) {
                isEmployee = true;
                characterStatus = CHARACTERSTATUS_CORP_STRANGER; //企业陌生人
            } else {
                characterStatus = CHARACTERSTATUS_NORMAL_STRANGER; //陌生人
            }
        }
        return characterStatus;

    }

    /**
     * Returns at once when friend is null, so the NO_DB branch below is reached only when the
     * caller passes that code for a non-null friend.
     */
    private void initUIMode(final int characterStatus) {
        if (friend == null) {
            return;
        }
        switch (characterStatus) {
            case CHARACTERSTATUS_NO_DB: //没有实名信息的好友
                addContactButton.setVisibility(View.VISIBLE);
                addContactButton.setClickable(true);
                showCallAndChatButton(false);
                showNoDbBaseInfo();
                naviBar.setForwardVisibility(View.GONE);
                showFollow4Friends(false);
                break;
            // Friends get chat and call, the navigation-bar menu, and a star whose visibility
            // depends on follow state.
            case CHARACTERSTATUS_FRIEND: //好友
                addContactButton.setVisibility(View.GONE);
                showCallAndChatButton(true);
                naviBar.setForwardVisibility(View.VISIBLE);
                showBaseInfo();
                showCorpInfo();
                showFollow4Friends(true);
                break;
            // Corp strangers can be added, chatted with and called, but their nickname cannot be
            // edited.
            case CHARACTERSTATUS_CORP_STRANGER: //企业陌生人
                addContactButton.setVisibility(View.VISIBLE);
                addContactButton.setClickable(true);
                showCallAndChatButton(true);
                friendNickNameEditImageView.setVisibility(View.GONE);
                showBaseInfo();
                showCorpInfo();
                showFollow4Friends(true);
                break;
            // Normal strangers can be added but not chatted with or called, and the star shows
            // only if already followed. The menu button is made visible only when friendType is 0.
            case CHARACTERSTATUS_NORMAL_STRANGER: //陌生人
            default:
                addContactButton.setVisibility(View.VISIBLE);
                addContactButton.setClickable(true);
                showCallAndChatButton(false);
                friendNickNameEditImageView.setVisibility(View.GONE);
                if (friend.friendType == 0) {
                    naviBar.setForwardVisibility(View.VISIBLE);
                }
                showBaseInfo();
                showCorpInfo();
                showFollow4Friends(false);
                break;
        }
    }

    /**
     * When the person is already followed, the filled star shows whatever the argument is.
     * Otherwise the grey star shows only when showFavorite is true, and the view is hidden when it
     * is false.
     */
    private void showFollow4Friends(final boolean showFavorite) {
        if (FollowLogic.getInstance().isFollowingPerson(imid)) {
            friendFollowImageView.setVisibility(View.VISIBLE);
            friendFollowImageView.setImageDrawable(FollowLogic.getInstance().getFollowStarDrawable(this));
        } else {
            if (showFavorite) {
                if (FollowLogic.getInstance().isFollowingPerson(imid)) {
                    friendFollowImageView.setImageDrawable(FollowLogic.getInstance().getFollowStarDrawable(this));
                } else {
                    friendFollowImageView.setImageDrawable(FollowLogic.getInstance().getFollowStarGreyDrawable(this));
                }
            }
            friendFollowImageView.setVisibility(showFavorite ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Picks the title-bar status icon from friend.getStatus(). When the app is offline, the
     * offline icon is used for everyone.
     */
    private void showFriendIsOnline() {
        if (friend != null) {
            if (HiApplication.isOnline()) {
                switch (friend.getStatus()) {
                    case 1:
                        // Status 1 uses the phone icon when the login type is 4 and the online
                        // icon otherwise.
                        if (friend.getLoginType() == 4) {
                            ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_phone, chatTitleStatus);
                        } else {
                            ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_online, chatTitleStatus);
                        }
                        break;
                    case 2:
                        ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_busy, chatTitleStatus);
                        break;
                    case 3:
                        ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_leave, chatTitleStatus);
                        break;
                    case 4:
                        ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_invisible, chatTitleStatus);
                        break;
                    case 5:
                        ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_offline, chatTitleStatus);
                        break;
                    case 6:
                        if(friend!=null){
                            // Status 6 uses the offline icon for a corp user while someone is
                            // logged in and a current corp exists, and the invalid icon in every
                            // other case.
                            if (friend.status == 6 && friend.isCorpUser&&AccountUtil.getInstance().getNowUser()!=null&&CorpLogic.getInstance().hasCurrentCorp()) {
                                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_offline, chatTitleStatus);
                            }else{
                                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_invalid, chatTitleStatus);
                            }
                        }else{
                            ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_invalid, chatTitleStatus);
                        }
                        break;
                    default:
                        ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_offline, chatTitleStatus);
                        break;
                }
            } else {
                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_offline, chatTitleStatus);
            }
        }
    }

    /**
     * Inflates one friend_data_item row per employee attribute and appends it to friendUnkownView.
     * The caller clears that container first, so re-renders do not stack rows. Null entries are
     * skipped.
     */
    private void matchUnkownAttrsInEmployeeInfo(final Friend contact) {
        for (EmployeeAttrEntity entity : contact.getEmployeeAttrs()) {
            if (entity == null) {
                continue;
            }
            final String attrName = entity.getName();
            // 工位 is skipped because showCorpInfo already shows it in the seat row; 度龄 is skipped
            // as well.
            if(TextUtils.equals(attrName, "工位") || TextUtils.equals(attrName, "度龄")) {
                continue;
            }
            final View friendUnkown = View.inflate(this, R.layout.friend_data_item, null);
            final View friendUnkownLay = friendUnkown.findViewById(R.id.friend_dataunkown_rlay);
            final TextView tip = (TextView) friendUnkown.findViewById(R.id.friend_data_unkown_tip);
            final TextView text = (TextView) friendUnkown.findViewById(R.id.friend_data_unkown_text);
            tip.setText(attrName);
            // getTp() selects how the value is shown and what a tap does: link, email, phone, or
            // plain text as the fallback.
            switch (entity.getTp()) {
                case 4://链接
                    handleUrlAttr(friendUnkownLay, text, entity.getValues());
                    break;
                case 3://邮箱
                    handleEmailAttr(friendUnkownLay, text, attrName, entity.getValue());
                    break;
                case 2://手机
                    handlePhoneAttr(friendUnkownLay, tip, text, attrName, entity.getValues());
                    break;
                default://普通文本
                    handleTextOrDefaultAttr(friendUnkownLay, text, attrName, entity.getValue());
                    break;
            }

            friendUnkownView.addView(friendUnkown);
        }
    }

    /**
     * Shows the address. For a non-empty value, a tap opens the email menu, whose first entry
     * starts a mail intent, and a long press offers to copy. An empty value leaves the row without
     * listeners.
     */
    private void handleEmailAttr(final View friendUnkownLay, final TextView text, final String attrName, final String value) {
        text.setText(value);
        if (!TextUtils.isEmpty(value)) {
            friendUnkownLay.setOnClickListener(view -> DialogLogic.getInstance().showListDialog(FriendData.this, value, getResources().getStringArray(R.array.friend_email_menu_strs), (arg0, view12, index, arg3) -> {
                if (value.length() > 0) {
                    switch (index) {
                        case 0:
                            // A missing mail app and any other failure both end in the same toast,
                            // so the screen keeps running.
                            try {
                                SystemIntentUtil.sendMailTo(context, value);
                            } catch (final ActivityNotFoundException e) {
                                LogUtil.e(TAG, "No Activity found to handle Intent for mailto.");
                                CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
                            } catch (final Exception e) {
                                LogUtil.e(TAG, "Send mail intent exceptions.");
                                CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }));
            friendUnkownLay.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(final View arg0) {
                    showCopyDialog(FriendData.this, attrName, value);
                    return false;
                }
            });
        }
    }

    /**
     * Joins the parts, putting " - " before each non-blank next part. ["010","1234",""] gives "010
     * - 1234", and removing the separators gives the number "0101234". A null array leaves the
     * row's text and listeners unset.
     */
    private void handlePhoneAttr(final View friendUnkownLay, final TextView tip, final TextView text, final String attrName, final String[] values) {
        final StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                sb.append(values[i])
                        .append(i != values.length - 1 && StringUtil.hasNonBlankText(values[i + 1]) ? " - " : "");
            }
            // The attribute name 座机 is shown with the landline_phone_tip2 label, and the copy
            // dialog uses the same label.
            final String attName = TextUtils.equals(attrName, "座机") ? getString(R.string.landline_phone_tip2) : attrName;
            tip.setText(attName);
            text.setText(sb.toString());
            text.setTextColor(getResources().getColor(R.color.c_11));
            final String phoneNumber = sb.toString().replaceAll(" - ", "");

            // A tap opens the call-only phone dialog, and only while friend is non-null; a long
            // press copies the joined number without separators.
            friendUnkownLay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View arg0) {
                    if (friend != null) {
                        showPhoneDialog(FriendData.this, phoneNumber, friend.getDisplayName(), friend.getJobTitle(),
                                friend.getEmail(), friend.getPhone(), phoneNumber);
                    }
                }
            });
            friendUnkownLay.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(final View arg0) {
                    showCopyDialog(FriendData.this, attName, phoneNumber);
                    return false;
                }
            });
        }
    }

    /**
     * Needs at least two values: [0] is the label and [1] is the link. A blank link falls back to
     * the default portal address, and a blank label shows the link itself. With fewer than two
     * values the row keeps empty text and gets no listener.
     */
    private void handleUrlAttr(View friendUnkownLay, final TextView text, final String[] values) {
        String url = "";
        if (values != null && values.length > 1) {
            url = StringUtil.hasNonBlankText(values[1]) ? values[1] : "http://www.portal.example";
            text.setText(StringUtil.hasNonBlankText(values[0]) ? values[0] : url);
            text.setTextColor(getResources().getColor(R.color.c_11));
            // Copied into an effectively final local so the anonymous listener can capture it.
            String finalUrl = url;
            friendUnkownLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                    showUrlDialog(context, finalUrl, finalUrl);
                }
            });
        }
    }

    /**
     * Plain text rows only get a long-press copy, and it does nothing when the value is empty.
     */
    private void handleTextOrDefaultAttr(final View friendUnkownLay, final TextView text, final String attrName, final String value) {
        text.setText(value);
        friendUnkownLay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View arg0) {
                if (!TextUtils.isEmpty(value)) {
                    showCopyDialog(FriendData.this, attrName, value);
                }
                return false;
            }
        });
    }

    private void showEntryPeriod(final Friend contact) {
        // Hides the row first, so a value from an earlier render disappears when the new data has
        // no period.
        duYearContainer.setVisibility(View.GONE);
        if (contact.getEmployeeAttrs() == null || contact.getEmployeeAttrs().size() <= 0) {
            return;
        }
        // Works out the period from the attributes and the server's time. An empty result leaves
        // the row hidden. The text goes into friendGenderTextView, which initView binds to
        // friend_data_du_year_text.
        final String periodStr = ContactManager.getEntryPeriod(contact.getEmployeeAttrs(), this, ServerTimeLogic.getInstance().getServerTime());
        if (!TextUtils.isEmpty(periodStr)) {
            setTextView(friendGenderTextView, periodStr);
            duYearContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears and hides the medal row before rebuilding it. newMedals, when present, takes the
     * place of the contact's stored medals, and the chosen list is kept in medalsEntityList for
     * comparison and for taps.
     */
    private void showEntryMedals(final Friend contact) {
        duMedalsContainer.removeAllViews();
        duMedalsContainer.setVisibility(View.GONE);
        if(newMedals == null){
            this.medalsEntityList = contact.getMedals();
        }else{
            this.medalsEntityList = newMedals;
        }

        if (medalsEntityList != null&& medalsEntityList.size() > 0) {
            final List<String> urls = ContactManager.getMedalIconUrls(medalsEntityList);
            // Adds one ImageView per icon URL, in list order, with its image loaded asynchronously
            // through ImageLoaderManager.
            for (int i = 0; i < urls.size(); i++) {
                final ImageView medalView = new ImageView(context);
                medalView.setPadding(0, 10, 30, 10);
                duMedalsContainer.addView(medalView);
                // Copies the loop index into a final local so each listener opens MedalsData on
                // its own medal.
                final int position = i;
                medalView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final String jsonString = JSON.toJSONString(medalsEntityList);
                        final Intent intent = new Intent(FriendData.this, MedalsData.class);
                        intent.putExtra("medals", jsonString);
                        intent.putExtra("medals_current_item", position);
                        final Bundle bundle = new Bundle();
                        // A screenshot of this screen goes along as bytes next to the medal JSON
                        // and the selected index.
                        bundle.putByteArray("bitmap", ImageUtils.getScreenshotBytes(FriendData.this));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                ImageLoaderManager.getInstance().displayPlain(urls.get(i), medalView);
            }
            duMedalsContainer.setVisibility(View.VISIBLE);
        }
    }

    private int showGender(final int gender) {
        final int genderStrId;
        switch (gender) {
            case 1:
                genderStrId = R.string.personal_data_man;
                break;
            case 2:
                genderStrId = R.string.personal_data_woman;
                break;
            default:
                genderStrId = R.string.personal_data_none;
                break;
        }

        return genderStrId;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DataLoader.getInstance().loadWithCallback(this, LOAD_FRIEND_FROM_LOACL, this);
        switch (requestCode) {
            case REQUEST_DELETE:
                // A successful delete closes this card, since the contact is no longer a friend.
                if (resultCode == Activity.RESULT_OK) {
                    naviBar.setForwardVisibility(View.GONE);
                    finish();
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.friend_data;
    }

    @Override
    protected void initView(final Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        headerImageView = (RoundImageView) findViewById(R.id.friend_data_head_img);
        chatButton = (LinearLayout) findViewById(R.id.chat_btn);
        friendNickNameEditImageView = (ImageView) findViewById(R.id.friend_data_head_info_edit); // 编辑
        // 备注
        friendFollowImageView = (ImageView) findViewById(R.id.friend_data_head_follow);

        friendNickNameTextView = (TextView) findViewById(R.id.friend_data_nickname);
        chatTitleStatus = (ImageView) findViewById(R.id.chat_title_status);
        friendNameTextView = (TextView) findViewById(R.id.friend_data_name_text);
        friendSignTextView = (TextView) findViewById(R.id.friend_data_sign_text);
        // This field is bound to the du_year text view; showEntryPeriod writes the entry period
        // into it.
        friendGenderTextView = (TextView) findViewById(R.id.friend_data_du_year_text);
        friendSexImg = (ImageView) findViewById(R.id.friend_data_sex_img);
        friendPhoneTextView = (TextView) findViewById(R.id.friend_data_phone_text);
        friendEmailTextView = (TextView) findViewById(R.id.friend_data_email_text);
        friendSeatTextView = (TextView) findViewById(R.id.friend_data_seat_text);
        addContactButton = (LinearLayout) findViewById(R.id.add_contact);
        callButton = (LinearLayout) findViewById(R.id.voice_btn);
        friendSignView = findViewById(R.id.friend_data_sign);
        friendSignViewIn = findViewById(R.id.friend_data_sign_in);
        friendNameView = findViewById(R.id.friend_data_name);
        friendNameViewIn = findViewById(R.id.friend_data_name_in);
        friendPhoneView = findViewById(R.id.friend_data_phone);
        friendPhoneViewLay = findViewById(R.id.friend_data_phone_lay);
        friendEmailView = findViewById(R.id.friend_data_email);
        friendEmailViewLay = findViewById(R.id.friend_data_email_lay);
        friendDeptView = (LinearLayout) findViewById(R.id.friend_data_dept);
        friendSeatView = findViewById(R.id.friend_data_seat);
        friendSeatViewIn = findViewById(R.id.friend_data_seat_in);
        duYearContainer = findViewById(R.id.du_year_container);
        duMedalsContainer = (LinearLayout) findViewById(R.id.du_medals_container);
        friendUnkownView = (LinearLayout) findViewById(R.id.friend_data_unkown);
    }

    /**
     * Reads the contact id, name and source page from the intent, then starts the first full load;
     * nothing is rendered until that load finishes.
     */
    @Override
    protected void initParam(final Context context) {
        imid = getIntent().getLongExtra(IMID_TAG, 0);
        name = getIntent().getStringExtra("name");
        from = getIntent().getStringExtra(FROM_TAG);
        if (GLOBAL_SERACH.equals(from)) {
            StatEventReportUtil.reportGlobalSearchStaffDetail();
        }
        DataLoader.getInstance().loadWithCallback(this, LOAD_FRIEND_WITH_CONTACT_QUERY, this);
    }

    /**
     * Returns the weakly held handler, whose messages reach doUIEventHandler.
     */
    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * Calls getCharacterStatus again, which can also set isEmployee, and treats friends and corp
     * strangers alike.
     */
    private boolean isFriendOrEmployee() {
        final int characterStat = getCharacterStatus();
        if (characterStat == CHARACTERSTATUS_FRIEND || characterStat == CHARACTERSTATUS_CORP_STRANGER) {
            return true;
        }

        return false;
    }

    /**
     * Runs on every full render, so the listeners always match the current friend; the phone and
     * email rows lose their listeners when the data is gone.
     */
    @Override
    protected void initListener(final Context context) {
        friendSignViewIn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                if (null != friend && !TextUtils.isEmpty(friend.personalSign)) {
                    showCopyDialog(FriendData.this, getResources().getString(R.string.sign_tip), friend.personalSign);
                }
                return false;
            }
        });
        friendNameViewIn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                if (null != friend && !TextUtils.isEmpty(friend.baiduId)) {
                    showCopyDialog(FriendData.this, getResources().getString(R.string.name_tip), friend.baiduId);
                }
                return false;
            }
        });
        headerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                final Intent intent = new Intent(FriendData.this, AvatarPreview.class);
                intent.putExtra("type", "friend");
                intent.putExtra("imid", imid);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, 0);
            }
        });
        friendFollowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addAndRemoveFollow(imid);
            }
        });

        final int characterStat = getCharacterStatus();
        // NO_DB and NORMAL_STRANGER both count as strangers; the menu reads these flags when it is
        // opened, not when it is built.
        isStranger = characterStat == CHARACTERSTATUS_NO_DB || characterStat == CHARACTERSTATUS_NORMAL_STRANGER;
        isFriend = characterStat == CHARACTERSTATUS_FRIEND;

        // With a phone number the menu also has an export item, and the phone row gets tap and
        // long-press handlers.
        if (friend != null && friend.getPhone() != null && friend.getPhone().length() > 0) {
            naviBar.setForwardListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final VcardMenuBuilder finalMenuBuuilder = new VcardMenuBuilder(context);
                    // Strangers get report, plus share only when they are employees, plus export;
                    // everyone else gets report, share and export, and friends also get delete.
                    if (isStranger) {
                        finalMenuBuuilder.addReportItem();
                        if (isEmployee) {
                            finalMenuBuuilder.addShareItem();
                        }
                        finalMenuBuuilder.addExportItem();
                    } else {
                        finalMenuBuuilder.addReportItem().addShareItem().addExportItem();
                        if (isFriend) {
                            finalMenuBuuilder.addDeleteFriendItem();
                        }
                    }
                    // tb maps each menu position to an item type; the switch handles 0 share, 3
                    // delete, 4 export to contacts and 6 report, and ignores other types.
                    final Integer[] tb = finalMenuBuuilder.getTypes();
                    PopupManager.getInstance().showMenu(R.id.friend_data_root, v, FriendData.this,
                            finalMenuBuuilder.getTitles(),
                            finalMenuBuuilder.getIconIds(),
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                                    switch (tb[position]) {
                                        case 0:
                                            share();
                                            break;
                                        case 3:
                                            if (friend != null) {
                                                // Deleting is refused with a toast while the contact
                                                // is in the current voice call.
                                                if (operateForbbidenByCall(friend)) {
                                                    CommonUtils.showToast(HiApplication.context.getString(R.string.error_send_audio_msg));
                                                } else {
                                                    final Intent intent = new Intent(FriendData.this,
                                                            DeleteFriend.class);
                                                    intent.putExtra("imId", friend.imId);
                                                    orignalStartActivityForResult(intent, REQUEST_DELETE);
                                                }
                                            }
                                            break;
                                        case 4:
                                            if (friend != null && friend.getPhone() != null
                                                    && friend.getPhone().length() > 0) {
                                                try {
                                                    CommonUtils.showContactMenu(FriendData.this,
                                                            friend.getDisplayName(), friend.getDisplayName(), friend.getJobTitle(),
                                                            friend.getEmail(), friend.getPhone(), friend.getRemark());
                                                } catch (final ActivityNotFoundException e) {
                                                    LogUtil.e(TAG, "No Activity found to handle Intent.");
                                                    CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
                                                } catch (final Exception e) {
                                                    LogUtil.e(TAG, "Send save contacts request intent exceptions.");
                                                    CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
                                                }
                                            } else {
                                                Toast.makeText(FriendData.this, R.string.phone_is_null,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        case 6:
                                            report();
                                            break;
                                    }

                                }
                            }
                    );
                }
            });


            friendPhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (friend != null) {
                        showMobileDialog(FriendData.this, friend.getPhone(), friend.getDisplayName(),
                                friend.getJobTitle(), friend.getEmail(), friend.getPhone(),
                                friend.getRemark());
                    }
                }
            });
            friendPhoneView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(final View v) {
                    if (friend != null) {
                        showCopyDialog(FriendData.this,
                                getResources().getString(R.string.phone_tip),
                                friend.getPhone());
                    }
                    // Returning true marks the long press as consumed, so the tap dialog does not
                    // also open.
                    return true;
                }
            });

        } else {
            // Without a phone number, listeners from an earlier render are removed, and the menu
            // below has no export item.
            friendPhoneView.setOnClickListener(null);
            friendPhoneView.setOnLongClickListener(null);
            naviBar.setForwardListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final VcardMenuBuilder finalMenuBuuilder = new VcardMenuBuilder(context);
                    if (isStranger) {
                        finalMenuBuuilder.addReportItem();
                        if (isEmployee) {
                            finalMenuBuuilder.addShareItem();
                        }
                    } else {
                        finalMenuBuuilder.addReportItem().addShareItem();
                        if (isFriend) {
                            finalMenuBuuilder.addDeleteFriendItem();
                        }
                    }
                    final Integer[] tb = finalMenuBuuilder.getTypes();
                    PopupManager.getInstance().showMenu(R.id.friend_data_root, v, FriendData.this,
                            finalMenuBuuilder.getTitles(),
                            finalMenuBuuilder.getIconIds(),
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                                    switch (tb[position]) {
                                        case 0:
                                            share();
                                            break;
                                        case 3:
                                            if (friend != null) {
                                                if (operateForbbidenByCall(friend)) {
                                                    CommonUtils.showToast(HiApplication.context.getString(R.string.error_send_audio_msg));
                                                } else {
                                                    final Intent intent = new Intent(FriendData.this,
                                                            DeleteFriend.class);
                                                    intent.putExtra("imId", friend.imId);
                                                    orignalStartActivityForResult(intent, REQUEST_DELETE);
                                                }
                                            }
                                            break;
                                        case 6:
                                            report();
                                            break;
                                    }

                                }
                            }
                    );
                }
            });
        }

        // The tap and long-press handlers are bound only when an email exists; otherwise old ones
        // are cleared in the else branch.
        if (friend != null && !TextUtils.isEmpty(friend.getEmail())) {
            friendEmailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (friend != null && !TextUtils.isEmpty(friend.getEmail())) {
                        DialogLogic.getInstance().showListDialog(FriendData.this, friend.getEmail(),
                                getResources().getStringArray(R.array.friend_email_menu_strs),
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final AdapterView<?> arg0, final View view,
                                                            final int index, final long arg3) {

                                        // Checks friend again when the menu item is picked, since
                                        // a reload may have changed it after the dialog opened.
                                        if (friend != null && friend.getEmail() != null && friend.getEmail().length() > 0) {
                                            switch (index) {
                                                case 0:
                                                    try {
                                                        SystemIntentUtil.sendMailTo(FriendData.this, friend.getEmail());
                                                    } catch (final ActivityNotFoundException e) {
                                                        LogUtil.e(TAG, "NoActivityFound to handle Intent for mailto.");
                                                        CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
                                                    } catch (final Exception e) {
                                                        LogUtil.e(TAG, "Send mail intent exceptions.");
                                                        CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                });
                    }
                }
            });
            friendEmailView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(final View v) {
                    if (friend != null && !TextUtils.isEmpty(friend.getEmail())) {
                        showCopyDialog(FriendData.this,
                                getResources().getString(R.string.email_tip),
                                friend.getEmail());
                    }
                    return true;
                }
            });

        } else {
            friendEmailView.setOnClickListener(null);
            friendEmailView.setOnLongClickListener(null);
        }
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Finishes every Chat in activities before opening a new one, so only the chat
                // with this contact remains.
                for (final Activity a : activities) {
                    if (a instanceof Chat) {
                        a.finish();
                    }
                }
                ActivityNavigator.startActivityWithLongExtra(FriendData.this, Chat.class, "chatUserImid", imid);
            }
        });
        friendNickNameEditImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                editName();
            }
        });
        friendNickNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The name opens the editor only while the edit icon is visible, which initUIMode
                // hides for both kinds of stranger.
                if (friendNickNameEditImageView.getVisibility() == View.VISIBLE) {
                    editName();
                }
            }
        });
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reads the contact from ContactManager again at tap time; nothing happens if it
                // is not cached.
                final Friend target = ContactManager.getInstance().getFriend(imid);
                if (null != target) {
                    if (target.isAddForbidden()) {
                        CommonUtils.showToast(R.string.not_add);
                    } else {
                        // An unknown friend first sees a confirmation dialog; only its right
                        // button sends the request, while the left button just closes it.
                        if (ContactLogic.isUnknownFriend(target.imId)) {
                            final Context ctx = FriendData.this;
                            DialogLogic.getInstance().showContextDialogIfActive(ctx, ctx.getString(R.string.add_friend),
                                    ctx.getString(R.string.add_black_friend_note),
                                    ctx.getString(R.string.add_black_friend_left_btn),
                                    ctx.getString(R.string.add_black_friend_right_btn),
                                    new DialogLogic.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            return true;
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            sendValidateMsg(target);
                                            return true;
                                        }
                                    });
                        } else {
                            sendValidateMsg(target);
                        }
                    }
                }
            }

        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // ClickThrottle limits how often a tap can start a voice call.
                if (ClickThrottle.of(FriendData.class).canClick()) {
                    DeviceLinkageLogic.getInstance().startVoiceCall(imid, context);
                }
            }
        });
    }

    /**
     * The static listener is set before navigating, so SendValidateMsg can trigger a reload here
     * when it finishes; the static field holds this activity's listener after it closes.
     */
    void sendValidateMsg(final Friend target) {
        SendValidateMsg.addFriendListener = mAddFriendListener;
        ActivityNavigator.startSendValidateMsg(FriendData.this, target.baiduId, target.imId);
    }

    /**
     * Runs the full load again, so the card shows the new relation once the add flow ends.
     */
    private final FinishListener mAddFriendListener = new FinishListener() {
        @Override
        public void onFinish() {
            DataLoader.getInstance().loadWithCallback(FriendData.this, LOAD_FRIEND_WITH_CONTACT_QUERY, FriendData.this);
        }
    };

    /**
     * Menu index 0 opens the link in HiAppActivity_ with the title and url as extras, and index 1
     * copies it and toasts. An empty Url makes every choice do nothing.
     */
    void showUrlDialog(final Context context, final String title, final String Url) {
        DialogLogic.getInstance().showListDialog(context, title,
                getResources().getStringArray(R.array.url_strs),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view,
                                            final int index, final long id) {
                        if (!TextUtils.isEmpty(Url)) {
                            switch (index) {
                                case 0:
                                    final Intent intent = new Intent(FriendData.this, HiAppActivity_.class);
                                    intent.putExtra("hi_app_url",Url);
                                    intent.putExtra("hiAppKey","-1");
                                    intent.putExtra("is_root", true);
                                    intent.putExtra("title", title);
                                    intent.putExtra("type", Url);
                                    startActivity(intent);

                                    break;
                                case 1:
                                    StringUtil.copyToClipboard(context, Url);
                                    Toast.makeText(FriendData.this,
                                            R.string.qr_diaplay_copy_success, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Only index 0 copies to the clipboard, with a toast; an empty text makes every choice do
     * nothing.
     */
    void showCopyDialog(final Context context, final String title,
                        final String copyText) {
        DialogLogic.getInstance().showListDialog(context, title,
                getResources().getStringArray(R.array.copy_strs),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view,
                                            final int index, final long id) {
                        if (!TextUtils.isEmpty(copyText)) {
                            switch (index) {
                                case 0:
                                    StringUtil.copyToClipboard(context, copyText);
                                    Toast.makeText(FriendData.this,
                                            R.string.qr_diaplay_copy_success, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * CallHandler is told a system call is starting before the dialer intent is sent; a missing
     * activity and any other failure both end in the same toast.
     */
    void invokeSystemCall(final String phoneNumber) {
        try {
            CallHandler.getInstance().startSystemCall();
            SystemIntentUtil.dialNumber(FriendData.this, phoneNumber);
        } catch (final ActivityNotFoundException e) {
            LogUtil.e(TAG, "No Activity found to handle Intent for tel.");
            CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
        } catch (final Exception e) {
            LogUtil.e(TAG, "Send tel request intent exceptions.");
            CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
        }
    }

    private void invokeSystemSms(final String phoneNumber) {
        try {
            SystemIntentUtil.sendSms(FriendData.this, phoneNumber, "");
        } catch (final ActivityNotFoundException e) {
            LogUtil.e(TAG, "No Activity found to handle Intent for smsto.");
            CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
        } catch (final Exception e) {
            LogUtil.e(TAG, "Send smsto request intent exceptions.");
            CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
        }
    }

    /**
     * Needs a phone number; with none it shows the phone_is_null toast instead of the contact
     * menu.
     */
    void importToSystemContacts(final String displayName, final String title,
                                final String email, final String phone, final String remark) {
        if (!TextUtils.isEmpty(phone)) {
            try {
                CommonUtils.showContactMenu(FriendData.this, displayName, displayName, title, email, phone, remark);
            } catch (final ActivityNotFoundException e) {
                LogUtil.e(TAG, "No Activity found to handle Intent.");
                CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
            } catch (final Exception e) {
                LogUtil.e(TAG, "Send save contacts request intent exceptions.");
                CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
            }
        } else {
            Toast.makeText(FriendData.this, R.string.phone_is_null, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Menu for the main mobile row: index 0 dials, index 1 exports the contact. Nothing happens
     * when phoneNumber is null or empty.
     */
    void showMobileDialog(final Context context, final String phoneNumber,
                          final String displayName, final String title, final String email,
                          final String phone, final String remark) {
        final String[] mobileDialogStrs = getResources().getStringArray(R.array.friend_mobile_menu_strs);
        DialogLogic.getInstance().showListDialog(context, phoneNumber,
                mobileDialogStrs, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> arg0, final View view,
                                            final int index, final long arg3) {

                        if (phoneNumber != null && phoneNumber.length() > 0) {
                            switch (index) {
                                case 0:
                                    invokeSystemCall(phoneNumber);
                                    break;
                                case 1:
                                    importToSystemContacts(displayName, title, email,
                                            phone, remark);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Menu for phone attribute rows, which only offers dialling, at index 0.
     */
    void showPhoneDialog(final Context context, final String phoneNumber,
                         final String displayName, final String title, final String email,
                         final String phone, final String remark) {
        final String[] phoneDialogStrs = getResources().getStringArray(R.array.friend_phone_menu_strs);
        DialogLogic.getInstance().showListDialog(context, phoneNumber,
                phoneDialogStrs, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> arg0, final View view,
                                            final int index, final long arg3) {

                        if (phoneNumber != null && phoneNumber.length() > 0) {
                            switch (index) {
                                case 0:
                                    invokeSystemCall(phoneNumber);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }


    @Override
    protected void checkFling(final int type) {
        switch (type) {
            case 4:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Opens PersonalDataEdit with type 12 and the trimmed nickname, or "" when it is blank. The
     * result comes back to onActivityResult, which reloads locally.
     */
    void editName() {
        if (null != friend) {
            final Intent intent = new Intent(this, PersonalDataEdit.class);
            intent.putExtra("type", 12);
            intent.putExtra("im_id", friend.imId);

            if (StringUtil.isNotBlank(friend.nickname)) {
                intent.putExtra("nickname", friend.nickname.trim());
            } else {
                intent.putExtra("nickname", "");
            }
            startActivityForResult(intent, 0);
        }
    }

    /**
     * 举报
     */
    void report() {
        if (friend == null) {
            LogUtil.e(TAG, "MessageChooser::report but friend is null.");
            return;
        }
        final String subUrl = "?reportedId=" + friend.getImid() + "&type=1&name="
                + friend.getShowName() + "&imid=" + AccountUtil.getInstance().getImid() + "&canSetBlack=0";
        final String url = "https://im.portal.example/impeach/template/hiDenounce.html" + subUrl;

        LogUtil.d(TAG, "MessageChooser::start report url: " + url);
        final Intent intent = new Intent(this, HiAppActivity_.class);
        intent.putExtra("hi_app_url", url);
        intent.putExtra("is_root", true);
        final int index = url.lastIndexOf("//");
        intent.putExtra("root_path", url.substring(0, index == -1 ? url.length() : index) + "/");
        intent.putExtra("type", 0);
        startActivity(intent);
    }

    /**
     * 分享
     */
    void share() {
        if (friend != null) {
            final ShareInfo shareInfo = new ShareInfo();
            shareInfo.setPlatform("android");
            final String titleStr = friend.displayTitle;
            shareInfo.setTitle((titleStr == null || titleStr.length() == 0) ? "" : titleStr);
            shareInfo.setContent(friend.baiduId);
            final String[] tmp = friend.getShareImageUrls();
            if (tmp != null) {
                shareInfo.setImageUrl(tmp[0]);
                shareInfo.setThumbUrl(tmp[1]);
            }

            shareInfo.setLinkUrl("www.portal.example");
            shareInfo.setContentType(ContentType.VCARDFRIEND);
            if (friend.imId != -1) {
                shareInfo.param = "" + friend.imId;
            }
            shareInfo.fromPage = from;
            shareInfo.shareName = friend.getShowName();
            ShareLogic.getInstance().shareToTargets(this, shareInfo, shareSuccessHandler,
                    null, false);
        }
    }

    /**
     * Only what 200 shows the sent toast; other share results are ignored.
     */
    void handleShareSuccessMessage(final Message msg) {
        switch (msg.what) {
            case 200:
                Toast.makeText(this, getString(R.string.sendok), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Same weak-reference pattern as UiEventHandler, for share callbacks; it does nothing once the
     * activity is gone.
     */
    private static class ShareSuccessHandler extends Handler {
        private final WeakReference<FriendData> dataRef;

        ShareSuccessHandler(final FriendData friendData) {
            dataRef = new WeakReference<>(friendData);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final FriendData friendData = dataRef.get();
            if (friendData != null) {
                friendData.handleShareSuccessMessage(msg);
            }
        }
    }

    /**
     * True when the contact is in the current call: every member is checked for a multi-member
     * call, and only the primary member for a two-party call. With no call it returns false.
     */
    boolean operateForbbidenByCall(final Friend contact) {
        final ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();

        if (call != null) {
            if (!call.isDoubleConf()) {
                for (final ConferenceMember member : call.getMembers()) {
                    if (member.imid == contact.imId) {
                        return true;
                    }
                }
            } else {
                if (call.getPrimaryMember().imid == contact.imId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chat and call are always shown or hidden together.
     */
    private void showCallAndChatButton(final Boolean isShow) {
        if (isShow) {
            chatButton.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.VISIBLE);
        } else {
            chatButton.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used when no contact data is stored: the intent's name fills both name rows, and the detail
     * rows are hidden. The last two lines hide the add button and show chat and call.
     */
    private void showNoDbBaseInfo() {

        if (StringUtil.isNotBlank(name)) {
            setTextView(friendNameTextView, name);
            friendNameView.setVisibility(View.VISIBLE);
        } else {
            friendNameView.setVisibility(View.GONE);
        }

        if (StringUtil.isNotBlank(name)) {
            setTextView(friendNickNameTextView, name);
            friendNickNameTextView.setVisibility(View.VISIBLE);
        } else {
            friendNickNameTextView.setVisibility(View.GONE);
        }

        ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_offline,chatTitleStatus);

        friendGenderTextView.setVisibility(View.GONE);
        friendSignView.setVisibility(View.GONE);
        friendPhoneView.setVisibility(View.GONE);
        friendPhoneViewLay.setVisibility(View.GONE);
        friendEmailView.setVisibility(View.GONE);
        friendEmailViewLay.setVisibility(View.GONE);
        addContactButton.setVisibility(View.GONE);
        showCallAndChatButton(true);

    }

    private void showBaseInfo() {
        // The nickname row shows getDisplayName() and is hidden when that is blank.
        if (StringUtil.isNotBlank(friend.getDisplayName())) {
            setTextView(friendNickNameTextView, friend.getDisplayName());
            friendNickNameTextView.setVisibility(View.VISIBLE);
        } else {
            friendNickNameTextView.setVisibility(View.GONE);
        }
        // Gender 1 shows the male icon, 2 the female icon, and any other value hides the icon.
        switch (friend.gender) {
            case 1:
                friendSexImg.setImageResource(R.drawable.friend_data_sex_male);
                friendSexImg.setVisibility(View.VISIBLE);
                break;

            case 2:
                friendSexImg.setImageResource(R.drawable.friend_data_sex_female);
                friendSexImg.setVisibility(View.VISIBLE);

                break;
            default:
                friendSexImg.setVisibility(View.GONE);
                break;
        }

        if (StringUtil.isNotBlank(friend.personalSign)) {
            setTextView(friendSignTextView, friend.personalSign);
            friendSignView.setVisibility(View.VISIBLE);
        } else {
            friendSignView.setVisibility(View.GONE);
        }
        if (StringUtil.isNotBlank(friend.baiduId)) {
            setTextView(friendNameTextView, friend.baiduId);
            friendNameView.setVisibility(View.VISIBLE);
        } else {
            friendNameView.setVisibility(View.GONE);
        }
        LogUtil.i("NullP", ":" + headerImageView);
        // Loads the avatar by headMd5, with the online default icon as placeholder, keyed by the
        // contact's imId.
        ImageLoader2.getInstance().loadImage(friend.headMd5, R.drawable.default_headicon_online, headerImageView, friend.imId, true, TAG);
    }

    /**
     * Fills the corp rows in order: medals, phone, email, departments, entry period, seat, then
     * the remaining attributes. Each row is hidden when its data is blank or empty.
     */
    private void showCorpInfo() {
        showEntryMedals(friend);
        final String phone = friend.getPhone();
        if (StringUtil.isNotBlank(phone)) {
            setTextView(friendPhoneTextView, phone);
            friendPhoneView.setVisibility(View.VISIBLE);
            friendPhoneViewLay.setVisibility(View.VISIBLE);
        } else {
            friendPhoneView.setVisibility(View.GONE);
            friendPhoneViewLay.setVisibility(View.GONE);
        }

        final String email = friend.getEmail();
        if (StringUtil.isNotBlank(email)) {
            setTextView(friendEmailTextView, email);
            friendEmailView.setVisibility(View.VISIBLE);
            friendEmailViewLay.setVisibility(View.VISIBLE);
        } else {
            friendEmailView.setVisibility(View.GONE);
            friendEmailViewLay.setVisibility(View.GONE);
        }

        if (friend.getDepartments() != null && friend.getDepartments().size() > 0) {
            friendDeptView.setVisibility(View.VISIBLE);
            // Cleared before adding rows, so repeated renders do not stack duplicate department
            // rows.
            friendDeptView.removeAllViews();
            for (final DepartmentEntity entity : friend.getDepartments()) {
                if (entity == null) {
                    continue;
                }
                final View friendUnkown = View.inflate(this, R.layout.friend_data_item, null);
                final View friendUnkownLay = friendUnkown.findViewById(R.id.friend_dataunkown_rlay);
                final TextView tip = (TextView) friendUnkown.findViewById(R.id.friend_data_unkown_tip);
                final TextView text = (TextView) friendUnkown.findViewById(R.id.friend_data_unkown_text);
                tip.setText(R.string.dept_tip);
                text.setText(entity.getDepartmentName());
                final String value = entity.getDepartmentName();
                // A long press copies the department name under the dept_tip title, and does
                // nothing when the name is empty.
                friendUnkownLay.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View arg0) {
                        if (!TextUtils.isEmpty(value)) {
                            showCopyDialog(FriendData.this, getResources().getString(R.string.dept_tip), value);
                        }
                        return false;
                    }
                });
                friendDeptView.addView(friendUnkown);

            }
        } else {
            friendDeptView.setVisibility(View.GONE);
        }

        showEntryPeriod(friend);
        if (friend.getEmployeeAttrs() != null && friend.getEmployeeAttrs().size() > 0) {

            // Hides the seat row first. The first attribute named 工位 with non-blank text fills it;
            // if none matches, the row stays hidden.
            friendSeatView.setVisibility(View.GONE);
            EmployeeAttrEntity entity = null;
            for (EmployeeAttrEntity attrEntity : friend.getEmployeeAttrs()) {
                String name = attrEntity.getName();
                if (TextUtils.equals(name, "工位") && StringUtil.hasNonBlankText(attrEntity.getValue())) {
                    entity = attrEntity;
                    break;
                }
            }
            if(entity!=null){
                final String value = entity.getValue();
                setTextView(friendSeatTextView, value);
                friendSeatView.setVisibility(View.VISIBLE);
                friendSeatViewIn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View arg0) {
                        showCopyDialog(FriendData.this, getResources().getString(R.string.seat_tip), value);
                        return false;
                    }
                });
            }

        } else {
            friendSeatView.setVisibility(View.GONE);
        }

        if (friend.getEmployeeAttrs() != null && friend.getEmployeeAttrs().size() > 0) {

            // The extra-attribute rows are rebuilt from scratch each time, using the same list the
            // seat lookup scanned.
            friendUnkownView.setVisibility(View.VISIBLE);
            friendUnkownView.removeAllViews();
            matchUnkownAttrsInEmployeeInfo(friend);

        } else {
            friendUnkownView.setVisibility(View.GONE);
        }


    }

    /**
     * Needs a network connection and returns after a toast without one. While the person is
     * followed, submitListChange runs only after the user confirms the follow_remove_hint dialog;
     * otherwise cancelListChange runs at once. Both paths add the id to followCache, so message
     * 10496 later toasts the result.
     */
    @UiThread
    void addAndRemoveFollow(final long userId) {
        if (!NetworkUtil.checkConnectedWithToast()) {
            return;
        }

        if (FollowLogic.getInstance().isFollowingPerson(userId)) {
            DialogLogic.getInstance().showTwoButtonDialog(
                    null, getString(R.string.follow_remove_hint),
                    getString(R.string.cancel), getString(R.string.ok),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            FollowLogic.getInstance().submitListChange(Command.ListType.FOLLOW_PERSON, userId);
                            followCache.add(userId);
                            return true;
                        }
                    });
        } else {
            if (FollowLogic.getInstance().getFollowedPersonIds().isEmpty()) {
                // A missing preference reads as -1, so the first-follow hint shows only while the
                // follow list is empty and the flag is not yet 0; the flag is then set to 0, so
                // the hint appears once.
                if (PreferenceUtil.getNotificationIntOrMinusOne("key_notification_follow_first_hint") != 0) {
                    PreferenceUtil.putNotificationInt("key_notification_follow_first_hint", 0);
                    DialogLogic.getInstance().showStringResDialog(
                            R.string.follow_user_first_hint_title, R.string.follow_user_first_hint, R.string.ok, null);
                }
            }

            FollowLogic.getInstance().cancelListChange(Command.ListType.FOLLOW_PERSON, userId);
            followCache.add(userId);
        }
    }
}
