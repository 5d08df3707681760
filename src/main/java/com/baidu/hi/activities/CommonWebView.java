/*
 * Hosts one in-app web page in an activity built around a WebViewInitializer controller, and
 * serves as that controller's download listener, page callback and event listener. Intent extras
 * read in initParam set the start url, display mode, public-account id and share payload. onCreate
 * then builds the web view and either loads the url at once or first posts to ReloginHandler so a
 * login cookie is set. Pages call back through comma-separated prompts that onJsPrompt dispatches,
 * while the share menu pushes actions into the page as javascript: urls. File requests are held in
 * two pending callbacks that the chooser methods set and onActivityResult completes, and bus
 * subscribers refresh, reload, close the page or switch to the error hint.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.browser.sailor.ISailorDownloadListener;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.PreviewWebImageDetails;
import com.baidu.hi.bean.event.RefreshCookieEvent;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.event.CorpJoinEvent;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.http.HiSignUtil;
import com.baidu.hi.logic.ConnectionConfigurator;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.QrCodeLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.openapis.entity.OpenApiEntity;
import com.baidu.hi.proxy.event.WebErrorEvent;
import com.baidu.hi.proxy.event.WebFocusRefreshEvent;
import com.baidu.hi.proxy.event.WebRefreshEvent;
import com.baidu.hi.proxy.manager.ProxyHostVerifier;
import com.baidu.hi.proxy.manager.ProxyManager;
import com.baidu.hi.proxy.manager.WhiteListManager;
import com.baidu.hi.security.BdimHelper;
import com.baidu.hi.share.SocialShareFactory;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.QRScanThread;
import com.baidu.hi.utils.ShareContentUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.webapp.core.webview.HiWebView;
import com.baidu.hi.webapp.core.webview.JsModuleRegistry;
import com.baidu.hi.webapp.core.webview.WebEventListener;
import com.baidu.hi.webapp.core.webview.WebViewCallback;
import com.baidu.hi.webapp.core.webview.WebViewContainer;
import com.baidu.hi.webapp.core.webview.WebViewInitializer;
import com.baidu.hi.widget.CustomDialogView;
import com.baidu.hi.widget.NaviBar;
import com.baidu.webkit.sdk.ConsoleMessage;
import com.baidu.webkit.sdk.GeolocationPermissions;
import com.baidu.webkit.sdk.HttpAuthHandler;
import com.baidu.webkit.sdk.JsPromptResult;
import com.baidu.webkit.sdk.JsResult;
import com.baidu.webkit.sdk.SslErrorHandler;
import com.baidu.webkit.sdk.ValueCallback;
import com.baidu.webkit.sdk.WebChromeClient;
import com.baidu.webkit.sdk.WebResourceResponse;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/***
 * 通用WebView
 */
@SuppressLint("NewApi")
public class CommonWebView extends BaseActivity implements ISailorDownloadListener, WebViewCallback, WebEventListener {

    private static final String TAG = "CommonWebView";

    /**
     * Intent extra keys read in initParam; only the url and mode keys are public for callers that
     * build the intent.
     */
    private static final String COMMON_WEBVIEW_INTENT_IS_NAVI_VISIBLE = "common_webview_intent_is_navi_visible";
    private static final String COMMON_WEBVIEW_INTENT_NAME = "common_webview_intent_name";
    public static final String COMMON_WEBVIEW_INTENT_URL = "common_webview_intent_url";
    private static final String COMMON_WEBVIEW_INTENT_SHARE = "common_webview_intent_share";
    private static final String COMMON_WEBVIEW_INTENT_PUBLIC_ACCOUNT = "common_webview_intent_public_account";
    public static final String COMMON_WEBVIEW_INTENT_MODE = "common_webview_intent_mode";

    /**
     * Display modes from the mode extra: normal shows the bottom toolbar and follows page titles,
     * new sets a fixed title from the name extra, hide-navi hides the title bar; any other value
     * loads like normal but hides the toolbar in onCreate and ignores page titles.
     */
    public static final int MODE_NORMAL = 0;
    private static final int MODE_NEW = 1;
    private static final int MODE_HIDE_NAVI = 2;

    /**
     * Request code for the camera capture started by openCarcme, which onActivityResult routes to
     * afterOpenCamera; it has the same value as CACHOOSER_RESULTCODE.
     */
    private static final int SCAN_QR_CODE = 2;

    /**
     * Request codes: generic file chooser results pass the returned data uri straight through,
     * picture chooser results go through afterChosePic.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;
    public static final int CACHOOSER_RESULTCODE = 2;
    public static final int PICCHOOSE_RESULTCODE = 3;

    private static final int SAVE = 1;
    private static final int FORWARD = 0;
    /**
     * Prefix added by the open-in-browser actions when a url has no http, https or ftp scheme.
     */
    private final String HTTP_HEADER = "http://";

    private ImageView refresh;
    private ImageView open;
    private ImageView back;
    private ImageView next;
    private NaviBar naviBar;

    /**
     * Start url; initParam replaces this default with the url extra, which may be null, and
     * loadUrl ignores a null or empty url.
     */
    String commonWebviewUrl = "http://www.baidu.com";
    /**
     * Absolute path of the raw camera file written by the capture intent; afterOpenCamera copies
     * it to compressPath and then deletes it.
     */
    private String imagePaths;

    /**
     * Destination of the image copy handed back to the page; selectImage points it at compress.jpg
     * inside the temp folder once the user has picked camera or gallery.
     */
    String compressPath = "";

    /**
     * True only between onPageFinished and the next onPageStarted or onReceivedError; the share
     * menu and the popup ignore taps while it is false.
     */
    boolean canShare = false;
    /**
     * -1 means no public account; any other value, from the intent or the setPublicAccountId
     * prompt, adds the view-details entry to the share menu.
     */
    long publicAccountId = -1L;
    /**
     * Full-screen view handed over by onShowCustomView; while it is non-null, Back calls
     * onHideCustomView instead of doing anything else.
     */
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    /**
     * Layout params that make the full-screen view fill its container and sit centred.
     */
    private static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams
            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private LinearLayout optLayout;
    private LinearLayout layTransparent;

    WebViewInitializer mController;

    RelativeLayout commonWebviewLayout;
    RelativeLayout commonWebviewInit;
    RelativeLayout refreshHintLayout;
    /**
     * Defers the first load of a base-domain page until the login cookie is set; holding the
     * activity only through a weak reference keeps a queued message from keeping it alive.
     */
    private final Handler handler = new ReloginHandler(this);

    /**
     * 初始化登录cookie后加载页面
     */
    private static class ReloginHandler extends Handler {

        private final WeakReference<CommonWebView> viewRef;

        ReloginHandler(CommonWebView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // The message content is ignored: the cookie for the current account is set before the
            // load so the first request already carries it, and nothing happens once the activity
            // has been collected or has no controller.
            CommonWebView view = viewRef.get();
            if (view != null) {
                UserAccount user = AccountUtil.getInstance().getNowUser();
                ConnectionConfigurator.getInstance().setCookieForCommonWebView(view, user);
                if (null != view.mController) {
                    view.loadUrl(view.commonWebviewUrl);
                }
            }

        }
    }

    /**
     * Posts UI updates from page callbacks to the thread that created the activity.
     */
    private final Handler mHandler = new Handler();

