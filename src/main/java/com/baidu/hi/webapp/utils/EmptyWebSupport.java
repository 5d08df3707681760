/*
 * A do-nothing WebPresenter: every void callback has an empty body and every query returns null,
 * false or 0, so nothing is shown, stored, started or answered. The module base classes in this
 * package fall back to its single shared instance whenever their context is not itself a
 * WebPresenter, which lets bridge code call the presenter without null checks. Its
 * registerJsFunction keeps nothing either, so callbacks registered through that fallback are never
 * invoked. The instance is created lazily by getInstance, and the private constructor keeps it the
 * only one.
 */
package com.baidu.hi.webapp.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.baidu.hi.beep.entity.BeepEntity;
import com.baidu.hi.email.models.CalendarEventInfo;
import com.baidu.hi.entity.FileTaskInfo;
import com.baidu.hi.group.app.push.AppNotifyPayload;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.webapp.core.DialogItemFastJson;
import com.baidu.hi.webapp.core.MenuItemFastJson;
import com.baidu.hi.webapp.core.TitleItemFastJson;
import com.baidu.hi.webapp.core.webview.HiWebView;
import com.baidu.hi.webapp.core.webview.presenters.WebPresenter;
import com.baidu.hi.webapp.core.webview.presenters.TaskJsonEntityFastJson;
import com.baidu.hi.webapp.core.webview.presenters.WebViewPresenter2;
import com.baidu.webkit.sdk.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmptyWebSupport implements WebPresenter {
    /**
     * Stays null until the first getInstance call and afterwards always refers to the same object.
     */
    private static transient WebPresenter instance;

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner check under the class lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static WebPresenter getInstance() {
        if (instance == null) {
            synchronized (EmptyWebSupport.class) {
                if (instance == null) {
                    instance = new EmptyWebSupport();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private EmptyWebSupport() {}

    /**
     * No substitute response is built, so the caller receives null for every url.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(HiWebView view, String url) {
        return null;
    }

    /**
     * Page lifecycle and progress events are ignored here and in the next two methods, so no load
     * state is tracked.
     */
    @Override
    public void onPageStarted(HiWebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(HiWebView view, String url) {

    }

    @Override
    public void onProgressChanged(HiWebView view, int newProgress) {

    }

    /**
     * Returns false without calling confirm on result, so the prompt gets no value through this
     * presenter.
     */
    @Override
    public boolean onJsPrompt(HiWebView view, String url, String message,
                              String defaultValue, PromptResultWrapper result) {
        return false;
    }

    @Override
    public void onReceivedTitle(HiWebView view, String currentUrl, String title) {

    }

    /**
     * Navigation requests are dropped: no url is checked and no new web view is opened.
     */
    @Override
    public void checkUrlAndStartNewWebview(String url) {

    }

    @Override
    public void startNewCommonWebview(String url) {

    }

    @Override
    public void setTextTitle(String title) {

    }

    @Override
    public void setClickTitle(String title, int mode) {

    }


    @Override
    public void setPublicAccountId(long accountId) {

    }

    @Override
    public void setTabTitle(List<TitleItemFastJson> tabList) {

    }

    @Override
    public void setSelectTitle(List<TitleItemFastJson> selectList) {

    }

    @Override
    public void getQrCode() {

    }

    @Override
    public void getQrCodeCamera() {

    }

    /**
     * The menu setters up to setDefaultMenu ignore their arguments; any click listener passed in
     * is not kept, so it is never called from here.
     */
    @Override
    public void setButtonMenu(String title, String url) {

    }

    @Override
    public void setListMenu(String title, List<MenuItemFastJson> menuItemFastJsonList,
                            View.OnClickListener menuClickListener) {

    }

    @Override
    public void setIconMenu(List<MenuItemFastJson> menuItemFastJsonList,
                            View.OnClickListener menuClickListener) {

    }

    @Override
    public void setNoneMenu() {

    }

    @Override
    public void setDefaultMenu() {

    }

    /**
     * Both menu listener getters return null, so callers must tolerate a missing listener.
     */
    @Override
    public View.OnClickListener getListMenuClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getIconMenuClickListener() {
        return null;
    }

    @Override
    public void setSelectMenu(List<MenuItemFastJson> menuIds) {

    }

    /**
     * Dialog requests are discarded; since no dialog appears, none of the positive, negative or
     * item entries is ever acted on.
     */
    @Override
    public void showListDialog(String title, boolean cancelable, String items,
                               List<DialogItemFastJson> dialogItemFastJsonList) {

    }

    @Override
    public void showCheckBoxDialog(String title, boolean cancelable,
                                   List<DialogItemFastJson> dialogItemFastJsonList,
                                   DialogItemFastJson positiveItemFastJson,
                                   DialogItemFastJson negativeItemFastJson) {

    }

    @Override
    public void showYesnoDialog(String title, boolean cancelable, String content,
                                DialogItemFastJson positiveItemFastJson, DialogItemFastJson negativeItemFastJson) {

    }

    @Override
    public void shake() {

    }

    @Override
    public void loginPassportNormal() {

    }

    @Override
    public void checkUpdate() {

    }


    @Override
    public void hideLoadingProgressDelay() {

    }

    @Override
    public void showLoadingProgress(String text) {

    }

    @Override
    public void addTask(TaskJsonEntityFastJson taskJsonEntityFastJson) {

    }

    @Override
    public void updateTask(TaskJsonEntityFastJson taskJsonEntityFastJson) {

    }

    @Override
    public void removeTask(String mTaskId) {

    }

    @Override
    public void jsSendWebShare(String link, String title, String text, String thumb) {

    }

    @Override
    public void jsPrepareWebShare(String link, String title, String text, String thumb) {

    }

    /**
     * There is no hosting Activity, so null is returned and code using the result must check for
     * null first.
     */
    @Override
    public Activity getActivity() {
        return null;
    }

    /**
     * Returns null rather than echoing text, so callers get no decrypted value.
     */
    @Override
    public String decrptText(String text) {
        return null;
    }

    @Override
    public void quitApp() {

    }

    @Override
    public void createMeeting() {

    }

    @Override
    public void createMeetingByTopicIdAndConfId(long topicId, long confId) {

    }


    @Override
    public void createMeetingByTopicIdConfIdAndBoxId(long topicId, long confId,
                                                     long boxId, String boxDevice) {

    }

    @Override
    public void addMsgKey(String packageName) {

    }

    @Override
    public void removeMsgKey(String packageName) {

    }


    @Override
    public void msgSend(String msg, String packageName) {

    }

    @Override
    public void startShakeListener() {

    }

    @Override
    public void stopShakeListener() {

    }

    /**
     * Nothing is saved, and false is returned for any account and session.
     */
    @Override
    public boolean saveAccount(String account, String session) {
        return false;
    }

    @Override
    public void onAuthedStateChanged() {

    }

    @Override
    public void walletMain() {

    }

    @Override
    public void walletBalance() {

    }

    @Override
    public void walletPay(String payData) {

    }

    @Override
    public void walletBrowse(String path) {

    }

    @Override
    public void calendarDetail(CalendarEventInfo calendarEventInfo) {

    }

    @Override
    public void luckyMoneyMyRecord() {

    }

    /**
     * The navigation bar colour is left unchanged and false is returned for any colour string.
     */
    @Override
    public boolean naviBarBgColor(String color) {
        return false;
    }

    /**
     * Neither picture method fills fileTaskInfoGenericHolder or uses callback; both just return
     * false.
     */
    @Override
    public boolean takePic(long callback, boolean front, boolean isCompress,
                           final ImageUtils.GenericHolder<FileTaskInfo> fileTaskInfoGenericHolder) {
        return false;
    }

    @Override
    public boolean picPics(long callback, int count, boolean front, boolean isCompress,
                           final ImageUtils.GenericHolder<FileTaskInfo> fileTaskInfoGenericHolder) {
        return false;
    }

    /**
     * callbackObj is never answered, so a caller waiting for a session id gets no reply.
     */
    @Override
    public void getSessionId(JSONObject callbackObj) {

    }

    @Override
    public void showInputBar(String name, ArrayList<String> msgNames, boolean showScreen, int msgCount,
                             String regex, int length, String UIRegex, List<String> strengthBars, int maxStrength,
                             boolean paid, int errorType, String errorTips) {
    }

    @Override
    public void hideInputBar(String name) {

    }

    @Override
    public void showEmotion(String name) {

    }

    @Override
    public void setHeightListener() {

    }

    /**
     * No login screen is opened; false is returned for any input data.
     */
    @Override
    public boolean gotoLogin(LoginLogic.LoginInputData inputData) {
        return false;
    }

    /**
     * The callback name is never used, so no country code comes back.
     */
    @Override
    public void selectCountryCode(final String callback) {

    }

    @Override
    public void detectFace(long mUserId, String faceUid) {

    }

    @Override
    public void verifyBeepCode(BeepEntity entity) {

    }

    /**
     * The payload and the webPresenter argument are both ignored, so no notification is sent.
     */
    @Override
    public void notifySend(WebPresenter webPresenter, final AppNotifyPayload notifyPayload) {

    }

    @Override
    public void notifyListener(final String method) {

    }

    @Override
    public void refreshCookie(String url) {

    }

    /**
     * Callbacks handed to the two listener setters are not stored, so they are never invoked.
     */
    @Override
    public void setConnectionListener(WebViewPresenter2.IntSuccessCallback callback) {
    }

    @Override
    public void setAppMsgRouteListener(WebViewPresenter2.StringSuccessCallback callback) {
    }

    // 默认实现
    @Override
    public void registerJsFunction(String jsMethodName, ResultCallback resultCallback) {
    }

    @Override
    public void startMessageChooser(long callbackId, int maximum, int minimum) {
    }

    /**
     * The three database methods run nothing and return 0 for any input.
     */
    @Override
    public int initWebDb(String jsLocStorePart, String path) {
        return 0;
    }

    @Override
    public int execSql(String sql, String callback) {
        return 0;
    }

    @Override
    public int multipleExec(String sqlIds, String callback) {
        return 0;
    }

    @Override
    public void reportAppUnread(long time, int unread, boolean reqByLast) {
    }

    @Override
    public int getRelateMsgs() {
        return 0;
    }

    /**
     * Routing, sharing and upload calls at the end of the class all do nothing.
     */
    @Override
    public void routeAppMsg(boolean on, List<String> dataIds, String comment, String sep) {
    }

    @Override
    public void menuShare(int source, String title, String url){

    }

    @Override
    public void uploadFileToHiServer(String name, String filePath){

    }
}
