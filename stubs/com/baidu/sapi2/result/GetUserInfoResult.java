// Stand-in for com.baidu.sapi2.result.GetUserInfoResult, the maker's sign-in SDK: the signed-in user's details.
package com.baidu.sapi2.result;

public class GetUserInfoResult extends SapiResult {
    public String uid;
    public String username;
    public String displayname;
}
