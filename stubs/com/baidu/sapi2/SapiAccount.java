// Stand-in for com.baidu.sapi2.SapiAccount, the maker's sign-in SDK: a signed-in account.
package com.baidu.sapi2;

public class SapiAccount {
    public String uid;
    public String username;
    public String displayname;
    public String bduss;
    public String ptoken;
    public String stoken;
}
