// Stand-in for com.baidu.wallet.paysdk.PayUtils, the maker's payment SDK: the wallet's session cookie; there is no wallet session here.
package com.baidu.wallet.paysdk;

import android.content.Context;

public class PayUtils {
    public static String getCookie(Context context) {
        return "";
    }
}
