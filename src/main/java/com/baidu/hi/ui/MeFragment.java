/*
 * Builds and keeps current the "Me" tab: a header card with avatar, name, signature, online-status
 * icon and medals, plus employee phone and mail for corporate users, fixed entries (notes,
 * stickers, wallet, lucky money, settings), and a list of extension menu rows. UIEvent messages
 * reach handleMessage through a weakly held Handler, and CorpEventPresenter calls arrive through
 * the CorpEventView methods; both paths do nothing until the view is ready. onRootViewInflated
 * looks up the views and applies the corporate or personal header layout. onLazyLoad then attaches
 * the presenter, registers the handler, fills the header, registers the badges and builds the
 * extension rows, and onDestroy undoes the registrations. Extension rows live in menuItems, which
 * loadActiveCenterItems, findMenuItem, handleMenuNotify and setAnimationVisible all read or
 * change. Corporate and employee data go through DataLoader in two steps: loadData fills a field
 * and loadFinish pushes it into the views.
 */
package com.baidu.hi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.AvatarPreview;
import com.baidu.hi.activities.ExpressionMarket;
import com.baidu.hi.activities.MedalsData;
import com.baidu.hi.activities.QrCodeGen;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.activities.Setting;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.CorpInfoEntity;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.entity.json.EappExtensionEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.eapp.event.UpdateUnreadCountEvent;
import com.baidu.hi.eapp.logic.AppCenterLogic;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.listener.PageStateListener;
import com.baidu.hi.logic.ActiveCenterLogic;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.luckymoney.LuckyMoneyActivity;
import com.baidu.hi.notes.ui.NotesListActivity;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.ui.main.CorpEventPresenter;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.wallet.WalletManager;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.RoundImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 首页的'我'Fragment
 *
 */
@SuppressWarnings("deprecation")
public class MeFragment extends StubbedFragment implements PageStateListener, CorpEventPresenter.CorpEventView, DataLoadListener {
    /**
     * Log tag passed to every LogUtil call in this class.
     */
    static final String TAG = MeFragment.class.getSimpleName();

    /**
     * Runs each UIEvent message on the handler's thread. It returns at once when the view is not
     * ready, because every branch touches views that onRootViewInflated looks up. It is only
     * reached through WeakMessageHandler.
     */
    void handleMessage(Message msg) {
        if (!super.isViewReady()) {
            return;
        }
        switch (msg.what) {
            case 0:
                LogUtil.d(TAG, "LOGIN_SUCCESS");
                refreshUserInfo();
                // Case 17 can disable the status row while the network is down; a successful login
                // enables it again so the status popup can open.
                changeStatusLayout.setEnabled(true);
                break;
            case 1:
                // Cases 1 and 8 do the same thing: they only switch the icon to offline and leave
                // the rest of the header alone.
                setOnlineStatusIcon(102);
                break;
            case 8:
                setOnlineStatusIcon(102);
                break;
            case 9:
                // Recomputes the icon from the account's userStatus rather than forcing one state.
                refreshOnlineStatus();
                break;
            case 17://断网以后显示离线
                LogUtil.d(TAG, "NETWORK_EXCEPTION");
                refreshUserInfo();

                // The icon turns offline in every case here. The status row is disabled only when
                // NetworkUtil reports no connection, so it stays tappable if this message arrives
                // while a connection still exists.
                setOnlineStatusIcon(102);
                if (!NetworkUtil.isConnected()) {
                    changeStatusLayout.setEnabled(false);
                }
                break;
            // Codes 12325 to 12327 reuse the single-field refreshers: name, signature and avatar,
            // in that order.
            case 12325:
                onLoadRefresh();
                break;
            case 12326:
                onLoadMore();
                break;
            case 12327:
                onLoadStart();
                break;
            case 36885:
                refreshUserInfo();
                break;
            // Shows offline only when the message carries a data Bundle; otherwise the icon is
            // left unchanged.
            case 36887:
                if (msg.getData() != null) {
                    setOnlineStatusIcon(102);
                }
                break;
            case 36889://登出以后显示离线
                LogUtil.d(TAG, "USER_LOGOUT");
                refreshUserInfo();
                setOnlineStatusIcon(102);
                break;
            // The Bundle carries the keys that handleMenuNotify reads (appagentid, ext_id,
            // menu_status_*); that method applies them to one matching extension row.
            case 131125:
                if (msg.getData() != null) {
                    handleMenuNotify(msg.getData());
                }
                break;
            // Both codes rebuild or update the extension rows from ActiveCenterLogic's current
            // list.
            case 131126:
            case 131127:
                if (msg.getData() != null && super.isViewReady()) {
                    loadActiveCenterItems();
                }
                LogUtil.D(TAG, "ME_ACTIVE_CENTER_ROUTE isViewPrepared: " + super.isViewReady());
                break;

            default:
                break;
        }
    }

    /**
     * Keeps only a weak reference to the fragment, so registering the handler with UIEvent does
     * not keep a destroyed fragment reachable. Messages that arrive after the fragment has been
     * collected are dropped in handleMessage below.
     */
    private static class WeakMessageHandler extends Handler {

        private final WeakReference<MeFragment> fragmentRef;


        WeakMessageHandler(MeFragment fragment) {
            // The no-argument Handler constructor binds to the Looper of the calling thread.
            // mUIHandler is a field initializer, so that is the thread that constructs the
            // fragment.
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MeFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }

    /**
     * Anchor view for showing statusPopup at the bottom of the screen.
     */
    LinearLayout rootContainer;
    private View headContainer;
    private LinearLayout userInfoLayout;
    private RoundImageView headImage;
    private RelativeLayout changeStatusLayout;
    ImageView userStatusImg;
    private TextView nameText;
    private LinearLayout medalsContainer;
    private TextView signatureText;

    private View employeeInfoTel;
    private View employeeInfoMail;
    private View personalQrcodeView;
    private View newEmployeeInfo;
    private View electronicCardView;
    private TextView phoneText;
    private TextView emailText;
    private TextView corpNameText;
    /**
     * Vertical container that the extension rows are inserted into, starting at child index 2. Its
     * top margin differs between the corporate and personal layouts.
     */
    private LinearLayout moreBgMask;

