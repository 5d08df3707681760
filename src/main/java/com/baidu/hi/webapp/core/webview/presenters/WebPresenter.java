/*
 * Declares, with no logic of its own, every call that passes between a web app page and the screen
 * hosting it. Page-lifecycle callbacks from the web view arrive first, followed by requests made
 * for the page: title and menu set-up, dialogs, loading indicators, tasks, sharing, meetings,
 * wallet, pictures, input bars, a local database and app message routing. Several calls come in
 * pairs where one sets a piece of state and the other undoes it, so an implementation has to keep
 * that state between the two calls.
 */
package com.baidu.hi.webapp.core.webview.presenters;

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
import com.baidu.hi.webapp.utils.PromptResultWrapper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.webkit.sdk.WebResourceResponse;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * What a web app page may ask of the screen that shows it: the JS modules reach it through their
 * context, and WebViewPresenter2 hands it the page events. EmptyWebSupport is the one that does
 * nothing.
 */
public interface WebPresenter {

    WebResourceResponse shouldInterceptRequest(HiWebView view, String url);

    void onPageStarted(HiWebView view, String url, Bitmap favicon);

    void onPageFinished(HiWebView view, String url);

    void onProgressChanged(HiWebView view, int newProgress);

    /**
     * The answer travels back to the page through the PromptResultWrapper. The boolean return
     * value is separate from that answer.
     */
    boolean onJsPrompt(HiWebView view, String url, String message, String defaultValue, PromptResultWrapper result);

    void onReceivedTitle(HiWebView view, String currentUrl, String title);

    void checkUrlAndStartNewWebview(String url);

    void startNewCommonWebview(String url);

    void setTextTitle(String title);

    void setClickTitle(String title, int mode);

    void setPublicAccountId(long accountId);

    void setTabTitle(List<TitleItemFastJson> tabList);

    void setSelectTitle(List<TitleItemFastJson> selectList);

    void getQrCode();

    void getQrCodeCamera();

    void setButtonMenu(String title, String url);

    /**
     * Both this method and setIconMenu take the click listener together with the items. A listener
     * of the matching kind is available from getListMenuClickListener or getIconMenuClickListener
     * below.
     */
    void setListMenu(String title, List<MenuItemFastJson> menuItemFastJsonList, View.OnClickListener menuClickListener);

    void setIconMenu(List<MenuItemFastJson> menuItemFastJsonList, View.OnClickListener menuClickListener);

    void setNoneMenu();

    void setDefaultMenu();

    View.OnClickListener getListMenuClickListener();

    View.OnClickListener getIconMenuClickListener();

    void setSelectMenu(List<MenuItemFastJson> menuIds);

    void showListDialog(String title, boolean cancelable, String items, List<DialogItemFastJson> dialogItemFastJsonList);

    void showCheckBoxDialog(String title, boolean cancelable, List<DialogItemFastJson> dialogItemFastJsonList, DialogItemFastJson positiveItemFastJson, DialogItemFastJson negativeItemFastJson);

    void showYesnoDialog(String title, boolean cancelable, String content, DialogItemFastJson positiveItemFastJson, DialogItemFastJson negativeItemFastJson);

    void shake();

    void loginPassportNormal();

    void checkUpdate();

    void hideLoadingProgressDelay();

    void showLoadingProgress(String text);

    void addTask(TaskJsonEntityFastJson taskJsonEntityFastJson);

    void updateTask(TaskJsonEntityFastJson taskJsonEntityFastJson);

    void removeTask(String mTaskId);

    void jsSendWebShare(String link, String title, String text, String thumb);

    void jsPrepareWebShare(String link, String title, String text, String thumb);

    Activity getActivity();

    String decrptText(String text);

    void quitApp();

    void createMeeting();

    void createMeetingByTopicIdAndConfId(long topicId, long confId);

    void createMeetingByTopicIdConfIdAndBoxId(long topicId, long confId, long boxId, String boxDevice);

    /**
     * Message keys are added and removed by package name, so removeMsgKey has to receive the same
     * string that was passed here.
     */
    void addMsgKey(String packageName);

    void removeMsgKey(String packageName);

    void msgSend(String msg, String packageName);

    /**
     * Starts listening for shakes. stopShakeListener is the call that ends it, so each start needs
     * a matching stop.
     */
    void startShakeListener();

    void stopShakeListener();

    boolean saveAccount(String account, String session);

    void onAuthedStateChanged();

    void walletMain();

    void walletBalance();

    void walletPay(String payData);

    void walletBrowse(String path);

    void calendarDetail(CalendarEventInfo calendarEventInfo);

    void luckyMoneyMyRecord();

    boolean naviBarBgColor(String color);

    /**
     * The long callback identifies the page's request. The GenericHolder is the object through
     * which a FileTaskInfo is carried. picPics takes the same arguments plus a count.
     */
    boolean takePic(long callback, boolean front, boolean isCompress, ImageUtils.GenericHolder<FileTaskInfo> fileTaskInfoGenericHolder);

    boolean picPics(long callback, int count, boolean front, boolean isCompress, ImageUtils.GenericHolder<FileTaskInfo> fileTaskInfoGenericHolder);

    void getSessionId(JSONObject callbackObj);

    void showInputBar(String name, ArrayList<String> msgNames, boolean showScreen, int msgCount, String regex, int length, String UIRegex, List<String> strengthBars, int maxStrength, boolean paid, int errorType, String errorTips);

    void hideInputBar(String name);

    void showEmotion(String name);

    void setHeightListener();

    boolean gotoLogin(LoginLogic.LoginInputData inputData);

    void selectCountryCode(String callback);

    void detectFace(long mUserId, String faceUid);

    void verifyBeepCode(BeepEntity entity);

    /**
     * Takes a WebPresenter as an argument in addition to being called on one, so the presenter
     * that handles the notification need not be the one passed in.
     */
    void notifySend(WebPresenter webPresenter, AppNotifyPayload notifyPayload);

    void notifyListener(String method);

    void refreshCookie(String url);

    /**
     * Both listener types are nested in WebViewPresenter2, so implementers of this interface
     * depend on that class.
     */
    void setConnectionListener(WebViewPresenter2.IntSuccessCallback callback);

    void setAppMsgRouteListener(WebViewPresenter2.StringSuccessCallback callback);

    void registerJsFunction(String jsMethodName, ResultCallback resultCallback);

    void startMessageChooser(long callbackId, int maximum, int minimum);

    /**
     * initWebDb, execSql and multipleExec return an int immediately. The callback string passed to
     * the last two is kept separate from that return value.
     */
    int initWebDb(String jsLocStorePart, String path);

    int execSql(String sql, String callback);

    int multipleExec(String sqlIds, String callback);

    void reportAppUnread(long time, int unread, boolean reqByLast);

    int getRelateMsgs();

    void routeAppMsg(boolean on, List<String> dataIds, String comment, String sep);

    void menuShare(int source, String title, String url);

    void uploadFileToHiServer(String name, String filePath);
}
