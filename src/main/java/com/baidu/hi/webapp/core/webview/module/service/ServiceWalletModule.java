/*
 * Bridges H5 wallet calls under the service and wallet names to the app's wallet code. balance,
 * browse and main forward to web support and notify success at once. auth queries certification
 * and, on a result, calls goToRNAuth. riskparams builds a JSON object of user and device risk
 * fields, including a root flag found by trying to run su. pay registers two named JS listener
 * callbacks before starting payment, so later results can be relayed to the page through the same
 * helper.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.luckymoney.channel.params.LuckyMoneyRiskParams;
import com.baidu.hi.luckymoney.logic.CertificationResultEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.wallet.WalletManager;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;

import java.io.DataOutputStream;

 @SuppressWarnings("WeakerAccess")
public class ServiceWalletModule extends HiModule {
    private static final String TAG = "ServiceWalletModule";

    /**
     * Names under which pay registers its callbacks. The listener one forwards each result to the
     * page's listener, and the success one fires notifySuccess.
     */
    public static final String LISTENER_WALLET_LISTENER = "LISTENER_WALLET_LISTENER";
    public static final String LISTENER_WALLET_SUCCESS = "LISTENER_WALLET_SUCCESS";
    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "wallet"};
    }


    /**
     * 钱包余额
     */
    @JSBridgeMethod
    public void balance(JBMap map) {
        LogUtil.d(TAG, "WebApp::walletBalance");
        JsCallbackHelper jsMap = new JsCallbackHelper(map);
        // Success is sent right after walletBalance is called; no balance value comes back through
        // this callback.
        getWebSupport().walletBalance();
        jsMap.notifySuccess();
    }


    /**
     * 钱包页面跳转
     */

    @JSBridgeMethod
    public void browse(JBMap map) {
        LogUtil.d(TAG, "WebApp::walletBalance");
        JsCallbackHelper jsMap = new JsCallbackHelper(map);
        String data = jsMap.getDataString();
        // A null or empty payload gets callDataError and nothing is opened. A payload without a
        // url key passes null to walletBrowse.
        if (TextUtils.isEmpty(data)) {
            jsMap.callDataError();
        } else {
            JSONObject jsonObject = JSON.parseObject(data);
            String url = jsonObject.getString("url");
            getWebSupport().walletBrowse(url);
            jsMap.notifySuccess();
        }
    }

    /**
     * 钱包首页
     */

    @JSBridgeMethod
    public void main(JBMap map) {
        JsCallbackHelper jsMap = new JsCallbackHelper(map);
        LogUtil.d(TAG, "WebApp::walletMain");
        getWebSupport().walletMain();
        jsMap.notifySuccess();
    }

    /**
     * 鉴权
     */
    @JSBridgeMethod
    public void auth(final JBMap jbMap) {
        // The wallet is initialised with the current context before certification is queried.
        WalletManager walletManager = WalletManager.getInstance();
        walletManager.initWallet(getContext());
        LuckyMoneyLogic.getInstance().queryCertification(getContext(), new LuckyMoneyLogic.CertificationResultListener() {
            @Override
            public void onResult(CertificationResultEvent event) {
                // A null event does nothing, so the page gets no callback at all. Success is
                // reported straight through the onsuccess callback with true, skipped when the map
                // or callback is absent.
                if (event != null) {
                    LuckyMoneyLogic.getInstance().goToRNAuth(getContext(), event.getSpNo(),event.getServiceType());
                    if (jbMap!=null){
                        JBCallback callback = jbMap.getCallback("onsuccess");
                        if (callback!=null){
                            callback.apply(true);
                        }
                    }
                }
            }
        });

    }

    /**
     * Returns true only when a su process starts and, after being sent "exit", ends with code 0.
     * If su cannot be started, the exception is logged and false is returned. waitFor blocks the
     * calling thread until the process ends, and the finally block always closes the stream and
     * destroys the process.
     */
    private boolean getRootAhth() {
        Process process = null;
        DataOutputStream os = null;
        try {
            String cmd = "su";
            process = Runtime.getRuntime().exec(cmd);
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("exit\n");
            os.flush();
            int exitValue = process.waitFor();
            return exitValue == 0;
        } catch (Exception e) {
            LogUtil.D("*** DEBUG ***", "Unexpected error - Here is what I know: " + e.getMessage());
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys of the JSON object that riskparams sends back to the page.
     */
    private static final String RISK_USERTYPE = "userType";

    private static final String RISK_CUID = "cuid";
    private static final String RISK_ISROOT = "isRoot";
    private static final String RISK_USERAGENT = "userAgent";

    private static final String RISK_VERSION = "version";

    /**
     * 风控参数
     */
    @JSBridgeMethod
    public void riskparams(JBMap jbMap) {
        LogUtil.d(TAG, "WebApp::riskparams");
        JsCallbackHelper jsMap = new JsCallbackHelper(jbMap);
        JSONObject risk = new JSONObject();
        // The user type is 1 for an official corp and 2 for any other.
        int userType = CorpLogic.getInstance().isOfficialCorp() ? 1 : 2;
        LuckyMoneyRiskParams riskParams = LuckyMoneyRiskParams.getInstanceFromContext(HiApplication.context);
        String userAgent = riskParams.getUserAgent();
        // The su check runs synchronously on every riskparams call.
        int rootFlag = getRootAhth() ? 1 : 0;
        String cuid = riskParams.getCuid();


        risk.put(RISK_USERTYPE, userType);
        risk.put(RISK_USERAGENT, userAgent);
        risk.put(RISK_ISROOT, rootFlag);
        risk.put(RISK_CUID, cuid);
        // version is sent as the string "2", while userType and isRoot are numbers.
        risk.put(RISK_VERSION, "2");
        jsMap.callSuccess(risk);
    }


    /**
     * 钱包支付
     */
    @JSBridgeMethod
    public void pay(JBMap map) {
        LogUtil.d(TAG, "WebApp::pay");
        final JsCallbackHelper jsMap = new JsCallbackHelper(map);
        // Both listeners are registered before walletPay runs, so results reported under these
        // names reach this call's helper.
        registerJsFunction(LISTENER_WALLET_LISTENER, new ResultCallback<JSONObject>() {
            @Override
            public void call(JSONObject result) {
                LogUtil.I(TAG, "pay: listener ->" + result);
                jsMap.callListener(result);

            }
        });
        registerJsFunction(LISTENER_WALLET_SUCCESS, new ResultCallback<JSONObject>() {
            @Override
            public void call(JSONObject result) {
                jsMap.notifySuccess();
            }
        });
        // The order info comes from the orderInfo key inside the parsed data, falling back to a
        // top-level orderInfo entry. For example, data {"orderInfo":"abc"} gives "abc". Data that
        // is absent, or that lacks that key, with orderInfo "xyz" on the map gives "xyz".
        JSONObject orderInfo = JSON.parseObject(map.getString("data"));
        String orderInfo_url;
        if (orderInfo == null || !orderInfo.containsKey("orderInfo"))
            orderInfo_url = map.getString("orderInfo");
        else
            orderInfo_url = orderInfo.getString("orderInfo");

        // No success is sent here; the page hears of success only when the success listener is
        // called.
        getWebSupport().walletPay(orderInfo_url);
    }
}