    private RelativeLayout settingLayout;
    private RelativeLayout notesLayout;
    private RelativeLayout stickerLayout;
    private RelativeLayout walletLayout;
    private RelativeLayout luckyMoneyLayout;
    private ImageView stickerNotifyImg;
    ImageView settingNotifyImg;
    ImageView notesNotifyImg;
    /**
     * Created on the first tap of the status row by ensureStatusPopup, then reused for the life of
     * the fragment.
     */
    PopupWindow statusPopup;
    /**
     * Written in loadData for confId 200 and read in loadFinish; it keeps the last loaded corp.
     */
    private CorpInfoEntity mCorpEntity;
    /**
     * Written in loadData for confId 201. It only lives between loadData and loadFinish, which
     * shows it and then sets it back to null.
     */
    private EmployeeEntity mEmployeeEntity;

    /**
     * One entry for each extension row that has been inserted into moreBgMask, in insertion order.
     * Entries are looked up by ext_id when rebuilding and by appAgentId plus ext_id on updates.
     * They are removed only together with their views.
     */
    private final List<MenuItem> menuItems = new ArrayList<>();

    /**
     * Presenter that feeds the CorpEventView callbacks; it is attached in onLazyLoad and detached
     * in onDestroy. openExpressionMarket also uses it to handle the emotion badge.
     */
    private final CorpEventPresenter expressionHelper = new CorpEventPresenter();
    private final Handler mUIHandler = new WeakMessageHandler(this);

    /**
     * Links an extension row's view to its identity and display mode. For display, 0 and 2 start
     * hidden and 1 starts visible. For display 2, visibility then follows the enabled flag in
     * updateMenuEffect and handleMenuNotify.
     */
    public static class MenuItem {
        long appAgentId;
        String ext_id;
        View menuView;
        int display;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.personal_fragment;
    }

    /**
     * Looks up every view field before calling applyCorpCardLayout at the end, because that method
     * reads nearly all of them. Moving the call earlier would dereference null fields.
     */
    @Override
    protected void onRootViewInflated(View rootView) {
        this.rootContainer = (LinearLayout) rootView.findViewById(R.id.root_containner);

        headContainer = rootView.findViewById(R.id.head_container);
        userInfoLayout = (LinearLayout) rootView.findViewById(R.id.user_info);
        headImage = (RoundImageView) rootView.findViewById(R.id.head_img);

        // Both operands are fixed literals, so the result never changes at runtime, and this
        // branch sets default_head_img. The same test chooses the placeholder in every avatar load
        // and hides the sticker entry below.
        if ("com.example.hi.duenergy".contains("duenergy")) {
            headImage.setImageResource(R.drawable.default_head_img);
        } else {
            headImage.setImageResource(R.drawable.default_headicon_online);
        }
        changeStatusLayout = (RelativeLayout) rootView.findViewById(R.id.change_user_status);
        userStatusImg = (ImageView) rootView.findViewById(R.id.user_status_img);
        nameText = (TextView) rootView.findViewById(R.id.name_txt);
        medalsContainer = (LinearLayout) rootView.findViewById(R.id.user_status_medals);
        signatureText = (TextView) rootView.findViewById(R.id.signature);
        employeeInfoTel = rootView.findViewById(R.id.employee_info_tel);
        employeeInfoMail = rootView.findViewById(R.id.employee_info_mail);
        personalQrcodeView = rootView.findViewById(R.id.personal_qrcode);
        newEmployeeInfo = rootView.findViewById(R.id.new_employee_info);
        electronicCardView = rootView.findViewById(R.id.my_electronic_card);
        phoneText = (TextView) rootView.findViewById(R.id.new_phone_number);
        emailText = (TextView) rootView.findViewById(R.id.new_email_address);
        corpNameText = (TextView) rootView.findViewById(R.id.new_corp_short_name);
        moreBgMask = (LinearLayout) rootView.findViewById(R.id.more_bg_mask);
        settingLayout = (RelativeLayout) rootView.findViewById(R.id.setting_rl);
        notesLayout = (RelativeLayout) rootView.findViewById(R.id.setting_notes);
        stickerLayout = (RelativeLayout) rootView.findViewById(R.id.sticker);
        if ("com.example.hi.duenergy".contains("duenergy")) {
            stickerLayout.setVisibility(View.GONE);
        }
        walletLayout = (RelativeLayout) rootView.findViewById(R.id.userinfo_wallet);
        luckyMoneyLayout = (RelativeLayout) rootView.findViewById(R.id.my_lucky_money);
        // When no account is current yet (null), the wallet and lucky money rows keep their layout
        // visibility.
        UserAccount nowUser = AccountUtil.getInstance().getNowUser();
        if (nowUser != null && nowUser.getUserType() == 4) {//不显示“我的钱包”及“我的红包”
            walletLayout.setVisibility(View.GONE);
            luckyMoneyLayout.setVisibility(View.GONE);
        }
        stickerNotifyImg = (ImageView) rootView.findViewById(R.id.notification_sticker_img);

        settingNotifyImg = (ImageView) rootView.findViewById(R.id.notification_setting_img);
        notesNotifyImg = (ImageView) rootView.findViewById(R.id.notification_notes_img);
        applyCorpCardLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the superclass notification maps; initNotificationMap adds to them later, in
        // onLazyLoad.
        super.initNotificationMaps();
    }

    /**
     * Order matters here. The presenter and handler are registered first so that later updates
     * reach this fragment. refreshUserInfo fills the header and binds the clicks. The badge map is
     * registered after the views exist. The extension rows are built last.
     */
    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        expressionHelper.attach(this);
        UIEvent.getInstance().registerHandler(mUIHandler);
        ImageLoader2.getInstance().resume();

        //自己的昵称与签名
        refreshUserInfo();

        //通知
        initNotificationMap();

        loadActiveCenterItems();
    }


