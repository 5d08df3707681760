/*
 * Singleton that drives the beep plugin through HiPluginImpl. Each public operation first calls
 * initBeepPlugin, then sends one named command with an optional single-quoted JSON-like payload
 * and a callback. Results come back through handleResult, which maps plugin statuses onto
 * BeepListener callbacks. initBeepPlugin also registers an InvokeListener through which the plugin
 * pulls client, device, account and security values by command name, and asks for logging or a
 * password-reset flow. String fields in payloads pass through escapeJsonValue so that quotes and
 * control characters cannot end a quoted value early.
 */
package com.baidu.hi.beep.logic;

import android.content.Context;

import com.baidu.hi.HiApplication;
import com.baidu.hi.beep.BeepListener;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;

/**
 * beep业务管理类
 */
public class BeepSdkManager {

    private static final String TAG = "BeepSdkManager";

    /**
     * volatile makes the fully built instance visible to other threads once the double-checked
     * lock in getInstance assigns it.
     */
    private static volatile BeepSdkManager instance;

    private BeepSdkManager() {
    }

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner check stops two threads that both saw null from each creating one.
     */
    public static BeepSdkManager getInstance() {
        if (instance == null) {
            synchronized (BeepSdkManager.class) {
                if (instance == null) {
                    instance = new BeepSdkManager();
                }
            }
        }
        return instance;
    }


    /**
     * Sends verifyThirdApp with the agent's title and id, plus its URL when one is given. The
     * listener hears the outcome through handleResult and may be null.
     */
    public void verifyThirdApp(Context context, String agentName, long agentId, String appUrl, final BeepListener listener) {

        LogUtil.I(TAG, "--verifyThirdApp--");
        initBeepPlugin(context);

        String url = "verifyThirdApp";
        String urlKey = "url";
        String agent_id = "agent_id";

        final String param = "param";

        // Example: agentName "Foo", agentId 7 and a null appUrl give
        // {'title':'Foo','param':{'agent_id':7}}. With appUrl "u" the result is
        // {'title':'Foo','param':{'agent_id':7,'url':'u'}}. The agentId number is not quoted.
        String params = "{'title':'" + escapeJsonValue(agentName) + "','" + param + "':{'" + agent_id + "':" + agentId + (appUrl == null ? "" : ",'" + urlKey + "':'" + escapeJsonValue(appUrl) + "'") + "}}";

        HiPluginImpl.getInstance().beepPlugin(context, url, params, new InvokeCallback() {

            @Override
            public void onResult(int status, String jsonResult) {

                handleResult(listener, status, jsonResult);

            }
        }, null);

    }

