/*
 * Runs the Beep gesture-authentication flow for the signed-in user. It posts confirmation codes
 * and tgt refreshes to the Beep server and stores the returned tgt, and it hands gesture
 * registration, checks and verification to BeepSdkManager. Listener callbacks then become toasts,
 * guide activities, bus events and JavaScript notifications. A single instance from getInstance
 * keeps the progress dialog, the pending agent and the last BeepEntity, while static flags hold
 * the verifying state, the close-on-success choice and the current BeepStatus. Requests come in
 * from pushes, pulled requests, QR codes, third-party apps, page scripts and tgt expiry.
 */
package com.baidu.hi.beep.logic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.CommonWebView;
import com.baidu.hi.activities.Logo;
import com.baidu.hi.activities.QrCodeEntrance;
import com.baidu.hi.beep.BeepGuideActivity;
import com.baidu.hi.beep.BeepListener;
import com.baidu.hi.beep.BeepListenerAdapter;
import com.baidu.hi.beep.BeepPushVerifyGuideActivity;
import com.baidu.hi.beep.entity.BeepEntity;
import com.baidu.hi.beep.entity.BeepPushEntity;
import com.baidu.hi.beep.entity.BeepStatus;
import com.baidu.hi.beep.entity.BeepVerifyInfo;
import com.baidu.hi.beep.event.EmailRefreshEvent;
import com.baidu.hi.beep.event.RefreshEapp;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.eapp.event.CloseHiAppEvent;
import com.baidu.hi.eapp.logic.AppCenterLogic;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.proxy.event.WebRefreshEvent;
import com.baidu.hi.proxy.manager.WhiteListManager;
import com.baidu.hi.security.Base64Util;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity;

import java.util.HashMap;
import java.util.Map;

public class BeepLogic {

    /**
     * Only read here, in verifyQrCode's callbacks: the result dialog opens only when enabled is
     * true and shown is false. No method in this class sets either flag.
     */
    public static boolean beepDialogEnabled = false, beepDialogShown = false;
    /**
     * Set true when a gesture flow starts (onVerifySuccess, startVerifyGuide) and cleared by
     * gesture callbacks. While it is true, handlePush and pullBeepVerifyRequest return early, so a
     * second verification does not start on top of the first.
     */
    static boolean beepVerifying;
    /**
     * Endpoint for verifyCode's form POST; it is built once from Constant.BEEP_SERVER_URL when the
     * class loads.
     */
    private static final String verifyConfirmUrl = Constant.BEEP_SERVER_URL + "/seauth/success/confirm";
    /**
     * Created lazily by getInstance; every caller shares this one object and the static flags
     * beside it.
     */
    private static transient BeepLogic instance;
    /**
     * When true, a 200 reply in verifyCode dismisses the progress dialog and posts
     * CloseHiAppEvent; resetState sets it back to false.
     */
    static boolean closeAppOnSuccess;
    /**
     * Becomes SUCCESS on a 200 reply and FAILED on a server error code in verifyCode; resetState
     * returns it to DEFAULT.
     */
    static BeepStatus status = BeepStatus.DEFAULT;
    /**
     * Assigned by showProgress and nulled by dismissProgress. Both run on the main thread, and
     * only the most recently shown dialog is tracked.
     */
    ProgressDialog progressDialog;
    /**
     * App to open once a gesture exists. verifyThirdApp sets it when no gesture is found,
     * openPendingAgent consumes it, and verifyCode failures and cleared gestures drop it.
     */
    BeepVerifyInfo pendingAgent;
    /**
     * Last entity passed to verifyCode; onVerifySuccess reads its tgt, start mode and extension
     * URL.
     */
    BeepEntity beepEntity;
    /**
     * Only reached through the accessors and cleared by pullBeepVerifyRequest once the screen
     * checks pass.
     */
    private boolean pullPending;

    private BeepLogic() {
    }

    /**
     * Double-checked creation: the unsynchronized null test skips the lock after the first call,
     * and the second test inside the lock stops two threads from each building an instance.
     */
    public static BeepLogic getInstance() {
        if (instance == null) {
            synchronized (BeepLogic.class) {
                if (instance == null) {
                    instance = new BeepLogic();
                }
            }
        }
        return instance;
    }

