// Stand-in for com.baidu.sapi2.callback.GetUserInfoCallback, the maker's sign-in SDK.
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.GetUserInfoResult;

public interface GetUserInfoCallback extends SapiCallback<GetUserInfoResult> {
    void onBdussExpired(GetUserInfoResult result);
}
