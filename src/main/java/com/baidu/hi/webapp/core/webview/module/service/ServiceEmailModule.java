/*
 * Handles the page's mail calls: fetching the folder list, opening a calendar item's detail, and
 * saving mail account credentials. getFolderList and detail share a gate. They need a non-null
 * context used as an Activity. While auth is still needed, they start the auth flow with request
 * code 11 and reply with an empty success. With no current user, they fail with "data fail".
 * Folder lists arrive asynchronously through EmailManager. detail parses its data with
 * makeCalendarData and passes the result to the web support. saveAccount stores plain or base64
 * credentials and, on success, tells the web support that the auth state changed.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.encoding.Base64Util;
import com.baidu.hi.email.EmailManager;
import com.baidu.hi.email.auth.EmailAuthManager;
import com.baidu.hi.email.models.EmailCalendarData;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.core.webview.presenters.AccountFastJson;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

/**
 * 邮件相关
 */
public class ServiceEmailModule extends HiModule {

    private static final String TAG = "ServiceEmailModule";

    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "email"};
    }

    /**
     * 获取邮箱文件夹列表 API
     *
     * @param map
     */
    @JSBridgeMethod
    public void getFolderList(JBMap map) {

        final JsCallbackHelper result = new JsCallbackHelper(map);

        // A null context fails before the cast; a non-null context is cast to Activity, which the
        // auth calls need.
        if (getContext() == null) {
            result.callFail("Context Error");
            return;
        }

        final Activity activity = (Activity) getContext();

        // While auth is pending, the call replies with an empty success string instead of a
        // failure, so the page gets no folder data.
        if (EmailAuthManager.getInstance().needAuth()) {
            EmailAuthManager.getInstance().startAuth(activity, 11);
            LogUtil.d(TAG, "NotifyMail::Need Authed Before Folder Setting. ");
            result.callSuccess("");
            return;
        }

        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user != null) {
            LogUtil.d(TAG, "NotifyMail::getEmailFolderList acc:" + user.getAccount());
            EmailAuthManager.getInstance().bindActivity(activity);

            // The reply comes later from this callback: a non-empty result string is passed
            // through as it is, and an empty one fails with "data fail".
            EmailManager.getInstance().fetchFolderList(user.getAccount(), user.getCredential(), new EmailManager.FolderCallback() {
                @Override
                public void onFolderListUpdate(String result1) {
                    LogUtil.d(TAG, "NotifyMail::getEmailFolderList SUCCESS ---> result: " + result1);
                    if (!TextUtils.isEmpty(result1)) {
                        result.callSuccess(result1);
                    } else {
                        result.callFail("data fail");
                    }
                }

                @Override
                public void onError(int error, String msg) {
                    LogUtil.e(TAG, "NotifyMail::getEmailFolderList Fail. " + error + " " + msg);
                    result.callFail("data fail");
                    // Every error replies "data fail"; error code 2 also restarts auth with the
                    // same request code 11.
                    switch (error) {
                        case 2:
                            EmailAuthManager.getInstance().startAuth(activity, 11);
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            LogUtil.e(TAG, "NotifyMail::getEmailFolderList fail because user is null.");
            result.callFail("data fail");
        }
    }

    /**
     * 邮件详情 API
     *
     * @param map
     */
    @JSBridgeMethod
    public void detail(JBMap map) {
        final JsCallbackHelper result = new JsCallbackHelper(map);
        if (getContext() == null) {
            result.callFail("Context Error");
            return;
        }
        Activity activity = (Activity) getContext();

        if (EmailAuthManager.getInstance().needAuth()) {
            EmailAuthManager.getInstance().startAuth(activity, 11);
            LogUtil.d("ServiceEmailModule", "NotifyMail::Need Authed Before show email detail Setting. ");
            result.callSuccess("");
            return;
        }

        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user != null) {
            LogUtil.d("ServiceEmailModule", "NotifyMail::getEmailFolderList acc:" + user.getAccount());

            // Missing or unparseable calendar data shows a toast and still replies with
            // notifySuccess, the same reply as the normal path.
            EmailCalendarData data = makeCalendarData(result.getDataString());
            if (data == null) {
                Toast.makeText(activity, R.string.calendar_parameter_error, Toast.LENGTH_LONG).show();
                result.notifySuccess();
            } else {
                getWebSupport().calendarDetail(data);
                result.notifySuccess();
            }
        } else {
            LogUtil.e(TAG, "NotifyMail::emailDetail fail because user is null.");
            result.callFail("data fail");
        }
    }

    /**
     * 保存账号 API
     *
     * @param map
     */
    @JSBridgeMethod(methodName = "saveaccount")
    public void saveAccount(JBMap map) {
        // Exposed to JS as "saveaccount". A parse exception replies with JSON code 3804, and an
        // empty username or password with code 3803. A save that returns true replies
        // notifySuccess, then calls onAuthedStateChanged. Every other case replies "data fail":
        // empty data, a null parse result, a type other than empty or "base64", or a save that
        // returns false.
        final JsCallbackHelper result = new JsCallbackHelper(map);
        boolean isSuccess = false;
        LogUtil.d(TAG, "NotifyMail::JS callback save account.");
        String data = result.getDataString();
        if (!TextUtils.isEmpty(data)) {
            AccountFastJson jsAccount;
            try {
                jsAccount = JSON.parseObject(data, AccountFastJson.class);
            } catch (Exception e) {
                LogUtil.E(TAG, "js saveAccount--" + e.getMessage());
                result.callFail("{\"code\": \"3804\", " +
                        "\"msg\":\"" + "解析错误"
                        + "\"}");
                return;
            }

            if (jsAccount != null && (TextUtils.isEmpty(jsAccount.getUsername()) || TextUtils.isEmpty(jsAccount.getPassword()))) {
                result.callFail("{\"code\": \"3803\", " +
                        "\"msg\":\"" + "参数错误"
                        + "\"}");
                return;
            }

            // An empty type means plain text. "base64" decodes both fields, and new String turns
            // the decoded bytes into text with the platform default charset.
            if (jsAccount != null && TextUtils.isEmpty(jsAccount.getType())) {
                //是明文数据，则直接进行存储
                isSuccess = getWebSupport().saveAccount(jsAccount.getUsername(), jsAccount.getPassword());
            } else if (jsAccount != null && "base64".equals(jsAccount.getType())) {
                //base64编码，进行解码
                isSuccess = getWebSupport().saveAccount(new String(Base64Util.decode(jsAccount.getUsername())),
                        new String(Base64Util.decode(jsAccount.getPassword())));
            }
        }

        if (isSuccess) {
            result.notifySuccess();
            getWebSupport().onAuthedStateChanged();
        } else {
            result.callFail("data fail");
        }
    }

    /**
     * Returns null for empty input, or when parsing or any field read throws. Otherwise it fills
     * every field from the keys senderEmail, senderName, subject, sendTime, calendarId, startTime,
     * endTime and lastModifiedTime.
     */
    private EmailCalendarData makeCalendarData(String json) {
        EmailCalendarData calendarData = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = JSON.parseObject(json);
                EmailCalendarData parsedData = new EmailCalendarData();
                parsedData.setFromEmail(jsonObject.getString("senderEmail"));
                parsedData.setFromName(jsonObject.getString("senderName"));
                parsedData.setSubject(jsonObject.getString("subject"));
                parsedData.setSendTime(jsonObject.getLong("sendTime"));
                parsedData.setId(jsonObject.getString("calendarId"));
                parsedData.setStartTime(jsonObject.getLong("startTime"));
                parsedData.setEndTime(jsonObject.getLong("endTime"));
                parsedData.setLastUpdateTime(jsonObject.getLong("lastModifiedTime"));
                calendarData = parsedData;
            } catch (Exception e) {
                LogUtil.d(TAG, "invalid calendar parameters", e);
            }
        }
        return calendarData;
    }
}
