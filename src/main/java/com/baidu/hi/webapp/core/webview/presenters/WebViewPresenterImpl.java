/*
 * Drives a WebAppView while pages load in a HiWebView, and forwards app actions to a
 * HiAppInteractorImpl that is built around this presenter. A page start schedules a loading dialog
 * to appear after 2 seconds. A page finish, or hideLoadingProgress, queues a hide message that
 * also cancels a still-pending show, so quick loads never show the dialog. Both messages pass
 * through a handler that holds only a weak reference to the presenter. A page finish also injects
 * the bridge script while the injection flag is unset, and resolveUrl turns relative resource
 * paths into absolute http(s) or file URLs.
 */
package com.baidu.hi.webapp.core.webview.presenters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.hi.debug.WebAppLogger;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.webapp.core.webview.HiWebView;
import com.baidu.hi.webapp.core.webview.JsModuleRegistry;
import com.baidu.hi.webapp.core.webview.interactor.HiAppInteractor;
import com.baidu.hi.webapp.core.webview.interactor.HiAppInteractorImpl;
import com.baidu.hi.webapp.core.webview.views.WebAppView;
import com.baidu.hi.webapp.utils.WebAppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Locale;

/**
 * WebPresenter相关业务逻辑实现类.
 */
public class WebViewPresenterImpl implements WebViewPresenter {
    private static final String TAG = WebViewPresenterImpl.class.getSimpleName();

    // 基本变量.
    private final WebAppView view;
    /**
     * Created in the constructor with this presenter passed in and never reassigned, so every
     * forwarding method below reaches the same interactor.
     */
    private final HiAppInteractor delegate;

    /** 消息常量定义. **/
    // 触发和页面交互操作的message
    static final protected int SHOW_LOADING_PROGRESS = 104;
    /**
     * Codes 101 and 102 are handled by literal value in handleMessage next to these two, and all
     * four share one handler, so a new code must not reuse any of them.
     */
    static final protected int HIDE_LOADING_PROGRESS = 105;

    // HIBRIDGE相关.
    private boolean isInjected = false;

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so messages run on
     * the thread that built the presenter, which must have a Looper.
     */
    private final Handler mHandler = new WeakHandler(this);

    /**
     * Static nested, so it holds no implicit reference to the presenter; a delayed message cannot
     * keep the presenter or its view alive.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<WebViewPresenterImpl> ownerRef;

        WeakHandler(WebViewPresenterImpl instance) {
            ownerRef = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WebViewPresenterImpl instance = ownerRef.get();
            // Once the presenter has been collected, the message is dropped without effect.
            if (instance != null) {
                instance.handleMessage(msg);
            }
        }
    }

    /**
     * 101 reloads the view and 102 shows the blocking downloading UI with argument 2; both then
     * pass null to the interactor's registerHandler.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            // 触发重新加载WebView
            case 101:
                view.hideDownloadingAndReload();
                delegate.registerHandler(null);
                break;

            // 触发终止加载WebView
            case 102:
                view.showDownloadingToBlockUI(2);
                delegate.registerHandler(null);
                break;

            // 显示进度弹窗
            case SHOW_LOADING_PROGRESS:
                // A non-null obj must be a String or the cast throws; the messages this class
                // sends carry no obj, so they take the default-text branch.
                if (msg.obj != null) {
                    view.showLoadingProgress((String) msg.obj, true);
                } else {
                    view.showLoadingProgress(true);
                }
                break;

            // 隐藏进度弹窗
            case HIDE_LOADING_PROGRESS:
                // 取消尚未触发的显示进度弹窗的消息
                mHandler.removeMessages(SHOW_LOADING_PROGRESS);

                view.hideLoadingProgress();
                break;

            default:
                break;
        }
    }

    /**
     * view is stored without a null check, and onPageStarted and every message case dereference
     * it.
     */
    public WebViewPresenterImpl(WebAppView view) {
        this.view = view;

        this.delegate = new HiAppInteractorImpl(this);
    }
    @Override
    public void onPageStarted(HiWebView webView, String url, Bitmap icon) {
        // Skipped while a show is already pending or the dialog is visible, so repeated starts
        // neither stack messages nor restart the 2-second timer.
        if (!mHandler.hasMessages(SHOW_LOADING_PROGRESS) && !view.isProgressShown()) {
            // 延迟显示进度弹窗
            mHandler.sendEmptyMessageDelayed(SHOW_LOADING_PROGRESS, 2000);
            // The injection flag is cleared only in this branch, so a start that arrives while a
            // show is pending or the dialog is up leaves the flag as it was.
            isInjected = false;
        }
    }

    @Override
    public void onPageFinished(HiWebView webView, String url) {
        WebAppLogger.log(WebAppLogger.LogTypeEnum.loadURL, "[END]load URL finish.");
        // 隐藏进度条
        mHandler.sendEmptyMessage(HIDE_LOADING_PROGRESS);

        // 执行JS注入
        if (!isInjected) {
            WebAppLogger.log(WebAppLogger.LogTypeEnum.loadJS, "[START]init js core");

            String script = JsModuleRegistry.getInstance().getBridgeScript();
            // The flag is set only after a non-empty script is loaded; with an empty or null
            // script it stays false, and injection is retried on each later finish.
            if (script != null && script.length() > 0) {
                // Loading a javascript: URL runs the script in the current page instead of
                // navigating away from it.
                webView.loadUrl("javascript:" + script);
                isInjected = true;
            }

            WebAppLogger.log(WebAppLogger.LogTypeEnum.loadJS, "[END]init js core finish.");
        }

        // WebAppLog开启时处理日志
        if (WebAppLogger.isEnabled()) {
            // Logs are reported once, because the logger is then switched off and later finishes
            // skip this block until something enables it again.
            WebAppLogger.reportAndClear("WebAppLog");

            // 处理后关闭WebAppLog开关
            WebAppLogger.setEnabled(false);
        }
    }

