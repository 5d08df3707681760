// Stand-in for com.baidu.wallet.api.ILoginBackListener, the maker's payment SDK: the app's answer to the wallet's sign-in request.
package com.baidu.wallet.api;

public interface ILoginBackListener {
    void onSuccess(int statusCode, String token);

    void onFail(int statusCode, String msg);
}
