package com.baidu.hi.webapp.core.webview.presenters;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.hi.webapp.core.webview.HiWebView;

/**
 * WebView加载和管理相关的Presenter.
 */
public interface WebViewPresenter {

    /**
     * 页面加载开始.
     *
     * @param webView 当前WebView
     * @param url     WebView将要加载的URL
     * @param icon    Favicon
     */
    void onPageStarted(HiWebView webView, String url, Bitmap icon);

    /**
     * 页面加载完成.
     *
     * @param webView 当前WebView
     * @param url     WebView加载的URL
     */
    void onPageFinished(HiWebView webView, String url);

    /**
     * 将相对路径转换为绝对URL，无法解析时返回空串.
     */
    String resolveUrl(String originalUrl, String relativeUrl, String iRootPath);

    /**
     * 创建待办.
     *
     * @param context 当前场景的Context
     * @param appId   应用的ID
     */
    void addTaskToCalendar(Context context, String appId, TaskJsonEntityFastJson taskEntity);

    /**
     * 创建日程.
     *
     * @param context 当前场景的Context
     * @param appId   应用的ID
     * @param url     URL
     */
    void addSchedule(Context context, String appId, String url);

    /**
     * 隐藏进度条.
     */
    void hideLoadingProgress();

    /**
     * 重置会话.
     *
     * @param context 上下文对象
     */
    void resetSession(Context context);

    /**
     * 加入会议.
     *
     * @param context 上下文
     * @param cid     会话ID
     * @param fid     账号ID
     */
    void joinMeeting(Context context, long cid, long fid);

    /**
     * 创建会议.
     */
    void createMeeting(Context context, long cid, long fid, long prevCid, String prevName);

    /**
     * Query web app settings.
     */
    String queryWebAppSetting(String app_id);

    /**
     * Resolve app url.
     */
    String resolveAppUrl(Context context, String appId, String url);

    /**
     * Save account.
     */
    boolean saveAccount(String user, String pwd);

    /**
     * 认证状态变化回调函数.
     */
    void onAuthedStateChanged();
}
