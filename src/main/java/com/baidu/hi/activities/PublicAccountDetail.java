/*
 * Shows the detail screen of one public account and lets the user follow it, stop following, turn
 * message receiving and conversation pinning on or off, share it, clear its messages, open its QR
 * code and use its profile actions. initParam picks the account from the launching intent, prefers
 * the locally followed copy and otherwise fetches it by id, then refreshView paints every view
 * from infoPublic and the static publicAccountId. Add, delete and block requests go through
 * loaders that report to onSuccess and onFailure, which turn results into messages for mHandler so
 * that view updates happen in handleMessage on the main thread. The conversation's pinned flag is
 * read by a background TopStatusTask and kept in mIsTop, which the pin switch listener compares
 * against.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.appcenter.AddPublicAccountLoader;
import com.baidu.hi.appcenter.BlockPublicAccountLoader;
import com.baidu.hi.appcenter.DeletePublicAccountLoader;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.MenuItem;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ActionItemList;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.listener.Token;
import com.baidu.hi.logic.ConversationTopLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.RecentConversationLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.WebAppLogReport;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.RoundImageView;
import com.baidu.hi.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众账号详情页
 *
 */
public class PublicAccountDetail extends BaseActivity implements ResultListener {
    private final static String TAG = "PublicAccountDetail";
    /**
     * Static, so shared by every instance of this screen; refreshView sets it from infoPublic, and
     * the click handlers, profile actions and loader parameters all read it as the id of the
     * account to act on.
     */
    public static long publicAccountId;

    private final static int UPDATE_DETAIL_UI = 1;
    private NaviBar naviBar;
    private Button paChat; //发消息
    private Button paAdd; //加为好友

    private RelativeLayout publicAccountQrLayout; //公众号二维码
    private LinearLayout layVerify;
    private RoundImageView paHead; //公众号头像
    private TextView paName;  //公众号名称
    private TextView paFunctionDescribe;  //公众号功能 描述
    private TextView paAuthenticationDescribe; //公众号认证描述
    private RelativeLayout paIsReceiveMsgLayout; //接收公众号信息
    private Switch paIsReceiveMsgSwitch; //接收公众号信息

    private RelativeLayout paIsTopConversationLayout; //会话是否置顶
    Switch paIsTopConversationSwitch;

    private ImageView eFlagIcon;

    PublicAccount infoPublic; //记录每个公共账号的详情
    /**
     * Last known pinned flag of the conversation, 1 when pinned and anything else when not, filled
     * by the top status task or by a matching ChatTopInfo message; the pin switch listener
     * compares the switch state against it.
     */
    int mIsTop;
    private LinearLayout accountFunction;
    /**
     * Menu positions of the recommend, clear and quit entries, set each time the forward menu is
     * built; -1 marks an entry absent from the current menu, so no click position can match it.
     */
    int menuItemRecommand = -1;
    int menuItemClear = -1;
    int menuItemQuit = -1;

    /**
     * Value of the PublicAccountDetail_from extra, copied into ShareMessage.from when the account
     * is recommended.
     */
    String from = "";
    private final static String FROM_TAG = "PublicAccountDetail_from";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView adds content, or Android
        // throws; the layout is set here directly while getLayoutId returns 0.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.public_account_detail);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    /**
     * True when the account's corporation id is the current corporation according to CorpLogic;
     * refreshView uses it to show the corporation flag icon instead of the QR entry.
     */
    private boolean isCorpPublic(long corpId){
        return CorpLogic.getInstance().isCurrentCorp(corpId);
    }

    @Override
    protected void initView(Context context) {
        paHead = (RoundImageView) findViewById(R.id.public_account_icon);
        paName = (TextView) findViewById(R.id.public_account_name);
        paFunctionDescribe = (TextView) findViewById(R.id.public_account_function_describe);
        paAuthenticationDescribe = (TextView) findViewById(R.id.public_account_authentication_describe);
        paIsReceiveMsgLayout = (RelativeLayout) findViewById(R.id.public_is_receive_msg_layout);
        paIsReceiveMsgSwitch = (Switch) findViewById(R.id.public_setting_receive_msg);

        paIsTopConversationLayout = (RelativeLayout) findViewById(R.id.top_conversation_layout);
        paIsTopConversationSwitch = (Switch) findViewById(R.id.top_conversation_switch);

        paChat = (Button) findViewById(R.id.public_account_to_chat);
        paAdd = (Button) findViewById(R.id.public_account_to_add);
        layVerify = (LinearLayout)findViewById(R.id.lay_verify);
        publicAccountQrLayout = (RelativeLayout) findViewById(R.id.public_account_qr_layout);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        eFlagIcon = (ImageView)findViewById(R.id.eFlagIcon);
        accountFunction = (LinearLayout) findViewById(R.id.public_account_function_container);

    }

