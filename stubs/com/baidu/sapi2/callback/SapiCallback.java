// Stand-in for com.baidu.sapi2.callback.SapiCallback, the maker's sign-in SDK: the steps of one account request.
package com.baidu.sapi2.callback;

public interface SapiCallback<R> {
    void onStart();

    void onFinish();

    void onSuccess(R result);

    void onFailure(R result);
}