    @Override
    public void onStart() {
        // Refreshes badge visibility every time the fragment starts. With no connection the icon
        // goes offline. With a connection, it is recomputed only when the app status is
        // LOGIN_READLY; in any other status the icon keeps its last state.
        super.onStart();
        super.updateNotifications();
        if (!NetworkUtil.isConnected()) {
            setOnlineStatusIcon(102);
        } else {
            if (HiApplication.getAppStatus2() == HiApplication.AppStatus.LOGIN_READLY) {
                refreshOnlineStatus();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the handler so UIEvent stops delivering messages, then detaches the
        // presenter.
        super.onDestroy();
        UIEvent.getInstance().unregisterHandler(mUIHandler);
        expressionHelper.detach();
    }

    /**
     * Writes only the display name. The null check covers nameText only, so a current account must
     * exist when this runs.
     */
    @Override
    public void onLoadRefresh() {
        if (nameText != null) {
            nameText.setText(AccountUtil.getInstance().getNowUser().getDisplayName());
        }
    }

    @Override
    public void onLoadMore() {
        // Uses the account's personalComment, or the default signature string when it is null or
        // empty.
        if (signatureText != null) {
            String sign = AccountUtil.getInstance().getNowUser().personalComment;
            if (!TextUtils.isEmpty(sign)) {
                signatureText.setText(sign);
            } else {
                signatureText.setText(R.string.default_signitrue);
            }
        }
    }

    @Override
    public void onLoadStart() {
        // Loads the avatar with the current imid as the key argument. The placeholder resource is
        // chosen by the same fixed-literal test as in onRootViewInflated.
        if (headImage != null) {
            ImageLoader2.getInstance().loadImage(AccountUtil.getInstance().getNowUser().head,
                    ("com.example.hi.duenergy".contains("duenergy") ? R.drawable.default_head_img : R.drawable.default_headicon_online),
                    headImage, AccountUtil.getInstance().getImid(), true, "MORE_VIEW_USER_HEADER");
        }
    }

    /**
     * Each call rebinds every click listener, replacing the old ones, and then redraws the header.
     * Nothing happens before the view is ready.
     */
    private void refreshUserInfo() {
        if (!super.isViewReady()) {
            return;
        }
        bindClickListeners();
        refreshUserCard(); //刷新用户表头
    }


    /**
     * Attaches click handlers to the header and fixed entries. It must run after
     * onRootViewInflated; otherwise the view fields are still null.
     */
    private void bindClickListeners() {
        // 查看大头像
        headImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AvatarPreview.class);
                intent.putExtra("type", "me");
                startActivity(intent);
                if (getActivity() != null) {
                    // Applies a fade-in for the avatar preview activity that was just started,
                    // with no exit animation.
                    getActivity().overridePendingTransition(R.anim.fade_in, 0);
                }
            }
        });

        changeStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the popup on the first tap and shows it full-screen, anchored at the
                // bottom centre of rootContainer.
                ensureStatusPopup();
                statusPopup.showAtLocation(rootContainer, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        personalQrcodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QrCodeGen.class);
                intent.putExtra("type", 1);
                // Passes type 1 and the current account's imid so QrCodeGen can build this user's
                // code.
                intent.putExtra("imid", AccountUtil.getInstance().getNowUser().imid);
                startActivityIntent(intent);
            }
        });

        notesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the badge and persists a count of 0 under the same key that
                // initNotificationMap registered, so the next notification update also keeps it
                // hidden.
                notesNotifyImg.setVisibility(View.GONE);
                PreferenceUtil.putNotificationInt("me_list_item_notes", 0);
                Intent intent = new Intent(getContext(), NotesListActivity.class);
                startActivityIntent(intent);
            }
        });

        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // initWallet is called before every startWallet, with the same activity each time.
                WalletManager.getInstance().initWallet(getActivity());
                WalletManager.getInstance().startWallet(getActivity());
            }
        });

        luckyMoneyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LuckyMoneyActivity.class);
                Bundle bundle = new Bundle();
                // fragment_key 5 goes into the extras Bundle for LuckyMoneyActivity, and the click
                // is then reported for statistics.
                bundle.putInt("fragment_key", 5);
                intent.putExtras(bundle);
                startActivity(intent);
                StatEventReportUtil.reportMyLuckyMoneyClick();
            }
        });

        stickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExpressionMarket();
            }
        });

        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the badge and starts Setting. It then stores 0 under the config
                // notification key and copies the recorded update_version_code into
                // local_shown_version.
                settingNotifyImg.setVisibility(View.GONE);
                startActivityIntent(new Intent(getActivity(), Setting.class));
                PreferenceUtil.putNotificationInt("me_list_item_config", 0);
                PreferenceUtil.putNotificationString("local_shown_version",
                        PreferenceUtil.getVersionRecordString("update_version_code"));
            }
        });

        RelativeLayout mLayout;
        mLayout = (RelativeLayout) getRootView().findViewById(R.id.debug_plugin);
        mLayout = (RelativeLayout) getRootView().findViewById(R.id.debug_cipher);
        mLayout = (RelativeLayout) getRootView().findViewById(R.id.debug_settings);
    }

    /**
     * Does nothing when there is no current account. Otherwise it sets the name, the signature
     * (falling back to the default string when empty) and the avatar, then the status icon based
     * on isLogin.
     */
    private void refreshUserCard() {
        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user != null) {
            if (nameText != null) {
                nameText.setText(user.getDisplayName());
            }
            if (signatureText != null) {
                String sign = user.personalComment;
                if (!TextUtils.isEmpty(sign)) {
                    signatureText.setText(sign);
                } else {
                    signatureText.setText(R.string.default_signitrue);
                }
            }
            if (headImage != null) {
                ImageLoader2.getInstance().loadImage(user.head,
                        ("com.example.hi.duenergy".contains("duenergy") ? R.drawable.default_head_img : R.drawable.default_headicon_online),
                        headImage, user.imid, true, "MORE_VIEW_USER_HEADER");
            }

            // Only isLogin 1 shows the online or invisible state. Any other value shows
            // offline.
            if (user.isLogin == 1) {
                refreshOnlineStatus();
            } else {
                setOnlineStatusIcon(102);
            }
        }
    }

    /**
     * Registers the notes badge as static and the settings and sticker badges as dynamic. The keys
     * match the ones the click handlers reset to 0.
     */
    private void initNotificationMap() {
        super.addStaticNotification("me_list_item_notes", notesNotifyImg);
        super.addDynamicNotification("me_list_item_config", settingNotifyImg);
        super.addDynamicNotification("me_list_item_emotion", stickerNotifyImg);
    }

    /**
     * Inflates and wires the status popup only once; later calls return immediately. The check
     * marks are set from userStatus only at build time (4 marks invisible, anything else marks
     * online). After that, only StatusOptionListener changes them.
     */
    void ensureStatusPopup() {
        if (statusPopup == null) {
            View popupView = ObjectUtils.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.change_status, null);
            // A tap on the popup's backdrop, outside any option, dismisses it.
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusPopup.dismiss();
                }
            });
            View closeButton = popupView.findViewById(R.id.quit_button);
            View onlineOption = popupView.findViewById(R.id.online_button);
            View invisibleOption = popupView.findViewById(R.id.hide_button);
            ImageView onlineSelectedImg = (ImageView) onlineOption.findViewById(R.id.status_selected);
            ImageView invisibleSelectedImg = (ImageView) invisibleOption.findViewById(R.id.status_selected);

            if (AccountUtil.getInstance().getNowUser().userStatus == 4) {
                onlineSelectedImg.setVisibility(View.GONE);
                invisibleSelectedImg.setVisibility(View.VISIBLE);
            } else {
                onlineSelectedImg.setVisibility(View.VISIBLE);
                invisibleSelectedImg.setVisibility(View.GONE);
            }
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusPopup.dismiss();
                }
            });
            // Each option's listener gets the other option's check mark, which it hides when
            // chosen.
            onlineOption.setOnClickListener(new StatusOptionListener(true, invisibleSelectedImg));
            invisibleOption.setOnClickListener(new StatusOptionListener(false, onlineSelectedImg));
            statusPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            // Integer.MIN_VALUE is 0x80000000, which as an ARGB colour is black at about half
            // alpha, so the backdrop dims the screen behind the options.
            statusPopup.setBackgroundDrawable(new ColorDrawable(Integer.MIN_VALUE));
            statusPopup.setOutsideTouchable(false);
        }
    }

    /**
     * Only fills fields; views are updated later in loadFinish. Id 200 reads the current corp and
     * id 201 reads the employee record for the current imid. Any other id is ignored.
     */
    @Override
    public void loadData(int confId) {
        switch (confId) {
            case 200:
                mCorpEntity = CorpLogic.getInstance().getCurrentCorp();
                break;
            case 201:
                mEmployeeEntity = EmployeeLogic.getInstance().getEmployeeById(AccountUtil.getInstance().getImid());
                break;
        }
    }

    /**
     * Id 200 writes the corp name only when both the view and the loaded entity exist. Id 201
     * passes the loaded employee to showEmployeeEntityInfo, which skips null, and then clears the
     * field.
     */
    @Override
    public void loadFinish(int confId) {
        switch (confId) {
            case 200:
                if (corpNameText != null && mCorpEntity != null) {
                    corpNameText.setText(mCorpEntity.getCorpName());
                }
                break;
            case 201:
                showEmployeeEntityInfo(mEmployeeEntity);
                mEmployeeEntity = null;
                break;
        }
    }

    /**
     * userStatus 4 gives the invisible icon (101) and any other value gives online (100). Offline
     * is never chosen here; callers choose it directly.
     */
    private void refreshOnlineStatus() {
        if (userStatusImg != null) {
            if (AccountUtil.getInstance().getNowUser().userStatus == 4) {
                setOnlineStatusIcon(101);
            } else {
                setOnlineStatusIcon(100);
            }
        }
    }

    // 100: online, 101: invisible, 102: offline
    void setOnlineStatusIcon(int status) {
        // Any code other than 100, 101 or 102 leaves the icon unchanged, and nothing happens
        // before the status view exists.
        if (userStatusImg != null) {
            switch (status) {
                case 100:
                    userStatusImg.setImageResource(R.drawable.iv_status_online);
                    break;
                case 101:
                    userStatusImg.setImageResource(R.drawable.iv_status_invisible);
                    break;
                case 102:
                    userStatusImg.setImageResource(R.drawable.iv_status_offline);
                    break;
            }
        }
    }

    /**
     * Called from refreshMyself. It relies on a current account existing when nameText is set.
     */
    private void refreshDisplayName() {
        if (nameText != null) {
            nameText.setText(AccountUtil.getInstance().getNowUser().getDisplayName());
        }
    }

    /**
     * isOnline selects which state the tapped option requests. statusIcon is the check mark of the
     * opposite option, which is hidden after the choice.
     */
    private class StatusOptionListener implements View.OnClickListener {
        private final boolean isOnline;
        private final ImageView statusIcon;

        StatusOptionListener(boolean isOnline, ImageView statusIcon) {
            this.statusIcon = statusIcon;
            this.isOnline = isOnline;
        }

        @Override
        public void onClick(View v) {
            if (statusPopup == null || userStatusImg == null || statusIcon == null) {
                return;
            }

            // The popup closes before the state request, so a second tap cannot reach the listener
            // again.
            statusPopup.dismiss();

            // The header icon changes right after the LoginLogic call instead of waiting for a
            // later status message: online gives 100 and invisible gives 101.
            if (isOnline) {
                LoginLogic.getInstance().setInvisible(false);
                setOnlineStatusIcon(100);
            } else {
                LoginLogic.getInstance().setInvisible(true);
                setOnlineStatusIcon(101);
            }
            // v is the tapped option view, so its own status_selected mark is shown. For example,
            // tapping hide_button shows the hide mark and hides the online mark passed in as
            // statusIcon.
            v.findViewById(R.id.status_selected).setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the account's medal JSON into MedalsEntity objects and adds one wrap-sized ImageView
     * per medal, 30dp apart. A null or empty string hides the container. If parsing gives no
     * medals, the container is left as it was. Icons load only with storage permission; without it
     * the image views stay blank but still open MedalsData.
     */
    private void showMedals(final UserAccount nowUser) {
        //勋章
        if (medalsContainer != null) {
            final String json = nowUser.getEmployeeMedals();
            if (json != null && !json.isEmpty()) {
                final List<MedalsEntity> medals = JSON.parseArray(json, MedalsEntity.class);
                if (medals != null && medals.size() > 0) {
                    // Clears the views from earlier calls so repeated calls do not pile up medal
                    // icons.
                    medalsContainer.removeAllViews();
                    medalsContainer.setVisibility(View.VISIBLE);
                    ImageView imageView;
                    for (int i = 0; i < medals.size(); i++) {
                        imageView = new ImageView(getContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        // -2 is LayoutParams.WRAP_CONTENT, so each icon keeps its natural size.
                        params.rightMargin = CommonUtils.dpToPx(30);
                        medalsContainer.addView(imageView, params);
                        // Copies the loop index into a final local so each click handler opens
                        // MedalsData at its own medal.
                        final int index = i;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent medals = new Intent(getActivity(), MedalsData.class);
                                medals.putExtra("medals", json);
                                medals.putExtra("medals_current_item", index);
                                Bundle bundle = new Bundle();
                                // Besides the full medal JSON and the clicked index, a screenshot
                                // of the current activity is passed as bytes under the key
                                // "bitmap".
                                bundle.putByteArray("bitmap", ImageUtils.getScreenshotBytes(getActivity()));
                                medals.putExtras(bundle);
                                startActivityIntent(medals);
                            }
                        });
                        if (PermissionRequester.hasStoragePermission(getContext())) {
                            ImageLoaderManager.getInstance().displayPlain(medals.get(i).getIcon_small(), imageView);
                        }
                    }
                }
            } else {
                medalsContainer.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Hides the sticker badge and asks the presenter whether the emotion notification needs
     * handling. The answer is passed as needUpdate to ExpressionMarket.
     */
    void openExpressionMarket() {
        stickerNotifyImg.setVisibility(View.GONE);
        boolean needRefresh = expressionHelper.handleEmotionNotification();
        Intent expIntent = new Intent(getActivity(), ExpressionMarket.class);
        expIntent.putExtra("needUpdate", needRefresh);
        startActivityIntent(expIntent);
    }

    /**
     * Switches the header between the corporate card and the personal layout. It is called on
     * inflate and again from refreshAuthState, so each branch resets the layout rules and margins
     * the other branch sets. In both layouts the status icon sits 4dp right of the name: 4dp
     * leftMargin here, and 30dp name margin minus 26dp in the other branch.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void applyCorpCardLayout() {
        UserAccount nowUser = AccountUtil.getInstance().getNowUser();
        if (nowUser != null && nowUser.isCorpEmployee()) {
            headContainer.setBackgroundColor(Color.TRANSPARENT);
            // The drawable resource replaces the transparent colour set on the line before.
            headContainer.setBackgroundResource(R.drawable.corp_card_bg);

            signatureText.setVisibility(View.GONE);

            RelativeLayout.LayoutParams headImageLayoutParams = (RelativeLayout.LayoutParams) headImage.getLayoutParams();
            headImageLayoutParams.width = CommonUtils.dpToPx(100);
            headImageLayoutParams.height = CommonUtils.dpToPx(100);
            // Passing 0 as the anchor removes a rule on every API level. The userInfo block below
            // uses removeRule, which only exists from JELLY_BEAN_MR1 on, hence its version check.
            headImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            headImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            // Places the 100dp avatar at the right edge, 36dp below the top and 36dp from the
            // right.
            headImageLayoutParams.setMargins(0, CommonUtils.dpToPx(36), CommonUtils.dpToPx(36), 0);
            headImage.setLayoutParams(headImageLayoutParams);

            RelativeLayout.LayoutParams userInfoLayoutParams = (RelativeLayout.LayoutParams) userInfoLayout.getLayoutParams();
            userInfoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userInfoLayoutParams.removeRule(RelativeLayout.ALIGN_TOP);
                userInfoLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
            } else {
                userInfoLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
                userInfoLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            }
            // The info block starts 81dp from the top and 36dp from the left, under the
            // right-aligned avatar.
            userInfoLayoutParams.topMargin = CommonUtils.dpToPx(81);
            userInfoLayoutParams.leftMargin = CommonUtils.dpToPx(36);

            RelativeLayout.LayoutParams nameTxtLayoutParams = (RelativeLayout.LayoutParams) nameText.getLayoutParams();
            nameTxtLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            nameText.setLayoutParams(nameTxtLayoutParams);

            RelativeLayout.LayoutParams statusImgLayoutParams = (RelativeLayout.LayoutParams) userStatusImg.getLayoutParams();
            statusImgLayoutParams.addRule(RelativeLayout.RIGHT_OF, nameText.getId());
            statusImgLayoutParams.leftMargin = CommonUtils.dpToPx(4);
            userStatusImg.setLayoutParams(statusImgLayoutParams);

            newEmployeeInfo.setVisibility(View.VISIBLE);
            personalQrcodeView.setVisibility(View.VISIBLE);
            electronicCardView.setVisibility(View.GONE);

            LinearLayout.LayoutParams moreBgMaskLayoutParams = (LinearLayout.LayoutParams) moreBgMask.getLayoutParams();
            // The extension list sits right under the card with no gap; the personal layout uses
            // 32dp here.
            moreBgMaskLayoutParams.topMargin = CommonUtils.dpToPx(0);
            moreBgMask.setLayoutParams(moreBgMaskLayoutParams);

            // Cached employee info is shown at once. Otherwise it is loaded asynchronously with id
            // 201. The corp (id 200) is loaded either way, so the corp name is always refreshed.
            if (nowUser.getEmployeeInfo() != null) {
                this.showEmployeeEntityInfo(nowUser.getEmployeeInfo());
            } else {
                DataLoader.getInstance().loadWithCallback(getActivity(), 201, this);
            }
            DataLoader.getInstance().loadWithCallback(getActivity(), 200, this);

            headContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens SelfData with info_type 0 and info_from 1 whenever the corporate
                    // header is tapped.
                    Intent intent = new Intent(HiApplication.context, SelfData.class);
                    intent.putExtra("info_type", 0);
                    intent.putExtra("info_from", 1);
                    startActivityIntent(intent);
                }
            });

            electronicCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Medals appear only in the corporate layout; the other branch hides the container.
            showMedals(nowUser);
        } else {
            // setBackground exists from JELLY_BEAN on; older versions use the deprecated
            // setBackgroundDrawable. Either way the old card drawable is cleared before the colour
            // is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                headContainer.setBackground(null);
            } else {
                headContainer.setBackgroundDrawable(null);
            }
            headContainer.setBackgroundColor(getResources().getColor(
                    R.color.background_6_0));
            LinearLayout.LayoutParams headContainerLayoutParams = (LinearLayout.LayoutParams) headContainer.getLayoutParams();
            headContainerLayoutParams.setMargins(0, 0, 0, 0);
            headContainer.setLayoutParams(headContainerLayoutParams);

            RelativeLayout.LayoutParams headImageLayoutParams = (RelativeLayout.LayoutParams) headImage.getLayoutParams();
            headImageLayoutParams.width = CommonUtils.dpToPx(61);
            headImageLayoutParams.height = CommonUtils.dpToPx(61);
            headImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            headImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            // The same 32dp value is used for the left, top and bottom margins of the 61dp avatar;
            // the right margin is 0.
            int margin = CommonUtils.dpToPx(32);
            headImageLayoutParams.setMargins(margin, margin, 0, margin);
            headImage.setLayoutParams(headImageLayoutParams);

            // Fresh wrap-content params are used instead of the current ones, so the corporate
            // ALIGN_PARENT_LEFT rule and the 81dp/36dp margins are dropped. The block goes right
            // of the avatar, top-aligned with it, 12dp away.
            RelativeLayout.LayoutParams userInfoLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
            userInfoLayoutParams.addRule(RelativeLayout.RIGHT_OF, headImage.getId());
            userInfoLayoutParams.addRule(RelativeLayout.ALIGN_TOP, headImage.getId());
            userInfoLayoutParams.leftMargin = CommonUtils.dpToPx(12);
            userInfoLayout.setLayoutParams(userInfoLayoutParams);

            signatureText.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams statusImgLayoutParams = (RelativeLayout.LayoutParams) userStatusImg.getLayoutParams();
            statusImgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            statusImgLayoutParams.addRule(RelativeLayout.RIGHT_OF, nameText.getId());
            // The negative margin pulls the icon back into the name's 30dp right margin. For
            // example, RIGHT_OF gives name edge + 30dp − 26dp, which is 4dp of gap.
            statusImgLayoutParams.leftMargin = -CommonUtils.dpToPx(26);
            userStatusImg.setLayoutParams(statusImgLayoutParams);

            RelativeLayout.LayoutParams nameTxtLayoutParams = (RelativeLayout.LayoutParams) nameText.getLayoutParams();
            nameTxtLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nameTxtLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            nameTxtLayoutParams.leftMargin = 0;
            nameTxtLayoutParams.rightMargin = CommonUtils.dpToPx(30);
            nameText.setLayoutParams(nameTxtLayoutParams);

            newEmployeeInfo.setVisibility(View.GONE);
            personalQrcodeView.setVisibility(View.GONE);
            electronicCardView.setVisibility(View.GONE);

            LinearLayout.LayoutParams moreBgMaskLayoutParams = (LinearLayout.LayoutParams) moreBgMask.getLayoutParams();
            moreBgMaskLayoutParams.topMargin = CommonUtils.dpToPx(32);
            moreBgMask.setLayoutParams(moreBgMaskLayoutParams);

            // The personal header is not clickable, unlike the corporate header's SelfData click.
            headContainer.setClickable(false);

            if (medalsContainer != null) {
                medalsContainer.setVisibility(View.GONE);
            }

            // Removes every extension row from moreBgMask and forgets it, so a later
            // loadActiveCenterItems inflates new rows instead of finding stale ones.
            if (!menuItems.isEmpty()) {
                for (MenuItem item : menuItems) {
                    moreBgMask.removeView(item.menuView);
                }
                menuItems.clear();
            }
        }
    }

    /*
     *
     * 显示员工的手机和邮箱信息
     */
    private void showEmployeeEntityInfo(EmployeeEntity entity) {
        // Null entity changes nothing. Each row is hidden when its value has no non-blank text,
        // but the text is set either way.
        if (entity != null) {
            employeeInfoTel.setVisibility(!StringUtil.hasNonBlankText(entity.getMobile()) ? View.GONE : View.VISIBLE);
            phoneText.setText(entity.getMobile());

            employeeInfoMail.setVisibility(!StringUtil.hasNonBlankText(entity.getEmail()) ? View.GONE : View.VISIBLE);
            emailText.setText(entity.getEmail());
        }
    }

    /**
     * Builds or updates one row in moreBgMask for each "me_menu" extension. It needs an
     * authenticated current corp and an attached activity. An empty or null list removes all
     * existing rows. Existing rows are matched by ext_id and reused instead of inflated again.
     * Each row's labels, icon, click and visibility are rewritten, and updateMenuEffect then
     * applies its description and effect.
     */
    @SuppressLint("InflateParams")
    private void loadActiveCenterItems() {
        if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
            LogUtil.D(TAG, "corp is no auth!");
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            LogUtil.e(TAG, "getActivity return null");
            return;
        }
        LogUtil.D(TAG, "initPersonalActive!");

        List<EappExtensionEntity> list = ActiveCenterLogic.getInstance().getExtensionList();
        if (list == null || list.isEmpty()) {
            LogUtil.w(TAG, "ExtList is NULL");
            if (!menuItems.isEmpty()) {
                for (MenuItem item : menuItems) {
                    moreBgMask.removeView(item.menuView);
                }
                menuItems.clear();
            }
            return;
        }
        // New rows go in after the first two children of moreBgMask. For example, the first
        // me_menu extension lands at index 2 and the second at 3.
        int startIndex = 2;
        for (final EappExtensionEntity extension : list) {
            MenuItem item = new MenuItem();
            final EappExtensionEntity.ExtArgs extArgs = extension.getExtArgs();
            final String url = extArgs.getActionUrl().isEmpty()  ? "" : extArgs.getActionUrl();
            // Extensions for other points are skipped. The MenuItem created above is then
            // discarded, and startIndex does not advance.
            if (!"me_menu".equals(extension.getExtPoint())) {
                LogUtil.D(TAG, "MeExt::not a 'me_menu'");
                continue;
            }
            boolean exist = false;
            View activeExt = null;
            if (!menuItems.isEmpty()) {
                for (MenuItem menuItem : menuItems) {
                    if (menuItem.ext_id.equals(extension.getExtId())) {
                        exist = true;
                        activeExt = menuItem.menuView;
                        break;
                    }
                }
            }
            // A row is inflated only when no stored item has this ext_id, or when the stored item
            // has no view.
            if (!exist || activeExt == null) {
                activeExt = activity.getLayoutInflater().inflate(R.layout.personal_fragment_item,
                        null);
            }
            TextView activeCenter = (TextView) activeExt.findViewById(R.id.my_active_center_txt);
            TextView activeCenterSlogan = (TextView) activeExt.findViewById(R.id.my_active_center_txt_slogan);

            Locale locale = getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            // For a language code such as "zh" this uses name and desc; for "en" or any other code
            // that does not end in "zh" it uses the i18n fields. The slogan is grey in both cases
            // until updateMenuEffect may recolour it.
            if (language.endsWith("zh")) {
                activeCenter.setText(extArgs.getName());
                activeCenterSlogan.setText(extArgs.getDesc());
                activeCenterSlogan.setTextColor(Color.GRAY);
            } else {
                activeCenter.setText(extArgs.getI18nName());
                activeCenterSlogan.setText(extArgs.getI18nDesc());
                activeCenterSlogan.setTextColor(Color.GRAY);
            }
            String icon_url = extArgs.getIcon();
            final ImageView activeCenterIcon = (ImageView) activeExt.findViewById(R.id.my_active_center_icon);
            // The remote icon loads only when a URL exists and storage permission is held;
            // otherwise the bundled default icon is used.
            if (!TextUtils.isEmpty(icon_url) && PermissionRequester.hasStoragePermission(getContext())) {
                ImageLoaderManager.getInstance().displayChatThumbnail(icon_url, activeCenterIcon);
            } else {
                activeCenterIcon.setImageResource(R.drawable.hi_active_personalcenter_icon);
            }

            // Replaces any earlier click handler on reused rows. If the me entity exists, the
            // click acknowledges the read to AppCenterLogic and zeroes the unread state on a pool
            // thread. It always opens HiAppActivity_ with the action URL and the extension's agent
            // id.
            activeExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EappEntity meEntity = ActiveCenterLogic.getInstance().getMeEntity();
                    //这里做处理 把未读信息数量置为0
                    if (meEntity != null) {
                        LogUtil.w(TAG, "click-getMsgUnreadCount:" + meEntity.getAppLevel());
                        AppCenterLogic.getInstance().sendAppCenterReadAck(AccountUtil.getInstance().getImid(),
                                        meEntity.getAgentId(), meEntity.getCorpId(), meEntity.getAppVersionCode());
                        // The database write, the in-memory appLevel reset and the bus event run
                        // on a pool thread; the activity is started without waiting for them.
                        ThreadPoolManager.getInstance().addTask(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.w(TAG, "set appid db unread count 0:" + meEntity.getAgentId());
                                EappDBUtil.getInstance().setMsgUnreadCount(meEntity.getAgentId(), 0);
                                meEntity.setAppLevel(0);
                                HiApplication.getInstance().postBusEvent(new UpdateUnreadCountEvent(meEntity.getAgentId(), meEntity.getAgentId(), 0));
                            }
                        });
                    }
                    LogUtil.I(TAG, "onClick->startActivity->id:" + extension.getAgentId() + ":http->" + url);
                    Intent intent = new Intent(getContext(), HiAppActivity_.class);
                    intent.putExtra("hi_app_url", url);
                    intent.putExtra("hiAppKey", String.valueOf(extension.getAgentId()));
                    intent.putExtra("is_root", true);
                    intent.putExtra("type", 0);
                    startActivityIntent(intent);
                }
            });

            // Reused rows are already in the container and are not added again, but startIndex
            // still advances past them so later new rows land after them.
            if (!exist) {
                moreBgMask.addView(activeExt, startIndex);
            }
            startIndex += 1;
            int display = extArgs.getDisplay();
            item.ext_id = extension.getExtId();
            item.menuView = activeExt;
            item.appAgentId = extension.getAgentId();
            item.display = display;
            LogUtil.D(TAG, "---display:" + display);
            // Display 0 and 2 hide the row and 1 shows it; any other value leaves visibility as it
            // is. For display 2, updateMenuEffect can show the row again when enabled.
            if (display == 0 || display == 2) {
                activeExt.setVisibility(View.GONE);
            } else if (display == 1) {
                activeExt.setVisibility(View.VISIBLE);
            }

            // Adding only new items keeps one MenuItem per ext_id. A reused row keeps its stored
            // item, whose display and agent id are not updated.
            if (!exist) {
                menuItems.add(item);
            }

            // UI初始化标签
            String menu_desc = extension.getMenuDesc();
            String menu_effect = extension.getMenuEffect();
            boolean enabled = extension.getMenuEnable();
            LogUtil.D(TAG, "UI Init:updateMenuEffect");
            // Must run after the item is added above, because it finds the row in menuItems by
            // agent id and ext_id.
            updateMenuEffect(extension.getAgentId(), extension.getExtId(), menu_effect,
                    menu_desc, enabled);
        }
    }

    /**
     * Linear search that matches both agent id and ext_id and returns the first hit. An empty or
     * null extId returns null without searching, so rows can only be found through a non-empty
     * ext_id.
     */
    private MenuItem findMenuItem(long appagentid, String extId) {
        if (!TextUtils.isEmpty(extId)) {
            for (MenuItem entity : menuItems) {
                if (entity.appAgentId == appagentid
                        && entity.ext_id.equals(extId)) {
                    LogUtil.D(TAG, "entity.ext_id:" + entity.ext_id + ";extId:" + extId);
                    return entity;
                }
            }
        } else {
            LogUtil.D(TAG, "appEntityID: extid is null" + appagentid);
        }
        return null;
    }

    /**
     * No matching row or view means nothing changes. For a display-2 row, enabled decides
     * visibility. A non-null description replaces the slogan in red, and null clears it. A
     * non-empty effect is resolved asynchronously by ActiveCenterLogic, and the result is posted
     * to the main thread before it touches views.
     */
    private void updateMenuEffect(long appAgentid, String extId, String menuEffect,
                                  String menu_desc, boolean enabled) {
        LogUtil.I(TAG, "updateMenuEffect appAgentid:" + appAgentid
                + " extId:" + extId + " menuEffect:" + menuEffect + " enabled:" + enabled);

        MenuItem menuItem = findMenuItem(appAgentid, extId);
        if (menuItem == null || menuItem.menuView == null) {
            LogUtil.D(TAG, "updateMenuEffect:activeExt is null");
        } else {
            if (menuItem.display == 2) {
                LogUtil.D(TAG, "updateMenuEffect:!enabled = " + enabled);
                menuItem.menuView.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
            TextView activeCenterSlogan = (TextView) menuItem.menuView.findViewById(R.id.my_active_center_txt_slogan);
            if (menu_desc != null) {
                activeCenterSlogan.setText(menu_desc);
                activeCenterSlogan.setTextColor(Color.RED);
                LogUtil.d(TAG, "route menuDesc:" + menu_desc + "#1");
            } else {
                activeCenterSlogan.setText("");
            }
            if (TextUtils.isEmpty(menuEffect)) {
                LogUtil.D(TAG, "menu_effect is null");
            } else {
                ActiveCenterLogic.getInstance().processShowNewEffect(menuEffect, menuItem, new ActiveCenterLogic.EffectCallback() {
                    @Override
                    public void onEffectReady(final int[] bgColors, final JSONObject meAnimation, final int animationDuration, final MenuItem menuItem) {
                        // The effect callback may arrive off the main thread, so the view work is
                        // posted to it.
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.E(TAG, "---runOnUIThread---onSuccess---");
                                applyMenuEffectResult(menuItem, bgColors, animationDuration, meAnimation);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Applies a pushed update to one row. Missing keys fall back to -1, "", true, "" and "", so a
     * missing ext_id finds no row and a missing description becomes empty red text rather than
     * null. lastUpdate is only logged. A disabled display-2 row returns early, which skips the
     * description, the animation and the effect.
     */
    private void handleMenuNotify(Bundle arg) {
        long appAgentid = arg.getLong("appagentid", -1);
        String extId = arg.getString("ext_id", "");
        boolean enabled = arg.getBoolean("menu_status_enabled", true);
        String menuEffect = arg.getString("menu_status_menu_effect", "");
        String menu_desc = arg.getString("menu_status_menu_desc", "");
        long lastUpdate = arg.getLong("lastUpdate", 0);
        LogUtil.D(TAG, "lastupdate:" + lastUpdate);

        MenuItem menuItem = findMenuItem(appAgentid, extId);

        if (menuItem == null) {
            LogUtil.D(TAG, "updateActiveCenterUINotify:activeExt is null");
        } else {
            LogUtil.D(TAG, "enabled:" + enabled);
            if (menuItem.display == 2) {
                // The row is hidden first and shown again below only when enabled is true.
                menuItem.menuView.setVisibility(View.GONE);
                if (!enabled) {
                    LogUtil.D(TAG, "updateActiveCenterUINotify:!enabled");
                    menuItem.menuView.setVisibility(View.GONE);
                    return;
                }
                LogUtil.D(TAG, "updateActiveCenterUINotify:enabled");
                menuItem.menuView.setVisibility(View.VISIBLE);
            }
            TextView activeCenterSlogan = (TextView) menuItem.menuView.findViewById(R.id.my_active_center_txt_slogan);
            if (menu_desc != null) {
                activeCenterSlogan.setText(menu_desc);
                activeCenterSlogan.setTextColor(Color.RED);
                LogUtil.d(TAG, "notify menuDesc:" + menu_desc + "#2");
            } else {
                activeCenterSlogan.setText("");
            }
            EappEntity mEntity = ActiveCenterLogic.getInstance().getMeEntity();
            if (mEntity != null) {
                LogUtil.I(TAG, "on msg notify unreadcount:" + mEntity.getAppLevel());
                // Turns the animation on or off for every row, not just this one, based on whether
                // the me entity still has unread messages.
                setAnimationVisible(mEntity.getAppLevel() > 0);
            }
            if (TextUtils.isEmpty(menuEffect)) {
                LogUtil.D(TAG, "menu_effect is null");
            } else {
                ActiveCenterLogic.getInstance().processShowNewEffect(menuEffect, menuItem, new ActiveCenterLogic.EffectCallback() {
                    @Override
                    public void onEffectReady(final int[] bgColors, final JSONObject meAnimation, final int animationDuration, final MenuItem curItem) {
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.E(TAG, "---runOnUIThread---onSuccess---");
                                applyMenuEffectResult(curItem, bgColors, animationDuration, meAnimation);
                            }
                        });

                    }
                });
            }
        }
    }

    /**
     * For every row that has both an animation_view and a backgroundlayout, shows and plays the
     * animation or hides it. Rows missing either view are skipped, and the gradient view itself is
     * left unchanged.
     */
    private void setAnimationVisible(boolean bvisiable) {
        LogUtil.D(TAG, "setAnimationVisiable bvisiable:" + bvisiable);
        for (MenuItem listItem : menuItems) {
            View menuView = listItem.menuView;
            LottieAnimationView meAnimation = (LottieAnimationView) menuView.findViewById(R.id.animation_view);
            View gradientBg = menuView.findViewById(R.id.backgroundlayout);
            if (meAnimation == null || gradientBg == null) {
                continue;
            }

            if (bvisiable) {
                meAnimation.setVisibility(View.VISIBLE);
                meAnimation.playAnimation();
            } else {
                meAnimation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing without a me entity. With two or more colours it paints a left-to-right
     * gradient behind the row. With animation JSON and unread messages it parses the composition
     * asynchronously and plays it once loaded. It ends by syncing animation visibility on all rows
     * to the unread state.
     */
    void applyMenuEffectResult(MenuItem curItem, int[] bgColors, int animationDuration, JSONObject meAnimation) {
        LogUtil.D(TAG, "onHttpResponseSuccess is called with" + animationDuration + ":" + meAnimation);

        EappEntity meEntity = ActiveCenterLogic.getInstance().getMeEntity();
        if (meEntity == null) {
            return;
        }

        // A single colour is not enough for a gradient, so only arrays of length 2 or more are
        // drawn.
        if (bgColors != null && bgColors.length > 1) {
            LogUtil.D(TAG, "-------draw bgColors-----");
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    bgColors);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            curItem.menuView.findViewById(R.id.backgroundlayout).setBackgroundDrawable(gradientDrawable);
        }

        if (meAnimation != null) {
            LogUtil.D(TAG, "-------set meAnimation value-----");
            final LottieAnimationView tabAnimation = (LottieAnimationView) curItem.menuView.findViewById(R.id.animation_view);

            if (meEntity.getAppLevel() > 0) {
                LogUtil.D(TAG, "-------play tabAnimation and show  as visable-----");
                tabAnimation.setVisibility(View.VISIBLE);
                // A duration of 0 makes the animation loop without end; any other value plays it
                // once.
                tabAnimation.loop(animationDuration == 0);
                LottieComposition.Factory.fromJson(getResources(),
                        meAnimation, new OnCompositionLoadedListener() {
                            @Override
                            public void onCompositionLoaded(LottieComposition composition) {
                                tabAnimation.setComposition(composition);
                                tabAnimation.playAnimation();
                                LogUtil.d(TAG, "playAnimation!!!!!");
                            }
                        });
            }
        }
        LogUtil.D(TAG, "onHttpResponseSuccess unreadcount:" + meEntity.getAppLevel());
        // Runs even when no animation was set up, so with appLevel 0 any visible row animations
        // are hidden.
        setAnimationVisible(meEntity.getAppLevel() > 0);
    }

    @Override
    public void refreshAuthState() {
        // Presenter callbacks: each one acts only when the view is ready. An auth change
        // re-applies the whole header layout, so the corporate card can appear or disappear.
        if (super.isViewReady()) {
            applyCorpCardLayout();
        }
    }

    @Override
    public void refreshMyself() {
        if (super.isViewReady()) {
            refreshDisplayName();
        }
    }

    @Override
    public void refreshCorpDetail() {
        if (super.isViewReady()) {
            // Reloads only the corp (id 200); loadFinish then updates the corp name.
            DataLoader.getInstance().loadWithCallback(getActivity(), 200, this);
        }
    }

    @Override
    public void refreshNotification() {
        if (super.isViewReady()) {
            updateDynamicNotification();
        }
    }

    @Override
    public void updateAgentUnread(long agentId, int totalUnreadCount) {
        if (super.isViewReady()) {
            EappEntity meEntity = ActiveCenterLogic.getInstance().getMeEntity();
            if (meEntity != null && meEntity.getAgentId() == agentId) {
                setAnimationVisible(totalUnreadCount > 0);
            }
        }
    }
}
