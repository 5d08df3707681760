// Stand-in for com.baidu.wallet.api.ILightappInvokerCallback, the maker's payment SDK: the result of a call that the wallet's web page made into the app.
package com.baidu.wallet.api;

public interface ILightappInvokerCallback {
    void onResult(int statusCode, String result);
}