    /**
     * 创建分享菜单
     *
     * @param actionCodes 菜单位置对应的操作
     * @param menuItems   分享
     * @param iconResIds  分享对应的icon
     */
    public int[] createMenu(SparseIntArray actionCodes, List<String> menuItems, List<Integer> iconResIds) {
        // Fills three parallel outputs: menuItems and iconResIds in display order, and actionCodes
        // mapping each position to the action the click listener switches on (0 share, 1 refresh,
        // 2 copy link, 3 browser, 4 details, 5 colleague circle, 6 and 7 social shares, 8 notes).
        // Example: colleague circle refused, social share off, public account set gives positions
        // 0 to 5 mapped to 0, 8, 1, 2, 3, 4 and six icons.
        final String[] shareStrs = HiApplication.context.getResources().getStringArray(R.array.share_menu_strs);
        final int[] ids = {R.drawable.share_menu, R.drawable.refresh_menu, R.drawable.copy_menu, R.drawable
                .browser_menu};
        int current = 0;
        actionCodes.put(current, FORWARD);
        menuItems.add(shareStrs[FORWARD]);
        iconResIds.add(ids[FORWARD]);
        current++;

        // The colleague-circle entry appears only when the share permission logic allows its url.
        if (SharePermissionLogic.getInstance()
                .isAgentAllowed(SharePermissionLogic.getInstance().getCcurl())) {
            menuItems.add(HiApplication.context.getString(R.string.colleague_circle));
            iconResIds.add(R.drawable.moments);
            actionCodes.put(current, 5);
            ++current;
        }
        menuItems.add(HiApplication.context.getString(R.string.add_notes));
        iconResIds.add(R.drawable.add_2_note_web);
        actionCodes.put(current, 8);
        ++current;
        // The two social-share entries depend on the page now shown, falling back to the start url
        // when there is no controller.
        final boolean isWXShareEnabled = SocialShareFactory.isWXShareEnabled(null != mController ? mController
                .getCurrentUrl() : commonWebviewUrl);
        if (isWXShareEnabled) {
            menuItems.add(HiApplication.context.getString(R.string.share_to_wx_contact));
            iconResIds.add(R.drawable.ic_share_wx);
            actionCodes.put(current, 6);
            ++current;
            menuItems.add(HiApplication.context.getString(R.string.share_to_wx_circle));
            iconResIds.add(R.drawable.ic_share_wx_circle);
            actionCodes.put(current, 7);
            ++current;
        }
        // Appends refresh, copy link and open in browser; i is at once the action code and the
        // index into shareStrs and ids, so those arrays must keep this order.
        for (int i = 1; i < ids.length; ++i, ++current) {
            actionCodes.put(current, i);
            menuItems.add(shareStrs[i]);
            iconResIds.add(ids[i]);
        }
        // shareStrs is read at index 4 here, so the string array needs at least five entries.
        if (publicAccountId != -1L) {
            actionCodes.put(current, 4);
            menuItems.add(shareStrs[4]);
            iconResIds.add(R.drawable.view_menu);
        }
        // Unboxes the icon ids because the popup manager takes an int array in the same order as
        // menuItems.
        final int[] menuIcon = new int[iconResIds.size()];
        for (int i = 0, total = iconResIds.size(); i < total; ++i) {
            menuIcon[i] = iconResIds.get(i);
        }
        return menuIcon;
    }

    /**
     * Returns 1 on Wi-Fi, 2 on another available network, 0 when not connected, and stays at -1,
     * the NETWORK_ERROR value, when connected but neither check passes; onJsPrompt hands this
     * number to the page as text.
     */
    private int getCurrentNetWorkStatus() {
        int netWorkState = -1;
        if (NetworkUtil.isNetworkStateConnected()) {
            if (NetworkUtil.isWifiConnected()) {
                netWorkState = NETWORK_WIFI;
            } else if (NetworkUtil.isNetworkAvailable()) {
                netWorkState = NETWORK_MOBILE;
            }
        } else {
            netWorkState = NETWORK_UNAVILABLE;
        }
        return netWorkState;
    }

    /**
     * Status codes reported to pages by the getCurrentNetWorkStatus prompt.
     */
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_MOBILE = 2;
    private static final int NETWORK_UNAVILABLE = 0;
    private static final int NETWORK_ERROR = -1;

    // 跳到公众号页面
    void gotoPublicAccountDetail(long accountId) {
        // Uses the cached account when there is one; otherwise passes a new account that carries
        // only the id, so the detail screen gets the id either way.
        PublicAccount acc = PublicAccountLogic.getInstance().getCachedPublicAccount(accountId);
        if (acc != null) {
            Bundle  mBundle = new Bundle();
            mBundle.putSerializable("account", acc);
            Intent intent = new Intent();
            intent.putExtras(mBundle);
            intent.setClass(this, PublicAccountDetail.class);
            startActivity(intent);
        } else {
            acc = new PublicAccount();
            acc.setId(accountId);
            Bundle  mBundle = new Bundle();
            mBundle.putSerializable("account", acc);
            Intent intent = new Intent();
            intent.putExtras(mBundle);
            intent.setClass(this, PublicAccountDetail.class);
            startActivity(intent);
        }
    }

    private ShareMessage shareMessage;

    private int mode;