    /**
     * Prefix checks lowercase with Locale.US so that they behave the same under any device locale.
     */
    @Override
    public String resolveUrl(String originalUrl, String relativeUrl, String iRootPath) {
        // 相对路径为空时返回空串
        if (TextUtils.isEmpty(relativeUrl)) {
            return "";
        }

        // http或file类型的URL直接使用即可
        if (relativeUrl.toLowerCase(Locale.US).startsWith("http://") ||
            relativeUrl.toLowerCase(Locale.US).startsWith("https://") ||
            relativeUrl.toLowerCase(Locale.US).startsWith("file:")) {
            // Absolute http, https and file URLs are returned unchanged, even when originalUrl is
            // empty.
            return relativeUrl;
        }
        // 检测原始页面的URL是否为空，若为空则返回空串（无法解析相对路径）
        if (TextUtils.isEmpty(originalUrl)) {
            return "";
        }

        // 在此处使用相对路径和当前URL拼接为对应资源的URL
        final String subPath = WebAppUtils.getAppSubUrl(originalUrl, iRootPath);
        // 文件类型
        if (originalUrl.toLowerCase(Locale.US).startsWith("file:")) {
            final String fullPath = StringUtil.normalizePath(subPath + File.separator + relativeUrl, true);
            // If the normalized path no longer starts with file:, it is prefixed with iRootPath,
            // or with the built-in default directory when iRootPath is empty.
            if (!fullPath.toLowerCase(Locale.US).startsWith("file:")) {
                return (TextUtils.isEmpty(iRootPath)
                        ? "file:///data/data/com.baidu.hi.duenergy/files/BaiduHi/common/webapp/" : iRootPath) + fullPath;
            }
            return fullPath;
        }
        // HTTP类型
        if (originalUrl.toLowerCase(Locale.US).startsWith("http://") ||
            originalUrl.toLowerCase(Locale.US).startsWith("https://")) {
            URI resolvedURI = null;
            try {
                URI originalURI = new URI(subPath);
                int index = relativeUrl.indexOf("?");
                if (index != -1) {
                    resolvedURI = originalURI.resolve(relativeUrl.substring(0, index));
                    return resolvedURI.toURL().toString() + relativeUrl.substring(index);
                } else {
                    resolvedURI = originalURI.resolve(relativeUrl);
                    return resolvedURI.toURL().toString();
                }
            } catch (Exception e) {
                // A malformed subPath, a non-absolute result rejected by toURL, or an unknown
                // protocol all land here and fall through to the empty string.
                LogUtil.e(TAG, "Relative path into an absolute path occurs exception");
            }
        }
        // 无法识别的类型或解析失败，直接返回空串
        return "";
    }

    @Override
    public void addTaskToCalendar(Context context, String appId, TaskJsonEntityFastJson taskEntity) {
        if (delegate != null) {
            // Uses the fixed code 1 and an empty fifth argument; hasalarm counts as true only when
            // it equals 1. taskEntity must not be null.
            delegate.sendMessageWithExtra(context, 1, appId,
                                          taskEntity.getTaskid(), taskEntity.getTitle(),
                                          taskEntity.getDescription(), "",
                                          taskEntity.getStarttime(), taskEntity.getEndtime(),
                                          taskEntity.getHasalarm() == 1,
                                          taskEntity.getAlarmminutes());
        }
    }

    @Override
    public void addSchedule(Context context, String appId, String url) {
        if (delegate != null) {
            delegate.sendMessage(context, 1, appId, url);
        }
    }

    @Override
    public void hideLoadingProgress() {
        // Goes through the handler instead of calling the view directly, so a pending delayed show
        // is cancelled as well and the view is touched on the handler's thread.
        mHandler.sendEmptyMessage(HIDE_LOADING_PROGRESS);
    }

    @Override
    public void resetSession(Context context) {
        if (delegate != null) {
            delegate.initVoice(context);
        }
    }

    @Override
    public void joinMeeting(Context context, long cid, long fid) {
        if (delegate != null) {
            delegate.clearAppCache(context, cid, fid);
        }
    }

    @Override
    public void createMeeting(Context context, long cid, long fid, long prevCid, String prevName) {
        if (delegate != null) {
            delegate.playVoice(context, cid, fid, prevCid, prevName);
        }
    }

    @Override
    public String queryWebAppSetting(String app_id) {
        return delegate != null ? delegate.decodeParam(app_id) : "";
    }

    @Override
    public String resolveAppUrl(Context context, String appId, String url) {
        return delegate != null ? delegate.getEmailFolderList(context, appId, url) : "";
    }

    @Override
    public boolean saveAccount(String user, String pwd) {
        return delegate != null && delegate.saveAccount(user, pwd);
    }

    @Override
    public void onAuthedStateChanged() {
        // Only forwards the notification; the presenter itself keeps no authentication state.
        if (delegate != null) {
            delegate.onAuthedStateChanged();
        }
    }
}
