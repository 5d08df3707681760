/*
 * Hosts one web app page inside a native screen: it builds the web view through
 * WebViewInitializer, loads a URL with cookies, proxy and signed headers, and then serves the
 * page's bridge calls for titles, menus, dialogs, the input bar, sharing, pictures, wallet, a
 * local database and app messages. Callbacks that the page registers live in jsFunctionMap under
 * listener keys. They are fired when native events arrive, either directly or through event-bus
 * subscriptions that are registered in onCreate and removed in onDestroy. Title and menu builders
 * share titleView and menuView; a rebuild keeps only their first child and recenters the title
 * against the widths of the back, close and menu views. init must run after views are bound,
 * because loading, title layout and the controller all use the bound views.
 */
package com.baidu.hi.webapp.core.webview.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pay.PayCallBack;
import com.baidu.browser.sailor.ISailorDownloadListener;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.MsgRouteCommand;
import com.baidu.hi.bean.event.RefreshCookieEvent;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.beep.entity.BeepEntity;
import com.baidu.hi.beep.entity.BeepStatus;
import com.baidu.hi.beep.event.EmailRefreshEvent;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.debug.WebAppLogger;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.BackHiAppEvent;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.eapp.event.CloseAllHiAppEvent;
import com.baidu.hi.eapp.event.CloseHiAppEvent;
import com.baidu.hi.eapp.event.CorpJoinEvent;
import com.baidu.hi.eapp.event.PicJsUploadEvent;
import com.baidu.hi.eapp.event.PicJsUploadResultEvent;
import com.baidu.hi.eapp.event.PicJsUploadStatusChangeEvent;
import com.baidu.hi.eapp.logic.EmployeeGateLogic;
import com.baidu.hi.eapp.logic.EnterpriseCloudLogic;
import com.baidu.hi.eapp.logic.ShortUrlLogic;
import com.baidu.hi.email.models.CalendarEventInfo;
import com.baidu.hi.email.notify.EmailNotifyManager;
import com.baidu.hi.emoji.EmojiTable;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.FileTaskInfo;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.app.notify.Notifier;
import com.baidu.hi.group.app.push.AppNotifyPayload;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.bean.GroupAppMsgEntity;
import com.baidu.hi.group.database.GroupAppMsgDBUtil;
import com.baidu.hi.group.otto.AppFileDoneEvent;
import com.baidu.hi.group.otto.AppMsgPushEvent;
import com.baidu.hi.group.otto.AppRouteResponseEvent;
import com.baidu.hi.http.DataEncryptor;
import com.baidu.hi.http.HiSignUtil;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.jsbridge.JsBridge;
import com.baidu.hi.jsbridge.module.WritableJBMap;
import com.baidu.hi.logic.ActiveCenterLogic;
import com.baidu.hi.logic.AppOpenLogic;
import com.baidu.hi.logic.ConnectionConfigurator;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.FaceLogic;
import com.baidu.hi.logic.HttpFileDownloadLogic;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.logic.PicUploadLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.QrCodeLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.luckymoney.LuckyMoneyActivity;
import com.baidu.hi.mdc.core.MdcManager;
import com.baidu.hi.net.RetryControl;
import com.baidu.hi.openapis.caller.QrScanResult;
import com.baidu.hi.openapis.caller.QrService;
import com.baidu.hi.openapis.entity.OpenApiEntity;
import com.baidu.hi.proxy.event.WebErrorEvent;
import com.baidu.hi.proxy.event.WebFocusRefreshEvent;
import com.baidu.hi.proxy.event.WebRefreshEvent;
import com.baidu.hi.proxy.manager.ProxyManager;
import com.baidu.hi.proxy.manager.WhiteListManager;
import com.baidu.hi.shake.ShakeDetector;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.share.SocialShareFactory;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.utils.QRScanThread;
import com.baidu.hi.utils.ShareContentUtil;
import com.baidu.hi.utils.ShareToOtherPlatformUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.VibratorUtil;
import com.baidu.hi.utils.WebAppLogReport;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.voice.presenter.DeviceListeners;
import com.baidu.hi.voice.utils.VoiceDaemonService;
import com.baidu.hi.wallet.WalletManager;
import com.baidu.hi.webapp.core.DialogItemFastJson;
import com.baidu.hi.webapp.core.MenuItemFastJson;
import com.baidu.hi.webapp.core.TitleItemFastJson;
import com.baidu.hi.webapp.core.db.WebAppDbManager;
import com.baidu.hi.webapp.core.webview.HiWebView;
import com.baidu.hi.webapp.core.webview.JsModuleRegistry;
import com.baidu.hi.webapp.core.webview.WebEventListener;
import com.baidu.hi.webapp.core.webview.WebViewCallback;
import com.baidu.hi.webapp.core.webview.WebViewContainer;
import com.baidu.hi.webapp.core.webview.WebViewInitializer;
import com.baidu.hi.webapp.core.webview.cachemannager.WebviewCacheManager;
import com.baidu.hi.webapp.core.webview.input.HiWebInputListener;
import com.baidu.hi.webapp.core.webview.input.HiWebInputView;
import com.baidu.hi.webapp.core.webview.input.HiWebInputViewStub;
import com.baidu.hi.webapp.core.webview.input.HiWebInputViewStubImpl;
import com.baidu.hi.webapp.core.webview.module.appnative.NativePageModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeWebViewModule;
import com.baidu.hi.webapp.core.webview.presenters.HiAppPageMsgEvent;
import com.baidu.hi.webapp.core.webview.presenters.TaskJsonEntityFastJson;
import com.baidu.hi.webapp.core.webview.presenters.WebPresenter;
import com.baidu.hi.webapp.core.webview.presenters.WebViewPresenter;
import com.baidu.hi.webapp.core.webview.presenters.WebViewPresenter2;
import com.baidu.hi.webapp.core.webview.presenters.WebViewPresenterImpl;
import com.baidu.hi.webapp.utils.PromptResultWrapper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.hi.webapp.utils.WebAppUtils;
import com.baidu.hi.widget.CustomDialogView;
import com.baidu.hi.widget.GifView;
import com.baidu.wallet.lightapp.business.LightappBrowseActivity;
import com.baidu.webkit.sdk.ValueCallback;
import com.baidu.webkit.sdk.WebResourceResponse;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The activity implements the web view callbacks, the input-bar listener and the presenter
 * interfaces itself, so the controller, the input stub, the presenters and the bridge modules all
 * call back into this one instance.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_hi_app)
