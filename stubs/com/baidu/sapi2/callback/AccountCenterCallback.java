// Stand-in for com.baidu.sapi2.callback.AccountCenterCallback, the maker's sign-in SDK: told how the account centre ended.
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.AccountCenterResult;

public interface AccountCenterCallback {
    void onFinish(AccountCenterResult result);

    void onSocialBind(String account);
}
