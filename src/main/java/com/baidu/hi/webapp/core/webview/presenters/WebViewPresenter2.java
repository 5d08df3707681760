/*
 * Adapts web view events for a hosting WebPresenter. Page, title, progress and request-intercept
 * events are forwarded to it, and most other events are logged. This class handles JavaScript
 * dialogs, HTTP auth and SSL prompts, link navigation and file uploads itself. JavaScript prompts
 * go to the presenter first; if it does not handle them, they are parsed as comma-separated
 * commands, most of which run only for pages on the allowed domain. For uploads, the web view's
 * value callback is kept in a field and a chooser, camera or gallery activity is started with
 * request code 1, 2 or 3; getResultUri later maps the returned result to a Uri by the same code.
 */
package com.baidu.hi.webapp.core.webview.presenters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.activities.album.PreviewWebImageDetails;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.http.HiSignUtil;
import com.baidu.hi.logic.ConnectionConfigurator;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.proxy.manager.ProxyHostVerifier;
import com.baidu.hi.proxy.manager.ProxyManager;
import com.baidu.hi.security.BdimHelper;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.WebAppLogReport;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.webapp.core.webview.HiWebView;
import com.baidu.hi.webapp.core.webview.WebEventListener;
import com.baidu.hi.webapp.utils.PromptResultWrapper;
import com.baidu.hi.webapp.utils.WebAppUtils;
import com.baidu.webkit.sdk.ConsoleMessage;
import com.baidu.webkit.sdk.GeolocationPermissions;
import com.baidu.webkit.sdk.HttpAuthHandler;
import com.baidu.webkit.sdk.JsPromptResult;
import com.baidu.webkit.sdk.JsResult;
import com.baidu.webkit.sdk.SslErrorHandler;
import com.baidu.webkit.sdk.ValueCallback;
import com.baidu.webkit.sdk.WebChromeClient;
import com.baidu.webkit.sdk.WebResourceResponse;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * 创建 WebView 控件时使用的回调
 */
@SuppressLint("NewApi")
public class WebViewPresenter2 implements WebEventListener {

    private static final String TAG = WebViewPresenter2.class.getSimpleName();

    private final Activity activity;
    /**
     * Set when a camera or gallery item is picked in selectImage. chosePic deletes the file at
     * this path before the gallery starts.
     */
    String compressPath = "";
    /**
     * Destination that afterChosePic and afterOpenCamera copy the chosen image into. It gets a new
     * timestamped name on each camera or gallery pick in selectImage.
     */
    String tempImagePath = "";
    /**
     * Upload callback from openFileChooser, which delivers a single Uri. selectImage sends it null
     * when the picker is cancelled or no SD card is mounted.
     */
    ValueCallback<Uri> mUploadMessage;
    /**
     * Upload callback from onShowFileChooser, which takes a Uri array. It is answered with null in
     * the same cases as mUploadMessage.
     */
    ValueCallback<Uri[]> mUploadMessageFor5;
    /**
     * Camera/gallery/cancel dialog. It is built once by selectImage and reused on later uploads.
     */
    AlertDialog dialog = null;
    /**
     * Updated only in shouldOverrideUrlLoading, and only for http(s) and file URLs, so other
     * schemes leave the previous value.
     */
    private String currentUrl;

    /**
     * Absolute path the camera writes its photo to. openCamera sets it and afterOpenCamera reads
     * it.
     */
    private String imagePaths;
    /**
     * May be null, for example with the one-argument constructor. In that case neither file
     * chooser entry point starts any picker.
     */
    private final FileChooserCallback fileChooser;
    private final WebPresenter webListener;
    private String hiAppKey;

    public WebViewPresenter2(WebPresenter webPresenter) {
        this(webPresenter, null);
    }

