// Stand-in for com.baidu.sapi2.result.AccountCenterResult, the maker's sign-in SDK: how the account centre ended.
package com.baidu.sapi2.result;

public class AccountCenterResult extends SapiResult {
    public boolean isAccountDestory;
}