    /**
     * Initializes the plugin and answers its queries for client and device information.
     */
    public boolean initBeepPlugin(Context cxt) {
        // Sends the init command with payload "1". The result callback does nothing with the
        // status, so init outcomes are not reported to callers.
        HiPluginImpl.getInstance().beepPlugin(cxt, "init", "1", new InvokeCallback() {
            @Override
            public void onResult(int status, String jsonResult) {
                switch (status) {
                    default:
                }
            }
        }, new InvokeListener() {
            // Answers the plugin's queries. Every branch returns a string. Unknown commands and
            // values that are missing or fail come back as "".
            @Override
            public String onExecute(String command) {

                String result = "";
                // Only the first space-separated word picks the branch. Later words are arguments
                // that only log and startEIDVerify read.
                switch (command.split(" ")[0]) {
                    case "clientId":
                        result = "hi";
                        break;
                    case "hiVersion":
                        result = DeviceInfo.AppVersion.getAppVersion(cxt);
                        break;
                    case "systemVersion":
                        result = DeviceInfo.OsVersion.getVersion();
                        break;
                    case "manufacturer":
                        result = DeviceInfo.Manufacturer.getManufacturer();
                        break;
                    case "clientType":
                        result = DeviceInfo.Model.getModel();
                        break;
                    case "networkType":
                        result = NetworkUtil.getNetType(cxt);
                        break;
                    // The value is returned only while a SAPI session is logged in, using that
                    // session's uid. Any exception is logged and yields "".
                    case "secId":
                        try {
                            if (SapiAccountManager.getInstance().isLogin()) {
                                String uid = SapiAccountManager.getInstance().getSession("uid");

                                result = SapiAccountManager.getInstance().getSafeFacade().getZidAndCheckSafe(cxt, uid, 0);

                                LogUtil.d(TAG, "---zid---" + result);
                            }
                        } catch (Exception e) {
                            result = "";
                            LogUtil.e(TAG, "--zid--" + e.getMessage());
                        }
                        break;
                    case "appStatus":
                        // The value is the enum constant's name, such as the text of whichever
                        // state getAppStatus2 reports.
                        result = HiApplication.getAppStatus2().name();
                        break;
                    // Both the current user and the account name must be non-null. Any domain part
                    // is stripped, so "name@corp" becomes "name".
                    case "userName":
                        if (null != AccountUtil.getInstance().getNowUser() && null != AccountUtil.getInstance().getNowUser().getAccountName()) {

                            result = AccountUtil.getInstance().getNowUser().getAccountName().split("@")[0];
                        }
                        break;
                    // The stored device id is handed out only while a current user exists.
                    // Otherwise the result is "".
                    case "deviceId":
                        if (null != AccountUtil.getInstance().getNowUser()) {
                            result = PreferenceUtil.getDeviceId();
                        }
                        break;
                    case "corpId":
                        long corpId = AccountUtil.getInstance().getCorpId();

                        // A corpId of 0 is only logged. The value "0" is still returned.
                        if (corpId == 0) {
                            LogUtil.e(TAG, "corpId is error");
                        }

                        result = corpId + "";
                        break;
                    case "imei":
                        result = DeviceInfo.Imei.getIMEI(cxt);
                        break;
                    // Logs whatever follows "log " under the BeepSdk tag. A bare "log" logs
                    // nothing.
                    case "log":
                        if (command.length() > "log".length()) {
                            LogUtil.E("BeepSdk", command.substring("log".length() + 1));
                        }
                        break;
                    case "mac":
                        result = DeviceInfo.MacAddress.getMacAddress(cxt);
                        break;
                    // Expects exactly "startEIDVerify <int>". For example, "startEIDVerify 3"
                    // calls forgotPassword with 3. Any other argument count is ignored, and a
                    // parse or call failure is only logged, with "" still returned.
                    case "startEIDVerify":
                        String[] params = command.split(" ");

                        LogUtil.I(TAG, "--init--" + params.length);
                        if (params.length == 2) {
                            try {
                                BeepLogic.getInstance().forgotPassword(cxt, Integer.parseInt(params[1]));
                            } catch (Exception e) {
                                LogUtil.D(TAG, e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        break;
                }

                return result;
            }
        });
        // The result is true every time. The registration is not confirmed by the plugin before
        // returning.
        return true;
    }

    /**
     * Sends gestureExist with no payload. The plugin's status reaches the listener through
     * handleResult.
     */
    public void checkGestureExist(Context context, final BeepListener listener) {

        initBeepPlugin(context);

        HiPluginImpl.getInstance().beepPlugin(context, "gestureExist", null, new InvokeCallback() {

            @Override
            public void onResult(int status, String jsonResult) {
                handleResult(listener, status, jsonResult);

            }
        }, null);
    }

    public void afterEIDAuthSuccess(int fromType, Context context, String url, final BeepListener listener) {

        LogUtil.I(TAG, "--afterEIDAuthSuccess--" + fromType + "|" + url);

        initBeepPlugin(context);
        // The payload carries the numeric fromType unquoted and the escaped URL quoted, for
        // example {'fromType':1,'beepUrl':'u'}.
        HiPluginImpl.getInstance().beepPlugin(context, "afterEIDAuthSuccess", "{'fromType':" + fromType + ",'beepUrl':'" + escapeJsonValue(url) + "'}", new InvokeCallback() {

            @Override
            public void onResult(int status, String jsonResult) {
                handleResult(listener, status, jsonResult);

            }
        }, null);

    }

    /**
     * Sends wipeBeepData with no payload. The outcome is routed through handleResult.
     */
    public void wipeBeepData(Context context, final BeepListener listener) {

        initBeepPlugin(context);

        HiPluginImpl.getInstance().beepPlugin(context, "wipeBeepData", null, new InvokeCallback() {

            @Override
            public void onResult(int status, String jsonResult) {
                handleResult(listener, status, jsonResult);

            }
        }, null);
    }


    public void verifyBeepServer(Context context, String id, String name, long time, final BeepListener listener) {
        LogUtil.I(TAG, "---verifyBeepServer--" + id + "|" + name + "|" + time);
        initBeepPlugin(context);
        // Example: id "a1", name "App" and time 5 give
        // {'authId':'a1','thirdName':'App','requestTime':5}.
        HiPluginImpl.getInstance().beepPlugin(context, "verifyBeepServer", "{'authId':'" + escapeJsonValue(id) + "','thirdName':'" + escapeJsonValue(name) + "','requestTime':" + time + "}", new InvokeCallback() {

            @Override
            public void onResult(int status, String jsonResult) {
                handleResult(listener, status, jsonResult);

            }
        }, null);
    }

    /**
     * Sends pullBeepVerifyRequest with no payload. The plugin's answer arrives as jsonResult on
     * the matching listener callback.
     */
    public void pullBeepVerifyRequest(Context context, final BeepListener listener) {

        LogUtil.I(TAG, "--pullBeepVerifyRequest--");
        initBeepPlugin(context);
        HiPluginImpl.getInstance().beepPlugin(context, "pullBeepVerifyRequest", null, new InvokeCallback() {

            @Override
            public void onResult(int status, String jsonResult) {
                handleResult(listener, status, jsonResult);

            }
        }, null);
    }

    private static String escapeJsonValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Dispatches the plugin's status code to the matching listener callback.
    void handleResult(BeepListener listener, int status, String jsonResult) {
        // A null listener means the result is discarded after nothing is logged.
        if (null != listener) {
            LogUtil.I(TAG, "--callBack--" + status + "|" + jsonResult);

            // Status 200 goes to onGestureSaved, 400 to onGestureCleared and 404 to
            // onGestureNotFound. Any other status is silently dropped.
            switch (status) {
                case 200:
                    listener.onGestureSaved(jsonResult);
                    break;
                case 400:
                    listener.onGestureCleared(jsonResult);
                    break;
                case 404:
                    listener.onGestureNotFound(jsonResult);
                    break;
            }

        }
    }

    /**
     * Sends modifyBeepGesture with no payload and reports the outcome through handleResult.
     */
    public void modifyBeepGesture(Context context, final BeepListener listener) {
        LogUtil.I(TAG, "--modifyBeepGesture--");
        initBeepPlugin(context);
        HiPluginImpl.getInstance().beepPlugin(context, "modifyBeepGesture", null, new InvokeCallback() {
            @Override
            public void onResult(int status, String jsonResult) {
                handleResult(listener, status, jsonResult);
            }
        }, null);

    }

    /**
     * Sends unRegBeepServer with no payload and reports the outcome through handleResult.
     */
    public void unRegBeepServer(Context context, final BeepListener listener) {
        LogUtil.I(TAG, "--unRegBeepServer--");
        initBeepPlugin(context);
        HiPluginImpl.getInstance().beepPlugin(context, "unRegBeepServer", null, new InvokeCallback() {
            @Override
            public void onResult(int status, String jsonResult) {
                handleResult(listener, status, jsonResult);
            }
        }, null);
    }

    /**
     * Sends verifyBeepUrl with no payload and reports the outcome through handleResult.
     */
    public void verifyBeepUrl(Context context, final BeepListener listener) {

        LogUtil.I(TAG, "--verifyBeepUrl--");
        initBeepPlugin(context);
        HiPluginImpl.getInstance().beepPlugin(context, "verifyBeepUrl", null, new InvokeCallback() {

            @Override
            public void onResult(int status, String jsonResult) {
                handleResult(listener, status, jsonResult);

            }
        }, null);
    }

    public void verifyBeepServerWithQrCode(Context context, String id, String name, long time, final BeepListener listener) {
        LogUtil.I(TAG, "---verifyBeepServerWithQrCode--" + id + "|" + name + "|" + time);
        initBeepPlugin(context);
        // The payload has the same shape as in verifyBeepServer. Only the command name differs.
        HiPluginImpl.getInstance().beepPlugin(context, "verifyBeepServerWithQrCode", "{'authId':'" + escapeJsonValue(id) + "','thirdName':'" + escapeJsonValue(name) + "','requestTime':" + time + "}", new InvokeCallback() {

            @Override
            public void onResult(int status, String jsonResult) {
                handleResult(listener, status, jsonResult);

            }
        }, null);
    }

}
