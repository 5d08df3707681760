// Stand-in for com.baidu.wallet.core.utils.WalletGlobalUtils, the maker's payment SDK: shows and dismisses a screen's managed dialogs without throwing.
package com.baidu.wallet.core.utils;

import android.app.Activity;

public class WalletGlobalUtils {
    @SuppressWarnings("deprecation")
    public static void safeShowDialog(Activity activity, int id, String msg) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            activity.showDialog(id);
        } catch (RuntimeException e) {
            android.util.Log.w("WalletGlobalUtils", "showDialog " + id, e);
        }
    }

    @SuppressWarnings("deprecation")
    public static void safeDismissDialog(Activity activity, int id) {
        if (activity == null) {
            return;
        }
        try {
            activity.dismissDialog(id);
        } catch (RuntimeException e) {
            android.util.Log.w("WalletGlobalUtils", "dismissDialog " + id, e);
        }
    }
}