    public boolean isCloseAppOnSuccess() {
        return closeAppOnSuccess;
    }

    /**
     * Writes a static field through an instance setter, so the value is shared with every other
     * use of the class.
     */
    public void setCloseAppOnSuccess(boolean closeAppOnSuccess) {
        BeepLogic.closeAppOnSuccess = closeAppOnSuccess;
    }

    public BeepStatus getStatus() {
        return status;
    }

    public boolean isVerifying() {
        return beepVerifying;
    }

    /**
     * Lets callers set the shared flag that gates handlePush and pullBeepVerifyRequest; leaving it
     * true blocks both.
     */
    public void setVerifying(boolean isVerifying) {
        beepVerifying = isVerifying;
    }

    public boolean isPullPending() {
        return pullPending;
    }

    public void setPullPending(boolean pullPending) {
        this.pullPending = pullPending;
    }

    /**
     * 显示加载提示框
     */
    private void showProgress(final Context context, final int res) {
        // Posted to the main thread because ProgressDialog.show builds UI. The context only
        // supplies the message string; the dialog attaches to the current top activity, and
        // nothing appears if either is null.
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    String msg = context.getString(res);
                    if (BaseActivity.getTopActivity() != null) {
                        progressDialog = ProgressDialog.show(BaseActivity.getTopActivity(), null, msg);
                    }
                }
            }
        });
    }

    /**
     * 取消提示框
     */
    void dismissProgress() {
        // Runs on the main thread, so it is ordered after any pending showProgress post. Calling
        // it when no dialog is open does nothing.
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * 确认验证码
     */
    public void verifyCode(final BeepEntity entity, final Context context) {
        // A null entity is ignored and the previous beepEntity stays in place; otherwise the
        // entity is kept for onVerifySuccess.
        if (entity == null) {
            return;
        } else {
            beepEntity = entity;
        }
        // Offline: only a toast and a 0 sent to the page's LISTENER_BEEP_GESTURE listener; no
        // request is made and the state is unchanged.
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(R.string.alert_no_network);
            notifyJs("LISTENER_BEEP_GESTURE", 0);
        } else {
            LogUtil.E("BeepLogic", "---verifyCodeToServe---");
            showProgress(context, R.string.beep_authentating);
            // The form carries only the confirmCode field; null is passed for headers.
            Map<String, String> params = new HashMap<>();
            params.put("confirmCode", entity.getCode());
            HttpClientManager.getInstance().postFormAsync(verifyConfirmUrl, params, null, new HttpCallback() {
                @Override
                public void receive(String response) {
                    LogUtil.E("BeepLogic", "---verifyCodeToServe---onSuccess---|response:" + response);
                    try {
                        JSONObject jsonObject = JSON.parseObject(response);
                        // On a 200 reply the status becomes SUCCESS on the main thread. The
                        // progress dialog is dismissed here only together with CloseHiAppEvent
                        // when closeAppOnSuccess is set.
                        if (jsonObject != null && jsonObject.containsKey("code") && jsonObject.getInteger("code") == 200) {
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    status = BeepStatus.SUCCESS;
                                    LogUtil.E("BeepLogic", "---verifyCodeToServe---onSuccess---" + closeAppOnSuccess);
                                    if (closeAppOnSuccess) {
                                        dismissProgress();
                                        HiApplication.getInstance().postBusEvent(new CloseHiAppEvent());
                                    }
                                }
                            });
                        } else if (jsonObject != null && jsonObject.containsKey("code")) {
                            // A non-200 code goes to fail, e.g. {"code":500} leads to fail(500)
                            // and a failure toast showing 500. A non-numeric code makes parseInt
                            // throw, which the catch turns into fail(-2).
                            fail(Integer.parseInt(jsonObject.getString("code")), null);
                        } else {
                            // A null parse result or a reply without "code" is reported as -1,
                            // which fail handles as a timeout.
                            fail(-1, null);
                        }
                    } catch (Exception e) {
                        // Any parse or handling exception becomes -2 and takes the general failure
                        // branch.
                        fail(-2, null);
                    }
                }

                @Override
                public void fail(final int code, String errorMsg) {
                    // Every failure drops the pending agent, so a queued app is not opened after a
                    // failed code.
                    pendingAgent = null;
                    // The -1 case resets the state, closes the dialog and shows the timeout toast
                    // instead of the coded failure message.
                    if (code == -1) {
                        LogUtil.E("BeepLogic", "--addTimeOut---code验证超时");
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                resetState();
                                dismissProgress();
                                CommonUtils.showToast(R.string.timeout);
                                notifyJs("LISTENER_BEEP_GESTURE", 0);
                            }
                        });
                    } else {
                        // FAILED is set on the calling thread, but the posted resetState then puts
                        // status back to DEFAULT on the main thread.
                        status = BeepStatus.FAILED;
                        LogUtil.E("BeepLogic", "---verifyCodeToServe---onFailed---");
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                resetState();
                                showVerifyFailed(code);
                                notifyJs("LISTENER_BEEP_GESTURE", 0);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The progress dialog is always dismissed first. The method then stops if no entity was
     * confirmed, no user is signed in, or the user's Beep agent id is 0.
     */
    public void onVerifySuccess(final Context context) {
        dismissProgress();
        if (beepEntity == null || AccountUtil.getInstance().getNowUser() == null || AccountUtil.getInstance().getNowUser().getBeepAgentId() == 0) {
            return;
        }
        LogUtil.E("BeepLogic", "---verifySuccess--校验code成功");
        // Stores the tgt and marks the account authed before the gesture step, so the web and app
        // refresh events fire whether or not a gesture is then saved.
        saveTgt(beepEntity.getTgt());
        // Blocks pushes and pulls until one of the gesture callbacks below clears it.
        beepVerifying = true;
        int mode = beepEntity.getStartMode();
        // The three special start modes are collapsed to 125 for the SDK call, e.g. 11129 becomes
        // 125. The original value is still read from beepEntity in onGestureSaved to pick the
        // follow-up.
        if (mode == 11128 || mode == 11129 || mode == 11130) {
            mode = 125;
        }
        //设置手势回调
        BeepSdkManager.getInstance().afterEIDAuthSuccess(mode, context, beepEntity.getExtensionUrl(), new BeepListenerAdapter() {
            @Override
            public void onGestureSaved(String data) {
                beepVerifying = false;
                // 11128 opens the agent queued by verifyThirdApp, 11129 shows the QR registration
                // toast, and 11130 tells the page's verify listener true; other modes only clear
                // the flag.
                if (beepEntity.getStartMode() == 11128) {
                    //执行等待执行的Agent
                    openPendingAgent(context, pendingAgent);
                } else if (beepEntity.getStartMode() == 11129) {
                    CommonUtils.showToast(R.string.beep_qr_register_success);
                } else if (beepEntity.getStartMode() == 11130) {
                    notifyJs("LISTENER_BEEP_GESTURE_VERIFY", true);
                }
            }

            @Override
            public void onGestureCleared(String data) {
                beepVerifying = false;
                pendingAgent = null;
            }
        });
    }

    /**
     * Starts the given app through EappLogic when one is passed, then always clears the
     * pendingAgent field, even when the argument was a different object.
     */
    void openPendingAgent(Context context, BeepVerifyInfo pendingAgent) {
        //执行等待执行的Agent
        if (pendingAgent != null) {
            EappLogic.getInstance().startEappById(context, pendingAgent.getRequestTime(), pendingAgent.getUrl());
        }
        this.pendingAgent = null;
    }

    /**
     * Hands the tgt to AccountUtil, then setBeepAuth(true) posts RefreshEapp and
     * AuthedChangeEvent, and a WebRefreshEvent(true) follows.
     */
    public void saveTgt(String tgt) {
        LogUtil.E("BeepLogic", "---saveTgt---");
        AccountUtil.getInstance().setNickname(tgt);
        setBeepAuth(true);
        WebRefreshEvent webEvent = new WebRefreshEvent(true);
        HiApplication.getInstance().postBusEvent(webEvent);
    }

    /**
     * 更新tgt
     */
    public void updateBeepTgt(final Context context, final int requestCode) {
        // The adapter is built with the context and 125; the string the SDK passes to
        // onGestureSaved is used as the URL that updateTgt posts to.
        LogUtil.E("BeepLogic", "---updateBeepTgt---");
        BeepSdkManager.getInstance().verifyBeepUrl(context, new BeepListenerAdapter(context, 125) {
            @Override
            public void onGestureSaved(String url) {
                updateTgt(context, url, requestCode);
            }

            @Override
            public void onGestureCleared(String data) {
                LogUtil.E("BeepLogic", "---updateBeepTgt---获取手势失败");
            }
        });
    }

    /**
     * Offline: toast only. No progress dialog is shown and no request is made.
     */
    void updateTgt(final Context context, String url, final int requestCode) {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(R.string.alert_no_network);
        } else {
            LogUtil.E("BeepLogic", "---updateTgt---url" + url);
            showProgress(context, R.string.beep_authentating);
            UserAccount userAccount = AccountUtil.getInstance().getNowUser();
            // The request goes out only with a signed-in user, whose current tgt and the device id
            // are sent as headers on an empty-body POST.
            if (userAccount != null) {
                HttpHeader[] headers = new HttpHeader[]{
                        new HttpHeader("tgt", userAccount.getBeepTgt())
                        , new HttpHeader("deviceId", PreferenceUtil.getDeviceId())
                };
                HttpClientManager.getInstance().postEmpty(url, headers, new HttpCallback() {
                    @Override
                    public void receive(String response) {
                        LogUtil.E("BeepLogic", "---updateTgt---onSuccess--");
                        try {
                            JSONObject jsonObject = JSON.parseObject(response);
                            // Success needs both code 200 and a data object containing tgt. Only
                            // then is the dialog dismissed, the new tgt saved and the white list
                            // re-requested.
                            if (jsonObject != null && jsonObject.containsKey("code") && jsonObject.getInteger("code") == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data != null && data.containsKey("tgt")) {
                                    CommonUtils.showToast(R.string.beep_verify_success);
                                    dismissProgress();
                                    saveTgt(data.getString("tgt"));
                                    WhiteListManager.getInstance().requestWhiteList();
                                    // A requestCode of -1 (as onTgtInvalid passes) skips the
                                    // EmailRefreshEvent; any other value is carried in the event.
                                    if (requestCode != -1) {
                                        EmailRefreshEvent refreshEvent = new EmailRefreshEvent(requestCode);
                                        HiApplication.getInstance().postBusEvent(refreshEvent);
                                    }
                                }
                            } else if (jsonObject != null && jsonObject.containsKey("code")) {
                                // Same code mapping as verifyCode: a non-200 code goes to fail, a
                                // missing code becomes -1 and an exception becomes -2.
                                fail(Integer.parseInt(jsonObject.getString("code")), null);
                            } else {
                                fail(-1, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            fail(-2, null);
                        }
                    }

                    @Override
                    public void fail(int code, String errorMsg) {
                        LogUtil.E("BeepLogic", "---updateTgt---onFailed--" + code);
                        dismissProgress();
                        // 401 and 403 show their toast and open security certification with reset
                        // type 125; 402 only shows its toast. Anything else, e.g. -2, shows the
                        // generic failure text with that number.
                        switch (code) {
                            case 401:
                                CommonUtils.showToast(R.string.beep_error_401);
                                toSecurityCertification(context, 125);
                                break;
                            case 402:
                                CommonUtils.showToast(R.string.beep_error_402);
                                break;
                            case 403:
                                CommonUtils.showToast(R.string.beep_error_403);
                                toSecurityCertification(context, 125);
                                break;
                            default:
                                showVerifyFailed(code);
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Also dismisses the progress dialog, so callers need not do it first.
     */
    void showVerifyFailed(int code) {
        dismissProgress();
        // The code is formatted into the resource string as text, e.g. 401 becomes "401".
        CommonUtils.showToast(HiApplication.context.getString(R.string.beep_verify_failed, code + ""));
    }

    public void toSecurityCertification(Context context, int resetType) {
        LogUtil.E("BeepLogic", "---toSecurityCertification---" + resetType);
        // The third argument to startAuthActivity is always -1 here; only the reset type varies.
        CorpLogic.getInstance().startAuthActivity(context, resetType, -1);
    }

    public void forgotPassword(Context context, int requestCode) {
        LogUtil.E("BeepLogic", "---forgotPassW---" + requestCode);
        // The request code is passed on as the reset type of the certification screen.
        toSecurityCertification(context, requestCode);
    }

    /**
     * 检查手势是否存在
     */
    public void checkGestureExist(Context context, BeepListener listener) {
        // Thin pass-through; the result arrives only through the listener.
        LogUtil.D("BeepLogic", "---gestureExist---");
        BeepSdkManager.getInstance().checkGestureExist(context, listener);
    }

    /**
     * 撤销手势
     */
    public void unRegisterGesture(final Context context, BeepListener listener) {
        // Delegates removal to BeepSdkManager; nothing in this class's state changes.
        LogUtil.E("BeepLogic", "---unRegisterGesture---");
        BeepSdkManager.getInstance().unRegBeepServer(context, listener);
    }

    /**
     * 修改手势密码
     */
    public void modifyGesture(Context context, BeepListener listener) {
        // Delegates to the SDK; the result and any errors reach only the caller's listener.
        LogUtil.D("BeepLogic", "---modifyBeepGesture---");
        BeepSdkManager.getInstance().modifyBeepGesture(context, listener);
    }

    /**
     * Beep验证请求推送
     */
    public void handlePush(final Context context, String data) {
        // The payload is Base64-encoded JSON. A payload that fails to parse, or any push while a
        // verification is running, is dropped.
        final BeepPushEntity entity = parsePushEntity(data);
        LogUtil.E("BeepLogic", "--push--" + beepVerifying);
        if (entity == null || beepVerifying) {
            return;
        }
        // Opens MainActivity first when no activity is on the stack, so the verification UI has
        // something to return to.
        backToMainActivity(context);
        LogUtil.E("BeepLogic", "---push---" + entity.toString() + "  localTime:" + System.currentTimeMillis());
        UserAccount userAccount = AccountUtil.getInstance().getNowUser();
        // A corp-authed user goes to server verification and sees the guide (type 126) only if no
        // gesture exists. Any other signed-in user gets the guide at once, and with no user
        // nothing happens.
        if (userAccount != null && userAccount.isCorpAuthed()) {
            requestBeepVerify(context, entity.getAuthId(), entity.getAppName(), entity.getTime(), new BeepListenerAdapter() {
                @Override
                public void onGestureSaved(String data) {
                }

                @Override
                public void onGestureNotFound(String data) {
                    startVerifyGuide(context, 126);
                }
            });
        } else if (userAccount != null) {
            startVerifyGuide(context, 126);
        }
    }

    private void requestBeepVerify(final Context context, String authId, String appName, long time, BeepListener listener) {
        BeepSdkManager.getInstance().verifyBeepServer(context, authId, appName, time, listener);
    }

    /**
     * Sets beepVerifying before launching, so pushes and pulls are ignored until a gesture
     * callback clears it.
     */
    void startVerifyGuide(Context context, int type) {
        beepVerifying = true;
        Intent intent = new Intent(context, BeepPushVerifyGuideActivity.class);
        intent.putExtra("type", type);
        // NEW_TASK is added only for non-Activity contexts, which Android requires to start an
        // activity from them.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void backToMainActivity(Context context) {
        // Only an empty activity stack triggers the launch; any existing top activity is left as
        // it is.
        BaseBridgeActivity activity2 = BaseActivity.getTopActivity();
        LogUtil.i("BeepLogic", "backtoMainActivity::top activity:" + activity2);
        if (activity2 == null) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 清除beep认证数据
     */
    public void wipeBeepData() {
        LogUtil.E("BeepLogic", "---wipeBeepData---");
        // Wipes SDK data with the application context and no listener, then posts RefreshEapp so
        // app lists redraw.
        BeepSdkManager.getInstance().wipeBeepData(HiApplication.context, null);
        HiApplication.getInstance().postBusEvent(new RefreshEapp());
    }

    /**
     * 推迟拉取Beep认证
     */
    public void postPullBeepVerify() {
        // Defers the pull to the main thread, where the activity-stack checks in
        // pullBeepVerifyRequest run.
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pullBeepVerifyRequest();
            }
        });
    }

    /**
     * 拉取Beep认证请求
     */
    void pullBeepVerifyRequest() {
        LogUtil.E("BeepLogic", "---pullBeepVerifyRequest---" + beepVerifying);
        // Skips when there is no top activity, or when the only activity is Logo or HiAppActivity.
        // In that case pullPending stays as it was, so a later call can still act on it.
        if (BaseActivity.getTopActivity() == null || (BaseActivity.getSecondActivity() == null && (BaseActivity.getTopActivity() instanceof Logo || BaseActivity.getTopActivity() instanceof HiAppActivity))) {
            LogUtil.E("BeepLogic", "---pullBeepVerifyRequest---界面不满足要求");
            return;
        }
        // Cleared before the verifying check, so a pull skipped because a verification is running
        // does not stay pending.
        pullPending = false;
        if (beepVerifying) {
            return;
        }
        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user != null && user.isCorpAuthed()) {
            // Uses the application context, so a guide launched from the not-found callback gets
            // NEW_TASK in startVerifyGuide.
            BeepSdkManager.getInstance().pullBeepVerifyRequest(HiApplication.context, new BeepListener() {
                @Override
                public void onGestureSaved(String gesture) {
                }

                @Override
                public void onGestureCleared(String gesture) {
                }

                @Override
                public void onGestureNotFound(String gesture) {
                    startVerifyGuide(HiApplication.context, 126);
                }
            });
        } else if (user != null) {
            startVerifyGuide(HiApplication.context, 126);
        } else {
            LogUtil.E("BeepLogic", "---pullBeepVerifyRequest---user is empty");
        }
    }

    /**
     * 认证状态
     */
    public void setBeepAuth(boolean authed) {
        // RefreshEapp is posted before the flag is stored, and AuthedChangeEvent carries the same
        // value afterwards.
        LogUtil.E("BeepLogic", "---updateBeepAuthed---" + authed);
        HiApplication.getInstance().postBusEvent(new RefreshEapp());
        AccountUtil.getInstance().setBeepAuth(authed);
        AuthedChangeEvent event = new AuthedChangeEvent();
        event.setAuthed(authed);
        HiApplication.getInstance().postBusEvent(event);
    }

    private BeepPushEntity parsePushEntity(String data) {
        // Only the JSON step is inside the try; a parse failure yields null, which handlePush
        // treats as no push.
        byte[] jsonBytes = Base64Util.decode(data);
        BeepPushEntity entity = null;
        try {
            entity = JSON.parseObject(jsonBytes, BeepPushEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * tgt失效，重新认证
     */
    public void onTgtInvalid(Context context) {
        // Passes -1 so no EmailRefreshEvent is posted, then closes a HiAppActivity or
        // CommonWebView context while the refresh runs.
        LogUtil.E("BeepLogic", "--tgtInvalid---");
        BeepLogic.getInstance().updateBeepTgt(context, -1);
        if (context instanceof HiAppActivity || context instanceof CommonWebView) {
            ((Activity) context).finish();
        }
    }

    /**
     * Clears the close-on-success flag and returns status to DEFAULT; verifyCode's failure paths
     * call it on the main thread.
     */
    public void resetState() {
        closeAppOnSuccess = false;
        status = BeepStatus.DEFAULT;
    }

    /**
     * False when no user is signed in; otherwise the id must equal the user's Beep agent id
     * exactly.
     */
    public boolean isBeepId(long beepAgentId) {
        UserAccount userAccount = AccountUtil.getInstance().getNowUser();
        if (userAccount != null) {
            LogUtil.D("BeepLogic", "---isBeepId---" + beepAgentId + "|beepId:" + userAccount.getBeepAgentId());
            return beepAgentId == userAccount.getBeepAgentId();
        }
        return false;
    }

    /**
     * Does nothing without a user; otherwise sends the read acknowledgment with the user's imid,
     * Beep agent id and corp id.
     */
    public void readAppCenter(long appCenterId) {
        LogUtil.D("BeepLogic", "--readAppCenter--" + appCenterId);
        UserAccount userAccount = AccountUtil.getInstance().getNowUser();
        if (userAccount != null) {
            AppCenterLogic.getInstance().sendAppCenterReadAck(userAccount.imid, userAccount.getBeepAgentId(), userAccount.getCorpId(), appCenterId);
        }
    }

    /**
     * Passes the start type and request code as the "type" and "request_code" extras, adding
     * NEW_TASK for non-Activity contexts.
     */
    void startBeepGuide(Context context, int startType, int requestCode) {
        Intent intent = new Intent(context, BeepGuideActivity.class);
        intent.putExtra("type", startType);
        intent.putExtra("request_code", requestCode);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Goes through CallJsFunctionEvent; this class uses the LISTENER_BEEP_GESTURE and
     * LISTENER_BEEP_GESTURE_VERIFY names.
     */
    public void notifyJs(String function, Object message) {
        CallJsFunctionEvent.callFunction(function, message);
    }

    public void verifyThirdApp(final Context context, String token, final long agentId, final String url) {
        LogUtil.E("BeepLogic", "--verifyThirdApp---");
        // Found gesture: the SDK's JSON reply names the app to open. Missing gesture: the
        // requested app is queued and the guide is shown with type 11128.
        BeepSdkManager.getInstance().verifyThirdApp(context, token, agentId, url,
                new BeepListener() {
                    @Override
                    public void onGestureSaved(String data) {
                        //2、执行等待识别的应用
                        try {
                            JSONObject jsonObject = JSON.parseObject(data);
                            // A missing agent_id becomes 0 and a missing url becomes null. Parse
                            // errors are caught and printed, so no app opens.
                            long aId = jsonObject.containsKey("agent_id") ? jsonObject.getLong("agent_id") : 0;
                            String u = jsonObject.containsKey("url") ? jsonObject.getString("url") : null;
                            openPendingAgent(context, new BeepVerifyInfo(aId, u));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onGestureCleared(String data) {

                    }

                    @Override
                    public void onGestureNotFound(String data) {
                        // 1、记录等待执行的
                        BeepLogic.getInstance().pendingAgent = new BeepVerifyInfo(agentId, url);
                        // 2、如果没注册则弹窗提示注册
                        startBeepGuide(context, 11128, -1);
                    }
                });
    }

    public void verifyQrCode(Context context, String qrContent) {
        BeepPushEntity entity = new BeepPushEntity();
        if (qrContent != null) {
            // QR content is "authId:appName", e.g. "a1:mail" gives authId a1 and appName mail.
            // Extra segments are ignored, fewer than two only log an error, and null content does
            // nothing.
            String[] args = qrContent.split(":");
            if (args.length >= 2) {
                entity.setAppName(args[1]);
                entity.setAuthId(args[0]);
                // The request time is the server time from ServerTimeLogic, not the device clock.
                entity.setTime(ServerTimeLogic.getInstance().getServerTime());

                LogUtil.D("BeepLogic", "---qr---" + entity.toString());
                UserAccount userAccount = AccountUtil.getInstance().getNowUser();
                // Same split as handlePush but with guide type 11129. A saved or cleared gesture
                // opens the success or failure dialog only when beepDialogEnabled is set and
                // beepDialogShown is not.
                if (userAccount != null && userAccount.isCorpAuthed()) {
                    BeepSdkManager.getInstance().verifyBeepServerWithQrCode(context, entity.getAuthId(), entity.getAppName(), entity.getTime(), new BeepListenerAdapter() {
                        @Override
                        public void onGestureSaved(String data) {
                            if (beepDialogEnabled && !beepDialogShown) {
                                showBeepDialogFromWeb(true);
                            }
                        }

                        @Override
                        public void onGestureCleared(String data) {
                            super.onGestureCleared(data);
                            if (beepDialogEnabled && !beepDialogShown) {
                                showBeepDialogFromWeb(false);
                            }
                        }

                        @Override
                        public void onGestureNotFound(String data) {
                            startVerifyGuide(context, 11129);
                        }
                    });
                } else if (userAccount != null) {
                    startVerifyGuide(context, 11129);
                }
            } else {
                LogUtil.e("BeepLogic", "---qrError---" + qrContent);
            }
        }
    }

    void showBeepDialogFromWeb(boolean isAuthSuccess) {
        // The dialog is hosted by the second activity on the stack. With none, the top activity is
        // finished only when it is QrCodeEntrance, and no dialog appears.
        final BaseBridgeActivity topActivity2 = BaseActivity.getSecondActivity();
        LogUtil.d("BeepLogic", "showBeepDialogFromWeb #" + topActivity2 + "#" + isAuthSuccess);
        if (topActivity2 == null) {
            BaseBridgeActivity baseActivity = BaseActivity.getTopActivity();
            if (baseActivity instanceof QrCodeEntrance) {
                baseActivity.finish();
            }
        } else {
            final View contentView = View.inflate(topActivity2, R.layout.view_beep_dialog, null);
            ImageView header = (ImageView) contentView.findViewById(R.id.ok_icon);
            header.setImageResource(isAuthSuccess ? R.drawable.ic_beep_auth_success : R.drawable.ic_beep_auth_fail);
            ((TextView) (contentView.findViewById(R.id.title))).setText(isAuthSuccess ? R.string.beep_verify_success : R.string.beep_error_web);
            // Left button: finishes and removes top activities one by one until getTopActivity
            // returns null. Right button: finishes a QrCodeEntrance, first opening MainActivity if
            // nothing lies beneath it.
            Dialog dialog = DialogLogic.getInstance().showViewDialogIfActive(topActivity2, topActivity2.getString(R.string.share_dialog_title), contentView
                    , topActivity2.getString(R.string.share_dialog_back_to_app)
                    , topActivity2.getString(R.string.share_dialog_say_hi, ApplicationInfoUtil.getAppName(topActivity2)),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            BaseBridgeActivity currentActivity = BaseActivity.getTopActivity();
                            while (true) {
                                if (currentActivity == null) {
                                    return true;
                                }
                                currentActivity.finish();
                                BaseActivity.removeActivity(currentActivity);
                                currentActivity = BaseActivity.getTopActivity();
                            }
                        }

                        @Override
                        public boolean rightLogic() {
                            BaseBridgeActivity topActivity = BaseActivity.getTopActivity();
                            if (topActivity instanceof QrCodeEntrance) {
                                if (BaseActivity.getSecondActivity() == null) {
                                    Intent intent = new Intent(topActivity, MainActivity.class);
                                    topActivity.startActivity(intent);
                                }
                                topActivity.finish();
                            }
                            return true;
                        }
                    });
            // Touches outside the dialog do not dismiss it; it closes only through a button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    public void beepGestureJsVerify(final Context context, String token) {
        // Stops when there is no signed-in user or the user's Beep agent id is 0.
        if (AccountUtil.getInstance().getNowUser() == null || AccountUtil.getInstance().getNowUser().getBeepAgentId() == 0) {
            LogUtil.E("BeepLogic", "--beepGestureJsVerify--- user is empty or agentId = 0");
            return;
        }
        LogUtil.E("BeepLogic", "--beepGestureJsVerify---" + token);
        // Reuses verifyThirdApp with agent id 0 and no URL, so nothing is opened. Saved and
        // cleared gestures send true and false to the page, and a missing gesture opens
        // certification with 11130.
        BeepSdkManager.getInstance().verifyThirdApp(context, token, 0, null,
                new BeepListener() {
                    @Override
                    public void onGestureSaved(String data) {
                        BeepLogic.getInstance().notifyJs("LISTENER_BEEP_GESTURE_VERIFY", true);
                    }

                    @Override
                    public void onGestureCleared(String data) {
                        BeepLogic.getInstance().notifyJs("LISTENER_BEEP_GESTURE_VERIFY", false);
                    }

                    @Override
                    public void onGestureNotFound(String data) {
                        toSecurityCertification(context, 11130);
                    }
                });
    }

    public void clearBeepService() {
        // Re-runs BeepSdkManager.initBeepPlugin with the application context; no field of this
        // class is touched.
        BeepSdkManager.getInstance().initBeepPlugin(HiApplication.context);
    }
}
