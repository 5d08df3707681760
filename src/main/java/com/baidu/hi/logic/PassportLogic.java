/*
 * Drives account sign-in and sign-up through the Passport SDK, then logs the resulting session
 * into the Hi server. Login and registration end in the same step: with no token an error toast is
 * shown, without a username fillUserName fetches one or asks the user, otherwise getStokenAndLogin
 * runs. getStokenAndLogin requests the "im_hi" stoken and, whether that request succeeds or fails,
 * builds a UserAccount and starts LoginLogic. Some steps cast the activity to Login without a
 * check, so callers pass that activity.
 */
package com.baidu.hi.logic;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.hi.HiApplication;
import com.baidu.hi.activities.Login;
import com.baidu.hi.activities.LoginUN;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.conversation.builder.LoginCVBuilder;
import com.baidu.hi.utils.LogUtil;
import com.baidu.mail.utils.LogUtils;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiWebView;
import com.baidu.sapi2.callback.GetTplStokenCallback;
import com.baidu.sapi2.callback.GetUserInfoCallback;
import com.baidu.sapi2.dto.PassNameValuePair;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.dto.WebRegDTO;
import com.baidu.sapi2.result.GetTplStokenResult;
import com.baidu.sapi2.result.GetUserInfoResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PassportLogic {

    private static final String TAG = "PassportLogic";

    /**
     * Passport登录
     */
    public static void startPassportLogin(final Activity activity) {
        LogUtils.e(TAG, "gotoPassLogin");
        PassportSDK passportSDK = PassportSDK.getInstance();
        WebLoginDTO loginDTO = new WebLoginDTO();
        loginDTO.loginType = "extra_login_with_username";
        List<PassNameValuePair> extraParams = new ArrayList<>();
        // Overseas phone numbers are always allowed; a preset username is added only when
        // PreferenceUtil asks for one.
        extraParams.add(SapiWebView.EXTRA_SUPPORT_OVERSEAS_PHONE_NUMBER);
        // 预置帐号
        if (PreferenceUtil.isNeedSetAccount()) {
            // Casts without a type check, so when a preset account is needed the activity must be
            // Login; only the first name in its list is used.
            List<String> demesticUserList = ((Login) activity).demesticUserList;
            if (demesticUserList != null && !demesticUserList.isEmpty()) {
                PassNameValuePair presetAccount = new PassNameValuePair("loginUserName", demesticUserList.get(0));
                extraParams.add(presetAccount);
                LogUtil.d(TAG, "Preset account:" + demesticUserList.get(0));
            }
        }
        loginDTO.extraParams = extraParams;
        passportSDK.startLogin(new WebAuthListener() {
            @Override
            public void beforeSuccess(SapiAccount sapiAccount) {

            }

            @Override
            public void onSuccess(WebAuthResult webAuthResult) {
                LogUtils.e(TAG, "startLogin onSuccess");
                // The session is read from the account manager, not from the result object.
                SapiAccount account = SapiAccountManager.getInstance().getSession();
                if (account == null || TextUtils.isEmpty(account.bduss)) {
                    Toast.makeText(activity, "User account or token is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    if (TextUtils.isEmpty(account.username)) {
                        fillUserName(activity);
                    } else {
                        getStokenAndLogin(account, activity);
                    }
                }
            }

            @Override
            public void onFailure(WebAuthResult webAuthResult) {
                LogUtils.e(TAG, "startLogin onFailure");
                int resultCode = webAuthResult.getResultCode();
                // Result code -301 shows no toast; every other failure shows the SDK's message.
                if (resultCode != -301) {
                    Toast.makeText(activity, "登录失败" + webAuthResult.getResultMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }, loginDTO);
    }

    /**
     * Passport注册
     */
    public static void startPassportRegister(final Activity activity) {
        PassportSDK passportSDK = PassportSDK.getInstance();
        WebRegDTO regDTO = new WebRegDTO();
        regDTO.regType = "extra_mobile_reg";
        List<PassNameValuePair> extraParams = new ArrayList<>();
        //使用海外手机号码注册
        extraParams.add(SapiWebView.EXTRA_SUPPORT_OVERSEAS_PHONE_NUMBER);
        regDTO.extraParams = extraParams;
        // Success handling matches startPassportLogin; a failed registration is ignored silently.
        passportSDK.startRegister(new WebAuthListener() {
            @Override
            public void onSuccess(WebAuthResult webAuthResult) {
                SapiAccount account = SapiAccountManager.getInstance().getSession();
                if (account == null || TextUtils.isEmpty(account.bduss)) {
                    Toast.makeText(activity, "User account or token is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    if (TextUtils.isEmpty(account.username)) {
                        fillUserName(activity);
                    } else {
                        getStokenAndLogin(account, activity);
                    }
                }
            }

            @Override
            public void onFailure(WebAuthResult webAuthResult) {
            }
        }, regDTO);
    }

    static void fillUserName(final Activity activity) {
        LogUtils.e(TAG, "fillUserName");
        SapiAccount account = SapiAccountManager.getInstance().getSession();
        // A null session does nothing; a session that already has a username goes straight to
        // getStokenAndLogin.
        if (account != null && !TextUtils.isEmpty(account.username)) {
            getStokenAndLogin(account, activity);
        } else if (account != null) {
            // Fetches the user info with the session token to learn whether a username exists.
            SapiAccountManager.getInstance().getAccountService().getUserInfo(new GetUserInfoCallback() {
                @Override
                public void onStart() {
                    // The loading dialog is shown only for a live activity, and onFinish closes
                    // it; both cast to Login.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    ((Login) activity).showLoginLoading();
                }

                @Override
                public void onFinish() {
                    if (activity == null) {
                        return;
                    }
                    ((Login) activity).closeLoadingAlert();
                }

                @Override
                public void onBdussExpired(GetUserInfoResult getUserInfoResult) {
                    if (activity == null) {
                        return;
                    }
                    Toast.makeText(activity, getUserInfoResult.getResultMsg(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(GetUserInfoResult getUserInfoResult) {
                    // Still no username: LoginUN opens with request code 256 so the user can pick
                    // one, and its result goes back to the activity.
                    if (TextUtils.isEmpty(getUserInfoResult.username)) {
                        //派发用户名，弹出填写用户名界面
                        Intent intent = new Intent();
                        intent.setClass(activity, LoginUN.class);
                        activity.startActivityForResult(intent, 256);
                    } else {
                        //发起请求获取登录用的stoken并调用Server的登录接口
                        getStokenAndLogin(SapiAccountManager.getInstance().getSession(), activity);
                    }
                }

                @Override
                public void onFailure(GetUserInfoResult getUserInfoResult) {
                    int resultCode = getUserInfoResult.getResultCode();
                    String resultMsg = getUserInfoResult.getResultMsg();
                    if (activity == null) {
                        return;
                    }
                    // Shows the message with its code, e.g. a message "error" and code 4 give
                    // "error(4)".
                    Toast.makeText(activity, String.format(Locale.getDefault(), "%s(%d)", resultMsg, resultCode),
                            Toast.LENGTH_SHORT).show();
                }
            }, account.bduss);
        }
    }

    /**
     * 获取Stoken并Server登录
     */
    public static void getStokenAndLogin(final SapiAccount account, final Activity activity) {
        LogUtils.e(TAG, "getStokenAndLogin");
        // Requests the stoken for "im_hi" with the session token; onSuccess and onFailure both
        // continue to loginToHiServer, so the Hi login runs even without a stoken.
        SapiAccountManager.getInstance().getAccountService().getTplStoken(new GetTplStokenCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(GetTplStokenResult result) {
                LogUtils.e(TAG, "getStokenAndLogin onSuccess");
                loginToHiServer(result);
            }

            @Override
            public void onFailure(GetTplStokenResult result) {
                LogUtils.e(TAG, "getStokenAndLogin onFailure");
                loginToHiServer(result);
            }

            private void loginToHiServer(GetTplStokenResult result) {
                LogUtils.e(TAG, "hiServerLogin");
                // A missing username or token is only logged; the login still goes ahead.
                if (TextUtils.isEmpty(account.username) || TextUtils.isEmpty(account.bduss)) {
                    // bduss 是登录凭证，只记录是否为空
                    LogUtil.e(TAG, "getStokenAndLogin: " + account.username + "|"
                            + (TextUtils.isEmpty(account.bduss) ? "" : "***"));
                }
                // The stoken is null when the result or its map is missing, or when the map has no
                // "im_hi" entry.
                UserAccount accountTemp = new UserAccount(account.username, account.bduss,
                        result == null || result.tplStokenMap == null
                                ? null
                                : result.tplStokenMap.get("im_hi"));
                accountTemp.setUid(account.uid);
                accountTemp.setPassword("");
                accountTemp.setDeviceId(ClientInfoHelper.getBaiduDeviceId(HiApplication.context));
                accountTemp.setDeviceIdType(ClientInfoHelper.getDeviceType());
                // User type 5 is put into the builder below, and login is called with type 6.
                accountTemp.setUserType(5);
                if (activity instanceof Login) {
                    ((Login) activity).showLoginLoading();
                }
                LoginCVBuilder builder = new LoginCVBuilder(accountTemp).putAccount().putUid().putPassword()
                        .putDeviceId().putDeviceIdType().putUserType();
                // The builder is set on LoginLogic before login is called.
                LoginLogic.getInstance().setLoginBuilder(builder);
                LoginLogic.getInstance().login(accountTemp, 6, false);
                if (activity instanceof Login) {
                    ((Login) activity).startCleanWebViewCahceThread();
                }
                // Cleared after the login starts, so later calls to startPassportLogin add no
                // preset username.
                PreferenceUtil.setNeedSetAccount(false);
                LogUtils.e(TAG, "hiServerLogin end");
            }

        }, account.bduss, Arrays.asList("im_hi"));
    }
}
