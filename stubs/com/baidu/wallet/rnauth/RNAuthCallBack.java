// Stand-in for com.baidu.wallet.rnauth.RNAuthCallBack, the maker's payment SDK: the result of a real-name check.
package com.baidu.wallet.rnauth;

public interface RNAuthCallBack {
    void onRNAuthResult(int statusCode, String authDesc);
}