    @Override
    public boolean onJsPrompt(HiWebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        // Only prompts starting with the fixed prefix are handled; the message is split on commas,
        // args[1] picks the command and later fields are its arguments, e.g. second field
        // setPublicAccountId and third field 42. Returning true means the result was confirmed
        // here; returning false, also after a swallowed parse exception, leaves the prompt to
        // default handling.
        if (message != null && message.length() != 0 && message.startsWith("baiduhi")) {
            String[] args = message.split(",");
            if (args.length >= 2) {
                switch (args[1]) {
                    case "getHtml":
                        // getHtml needs exactly one argument, the action code the share menu put
                        // into its javascript call, plus a non-empty defaultValue carrying the
                        // page content to share.
                        if (args.length == 3 && null != defaultValue && defaultValue.length() > 0) {
                            try {
                                LogUtil.i(TAG, "Share::getHtml->jsCalled");
                                menuShare(Integer.valueOf(args[2]),defaultValue,url);
                                result.confirm("");
                                return true;
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case "getCurrentNetWorkStatus":
                        // The network query takes no arguments and answers with the status number
                        // as text.
                        if (args.length == 2) {
                            try {
                                result.confirm(String.valueOf(getCurrentNetWorkStatus()));
                                return true;
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case "gotoShowPhotoActivity":
                        // Only base-domain pages may open the viewer; e.g. fields
                        // gotoShowPhotoActivity,1,a.jpg,b.jpg give position 1 and the two urls
                        // copied from index 3 on.
                        if (isBaiduDomain(url) && args.length >= 4) {
                            try {
                                String[] imageUrls = new String[args.length - 3];
                                int position = Integer.valueOf(args[2]);
                                System.arraycopy(args, 3, imageUrls, 0, imageUrls.length);
                                gotoShowPhotoActivity(imageUrls, position);
                                result.confirm();
                                return true;
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case "setPublicAccountId":
                        // Stores the id so createMenu adds the details entry; a non-numeric id
                        // throws, is swallowed, and the prompt falls through unhandled.
                        if (isBaiduDomain(url) && args.length == 3) {
                            try {
                                setPublicAccountId(Long.valueOf(args[2]));
                                result.confirm();
                                return true;
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case "gotoPublicAccountDetail":
                        if (isBaiduDomain(url) && args.length == 3) {
                            try {
                                gotoPublicAccountDetail(Long.valueOf(args[2]));
                                result.confirm();
                                return true;
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case "bdPassportFail":
                        // This command only logs a warning for base-domain pages and is never
                        // confirmed here.
                        if (isBaiduDomain(url)) {
                            LogUtil.w(TAG, "loginPassportLogic has been removed");
                        }
                        break;
                    // For base-domain pages the helper's answer is returned and a wrong argument
                    // count falls through unhandled; pages on any other host get an empty confirm
                    // and true.
                    case "isBDIM":
                        if (isBaiduDomain(url)) {
                            if (args.length == 3) {
                                try {
                                    result.confirm(String.valueOf(isBDIM(args[2])));
                                    return true;
                                } catch (Exception e) {
                                }
                            }
                            break;
                        }
                        result.confirm("");
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Turns a null answer from the helper into an empty string so the prompt confirms with text.
     */
    private String isBDIM(String urls) {
        String res = BdimHelper.checkBdim(urls);
        if (null == res) {
            res= "";
        }
        return res;
    }

    /**
     * Null or empty urls, non-http(s) urls and malformed urls all give an empty host, which fails
     * the suffix check.
     */
    private boolean isBaiduDomain(String url) {
        if (null == url || url.length() == 0) {
            return false;
        }
        boolean isBaiduDomain = false;
        String domain = getDomainName(url);
        if (domain != null) {
            isBaiduDomain = isDomainOrSubdomain(domain, "baidu.com");
        }
        return isBaiduDomain;
    }

    /**
     * A dot is required before the base, so a.example.com and example.com match but badexample.com
     * does not.
     */
    private static boolean isDomainOrSubdomain(String domain, String base) {
        return domain.equals(base) || domain.endsWith("." + base);
    }

    // 获取http/https网址的域名，其他情况返回空字符串
    public static String getDomainName(String url) {
        String domainName = "";
        if (TextUtils.isEmpty(url)) {
            return domainName;
        }
        String newUrl = url.replaceAll("[\\\\#]]", "/");
        try {
            URL thisurl = new URL(newUrl);
            String prot = thisurl.getProtocol();
            switch (prot) {
                case "http":
                case "https":
                    domainName = thisurl.getHost();
                    break;
                default:
                    break;
            }
        } catch (MalformedURLException e) {
        }
        return domainName;
    }

    /**
     * 分享菜单
     *
     * @param shareType    分享类型
     * @param shareContent 分享内容
     * @param shareUrl     分享链接
     */
    private void menuShare(int shareType, String shareContent, String shareUrl) {
        // Hands the share to ShareContentUtil with the parsed share payload, public account id,
        // default link label, current title, and shareSuccessHandler, which shows the sent toast
        // when it gets what 200.
        ShareContentUtil.getInstance().shareFromMenu(this, shareMessage, publicAccountId, getResources().getString(R
                .string.share_link), shareSuccessHandler, currentTiltle, shareContent, shareUrl, shareType);
    }

    void gotoShowPhotoActivity(String[] imageUrls, int position) {
        // The position travels twice, inside the bundle and as a separate key_image_position
        // extra, and the start_activity_from extra marks the web view as the caller.
        Intent intent = new Intent();
        Bundle bundle;
        bundle = new Bundle();
        bundle.putStringArray("key_image_url", imageUrls);
        bundle.putInt("position", position);
        intent.putExtra("key_image_position", position);
        intent.putExtras(bundle);
        intent.putExtra("start_activity_from", "start_activity_from_webview");
        intent.setClass(this, PreviewWebImageDetails.class);
        startActivity(intent);
    }

    public void setPublicAccountId(long accId) {
        this.publicAccountId = accId;
    }

    private static class SendOkHandler extends Handler {
        private final WeakReference<CommonWebView> viewRef;

        SendOkHandler(CommonWebView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 200 shows the toast; a duration of 1 is the long toast length.
            if (msg.what == 200) {
                CommonWebView view = viewRef.get();
                if (view != null) {
                    // 显示发送成功Toast
                    Toast.makeText(view, view.getString(R.string.sendok), 1).show();
                }
            }
        }
    }

    /**
     * Passed to ShareContentUtil by menuShare as the send-success callback.
     */
    private final Handler shareSuccessHandler = new SendOkHandler(this);

    /**
     * Title used when sharing; set from the name extra in new mode and from every received page
     * title.
     */
    private String currentTiltle = "";

    /**
     * 自定义navigationBar
     */
    private final View.OnClickListener newStyleNavibarForwardListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Taps are ignored while a page is loading or has failed (canShare false) and when
            // there is no network.
            if (canShare) {
                if (NetworkUtil.isConnected()) {
                    final SparseIntArray actionCodes = new SparseIntArray();
                    final List<String> menuItems = new ArrayList<>();
                    final List<Integer> iconResIds = new ArrayList<>();
                    final int[] menuIcon = createMenu(actionCodes, menuItems, iconResIds);
                    PopupManager.getInstance().showMenu(R.id.web_view, view, CommonWebView.this,
                            menuItems.toArray(new String[0]),
                            menuIcon, new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, final long
                                        argId) {
                                    // Switches on the action code stored for the tapped position,
                                    // not on the position, because the optional entries in
                                    // createMenu shift positions.
                                    switch (actionCodes.get(position)) {
                                        case 1:// 刷新
                                            if (mController != null) {
                                                // mWebview网页刷新
                                                mController.refresh();
                                            }
                                            // Puts the refresh button into its loading state,
                                            // which the next onPageFinished resets.
                                            setRefreshView(true);
                                            break;
                                        case 2:// 复制链接
                                            if (mController != null) {
                                                String url = mController.getOriginalUrl();
                                                StringUtil.copyToClipboard(CommonWebView.this, url);
                                                Toast.makeText(CommonWebView.this, R.string.qr_diaplay_copy_success,
                                                        Toast.LENGTH_LONG).show();
                                                BusinessReport.reportShareTo(6, url);
                                            }
                                            break;
                                        case 3: // 浏览器中打开
                                            if (mController != null) {
                                                currentUrl = mController.getOriginalUrl();
                                            }
                                            // Overwrites currentUrl with the controller's original
                                            // url, so later cookie refreshes and error matching
                                            // use it as well.
                                            if (currentUrl != null && currentUrl.length() > 0) {
                                                if (!currentUrl.startsWith("http://")
                                                        && !currentUrl.startsWith("https://")
                                                        && !currentUrl.startsWith("ftp://")) {
                                                    currentUrl = HTTP_HEADER + currentUrl;
                                                }
                                                if (mController != null) {
                                                    mController.openInBrowser(currentUrl);
                                                    BusinessReport.reportShareTo(5, currentUrl);
                                                }
                                            }
                                            break;
                                        case 4:// 查看详情
                                            if (publicAccountId != -1L) {
                                                gotoPublicAccountDetail(publicAccountId);
                                            }
                                            break;
                                        case 0: // 分享
                                        case 5: // 分享到朋友圈
                                        case 6: // 分享到微信 联系人
                                        case 7: // 分享到微信 朋友圈
                                        case 8: // 分享到自适应，js通知本地进行分享
                                            // Share actions ask the page for its content by
                                            // calling the bridge's getHtml with the action code;
                                            // onJsPrompt's getHtml branch reads a code from
                                            // args[2] and the content from defaultValue and passes
                                            // them to menuShare.
                                            String did = "javascript:BaiduHiJsBridge.getHtml(" + actionCodes
                                                    .get(position)
                                                    + ");void(0)";
                                            mController.loadUrl(did);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                }
            }
        }
    };

    // 切换刷新/停止按钮的状态
    void setRefreshView(boolean isLoading) {
        // The tag records the loading state as a Boolean that the refresh button's listener casts
        // to choose between stop and reload; the stop icon shows while loading.
        if (refresh != null) {
            if (isLoading) {
                refresh.setImageResource(R.drawable.load_stop_selector);
                refresh.setTag(true);
            } else {
                refresh.setImageResource(R.drawable.loading_selector);
                refresh.setTag(false);
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus
        HiApplication.getInstance().registerBus(this);
        // The controller is set up in a fixed order: global initialization, web view creation and
        // settings, then the activity, download listener, context, page callback and event
        // listener hooks, all pointing at this activity. Bus registration above is undone in
        // onDestroy.
        WebViewInitializer.initialize(this);
        mController = new WebViewInitializer(this);
        mController.createWebView();
        mController.initWebSettings();
        mController.setActivity(this);
        mController.setDownloadListener((ISailorDownloadListener) this);
        mController.bindContext(this);
        mController.setWebViewCallback((WebViewCallback) this);
        mController.setWebEventListener((WebEventListener) this);

        // The controller's container is placed into the layout found by initView; if that layout
        // is null, the web view is never attached.
        WebViewContainer container = mController.getWebViewContainer();
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if (commonWebviewLayout != null) {
            commonWebviewLayout.removeAllViews();
            commonWebviewLayout.addView(container, lparams);
        }

        // 判断这个是不是百度的域名
        String domain = getDomainName(commonWebviewUrl);
        // Base-domain pages need the login cookie first: when logged in, the message to
        // ReloginHandler sets it and then loads, and when not logged in nothing is loaded here.
        // Urls on any other host load at once.
        if (!TextUtils.isEmpty(domain) && isDomainOrSubdomain(domain, "baidu.com")) {
            if (LoginLogic.getInstance().checkLoginState(false) || AccountUtil.getInstance().isLoggedIn()) {
                handler.sendEmptyMessage(0);
            } else {
                LogUtil.w(TAG, "loginPassportLogic has been removed");
            }
        } else {
            loadUrl(commonWebviewUrl);
        }

        // The bottom toolbar is shown only in normal mode.
        if (mode == MODE_NORMAL) {
            optLayout.setVisibility(View.VISIBLE);
        } else {
            optLayout.setVisibility(View.GONE);
        }
        getIntent().getLongExtra(COMMON_WEBVIEW_INTENT_IS_NAVI_VISIBLE, -1L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.common_web_view;
    }

    @Override
    protected void initView(Context context) {
        // Looks up every view the rest of the class uses; the refresh hint starts hidden and is
        // shown only by onReceivedError.
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        naviBar.setForwardVisibility(View.VISIBLE);
        refresh = (ImageView) findViewById(R.id.press_refresh);
        open = (ImageView) findViewById(R.id.press_open);
        back = (ImageView) findViewById(R.id.press_back);
        next = (ImageView) findViewById(R.id.press_forward);
        layTransparent = (LinearLayout) findViewById(R.id.lay_transparent);
        refreshHintLayout = (RelativeLayout) findViewById(R.id.refresh_hint);
        refreshHintLayout.setVisibility(View.GONE);
        optLayout = (LinearLayout) findViewById(R.id.opt_layout);
        mCustomViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
        commonWebviewLayout = (RelativeLayout) findViewById(R.id.common_webview);
        commonWebviewInit = (RelativeLayout) findViewById(R.id.common_webview_init);
        // The init overlay is shown now and hidden after one second, or earlier when onPageStarted
        // runs.
        commonWebviewInit.setVisibility(View.VISIBLE);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (commonWebviewInit != null) {
                    commonWebviewInit.setVisibility(View.GONE);
                }
            }
        }, 1000);
    }

    @Override
    protected void initParam(Context context) {
        // 根据打开方式决定需要显示的按钮
        mode = getIntent().getIntExtra(COMMON_WEBVIEW_INTENT_MODE, MODE_NORMAL);
        // publicAccountId keeps -1 when the extra is absent.
        publicAccountId = getIntent().getLongExtra(COMMON_WEBVIEW_INTENT_PUBLIC_ACCOUNT, -1L);
        // Every branch reads the url extra; new mode also takes the title from the name extra and
        // sets it on the bar, and hide mode removes the title bar.
        switch (mode) {
            case MODE_NORMAL:
                commonWebviewUrl = getIntent().getStringExtra(COMMON_WEBVIEW_INTENT_URL);
                break;
            case MODE_NEW:
                commonWebviewUrl = getIntent().getStringExtra(COMMON_WEBVIEW_INTENT_URL);
                currentTiltle = getIntent().getStringExtra(COMMON_WEBVIEW_INTENT_NAME);
                naviBar.setTitle(currentTiltle);
                break;
            case MODE_HIDE_NAVI: // 隐藏标题
                if (null != naviBar) {
                    naviBar.setVisibility(View.GONE);
                }
                commonWebviewUrl = getIntent().getStringExtra(COMMON_WEBVIEW_INTENT_URL);
                break;
            default:
                commonWebviewUrl = getIntent().getStringExtra(COMMON_WEBVIEW_INTENT_URL);
                break;
        }
        // A non-empty share extra is parsed into shareMessage for menuShare; otherwise
        // shareMessage stays null.
        String share = getIntent().getStringExtra(COMMON_WEBVIEW_INTENT_SHARE);
        if (share != null && share.length() > 0) {
            shareMessage = ShareMessage.parseShareMsg(share);
        }
    }

    @Subscribe
    public void onCorpJoinEvent(CorpJoinEvent event){
        // Closes this page after a corp join event only when the start url is the join scan page;
        // other pages ignore the event.
        if(event != null){
            if(commonWebviewUrl != null && commonWebviewUrl.contains("ee/scan.html?joinECorpId=")){
                finish();
            }
        }
    }

    @Override
    protected void checkFling(int direction) {

    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    public void buttonGroupQuit(View view) {
        if (pop.isShowing()) {
            pop.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume and pause to the controller so the web view follows the activity's
        // lifecycle.
        if (null != mController) {
            mController.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mController) {
            mController.onPause();
        }
    }

    private boolean checkSDcard() {
        // Requires mounted external storage because the camera file and the image copy are kept
        // there; a toast explains a missing card.
        boolean flag = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!flag) {
            Toast.makeText(this, R.string.common_web_view_no_sdcard, Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    /**
     * Source-picker dialog, built once by selectImage and then reused; Back, the title-bar back
     * button and onDestroy close it.
     */
    AlertDialog dialog = null;

    private void selectImage() {
        // Without storage both pending callbacks get null so the page's file request ends instead
        // of staying open.
        if (!checkSDcard()) {
            if (null != mUploadMessage) {
                mUploadMessage.onReceiveValue(null);
            }
            if (null != mUploadMessageFor5) {
                mUploadMessageFor5.onReceiveValue(null);
            }
            return;
        }
        /**
         * 选项
         **/
        if (dialog == null) {

            // Item order matters: index 0 camera, 1 gallery, 2 cancel, matching the switch below.
            final String[] items = new String[]{
                    getResources().getString(R.string.common_web_view_camera),
                    getResources().getString(R.string.common_web_view_image),
                    getResources().getString(R.string.common_web_view_cancel)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            dialog.dismiss();
                            openCarcme();
                            break;
                        case 1:
                            dialog.dismiss();
                            chosePic();
                            break;
                        case 2:
                            // Cancel goes through cancel() so the cancel listener hands null to
                            // the page, and it returns before compressPath is touched.
                            if (CommonWebView.this.dialog != null && CommonWebView.this.dialog.isShowing()) {
                                CommonWebView.this.dialog.cancel();
                            }
                            return;
                        default:
                            break;
                    }
                    // compressPath is set after the picker activity was started but before its
                    // result arrives, so afterOpenCamera and afterChosePic copy into it.
                    compressPath = Environment.getExternalStorageDirectory().getPath() + "/BaiduHi/temp";
                    File file = new File(compressPath);
                    boolean bool = file.mkdirs();
                    if (bool || file.isDirectory()) {
                        compressPath = compressPath + File.separator + "compress.jpg";
                    }
                }
            });
            dialog = builder.create();
        }
        // The cancel listener is set on every show, so a tap outside or Back while the dialog is
        // open completes both callbacks with null.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (null != mUploadMessage) {
                    mUploadMessage.onReceiveValue(null);
                }
                if (null != mUploadMessageFor5) {
                    mUploadMessageFor5.onReceiveValue(null);
                }
            }

        });
        dialog.show();
    }

    /** 拍照 **/
    void openCarcme() {
        // Nothing is started when no camera is available.
        if (!ImageUtils.isCameraAvailable(this)) {
            return;
        }
        // The capture file is named after the current time in milliseconds under the temp folder;
        // an existing file of that name is deleted, otherwise the folder is created when missing.
        File f = new File(Environment.getExternalStorageDirectory(), "/BaiduHi/temp/" + System.currentTimeMillis() + ".jpg");
        if (f.exists()) {
            boolean bool = f.delete();
            if (!bool) {
                LogUtil.e(TAG, "delete file fail");
            }
        } else if (!f.getParentFile().exists()) {
            boolean success = f.getParentFile().mkdirs();
            if (!success) {
                LogUtil.e(TAG, "mkdirs fail");
            }
        }
        imagePaths = f.getAbsolutePath();

        // The camera app gets a FileProvider content uri under the package name plus .fileprovider
        // authority; its result returns with request code SCAN_QR_CODE.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", f);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, SCAN_QR_CODE);
    }

    /**
     * Pending upload callbacks: mUploadMessage from openFileChooser takes one Uri,
     * mUploadMessageFor5 from onShowFileChooser takes an array; onActivityResult answers and
     * clears them.
     */
    ValueCallback<Uri> mUploadMessage;
    ValueCallback<Uri[]> mUploadMessageFor5;

    /** 选择图片 **/
    void chosePic() {
        // Deletes the file at compressPath before opening an image chooser whose result returns as
        // PICCHOOSE_RESULTCODE.
        FileUtil.deleteFileIfExists(compressPath);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, null), PICCHOOSE_RESULTCODE);
    }

    /**
     * Copies the camera file to compressPath, deletes the original and returns a file uri for the
     * copy; any exception is logged and gives null, which the page then receives as no file.
     */
    private Uri afterOpenCamera() {
        Uri path = null;
        try {
            File f = new File(imagePaths);
            File file = FileUtil.copyFileToPath(f.getPath(), compressPath);
            boolean successful = f.delete();
            if (!successful) {
                LogUtil.e(TAG, "WebApp::afterOpenCamera delete failed:" + imagePaths);
            }
            path = Uri.fromFile(file);
        } catch (Exception exception) {
            LogUtil.e(TAG, "WebApp::afterOpenCamera", exception);
        }
        return path;
    }

    /**
     * Only jpg, jpeg and png extensions, in any letter case, are copied to compressPath and
     * returned; any other extension shows the format toast and returns null.
     */
    private Uri afterChosePic(Intent intent) {
        Uri path = null;
        String sourcePath = null;
        Uri originalUri = intent.getData();
        if (originalUri != null) {
            sourcePath = FileUtil.getFilePathFromUri(this, originalUri);
        }
        String sourceExsion = FileUtil.getFileExtension(sourcePath);
        if (sourceExsion != null
                && (sourceExsion.equalsIgnoreCase("jpg") || sourceExsion.equalsIgnoreCase("png") || sourceExsion
                .equalsIgnoreCase("jpeg"))) {
            File tempFile = FileUtil.copyFileToPath(sourcePath, compressPath);
            path = Uri.fromFile(tempFile);
        } else {
            Toast.makeText(this, R.string.common_web_view_png_jpg, Toast.LENGTH_SHORT).show();
        }

        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With no pending callback the result is ignored, controller and super included. A
        // cancelled result sends null to both callbacks but leaves them set and skips the
        // controller and super.
        if (null == mUploadMessage && null == mUploadMessageFor5) {
        } else {
            if (resultCode == RESULT_CANCELED) {
                if (null != mUploadMessage) {
                    mUploadMessage.onReceiveValue(null);
                }
                if (null != mUploadMessageFor5) {
                    mUploadMessageFor5.onReceiveValue(null);
                }
            } else {
                Uri path = null;
                // The request code decides how the uri is found: chooser data as given, camera
                // through afterOpenCamera, gallery through afterChosePic; other codes leave it
                // null.
                switch (requestCode) {
                    case FILECHOOSER_RESULTCODE:
                        path = intent.getData();
                        break;
                    case SCAN_QR_CODE:
                        path = afterOpenCamera();
                        break;
                    case PICCHOOSE_RESULTCODE:
                        path = afterChosePic(intent);
                        break;
                    default:
                        break;
                }
                String info = "WebApp::getResUri original uri:";
                info += (path != null) ? path : "";
                LogUtil.i(TAG, info);

                // Each callback gets the form it expects; the array form gets null rather than an
                // empty array when no file was obtained.
                if (null != mUploadMessage) {
                    mUploadMessage.onReceiveValue(path);
                }
                if (null != mUploadMessageFor5) {
                    if (null != path) {
                        Uri[] uris = new Uri[]{path};
                        mUploadMessageFor5.onReceiveValue(uris);
                    } else {
                        mUploadMessageFor5.onReceiveValue(null);
                    }
                }
                // Clearing both lets the next chooser request start fresh before the result is
                // forwarded to the controller and the base class.
                mUploadMessage = null;
                mUploadMessageFor5 = null;
                if (null != mController) {
                    mController.onActivityResult(requestCode, resultCode, intent);
                }
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    private PopupWindow pop;

    /**
     * Dims the transparent layer to alpha 150 of 255 and shows the popup at the bottom, under the
     * same canShare and network rules as the share menu.
     */
    private void showPop() {
        if (canShare) {
            if (NetworkUtil.isConnected()) {
                if (layTransparent != null) {
                    layTransparent.getBackground().setAlpha(150);
                    layTransparent.setVisibility(View.VISIBLE);
                }
                if (pop != null && commonWebviewLayout != null) {
                    pop.showAtLocation(commonWebviewLayout, Gravity.BOTTOM, 0, 0);
                }
            }
        }
    }

    @Override
    protected void initListener(Context context) {
        // The title-bar back button closes the source dialog and drops it, removes this activity
        // from BaseBridgeActivity's list, then finishes.
        naviBar.setBackListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                    dialog = null;
                }
                BaseBridgeActivity.removeActivity(CommonWebView.this);
                finish();
            }
        });
        naviBar.setForwardListener(newStyleNavibarForwardListener);

        // The refresh button starts in the loading state because the first page is already
        // loading.
        refresh.setTag(true);

        refresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag set by setRefreshView picks the action: while loading the button stops,
                // otherwise it reloads.
                if ((boolean) v.getTag()) {
                    setRefreshView(false);
                    if (null != mController) {
                        mController.stopLoading();
                    }
                } else {
                    setRefreshView(true);
                    if (null != mController) {
                        mController.refresh();
                    }
                }
            }

        });
        open.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mController != null) {
                    currentUrl = mController.getOriginalUrl();
                }
                if (currentUrl != null && currentUrl.length() > 0) {
                    if (!currentUrl.startsWith("http://")) {
                        if (!currentUrl.startsWith("https://")) {
                            if (!currentUrl.startsWith("ftp://")) {
                                currentUrl = HTTP_HEADER + currentUrl;
                            }
                        }
                    }
                    if (null != mController) {
                        mController.openInBrowser(currentUrl);
                    }
                }
            }
        });
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != mController) {
                    // Back and forward step only when the history allows; otherwise the tap does
                    // nothing.
                    if (mController.canGoBack()) {
                        mController.goBack();
                    }
                }
            }

        });
        next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != mController) {
                    if (mController.canGoForward()) {
                        mController.goForward();
                    }
                }
            }

        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "QQQQQQQQ onKeyDown ---- " + keyCode + "," + event.getAction());
        // Back closes the first open layer in this order: full-screen video, source dialog, popup;
        // Menu closes the dialog or popup or else opens the popup. Other keys, and Back with
        // nothing open, go to the base class; the handled cases return true.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mCustomView != null) {
            try {
                onHideCustomView();
            } catch (Exception e) {
                LogUtil.e(TAG, "onKeyDown", e);
            }
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && pop != null && pop.isShowing()) {
            pop.dismiss();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (CommonWebView.this.dialog != null && CommonWebView.this.dialog.isShowing()) {
                CommonWebView.this.dialog.dismiss();
            } else if (CommonWebView.this.pop != null && CommonWebView.this.pop.isShowing()) {
                CommonWebView.this.pop.dismiss();
            } else {
                showPop();// 菜单键事件
            }
        } else {

            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus before teardown, closes the dialog, clears the proxy applied by
        // loadUrl and destroys the controller, then lets the base class finish.
        HiApplication.getInstance().unregisterBus(this);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;

        }
        ProxyManager.getInstance().clearProxy();
        if (mController != null) {
            mController.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Last url followed by shouldOverrideUrlLoading or read by the browser actions; error matching
     * and cookie refresh use it, with the start url as fallback while it is empty.
     */
    String currentUrl = "";

    void loadUrl(String url) {
        LogUtil.d(TAG, "WebApp::loadURL--->" + url);
        // Empty urls and a missing controller are ignored. Otherwise the cookie is set when
        // needCookie allows, the proxy is applied with the flag true (shouldOverrideUrlLoading
        // passes false), and the url loads with headers built by HiSignUtil.
        if (!TextUtils.isEmpty(url) && mController != null) {
            if (needCookie(url)) {
                ConnectionConfigurator.getInstance().setCookieWeb(getActivity(), url);
            }
            ProxyManager.getInstance().applyProxyFor(this, url, true);
            Map<String, String> hds = HiSignUtil.buildHeaders(url, true);
            mController.loadUrl(url, hds);
        }
    }

    @Subscribe
    public void onWebRefreshEvent(WebRefreshEvent event) {
        if (null != event) {
            // Only whitelisted start urls react. Each unauthenticated event increments retryTime,
            // so the first still refreshes and later ones show the error view through
            // onWebErrorEvent(null); authenticated events refresh whenever a controller exists.
            if (WhiteListManager.getInstance().isInWhiteList(commonWebviewUrl)) {
                if (!event.isAuthed()) {
                    ++retryTime;
                }
                if (null != mController && (event.isAuthed() || (!event.isAuthed() && 1 == retryTime))) {
                    mController.refresh();
                } else {
                    onWebErrorEvent(null);
                }
            }
        }
    }

    @Subscribe
    public void onWebFocusRefresh(WebFocusRefreshEvent event) {
        LogUtil.E(TAG, "onWebFocusRefresh-->" + commonWebviewUrl);
        // Reloads the start url, not the current page, through loadUrl so cookie, proxy and
        // headers are applied again.
        loadUrl(commonWebviewUrl);
    }

    @Subscribe
    public void onWebErrorEvent(WebErrorEvent event) {
        if (null != event && mController != null && event.getUrl() != null) {
            String url = event.getUrl();
            if (url.equals(currentUrl)
                    || url.equals(commonWebviewUrl)
                    || url.substring(0, url.length() - 1).equals(
                    currentUrl)
                    || url.substring(0, url.length() - 1).equals(
                    commonWebviewUrl)) {
                onReceivedError(mController.getWebViewContainer().getWebView(), -1, "",
                        TextUtils.isEmpty(currentUrl) ? commonWebviewUrl : currentUrl);
            }
        } else if (null != mController) {
            onReceivedError(mController.getWebViewContainer().getWebView(), -1, "",
                    TextUtils.isEmpty(currentUrl) ? commonWebviewUrl : currentUrl);
        }
    }

    /**
     * Counts unauthenticated refresh events from 0; nothing in this class resets it.
     */
    private int retryTime;

    private boolean needCookie(String url) {
        // True only for http or https urls with a current user: account type 4 needs a host under
        // the im subdomain of the base domain, type 5 any host under the base domain, and other
        // types get no cookie here.
        UserAccount user = AccountUtil.getInstance().getNowUser();
        String domain = getDomainName(url);
        return !TextUtils.isEmpty(domain)
                && user != null
                && ((user.getAccountType() == 4 && isDomainOrSubdomain(domain, "im.baidu.com")) || (user
                .getAccountType() == 5 && isDomainOrSubdomain(domain, "baidu.com")));
    }

    @Override
    public void onLongPressEmail(String url) {
    }

    @Override
    public void onLongPressGEO(String url) {
    }

    @Override
    public void onLongPressImgAnchor(String url) {
        LogUtil.i(TAG, "onLongPressImgAnchor: " + url);
        // Loads the pressed image; on success the dialog gets the bitmap and the disk-cache file
        // path, which may be null, and on failure it gets neither, so send and save then show the
        // retry toast.
        ImageLoaderManager.getInstance().loadImageWithProgress(url, new ImageLoadingListener() {

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                File imageFile = ImageLoaderManager.getInstance().getDiskCachedFile(imageUri);
                final String imagePath = imageFile != null ? imageFile.getAbsolutePath() : null;
                showDialog(bitmap, imagePath);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showDialog(null, null);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }
        }, null);
    }

    /**
     * Current long-press image dialog; QrResultHandler appends an item to it when a code is found.
     */
    CustomDialogView customDialog;

    void showDialog(final Bitmap bitmap, final String path) {
        // Only one image dialog at a time; a long press while it is showing is ignored.
        if (customDialog != null && customDialog.dialog.isShowing()) {
            return;
        }

        if (bitmap != null) {
            // A bitmap starts a background QR scan whose result goes to qrScanHandler, which
            // stores it in qrResult.
            qrScanThread = new QRScanThread(qrScanHandler, bitmap);
            qrScanThread.start();
        }

        final ImageCompressor.CompressCallback compressCallback = new ImageCompressor.CompressCallback() {
            @Override
            public void onResult(int operType, ImageCompressedResult result) {
                LogUtil.i(TAG, "onOperateFinish->resultCode:" + operType);
                // Only operation type 1 with a bitmap and a non-blank md5 sends: the bitmap is
                // recycled, a message of content type 3 is built with the md5, and full images
                // also carry the xlarge md5 and size in the shared-title and server-time fields.
                switch (operType) {
                    case 1: {
                        if (result != null && result.bitmap != null && StringUtil.isNotBlank(result.md5)) {
                            result.bitmap.recycle();
                            ChatInformation cInfo = new ChatInformation();
                            cInfo.setContentType(3);
                            cInfo.setImageMd5(result.md5);
                            if (result.isFullImage) {
                                cInfo.setSharedTitle(result.xlargeMd5);
                                cInfo.setServerTime(result.xlargeSize);
                            }
                            List<ChatInformation> lstSend = new ArrayList<>();
                            lstSend.add(cInfo);
                            MessageLogic.getInstance().sendMessages(CommonWebView.this, lstSend, false);
                        }
                    }
                    break;
                }
            }
        };

        customDialog = DialogLogic.getInstance().showListDialogBuilder(this, getString(R.string.chat_image_menu_title),
                getResources().getStringArray(R.array.webview_press_image_menu_items), true,
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, final int index, long id) {

                        switch (index) {
                            case 0:
                                // 原图
                                if (path == null || path.isEmpty()) {
                                    CommonUtils.showToast(R.string.download_img_error_try_later);
                                    return;
                                }
                                // The md5 and the compression run on the pool thread; the file is
                                // named by its md5 with a png suffix and compressCallback sends
                                // the result. A path whose file no longer exists does nothing.
                                final File imageFile = new File(path);
                                if (imageFile.exists()) {
                                    ThreadPoolManager.getInstance().submitTask(new Runnable() {

                                        @Override
                                        public void run() {
                                            String imgMD5 = FileUtil.getFileMd5(path);
                                            String filename = imgMD5 + ".png";
                                            LogUtil.i(TAG, "filename:" + filename);
                                            ImageCompressor.compressWithCallback(true, imageFile.length(), false, path, filename, compressCallback);
                                        }
                                    });
                                }
                                break;
                            case 1:
                                // 保存图片
                                if (path == null || path.isEmpty()) {
                                    CommonUtils.showToast(R.string.download_img_error_try_later);
                                    return;
                                }
                                // Saving needs the disk-cache path; without one the retry toast is
                                // shown instead.
                                ImageUtils.saveImageToAlbum(path);
                                break;
                            case 2:
                                // 识别图中的二维码
                                BeepOrigin.getInstance().markFromQrImageAndScan();
                                // Passes the result stored by QrResultHandler to the QR logic
                                // after marking the scan as coming from an image.
                                QrCodeLogic.getInstance().handleQrResult(CommonWebView.this, qrResult);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    @Override
    public void onLongPressNumber(String url) {
    }

    @Override
    public void onLongPressSrcAnchor(String url) {
    }

    @Override
    public void onPlayVideo(String url) {
    }

    @Override
    public void onDownloadFlash(String url) {
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        // Downloads are not handled in the view; the url is handed to whatever app answers a view
        // intent for it.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return null;
    }

    @Override
    public boolean onHideCustomView() {
        boolean flag = false;
        // Undoes onShowCustomView: removes the full-screen view, tells the page it is hidden and
        // shows the web layout again; returns false when nothing was full screen.
        if (null != mCustomView) {
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();
            commonWebviewLayout.setVisibility(View.VISIBLE);
            flag = true;
        }
        return flag;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(HiWebView view, String url) {
        return null;
    }

    @Override
    public void onPageFinished(HiWebView view, String url) {
        LogUtil.i(TAG, "QQQQQQQQ onPageFinished ---- " + url);

        // Sharing opens once a page has finished, the bridge script from JsModuleRegistry is
        // loaded into every finished page, and the refresh icon returns to idle on the UI thread.
        canShare = true;
        if (null != mController) {
            mController.loadUrl(JsModuleRegistry.getInstance().getBridgeScript());
        }

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                setRefreshView(false);
            }
        });
    }

    @Override
    public void onPageStarted(HiWebView view, String url, Bitmap favicon) {
        LogUtil.i(TAG, "QQQQQQQQ onPageStarted ---- " + url);
        if (view != null) {
            view.getSettings().setTextZoom(100); // 不跟随系统字体大小设置
            // Password saving is turned off for every page that starts.
            view.getSettings().setSavePassword(false);
        }
        // The init overlay is hidden as soon as any page starts and the refresh button switches to
        // stop; sharing stays closed until onPageFinished.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (commonWebviewInit != null
                        && commonWebviewInit.isShown()) {
                    commonWebviewInit.setVisibility(View.GONE);
                }

                setRefreshView(true);
            }
        });
        canShare = false;
    }

    @Override
    public void onProgressChanged(HiWebView view, int progress) {
        LogUtil.i(TAG, "QQQQQQQQ onProgressChanged ---- " + progress);
    }

    @Override
    public void onReceivedError(HiWebView view, int errorCode, String description, final String failingUrl) {
        LogUtil.i(TAG, "QQQQQQQQ onReceivedError ---- " + failingUrl);
        // 页面加载不成功后，需要将WebView加载过程还原为停止状态
        view.stopLoading();
        // The UI changes are posted: the web layout is hidden, sharing closed, and the hint
        // becomes a retry button that reloads failingUrl through loadUrl and swaps the two views
        // back.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (null != mController) {
                    commonWebviewLayout.setVisibility(View.GONE);
                }
                canShare = false;
                if (refreshHintLayout != null
                        ) {
                    refreshHintLayout.setVisibility(View.VISIBLE);
                    refreshHintLayout.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (null != mController) {
                                loadUrl(failingUrl);
                                commonWebviewLayout.setVisibility(View.VISIBLE);
                                refreshHintLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onReceivedTitle(final HiWebView view, final String title, final String url) {
        LogUtil.i(TAG, "QQQQQQQQ onReceivedTitle ---- " + url);
        // currentTiltle takes every page title; in normal mode the bar shows it, and a null or
        // empty title is replaced by fixed fallback strings for both the share title and the bar.
        this.currentTiltle = title;
        if (mode == MODE_NORMAL) {
            if (title != null && title.length() > 0) {
                naviBar.setTitle(title);
            } else {
                currentTiltle = "分享链接";
                naviBar.setTitle("无标题");
            }
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (mCustomView != null) { // 同一个页面中的两次全屏请求
            callback.onCustomViewHidden();
        } else {
            // Keeps the view and callback, covers the container with the view and hides the web
            // layout; onHideCustomView reverses each step.
            mCustomView = view;
            mCustomViewContainer.addView(mCustomView, COVER_SCREEN_GRAVITY_CENTER);
            mCustomViewCallback = callback;
            commonWebviewLayout.setVisibility(View.GONE);
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mCustomViewContainer.bringToFront();
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
    }

    @Override
    public void openFileChooser(ValueCallback hiValueCallback, String acceptType, String capture) {
        // Older chooser path: the single-Uri callback is kept, image types go to selectImage, and
        // anything else opens a system chooser for the given type, or any type when empty,
        // answered as FILECHOOSER_RESULTCODE.
        mUploadMessage = hiValueCallback;
        if (acceptType != null && acceptType.startsWith("image/")) {
            selectImage();
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (TextUtils.isEmpty(acceptType)) {
                intent.setType("*/*");
            } else {
                intent.setType(acceptType);
            }
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string
                    .common_web_view_select)), FILECHOOSER_RESULTCODE);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(HiWebView view, KeyEvent event) {
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(HiWebView view, String url) {
        // Every url is taken over here and true is returned. Http and https pages load in the same
        // view after cookie and proxy setup and become currentUrl; tel dials after notifying
        // CallHandler, mailto and smsto open system apps, and other schemes go to a view intent,
        // with failures only logged.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            currentUrl = url;
            if (needCookie(url)) {
                ConnectionConfigurator.getInstance().setCookieWeb(getActivity(), url);
            }
            ProxyManager.getInstance().applyProxyFor(this, url, false);
            view.loadUrl(url);
        } else if (url != null && url.startsWith("tel:")) {
            try {
                CallHandler.getInstance().startSystemCall();
                SystemIntentUtil.dialNumber(this, url);
            } catch (Exception e) {
                LogUtil.e(TAG, "shouldOverrideUrlLoading", e);
            }
        } else if (url != null && url.startsWith("mailto:")) {
            try {
                SystemIntentUtil.sendMailTo(this, url);
            } catch (Exception e) {
                LogUtil.e(TAG, "shouldOverrideUrlLoading", e);
            }
        } else if (url != null && url.startsWith("smsto:")) {
            try {
                SystemIntentUtil.sendSms(this, url, null);
            } catch (Exception e) {
                LogUtil.e(TAG, "shouldOverrideUrlLoading", e);
            }
        } else {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent("android.intent.action.VIEW",
                        uri);
                startActivity(intent);
            } catch (Exception e) {
                LogUtil.e(TAG, "shouldOverrideUrlLoading", e);
            }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "QQQQQQQQ onKeyUp ---- " + keyCode + "," + event.getAction());

        // The controller sees key-ups first; only those it does not consume reach the base class.
        if (null != mController) {
            if (mController.onKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);

    }

    @Override
    public Activity getActivity() {
        return CommonWebView.this;
    }

    private QRScanThread qrScanThread;
    OpenApiEntity qrResult;

    private static class QrResultHandler extends Handler {
        private final WeakReference<CommonWebView> viewRef;

        QrResultHandler(CommonWebView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CommonWebView view = viewRef.get();
            // A result is kept only while a long-press dialog exists, and a non-null result adds
            // the scan item to that dialog.
            if (view != null && view.customDialog != null) {
                view.qrResult = (OpenApiEntity) msg.obj;
                if (view.qrResult != null) {
                    view.customDialog.appendItem();
                }
            }
        }
    }

    private final Handler qrScanHandler = new QrResultHandler(this);

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    public boolean onConsoleMessage(String message, int lineNumber, String sourceId) {
        return false;
    }

    @Override
    public boolean onJsAlert(HiWebView view, String url, String message,
                             JsResult result) {
        // Alert, confirm and before-unload return false, leaving them to the web view's default
        // handling.
        return false;
    }

    @Override
    public boolean onJsBeforeUnload(HiWebView view, String url, String message,
                                    JsResult result) {
        return false;
    }

    @Override
    public boolean onJsConfirm(HiWebView view, String url, String message,
                               JsResult result) {
        return false;
    }

    @Override
    public void onReceivedHttpAuthRequest(HiWebView view,
                                          HttpAuthHandler handler, String host, String realm) {
        LogUtil.i(TAG, "WebApp::ConsoleMessage arg2 = " + host);
        LogUtil.i(TAG, "WebApp::ConsoleMessage arg3 = " + realm);

        // Answers auth only for the host and realm of the active proxy: the user name is the
        // current account's imid, or empty without a user, and the password is the device id; any
        // other challenge is cancelled.
        ProxyHostVerifier pv = ProxyManager.getInstance().getProxyVerifier();
        if (null != pv && pv.matchesProxy(host, realm)) {
            UserAccount user = AccountUtil.getInstance().getNowUser();
            handler.proceed((user == null ? "" : user.imid) + "", PreferenceUtil.getDeviceId());
        } else {
            handler.cancel();
        }
    }

    @Override
    public void onReceivedSslError(HiWebView view, SslErrorHandler handler, SslError error) {
        // 证书校验失败时不继续加载
        if (null != handler) {
            handler.cancel();
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Asks the user on each request; OK grants this origin without remembering the choice
        // (third argument false), while Cancel or dismissing the dialog denies it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.core_permission_location_text)
                .setMessage(origin)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }

    @Override
    public boolean onShowFileChooser(HiWebView view, ValueCallback filePathCallback,
            WebChromeClient.FileChooserParams params) {
        // Keeps the array callback; if any accept type is an image type the source dialog opens.
        // Otherwise the first non-empty type, or any type, drives a system chooser, and true tells
        // the view the callback will be answered.
        mUploadMessageFor5 = filePathCallback;
        String[] imgTypes = params.getAcceptTypes();
        if (imgTypes != null) {
            for (String type : imgTypes) {
                if (type != null && type.startsWith("image/")) {
                    selectImage();
                    return true;
                }
            }
        }

        String type = null;
        if (imgTypes != null && imgTypes.length > 0
                && !TextUtils.isEmpty(imgTypes[0])) {
            type = imgTypes[0];
        } else {
            type = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string
                .common_web_view_select)), FILECHOOSER_RESULTCODE);
        return true;
    }

    @Subscribe
    public void onRefreshCookieEvent(RefreshCookieEvent event) {
        // Re-applies the cookie only for currentUrl; while it is empty, as before any link has
        // been followed, nothing is done.
        if (!TextUtils.isEmpty(currentUrl)) {
            ConnectionConfigurator.getInstance().setCookieWeb(getActivity(), currentUrl);
        }
    }

    @Override
    protected void onScroll(float scrollPercent) {
        LogUtil.d(TAG, "onScrollStateChange scrollPercent:" + scrollPercent);
    }
}
