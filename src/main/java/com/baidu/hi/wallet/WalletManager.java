/*
 * A singleton front for the wallet SDK. initWallet creates the BaiduWalletListener and registers
 * it with the wallet and light-app SDKs. initWallet, startWallet, startWalletBalance, doPay,
 * logoutWallet and doRNAuth each return early when applicationId contains "duenergy". For that
 * reason setApplicationId must run first, or contains throws NullPointerException. These
 * operations log and swallow SDK exceptions. The walletStarted flag decides whether doPay sends
 * the user's token and whether logoutWallet logs out.
 */
package com.baidu.hi.wallet;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.android.pay.PayCallBack;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.lightapp.base.LightAppWrapper;
import com.baidu.wallet.rnauth.RNAuthCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class WalletManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile WalletManager instance = null;
    private boolean walletStarted = false;
    private BaiduWalletListener walletListener;
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);

    private WalletManager() {
    }

    private String applicationId;

    public void setApplicationId(@NonNull String applicationId) {
        this.applicationId = applicationId;
    }

    public static WalletManager getInstance() {
        if (instance == null) {
            synchronized (WalletManager.class) {
                if (instance == null) {
                    instance = new WalletManager();
                }
            }
        }
        return instance;
    }

    /**
     * 钱包业务接入前的初始化工作
     *
     * @param context 上下文
     */
    public void initWallet(Context context) {
        // The flag flips before the duenergy check and before the SDK calls. The body therefore
        // runs at most once per instance, and later calls do nothing even if that attempt returned
        // early or threw.
        if (isInitialized.compareAndSet(false, true)) {
            if (applicationId.contains("duenergy")) {
                return;
            }
            WalletLog.logd("WalletManager initWallet ...");
            if (walletListener == null) {
                WalletLog.logd("WalletManager real initWallet ...");
                try {
                    walletListener = new BaiduWalletListener(context);
                    // The same listener object is registered with both the wallet SDK and the
                    // light-app SDK.
                    BaiduWallet.getInstance().initWallet(walletListener, context, "hi");
                    LightAppWrapper.getInstance().initLightApp(walletListener);
                } catch (Exception e) {
                    WalletLog.logError("initWallet", e);
                    e.printStackTrace();
                }
            } else {
                WalletLog.logd("WalletManager has already initialized Wallet ...");
            }
        }
    }

    public boolean isWalletStarted() {
        return walletStarted;
    }

    /**
     * 启动钱包
     */
    public void startWallet(Context context) {
        if (applicationId.contains("duenergy")) {
            return;
        }
        WalletLog.logd("WalletManager startWallet.");
        try {
            BaiduWallet.getInstance().startWallet(context);
            // Set only when startWallet returns without throwing.
            walletStarted = true;
        } catch (Exception e) {
            WalletLog.logError("startWallet", e);
            e.printStackTrace();
        }
    }

    private enum WalletServiceCode {

        BALANCE("32"), MAIN_PAGE("10240");

        private final String key;

        WalletServiceCode(String key) {
            this.key = key;
        }

        String getType() {
            return key;
        }
    }

    /**
     * 直接打开钱包余额页
     */
    public void startWalletBalance(Context context) {
        if (applicationId.contains("duenergy")) {
            return;
        }
        WalletLog.logd("WalletManager start WalletBallence.");
        try {
            // Opens the service keyed by BALANCE's code and passes no extra data.
            BaiduWallet.getInstance().gotoWalletService(context, WalletServiceCode.BALANCE.getType(), null);
            walletStarted = true;
        } catch (Exception e) {
            WalletLog.logError("startWalletBallence", e);
            e.printStackTrace();
        }
    }

    /**
     * 接入支付接口
     */
    public void doPay(Context context, String orderInfo, PayCallBack payCallback) {
        if (applicationId.contains("duenergy")) {
            return;
        }
        WalletLog.logd("WalletManager start doPay");
        try {
            Map<String, String> extData = new HashMap<>();
            // The user type and token are sent only after an earlier start; a first doPay sends an
            // empty map. doPay then sets the flag, so later payments include the token.
            if (isWalletStarted()) {
                // 传递当前登录的用户类型和bduss
                extData.put("userType", "0");
                extData.put("tokenValue", getUserBduss());
            }
            BaiduWallet.getInstance().doPay(context, orderInfo, payCallback, extData);
            walletStarted = true;
        } catch (Exception e) {
            WalletLog.logError("startDoPay", e);
            e.printStackTrace();
        }
    }

    public void logoutWallet() {
        if (applicationId.contains("duenergy")) {
            return;
        }
        WalletLog.logd("WalletManager logoutWallet.");
        try {
            // Logout runs only after some start operation. Nothing here resets walletStarted, so
            // each later call logs out again.
            if (!isWalletStarted()) {
                WalletLog.logd("WalletManager has already logged out wallet ...");
                return;
            }
            WalletLog.logd("WalletManager logout wallet ...");
            AccountManager.getInstance(HiApplication.context).logout();
        } catch (Exception e) {
            WalletLog.logError("logoutWallet", e);
            e.printStackTrace();
        }
    }

    public static String getUserBduss() {
        // Returns "" when there is no current user. When the stored token is empty, the passport
        // cookie is parsed again and the token is read once more, which may still be empty.
        String bduss = "";
        final UserAccount account = AccountUtil.getInstance().getNowUser();
        if (account != null) {
            bduss = account.getBduss();
        }

        if (TextUtils.isEmpty(bduss) && account != null) {
            AccountUtil.getInstance().getNowUser().parsePassportCookie();
            bduss = account.getBduss();
        }
        return bduss;
    }

    public void doRNAuth(Context context, Map<String, String> params) {
        if (applicationId.contains("duenergy")) {
            return;
        }
        WalletLog.logd("WalletManager start doRNAuth.");
        try {
            BaiduWallet.getInstance().doRNAuth(context, params, new RNAuthCallBack() {

                @Override
                public void onRNAuthResult(int statusCode, String authDesc) {
                    // The real-name auth result is only logged and is not passed back to the
                    // caller.
                    WalletLog.logd("RNAuthResult statusCode: " + statusCode + " authDesc: " + authDesc);
                }
            });
        } catch (Exception e) {
            WalletLog.logError("doRNAuth", e);
            e.printStackTrace();
        }
        // Outside the try, so the flag is set even when doRNAuth threw.
        walletStarted = true;
    }
}
