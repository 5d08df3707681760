/*
 * Builds a SIM-bound code and finds which SIM slot, if any, matches a stored code for the
 * signed-in account. getSimSlotIndex rebuilds a code for each SIM from its serial plus the account
 * name and password and compares it with the given code.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UuidUtil;

import java.util.List;

public class SimSlotLogic {

    private static volatile SimSlotLogic instance;

    private SimSlotLogic() {

    }

    public static SimSlotLogic getInstance() {
        if (instance == null) {
            synchronized (SimSlotLogic.class) {
                if (instance == null) {
                    instance = new SimSlotLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Delegates to UuidUtil with the caller's OS name and id.
     */
    public String buildSimCode(Context context, String osName, String id) {
        return UuidUtil.generateUuidWithSimSerial(context, osName, id);
    }


    /**
     * Returns the matching slot index; -1 when API 22+ reports no active subscriptions; 0 for a
     * match on older APIs, which read one SIM serial; and -2 for no account, an empty code, no
     * match, a missing SubscriptionManager, or an exception.
     */
    public int getSimSlotIndex(String simCode) {
        final UserAccount account = AccountUtil.getInstance().getNowUser();
        int index = -2;
        if (account != null) {
            try {
                if (!TextUtils.isEmpty(simCode)) {
                    // Subscription lookup needs API 22 (LOLLIPOP_MR1); older versions fall back to
                    // TelephonyManager's single serial.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        SubscriptionManager subscriptionManager = (SubscriptionManager) HiApplication.getInstance()
                                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        if (subscriptionManager != null) {
                            List<SubscriptionInfo> sis = subscriptionManager.getActiveSubscriptionInfoList();
                            if (sis != null && !sis.isEmpty()) {
                                for (SubscriptionInfo subscriptionInfo : sis) {
                                    if (subscriptionInfo != null) {
                                        // The code is rebuilt from this SIM's ICCID with the
                                        // account name and password, so a code made for another
                                        // account or SIM does not match.
                                        String ks = UuidUtil
                                                .generateUuidWithDeviceId(HiApplication.context, subscriptionInfo.getIccId(), account.account,
                                                        account.getPasswordSafe());
                                        if (simCode.equals(ks)) {
                                            // The first match returns at once.
                                            return subscriptionInfo.getSimSlotIndex();
                                        }
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    } else {
                        String androidID;
                        TelephonyManager telephonyManager = (TelephonyManager) HiApplication.getInstance()
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager == null) {
                            // Without a TelephonyManager the literal "0" is used as the serial.
                            androidID = "0";

                        } else {
                            androidID = telephonyManager.getSimSerialNumber();
                        }
                        String ks = UuidUtil
                                .generateUuidWithDeviceId(HiApplication.context, androidID,
                                        account.account, account.getPasswordSafe());
                        if (simCode.equals(ks)) {
                            index = 0;
                        }
                    }

                }
            } catch (Exception e) {
                // An exception is logged and index is still -2 at that point, so a failure reads
                // as no match.
                LogUtil.e("UuidLogic", "sim error-->" + e.getMessage());
            }
        }
        return index;
    }

}