public class HiAppActivity extends BaseBridgeActivity implements ISailorDownloadListener,
        FaceLogic.DetectCallback, HttpFileDownloadLogic.JsCallback,
        DeviceListeners.NetworkTypeListener,
        WebViewCallback, HiWebInputListener, WebPresenter, WebAppView {

    private static final String TAG = "HiAppActivity";

    /**
     * Intent extra key whose value, a serialized share message, showDefaultMenu parses into
     * shareMessage for later use by menuShare.
     */
    public static final String COMMON_WEBVIEW_INTENT_SHARE = "common_webview_intent_share";

    public static final String COMMON_WEBVIEW_INTENT_PUBLIC_ACCOUNT = "common_webview_intent_public_account";

    /**
     * Base gap in dp between the title and the side buttons, turned into pixels as (int)(10 *
     * density + 0.5); at density 3 that is 30 px.
     */
    private static final int MARGIN_A = 10;

    /**
     * Request code for the chat message chooser; onActivityResult tests it before the other
     * request codes.
     */
    private static final int REQUEST_CODE_FOR_MESSAGE_CHOOSER = 10;

    /**
     * Static, so every instance shares it. It is set false when a one-shot layout listener is
     * armed and set true by the first listener that runs, so one recentering pass runs per arming
     * even if several listeners fire.
     */
    static boolean isRefreshView = false;

    /**
     * When false, the default share menu stays hidden, both in init for type 0 and when the URL
     * asks for it through hi_navi_share.
     */
    @Extra("show_menu")
    boolean showMenu = true;

    @Extra("is_root")
    boolean isRootActivity;

    /**
     * Passed to resolveUrl when a relative link is opened, and forwarded to child pages opened by
     * startNewWebview.
     */
    @Extra("root_path")
    String rootPath;

    /**
     * Together with a numeric hiAppKey, this enables the hicode header in addHiCode2Header.
     */
    @Extra("is_index")
    boolean isIndexPage;

    /**
     * When set, init turns swipe-back off for this screen.
     */
    @Extra("no_swipeback")
    boolean isNotSupportSwipeBack;

    /**
     * When set, init hides the whole title bar instead of showing hiAppTitle.
     */
    @Extra("is_title_hide")
    boolean isTitleHide;

    /**
     * Initial title. A non-empty value stops onReceivedTitle from replacing it with the page's own
     * title, and parseUrl may overwrite it from hi_navi_title.
     */
    @Extra("title")
    String hiAppTitle;

    /**
     * URL to load. init may rewrite it for beep pages, and the reload paths (focus refresh,
     * network retry) load this value rather than the page the user navigated to.
     */
    @Extra("hi_app_url")
    String hiAppUrl;

    /**
     * Payload handed to window.openAppFromNotify in onPageFinished; it is used only when hiAppKey
     * equals the topic app agent id.
     */
    @Extra("hi_app_data")
    String hiAppData;

    @Extra("hi_http_head")
    String httpHead;

    /**
     * Type 0 shows the default menu at start, blocks the UI when offline at start, and cancels
     * notifications on destroy.
     */
    @Extra("type")
    int hiAppType;

    /**
     * JSON handed to the page's file pendingListener on the first page finish; toJsonLiteral
     * reparses it and the call is left out if it is not valid JSON.
     */
    @Extra("send_to_app_file_data")
    public String sendToAppFileData;

    /**
     * -1 means no public account. Any other value adds the view-account row to the default menu
     * and is written into share messages.
     */
    @Extra("common_webview_intent_public_account")
    long publicAccountId = -1;

    /**
     * App key. When it is numeric it is parsed as the agent id for cache lookups, signed headers,
     * uploads, message routing, unread reports and database calls.
     */
    @Extra("hiAppKey")
    String hiAppKey;

    /**
     * Returned to the page by getRelateMsgs; when it is null that call answers -1 instead.
     */
    @Extra("createTopicParams")
    public String createTopicParams;

    /**
     * Group id forwarded to AppOpenLogic when links open and to child pages.
     */
    @Extra("hiGroupId")
    long groupId;

    /**
     * When true, init calls loadURL at once instead of waiting for EmployeeGateLogic's login
     * callback.
     */
    @Extra("is_without_login")
    public boolean isWithoutLogin;

    /**
     * 记录webview加载完成的url
     */
    private String finalUrl;
    /**
     * Reset in onPageStarted and set after the bridge script is injected, so injection happens
     * once per page load even if onPageFinished fires more than once.
     */
    private boolean isInjected;

    /**
     * Created in init; it resolves URLs and handles calendar tasks, meetings, settings and the
     * page start and finish hooks.
     */
    private WebViewPresenter hiAppPresenter;

    /**
     * Created lazily by startShakeListener and dropped by stopShakeListener, so null means shakes
     * are not being listened to.
     */
    private ShakeDetector shakeListener;

    /**
     * Receives decoded QR results from QRScanThread and applies them on the main thread.
     */
    private final Handler qrScanHandler = new QrScanHandler(this);
    /**
     * Last URL passed to loadURL. The open-in-browser action overwrites it with the original URL,
     * and the corp join and cookie refresh handlers read it.
     */
    String currentUrl = "";

    @ViewById(R.id.titleLayout)
    RelativeLayout titleLayout;

    @ViewById(R.id.backView)
    ImageView backView;

    @ViewById(R.id.closeView)
    TextView mCloseView;

    @ViewById(R.id.titleView)
    RelativeLayout titleView;

    /**
     * Container that hosts the web view; init replaces its children with the controller's
     * container, and the input bar attaches to it.
     */
    @ViewById(R.id.hiAppView)
    RelativeLayout webView;

    /**
     * Parsed from the share extra in showDefaultMenu and used by menuShare.
     */
    private ShareMessage shareMessage;

    /**
     * Set by jsPrepareWebShare. While it is null, the share actions of the default menu ask the
     * page for its HTML instead.
     */
    ShareMessage prepareShareMessage;

    @ViewById(R.id.root)
    RelativeLayout rootView;

    @ViewById(R.id.menuView)
    RelativeLayout menuView;

    @ViewById(R.id.loading_text)
    TextView mLoadingTextView;

    @ViewById(R.id.title_text)
    TextView mTitleTextView;

    @ViewById(R.id.progress_loading_frame)
    RelativeLayout mLoadingProgressView;

    @ViewById(R.id.forward_btn)
    Button mForwardMenuButton;

    @ViewById(R.id.forward_more_btn)
    Button mForwardMoreMenuButton;

    /**
     * Label of the center dropdown title; set to the chosen item's name when the user picks one.
     */
    TextView mCenterSelectMenuTextView;

    TextView mSelectMenuTextView;

    /**
     * Current custom title view (dropdown or tab strip), or null when the plain text title is in
     * use; the layout listeners test its id to tell a tab strip apart.
     */
    View mTitleTabMenuView;

    /**
     * Dropdown view inside menuView created by setSelectMenu; the button, icon and list menus hide
     * and drop it before drawing themselves.
     */
    private View mTitleSelectMenuView;

    // 记录查看公众号菜单是否已添加
    private boolean setPublic = false;

    /**
     * Pending single-file chooser callback set through WebViewPresenter2; onActivityResult answers
     * it and clears it.
     */
    ValueCallback<Uri> mUploadMessage;

    /**
     * Multi-file chooser callback; it receives the same single Uri wrapped in a one-element array.
     */
    ValueCallback<Uri[]> mUploadMessageFor5;

    /**
     * Stub for the loading animation; it is looked up and inflated on the first
     * showDownloadingToBlockUI call.
     */
    private ViewStub mAnimationViewStub = null;

    private View mAnimationView = null;

    /**
     * Owns the actual web view. It exists only after init, which is why so many methods check it
     * for null.
     */
    WebViewInitializer mController;

    /**
     * Latest page title from onReceivedTitle, passed to menuShare.
     */
    private String currentTiltle = "";

    /**
     * True from a page finish until the next page start; while it is false the default menu popup
     * does not open.
     */
    boolean canShare = false;

    private boolean isStopLoading = false;

    // 上一次点击的时间
    long lastClickTime = 0L;

    /**
     * Stamped by a click handler just before clickMenu. clickMenu accepts the click only if this
     * is more than 1000 ms after lastClickTime; for clicks at 5000 ms and 5600 ms the second is
     * dropped.
     */
    long currentClickTime = 0L;

    /**
     * Items behind the center tab strip or dropdown; the tab listener reads positions 0 to 3 and
     * the dropdown reads the popup row position.
     */
    final List<TitleItemFastJson> mTabMenuItems = new ArrayList<>();

    /**
     * Items behind the right-hand menu; popups read them by row position, so the list must match
     * the rows shown, which is why setIconMenu trims it.
     */
    final List<MenuItemFastJson> mSelectMenuItems = new ArrayList<>();

    // 标题标签的tag区分
    private static final String[] TAB_MENU_VIEW_TAG = new String[]{"TAB_MENU_VIEW_TAG1", "TAB_MENU_VIEW_TAG2",
            "TAB_MENU_VIEW_TAG3", "TAB_MENU_VIEW_TAG4"};

    /**
     * Lazy holder of the native input bar; released in onDestroy before super.
     */
    final HiWebInputViewStub hiWebInputViewStub = new HiWebInputViewStubImpl();

    /**
     * Web event listener given to the controller; it reports load errors, tracks the current URL
     * and turns chooser results into Uris.
     */
    private WebViewPresenter2 hiAppWebEvent;

    /**
     * Created in onCreate from the registered modules; it answers prompt calls and injects its
     * script on page finish.
     */
    private JsBridge jsBridge;

    /**
     * Set once FaceLogic holds this activity as its context, so onDestroy clears that context only
     * when it was actually set.
     */
    boolean needClearFaceLogicContext = false;

    /**
     * QR result decoded from a long-pressed image; the third row of the image dialog hands it to
     * QrCodeLogic.
     */
    OpenApiEntity qrResult;

    /**
     * Scheme prefix that the open-in-browser action adds when a URL has no http, https or ftp
     * scheme.
     */
    private final String HTTP_HEADER = "http://";

    /**
     * Shows the success toast when a share flow sends it message code 200.
     */
    final Handler shareSuccessHandler = new ShareSuccessHandler(this);

    /**
     * Set by the page through setAppMsgRouteListener; it gets the data of route responses whose
     * seq is tracked with a null entity.
     */
    private WebViewPresenter2.StringSuccessCallback routeResponseListener;

    /**
     * Set by the page; onNetworkTypeChanged passes it the status bar height.
     */
    private WebViewPresenter2.IntSuccessCallback connectionListener;

    /**
     * Server time of the last shake that was accepted.
     */
    long lastShakeTime = 0L;

    /**
     * Accepts a shake only if more than 1000 ms of server time passed since the last accepted one;
     * then it shakes the root view, vibrates for 1000 ms and fires the page's shake listener. A
     * vibration error is logged and does not stop the page callback.
     */
    private final ShakeDetector.OnShakeListener onShakeListener = new ShakeDetector.OnShakeListener() {
        @Override
        public void onShake() {
            long serverTime = ServerTimeLogic.getInstance().getServerTime();
            // 1秒内的多次摇动只响应一次
            if (serverTime - lastShakeTime > 1000L) {
                lastShakeTime = serverTime;
                shake();
                try {
                    VibratorUtil.vibrate(HiAppActivity.this, 1000L);
                } catch (Exception e) {
                    LogUtil.e(TAG, "OnShakeListener error", e);
                }
                ResultCallback shakeCallback = jsFunctionMap.get("LISTENER_SHAKE");
                if (shakeCallback != null) {
                    shakeCallback.call(null);
                }
            }
        }
    };


    /**
     * 中间title标签的点击事件
     */
    private final View.OnClickListener mTabMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mTabMenuItems.size() > 0) {
                TitleItemFastJson item = null;
                // Tab view ids map to list positions 0 to 3; the selected tab is highlighted
                // first, then the item's value is reported through clickTitle, which is not
                // throttled.
                switch (view.getId()) {
                    case R.id.title_tab1:
                        item = mTabMenuItems.get(0);
                        setTabMenuSelected(0);
                        break;
                    case R.id.title_tab2:
                        item = mTabMenuItems.get(1);
                        setTabMenuSelected(1);
                        break;
                    case R.id.title_tab3:
                        item = mTabMenuItems.get(2);
                        setTabMenuSelected(2);
                        break;
                    case R.id.title_tab4:
                        item = mTabMenuItems.get(3);
                        setTabMenuSelected(3);
                        break;
                    default:
                        break;
                }
                if (item != null) {
                    LogUtil.d(TAG, "WebApp::mTabMenuClickListener name: " + item.getName() +
                            " values: " + item.getValue());
                    clickTitle(item.getValue());
                }
            }
        }
    };

    /**
     * 中间选择框
     */
    private final View.OnClickListener mCenterSelectMenuClickListener = new View.OnClickListener() {
        // Shows the tab items as a list popup and flips the arrow up while it is open and back
        // down on dismiss; a chosen item reports its value and becomes the dropdown label.
        @Override
        public void onClick(final View view) {
            if (mTabMenuItems.size() > 0) {
                view.findViewById(R.id.forward_menu_down_indicator).setVisibility(View.GONE);
                view.findViewById(R.id.forward_menu_up_indicator).setVisibility(View.VISIBLE);
                int len = mTabMenuItems.size();
                final String[] menuStrings = new String[len];
                for (int i = 0; i < mTabMenuItems.size(); ++i) {
                    TitleItemFastJson item = mTabMenuItems.get(i);
                    menuStrings[i] = item.getName();
                }
                // 展示弹出框，等待用户选择
                PopupManager.getInstance().showListPopup(R.id.root, view, HiAppActivity.this,
                        menuStrings, true, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position,
                                                    long id) {
                                TitleItemFastJson item = mTabMenuItems.get(position);
                                if (item != null) {
                                    LogUtil.d(TAG, "WebApp::mCenterSelectMenuClickListener name: "
                                            + item.getName() + " values: " + item.getValue());
                                    clickTitle(item.getValue());
                                    if (mCenterSelectMenuTextView != null) {
                                        mCenterSelectMenuTextView.setText(item.getName());
                                    }
                                }
                            }
                        }, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                view.findViewById(R.id.forward_menu_down_indicator)
                                        .setVisibility(View.VISIBLE);
                                view.findViewById(R.id.forward_menu_up_indicator)
                                        .setVisibility(View.GONE);
                            }
                        });
            }
        }
    };

    /**
     * 右上点击事件
     */
    private final View.OnClickListener mIconMenuClickListener = new View.OnClickListener() {
        // Builds parallel name and icon arrays from mSelectMenuItems so popup row i maps back to
        // item i; the click is stamped so that clickMenu's 1000 ms guard can judge it.
        @Override
        public void onClick(View view) {
            if (mSelectMenuItems.size() > 0) {
                // menu名字
                String[] menuStrings = new String[mSelectMenuItems.size()];
                for (int i = 0; i < mSelectMenuItems.size(); ++i) {
                    MenuItemFastJson item = mSelectMenuItems.get(i);
                    menuStrings[i] = item.getName();
                }
                int[] iconRes = new int[mSelectMenuItems.size()];
                for (int i = 0; i < mSelectMenuItems.size(); ++i) {
                    MenuItemFastJson item = mSelectMenuItems.get(i);
                    iconRes[i] = item.getIconId();
                }
                PopupManager.getInstance().showIconPopup(R.id.root, view, HiAppActivity.this,
                        menuStrings, iconRes, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position,
                                                    long id) {
                                currentClickTime = Calendar.getInstance().getTimeInMillis();
                                MenuItemFastJson item = mSelectMenuItems.get(position);
                                clickMenu(item.getValue());
                            }
                        });
            }
        }
    };

    /**
     * 右上选择框
     */
    private final View.OnClickListener mSelectMenuClickListener = new View.OnClickListener() {
        // The same popup flow as the center dropdown, but for the right-hand menu; choices go
        // through clickMenu, so its 1000 ms guard applies, and the chosen name becomes the label.
        @Override
        public void onClick(final View view) {
            if (mSelectMenuItems.size() > 0) {
                view.findViewById(R.id.forward_menu_down_indicator).setVisibility(View.GONE);
                view.findViewById(R.id.forward_menu_up_indicator).setVisibility(View.VISIBLE);
                String[] menuStrings = new String[mSelectMenuItems.size()];
                for (int i = 0; i < mSelectMenuItems.size(); ++i) {
                    MenuItemFastJson item = mSelectMenuItems.get(i);
                    menuStrings[i] = item.getName();
                }
                PopupManager.getInstance().showListPopup(R.id.root, view, HiAppActivity.this,
                        menuStrings, false, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                MenuItemFastJson item = mSelectMenuItems.get(position);
                                if (item != null) {
                                    LogUtil.d(TAG, "WebApp::mSelectMenuClickListener name: " +
                                            item.getName() + " values: " + item.getValue());
                                    currentClickTime = Calendar.getInstance().getTimeInMillis();
                                    clickMenu(item.getValue());

                                    if (mSelectMenuTextView != null) {
                                        mSelectMenuTextView.setText(item.getName());
                                    }
                                }
                            }
                        }, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                view.findViewById(R.id.forward_menu_down_indicator)
                                        .setVisibility(View.VISIBLE);
                                view.findViewById(R.id.forward_menu_up_indicator)
                                        .setVisibility(View.GONE);
                            }
                        });
            }
        }
    };

    /**
     * 右上列表行
     */
    private final View.OnClickListener mListMenuClickListener = new View.OnClickListener() {
        // Plain list popup without arrows or dismiss handling; the presenter obtains it through
        // getListMenuClickListener.
        @Override
        public void onClick(final View view) {
            if (mSelectMenuItems.size() > 0) {
                String[] menuStrings = new String[mSelectMenuItems.size()];
                for (int i = 0; i < mSelectMenuItems.size(); ++i) {
                    MenuItemFastJson item = mSelectMenuItems.get(i);
                    menuStrings[i] = item.getName();
                }
                PopupManager.getInstance().showListPopup(R.id.root, view, HiAppActivity.this,
                        menuStrings, false, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                MenuItemFastJson item = mSelectMenuItems.get(position);
                                if (item != null) {
                                    LogUtil.d(TAG, "WebApp::mListMenuClickListener name: " +
                                            item.getName() + " values: " + item.getValue());
                                    currentClickTime = Calendar.getInstance().getTimeInMillis();
                                    clickMenu(item.getValue());
                                }
                            }
                        }, null);
            }
        }
    };

    /**
     * Long-press image dialog. It is kept so that a second long-press is ignored while it shows,
     * and so that a QR result arriving later can append its scan row.
     */
    CustomDialogView customDialog = null;

    /**
     * Holds the activity through a weak reference so a pending message does not keep a finished
     * screen alive; a result that arrives when no dialog exists is dropped.
     */
    private static class QrScanHandler extends Handler {
        private final WeakReference<HiAppActivity> activityRef;

        QrScanHandler(HiAppActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final HiAppActivity activity = activityRef.get();
            if (activity != null) {
                if (activity.customDialog != null) {
                    activity.qrResult = (OpenApiEntity) msg.obj;
                    if (activity.qrResult != null) {
                        // The scan row is appended to the open dialog only when a QR code was
                        // actually decoded.
                        activity.customDialog.appendItem();
                    }
                }
            }
        }
    }

    /**
     * Holds the activity weakly, like QrScanHandler, because share flows may post to it after the
     * screen is gone.
     */
    private static class ShareSuccessHandler extends Handler {
        private final WeakReference<HiAppActivity> activityRef;

        ShareSuccessHandler(HiAppActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // 200 is the code the share flow posts for success; any other message code is ignored.
            if (msg.what == 200) {
                HiAppActivity activity = activityRef.get();
                if (activity != null) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.sendok),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns whether cookies were written for the URL; loadURL loads nothing when this is false,
     * while refreshCookie ignores the result.
     */
    private boolean setCookie(String url) {
        return ConnectionConfigurator.getInstance().setCookieWeb(getActivity(), url);
    }

    /**
     * Starts the generated activity subclass with the minimal extras. is_without_login makes init
     * load at once without the login gate, and the log report type is set to 0 before the start.
     */
    public static void launchHiAppActivity(Context context, String url,
                                           String keyHead, int type, boolean isRootIn) {
        Intent intent = new Intent(context, HiAppActivity_.class);
        intent.putExtra("hi_app_url", url);
        intent.putExtra("is_root", isRootIn);
        intent.putExtra("title", keyHead);
        intent.putExtra("type", type);
        intent.putExtra("is_without_login", true);
        WebAppLogReport.getInstance().setType(0);
        context.startActivity(intent);
    }

    /**
     * Runs on a background thread and reads the hi_navi_* and hi_statusbar_* query parameters,
     * handing each value found to a UiThread preset method. Colors are hex without '#', so
     * hi_navi_bgcolor=3366ff becomes #3366ff. One try covers all parameters, so a bad color or a
     * non-integer back image stops the parameters after it and only logs the URL.
     */
    @Background
    public void parseUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String naviTitle = uri.getQueryParameter("hi_navi_title");
            if (!TextUtils.isEmpty(naviTitle)) {
                // Storing the title here also keeps onReceivedTitle from replacing it later, since
                // that method checks hiAppTitle.
                hiAppTitle = naviTitle;
                presetNaviTitle(naviTitle);
            }
            String naviTitleColor = uri.getQueryParameter("hi_navi_title_color");
            if (!TextUtils.isEmpty(naviTitleColor)) {
                presetNaviTitleColor(Color.parseColor("#" + naviTitleColor));
            }
            String naviBGColor = uri.getQueryParameter("hi_navi_bgcolor");
            if (!TextUtils.isEmpty(naviBGColor)) {
                presetNaviBgColor(Color.parseColor("#" + naviBGColor));
            }
            String sbColor = uri.getQueryParameter("hi_statusbar_color");
            if (!TextUtils.isEmpty(sbColor)) {
                presetStatusBarColor(Color.parseColor("#" + sbColor));
            }
            String sbFontColor = uri.getQueryParameter("hi_statusbar_fontcolor");
            if (!TextUtils.isEmpty(sbFontColor)) {
                // Only the exact value "1" passes true for the status bar font setting; any other
                // value passes false.
                presetStatusBarFontColor("1".equals(sbFontColor));
            }
            String shareState = uri.getQueryParameter("hi_navi_share");
            if (!TextUtils.isEmpty(shareState)) {
                // Boolean.parseBoolean treats anything other than "true" (any case) as false,
                // which hides the menu.
                presetShareMenu(Boolean.parseBoolean(shareState));
            }
            String backBtnImage = uri.getQueryParameter("hi_navi_backbtn_image");
            if (!TextUtils.isEmpty(backBtnImage)) {
                // The number is used directly as a drawable resource id for the back button.
                presetBackbtnImage(Integer.parseInt(backBtnImage));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "ParseUrl " + url + " failed.");
        }
    }

    @UiThread
    public void presetNaviTitle(String naviTitle) {
        setTextTitleSync(naviTitle);
    }

    @UiThread
    public void presetNaviTitleColor(int naviTitleColor) {
        if (mTitleTextView != null) {
            mTitleTextView.setTextColor(naviTitleColor);
        }
    }

    @UiThread
    public void presetNaviBgColor(int naviBgColor) {
        if (titleLayout != null) {
            titleLayout.setBackgroundColor(naviBgColor);
        }
        // The status bar gets the same color so the bar and the title area match.
        StatusBarUtil.setStatusBarColor(HiAppActivity.this, naviBgColor, false);
    }

    @UiThread
    public void presetStatusBarColor(int sbColor) {
        StatusBarUtil.setStatusBarColor(HiAppActivity.this, sbColor, false);
    }

    @UiThread
    public void presetStatusBarFontColor(boolean sbFontColor) {
        StatusBarUtil.setStatusBarColor(HiAppActivity.this, 0, sbFontColor);
    }

    @UiThread
    public void presetShareMenu(boolean shareState) {
        // true shows the default menu only when showMenu allows it; false hides the whole
        // right-hand menu area.
        if (shareState) {
            if (showMenu) {
                showDefaultMenu();
            }
        } else {
            setNoneMenu();
        }
    }

    @UiThread
    public void presetBackbtnImage(int backbtnImage) {
        if (backView != null) {
            backView.setBackgroundResource(backbtnImage);
        }
    }

    /**
     * Runs after views are bound. The controller must create the web view and its settings before
     * listeners are attached and before its container is added to webView, and the title is set
     * before parseUrl so URL parameters can override it.
     */
    @AfterViews
    @SuppressLint("ObsoleteSdkInt")
    public void init() {
        VoiceDaemonService.start(this);
        // The presenter is created first because later steps, such as page start and finish
        // callbacks, call into it.
        hiAppPresenter = new WebViewPresenterImpl(this);
        if (isNotSupportSwipeBack) {
            setSwipeBackEnable(false);
        }
        // Type 0 pages get the default share menu unless showMenu is false.
        if (hiAppType == 0) {
            if (showMenu) {
                showDefaultMenu();
            }
        }
        // 初始化环境
        WebViewInitializer.initialize(this);

        // 设置webView监听
        mController = new WebViewInitializer(this);
        mController.createWebView();
        mController.initWebSettings();
        mController.setProgressBarVisibility(View.GONE);
        mController.setActivity(this);
        mController.setDownloadListener(HiAppActivity.this);
        mController.bindContext(this);
        mController.setWebViewCallback((WebViewCallback) this);

        // The chooser callback only stores the pending upload callbacks; onActivityResult answers
        // them later.
        hiAppWebEvent = new WebViewPresenter2(this,
                new WebViewPresenter2.FileChooserCallback() {
                    @Override
                    public void onSingleFileChoose(ValueCallback<Uri> valueCallback) {
                        mUploadMessage = valueCallback;
                    }

                    @Override
                    public void onMultiFileChoose(ValueCallback<Uri[]> valueCallback) {
                        mUploadMessageFor5 = valueCallback;
                    }
                });
        mController.setWebEventListener(hiAppWebEvent);
        // Beep pages get their t parameter set to the current millis and v set to 2 through
        // replaceQueryParam before anything is loaded.
        if (!TextUtils.isEmpty(hiAppUrl) && hiAppUrl.startsWith(Constant.BEEP_URL_PREFIX)) {
            hiAppUrl = WebAppUtils.replaceQueryParam(hiAppUrl, "t", "" + System.currentTimeMillis());
            hiAppUrl = WebAppUtils.replaceQueryParam(hiAppUrl, "v", "2");
        }

        WebViewContainer hiWebViewContainer = mController.getWebViewContainer();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        // Removes any previous child before adding the new container, so webView hosts a single
        // web view.
        if (webView != null) {
            webView.removeAllViews();
            webView.addView(hiWebViewContainer, params);
        }

        // The title bar must be visible for the title margins to be measured, so a hidden bar
        // skips setting the title.
        if (isTitleHide) {
            titleLayout.setVisibility(View.GONE);
        } else {
            setTextTitleSync(hiAppTitle);
            titleLayout.setVisibility(View.VISIBLE);
        }
        parseUrl(hiAppUrl);

        // A type 0 page with no network shows the blocking animation in type 1 instead of loading;
        // tapping it later retries through hideDownloadingAndReload once connected.
        if (hiAppType == 0 && !NetworkUtil.isConnected()) {
            showDownloadingToBlockUI(1);
        } else {
            WebAppLogger.log(WebAppLogger.LogTypeEnum.initWebCore, "[END]chrome ready.");
            // Loads at once when logged in or when launched without login; otherwise the login
            // callback posts loadURL to the main thread after login succeeds.
            if (EmployeeGateLogic.isLoggedIn() || isWithoutLogin) {
                loadURL(hiAppUrl);
            } else {
                EmployeeGateLogic.setLoginCallback(new EmployeeGateLogic.LoginSuccessCallback() {
                    @Override
                    public void loginSuccess() {
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadURL(hiAppUrl);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Counts unauthenticated refresh events over the life of this screen.
     */
    private int retryTime;

    /**
     * Only pages whose original URL is whitelisted react. An authenticated event refreshes; the
     * first unauthenticated event also refreshes, and from the second on the error page is shown
     * through onWebErrorEvent(null). Two unauthenticated events in a row give one refresh and then
     * the error.
     */
    @Subscribe
    public void onWebRefreshEvent(WebRefreshEvent event) {
        if (event != null) {
            if (WhiteListManager.getInstance().isInWhiteList(hiAppUrl)) {
                if (!event.isAuthed()) {
                    retryTime++;
                }
                if (mController != null && (event.isAuthed() || (!event.isAuthed() && retryTime == 1))) {
                    mController.refresh();
                } else {
                    onWebErrorEvent(null);
                }
            }
        }
    }

    /**
     * Reloads the original hiAppUrl, not the page the user navigated to.
     */
    @Subscribe
    public void onWebFocusRefresh(WebFocusRefreshEvent webRefreshEvent) {
        LogUtil.E(TAG, "onWebFocusRefresh-->" + hiAppUrl);
        loadURL(hiAppUrl);
    }

    /**
     * A non-null event applies only when its URL equals the current or original URL, also after
     * dropping its last character, so "…/page/" still matches "…/page". A null event, as passed
     * from onWebRefreshEvent, reports the error without a URL check. The error is reported against
     * the current URL, or hiAppUrl when none is known yet.
     */
    @Subscribe
    public void onWebErrorEvent(WebErrorEvent event) {
        if (event != null && mController != null && hiAppWebEvent != null && event.getUrl() != null) {
            String eventUrl = event.getUrl();
            if (eventUrl.equals(hiAppWebEvent.getCurrentUrl())
                    || eventUrl.equals(hiAppUrl)
                    || eventUrl.substring(0, eventUrl.length() - 1).equals(hiAppWebEvent.getCurrentUrl())
                    || eventUrl.substring(0, eventUrl.length() - 1).equals(hiAppUrl)) {
                hiAppWebEvent.onReceivedError(mController.getWebViewContainer().getWebView(),
                        -1, "", TextUtils.isEmpty(hiAppWebEvent.getCurrentUrl()) ? hiAppUrl : hiAppWebEvent.getCurrentUrl());
            }
        } else if (mController != null && hiAppWebEvent != null) {
            hiAppWebEvent.onReceivedError(mController.getWebViewContainer().getWebView(),
                    -1, "", TextUtils.isEmpty(hiAppWebEvent.getCurrentUrl()) ? hiAppUrl : hiAppWebEvent.getCurrentUrl());
        }
    }

    /**
     * Records the URL, then needs a controller and a successful cookie write before loading. The
     * language parameter is added only for pages with an app key, HttpClientManager may then
     * rewrite the URL, and both the proxy and the signed headers are computed for that final
     * string, so all three see the same URL.
     */
    @Override
    public void loadURL(String url) {
        LogUtil.d(TAG, "WebApp::loadURL--->" + url);
        WebAppLogger.log(WebAppLogger.LogTypeEnum.loadURL, "[START]load URL");
        currentUrl = url;

        if (!TextUtils.isEmpty(url) && mController != null) {
            if (setCookie(url)) {
                String appendedParamsUrl;
                if (!TextUtils.isEmpty(hiAppKey)) {
                    appendedParamsUrl = WebAppUtils.appendLangParam(this, url);
                } else {
                    appendedParamsUrl = url;
                }

                String modifiedUrl = HttpClientManager.getInstance().getUrl(appendedParamsUrl);
                ProxyManager.getInstance().applyProxyFor(this, modifiedUrl, true);
                mController.loadUrl(modifiedUrl, getHeader(modifiedUrl));
            }
        }
    }

    /**
     * Signed headers from HiSignUtil plus the optional hicode entry.
     */
    private Map<String, String> getHeader(String url) {
        Map<String, String> customHeaders = HiSignUtil.buildHeaders(url, true);
        addHiCode2Header(customHeaders);
        return customHeaders;
    }

    /**
     * Applies only to index pages of apps with a numeric key and a logged-in user who has a corp
     * user id. It builds key#corpUserId#serverSeconds, encrypts it, Base64-encodes it without line
     * wraps, hex-encodes that text and sends "android.<id>.<hex>". For key 123, id u9 and server
     * time 1234567 ms the plain text is 123#u9#1234. Any failure is logged and the header is left
     * out.
     */
    private void addHiCode2Header(Map<String, String> customHeaders) {
        if (StringUtil.isNumeric(hiAppKey) && isIndexPage) {
            UserAccount user = AccountUtil.getInstance().getNowUser();
            if (user == null) {
                LogUtil.e(TAG, "getAuthHiCode null user");
                return;
            }
            String id = user.getCorpUserId();
            if (!TextUtils.isEmpty(id)) {
                try {
                    String idString = hiAppKey + "#" + id + "#" +
                            ServerTimeLogic.getInstance().getServerTime() / 1000L;

                    byte[] encrypted = DataEncryptor.encryptString(idString);
                    String encrptString = Base64.encodeToString(encrypted, Base64.NO_WRAP);

                    customHeaders.put("hicode", "android." + id + "." + toHexString(encrptString));
                } catch (Exception e) {
                    LogUtil.e(TAG, "", e);
                }
            }
        }
    }


    // 字符串16进制函数
    private String toHexString(String s) {
        // Appends each char's hex code without padding. Base64 output uses only characters between
        // 0x2B and 0x7A, so each one becomes exactly two digits; "Az" becomes "417a".
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            int ch = (int) s.charAt(i);
            String s4 = Integer.toHexString(ch);
            str = str + s4;
        }
        return str;
    }

    /**
     * Resolves a relative link against the web view's current URL and rootPath, then opens the
     * result as an app page carrying the same key and group.
     */
    @Override
    public void checkUrlAndStartNewWebview(String url) {
        if (!TextUtils.isEmpty(url) && mController != null) {
            String resultUrl = hiAppPresenter.resolveUrl(mController.getCurrentUrl(), url, rootPath);
            AppOpenLogic.getInstance().openAppById(this, resultUrl, hiAppKey, groupId);
        }
    }

    @Override
    public void startNewCommonWebview(String url) {
        if (StringUtil.isNotBlank(url)) {
            AppOpenLogic.getInstance().openInWebView(this, url);
        }
    }

    /**
     * Clears the beep verifying flag on every finish of this screen, whichever path led to it.
     */
    @Override
    public void finish() {
        BeepLogic.getInstance().setVerifying(false);
        super.finish();
        LogUtil.D(TAG, "----finish----");
    }

    /**
     * Opens a child page of the same app: key, group, rootPath and type are carried over, the
     * title is shown and the page is not marked as root.
     */
    public void startNewWebview(Context context, String url) {
        Intent intent = new Intent(context, HiAppActivity_.class);
        intent.putExtra("hiAppKey", hiAppKey);
        intent.putExtra("hiGroupId", groupId);
        intent.putExtra("hi_app_url", url);
        intent.putExtra("is_title_hide", false);
        intent.putExtra("is_auto_finish", false);
        intent.putExtra("is_root", false);
        if (!TextUtils.isEmpty(rootPath)) {
            intent.putExtra("root_path", rootPath);
        }
        intent.putExtra("type", hiAppType);
        context.startActivity(intent);
    }

    /**
     * Resumes the controller before notifying the page modules, then tells the page it is visible;
     * onPause runs the same steps in reverse order.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mController != null) {
            mController.onResume();
            onWebViewStart();
        }
        setVisibilityChangeResult(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mController != null) {
            onWebViewStop();
            mController.onPause();
        }
        setVisibilityChangeResult(false);
    }

    /**
     * Tells the page its visibility when it registered LISTENER_VISIBILITY_CHANGE, for example
     * {"visibility":"hidden"} on pause.
     */
    private void setVisibilityChangeResult(boolean isVisible) {
        final ResultCallback resultCallback = jsFunctionMap.get("LISTENER_VISIBILITY_CHANGE");
        if (resultCallback != null) {
            WritableJBMap param = new WritableJBMap.Create();
            param.putString("visibility", isVisible ? "visible" : "hidden");
            resultCallback.call(param);
        }
    }


    /**
     * Hands the last loaded URL to the cache manager for file updates (app id 0 for a non-numeric
     * key), releases the input bar, then clears the proxy, the shake listener and the web view.
     * The event listener is detached before the controller exits and is destroyed; menus,
     * overlays, bridge and any FaceLogic context are cleared last.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        try {
            long url = StringUtil.isNumeric(hiAppKey) ? Long.valueOf(hiAppKey) : 0;
            //更新文件
            WebviewCacheManager.getInstance().downloadAppFile(new URL(finalUrl), url);
        } catch (MalformedURLException e) {
            LogUtil.e(TAG, "updateFiles MalformedURLException");
        }

        hiWebInputViewStub.release();
        super.onDestroy();
        //destory的时候需要告知ProxyManager.
        ProxyManager.getInstance().clearProxy();
        stopShakeListener();
        removeWebViewFromContainer();
        if (mController != null) {
            //销毁对象:释放webview资源
            mController.setWebEventListener((WebEventListener) null);
        }
        // Unregisters from the bus registered in onCreate, so this screen stops receiving bus
        // events once destroyed.
        HiApplication.getInstance().unregisterBus(this);
        if (mController != null) {
            mController.onExit();
            mController.onDestroy();
        }

        mTabMenuItems.clear();
        mSelectMenuItems.clear();
        if (titleView != null) {
            titleView.removeAllViews();
            titleView = null;
        }
        if (menuView != null) {
            menuView.removeAllViews();
            menuView = null;
        }
        mTitleTabMenuView = null;
        mTitleSelectMenuView = null;
        hideDownloading();
        hideLoadingProgress();
        // Only type 0 pages cancel the app notification.
        if (hiAppType == 0) {
            Notifier.cancelNotification();
        }
        VoiceDaemonService.stop(this);

        //jsbridge的释放（例如业务组的监听）
        if (jsBridge != null) {
            jsBridge.release();
        }

        //这里把取图处理用的hiappactivity置空
        if (needClearFaceLogicContext) {
            FaceLogic.getInstance().setContext(null);
        }

        OpenFileUtil.clearPendingOpen();

        LogUtil.D(TAG, "----onDestory---" + System.currentTimeMillis());
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        LogUtil.D(TAG, "----onUserLeaveHint----");
    }

    private void removeWebViewFromContainer() {
        if (webView != null) {
            webView.removeAllViews();
        }
    }

    // 重写返回键
    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.D(TAG, "----onKeyUp---- keyCode = " + keyCode);
        // Back is acted on at key up, and only for a tracked press that was not canceled. With the
        // input bar showing, a visible extra panel is closed and the press ends there; otherwise
        // the keyboard is hidden and back goes on. The stub may also consume back by itself.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (hiWebInputViewStub.isShowing()) {
                    if (hiWebInputViewStub.getInputView() != null) {
                        if (hiWebInputViewStub.getInputView().getRootPanel().getVisibility() == View.VISIBLE) {
                            hiWebInputViewStub.getInputView().hideInputMethod();
                            return true;
                        }
                        hiWebInputViewStub.getInputView().hideInputMethod();
                    }
                    if (event.isTracking() && !event.isCanceled()) {
                        onBackKey();
                    }
                    return true;
                } else if (hiWebInputViewStub.consumeBackKey()) {
                    return true;
                }
                if (event.isTracking() && !event.isCanceled()) {
                    onBackKey();
                    return true;
                }
                break;
            default:
        }
        return false;
    }

    //隐藏键盘
    private void hideInputWindow() {
        // Hides the soft keyboard only when a focused view has a window token; otherwise there is
        // nothing to hide.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            ((InputMethodManager) ObjectUtils.requireNonNull(getSystemService(Context.INPUT_METHOD_SERVICE)))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Steps back in web history first and posts BackHiAppEvent, which shows the close button. With
     * no history, a screen with no second activity under it starts MainActivity and finishes;
     * otherwise the keyboard is hidden, the page's gesture verify listener gets false, and the
     * screen finishes.
     */
    private void onBackKey() {
        if (mController != null) {
            if (mController.canGoBack()) {
                HiApplication.getInstance().postBusEvent(new BackHiAppEvent());
                mController.goBack();
                return;
            }

            if (getSecondActivity() == null) {
                ActivityNavigator.startActivityWithAnim(this, MainActivity.class);
                finish();
            } else {
                hideInputWindow();
                CallJsFunctionEvent.callFunction("LISTENER_BEEP_GESTURE_VERIFY", false);
                finish();
                HiApplication.getInstance().postBusEvent(new BackHiAppEvent());
            }
        }

    }

    @UiThread
    @Override
    public void showListDialog(String title, boolean isCancelable, String cancelTxt,
                               final List<DialogItemFastJson> items) {
        // Shows the item names with a cancel button; a chosen item with a non-empty value goes to
        // clickDialog together with its toast. A null or empty list shows nothing.
        if (items != null && items.size() > 0) {
            final String[] listViewItems = new String[items.size()];
            for (int i = 0; i < items.size(); ++i) {
                listViewItems[i] = items.get(i).getName();
            }
            DialogLogic.getInstance().showListDialogWithButton(this, title, listViewItems, cancelTxt,
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position < items.size()) {
                                DialogItemFastJson item = items.get(position);
                                if (item != null && item.getValue() != null && item.getValue().length() > 0) {
                                    clickDialog(item.getValue(), item.getToast());
                                }
                            }
                        }
                    }, null).setCancelable(isCancelable);
        }
    }

    @UiThread
    @Override
    public void showCheckBoxDialog(String title, boolean isCancelable, List<DialogItemFastJson> items,
                                   final DialogItemFastJson rightItem, final DialogItemFastJson leftItem) {

        // A null list is treated as empty, which still shows the dialog with its buttons.
        if (items == null) {
            items = new ArrayList<>();
        }

        final List<DialogItemFastJson> itemList = items;
        final String[] listViewItems = new String[items.size()];

        // cul the already selected indexes
        List<Integer> selectedIndexes = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            listViewItems[i] = items.get(i).getName();
            // Items whose isSelected is positive start checked.
            if (items.get(i).getIsSelected() > 0) {
                selectedIndexes.add(i);
            }
        }

        final int[] selectedList = new int[selectedIndexes.size()];
        for (int i = 0; i < selectedIndexes.size(); ++i) {
            selectedList[i] = selectedIndexes.get(i);
        }

        // Left and right buttons each report a hand-built JSON of their own value and the chosen
        // item values; left "ok" with rows 0 and 2 chosen, valued a and c, gives
        // {"value":"ok","selected":["a","c"]}. A comma goes in only when the last char is not '[',
        // so the first entry has none. Both handlers return true.
        DialogLogic.getInstance().showChoiceDialog(this, title, leftItem != null ? leftItem.getName() : null,
                rightItem != null ? rightItem.getName() : null, listViewItems, selectedList,
                new DialogLogic.ChoiceValidator() {
                    @Override
                    public boolean acceptSelection(int[] selections) {
                        if (leftItem != null) {
                            StringBuilder json = new StringBuilder();
                            json.append("{\"value\":\"").append(leftItem.getValue()).append("\",");
                            json.append("\"selected\":[");
                            if (selections != null) {
                                for (int position : selections) {
                                    DialogItemFastJson item = itemList.get(position);
                                    if (json.charAt(json.length() - 1) != '[') {
                                        json.append(",");
                                    }
                                    json.append("\"").append(item.getValue()).append("\"");
                                }
                            }
                            json.append("]}");
                            clickChecklboxDialog(json.toString(), leftItem.getToast());
                        }
                        return true;
                    }

                    @Override
                    public boolean acceptDeselection(int[] selections) {
                        if (rightItem != null) {
                            StringBuilder json = new StringBuilder();
                            json.append("{\"value\":\"").append(rightItem.getValue()).append("\",");
                            json.append("\"selected\":[");
                            if (selections != null) {
                                for (int position : selections) {
                                    DialogItemFastJson item = itemList.get(position);
                                    if (json.charAt(json.length() - 1) != '[') {
                                        json.append(",");
                                    }
                                    json.append("\"").append(item.getValue()).append("\"");
                                }
                            }
                            json.append("]}");
                            clickChecklboxDialog(json.toString(), rightItem.getToast());
                        }
                        return true;
                    }
                }).setCancelable(isCancelable);
    }

    @Override
    public void showYesnoDialog(String title, boolean isCancelable, String content,
                                final DialogItemFastJson rightItem, final DialogItemFastJson leftItem) {
        // With both buttons a two-button dialog maps left and right to their items. With one, both
        // callbacks of the single-button dialog report that item. With neither, nothing is shown.
        if (rightItem != null || leftItem != null) {
            if (rightItem != null && leftItem != null) {
                DialogLogic.getInstance().showFourFieldDialog(this, title, content,
                        leftItem.getName(), rightItem.getName(), new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                clickDialog(leftItem.getValue(), leftItem.getToast());
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                clickDialog(rightItem.getValue(), rightItem.getToast());
                                return true;
                            }
                        }).setCancelable(isCancelable);
            } else {
                final DialogItemFastJson item = rightItem != null ? rightItem : leftItem;
                DialogLogic.getInstance().showContextDialog(this, title, content, item.getName(),
                        new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                clickDialog(item.getValue(), item.getToast());
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                clickDialog(item.getValue(), item.getToast());
                                return true;
                            }
                        }).setCancelable(isCancelable);
            }
        }
    }

    @UiThread
    @Override
    public void setTextTitle(String title) {
        setTextTitleSync(title);
    }

    @SuppressLint("InflateParams")
    @Override
    public void setClickTitle(final String title, final int index) {
        // Replaces the title with a tappable label. index picks an icon from the white navbar
        // array and falls back to the default arrow past its end, such as index 7 with 5 icons; a
        // negative index hides the icon. Taps are throttled to one per 1000 ms and report "click"
        // to LISTENER_TITLE_CLICK.
        if ((titleLayout != null) && (titleView != null) && (mTitleTextView != null) &&
                !TextUtils.isEmpty(title)) {
            int count = titleView.getChildCount();
            // Keeps only the first child of titleView and drops any earlier custom title.
            if (count > 1) {
                titleView.removeViews(1, count - 1);
            }

            if (mTitleTextView != null) {
                mTitleTextView.setVisibility(View.GONE);
            }

            int resId = R.layout.hi_app_title_select_menu;
            mTitleTabMenuView = getLayoutInflater().inflate(resId, null);

            if (mTitleTabMenuView != null) {
                mCenterSelectMenuTextView = (TextView) mTitleTabMenuView.findViewById(R.id.forward_menu_text);
                titleView.addView(mTitleTabMenuView);

                mCenterSelectMenuTextView.setText(title);
                int defaultDrawable = R.drawable.hi_app_title_click_down;
                final ImageView img =
                        (ImageView) mTitleTabMenuView.findViewById(R.id.forward_menu_down_indicator);
                if (index > -1) {
                    TypedArray typedArray = getResources().obtainTypedArray(R.array.webview_navbar_icon_white);
                    int iconId = (index < typedArray.length() ?
                            typedArray.getResourceId(index, defaultDrawable) : defaultDrawable);
                    // The typed array is recycled right after the one lookup it is needed for.
                    typedArray.recycle();
                    img.setImageDrawable(ContextCompat.getDrawable(this, iconId));
                } else {
                    img.setVisibility(View.INVISIBLE);
                }
                mTitleTabMenuView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                mTitleTabMenuView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentClickTime = Calendar.getInstance().getTimeInMillis();
                        if (currentClickTime - lastClickTime > 1000) {
                            ResultCallback clickTitleCallback = jsFunctionMap.get("LISTENER_TITLE_CLICK");
                            if (clickTitleCallback != null) {
                                clickTitleCallback.call("click");
                            }
                            lastClickTime = currentClickTime;
                        }
                    }
                });
            }
        }
    }

    @SuppressWarnings("deprecation")
    void setTextTitleSync(String title) {
        // Centers the text title by giving it equal margins on both sides, the larger of the left
        // and right occupied widths. At density 3 the padding is 30; back 120 plus visible close
        // 90 makes left 240, a visible menu 150 makes right 180, so both margins are 240. Widths
        // read 0 before layout, which is why layout listeners call this again.
        if ((titleLayout != null) && (titleView != null) && (mTitleTextView != null) &&
                !TextUtils.isEmpty(title)) {

            int count = titleView.getChildCount();
            if (count > 1) {
                titleView.removeViews(1, count - 1);
            }

            // A text title replaces any tab strip or dropdown; dropping the reference also stops
            // the layout listeners from rebuilding it.
            if (mTitleTabMenuView != null) {
                mTitleTabMenuView.setVisibility(View.GONE);
                mTitleTabMenuView = null;
            }
            int padding = (int) (MARGIN_A * this.getResources().getDisplayMetrics().density + 0.5f);
            int leftMargin = backView.getWidth();
            // The right side starts at the back button width so an empty right side still mirrors
            // the back button.
            int rightMargin = backView.getWidth();
            if (mCloseView != null && mCloseView.getVisibility() == View.VISIBLE) {
                leftMargin += mCloseView.getWidth() + padding;
            }

            if (menuView != null && menuView.getVisibility() == View.VISIBLE) {
                rightMargin = menuView.getWidth() + padding;
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (leftMargin > rightMargin) {
                layoutParams.setMargins(leftMargin, 0, leftMargin, 0);
            } else {
                layoutParams.setMargins(rightMargin, 0, rightMargin, 0);
            }
            mTitleTextView.setLayoutParams(layoutParams);
            mTitleTextView.setText(title);
            mTitleTextView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onQrCodeGet(String result) {
        LogUtil.i(TAG, "QR_DEV::onQrCodeGet: " + result);
        // The QR listener is removed as it fires, so a registration receives a single result.
        ResultCallback qrResultCallback = jsFunctionMap.remove("LISTENER_QR_CODE");
        if (qrResultCallback != null) {
            qrResultCallback.call(result);
        }
    }

    @Override
    public void clickTitle(String value) {
        // Unlike clickMenu, title clicks are not throttled.
        ResultCallback clickCallback = jsFunctionMap.get("LISTENER_TITLE_MENU_CLICK");
        if (clickCallback != null) {
            clickCallback.call(value);
        }
    }

    @Override
    public void clickMenu(String value) {
        // Accepts the click only if currentClickTime is more than 1000 ms after the last accepted
        // click; callers must stamp currentClickTime first, or a stale value may drop the click.
        if (currentClickTime - lastClickTime > 1000) {
            ResultCallback menuCallback = jsFunctionMap.get("LISTENER_MENU_BUTTON_CLICK");
            if (menuCallback != null) {
                menuCallback.call(value);
            }
            lastClickTime = currentClickTime;
        }
    }

    @UiThread
    @Override
    public void clickDialog(String value, String toast) {
        // Reports the value, then shows the item's toast if it has one; the toast appears even
        // when no listener is registered.
        ResultCallback dialogReultCallback = jsFunctionMap.get("LISTENER_DIALOG_CLICK");
        if (dialogReultCallback != null) {
            dialogReultCallback.call(value);
        }
        if (toast != null && toast.length() > 0) {
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    @UiThread
    public void clickChecklboxDialog(String value, String toast) {
        // Same as clickDialog, but for the checkbox dialog's listener key.
        ResultCallback checkboxResultCallback = jsFunctionMap.get("LISTENER_SHOW_CHECKBOX");
        if (checkboxResultCallback != null) {
            checkboxResultCallback.call(value);
        }
        if (toast != null && toast.length() > 0) {
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void setTabTitle(List<TitleItemFastJson> items) {
        // Fills up to four fixed tab views with left, center and right backgrounds: 2 items give
        // left and right, 3 give left, center and right. Null items are skipped without using a
        // tab. The last item marked default wins and starts selected, and margins are worked out
        // as in setTextTitleSync.
        if ((titleLayout != null) && (titleView != null) && (items != null) && (items.size() > 0)) {
            int count = titleView.getChildCount();
            if (count > 1) {
                titleView.removeViews(1, count - 1);
            }
            if (mTitleTextView != null) {
                mTitleTextView.setVisibility(View.GONE);
            }

            // The list is replaced, not appended to; callers that pass mTabMenuItems itself must
            // pass a copy, as the layout listeners do.
            mTabMenuItems.clear();
            mTabMenuItems.addAll(items);

            int resId = R.layout.hi_app_title_tab_menu;
            mTitleTabMenuView = getLayoutInflater().inflate(resId, null);

            if (mTitleTabMenuView != null) {
                int defaultIndex = 0;
                int i = 0;
                for (TitleItemFastJson item : mTabMenuItems) {
                    if (item != null) {
                        TextView tabView = null;
                        switch (i) {
                            case 0:
                                tabView = (TextView) mTitleTabMenuView.findViewById(R.id.title_tab1);
                                tabView.setTag(TAB_MENU_VIEW_TAG[0]);
                                tabView.setText(item.getName());
                                tabView.setBackgroundResource(R.drawable.hi_app_title_tab_menu_left_bg);
                                break;
                            case 1:
                                tabView = (TextView) mTitleTabMenuView.findViewById(R.id.title_tab2);
                                tabView.setTag(TAB_MENU_VIEW_TAG[1]);
                                tabView.setText(item.getName());
                                if (mTabMenuItems.size() == 2) {
                                    tabView.setBackgroundResource(R.drawable.hi_app_title_tab_menu_right_bg);
                                } else {
                                    tabView.setBackgroundResource(R.drawable.hi_app_title_tab_menu_center_bg);
                                }
                                break;
                            case 2:
                                tabView = (TextView) mTitleTabMenuView.findViewById(R.id.title_tab3);
                                tabView.setTag(TAB_MENU_VIEW_TAG[2]);
                                tabView.setText(item.getName());
                                if (mTabMenuItems.size() == 3) {
                                    tabView.setBackgroundResource(R.drawable.hi_app_title_tab_menu_right_bg);
                                } else {
                                    tabView.setBackgroundResource(R.drawable.hi_app_title_tab_menu_center_bg);
                                }
                                tabView.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                tabView = (TextView) mTitleTabMenuView.findViewById(R.id.title_tab4);
                                tabView.setTag(TAB_MENU_VIEW_TAG[3]);
                                tabView.setText(item.getName());
                                if (mTabMenuItems.size() == 4) {
                                    tabView.setBackgroundResource(R.drawable.hi_app_title_tab_menu_right_bg);
                                }
                                tabView.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }

                        if (tabView != null) {
                            if (item.isDefault()) {
                                defaultIndex = i;
                            }
                            tabView.setOnClickListener(mTabMenuClickListener);
                        }

                        ++i;
                        // Stops after four filled tabs; further items stay in mTabMenuItems but
                        // get no tab.
                        if (i >= 4) {
                            break;
                        }
                    }
                }

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // 设置高度
                layoutParams.height = (int) (getResources().getDimension(R.dimen.navibar_center_btns_height));
                // 设置间隔
                int padding = (int) (MARGIN_A * getResources().getDisplayMetrics().density + 0.5f);
                int leftMargin = backView.getWidth();
                int rightMargin = backView.getWidth();
                if (mCloseView != null && mCloseView.getVisibility() == View.VISIBLE) {
                    leftMargin += mCloseView.getWidth() + padding;
                }

                if (menuView != null && menuView.getVisibility() == View.VISIBLE) {
                    rightMargin = menuView.getWidth() + padding;
                }
                // Equal margins on both sides keep the strip centered, as with the text title.
                if (leftMargin > rightMargin) {
                    layoutParams.setMargins(leftMargin, 0, leftMargin, 0);
                } else {
                    layoutParams.setMargins(rightMargin, 0, rightMargin, 0);
                }
                titleView.addView(mTitleTabMenuView, layoutParams);
                mTitleTabMenuView.setLayoutParams(layoutParams);
                mTitleTabMenuView.setVisibility(View.VISIBLE);
                setTabMenuSelected(defaultIndex);
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void setSelectTitle(List<TitleItemFastJson> items) {
        // Shows the items as a dropdown title; the label starts as the first item marked default,
        // or stays empty when none is.
        if ((titleLayout != null) && (titleView != null) && (items != null) && (items.size() > 0)) {
            int count = titleView.getChildCount();
            if (count > 1) {
                titleView.removeViews(1, count - 1);
            }

            if (mTitleTextView != null) {
                mTitleTextView.setVisibility(View.GONE);
            }

            mTabMenuItems.clear();
            mTabMenuItems.addAll(items);

            int resId = R.layout.hi_app_title_select_menu;
            mTitleTabMenuView = getLayoutInflater().inflate(resId, null);

            if (mTitleTabMenuView != null) {
                mCenterSelectMenuTextView = (TextView) mTitleTabMenuView.findViewById(R.id.forward_menu_text);
                titleView.addView(mTitleTabMenuView);
                for (TitleItemFastJson item : items) {
                    if (item != null && item.isDefault()) {
                        mCenterSelectMenuTextView.setText(item.getName());
                        break;
                    }
                }
                mTitleTabMenuView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                mTitleTabMenuView.setOnClickListener(mCenterSelectMenuClickListener);
            }
        }
    }

    /**
     * 按GBK编码截断按钮文字，最多保留12个字节
     */
    private static String cutButtonTextString(String str) {
        try {
            // Counts high-bit bytes in the first 12. A double-byte GBK character has a high-bit
            // lead byte, so an odd count means byte 12 splits a character and 11 bytes are kept.
            // "a" plus six common Chinese characters is 13 bytes; the first 12 hold 11 high bytes,
            // so "a" plus five characters remain. Strings of 12 bytes or fewer come back
            // unchanged.
            byte[] bts = str.getBytes("GBK");
            if (bts.length > 12) {
                int index = 12;
                int num = 0;
                for (int i = 0; i < 12; i++) {
                    if (bts[i] < 0) {
                        num++;
                    }
                }
                if (num % 2 == 0) {
                    str = new String(bts, 0, index, "GBK");
                } else {
                    str = new String(bts, 0, index - 1, "GBK");
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An encoding failure returns "", and setButtonMenu then falls back to the full name.
            return "";
        }
        return str;
    }

    @Override
    public void setButtonMenu(final String name, final String value) {

        // The menu area is made visible even when the arguments are rejected below.
        if (this.menuView != null) {
            this.menuView.setVisibility(View.VISIBLE);
        }

        // Shows a single text button with its label cut to 12 GBK bytes; taps are stamped and go
        // through clickMenu's throttle. Any dropdown is removed first, and the title is recentered
        // once layout settles.
        if ((titleLayout != null) && (menuView != null) &&
                (mForwardMenuButton != null) && !TextUtils.isEmpty(name) &&
                !TextUtils.isEmpty(value)) {

            int count = menuView.getChildCount();
            if (count > 1) {
                menuView.removeViews(1, count - 1);
            }

            if (mTitleSelectMenuView != null) {
                mTitleSelectMenuView.setVisibility(View.GONE);
                mTitleSelectMenuView = null;
            }

            // 设置间隔
            int padding = (int) (MARGIN_A * this.getResources().getDisplayMetrics().density + 0.5f);

            mForwardMenuButton.setPadding(padding, 0, padding, 0);
            String cutName = cutButtonTextString(name);
            if (cutName != null && cutName.length() > 0) {
                mForwardMenuButton.setText(cutName);
            } else {
                mForwardMenuButton.setText(name);
            }

            mForwardMenuButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.general_tx_selector));

            mForwardMenuButton.setVisibility(View.VISIBLE);

            this.menuView.setVisibility(View.VISIBLE);

            mForwardMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.d(TAG, "WebApp::setButtonMenu click name : " + name + " value: " + value);
                    currentClickTime = Calendar.getInstance().getTimeInMillis();
                    clickMenu(value);
                }
            });
            refreshTitleWhenMenuChanged();
        }
    }

    private void refreshTitleWhenMenuChanged() {

        // Arms a one-shot layout listener on menuView. Once the new menu has been measured, the
        // text title is recentered and a visible tab strip is rebuilt from a copy of its items,
        // since setTabTitle clears mTabMenuItems before refilling it from its argument.
        isRefreshView = false;

        if (menuView == null) {
            return;
        }
        menuView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (menuView != null) {
                    // Removed first so the listener runs once per arming.
                    menuView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                if (isRefreshView) {
                    return;
                }
                isRefreshView = true;

                if (mTitleTextView != null && mTitleTextView.getVisibility() == View.VISIBLE) {
                    setTextTitleSync(mTitleTextView.getText().toString());
                }
                if (mTitleTabMenuView != null && (mTitleTabMenuView.getId() == R.id.hi_app_tab_menu_root) &&
                        (mTitleTabMenuView.getVisibility() == View.VISIBLE)) {
                    titleView.removeView(mTitleTabMenuView);
                    if (mTabMenuItems.size() > 0) {
                        List<TitleItemFastJson> mTabMenuItems_ = new ArrayList<>(mTabMenuItems);
                        setTabTitle(mTabMenuItems_);
                    }

                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setIconMenu(final List<MenuItemFastJson> items, final View.OnClickListener listener) {

        // Each item's iconId is an index into two icon arrays: white icons for bar buttons and
        // black icons for popup rows. While a tab strip with more than two tabs shows, one bar
        // button is used. Otherwise one item gives one icon, two give two icons, and three or more
        // show the first icon plus a more button whose popup lists the rest; for [A,B,C], A is on
        // the bar and B and C are in the popup.
        if (this.menuView != null) {
            this.menuView.setVisibility(View.VISIBLE);
        }


        if ((titleLayout != null) && (menuView != null) &&
                (mForwardMenuButton != null) && (items != null) && (items.size() > 0)) {
            int count = menuView.getChildCount();
            if (count > 1) {
                menuView.removeViews(1, count - 1);
            }

            if (mTitleSelectMenuView != null) {
                mTitleSelectMenuView.setVisibility(View.GONE);
                mTitleSelectMenuView = null;
            }
            // Missing entries in either array fall back to default icons.
            TypedArray typedArray = getResources().obtainTypedArray(R.array.webview_navbar_icon_white);
            int length = typedArray.length();
            int iconDrawableArray[] = new int[length];
            //定义索引
            for (int i = 0; i < length; i++) {
                iconDrawableArray[i] = typedArray.getResourceId(i, R.drawable.hi_app_title_menu_icon);
            }
            typedArray.recycle();
            typedArray = getResources().obtainTypedArray(R.array.webview_navbar_icon_black);
            length = typedArray.length();
            int iconDrawableArray1[] = new int[length];
            //定义索引
            for (int i = 0; i < length; i++) {
                iconDrawableArray1[i] = typedArray.getResourceId(i, R.drawable.hi_app_menu_icon_icon2);
            }
            typedArray.recycle();

            // Copies the items with popup icons resolved and leaves the caller's list untouched.
            List<MenuItemFastJson> field = new ArrayList<>();
            for (MenuItemFastJson item : items) {
                MenuItemFastJson menuItemFastJson = new MenuItemFastJson();
                menuItemFastJson.setIconId(iconDrawableArray1[item.getIconId()]);
                menuItemFastJson.setName(item.getName());
                menuItemFastJson.setValue(item.getValue());
                field.add(menuItemFastJson);
            }

            mSelectMenuItems.clear();
            mSelectMenuItems.addAll(field);
            mForwardMenuButton.setText(null);
            // With a wide tab strip there is room for one button: either the single icon or the
            // more button that lists every item.
            if (mTitleTabMenuView != null && (mTitleTabMenuView.getId() == R.id.hi_app_tab_menu_root) &&
                    (mTitleTabMenuView.getVisibility() == View.VISIBLE) && mTabMenuItems.size() > 2) {
                if (items.size() == 1) {
                    mForwardMenuButton.setVisibility(View.VISIBLE);
                    mForwardMenuButton.setBackgroundResource(iconDrawableArray[items.get(0).getIconId()]);
                    mForwardMenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            currentClickTime = Calendar.getInstance().getTimeInMillis();
                            clickMenu(items.get(0).getValue());
                        }
                    });
                } else {
                    mForwardMenuButton.setVisibility(View.VISIBLE);
                    mForwardMenuButton.setBackgroundResource(R.drawable.hi_app_title_menu_more);
                    mForwardMenuButton.setOnClickListener(listener);
                }
            } else {
                if (items.size() == 1) {
                    mForwardMenuButton.setVisibility(View.VISIBLE);
                    mForwardMenuButton.setBackgroundResource(iconDrawableArray[items.get(0).getIconId()]);
                    mForwardMenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            currentClickTime = Calendar.getInstance().getTimeInMillis();
                            clickMenu(items.get(0).getValue());
                        }
                    });
                } else if (items.size() == 2) {
                    if (mForwardMoreMenuButton != null) {
                        menuView.addView(mForwardMoreMenuButton);
                        mForwardMenuButton.setVisibility(View.VISIBLE);
                        mForwardMenuButton.setBackgroundResource(iconDrawableArray[items.get(0).getIconId()]);
                        mForwardMenuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                currentClickTime = Calendar.getInstance().getTimeInMillis();
                                clickMenu(items.get(0).getValue());
                            }
                        });

                        mForwardMoreMenuButton.setVisibility(View.VISIBLE);
                        mForwardMoreMenuButton.setBackgroundResource(iconDrawableArray[items.get(1).getIconId()]);
                        mForwardMoreMenuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                currentClickTime = Calendar.getInstance().getTimeInMillis();
                                clickMenu(items.get(1).getValue());
                            }
                        });

                        if (mTitleTextView != null && mTitleTextView.getVisibility() == View.VISIBLE) {
                            setTextTitleSync(mTitleTextView.getText().toString());
                        }
                    }
                } else {
                    if (mForwardMoreMenuButton != null) {
                        menuView.addView(mForwardMoreMenuButton);
                        mForwardMenuButton.setVisibility(View.VISIBLE);
                        mForwardMenuButton.setBackgroundResource(iconDrawableArray[items.get(0).getIconId()]);
                        mForwardMenuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                currentClickTime = Calendar.getInstance().getTimeInMillis();
                                clickMenu(items.get(0).getValue());
                            }
                        });

                        mForwardMoreMenuButton.setVisibility(View.VISIBLE);
                        mForwardMoreMenuButton.setBackgroundResource(R.drawable.hi_app_title_menu_more);
                        mForwardMoreMenuButton.setOnClickListener(listener);
                        // The first item is already on the bar, so it is removed from the popup
                        // list to keep row positions aligned with the rows shown.
                        mSelectMenuItems.remove(0);

                        if (mTitleTextView != null && mTitleTextView.getVisibility() == View.VISIBLE) {
                            setTextTitleSync(mTitleTextView.getText().toString());
                        }
                    }
                }

            }

            this.menuView.setVisibility(View.VISIBLE);
            refreshTitleWhenMenuChanged();
        }
    }

    @Override
    public void setListMenu(String name, final List<MenuItemFastJson> items,
                            final View.OnClickListener listener) {

        // A named menu shows a text button and an unnamed one shows the default right-button icon.
        // The click listener comes from the caller, such as the default share menu's listener.
        if (this.menuView != null) {
            this.menuView.setVisibility(View.VISIBLE);
        }

        if ((titleLayout != null) && (menuView != null) &&
                (mForwardMenuButton != null) && (items != null) && (items.size() > 0)) {
            int count = menuView.getChildCount();
            if (count > 1) {
                menuView.removeViews(1, count - 1);
            }

            if (mTitleSelectMenuView != null) {
                mTitleSelectMenuView.setVisibility(View.GONE);
                mTitleSelectMenuView = null;
            }

            mSelectMenuItems.clear();
            mSelectMenuItems.addAll(items);

            // 设置间隔
            int padding = (int) (MARGIN_A * this.getResources().getDisplayMetrics().density + 0.5f);
            mForwardMenuButton.setPadding(padding, 0, padding, 0);

            if (!TextUtils.isEmpty(name)) {
                mForwardMenuButton.setText(name);
                mForwardMenuButton.setBackgroundResource(R.drawable.general_tx_selector);
            } else {
                mForwardMenuButton.setText(null);
                mForwardMenuButton.setBackgroundResource(R.drawable.hi_app_title_right_btn_selector);
            }

            mForwardMenuButton.setVisibility(View.VISIBLE);

            this.menuView.setVisibility(View.VISIBLE);

            mForwardMenuButton.setOnClickListener(listener);
            refreshTitleWhenMenuChanged();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void setSelectMenu(final List<MenuItemFastJson> items) {

        // Replaces the right button with a dropdown whose label starts at the first default item;
        // the title is recentered even when the items are rejected.
        if (this.menuView != null) {
            this.menuView.setVisibility(View.VISIBLE);
        }

        if ((titleLayout != null) && (menuView != null) && (items != null) && (items.size() > 0)) {
            int count = menuView.getChildCount();
            if (count > 1) {
                menuView.removeViews(1, count - 1);
            }

            if (mForwardMenuButton != null) {
                mForwardMenuButton.setVisibility(View.GONE);
            }

            mSelectMenuItems.clear();
            mSelectMenuItems.addAll(items);

            int resId = R.layout.hi_app_title_select_menu;
            mTitleSelectMenuView = getLayoutInflater().inflate(resId, null);

            if (mTitleSelectMenuView != null) {
                mSelectMenuTextView = (TextView) mTitleSelectMenuView.findViewById(R.id.forward_menu_text);
                menuView.addView(mTitleSelectMenuView);
                for (MenuItemFastJson item : items) {
                    if (item != null && item.isDefault()) {
                        mSelectMenuTextView.setText(item.getName());
                        break;
                    }
                }
                mTitleSelectMenuView.setVisibility(View.VISIBLE);
                menuView.setVisibility(View.VISIBLE);
                mTitleSelectMenuView.setOnClickListener(mSelectMenuClickListener);
            }
        }

        refreshTitleWhenMenuChanged();
    }

    @UiThread
    @Override
    public void showToast(String text, int duration) {
        // Zero or a negative duration means a short toast; any positive value means a long one.
        if (duration <= 0) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void loadJS(String jsString) {
        // The script is only logged here; nothing is run.
        LogUtil.d(TAG, "WebApp::loadJS js: " + jsString);
    }

    @Override
    public void showLoadingProgress(boolean autoHide) {
        showLoadingProgress(null, autoHide);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void showLoadingProgress(String info, boolean autoHide) {
        // Shows the overlay with info or the default updating text and swallows every touch on it.
        // With autoHide a hide is posted for 5000 ms later, regardless of later shows.
        if (mLoadingTextView != null) {
            mLoadingTextView.setText(TextUtils.isEmpty(info) ? getString(R.string.updating) : info);
        }
        if (mLoadingProgressView != null) {
            LogUtil.d(TAG, "WebApp::showLoadingProgress info: " + info);
            mLoadingProgressView.setVisibility(View.VISIBLE);
            mLoadingProgressView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // 界面还在加载中，无法响应用户点击事件
                    return true;
                }
            });
            if (autoHide) {
                // 延迟自动取消
                mLoadingProgressView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingProgress();
                    }
                }, 5000);
            }
        }
    }

    @Override
    public boolean isProgressShown() {
        // The overlay counts as shown when it is VISIBLE, even if a parent currently hides it.
        return (mLoadingProgressView != null &&
                (mLoadingProgressView.isShown() || mLoadingProgressView.getVisibility() == View.VISIBLE));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void hideLoadingProgress() {
        if (mLoadingProgressView != null) {
            LogUtil.d(TAG, "WebApp::hideLoadingProgress");
            mLoadingProgressView.setVisibility(View.GONE);
            mLoadingProgressView.setOnTouchListener(null);
        }
    }

    @Override
    public void showDownloadingToBlockUI(int type) {
        // Inflates the animation stub on first use; later calls find the inflated layout by id.
        // The overlay swallows touches, and in type 1 lifting a finger reloads when the network is
        // back or shows a no-network toast.
        LogUtil.d(TAG, "WebApp::showDownloadingToBlockUI type: " + type);
        // 延迟加载
        if (mAnimationViewStub == null) {
            mAnimationViewStub = (ViewStub) findViewById(R.id.hi_loading_animation_stub);
            if (mAnimationViewStub != null) {
                mAnimationView = mAnimationViewStub.inflate();
            }
        }
        mAnimationView = findViewById(R.id.hi_loading_animation_layout);
        mAnimationView.setVisibility(View.VISIBLE);

        final GifView gifView = (GifView) mAnimationView.findViewById(R.id.gif_view);
        if (gifView != null) {
            gifView.setType(type);
        }
        if (mAnimationView != null) {
            mAnimationView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (gifView != null && gifView.getCurrentType() == 1) {
                                if (NetworkUtil.isConnected()) {
                                    hideDownloadingAndReload();
                                } else {
                                    Toast.makeText(HiAppActivity.this, R.string.alert_no_network,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        default:
                            break;
                    }

                    // 界面还在加载中，无法响应用户点击事件
                    return true;
                }
            });
        }
    }

    @Override
    public void hideDownloadingAndReload() {
        // Reloads the original hiAppUrl after hiding the overlay.
        hideDownloading();
        loadURL(hiAppUrl);
    }

    private void hideDownloading() {
        if (mAnimationView != null) {
            LogUtil.d(TAG, "WebApp::hideDownloading");
            mAnimationView.setVisibility(View.GONE);
            mAnimationView.setOnTouchListener(null);
        }
    }

    /**
     * Posts CloseAllHiAppEvent; subscribed instances, this one included, handle it through
     * closeActivitysBeforeHiAppActivity.
     */
    public void setCloseListener(View view) {
        hideInputWindow();
        HiApplication.getInstance().postBusEvent(new CloseAllHiAppEvent());
    }

    public void setBackListener(View view) {
        onBackKey();
    }

    /**
     * Finds tabs by their tags and colors the chosen one c_15 and the others c_14; a tab that is
     * not found is skipped.
     */
    void setTabMenuSelected(int index) {
        for (int i = 0; i < mTabMenuItems.size(); ++i) {
            final TextView tabView = (TextView) titleView.findViewWithTag(TAB_MENU_VIEW_TAG[i]);
            if (tabView != null) {
                if (i == index) {
                    tabView.setSelected(true);
                    tabView.setTextColor(getResources().getColor(R.color.c_15));
                } else {
                    tabView.setSelected(false);
                    tabView.setTextColor(getResources().getColor(R.color.c_14));
                }
            }
        }
    }

    @Override
    public void onLongPressEmail(String s) {
    }

    @Override
    public void onLongPressGEO(String s) {
    }

    @Override
    public void onLongPressImgAnchor(final String s) {
        LogUtil.i(TAG, "onLongPressImgAnchor: " + s);
        // Ignored when hiAppKey contains the topic app agent id. Otherwise the image is loaded and
        // the action dialog opens with the bitmap and its disk cache path, or with neither when
        // loading fails.
        if (hiAppKey != null && hiAppKey.contains(String.valueOf(Constant.TOPIC_APP_AGENT_ID))) {
            return;
        }
        ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                HiAppActivity.this.showDialog(null, null);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                File file = ImageLoaderManager.getInstance().getDiskCachedFile(s);
                String filePath = (file != null) ? file.getAbsolutePath() : null;
                HiAppActivity.this.showDialog(bitmap, filePath);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        };

        ImageLoaderManager.getInstance().loadImageWithProgress(s, imageLoadingListener, null);
    }

    void showDialog(Bitmap bitmap, final String filePath) {
        // Opens only when no dialog is showing. A bitmap is scanned for a QR code on a separate
        // thread, and a found code makes QrScanHandler add the scan row. Row 0 compresses the
        // cached file on a pool thread and forwards it as an image message, row 1 saves it to the
        // album, row 2 handles the QR result.
        if (customDialog == null || (!customDialog.dialog.isShowing())) {
            // 图片 文件 二维码 三种情况
            if (bitmap != null) {
                new QRScanThread(qrScanHandler, bitmap).start();
            }

            final ImageCompressor.CompressCallback compressCallback = new ImageCompressor.CompressCallback() {
                @Override
                public void onResult(int resultCode, ImageCompressedResult result) {
                    LogUtil.i(TAG, "onOperateFinish->resultCode:" + resultCode);
                    switch (resultCode) {
                        // Result code 1 with a bitmap and md5 forwards the image; other codes are
                        // dropped. For a full image the large md5 and size travel in the shared
                        // title and server time fields.
                        case 1:
                            if (result != null && result.bitmap != null && StringUtil.isNotBlank(result.md5)) {
                                result.bitmap.recycle();
                                ChatInformation chatInformation = new ChatInformation();
                                chatInformation.setDisplayMsgType(3);
                                chatInformation.setThumbnailUrl(result.md5);
                                if (result.isFullImage) {
                                    chatInformation.setSharedTitle(result.xlargeMd5);
                                    chatInformation.setServerTime(result.xlargeSize);
                                }
                                List<ChatInformation> chatInformations = new ArrayList<>();
                                chatInformations.add(chatInformation);
                                MessageLogic.getInstance().forwardMessages(HiAppActivity.this, chatInformations, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            customDialog = DialogLogic.getInstance().showListDialogBuilder(
                    this,
                    getString(R.string.chat_image_menu_title),
                    getResources().getStringArray(R.array.webview_press_image_menu_items),
                    true,
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    // Without a cached file there is nothing to forward, so a
                                    // retry-later toast is shown.
                                    if (filePath == null || filePath.isEmpty()) {
                                        CommonUtils.showToast(R.string.download_img_error_try_later);
                                    } else {
                                        final File file = new File(filePath);
                                        if (file.exists()) {
                                            ThreadPoolManager.getInstance().addTask(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The file name is the file's md5 with a .png
                                                    // suffix.
                                                    String fileName = FileUtil.getFileMd5(filePath) + ".png";
                                                    LogUtil.i(TAG, "filename:" + fileName);
                                                    ImageCompressor.compressWithCallback(true, file.length(), false, filePath, fileName, compressCallback);
                                                }
                                            });
                                        }
                                    }
                                    break;
                                case 1:
                                    if (filePath != null && !filePath.isEmpty()) {
                                        ImageUtils.saveImageToAlbum(filePath);
                                    } else {
                                        CommonUtils.showToast(R.string.download_img_error_try_later);
                                    }
                                    break;

                                case 2:
                                    BeepOrigin.getInstance().markFromQrImageAndScan();
                                    QrCodeLogic.getInstance().handleQrResult(HiAppActivity.this, qrResult);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        }
    }

    @Override
    public void onLongPressNumber(String s) {
    }

    @Override
    public void onLongPressSrcAnchor(String s) {
    }

    @Override
    public void onPlayVideo(String s) {
    }

    @Override
    public void onDownloadFlash(String s) {
    }

    @Override
    public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
        // Hands a download to whichever app handles ACTION_VIEW for the URL.
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    public void setSetPublic(boolean setPublic) {
        this.setPublic = setPublic;
    }

    /**
     * Parses the share extra, builds the rows with createMenu and installs them as an unnamed list
     * menu. actionMap turns popup row positions into action codes, since the rows vary with
     * permissions. Taps do nothing until the page has finished loading and the network is up.
     */
    private void showDefaultMenu() {
        if (menuView != null) {
            menuView.setVisibility(View.VISIBLE);
        }

        if (getIntent() != null) {
            String msgJson = getIntent().getStringExtra(COMMON_WEBVIEW_INTENT_SHARE);
            if (msgJson != null && msgJson.length() > 0) {
                shareMessage = ShareMessage.parseShareMsg(msgJson);
            }
        }

        final List<MenuItemFastJson> menuItems = new ArrayList<>();
        final SparseIntArray actionMap = new SparseIntArray();
        createMenu(menuItems, actionMap);

        if (menuItems.size() > 0) {
            setListMenu(null, menuItems, new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (!canShare || !NetworkUtil.isConnected()) {
                        return;
                    }
                    String[] menuStrings = new String[menuItems.size()];
                    int[] iconRes = new int[menuItems.size()];
                    int i = 0;
                    for (MenuItemFastJson item : menuItems) {
                        menuStrings[i] = item.getName();
                        iconRes[i] = item.getIconId();
                        i++;
                    }

                    PopupManager.getInstance().showIconPopup(R.id.root, view, HiAppActivity.this,
                            menuStrings, iconRes, new AdapterView.OnItemClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Codes 0, 5, 6, 7 and 8 share. Without a prepared message the
                                    // page is asked for its HTML through the bridge, passing the
                                    // action code.
                                    switch (actionMap.get(position)) {
                                        case 0:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                            if (prepareShareMessage != null) {
                                                switch (actionMap.get(position)) {
                                                    case 0:
                                                        ShareLogic.getInstance().shareToTargets(HiAppActivity.this,
                                                                prepareShareMessage, shareSuccessHandler, null, false);
                                                        BusinessReport.reportShareTo(1, prepareShareMessage.contentUrl);
                                                        break;
                                                    case 5: {
                                                        String shareUrl = prepareShareMessage.getContentUrl();
                                                        if (TextUtils.isEmpty(shareUrl)) {
                                                            // Falls back to the web view's original URL when the
                                                            // prepared message has no content URL.
                                                            shareUrl = mController.getOriginalUrl();
                                                        }
                                                        ShareToOtherPlatformUtil.shareWebPage(HiAppActivity.this,
                                                                prepareShareMessage.title,
                                                                prepareShareMessage.thumbUrl, shareUrl);
                                                        break;
                                                    }
                                                    case 6:
                                                    case 7:
                                                        LogUtil.w(TAG, "Menu share to wx:" + prepareShareMessage.getContentUrl() + ", " + prepareShareMessage.getTitle());
                                                        ShareContentUtil.getInstance().shareFromMenu(HiAppActivity.this, prepareShareMessage, 0, "", null, "", "", "", actionMap.get(position));
                                                        break;
                                                    case 8:
                                                        ShareContentUtil.getInstance().shareFromMenu(HiAppActivity.this, prepareShareMessage, 0, "", null, "", "", "", actionMap.get(position));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                // callJs分享
                                                if (mController != null) {
                                                    LogUtil.i(TAG, "ForwardMenuClick::share->callJs");
                                                    String call = "javascript:BaiduHiJsBridge.getHtml(" + actionMap.get(position) + ");void(0)";
                                                    mController.loadUrl(call);
                                                }
                                            }
                                            break;
                                        case 1:
                                            // 刷新
                                            if (mController != null) {
                                                mController.refresh();
                                            }
                                            break;

                                        case 2:
                                            // 复制链接地址
                                            if (mController != null) {
                                                String originUrl = mController.getOriginalUrl();
                                                StringUtil.copyToClipboard(HiAppActivity.this, originUrl);
                                                Toast.makeText(HiAppActivity.this, R.string.qr_diaplay_copy_success,
                                                        Toast.LENGTH_LONG).show();
                                                BusinessReport.reportShareTo(6, originUrl);
                                            }
                                            break;
                                        case 3:
                                            // 用浏览器打开链接
                                            if (mController != null) {
                                                currentUrl = mController.getOriginalUrl();
                                            }

                                            if (currentUrl != null && currentUrl.length() > 0) {
                                                if (!currentUrl.startsWith(HTTP_HEADER) &&
                                                        !currentUrl.startsWith("https://") &&
                                                        !currentUrl.startsWith("ftp://")) {
                                                    currentUrl = HTTP_HEADER + currentUrl;
                                                }

                                                if (mController != null) {
                                                    mController.openInBrowser(currentUrl);
                                                    BusinessReport.reportShareTo(5, currentUrl);
                                                }
                                            }
                                            break;

                                        case 4:
                                            // 查看账号
                                            if (publicAccountId != -1) {
                                                gotoPublicAccountDetail(publicAccountId);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                }
            });
        }

        refreshTitleWhenMenuChanged();
    }

    @Override
    public void menuShare(int itemId, String title, String content) {
        ShareContentUtil.getInstance().shareFromMenu(this, shareMessage, publicAccountId,
                getResources().getString(R.string.share_link),
                shareSuccessHandler, currentTiltle, title, content, itemId);
    }

    @Override
    public void uploadFileToHiServer(String taskId, String fileId) {

        // Reports failure with code 400 to UPLOAD_FILE_COMPLETION_CALLBACK plus taskId when the
        // key is missing or non-numeric, or when offline; otherwise it starts the transfer for the
        // key's agent id.
        if (StringUtil.isNull(hiAppKey) || !StringUtil.isNumeric(hiAppKey)) {
            Map<String, Object> params = new HashMap<>();
            params.put("taskID", "");
            params.put("fileID", "");
            params.put("code", 400);
            params.put("error", "agentid异常");
            CallJsFunctionEvent.callFunction("UPLOAD_FILE_COMPLETION_CALLBACK" + taskId, params);
            return;
        }

        if (!NetworkUtil.isNetworkStateConnected()) {
            Map<String, Object> params = new HashMap<>();
            params.put("taskID", "");
            params.put("fileID", "");
            params.put("code", 400);
            params.put("error", "当前没有网络连接");
            CallJsFunctionEvent.callFunction("UPLOAD_FILE_COMPLETION_CALLBACK" + taskId, params);
        } else {
            FShareLogic.getInstance().startTransaction(taskId, fileId, Long.valueOf(hiAppKey).longValue(), true);
        }

    }

    /**
     * Appends rows and records row position to action code: share 0, optional colleague circle 5,
     * notes 8, optional wx pair 6 and 7, refresh 1, copy 2, browser 3, and account view 4. Without
     * the two optional groups, rows 0 to 4 map to 0, 8, 1, 2, 3.
     */
    public void createMenu(List<MenuItemFastJson> menuItems, SparseIntArray actionMap) {
        String[] menuStrings = HiApplication.context.getResources().getStringArray(R.array.share_menu_strs);
        MenuItemFastJson item = new MenuItemFastJson();
        item.setName(menuStrings[0]);
        item.setIconId(R.drawable.share_menu);
        menuItems.add(item);
        int index = 0;
        actionMap.put(index++, 0);
        if (SharePermissionLogic.getInstance().isAgentAllowed(SharePermissionLogic.getInstance().getCcurl())) {
            MenuItemFastJson item1 = new MenuItemFastJson();
            item1.setName(HiApplication.context.getString(R.string.colleague_circle));
            item1.setIconId(R.drawable.moments);
            menuItems.add(item1);
            actionMap.put(index++, 5);
        }
        MenuItemFastJson item2 = new MenuItemFastJson();
        item2.setName(HiApplication.context.getString(R.string.add_notes));
        item2.setIconId(R.drawable.add_2_note_web);
        menuItems.add(item2);
        actionMap.put(index++, 8);

        if (SocialShareFactory.isWXShareEnabled(mController != null ? mController.getCurrentUrl() : hiAppUrl)) {
            MenuItemFastJson item3 = new MenuItemFastJson();
            item3.setName(HiApplication.context.getString(R.string.share_to_wx_contact));
            item3.setIconId(R.drawable.ic_share_wx);
            menuItems.add(item3);
            actionMap.put(index++, 6);

            MenuItemFastJson item4 = new MenuItemFastJson();
            item4.setName(HiApplication.context.getString(R.string.share_to_wx_circle));
            item4.setIconId(R.drawable.ic_share_wx_circle);
            menuItems.add(item4);
            actionMap.put(index++, 7);
        }

        MenuItemFastJson item5 = new MenuItemFastJson();
        item5.setName(menuStrings[1]);
        item5.setIconId(R.drawable.refresh_menu);
        menuItems.add(item5);
        actionMap.put(index++, 1);

        MenuItemFastJson item6 = new MenuItemFastJson();
        item6.setName(menuStrings[2]);
        item6.setIconId(R.drawable.copy_menu);
        menuItems.add(item6);
        actionMap.put(index++, 2);

        MenuItemFastJson item7 = new MenuItemFastJson();
        item7.setName(menuStrings[3]);
        item7.setIconId(R.drawable.browser_menu);
        menuItems.add(item7);
        actionMap.put(index++, 3);

        // setPublic stays true after the first add, so menus rebuilt later in this screen leave
        // the account row out.
        if (publicAccountId != -1 && !setPublic) {
            setPublic = true;
            MenuItemFastJson item8 = new MenuItemFastJson();
            item8.setName(menuStrings[4]);
            item8.setIconId(R.drawable.view_menu);
            menuItems.add(item8);
            actionMap.put(index, 4);
        }
    }

    @Override
    public void hideLoadingProgressDelay() {
        hiAppPresenter.hideLoadingProgress();
    }

    @Override
    public void showLoadingProgress(String info) {
        showLoadingProgress(info, false);
    }

    /**
     * Builds a web share with fallbacks: an empty title becomes the share link text, a null
     * description becomes "", and an empty image or content URL becomes the text "null". The app
     * id is set only when the numeric key equals the current entity's agent id. The share starts
     * at once.
     */
    @Override
    public void jsSendWebShare(String title, String description,
                               String imageUrl, String contentUrl) {
        ShareMessage m = new ShareMessage();
        m.setSource("android");
        if (title == null || title.length() == 0) {
            m.setTitle(getResources().getString(R.string.share_link));
        } else {
            m.setTitle(title);
        }

        if (null == description) {
            description = "";
        }
        m.setDescription(description);

        if (null == imageUrl || imageUrl.length() <= 0) {
            imageUrl = "null";
        }

        m.setThumbUrl(imageUrl);

        if (null == contentUrl || contentUrl.length() <= 0) {
            contentUrl = "null";
        }

        m.setContentUrl(contentUrl);

        m.setContentType(ContentType.WEB);

        if (publicAccountId != -1) {
            m.setPublicAccountId("" + publicAccountId);
        }

        if (!TextUtils.isEmpty(hiAppKey)) {
            if (TextUtils.isDigitsOnly(hiAppKey)) {
                long key = Long.parseLong(hiAppKey);
                EappEntity eapp = ActiveCenterLogic.getInstance().getMeEntity();
                if (eapp != null && eapp.getAgentId() == key) {
                    LogUtil.D(TAG, "set appagetid to sharemsg->" + hiAppKey);
                    m.setAppId(hiAppKey);
                }
            }
        }

        ShareLogic.getInstance().shareToTargets(this, m, shareSuccessHandler, null, false);
    }

    /**
     * Same fallbacks as jsSendWebShare, except empty image and content URLs become ""; the message
     * is only stored for later menu shares.
     */
    @Override
    public void jsPrepareWebShare(String title, String description,
                                  String imageUrl, String contentUrl) {
        prepareShareMessage = new ShareMessage();
        prepareShareMessage.setSource("android");
        if (title == null || title.length() == 0) {
            prepareShareMessage.setTitle(getResources().getString(R.string.share_link));
        } else {
            prepareShareMessage.setTitle(title);
        }

        if (null == description) {
            description = "";
        }
        prepareShareMessage.setDescription(description);

        if (null == imageUrl || imageUrl.length() <= 0) {
            imageUrl = "";
        }

        prepareShareMessage.setThumbUrl(imageUrl);

        if (null == contentUrl || contentUrl.length() <= 0) {
            contentUrl = "";
        }

        prepareShareMessage.setContentUrl(contentUrl);

        prepareShareMessage.setContentType(ContentType.WEB);

        if (publicAccountId != -1) {
            prepareShareMessage.setPublicAccountId(String.valueOf(publicAccountId));
        }
    }

    @Override
    public void setPublicAccountId(long publicAccountId) {
        // Rebuilding the default menu lets the account row appear.
        this.publicAccountId = publicAccountId;
        showDefaultMenu();
    }

    void gotoPublicAccountDetail(long publicAccountId) {
        // Uses the cached account when present, otherwise a stub that carries only the id.
        PublicAccount publicAccount =
                PublicAccountLogic.getInstance().getCachedPublicAccount(publicAccountId);
        if (publicAccount != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("account", publicAccount);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(HiAppActivity.this, PublicAccountDetail.class);
            startActivity(intent);
        } else {
            PublicAccount account = new PublicAccount();
            account.setId(publicAccountId);
            Bundle bundle = new Bundle();
            bundle.putSerializable("account", account);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(HiAppActivity.this, PublicAccountDetail.class);
            startActivity(intent);
        }
    }

    @Override
    @Background
    public void checkUpdate() {

    }

    @Override
    public void addTask(TaskJsonEntityFastJson taskEntity) {
        if (hiAppPresenter != null) {
            hiAppPresenter.addTaskToCalendar(this, this.hiAppKey, taskEntity);
        }
    }

    /**
     * An update goes through the same call as addTask.
     */
    @Override
    public void updateTask(TaskJsonEntityFastJson taskEntity) {
        if (hiAppPresenter != null) {
            hiAppPresenter.addTaskToCalendar(this, this.hiAppKey, taskEntity);
        }
    }

    /**
     * Removal passes the task id to addSchedule.
     */
    @Override
    public void removeTask(String taskId) {
        if (hiAppPresenter != null) {
            hiAppPresenter.addSchedule(this, this.hiAppKey, taskId);
        }
    }

    public void loginPassport() {
        LogUtil.w(TAG, "loginPassportLogic has been removed loginPassport");
    }

    @Override
    public void loginPassportNormal() {
        LogUtil.w(TAG, "loginPassportLogic has been removed loginPassportNormal");
    }

    @Override
    @UiThread
    public void getQrCode() {
        // Scans, expands a possible short URL, and only on success passes the long URL to
        // onQrCodeGet; failures are logged and the page gets nothing.
        MdcManager.getInstance().getProtocolInterpreter().create(QrService.class)
                .startQrScanActivityForResult(this, new QrScanResult() {
                    @Override
                    public void onResult(final String ret) {
                        ShortUrlLogic.expandUrl(ret, new ShortUrlLogic.LongUrlCallback() {
                            @Override
                            public void onLongUrl(ShortUrlLogic.Result result, String url) {
                                if (result == ShortUrlLogic.Result.SUCCESS) {
                                    onQrCodeGet(url);
                                } else {
                                    LogUtil.e("ShortUrlLogic", "换地址失败 ret: " + ret + " result: " + result);
                                }
                            }
                        });

                    }
                });
    }

    @Override
    public void getQrCodeCamera() {
        // Starts the scanner without a result callback, unlike getQrCode.
        MdcManager.getInstance().getProtocolInterpreter()
                .create(QrService.class).startQrScanActivity(this);
    }

    @Override
    @UiThread
    public void shake() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.a_anim);
        if (rootView != null && anim != null) {
            rootView.startAnimation(anim);
        }
    }

    public void setLocation(String lon) {
    }

    private void onWebViewStart() {
        // Page modules are told about resume and pause only once a web view exists.
        if (mController == null || mController.getWebViewContainer() == null) {
            return;
        }
        NativePageModule.onResume(mController.getWebViewContainer().getWebView());
    }

    private void onWebViewStop() {
        if (mController == null || mController.getWebViewContainer() == null) {
            return;
        }
        NativePageModule.onPause(mController.getWebViewContainer().getWebView());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(HiWebView view, String url) {
        // Serves cached responses looked up by URL and app id, with 0 for a non-numeric key.
        long id = 0;
        if (StringUtil.isNumeric(hiAppKey)) {
            id = Long.valueOf(hiAppKey);
        }
        return WebviewCacheManager.getInstance().getCachedResponse(url, id);
    }

    @Override
    public void onPageFinished(HiWebView view, String url) {
        // Stores the URL for onDestroy's cache update. On the first finish after a start it queues
        // scripts for the bridge: the topic app gets openAppFromNotify with {"data": hiAppData},
        // and pending file data adds a pendingListener call. The bridge gets null when there is no
        // script, then its own script is injected.
        finalUrl = url;
        if (jsBridge != null && !isInjected) {
            String needExeJS = "";
            if (hiAppKey != null && hiAppKey.equals(String.valueOf(Constant.TOPIC_APP_AGENT_ID)) && !TextUtils.isEmpty(hiAppData)) {
                LogUtil.d(TAG, "execute group app topic js function. app data is:" + hiAppData);
                JSONObject dataParam = new JSONObject();
                dataParam.put("data", hiAppData);
                String param = dataParam.toJSONString();
                needExeJS = "console.log('@@@openAppFromNotify@@');window.openAppFromNotify(" + param + ")";
            }

            if (StringUtil.hasNonBlankText(sendToAppFileData)) {
                String fileData = toJsonLiteral(sendToAppFileData);
                if (fileData != null) {
                    needExeJS = needExeJS + "console.log('file.pendingListener');" + "window." + "BdHiJs.appnative.file.pendingListener("
                            + fileData + ")";
                }
            }

            if (StringUtil.hasNonBlankText(needExeJS)) {
                LogUtil.d(TAG, "js function: " + needExeJS);
                jsBridge.executeJSAfterBridgeReady(needExeJS);
            } else {
                jsBridge.executeJSAfterBridgeReady(null);
            }

            jsBridge.injectJs(view);
            isInjected = true;
        }
        LogUtil.d(TAG, "WebApp::onPageFinished url: " + url);
        hiAppPresenter.onPageFinished(view, url);

        // Sharing is enabled only when loading was not stopped.
        if (!isStopLoading) {
            canShare = true;
        }
    }

    /**
     * Parses and reserializes so only valid JSON is placed into the script; invalid input returns
     * null and the call is skipped.
     */
    private static String toJsonLiteral(String json) {
        try {
            return JSON.toJSONString(JSON.parse(json));
        } catch (Exception e) {
            LogUtil.e(TAG, "toJsonLiteral error", e);
            return null;
        }
    }

    @Override
    public void onPageStarted(HiWebView view, String url, Bitmap favicon) {
        // Resets injection and sharing so each new page gets its own bridge injection and sharing
        // waits for that page's finish.
        isInjected = false;
        isStopLoading = false;
        canShare = false;

        hiAppPresenter.onPageStarted(view, url, favicon);
    }

    @Override
    public void onProgressChanged(HiWebView view, int newProgress) {
    }

    @Override
    public boolean onJsPrompt(HiWebView view, String url, String message,
                              String defaultValue, PromptResultWrapper result) {
        // Prompts are the bridge's message channel; without a bridge none is handled.
        return (jsBridge != null && jsBridge.callJsPrompt(message, result));
    }

    @Override
    public void onReceivedTitle(HiWebView view, String title, String url) {
        LogUtil.d(TAG, "WebApp::onReceivedTitle title: " + title);
        currentTiltle = title;
        // The page title is shown only when no title came from the intent or from the URL.
        if (TextUtils.isEmpty(hiAppTitle)) {
            if (!TextUtils.isEmpty(title)) {
                setTextTitle(title);
            }
        }
    }

    @Subscribe
    public void onCorpJoinEvent(CorpJoinEvent event) {
        if (event != null) {
            // Closes the screen when a corp join event arrives while the join scan page is loaded.
            if (currentUrl != null && currentUrl.contains("ee/scan.html?joinECorpId=")) {
                finish();
            }
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View.OnClickListener getListMenuClickListener() {
        return mListMenuClickListener;
    }

    @Override
    public View.OnClickListener getIconMenuClickListener() {
        return mIconMenuClickListener;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The status bar color is applied before super.onPostCreate.
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the bridge and registers on the bus before init runs, so early prompts and
        // events find them; it also adds a database reference for the app key.
        super.onCreate(savedInstanceState);
        //创建jsbridge实例.
        jsBridge = JsBridge.loadModule(JsModuleRegistry.getInstance().getModules());
        LogUtil.d(TAG, "WebApp::onCreate");
        HiApplication.getInstance().registerBus(this);

        WebAppLogReport.getInstance().setAppName(hiAppTitle);
        WebAppLogReport.getInstance().setPageUrl(hiAppUrl);

        WebAppLogger.setEnabled(true);
        WebAppLogger.log(WebAppLogger.LogTypeEnum.clickApp, "[END]click app finish.");
        WebAppLogger.log(WebAppLogger.LogTypeEnum.initWebCore, "[START]start web app, init chrome");
        WebAppDbManager.getInstance().addDatabaseRef(hiAppKey);
    }

    @Subscribe
    public void onCloseHiAppEvent(CloseHiAppEvent event) {
        if (event != null) {
            LogUtil.D(TAG, "--onCloseHiAppEvent--" + BeepLogic.getInstance().isCloseAppOnSuccess()
                    + "|url:" + hiAppUrl);
            // Only beep pages react. Close-on-success is set; if verification already succeeded,
            // the result is OK, the state is reset, success is handled, the page gets 1 through
            // LISTENER_BEEP_GESTURE and the screen closes.
            if (!TextUtils.isEmpty(hiAppUrl) && hiAppUrl.startsWith(Constant.BEEP_URL_PREFIX)) {
                BeepLogic.getInstance().setCloseAppOnSuccess(true);
                LogUtil.E(TAG, "--onCloseHiAppEvent--" + BeepLogic.getInstance().getStatus());

                if (BeepLogic.getInstance().getStatus() == BeepStatus.SUCCESS) {
                    setResult(Activity.RESULT_OK);
                    BeepLogic.getInstance().resetState();
                    BeepLogic.getInstance().onVerifySuccess(this);
                    BeepLogic.getInstance().notifyJs("LISTENER_BEEP_GESTURE", Integer.valueOf(1));
                    finish();
                }
            }
        }
    }

    @Subscribe
    public void onCloseAllHiAppEvent(CloseAllHiAppEvent event) {
        if (event != null) {
            closeActivitysBeforeHiAppActivity();
        }
    }

    @Subscribe
    public void onBackHiAppEvent(final BackHiAppEvent event) {
        // Shows the close button, then recenters the title and rebuilds a visible tab strip once
        // the close button has a width, as refreshTitleWhenMenuChanged does for the menu.
        if (event != null && mCloseView != null && !this.isFinishing()) {
            mCloseView.setVisibility(View.VISIBLE);

            isRefreshView = false;
            mCloseView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    mCloseView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    if (isRefreshView) {
                        return;
                    }
                    isRefreshView = true;

                    if (mTitleTextView != null && mTitleTextView.getVisibility() == View.VISIBLE) {
                        setTextTitleSync(mTitleTextView.getText().toString());
                    }
                    if (mTitleTabMenuView != null && (mTitleTabMenuView.getId() == R.id.hi_app_tab_menu_root) &&
                            mTitleTabMenuView.getVisibility() == View.VISIBLE) {
                        titleView.removeView(mTitleTabMenuView);
                        if (mTabMenuItems.size() > 0) {
                            List<TitleItemFastJson> mTabMenuItems_ = new ArrayList<>(mTabMenuItems);
                            setTabTitle(mTabMenuItems_);
                        }
                    }
                }
            });
        }
    }

    @Override
    public String decrptText(String key) {
        // Returns the presenter's stored setting for the key, or "" before init.
        if (hiAppPresenter != null) {
            return hiAppPresenter.queryWebAppSetting(key);
        }
        return "";
    }

    @Override
    public void quitApp() {
        finish();
    }

    @Override
    public void setNoneMenu() {
        // Recentering is armed before hiding, so the next layout centers the title against the
        // freed right side.
        if (menuView != null) {
            refreshTitleWhenMenuChanged();
            menuView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setDefaultMenu() {
        showDefaultMenu();
    }

    /**
     * Keys this page listens to for messages from other pages.
     */
    private final Set<String> msgKeySet = new HashSet<>();

    @Override
    public void addMsgKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            msgKeySet.add(key);
        }
    }

    @Override
    public void removeMsgKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            msgKeySet.remove(key);
        }
    }

    @Override
    public void msgSend(String key, String param) {
        // Posts the message with this page's host. Screens on the same host that registered the
        // key, this one included, hand it to their page; with two pages on one host both holding
        // key k, a send from either reaches both.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(param)) {
            HiAppPageMsgEvent hiAppPageMsgEvent = new HiAppPageMsgEvent();
            hiAppPageMsgEvent.setHost(getHost());
            hiAppPageMsgEvent.setKey(key);
            hiAppPageMsgEvent.setMsg(param);
            HiApplication.getInstance().postBusEvent(hiAppPageMsgEvent);
        }
    }

    private void msgRcv(String key, String msg) {
        // Delivery needs a controller, a web view and a registered key.
        if (mController != null && msgKeySet.contains(key) && mController.getWebViewContainer() != null) {
            NativeWebViewModule.msgRcvListener(mController.getWebViewContainer().getWebView(), key, msg);
        }
    }

    /**
     * Host of the current web view URL, or "" when there is no controller or URL; a parse error
     * keeps "".
     */
    private String getHost() {
        String host = "";
        if (mController != null) {
            String url = mController.getCurrentUrl();
            if (!TextUtils.isEmpty(url)) {
                try {
                    host = Uri.parse(url).getHost();
                } catch (Exception e) {
                    LogUtil.e(TAG, "getHost error", e);
                }
            }
        }
        return host;
    }

    @Subscribe
    public void onHiAppPageMsgEvent(HiAppPageMsgEvent hiAppPageMsgEvent) {
        // Host equality is the only filter before the key check; delivery errors are logged.
        if (hiAppPageMsgEvent != null && TextUtils.equals(getHost(), hiAppPageMsgEvent.getHost())) {
            try {
                msgRcv(hiAppPageMsgEvent.getKey(), hiAppPageMsgEvent.getMsg());
            } catch (Exception e) {
                LogUtil.e(TAG, "onHiAppPageMsgEvent error", e);
            }
        }
    }

    @Override
    public void startShakeListener() {
        // Creates the detector once; calling again while listening changes nothing.
        if (shakeListener == null) {
            shakeListener = new ShakeDetector(this);
            shakeListener.setOnShakeListener(onShakeListener);
        }
    }

    // 当离开页面的时候要停止摇动监听
    @Override
    public void stopShakeListener() {
        if (shakeListener != null) {
            shakeListener.stop();
            shakeListener = null;
        }
    }

    @Override
    public void createMeeting() {
        if (hiAppPresenter != null) {
            hiAppPresenter.resetSession(this);
        }
    }

    @Override
    public void createMeetingByTopicIdAndConfId(long topicId, long confId) {
        if (hiAppPresenter != null) {
            hiAppPresenter.joinMeeting(this, topicId, confId);
        }
    }

    @Override
    public void createMeetingByTopicIdConfIdAndBoxId(long agentId, long topicId, long confId, String boxId) {
        if (hiAppPresenter != null) {
            hiAppPresenter.createMeeting(this, topicId, agentId, confId, boxId);
        }
    }

    /**
     * Resolves an app URL for the uid through the presenter, or returns "" before init.
     */
    public String getEmailFolderList(String uid) {
        if (hiAppPresenter != null) {
            return hiAppPresenter.resolveAppUrl(this, hiAppUrl, uid);
        }
        return "";
    }

    @Override
    public boolean saveAccount(String account, String password) {
        if (hiAppPresenter != null) {
            return hiAppPresenter.saveAccount(account, password);
        }
        return false;
    }

    @Override
    public void onAuthedStateChanged() {
        if (hiAppPresenter != null) {
            hiAppPresenter.onAuthedStateChanged();
            // After the presenter is informed, a screen opened on the fixed save-account page
            // closes with RESULT_OK.
            if ("https://corpass.im.example/msgroam/saveAccount.html".equals(hiAppUrl)) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Subscribe
    public void onEmailRefreshEvent(EmailRefreshEvent emailRefreshEvent) {
        // Replays the event's request code through onActivityResult as a success with no data.
        onActivityResult(emailRefreshEvent.getRequestCode(), Activity.RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on request code: message chooser, folder settings (11), page photo upload
        // (4097, used by takePic), input bar photo (4098), voice input (13); any other code
        // answers a pending file chooser if one exists.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_FOR_MESSAGE_CHOOSER) {
            LogUtil.d(TAG, "MessageChooser::onActivityResult resultCode: " + resultCode);
            if (resultCode != RESULT_OK) {
                // A canceled chooser resets the selection limit to 0.
                MessageOperationLogic.getInstance().setMaxSelectCount(0);
            } else {
                String result = MessageOperationLogic.getInstance().buildSelectedMsgsJson();
                LogUtil.d(TAG, "MessageChooser::onActivityResult result: " + result);

                // An empty selection sends nothing to the page.
                if (!TextUtils.isEmpty(result)) {
                    ResultCallback selectCallback = jsFunctionMap.get("LISTENER_MESSAGE_CHOOSER");
                    if (selectCallback != null) {
                        selectCallback.call(result);
                    }
                }
            }
        } else if (requestCode == 11) {
            LogUtil.d(TAG, "NotifyMail::Callback by folder settings: " + resultCode);
            if (resultCode == RESULT_OK) {
                String url = hiAppUrl;
                EmailNotifyManager.getInstance().openHiAppUrl(this, url);
            }
            // Code 11 closes this screen whatever the result, after reopening the app URL on
            // success.
            finish();
        } else if (requestCode == 4097) {
            // 照相
            if (resultCode == RESULT_OK) {
                // Builds the upload entity on a pool thread from the photo path and the flags
                // stored by takePic, then posts the result event that onPicJsUploadResultEvent
                // forwards.
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        String realName = Constant.PHOTO_DIR + webAppUploadFileName;
                        FileTaskInfo entity = PicUploadLogic.getInstance().getEntityFromPath(agentId, realName, needThumb, needOriginal);
                        List<FileTaskInfo> entities = new ArrayList<>();
                        entities.add(entity);
                        HiApplication.getInstance().postBusEvent(new PicJsUploadResultEvent(1, entities));
                    }
                });

            } else {
                PicUploadLogic.getInstance().postResultEvent(1);
            }

        } else if (requestCode == 4098) {
            // 拍照
            if (resultCode == RESULT_OK && hiWebInputViewStub.getInputView() != null) {
                String pathStr = Constant.PHOTO_DIR + hiWebInputViewStub.getInputView().getFileName();
                LogUtil.d(TAG, "拍照返回: " + pathStr);

                // The listener gets a two-item list: an empty text slot and the photo path.
                List<String> jsDate = new ArrayList<>();
                jsDate.add("");
                jsDate.add(pathStr);
                ResultCallback selectCallback = jsFunctionMap.get("LISTENER_INPUT_METHOD");
                if (selectCallback != null) {
                    selectCallback.call(jsDate);
                }
            }
        } else if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                HiWebInputView webInputView = hiWebInputViewStub.getInputView();
                if (webInputView != null && webInputView.getVoiceInputStub() != null) {
                    if (data != null) {
                        // voice_result fills the voice input box. Without it, voice_send is sent
                        // as input when shorter than the input limit and the box is cleared; a
                        // longer text only shows a toast.
                        CharSequence resultString = data.getCharSequenceExtra("voice_result");
                        if (resultString == null) {
                            CharSequence str = data.getCharSequenceExtra("voice_send");
                            if (str.toString().length() < webInputView.getmInputLimit()) {
                                sendInputContent(webInputView.getInputId(), str.toString());
                                // 设置输入框内容为空
                                webInputView.getVoiceInputStub().setResultText(null);
                            } else {
                                CommonUtils.showToast(R.string.chat_text_length_beyond);
                            }
                        } else {
                            webInputView.getVoiceInputStub().setResultText(resultString);
                        }
                    }
                }
            }
        } else if (mUploadMessage != null || mUploadMessageFor5 != null) {
            // Canceling answers both callbacks with null and clears them, so the page can open the
            // chooser again.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                if (mUploadMessageFor5 != null) {
                    mUploadMessageFor5.onReceiveValue(null);
                }
                mUploadMessage = null;
                mUploadMessageFor5 = null;
            } else {
                // The one Uri goes to both callbacks; the controller is told only about
                // non-canceled results.
                Uri result = hiAppWebEvent.getResultUri(requestCode, data);
                if (result != null) {
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(result);
                    }
                    if (mUploadMessageFor5 != null) {
                        Uri[] results = {result};
                        mUploadMessageFor5.onReceiveValue(results);
                    }
                } else {
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                    }
                    if (mUploadMessageFor5 != null) {
                        mUploadMessageFor5.onReceiveValue(null);
                    }
                }

                mUploadMessage = null;
                mUploadMessageFor5 = null;
                if (mController != null) {
                    mController.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void walletMain() {
        // Each wallet entry point initializes the wallet before use.
        WalletManager.getInstance().initWallet(this);
        WalletManager.getInstance().startWallet(this);
    }

    @Override
    public void walletBalance() {
        WalletManager.getInstance().initWallet(this);
        WalletManager.getInstance().startWalletBalance(this);
    }

    @Override
    public void walletPay(String params) {
        WalletManager.getInstance().initWallet(this);
        // The pay result reaches LISTENER_WALLET_LISTENER as {code, desc}, while
        // LISTENER_WALLET_SUCCESS is fired right after doPay returns, independent of that result.
        PayCallBack callBack = new PayCallBack() {
            @Override
            public void onPayResult(int resultCode, String payDesc) {
                JSONObject orderInfo = new JSONObject();
                orderInfo.put("code", resultCode);
                orderInfo.put("desc", payDesc);
                CallJsFunctionEvent.callFunction("LISTENER_WALLET_LISTENER", orderInfo);
                LogUtil.D(TAG, "Wallet onPayResult " + resultCode + " : " + payDesc);
            }

            @Override
            public boolean isHideLoadingDialog() {
                return false;
            }
        };
        WalletManager.getInstance().doPay(this, params, callBack);
        CallJsFunctionEvent.callFunction("LISTENER_WALLET_SUCCESS", null);
    }

    @Override
    public void walletBrowse(String url) {
        WalletManager.getInstance().initWallet(this);
        startActivity(new Intent(HiAppActivity.this, LightappBrowseActivity.class).putExtra("jump_url", url));
    }

    @Override
    public void calendarDetail(CalendarEventInfo calendar) {
        EmailNotifyManager.getInstance().initEmailCore();
        EmailNotifyManager.getInstance().openEmailDetail(HiAppActivity.this, calendar);
    }

    /**
     * 财神爷记录
     */
    @Override
    public void luckyMoneyMyRecord() {
        Intent intent = new Intent(HiAppActivity.this, LuckyMoneyActivity.class);
        Bundle bundle = new Bundle();
        // Key 5 selects the record page inside LuckyMoneyActivity.
        bundle.putInt("fragment_key", 5);
        intent.putExtras(bundle);
        // 进入二级页面，不能滑动返回
        startActivityWithoutSwipe(intent);
    }

    @Override
    public boolean naviBarBgColor(String colorStr) {
        // Accepts any Color.parseColor string such as #3366ff; returns false for an empty or
        // unparsable value and leaves the colors unchanged.
        if (titleLayout != null && !TextUtils.isEmpty(colorStr)) {
            try {
                int color = Color.parseColor(colorStr);
                titleLayout.setBackgroundColor(color);
                StatusBarUtil.setStatusBarColor(HiAppActivity.this, color, false);
                return true;
            } catch (IllegalArgumentException e) {
                LogUtil.E(TAG, "naviBarBgColor", e);
            }
        }
        return false;
    }

    @Override
    public void getSessionId(org.json.JSONObject jsObject) {
        EnterpriseCloudLogic.getInstance().getSessionContext(jsObject, mController);
    }

    /**
     * H5跳转到登录页面
     */
    @Override
    public boolean gotoLogin(LoginLogic.LoginInputData data) {
        LoginLogic.getInstance().gotoLogin(this, data);
        return true;
    }

    @Override
    public void refreshCookie(String url) {
        // Empty URLs are ignored; the cookie write result is not reported.
        if (!TextUtils.isEmpty(url)) {
            setCookie(url);
        }
    }

    @Override
    public void selectCountryCode(String resultStr) {
        ResultCallback selectCallback = jsFunctionMap.get("LISTENER_SELECT_COUNTRY");
        if (selectCallback != null) {
            selectCallback.call(resultStr);
        }
    }

    /**
     * Upload state shared between takePic, picPics and detectFace and the result events that
     * arrive later.
     */
    String webAppUploadFileName;
    boolean needThumb;
    boolean needOriginal;
    /**
     * -2 until a picture call sets it; the picture event handlers act only when it is 0 or more.
     */
    long agentId = -2;

    @Override
    public void detectFace(final long agentId_, final String imageData) {
        this.agentId = agentId_;

        // Needs camera permission and a usable camera; otherwise openCameraFailed reports status
        // -9. On success FaceLogic keeps this activity as its context until onDestroy clears it.
        PermissionRequester.RequestBuilder.with(getActivity()).camera().withCallback(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissionGranted, Object[] objects) {
                if (ImageUtils.isCameraAvailable(getActivity())) {
                    FaceLogic.getInstance().setContext(HiAppActivity.this);
                    FaceLogic.getInstance().detectFace(imageData, HiAppActivity.this);
                    needClearFaceLogicContext = true;
                } else {
                    openCameraFailed();
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> permissionDenied, Object[] objects, boolean[] shouldShowRequestPermissionRationale) {
                openCameraFailed();
            }
        }).setCallbackOnMain(false).check();
    }

    void openCameraFailed() {
        // Posts a result event and a status change with status -9, so the page learns the camera
        // could not open.
        PicUploadLogic.getInstance().postResultEvent(1);
        FileTaskInfo entity = new FileTaskInfo("");
        entity.setStatus(-9);
        List<FileTaskInfo> entities = new ArrayList<>();
        entities.add(entity);
        HiApplication.getInstance().postBusEvent(new PicJsUploadStatusChangeEvent(entities));
    }

    /**
     * 提交beep校验结果
     */
    @Override
    public void verifyBeepCode(BeepEntity entity) {
        BeepLogic.getInstance().verifyCode(entity, this);
    }

    @Override
    public void onDetectSuccess(final String imageBase64) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Decodes the Base64 image on a pool thread and starts uploading it; if no entity
                // can be built, status -8 is posted. A null or empty image does nothing.
                if (imageBase64 != null && !imageBase64.isEmpty()) {
                    byte[] imageBytes = Base64.decode(imageBase64, Base64.NO_WRAP);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    FileTaskInfo entity = PicUploadLogic.getInstance().getEntityFromBitmap(agentId, bitmap, false, true);
                    if (entity == null) {
                        FileTaskInfo failedEntity = new FileTaskInfo("");
                        failedEntity.setStatus(-8);
                        List<FileTaskInfo> entities = new ArrayList<>();
                        entities.add(failedEntity);
                        HiApplication.getInstance().postBusEvent(new PicJsUploadStatusChangeEvent(entities));
                    } else {
                        List<String> taskIds = new ArrayList<>();
                        taskIds.add(entity.getKey());
                        PicUploadLogic.getInstance().putEntity(entity);
                        PicUploadLogic.getInstance().startUpload(taskIds);
                        PicUploadLogic.getInstance().setWatchedLids(taskIds);
                    }
                }
            }
        });
    }

    @Override
    public void onDetectFail(final int status) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Reports the failure status from detection to the page through the same result
                // and status events as openCameraFailed.
                PicUploadLogic.getInstance().postResultEvent(1);
                FileTaskInfo entity = new FileTaskInfo("");
                entity.setStatus(status);
                List<FileTaskInfo> entities = new ArrayList<>();
                entities.add(entity);
                HiApplication.getInstance().postBusEvent(new PicJsUploadStatusChangeEvent(entities));
            }
        });
    }

    @Override
    public boolean takePic(final long agentId_, final boolean needThumb_, final boolean needOriginal_,
                           ImageUtils.GenericHolder<FileTaskInfo> fileTaskInfoGenericHolder) {
        // Stores the file name and flags that the 4097 branch of onActivityResult reads, then
        // opens the camera; it returns true regardless.
        webAppUploadFileName = ImageUtils.getFileName();
        needThumb = needThumb_;
        needOriginal = needOriginal_;
        this.agentId = agentId_;

        ImageUtils.takePhotoWithPermission(HiAppActivity.this, webAppUploadFileName, 4097);
        return true;
    }

    @Override
    public boolean picPics(long agentId_, int maxCount, boolean needThumb_, boolean needOriginal_,
                           ImageUtils.GenericHolder<FileTaskInfo> fileTaskInfoGenericHolder) {
        // Stores the flags for onPicJsUploadEvent; the folder picker gets the class name and the
        // original-image flag.
        needThumb = needThumb_;
        needOriginal = needOriginal_;
        this.agentId = agentId_;

        ImageUtils.openPhotoFoldersWithOriginal(HiAppActivity.this, maxCount, getClass().getName(), needOriginal);
        return true;
    }

    @Subscribe
    public void onPicJsUploadResultEvent(PicJsUploadResultEvent event) {
        // Result, upload and status events are forwarded only after a picture call has set a
        // non-negative agent id.
        if (agentId >= 0 && event != null && event.getData() != null) {
            PicUploadLogic.getInstance().notifyResultToJs(event, mController);
        }
    }

    @Subscribe
    public void onPicJsUploadEvent(PicJsUploadEvent event) {
        if (agentId >= 0 && event != null && event.getPhotos() != null) {
            PicUploadLogic.getInstance().uploadPhotos(event, needThumb, agentId);
        }
    }

    @Subscribe
    public void onPicJsUploadStatusChangeEvent(PicJsUploadStatusChangeEvent event) {
        if (agentId >= 0 && event != null && event.getEntities() != null && event.getEntities().size() > 0) {
            PicUploadLogic.getInstance().notifyStatusToJs(event, mController);
        }
    }

    @Override
    public void startMessageChooser(final long chatUserImid, final int chatType, final int updateMessageFlag) {
        LogUtil.d(TAG, "MessageChooser::startMessageChooser: " + chatUserImid + "|" + chatType + "|" + updateMessageFlag);
        // Allowed only when hiAppUrl starts with one fixed template page. Open chat screens are
        // closed, the selection limit is set, chatType 2, 3 and 4 map to intent types 2, 6 and 7
        // (others to 1), and the chat opens as a chooser whose result returns with
        // REQUEST_CODE_FOR_MESSAGE_CHOOSER.
        if (!TextUtils.isEmpty(hiAppUrl) && hiAppUrl.startsWith("https://im.example/impeach/template/hiDenounce.html")) {
            if (chatUserImid > 0 && chatType > 0) {
                for (Activity activity : activities) {
                    if (activity instanceof Chat) {
                        activity.finish();
                    }
                }

                MessageOperationLogic.getInstance().setMaxSelectCount(updateMessageFlag);

                int intType = 1;
                switch (chatType) {
                    case 2: {
                        intType = 2;
                        break;
                    }
                    case 3: {
                        intType = 6;
                        break;
                    }
                    case 4: {
                        intType = 7;
                        break;
                    }
                    default:
                        break;
                }
                hideInputWindow();
                Intent jumpIntent = new Intent();
                jumpIntent.setClass(HiAppActivity.this, Chat.class);
                jumpIntent.putExtra("IS_MESSAGE_CHOOSER", true);
                jumpIntent.putExtra("chatUserImid", chatUserImid);
                jumpIntent.putExtra("chat_intent_type", intType);

                startActivityForResult(jumpIntent, REQUEST_CODE_FOR_MESSAGE_CHOOSER);
            } else {
                LogUtil.e(TAG, "MessageChooser::startMessageChooser missing parameters. ");
            }
        } else {
            LogUtil.e(TAG, "MessageChooser::startMessageChooser no permission. ");
        }
    }

    @Override
    public void notifySend(WebPresenter webPresenter, AppNotifyPayload messageData) {
        LogUtil.I(TAG, "APP_MSG::notifySend:: 显示通知内容");
        // Stamps the app key as agent id, then shows a notification; a non-numeric key lands in
        // the catch and no notification is shown.
        try {
            if (messageData != null) {
                messageData.agentId = Long.valueOf(hiAppKey);
            }
            Notifier notifier = new Notifier(getActivity(), webPresenter);
            notifier.show(messageData);
        } catch (Exception e) {
            LogUtil.E(TAG, "APP_MSG::notifySend:: e->" + e.getMessage());
        }
    }

    @Override
    public void notifyListener(String args) {
        LogUtil.I(TAG, "APP_MSG::notifyListener::  args->" + args);
        ResultCallback notifyListener = jsFunctionMap.get("LISTENER_NOTIFY_SEND");
        if (notifyListener != null) {
            notifyListener.call(args);
        }
    }

    @Override
    public void setConnectionListener(WebViewPresenter2.IntSuccessCallback listener) {
        connectionListener = listener;
    }

    @Override
    public void setAppMsgRouteListener(WebViewPresenter2.StringSuccessCallback listener) {
        routeResponseListener = listener;
    }

    /**
     * Listener key to page callback. Registering a key again replaces the earlier callback, and
     * most native events look their callback up here by key.
     */
    final HashMap<String, ResultCallback> jsFunctionMap = new HashMap<>();

    @Override
    public void registerJsFunction(String key, ResultCallback listener) {
        jsFunctionMap.put(key, listener);
    }

    @Subscribe
    public void onCallJsFunctionEvent(CallJsFunctionEvent event) {
        // Lets other components reach this page's callbacks by key through the bus.
        if (event != null) {
            ResultCallback resultCallback = jsFunctionMap.get(event.getKey());
            if (resultCallback != null) {
                resultCallback.call(event.getResult());
            }
        }
    }

    @Override
    public void callback(String url) {
        try {
            ResultCallback resultCallback = jsFunctionMap.get("LISTENER_FILE_SET_STATUS");
            if (resultCallback != null) {
                resultCallback.call(url);
            }
        } catch (Exception e) {
            LogUtil.E(TAG, e.getMessage());
        }
    }


    @Override
    public void showInputBar(String keyboardType, ArrayList<String> emotions, boolean enable, int inputLimit, String value,
                             int inputFormat, String fileId, List<String> recommendList, int showAppVoice,
                             final boolean must, int height, String extra) {
        // Shows the native input bar over webView and, after the next layout, sends the page the
        // visible height in dp plus 12: 1800 px high, a 150 px bar and density 3 give (1650 / 3) +
        // 0.5 = 550.5, cast to 550, plus 12 = 562.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("ObsoleteSdkInt")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                float density = getResources().getDisplayMetrics().density;
                int weViewHeight = webView.getHeight();
                int inputViewHeight = hiWebInputViewStub.getInputBarHeight();
                LogUtil.d(TAG, "showinputBar: " + weViewHeight + " : " + inputViewHeight);
                CallJsFunctionEvent.callFunction("LISTENER_WEBVIEW_HEIGHT",
                        (int) (((weViewHeight - inputViewHeight) / density) + 0.5f) + 12);
            }
        });
        /*
         * 参数：
        	keyboardType输入类型“number”，“text”，”phone”
        	Emotions输入默认表情“{0}”
        	enable表情切换按钮隐藏（false）显示（true）
        	inputLimit输入文字字数限制为0时代表无限制
        	inputFormat输入文本字体大小为0时默认大小，
			showAppVoice 0 不显示应用内语音入口, 1 显示应用内语音入口
        	fileID文本框id参数为1时代表为文本框id
         */
        hiWebInputViewStub.setListener(this);
        hiWebInputViewStub.showInputBar(this, keyboardType,
                emotions, enable, inputLimit, value, inputFormat, fileId,
                recommendList, showAppVoice, must, height, extra);
        // Attaching after showInputBar places the prepared bar inside webView.
        hiWebInputViewStub.attachTo(webView);
    }

    @Override
    public void hideInputBar(String fileId) {
        // The listener is set before each input call so the stub reports back to this instance.
        hiWebInputViewStub.setListener(this);
        hiWebInputViewStub.hideInputBar(fileId);
    }

    @Override
    public void showEmotion(String fileId) {
        hiWebInputViewStub.setListener(this);
        hiWebInputViewStub.showEmotion(HiAppActivity.this, fileId);
    }

    @Override
    public void setHeightListener() {
        hiWebInputViewStub.setHeightListener(this);
    }

    @Override
    public void sendInputContent(String fileId, String formatedData) {
        // Wraps the structured input in a one-item list for LISTENER_INPUT_METHOD, the same key
        // the photo and voice paths use.
        String data = formatInputContent(fileId, formatedData);
        ResultCallback selectCallback = jsFunctionMap.get("LISTENER_INPUT_METHOD");
        if (selectCallback != null) {
            List<String> params = new ArrayList<>();
            params.add(data);
            selectCallback.call(params);
        }
    }

    @Override
    public void sendInputEmotion(String fileId, String data) {
        String json = formatEmotionContent(fileId, data);
        ResultCallback selectCallback = jsFunctionMap.get("LISTENER_INPUT_METHOD");
        if (selectCallback != null) {
            List<String> params = new ArrayList<>();
            params.add(json);
            selectCallback.call(params);
        }
    }

    @Override
    public void onGlobalChange(String fileId, int bottomHeight) {
        /*
         * id参数返回 string
         * top_y 输入框顶部距离页面顶部距离 int
         */
        JSONObject json = new JSONObject();
        json.put("id", fileId);
        json.put("top_y", bottomHeight);
        // The page gets {"id":…, "top_y":…} as a JSON string.
        ResultCallback inputBarCallback = jsFunctionMap.get("LISTENER_INPUT_HEIGHT_CHANGE");
        if (inputBarCallback != null) {
            inputBarCallback.call(json.toJSONString());
        }
    }

    /*
     * 文本框输入内容的格式化部分
     */
    public String formatInputContent(String fileId, String content) {
        // Splits text into text and face segments: a bracketed run matching an emoji key becomes a
        // face with its image name and id, and an unmatched run stays text. "hi[k]x" with [k] a
        // known key gives text hi, a face, then text x. An unclosed bracket at the end stays text,
        // and empty content gives an empty input array.
        JSONArray inputDataArray = new JSONArray();
        StringBuilder normalText = new StringBuilder();
        StringBuilder emotions = new StringBuilder();
        char text[] = content.toCharArray();

        boolean foundRollBack = false;
        for (int index = 0; index < text.length; ++index) {
            char currChar = text[index];
            if (currChar == '[') {
                foundRollBack = true;
                emotions.append(currChar);
            } else if (currChar == ']') {
                emotions.append(currChar);
                String emotionString = emotions.toString();
                String path = getExpressPath(emotionString);
                if (TextUtils.isEmpty(path)) {
                    normalText.append(emotions);
                } else {
                    // Text gathered before a face is flushed first so segment order follows the
                    // input.
                    if (normalText.length() > 0) {
                        JSONObject wordJSON = new JSONObject();
                        wordJSON.put("type", "text");
                        wordJSON.put("content", normalText.toString());
                        inputDataArray.add(wordJSON);
                        normalText.delete(0, normalText.length());
                    }
                    JSONObject emotionJSON = new JSONObject();
                    emotionJSON.put("type", "face");
                    emotionJSON.put("content", path);
                    emotionJSON.put("emotionId", getExpressId(emotionString));
                    inputDataArray.add(emotionJSON);
                }
                emotions.delete(0, emotions.length());
                foundRollBack = false;
            } else if (foundRollBack) {
                emotions.append(currChar);
            } else {
                normalText.append(currChar);
            }

            // At the last char, an open bracket run and pending text are flushed together as one
            // final text segment.
            if (index == text.length - 1) {
                if (emotions.length() > 0) {
                    normalText.append(emotions);
                }
                if (normalText.length() > 0) {
                    JSONObject wordJSON = new JSONObject();
                    wordJSON.put("type", "text");
                    wordJSON.put("content", normalText.toString());
                    inputDataArray.add(wordJSON);
                }
            }
        }

        JSONObject normalJson = new JSONObject();
        normalJson.put("id", fileId);
        normalJson.put("input", inputDataArray);

        return normalJson.toString();
    }

    public String formatEmotionContent(String fileId, String emotionStr) {
        // emotion is the image name for the key, or "" when the key is unknown.
        JSONObject data = new JSONObject();
        data.put("id", fileId);
        data.put("emotion_key", emotionStr);
        data.put("emotion", getExpressPath(emotionStr));
        return data.toString();
    }

    private String getExpressId(String emotion) {
        // An unknown key gives index -1, whose array lookup throws and yields "".
        try {
            int index = findExpressIndex(emotion);
            return EmojiTable.EMOTION_IDS[index];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private String getExpressPath(String emotion) {
        // Turns a resource name of the form pkg:type/name into name.png.
        try {
            int index = findExpressIndex(emotion);
            return HiApplication.context.getResources().getResourceName(
                    EmojiTable.EMOTION_RES_IDS[index]).split("/")[1] + ".png";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private int findExpressIndex(String emotion) {
        // Linear search over EmojiTable.EMOTION_KEYS; -1 when absent.
        for (int i = 0; i < EmojiTable.EMOTION_KEYS.length; ++i) {
            if (emotion.equals(EmojiTable.EMOTION_KEYS[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onNetworkTypeChanged(int networkType) {
        // Reports the status bar height to the connection listener on every network change; the
        // network type itself is only logged.
        LogUtil.I(TAG, "onNetworkTypeChanged:: networkType->" + networkType);
        if (hiAppWebEvent != null && connectionListener != null) {
            int statusBarHeight = hiAppWebEvent.getStatusBarHeight();
            connectionListener.onSuccess(statusBarHeight);
        }
    }

    @Subscribe
    public void onAppMsgPushEvent(AppMsgPushEvent event) {
        // A message for this app key goes to LISTENER_PUSH_APP_MSG as JSON and is marked consumed;
        // one for another app is stored and notified. Empty data is ignored, and a non-numeric key
        // ends in the catch.
        if (!TextUtils.isEmpty(event.appPushMsg.mData)) {
            LogUtil.I(TAG, "APP_MSG::onAppMsgPushEvent:: event.appPushMsg->" + event.appPushMsg);
            LogUtil.I(TAG, "APP_MSG::onAppMsgPushEvent:: hiAppKey->" + hiAppKey);
            try {
                if (event.appPushMsg.appId == Long.valueOf(hiAppKey)) {
                    LogUtil.I(TAG, "APP_MSG::onAppMsgPushEvent:: 相同");
                    ResultCallback pushMsgNotify = jsFunctionMap.get("LISTENER_PUSH_APP_MSG");
                    if (pushMsgNotify != null) {
                        org.json.JSONObject obj = new org.json.JSONObject();

                        obj.put("appReadCtrl", event.appPushMsg.readCtrl);
                        obj.put("groupId", event.appPushMsg.gid);
                        obj.put("unreadCount", event.unreadCount);
                        obj.put("data", event.appPushMsg.mData);
                        if (event.appPushMsg.container != null) {
                            obj.put("containerAgentId", event.appPushMsg.container.agentId);
                        }
                        LogUtil.d(TAG, "pushAppMsg: " + obj.toString());
                        pushMsgNotify.call(obj.toString());
                    }
                    GroupAppLogic.getInstance().onAppMsgConsumed(event.appPushMsg);
                } else {
                    LogUtil.I(TAG, "APP_MSG::onAppMsgPushEvent:: 不相同");
                    GroupAppLogic.getInstance().storeAppMsg(event.appPushMsg);
                    GroupAppLogic.getInstance().notifyAppMsg(getActivity(), event);
                }
            } catch (Exception e) {
                LogUtil.E(TAG, "APP_MSG::onAppMsgPushEvent:: e->" + e.getMessage());
            }
        }
    }

    /**
     * Messages in flight keyed by protocol seq. Writes are synchronized on the array, and route
     * responses or failures remove the entry.
     */
    final SparseArray<GroupAppMsgEntity> sendMsgList = new SparseArray<>();

    /**
     * Send callback for routed and dependent messages. Success only logs; failure marks a tracked
     * entity status 4, reports 401 to the page and stops tracking its seq.
     */
    public class RouteCallback implements RetryControl.SendCallback {
        @Override
        public void onSuccess(ProtocolCommand command, int retCode, long mTaskId, long uploadId, int statusCode) {
            if (!(command instanceof MsgRouteCommand)) {
                LogUtil.e(TAG, "command is not a AppMsgRouteCommand");
                return;
            }
            LogUtil.d(TAG, "RouteMessage complete: " + command.seq);
        }

        @Override
        public void onFailure(ProtocolCommand command, int error, String reason, String errorMsg) {
            int seq = command.seq;
            LogUtil.d(TAG, "RouteMessage failure: " + seq);

            if (sendMsgList.indexOfKey(seq) >= 0) {
                GroupAppMsgEntity entity = GroupAppLogic.getInstance().updateMsgStatus(seq, 4);
                if (entity != null) {
                    setSendMsgCompleteCallBack(entity, 401,
                            "route_msg失败:" + error);
                }
                synchronized (sendMsgList) {
                    sendMsgList.remove(seq);
                }
            }
        }

        public void completeSend(GroupAppMsgEntity entity, int code, String message) {
            setSendMsgCompleteCallBack(entity, code, message);
        }

        public void putSendMsg(int seq, GroupAppMsgEntity entity) {
            synchronized (sendMsgList) {
                sendMsgList.put(seq, entity);
            }
        }
    }


    @Override
    public void routeAppMsg(boolean isDownload, List<String> fileList,
                            String data, final String extraInfo) {

        // Runs on a pool thread. The agent id is the numeric key, or the current agent when that
        // is 0 or less; with neither, nothing is sent. A 32-character hex task id from a random
        // UUID goes to the page before routing, so the page can match the later completion
        // callback.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                LogUtil.I(TAG, "hashcode: " + hashCode() + " APP_MSG::onAppMsgRouteEvent:: data->" + "|");

                long agentIdendity = 0;
                if (StringUtil.isNumeric(hiAppKey)) {
                    agentIdendity = Long.valueOf(hiAppKey);
                }

                if (agentIdendity <= 0) { // webview的agentid为空时使用主agentid
                    agentIdendity = ActiveCenterLogic.getInstance().getCurrentAgentId();
                }

                if (agentIdendity <= 0) {
                    LogUtil.e(TAG, "routeAppMsg get agentId error data|agentId" + data + "|" + agentIdendity);
                    return;
                }
                String taskID = UUID.randomUUID().toString().replace("-", "").trim();
                ResultCallback jsCallback = jsFunctionMap.get("ROUTE_APP_MSG_READY_CALLBACK");
                if (jsCallback != null) {
                    jsCallback.call(taskID);
                }
                GroupAppLogic.getInstance().routeAppMsg(agentIdendity, taskID, isDownload,
                        fileList, data, extraInfo, new RouteCallback());
            }
        });
    }

    // routeAppMsg完成的回调函数
    void setSendMsgCompleteCallBack(GroupAppMsgEntity entity, int code, String message) {
        // Reports {taskID, data, code, error} to ROUTE_APP_MSG_COMPLETE_CALLBACK; the codes used
        // here are 200 on a route response, 201 sending, 203 canceled and 401 failed.
        ResultCallback jsCallback = jsFunctionMap.get("ROUTE_APP_MSG_COMPLETE_CALLBACK");
        Map<String, Object> params = new HashMap<>();
        params.put("taskID", entity.getTaskId());
        params.put("data", entity.getExtraInfo());
        params.put("code", code);
        params.put("error", message);
        if (jsCallback != null) {
            jsCallback.call(params);
        }
    }

    @Subscribe
    public void onAppFileDoneEvent(AppFileDoneEvent event) {
        // For each message waiting on this file task, codes 4, 3 and 2 report failure, cancel and
        // sending. Any other code appends the task id plus "," to the done string; when it equals
        // the dependency string the message is sent and tracked by seq. Plain string equality
        // means the match holds when files finish in the listed order: with dependencies "f1,f2,",
        // f1 then f2 gives "f1,f2," and sends.
        LogUtil.d(TAG, "文件上传完成，更新关联文本消息: " + event.code);
        String fileTaskID = event.fileTaskID;
        try {
            List<GroupAppMsgEntity> entities = GroupAppMsgDBUtil.getInstance().queryByFileTaskId(fileTaskID);
            if (entities != null && entities.size() > 0) {
                LogUtil.d(TAG, "有关联的msg数据: " + entities.size());
                for (GroupAppMsgEntity entity : entities) {
                    if (event.code == 4) {
                        setSendMsgCompleteCallBack(entity, 401, "发送失败");
                    } else if (event.code == 3) {
                        setSendMsgCompleteCallBack(entity, 203, "发送取消");
                    } else if (event.code == 2) {
                        setSendMsgCompleteCallBack(entity, 201, "发送中");
                    } else {
                        String doneDependencies = entity.getDoneDependencies() + fileTaskID + ",";
                        entity.setDoneDependencies(doneDependencies);
                        LogUtil.d(TAG, "加入已完成依赖列表: " + entity.toString());
                        if (entity.getDependencies().equals(doneDependencies)) {
                            LogUtil.d(TAG, "依赖列表等于已完成依赖列表，发送消息");
                            entity.setStatus(2);
                            int seq = GroupAppLogic.getInstance().sendAppMsg(entity.getAgentId(),
                                    entity.getData(), new RouteCallback());

                            synchronized (sendMsgList) {
                                sendMsgList.put(seq, entity);
                            }
                        }

                        // Only the completion branch writes the entity back to the database.
                        boolean updateResult = GroupAppMsgDBUtil.getInstance().update(entity, entity.getTaskId());
                        if (updateResult) {
                            LogUtil.d(TAG, "更新数据库完成: " + entity.toString());
                        } else {
                            LogUtil.d(TAG, "更新数据库失败");
                        }
                    }
                }
            } else {
                LogUtil.d(TAG, "没有关联的msg数据");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onAppRouteResponseEvent(AppRouteResponseEvent event) {
        // Only tracked seqs are handled. With an entity it is marked status 1, given the response
        // data and reported as 200; a null entry goes to the page's route listener. The seq is
        // dropped either way.
        LogUtil.I(TAG, "hashcode: " + hashCode() + " AppRouteResponseEvent:: routeResponseListener->" + routeResponseListener
                + " : " + event.seq);
        int seq = event.seq;
        if (sendMsgList.indexOfKey(seq) >= 0) {
            LogUtil.I(TAG, "有seq");
            GroupAppMsgEntity entity = sendMsgList.get(seq);
            if (entity != null) {
                entity.setStatus(1);
                entity.setExtraInfo(event.data);
                LogUtil.d(TAG, "收到消息回包，更新表数据发送状态: " + entity.toString());

                setSendMsgCompleteCallBack(entity, 200, "");
            } else {
                if (routeResponseListener != null) {
                    routeResponseListener.onSuccess(event.data);
                }
            }

            synchronized (sendMsgList) {
                sendMsgList.remove(seq);
            }
        }
    }

    @Override
    public int initWebDb(String version, final String callbackName) {
        int code;
        // Returns -1 when no user is logged in, otherwise the manager's code. The callback named
        // by the page later gets {"code":200,"message":"success"} or {"code":400,"message":…} with
        // optional parsed data.
        UserAccount account = AccountUtil.getInstance().getNowUser();
        if (account == null) {
            LogUtil.e(TAG, "initWebDb: null user");
            return -1;
        }
        code = WebAppDbManager.getInstance().init(account.imid, hiAppKey, version, new WebAppDbManager.InitCallback() {
            @Override
            public void onSuccess() {
                JSONObject param = new JSONObject();
                param.put("code", 200);
                param.put("message", "success");
                ResultCallback resultCallback = jsFunctionMap.get(callbackName);
                if (resultCallback != null) {
                    LogUtil.d(TAG, "initWebDb::onSuccess" + param.toString());
                    resultCallback.call(param.toString());
                }
            }

            @Override
            public void onError(int code, String message, String json) {
                org.json.JSONObject param = new org.json.JSONObject();
                try {
                    param.put("code", 400);
                    param.put("message", message);
                    if (!TextUtils.isEmpty(json)) {
                        param.put("data", new org.json.JSONObject(json));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "onFail", e);
                }

                ResultCallback resultCallback = jsFunctionMap.get(callbackName);
                if (resultCallback != null) {
                    LogUtil.d(TAG, "initWebDb::onFail" + param.toString());
                    resultCallback.call(param.toString());
                }
            }
        });


        return code;
    }

    @Override
    public int execSql(String sql, final String callbackName) {
        // Runs the statement for this app key; success data and error JSON both go to the callback
        // named by the page.
        return WebAppDbManager.getInstance().exec(hiAppKey, sql, new WebAppDbManager.ExecCallback() {
            @Override
            public void onSuccess(String data) {
                ResultCallback resultCallback = jsFunctionMap.get(callbackName);
                if (resultCallback != null) {
                    LogUtil.d(TAG, "execSql::onSuccess");
                    resultCallback.call(data);
                }
            }

            @Override
            public void onError(String json) {
                ResultCallback resultCallback = jsFunctionMap.get(callbackName);
                if (resultCallback != null) {
                    LogUtil.d(TAG, "execSql::onFail");
                    resultCallback.call(json);
                }
            }
        });

    }

    @Override
    public int multipleExec(String sql, final String callbackName) {
        // Same as execSql, but for several statements at once.
        return WebAppDbManager.getInstance().execMulti(hiAppKey, sql, new WebAppDbManager.ExecCallback() {
            @Override
            public void onSuccess(String data) {
                ResultCallback resultCallback = jsFunctionMap.get(callbackName);
                if (resultCallback != null) {
                    LogUtil.d(TAG, "execSql::onSuccess");
                    resultCallback.call(data);
                }
            }

            @Override
            public void onError(String json) {
                ResultCallback resultCallback = jsFunctionMap.get(callbackName);
                if (resultCallback != null) {
                    LogUtil.d(TAG, "execSql::onFail");
                    resultCallback.call(json);
                }
            }
        });
    }

    @Override
    public int getRelateMsgs() {
        // -1 when no topic parameters were passed in, otherwise 0 after handing them to
        // LISTENER_GETRELATEMSGS.
        int ret = -1;
        if (createTopicParams == null) {
            return ret;
        }
        ret = 0;
        ResultCallback resultCallback = jsFunctionMap.get("LISTENER_GETRELATEMSGS");
        if (resultCallback != null) {
            resultCallback.call(createTopicParams);
        }
        return ret;
    }

    @Override
    public void reportAppUnread(long gid, int unreadCount, boolean isLocal) {
        // The agent id is the numeric key, otherwise the current agent; with neither, nothing is
        // reported. A positive count sets lastRead to 0 and zero sets it to lastUpdate; isLocal
        // saves the app locally, otherwise reportUnread is called.
        LogUtil.d(TAG, "unreadCount: " + unreadCount + " gid:" + gid);
        int agentId = 0;
        if (StringUtil.isNumeric(hiAppKey)) {
            agentId = Integer.valueOf(hiAppKey);
        }
        LogUtil.d(TAG, "gid: " + gid + " agentID: " + agentId);

        if (agentId <= 0) {
            agentId = (int) ActiveCenterLogic.getInstance().getCurrentAgentId();
        }

        if (agentId <= 0) {
            LogUtil.e(TAG, "reportAppUnread unreadCount|gid ->" + unreadCount + "|" + gid);
            return;
        }

        GroupApp app = GroupAppLogic.getInstance().getGroupApp(gid, agentId);
        if (app != null) {
            app.setUnreadCount(unreadCount);
            if (unreadCount > 0) {
                app.setLastRead(0);
            } else {
                app.setLastRead(app.getLastUpdate());
            }

            if (isLocal) {
                GroupAppLogic.getInstance().saveGroupApp(app);
            } else {
                GroupAppLogic.getInstance().reportUnread(gid, agentId, unreadCount);
            }
        }
    }

    @Subscribe
    public void onRefreshCookieEvent(RefreshCookieEvent event) {
        // Rewrites cookies for the last URL passed to loadURL.
        LogUtil.d(TAG, "onRefreshCookieEvent:" + currentUrl);
        if (!TextUtils.isEmpty(currentUrl)) {
            refreshCookie(currentUrl);
        }
    }
}
