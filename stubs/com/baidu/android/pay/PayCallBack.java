// Stand-in for com.baidu.android.pay.PayCallBack, the maker's payment SDK: told the result of a
// payment.
package com.baidu.android.pay;

public interface PayCallBack {
    void onPayResult(int resultCode, String payDesc);

    boolean isHideLoadingDialog();
}