    public WebViewPresenter2(WebPresenter presenter, FileChooserCallback fileChooser) {
        this.webListener = presenter;
        // The activity is read once from the presenter, so the presenter must already be able to
        // return it when this object is built.
        activity = webListener.getActivity();
        this.fileChooser = fileChooser;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    /**
     * 获取当前访问页面的链接
     */
    public String getCurrentUrl() {
        return currentUrl;
    }

    @Override
    public View getVideoLoadingProgressView() {
        LogUtil.d(TAG, "WebApp::getVideoLoadingProgressView");
        return null;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        LogUtil.e(TAG, "WebApp::onConsoleMessage msg = " + consoleMessage.message());
        return false;
    }

    @Override
    public boolean onHideCustomView() {
        LogUtil.d(TAG, "WebApp::onHideCustomView");
        return false;
    }

    @Override
    public boolean onJsAlert(HiWebView view, String url, String message, final JsResult result) {

        LogUtil.d(TAG, "WebApp::onJsAlert");
        try {
            // If the dialog fails to show, the catch cancels the result, so the page's blocked
            // alert is always answered.
            DialogLogic.getInstance().showDialogWithDismiss(activity, "", message, "取消", "确定", new DialogLogic.DialogCallback() {

                        @Override
                        public boolean leftLogic() {
                            result.cancel();
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            result.confirm();
                            return true;
                        }

                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing without a button also cancels, so closing the dialog by
                            // other means still releases the script waiting on the alert.
                            result.cancel();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            result.cancel();
        }
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(HiWebView view, String url, String message, JsResult result) {
        LogUtil.d(TAG, "WebApp::onJsBeforeUnload arg1: " + url);
        return false;
    }

    @Override
    public boolean onJsConfirm(HiWebView view, String url, String message, final JsResult result) {
        LogUtil.d(TAG, "WebApp::onJsConfirm");
        // Unlike onJsAlert, only the two buttons answer the result here. The method returns true
        // in every case, claiming the confirm.
        DialogLogic.getInstance().showContextDialogIfActive(activity, "", message, "取消", "确定", new DialogLogic.DialogCallback() {

            @Override
            public boolean leftLogic() {
                result.cancel();
                return true;
            }

            @Override
            public boolean rightLogic() {
                result.confirm();
                return true;
            }

        }).show();
        return true;
    }

    /**
     * Returns the value of NetworkUtil.getNetTypeCode for the application context.
     */
    public int getStatusBarHeight(){
        return NetworkUtil.getNetTypeCode(HiApplication.context);
    }

    @Override
    public boolean onJsPrompt(HiWebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // handled records whether the presenter consumed the prompt; jsActionHandled records
        // whether one of the commands below answered it.
        boolean jsActionHandled = false;
        boolean handled = false;
        if (webListener != null) {
            handled = webListener.onJsPrompt(view, url, message, defaultValue, new PromptResultWrapper(result));
        }
        if (!handled) {
            // Commands look like "prefix,action,arg...". For example,
            // "baiduhi,gotoPublicAccountDetail,42" splits into three params: action is params[1]
            // and pid is 42.
            if (message != null && message.startsWith("baiduhi")) {
                String[] params = message.split(",");
                if (params.length >= 2) {
                    switch (params[1]) {
                        case "gotoPublicAccountDetail":// 请求显示公众号的方法：[prompt(baiduhi, gotoPublicAccountDetail,PID);]
                            // Each command that checks isBaiduDomain leaves the prompt unanswered
                            // for other hosts, except isBDIM, which confirms with an empty string.
                            if (!isBaiduDomain(url)) {
                                break;
                            }
                            // Any other param count, or a pid that fails to parse, falls out of
                            // the switch with jsActionHandled still false.
                            if (params.length == 3) {
                                try {
                                    long pid = Long.parseLong(params[2]);
                                    gotoPublicAccountDetail(pid, null);
                                    result.confirm();
                                    jsActionHandled = true;
                                } catch (Exception e) {
                                    break;
                                }
                            }
                            break;
                        case "setPublicAccountId":
                            if (!isBaiduDomain(url)) {
                                break;
                            }
                            // 保存公众号对应的pid
                            if (params.length == 3) {
                                try {
                                    long pid = Long.parseLong(params[2]);
                                    if (webListener != null) {
                                        webListener.setPublicAccountId(pid);
                                    }
                                    result.confirm();
                                    jsActionHandled = true;
                                } catch (Exception e) {
                                    break;
                                }
                            }
                            break;
                        case "gotoShowPhotoActivity"://[prompt(baiduhi, gotoShowPhotoActivity,选项卡下标,URL,URL,URL)]
                            if (!isBaiduDomain(url)) {
                                break;
                            }
                            // Example: "baiduhi,gotoShowPhotoActivity,1,u1,u2" gives five params.
                            // The tab index is 1 and urls becomes {u1, u2}, copied from params[3]
                            // onward.
                            if (params.length >= 4) {
                                try {
                                    int i = Integer.parseInt(params[2]);
                                    String[] urls = new String[params.length - 3];
                                    System.arraycopy(params, 3, urls, 0, urls.length);
                                    gotoShowPhotoActivity(urls, i);
                                    result.confirm();
                                    jsActionHandled = true;
                                } catch (Exception e) {
                                    break;

                                }
                            }
                            break;
                        // This command has no domain check and expects no argument. The confirmed
                        // value is the status code from getCurrentNetWorkStatus, as text.
                        case "getCurrentNetWorkStatus":
                            if (params.length == 2) {
                                try {
                                    result.confirm(String.valueOf(getCurrentNetWorkStatus()));
                                    jsActionHandled = true;
                                } catch (Exception e) {
                                    break;
                                }
                            }
                            break;
                        case "isBDIM":
                            if (!isBaiduDomain(url)) {
                                result.confirm("");
                                jsActionHandled = true;
                                break;
                            }
                            if (params.length == 3) {
                                try {
                                    result.confirm(String.valueOf(isBDIM(params[2])));
                                    jsActionHandled = true;
                                } catch (Exception e) {
                                    break;
                                }
                            }
                            break;
                        case "getHtml":
                            // The content to share comes from the prompt's defaultValue, not from
                            // the message, and it must be non-empty. params[2] must parse as an
                            // int, or the command is skipped.
                            if (params.length == 3 && defaultValue != null && defaultValue.length() > 0) {
                                try {
                                    int shareAppMessage = Integer.valueOf(params[2]);
                                    if (webListener != null) {
                                        webListener.menuShare(shareAppMessage, defaultValue, url);
                                    }
                                    result.confirm("");
                                    jsActionHandled = true;
                                } catch (Exception e) {
                                    break;

                                }
                            }
                            break;
                        // Calls the presenter's loginPassportNormal only. It neither confirms the
                        // result nor sets jsActionHandled.
                        case "bdPassportFail":
                            if (!isBaiduDomain(url)) {
                                break;
                            }
                            if (webListener != null) {
                                webListener.loginPassportNormal();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Returns false only when neither the presenter nor a command above answered the prompt.
        return handled || jsActionHandled;
    }

    /**
     * 根据seckey判断是否是百度自己的应用
     **/
    private String isBDIM(String seckey) {
        // Returns an empty string instead of null when the seckey has no matching key, so confirm
        // always receives text.
        String key = BdimHelper.getKeyBySeckey(seckey);
        return key == null ? "" : key;
    }


    /**
     * 获得网络状态
     **/
    private int getCurrentNetWorkStatus() {
        // The checks are ordered: 0 when not connected, 1 on Wi-Fi, 2 when another network is
        // available, and -1 when none of these match.
        if (!NetworkUtil.isNetworkStateConnected()) {
            //网络没连接
            return 0;
        } else if (NetworkUtil.isWifiConnected()) {
            //wifi
            return 1;
        } else if (NetworkUtil.isNetworkAvailable()) {
            //有网络
            return 2;
        }
        //默认的
        return -1;
    }

    private void gotoShowPhotoActivity(String[] urls, int position) {
        // Only an index past the end is rejected, so with two URLs, position 2 starts nothing.
        if (urls != null && position < urls.length) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putStringArray("key_image_url", urls);
            bundle.putInt("position", position);
            // The position is sent twice, once as a direct extra and once inside the bundle under
            // a different key.
            intent.putExtra("key_image_position", position);
            intent.putExtras(bundle);
            intent.putExtra("start_activity_from", "start_activity_from_webview");
            intent.setClass(this.activity, PreviewWebImageDetails.class);
            this.activity.startActivity(intent);
        }
    }

    /**
     * 检测是否为百度域名
     *
     * @return true 是, false 否
     */
    private boolean isBaiduDomain(final String urlString) {
        // A null or empty URL, or one that fails to parse, counts as not matching.
        if (urlString == null || urlString.length() == 0) {
            return false;
        }

        try {
            URL url = new URL(urlString);
            String host = url.getHost();
            if (host != null) {
                host = host.toLowerCase(Locale.ROOT);
                // The lower-cased host must equal the domain or end with "." plus it. So "m." +
                // domain passes, while "x" + domain does not, because the dot is missing.
                if (host.equals("baidu.com") || host.endsWith(".baidu.com")) {
                    return true;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打开一个公众号的主页
     *
     * @param publicAccountId <code>long</code> 公众号Id
     */
    private void gotoPublicAccountDetail(final long publicAccountId, final String publicAccountUrl) {
        // Both branches open the same detail screen. When no cached account exists, a bare account
        // with only the id, and the name if a URL is passed, is sent instead.
        PublicAccount account = PublicAccountLogic.getInstance().getCachedPublicAccount(publicAccountId);
        if (account != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("account", account);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(activity, PublicAccountDetail.class);
            activity.startActivity(intent);
        }
        else {
            account = new PublicAccount();
            account.setId(publicAccountId);

            if (publicAccountUrl != null)
                account.setName(publicAccountUrl);

            Bundle bundle = new Bundle();

            bundle.putSerializable("account", account);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(activity, PublicAccountDetail.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(HiWebView view, String url) {
        return webListener != null ? webListener.shouldInterceptRequest(view, url) : null;
    }

    @Override
    public void onPageFinished(HiWebView view, String url) {
        LogUtil.d(TAG, "WebApp::onPageFinished url : " + url);
        if (webListener != null) {
            webListener.onPageFinished(view, url);
        }
    }

    /**
     * 1.在不同的手机上显示效果点成比例的
     * 2.设置不适用户保存密码
     * 3.启用DomStorage
     */
    @SuppressLint("NewApi")
    @Override
    public void onPageStarted(HiWebView view, String url, Bitmap favicon) {
        LogUtil.d(TAG, "WebApp::onPageStarted url : " + url);
        if (view != null) {
            // These settings are applied again at every page start, before the presenter is told.
            view.getSettings().setTextZoom(100);
            view.getSettings().setSavePassword(false);
            view.getSettings().setDomStorageEnabled(true);
        }
        if (webListener != null) {
            webListener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onProgressChanged(HiWebView view, int newProgress) {
        LogUtil.d(TAG, "WebApp::onProgressChanged newProgress: " + newProgress);
        if (webListener != null) {
            webListener.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedError(HiWebView view, int errorCode, String description, String failingUrl) {
        LogUtil.e(TAG, "WebApp::onReceivedError errorCode: " + errorCode + " description: " + description
                + " failingUrl: " + failingUrl);
        // Only the error code is recorded for reporting. The presenter is not notified of load
        // errors.
        WebAppLogReport.getInstance().setHttpCode(errorCode);
    }

    @Override
    public void onReceivedHttpAuthRequest(HiWebView view, HttpAuthHandler handler, String host, String realm) {
        LogUtil.d(TAG, "WebApp::onReceivedHttpAuthRequest");

        // Credentials are given only when a proxy verifier exists and matches this host and realm;
        // every other auth request is cancelled.
        ProxyHostVerifier verifier = ProxyManager.getInstance().getProxyVerifier();
        if (verifier != null) {
            if (verifier.matchesProxy(host, realm)) {
                UserAccount user = AccountUtil.getInstance().getNowUser();
                // The username is the current user's imid, or an empty string when no one is
                // logged in. The password is the stored device id.
                handler.proceed(user == null ? "" : user.imid + "", PreferenceUtil.getDeviceId());
            } else {
                handler.cancel();
            }

        } else {
            handler.cancel();
        }
    }

    @Override
    public void onReceivedSslError(HiWebView view, SslErrorHandler handler, SslError error) {
        LogUtil.d(TAG, "WebApp::onReceivedSslError : " + error.toString());
        if (handler != null) {
            // Every SSL error cancels the load; no error ever proceeds.
            handler.cancel();
        }
    }

    @Override
    public void onReceivedTitle(HiWebView view, String title, String url) {
        LogUtil.d(TAG, "WebApp::onReceivedTitle title: " + title);
        if (webListener != null) {
            webListener.onReceivedTitle(view, title, url);
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback arg1) {
        LogUtil.d(TAG, "WebApp::onShowCustomView");
    }

    @Override
    public void onShowCustomView(View view, int requestCode, WebChromeClient.CustomViewCallback arg) {
        LogUtil.d(TAG, "WebApp::onShowCustomView: " + requestCode);
    }

    @Override
    public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
        if (fileChooser != null) {
            LogUtil.d(TAG, "WebApp::openFileChooser: " + acceptType + " | " + capture);
            fileChooser.onSingleFileChoose(uploadMsg);
            mUploadMessage = uploadMsg;
            if (acceptType != null && acceptType.startsWith("image/")) {
                selectImage();
            } else {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                if (TextUtils.isEmpty(acceptType))
                    i.setType("*/*");
                else
                    i.setType(acceptType);
                activity.startActivityForResult(
                        Intent.createChooser(i, activity.getResources().getString(R.string.common_web_view_select)),
                        1);
            }
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(HiWebView view, KeyEvent event) {
        LogUtil.d(TAG, "WebApp::shouldOverrideKeyEvent key code: " + event.getKeyCode());
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(HiWebView view, String url) {
        LogUtil.d(TAG, "WebApp::shouldOverrideUrlLoading url : " + url);
        // Stays true for every branch except the four listed URL prefixes, which return false so
        // the web view loads them itself.
        boolean handled = true;

        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            this.currentUrl = url;

            // The sign cookie is set from the URL before any load, so the load below carries it.
            String host = HiSignUtil.getHiSign(url);
            ConnectionConfigurator.getInstance().setHiSignCookie(activity, host);

            if (url.startsWith("https://www.baifubao.com/api/0/pay/0/wapreservable/")
                    || url.startsWith("https://baifubao.baidu.com/jump")
                    || url.startsWith("https://fanka.baifubao.com/jump?")
                    || url.startsWith("https://fanka.baifubao.com/fanka/0/wap?channel_no=CH1001")) {

                handled = false; // open the url automatically

            } else {

            	if(!WebAppUtils.isTrustedUrl(url) && !TextUtils.isEmpty(hiAppKey)) {
                    url = WebAppUtils.appendLangParam(getActivity(), url);
                }

                // The proxy is applied before the load, and the URL is loaded here with signed
                // headers rather than by the web view.
                ProxyManager.getInstance().applyProxyFor(getActivity(), url, false);
                view.loadUrl(url, HiSignUtil.buildHeaders(url, true));
            }
        } else if (url != null && url.startsWith("file://")) {
            this.currentUrl = url;
            view.loadUrl(url);
        } else if (url != null && url.startsWith("tel:")) {
            try {
                // Dashes and spaces are stripped before dialing, so "tel:010-1234 5678" becomes
                // "tel:01012345678". startSystemCall is called before the dialer opens.
                url = url.replace("-", "");
                url = url.replace(" ", "");
                CallHandler.getInstance().startSystemCall();
                SystemIntentUtil.dialNumber(activity, url);
            } catch (Exception tele) {
                LogUtil.e("", "Exception", tele);
            }
        } else if (url != null && url.startsWith("mailto:")) {
            // 发邮件
            try {
                SystemIntentUtil.sendMailTo(activity, url);
            } catch (Exception mailto) {
                LogUtil.e("", "Exception", mailto);
            }
        } else if (url != null && url.startsWith("smsto:")) {
            // 发短信
            try {
                SystemIntentUtil.sendSms(activity, url, null);
            } catch (Exception smsto) {
                LogUtil.e("", "Exception", smsto);
            }
        } else {
            // Any other scheme, and also a null url, ends here. Any exception from parsing or
            // starting the activity is only logged, and true is still returned.
            try {
                // 请求系统代码打开
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(it);
            } catch (Exception e) {
                LogUtil.e("", "Exception", e);
            }
        }
        return handled;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        LogUtil.d(TAG, "WebApp::onGeolocationPermissionsShowPrompt: " + origin);
        // Each button and a cancel all invoke the callback once. The false third argument means
        // the answer is not retained.
        new AlertDialog.Builder(activity)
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

    public interface IntSuccessCallback {
        void onSuccess(int result);
    }

    public interface StringSuccessCallback {
        void onSuccess(String result);
    }

    /**
     * Notified with the web view's upload callback before a picker is shown, on the single-file or
     * multi-file path.
     */
    public interface FileChooserCallback {
        void onSingleFileChoose(ValueCallback<Uri> uploadMsg);

        void onMultiFileChoose(ValueCallback<Uri[]> helper);
    }

    @Override
    public boolean onShowFileChooser(HiWebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Without a file chooser callback, false is returned and no picker starts.
        if (fileChooser == null) {
            return false;
        }
        LogUtil.d(TAG, "WebApp::onShowFileChooser");
        fileChooser.onMultiFileChoose(filePathCallback);
        mUploadMessageFor5 = filePathCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();

        if (acceptTypes != null) {
            // If any accept type is an image type, the camera/gallery dialog is used. For example,
            // {"", "image/png"} still reaches selectImage.
            for (String type : acceptTypes) {
                if (type != null && type.startsWith("image/")) {
                    selectImage();
                    return true;
                }
            }
        }

        String defaultType = "*/*";
        if (acceptTypes != null && acceptTypes.length > 0 && !TextUtils.isEmpty(acceptTypes[0])) {
            defaultType = acceptTypes[0];
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(defaultType);
        activity.startActivityForResult(
                Intent.createChooser(intent, activity.getResources().getString(R.string.common_web_view_select)),
                1);

        return true;
    }

    private void selectImage() {

        // Without mounted external storage, both pending upload callbacks receive null at once, so
        // the page does not wait for a picker that never opens.
        if (!checkSDcard()) {
            if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
            if (mUploadMessageFor5 != null) mUploadMessageFor5.onReceiveValue(null);
            return;
        }

        // Built once and cached. The click handler reads the field, not the lambda's dialog
        // argument.
        if (dialog == null) {
            final String[] items = {
                    activity.getResources().getString(R.string.common_web_view_camera),
                    activity.getResources().getString(R.string.common_web_view_image),
                    activity.getResources().getString(R.string.common_web_view_cancel)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(items, (dialog, which) -> {
                switch (which) {
                    case 0:
                        // Dismiss, unlike cancel, does not run the cancel listener, so the upload
                        // callbacks stay pending until the camera or gallery result returns.
                        WebViewPresenter2.this.dialog.dismiss();
                        openCamera();
                        break;
                    case 1:
                        WebViewPresenter2.this.dialog.dismiss();
                        chosePic();
                        break;
                    case 2:
                        // Cancelling runs the cancel listener set below, which answers both upload
                        // callbacks with null.
                        if (WebViewPresenter2.this.dialog != null && WebViewPresenter2.this.dialog.isShowing()) {
                            WebViewPresenter2.this.dialog.cancel();
                        }
                        return;
                    default:
                        break;
                }

                // This runs after openCamera or chosePic has started its activity. Those
                // activities return results later, so tempImagePath is set here before
                // afterChosePic or afterOpenCamera reads it.
                compressPath = Environment.getExternalStorageDirectory().getPath() + "/BaiduHi/temp";
                if(!new File(compressPath).mkdirs()) {
                    LogUtil.e("", "mkdir failed:" + compressPath);
                }
                compressPath = compressPath + File.separator + "compress.jpg";
                tempImagePath = Environment.getExternalStorageDirectory().getPath() + "/BaiduHi/temp";
                if(!new File(tempImagePath).mkdirs()) {
                    LogUtil.e("", "mkdir failed:" + tempImagePath);
                }
                // A millisecond timestamp names the copy, so each pick gets its own file in the
                // temp folder.
                tempImagePath = tempImagePath + File.separator + String.valueOf(System.currentTimeMillis()) + ".jpg";
            });
            dialog = builder.create();
        }
        // The cancel listener is set again on every call, not only when the dialog is first built.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog -> {
            dialog.dismiss();
            if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
            if (mUploadMessageFor5 != null) mUploadMessageFor5.onReceiveValue(null);
        });
        dialog.show();
    }

    private boolean checkSDcard() {
        // True only in the MEDIA_MOUNTED state. Any other state shows a toast and returns false.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (!sdCardExist)
            Toast.makeText(activity, R.string.common_web_view_no_sdcard, Toast.LENGTH_SHORT)
                    .show();
        return sdCardExist;
    }

    void openCamera() {
        // If no camera is available, nothing is started.
        if (ImageUtils.isCameraAvailable(activity)) {
            File file = new File(Environment.getExternalStorageDirectory(),
                    "/BaiduHi/temp/" + System.currentTimeMillis() + ".jpg");
            // Any file already at this timestamped path is deleted. Otherwise the parent folder is
            // created if needed; a failure is only logged.
            if (file.exists()) {
                if(!file.delete()) {
                    LogUtil.e(TAG, "delete file failed:" + file.getName());
                }
            } else {
                if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                    LogUtil.e("", "mkdir failed:" + file.getParentFile().getName());
                }
            }
            imagePaths = file.getAbsolutePath();
            // The camera gets a content Uri from FileProvider with authority
            // "<package>.fileprovider", and read permission is granted through the intent flag.
            Uri imageUri = FileProvider.getUriForFile(activity.getApplicationContext(),
                    activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            activity.startActivityForResult(intent, 2);
        }
    }

    /**
     * Request codes match the launches: 1 is the generic chooser, whose Uri is taken from data; 2
     * is the camera, whose file path is kept in imagePaths; 3 is the gallery. Any other code
     * returns null.
     */
    public Uri getResultUri(int requestCode, Intent data) {
        Uri resultUri = null;
        switch (requestCode) {
            case 1:
                resultUri = data.getData();
                break;
            case 2:
                resultUri = afterOpenCamera();
                break;
            case 3:
                resultUri = afterChosePic(data);
                break;
            default:
                break;
        }
        LogUtil.i(TAG, "WebApp::getResUri original uri:" + (resultUri != null ? resultUri : ""));
        return resultUri;
    }

    void chosePic() {
        // Clears the file at compressPath before the gallery opens.
        FileUtil.deleteFileIfExists(compressPath);

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(intent, null);
        activity.startActivityForResult(wrapperIntent, 3);
    }

    private Uri afterChosePic(Intent data) {
        Uri tempUri = null;
        // This local shadows the field and holds the picked image's source path. It stays null
        // when there is no Uri or activity.
        String compressPath = null;

        Uri alturi = data.getData();
        if (activity != null && alturi != null) {
            compressPath = FileUtil.getFilePathFromUri(activity, alturi);
        }

        String extension = FileUtil.getFileExtension(compressPath);
        // Only jpg, jpeg and png extensions are accepted, in any case. Others show a toast and
        // return null.
        boolean isSupported = extension != null && (
                extension.equalsIgnoreCase("jpg")
                        || extension.equalsIgnoreCase("png")
                        || extension.equalsIgnoreCase("jpeg"));

        if(isSupported) {
            // The picked image is copied to tempImagePath, and the returned Uri points at the
            // copy, not at the original.
            File tempFile = FileUtil.copyFileToPath(compressPath, tempImagePath);
            tempUri = Uri.fromFile(tempFile);
        } else {
            Toast.makeText(activity, R.string.common_web_view_png_jpg, Toast.LENGTH_SHORT).show();
        }

        return tempUri;
    }

    private Uri afterOpenCamera() {
        Uri result = null;
        try {
            File file = new File(imagePaths);
            // The camera photo is copied to tempImagePath and the original is deleted. Any
            // exception, for example when imagePaths is null, is logged and null is returned.
            File tempFile = FileUtil.copyFileToPath(file.getPath(), tempImagePath);
            if(!file.delete()) {
                LogUtil.e(TAG, "WebApp:afterOpenCamera delete failed:" + imagePaths);
            }
            result = Uri.fromFile(tempFile);
        } catch (Exception e) {
            LogUtil.e(TAG, "WebApp::afterOpenCamera", e);
        }
        return result;
    }
}
