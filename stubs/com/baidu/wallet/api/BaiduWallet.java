// Stand-in for com.baidu.wallet.api.BaiduWallet, the maker's payment SDK. There is no cashier here: every payment answers unpaid (cancelled, code 2) unless a test sets the answer with setPayResultForTest; wallet pages open nothing; real-name checks answer failed.
package com.baidu.wallet.api;

import android.content.Context;

import com.baidu.android.pay.PayCallBack;
import com.baidu.wallet.rnauth.RNAuthCallBack;

import java.util.Map;

public class BaiduWallet {
    /** Code of a payment that was not made (cancelled). */
    public static final int PAY_CANCEL = 2;
    /** Code of a real-name check that did not pass. */
    public static final int RN_AUTH_FAIL = -1;

    private static final BaiduWallet INSTANCE = new BaiduWallet();

    private IWalletListener listener;
    private int payResultCode = PAY_CANCEL;
    private String payResultDesc = "";

    public static BaiduWallet getInstance() {
        return INSTANCE;
    }

    public void initWallet(IWalletListener listener, Context context, String channel) {
        this.listener = listener;
    }

    public IWalletListener getWalletListener() {
        return listener;
    }

    public void startWallet(Context context) {
    }

    public void gotoWalletService(Context context, String serviceCode, String extra) {
    }

    public void doPay(Context context, String orderInfo, PayCallBack callback, Map<String, String> extData) {
        if (callback != null) {
            callback.onPayResult(payResultCode, payResultDesc);
        }
    }

    public void doRNAuth(Context context, Map<String, String> params, RNAuthCallBack callback) {
        if (callback != null) {
            callback.onRNAuthResult(RN_AUTH_FAIL, "");
        }
    }

    /** For tests only: the answer that the next payments get. */
    public void setPayResultForTest(int code, String desc) {
        this.payResultCode = code;
        this.payResultDesc = desc;
    }
}