    /**
     * Reads the launch extras and decides where infoPublic comes from; without an account extra
     * nothing is painted and infoPublic stays null.
     */
    @Override
    protected void initParam(Context context) {

        //数据初始化
        Intent intent = getIntent();
        // getStringExtra returns null when the caller set no such extra, and that null then
        // replaces the empty-string default.
        from = intent.getStringExtra(FROM_TAG);
        Bundle bundle = intent.getExtras();
        PublicAccount accout = null;

        if (null != bundle) {
            // The caller's account is only a starting point; the code below replaces it with the
            // locally followed copy or a freshly fetched one when either is available.
            accout = (PublicAccount) bundle.getSerializable("account");
        }

        LogUtil.d(TAG,
                      "---account.id->" + ((accout == null) ? 0 : accout.getImid()));

        if (accout != null) {


            // Looks up the locally stored followed account by id; null means no followed local
            // copy, so the forward menu button stays hidden until an add succeeds.
            infoPublic = PublicAccountLogic.getInstance().getFollowedPublicAccount(accout.getId());
            if (infoPublic == null) {
                naviBar.setForwardVisibility(View.GONE);
            }

            // A followed local copy is painted at once; otherwise the account is fetched by id and
            // painted when the callback returns.
            if (infoPublic != null && infoPublic.isFollowed()) {
                refreshView();

            } else {
                LogUtil.d(TAG,
                              "---infoPublic->null");
                // Kept final so the callbacks can fall back to the caller's account when the fetch
                // returns nothing or fails.
                final PublicAccount fallbackAccount = accout;

                EappLogic.getInstance()
                         .fetchPublicAccountById(accout.getId(), new EappLogic.PublicAccountCallback() {
                    @Override
                    public void onsuccess(final PublicAccount accout) {
                        // The callbacks post to mHandler so that painting happens on the main
                        // thread. A null result means no remote data, so the caller's account is
                        // shown and marked as not followed.
                        if (accout == null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    infoPublic = fallbackAccount;
                                    infoPublic.setFollowed(false);
                                    refreshView();
                                }
                            });
                        } else {
                            // A fetched account is marked not followed before saving, since this
                            // branch is reached only when no followed local copy exists;
                            // infoPublic is assigned here and painted later on the main thread.
                            accout.setFollowed(false);
                            PublicAccountLogic.getInstance().saveAccount(accout);
                            infoPublic = accout;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshView();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail() {
                        // On failure the caller's account is shown as passed in, keeping whatever
                        // followed flag it carried.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                infoPublic = fallbackAccount;
                                refreshView();
                            }
                        });

                    }
                });
            }
        }
    }

    /**
     * Paints every section from infoPublic and does nothing while it is null. Each call also
     * rebuilds the profile actions and starts a new pinned flag query, so repaint after any change
     * to the account.
     */
    void refreshView() {
        if (infoPublic != null) {

            // Publishes the id to the static field first, because initProfile, the loaders and the
            // listeners read publicAccountId rather than infoPublic.
            publicAccountId = infoPublic.getId();


            // The status text is passed as the head icon source; null or the literal string "null"
            // shows the default icon instead.
            if(infoPublic.getStatusText() !=null && !infoPublic.getStatusText().equals("null")){
                ImageLoaderManager.getInstance().displayHeadiconPublic(infoPublic.getStatusText(), paHead);
            } else {
                paHead.setImageResource(R.drawable.default_headicon_public);
            }

            paName.setText(infoPublic.getName());

            //公众号功能描述
            if (null != infoPublic.getDescription()
                    && !"null".equals(infoPublic.getDescription())) {
                paFunctionDescribe.setText(infoPublic.getDescription());
            }

            if (!TextUtils.isEmpty(infoPublic.getDescription())
                    && !"null".equals(infoPublic.getDescription())) {
                paFunctionDescribe.setText(infoPublic.getDescription());
            }

            //公众号认证级别
            if (infoPublic.getVerifyInfo() == null) {
                paAuthenticationDescribe.setVisibility(View.GONE);
                layVerify.setVisibility(View.GONE);
            } else if (infoPublic.getVerifyInfo().equals("null")) {
                layVerify.setVisibility(View.GONE);
            } else {
                layVerify.setVisibility(View.VISIBLE);
                paAuthenticationDescribe.setVisibility(View.VISIBLE);
                paAuthenticationDescribe.setText(infoPublic.getVerifyInfo());
            }

            // Follow state picks the button set: followed shows the chat button, receive and pin
            // rows and the QR entry; not followed shows only the add button.
            if(infoPublic != null && infoPublic.isFollowed()){
                setAddedView();
            }else{
                setNoAddedView();
            }

            // The lowest ability bit marks an account that cannot be added or removed here. For
            // example, ability 5 (binary 101) gives 5 & 1 = 1 and hides the add button and QR
            // entry, while ability 4 gives 0 and keeps them.
            if(infoPublic != null && (infoPublic.getAbility() & 0x0000001) == 1){
                hideAddandRemoveBtn();
            }

            initProfile();

            // Auth modes 1 and 4 show receiving as on; 2, 3 and every other mode show it off. The
            // switch is only touched for followed accounts.
            if (infoPublic != null && infoPublic.isFollowed()) {
                switch (infoPublic.getAuthMode()) {
                    case 1:
                    case 4:
                        if(paIsReceiveMsgSwitch != null){
                            paIsReceiveMsgSwitch.setCheckedFast(true);
                        }

                        break;

                    case 3:
                    case 2:
                    default:
                        if(paIsReceiveMsgSwitch != null){
                            paIsReceiveMsgSwitch.setCheckedFast(false);
                        }
                        break;
                }

            }
            // This runs after hideAddandRemoveBtn, so for followed accounts the QR entry's
            // visibility is decided here: a current-corporation account shows the flag icon
            // instead of the QR entry, any other followed account shows the QR entry, and
            // unfollowed accounts show neither.
            if (infoPublic != null && infoPublic.isFollowed()) {
                if(isCorpPublic(infoPublic.getCorpId())){
                    publicAccountQrLayout.setVisibility(View.GONE);
                    eFlagIcon.setVisibility(View.VISIBLE);
                }else{
                    publicAccountQrLayout.setVisibility(View.VISIBLE);
                    eFlagIcon.setVisibility(View.GONE);
                }
            }else{
                publicAccountQrLayout.setVisibility(View.GONE);
                eFlagIcon.setVisibility(View.GONE);
            }

            if (infoPublic != null) {
                // The pinned state is looked up by imid and chat type on a background thread, and
                // the result lands in onSetConversationTopStatusComplete.
                setConversationIsTopStatus(infoPublic.getImid(), infoPublic.getChatType());
            }
        }
    }

    /**
     * 隐藏掉添加和删除公众号按钮
     */
    private void hideAddandRemoveBtn() {
        paAdd.setVisibility(View.GONE);
        publicAccountQrLayout.setVisibility(View.GONE);
    }


    /**
     * Layout for an account the user does not follow: only the add button stays visible.
     */
    private void setNoAddedView() {
        paAdd.setVisibility(View.VISIBLE); //加为好友
        paIsReceiveMsgLayout.setVisibility(View.GONE); //接收公众号信息
        paChat.setVisibility(View.GONE); //发消息
        publicAccountQrLayout.setVisibility(View.GONE); //公众号二维码
        paIsTopConversationLayout.setVisibility(View.GONE);
    }

    /**
     * Layout for a followed account; refreshView may hide the QR entry again right after this.
     */
    private void setAddedView() {
        paAdd.setVisibility(View.GONE); //加为好友
        paIsReceiveMsgLayout.setVisibility(View.VISIBLE); //接收公众号信息
        paChat.setVisibility(View.VISIBLE); //发消息
        publicAccountQrLayout.setVisibility(View.VISIBLE); //公众号二维码
        paIsTopConversationLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected Handler initHandler() {
        return mHandler;
    }

    /**
     * Created while the activity is constructed, so it binds to the main thread's looper; every
     * callback that touches views posts here.
     */
    final Handler mHandler = new MainHandler(this);

    /**
     * Holds the activity only weakly so queued messages do not keep a finished screen alive;
     * messages arriving after it is collected are dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<PublicAccountDetail> detailRef;

        MainHandler(PublicAccountDetail oActivity) {
            detailRef = new WeakReference<>(oActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PublicAccountDetail oActivity = detailRef.get();
            if (oActivity != null) {
                oActivity.handleMessage(msg);
            }
        }
    }

    /**
     * Runs on the main thread and applies results: pinned-state updates, and the outcome of add,
     * delete and block requests sent by onSuccess, onFailure and the progress dialogs' cancel
     * listeners.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 131091: {
                ChatTopInfo topinfo = (ChatTopInfo) msg.obj;

                // A ChatTopInfo update is applied only when both its chat id and chat type match
                // the account shown, so updates for other conversations are ignored.
                if (topinfo != null && infoPublic != null
                        && topinfo.getChatId() == infoPublic.getId()
                        && topinfo.getChatType() == infoPublic.getChatType()) {

                    mIsTop = topinfo.getTop();
                    if (topinfo.getTop() == 1) {
                        paIsTopConversationSwitch.setCheckedFast(true);
                    } else {
                        paIsTopConversationSwitch.setCheckedFast(false);
                    }
                }

            }

            break;

            case ADD_SUCCESS: {
                // infoPublic was already replaced in onSuccess with the account parsed from the
                // reply, so it is saved and repainted before the dialog closes; the forward menu
                // button appears only if the parsed account is followed.
                PublicAccountLogic.getInstance().saveAccount(infoPublic);
                refreshView();
                cancelAlert(ADDING_ALERT);
                CommonUtils.showToast(R.string.public_account_add_success);
                if (infoPublic.isFollowed()) {
                    naviBar.setForwardVisibility(View.VISIBLE);
                }
                break;
            }

            case ADD_FAIL: {
                cancelAlert(ADDING_ALERT);
                // Message text from onFailure wins; otherwise arg1 carries the reply code parsed
                // in onSuccess. For example, a reply {"code":402} without a contact sets arg1 to
                // 402 and shows the no-permission toast, while any other code, or none, shows the
                // generic failure.
                if (msg.obj != null && !TextUtils.isEmpty((String) msg.obj)) {
                    CommonUtils.showToast((String) msg.obj);
                } else {
                    if (msg.arg1 == 402) {
                        CommonUtils.showToast(R.string.public_account_add_fail_no_permission);
                    } else {
                        CommonUtils.showToast(R.string.public_account_add_fail);
                    }
                }
                break;
            }
            case DELETE_SUCCESS: {
                // Removes local traces in order: hides the conversation, sends event 53, deletes
                // the stored account, sends event 12397, then finishes every open Chat,
                // AddPublicAccount, PublicAccountActivity, AddFriendOrGroup and CommonWebView
                // screen and finally this one. infoPublic must be set here.
                cancelAlert(DELETING_ALERT);
                CommonUtils.showToast(R.string.public_account_delete_success);
                ConversationDBUtil dbUtil = ConversationDBUtil.getInstance();
                if (null != dbUtil) {
                    dbUtil.hideConversation(infoPublic.getId(), infoPublic.getChatType());
                }
                UIEvent.getInstance()
                        .send(53);

                PublicAccountDBUtil publicAccountDBUtil =
                        PublicAccountDBUtil.getInstance();
                if (null != publicAccountDBUtil) {
                    publicAccountDBUtil.deleteById(infoPublic.getId());
                }

                UIEvent.getInstance().send(12397);

                // 关闭所有跟该公众号有关的界面
                for (Activity activity : activities) {
                    if (activity instanceof Chat) {
                        activity.finish();
                    }

                    if (activity instanceof AddPublicAccount) {
                        activity.finish();
                    }

                    if (activity instanceof PublicAccountActivity) {
                        activity.finish();
                    }
                    if (activity instanceof AddFriendOrGroup) {
                        activity.finish();
                    }
                    if (activity instanceof CommonWebView) {
                        activity.finish();
                    }
                }

                finish();
                break;
            }
            case DELETE_FAIL: {
                // Only closes the dialog and tells the user; nothing stored changes.
                cancelAlert(DELETING_ALERT);
                CommonUtils.showToast(R.string.public_account_delete_fail);
                break;
            }
            case BLOCK_SUCCESS: {

                // lastScheme and lastBlock were set by setPublicScheme when the request went out,
                // so the stored account receives the values the user chose. Here modes 1, 2 and 4
                // show receiving as on and others off; nothing happens if the account is no longer
                // followed locally.
                final PublicAccount paccount = PublicAccountLogic.getInstance().getFollowedPublicAccount(
                                                   publicAccountId);
                if (paccount != null) {

                    paccount.setAuthMode(lastScheme);
                    paccount.setBlock(lastBlock);
                    PublicAccountDBUtil util = PublicAccountDBUtil.getInstance();

                    if (null != util) {
                        util.updateEntityById(paccount, publicAccountId);

                        if (paIsReceiveMsgSwitch != null) {
                            switch (paccount.getAuthMode()) {
                                case 1:
                                case 2:
                                case 4:
                                    paIsReceiveMsgSwitch.setCheckedFast(true);
                                    break;
                                default:
                                    paIsReceiveMsgSwitch.setCheckedFast(false);
                            }
                        }

                    }

                    // Event 327684 is sent after the stored account is updated, even when the
                    // database helper was unavailable.
                    UIEvent.getInstance()
                            .send(327684);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the profile action list from the locally followed account; no followed account, a
     * null action list or an empty one hides the section. Each item is inflated from one row
     * layout, and only button, text, checkbox and app items are added, so items of any other type
     * are skipped.
     */
    private void initProfile() {
        final PublicAccount account = PublicAccountLogic.getInstance().getFollowedPublicAccount(
                                          publicAccountId);
        LinearLayout layout = (LinearLayout) findViewById(R.id.profile_layout);

        if (account == null) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.GONE);

            ActionItemList list = account.getActions();

            if (list == null) {
                layout.setVisibility(View.GONE);
            } else if (list.size() > 0) {
                // Old rows are removed first because refreshView calls this on every repaint.
                layout.removeAllViews();
                layout.setVisibility(View.VISIBLE);

                final List<MenuItem> items = list.getItems();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        final MenuItem item = items.get(i);
                        View itemView = View.inflate(this, R.layout.hi_plus_item, null);
                        TextView text = (TextView) itemView.findViewById(R.id.hiplus_item_text);
                        text.setText(item.getName());
                        final Switch itemSwitch = (Switch) itemView.findViewById(R.id.hiplus_item_switch);
                        itemSwitch.setVisibility(View.GONE);
                        final TextView itemContent = (TextView) itemView.findViewById(R.id.hiplus_item_content);
                        itemContent.setVisibility(View.GONE);

                        // A button opens the item's key as a web app address in HiAppActivity_,
                        // passing the name as title and the account id, and records values in
                        // WebAppLogReport before starting it.
                        if ("button".equals(item.getType())) {
                            layout.addView(itemView);
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(PublicAccountDetail.this,
                                                               HiAppActivity_.class);
                                    intent.putExtra("hi_app_url", item.getKey());
                                    intent.putExtra("is_root", true);
                                    intent.putExtra("title", item.getName());
                                    intent.putExtra("type", 0);
                                    intent.putExtra("common_webview_intent_public_account", publicAccountId);
                                    WebAppLogReport.getInstance().setType(4);
                                    WebAppLogReport.getInstance().setTimestamp(publicAccountId);
                                    WebAppLogReport.getInstance().setAgentId(String.valueOf(infoPublic.getAgentId()));
                                    WebAppLogReport.getInstance().setSessionId(infoPublic.getCorpId());
                                    startActivity(intent);
                                }
                            });
                        } else if ("text".equals(item.getType())) {
                            layout.addView(itemView);
                            itemContent.setVisibility(View.VISIBLE);
                            itemContent.setText(item.getKey());
                        } else if ("checkbox".equals(item.getType())) {
                            layout.addView(itemView);
                            itemSwitch.setVisibility(View.VISIBLE);
                            itemSwitch.setTag(item.isChecked());
                            itemSwitch.setChecked(item.isChecked());
                            itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton arg0, final boolean arg1) {
                                    // For example, with the tag true, an event reporting true does
                                    // nothing, while an event reporting false saves false and
                                    // sends it.
                                    boolean lastValue = (Boolean) itemSwitch.getTag();

                                    if (lastValue != arg1) {
                                        item.setChecked(arg1);
                                        // The updated items are written back to the account's
                                        // action list before saving, so the stored account keeps
                                        // the new value.
                                        account.getActions().setItems(items);
                                        itemSwitch.setTag(item.isChecked());
                                        PublicAccountLogic.getInstance().saveAccount(account);
                                        PublicAccountLogic.getInstance().putSetting(publicAccountId,
                                                item.getKey(), arg1,
                                                new PublicAccountLogic.PublicAccountCallback() {
                                                    @Override
                                                    public void doInEnd(Object result) {
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                item.setChecked(!arg1);
                                                                itemSwitch.setChecked(item.isChecked());
                                                                account.getActions().setItems(items);
                                                                itemSwitch.setTag(item.isChecked());
                                                                PublicAccountLogic.getInstance().saveAccount(account);
                                                                Toast.makeText(PublicAccountDetail.this, getString(R.string.public_account_setting_toast,
                                                                                item.getName()),
                                                                               Toast.LENGTH_LONG)
                                                                     .show();
                                                            }
                                                        });
                                                    }
                                                });
                                    }
                                }
                            });
                        } else if ("app".equals(item.getType())) {
                            // An app item opens its key as a URI with ACTION_VIEW; if no app can
                            // handle it or the intent cannot be built, the exception is logged and
                            // nothing opens.
                            layout.addView(itemView);
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent intent2 = new Intent("android.intent.action.VIEW",
                                                Uri.parse(item.getKey()));
                                        startActivity(intent2);
                                    } catch (Exception e) {
                                        LogUtil.e(TAG,
                                                      "startActivity", e);
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates a fresh task per call and runs it on the shared thread pool, so the pinned flag is
     * read off the main thread.
     */
    private void setConversationIsTopStatus(long mChatId, int mChatType) {
        TopStatusTask topStatusTask = new TopStatusTask(this, mChatType, mChatId);

        if (topStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
            //该方法执行与线程池AsyncTask.THREAD_POOL_EXECUTOR
            topStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reads the pinned flag in the background and hands it to the activity on the main thread; the
     * weak reference lets a closed screen be collected while the query runs, in which case the
     * result is dropped.
     */
    static class TopStatusTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<PublicAccountDetail> detailRef;
        private final int mChatType;
        private final long mChatId;

        TopStatusTask(PublicAccountDetail oActivity, int chatType, long chatId) {
            detailRef = new WeakReference<>(oActivity);
            mChatType = chatType;
            mChatId = chatId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return queryTopStatus();
        }

        @Override
        protected void onPostExecute(Integer result) {
            applyTopStatus(result);
        }

        //查看是否置顶
        protected Integer queryTopStatus() {
            return ConversationDBUtil.getInstance().getTopFlag(mChatId, mChatType);
        }

        //设置置顶
        protected void applyTopStatus(Integer result) {
            PublicAccountDetail oActivity = detailRef.get();

            if (oActivity != null) {
                oActivity.onSetConversationTopStatusComplete(result);
            }
        }
    }

    /**
     * Stores the flag in mIsTop before changing the switch, so if the change reaches the pin
     * listener the states already match and nothing is sent. Any value other than 1 shows the
     * switch off.
     */
    void onSetConversationTopStatusComplete(Integer result) {
        mIsTop = result;

        if (result == 1) {
            paIsTopConversationSwitch.setCheckedFast(true);
        } else {
            paIsTopConversationSwitch.setCheckedFast(false);
        }
    }

    @Override
    protected void initListener(Context context) {
        // A state equal to mIsTop means nothing changed and is ignored. Otherwise the listener is
        // suspended while a ChatTopInfo for this account, carrying mIsTop, goes to
        // ConversationTopLogic; if no account can be found, the switch is turned back and an
        // operation failed toast is shown.
        paIsTopConversationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if ((arg1 && mIsTop == 1) || (!arg1 && mIsTop == 0)) {

                } else {
                    paIsTopConversationSwitch.suspendListener();

                    // Falls back to the followed local copy when infoPublic has not been set yet.
                    if (infoPublic == null) {
                        infoPublic = PublicAccountLogic.getInstance().getFollowedPublicAccount(
                                         publicAccountId);
                    }

                    if (infoPublic != null) {
                        ChatTopInfo chatTopInfo = new ChatTopInfo(infoPublic.getId(),
                                infoPublic.getChatType());
                        chatTopInfo.setTop(mIsTop);
                        ConversationTopLogic.getInstance().addTopInBackground(chatTopInfo);
                    } else {
                        paIsTopConversationSwitch.setChecked(arg1 ? false : true);
                        Toast.makeText(PublicAccountDetail.this,
                                       HiApplication.getInstance().getString(R.string.op_failed), Toast.LENGTH_SHORT)
                                       .show();
                    }

                    paIsTopConversationSwitch.resumeListener();

                }
            }
        });

        // Shows the adding dialog, creates the add loader once with this activity as listener, and
        // sends the account id as puid; the reply arrives in onSuccess or onFailure.
        paAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(ADDING_ALERT);

                if (addLoader == null) {
                    addLoader = new AddPublicAccountLoader();
                    addLoader.addListener(PublicAccountDetail.this);
                }

                JSONObject param = new JSONObject();
                try {
                    param.put("puid", publicAccountId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                addLoader.setParams(param);
                addLoader.load(PublicAccountDetail.this);

            }
        });

        // Maps the switch to a scheme, on to 1 and off to 3, and keeps it in lastScheme for the
        // block success message.
        paIsReceiveMsgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                CompoundButton arg0,
                boolean arg1) {
                lastScheme = arg1 ? 1 : 3;
                setPublicScheme(lastScheme);
            }
        });

        // Opens the chat only when the account is in PublicAccountLogic's cache; otherwise the tap
        // does nothing. Open Chat, AddPublicAccount and AddFriendOrGroup screens are closed first,
        // then a Chat starts with publicAccountId and chat intent type 7, and this screen
        // finishes.
        paChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (PublicAccountLogic.getInstance().getCachedPublicAccount(publicAccountId) != null) {
                    // 关闭所有跟该公众号有关的界面
                    for (Activity activity : activities) {
                        if (activity instanceof Chat) {
                            activity.finish();
                        }

                        if (activity instanceof AddPublicAccount) {
                            activity.finish();

                        }

                        if (activity instanceof AddFriendOrGroup) {
                            activity.finish();
                        }
                    }

                    ActivityNavigator.startActivityWithLongAndIntExtras(
                        PublicAccountDetail.this, Chat.class, "chatUserImid",
                        publicAccountId, "chat_intent_type",
                        7);

                    PublicAccountDetail.this.finish();
                }
            }
        });


        // Opens the QR code screen with type 7 and the account's imid; infoPublic must be set by
        // then.
        publicAccountQrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublicAccountDetail.this, QrCodeGen.class);
                intent.putExtra("type", 7);
                intent.putExtra("imid", infoPublic.getImid());
                startActivity(intent);
            }
        });

        // The menu is built from the followed local copy; without one a toast asks the user to add
        // the account first. Accounts with the lowest ability bit clear get recommend, clear and
        // quit at positions 0, 1 and 2; with the bit set only clear exists, at position 0.
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PublicAccount account = PublicAccountLogic.getInstance().getFollowedPublicAccount(
                                            publicAccountId);

                if (account != null) {

                    String[] menuStrs = null;
                    int[] resIds = null;

                    if ((account.getAbility() & 0x0000001) != 1) {
                        menuStrs = getResources().getStringArray(R.array.public_menu_strs_recommand_quit);
                        resIds = new int[] {R.drawable.share_menu,
                                            R.drawable.public_menu_delete, R.drawable.public_menu_quit};

                        menuItemRecommand = 0;
                        menuItemClear = 1;
                        menuItemQuit = 2;
                    } else {
                        menuStrs = getResources().getStringArray(R.array.public_menu_strs);
                        resIds = new int[]{R.drawable.public_menu_delete};

                        menuItemRecommand = -1;
                        menuItemClear = 0;
                        menuItemQuit = -1;
                    }

                    PopupManager.getInstance().showMenu(R.id.chat_mainLayout, v,
                                                        PublicAccountDetail.this, menuStrs, resIds,
                                                        new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            LogUtil.d("", "");

                            // Recommending shares a public vcard message: the name, or the vcard
                            // string when the name is empty, becomes the title, the description
                            // the digest and the head icon source the thumbnail; the result comes
                            // back through shareSuccessHandler.
                            if (position == menuItemRecommand) {

                                if (infoPublic != null) {
                                    ShareMessage share = new ShareMessage();
                                    share.setSource("android");
                                    String title = infoPublic.getName();
                                    if (title == null || title.length() == 0) {
                                        title = getString(R.string.vcard);
                                    }
                                    share.setTitle(title);
                                    share.setDigest(infoPublic.getDescription());
                                    share.setThumbUrl(infoPublic.getStatusText());
                                    share.setContentUrl("www.baidu.com");
                                    share.setContentType(ContentType.VCARDPUBLIC);

                                    if (publicAccountId != -1) {
                                        share.setPubId(String.valueOf(publicAccountId));
                                    }

                                    share.from = from;
                                    ShareLogic.getInstance().selectShareTargets(
                                        PublicAccountDetail.this, share, shareSuccessHandler,
                                        null, false);

                                }
                            } else if (position == menuItemClear) {
                                // The left button confirms: messages are cleared through
                                // clearPicMessages, a toast is shown, the recent conversation is
                                // refreshed with type 7 and open Chat screens are closed. The
                                // right button only returns true.
                                DialogLogic.getInstance().showDeleteConfirmDialog(new DialogLogic.DialogCallback() {
                                    @Override
                                    public boolean rightLogic() {
                                        return true;
                                    }

                                    @Override
                                    public boolean leftLogic() {
                                        MessageDBUtil messageDB = MessageDBUtil.getInstance();

                                        if (null != messageDB) {
                                            messageDB.clearPicMessages(infoPublic.getId());
                                        }

                                        Toast.makeText(
                                            PublicAccountDetail.this,
                                            HiApplication.getInstance().getString(R.string.delete_conv_success), Toast.LENGTH_LONG)
                                             .show();

                                        RecentConversationLogic.getInstance().processRefreshConversation(infoPublic.getId(),
                                                7);

                                        // 关闭所有跟该公众号有关的界面
                                        for (Activity activity : activities) {
                                            if (activity instanceof Chat) {
                                                activity.finish();
                                            }
                                        }

                                        return true;
                                    }
                                });
                            } else if (position == menuItemQuit) {
                                // Confirming sends the delete request; the outcome arrives as
                                // DELETE_SUCCESS or DELETE_FAIL.
                                DialogLogic.getInstance().showCancelAddedDialog(
                                    new DialogLogic.DialogCallback() {
                                        @Override
                                        public boolean rightLogic() {
                                            return true;
                                        }

                                        @Override
                                        public boolean leftLogic() {
                                            sendDeletePublicAccountHttpRequest();
                                            return true;
                                        }
                                    }, infoPublic.getName());
                            }
                        }
                    });
                } else {
                    Toast.makeText(
                        PublicAccountDetail.this,
                        HiApplication.getInstance().getString(R.string.share_after_add), Toast.LENGTH_LONG)
                         .show();
                }
            }
        });
        // A long press offers to copy the description; returning false leaves the event
        // unconsumed.
        accountFunction.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                DialogLogic.getInstance().showCopyDialog(PublicAccountDetail.this, (getResources()
                        .getString(R.string.public_account_function_head)),
                        infoPublic.getDescription());
                return false;
            }
        });
        // Same copy dialog for the verification text.
        layVerify.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                DialogLogic.getInstance().showCopyDialog(PublicAccountDetail.this, (getResources()
                        .getString(R.string.public_account_authentication_head)),
                        infoPublic.getVerifyInfo());
                return false;
            }
        });
    }

    private final static int DISABLE_CANCEL_FOLLOW = 1;

    /**
     * Scheme and block value of the last receive switch change, read back when BLOCK_SUCCESS
     * arrives.
     */
    int lastScheme;
    private int lastBlock;

    /**
     * Turns a scheme into a block value, 0 for schemes 1 and 4 and 1 for any other, then sends
     * puid and type to the block loader if the account is cached. For example, switching receiving
     * off gives scheme 3, block 1 and the params {"puid": id, "type": 1}. Nothing is sent for an
     * uncached account, though lastBlock is still updated.
     */
    void setPublicScheme(int scheme) {
        if (scheme == 1 || scheme == 4) {
            lastBlock = 0;
        } else {
            lastBlock = 1;
        }

        if (PublicAccountLogic.getInstance().getCachedPublicAccount(publicAccountId) != null) {
            if (blockLoader == null) {
                blockLoader = new BlockPublicAccountLoader();
                blockLoader.addListener(this);
            }

            JSONObject param = new JSONObject();

            try {
                param.put("puid", publicAccountId);
                param.put("type", lastBlock);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            blockLoader.setParams(param);
            blockLoader.load(this);
        }
    }

    /**
     * Weakly held like MainHandler and passed to ShareLogic as the handler for share results.
     */
    private static class ShareSuccessHandler extends Handler {
        private final WeakReference<PublicAccountDetail> detailRef;

        ShareSuccessHandler(PublicAccountDetail oActivity) {
            detailRef = new WeakReference<>(oActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PublicAccountDetail oActivity = detailRef.get();
            if (oActivity != null) {
                oActivity.handleShareSuccessMessage(msg);
            }
        }
    }

    final Handler shareSuccessHandler = new ShareSuccessHandler(this);

    /**
     * Only what 200 shows the sent toast; any other code is ignored.
     */
    void handleShareSuccessMessage(Message msg) {
        switch (msg.what) {
            case 200:
                Toast.makeText(this, getString(R.string.sendok), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Message codes for mHandler; they must differ from each other and from the ChatTopInfo code
     * handled in handleMessage.
     */
    private final static int ADD_SUCCESS = 2;
    private final static int ADD_FAIL = 3;
    private final static int DELETE_SUCCESS = 4;
    private final static int DELETE_FAIL = 5;
    private final static int BLOCK_SUCCESS = 6;
    /**
     * Loaders are created on first use and reused, each with this activity registered once as its
     * listener.
     */
    AddPublicAccountLoader addLoader;
    private DeletePublicAccountLoader deleteLoader;
    private BlockPublicAccountLoader blockLoader;

    /**
     * Shows the deleting dialog, then sends the account id as puid to the delete loader.
     */
    void sendDeletePublicAccountHttpRequest() {
        showAlert(DELETING_ALERT);

        if (deleteLoader == null) {
            deleteLoader = new DeletePublicAccountLoader();
            deleteLoader.addListener(this);
        }

        JSONObject param = new JSONObject();
        try {
            param.put("puid", publicAccountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deleteLoader.setParams(param);
        deleteLoader.load(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Delegates every touch to dispatchTouchProcess.
        return dispatchTouchProcess(e);
    }

    @Override
    protected void checkFling(int direction) {
        // Direction 4 closes the screen; other directions are ignored.
        switch (direction) {
            case 4:
                finish();
                break;

            default:
                break;
        }
    }

    private AlertDialog addingAlert;
    private AlertDialog deletingAlert;
    /**
     * Selectors for showAlert and cancelAlert; ALL_ALERT dismisses both dialogs.
     */
    private final static int ADDING_ALERT = 1;
    private final static int DELETING_ALERT = 2;
    private final static int ALL_ALERT = 3;

    /**
     * Shows a progress dialog that back can cancel but an outside touch cannot. Cancelling
     * finishes the screen and queues the matching failure message, whose handling shows the
     * failure toast.
     */
    void showAlert(int arg) {
        switch (arg) {
            case ADDING_ALERT:
                addingAlert =
                    ProgressDialog.show(PublicAccountDetail.this, null, getString(R.string.public_adding));
                addingAlert.setCancelable(true);
                addingAlert.setCanceledOnTouchOutside(false);
                addingAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                        Message msg = new Message();
                        msg.what = ADD_FAIL;
                        mHandler.sendMessage(msg);
                    }
                });
                break;

            case DELETING_ALERT:
                deletingAlert =
                    ProgressDialog.show(PublicAccountDetail.this, null, getString(R.string.public_deleting));
                deletingAlert.setCancelable(true);
                deletingAlert.setCanceledOnTouchOutside(false);
                deletingAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                        Message msg = new Message();
                        msg.what = DELETE_FAIL;
                        mHandler.sendMessage(msg);
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Dismisses only a dialog that is still showing and clears its field; selectors without a
     * dialog do nothing.
     */
    private void cancelAlert(int arg) {
        switch (arg) {
            case ADDING_ALERT:
                if (addingAlert != null && addingAlert.isShowing()) {
                    addingAlert.dismiss();
                    addingAlert = null;
                }
                break;

            case DELETING_ALERT:
                if (deletingAlert != null && deletingAlert.isShowing()) {
                    deletingAlert.dismiss();
                    deletingAlert = null;
                }
                break;

            case ALL_ALERT:
                if (addingAlert != null && addingAlert.isShowing()) {
                    addingAlert.dismiss();
                    addingAlert = null;
                }
                if (deletingAlert != null && deletingAlert.isShowing()) {
                    deletingAlert.dismiss();
                    deletingAlert = null;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onSuccess(Token token, String response) {
        LogUtil.d(TAG,
                      "onSuccess:" + response);
        Message msg = mHandler.obtainMessage();
        if (token.getClass() == AddPublicAccountLoader.class) {
            try {
                JSONObject jobject = new JSONObject(response);
                // An add reply with a contact object is a success, and the parsed account replaces
                // infoPublic before ADD_SUCCESS is handled. A reply without it, or one that fails
                // to parse, falls through to ADD_FAIL, carrying the reply's code in arg1 when
                // present.
                if (jobject.has("contact")) {
                    infoPublic =
                        PublicAccountLogic.getInstance().parsePublicAccount(
                            jobject.getJSONObject("contact"));
                    msg.what = ADD_SUCCESS;
                    mHandler.sendMessage(msg);
                    return;

                } else {
                    if (jobject.has("code")) {
                        msg.arg1 = jobject.getInt("code");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            msg.what = ADD_FAIL;
            mHandler.sendMessage(msg);

        } else if (token.getClass() == DeletePublicAccountLoader.class) {
            msg.what = DELETE_SUCCESS;
            mHandler.sendMessage(msg);
        } else if (token.getClass() == BlockPublicAccountLoader.class) {
            msg.what = BLOCK_SUCCESS;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onFailure(Token token, String e) {
        Message msg = mHandler.obtainMessage();
        LogUtil.d(TAG,
                      "onFailure:" + e);
        if (token.getClass() == AddPublicAccountLoader.class) {
            msg.what = ADD_FAIL;
            msg.obj = e;
            mHandler.sendMessage(msg);

        } else if (token.getClass() == DeletePublicAccountLoader.class) {
            msg.what = DELETE_FAIL;
            mHandler.sendMessage(msg);
        }

    }

    @Override
    protected void onDestroy() {
        cancelAlert(ALL_ALERT);
        super.onDestroy();
    }
}
