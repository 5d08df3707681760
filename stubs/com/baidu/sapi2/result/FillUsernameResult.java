// Stand-in for com.baidu.sapi2.result.FillUsernameResult, the maker's sign-in SDK: the answer to setting a user name.
package com.baidu.sapi2.result;

public class FillUsernameResult extends SapiResult {
    public static final int RESULT_CODE_HAVE_USERNAME = 160103;
    public static final int RESULT_CODE_EMPTY_USERNAME = 160104;
}
