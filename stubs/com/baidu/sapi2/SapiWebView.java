// Stand-in for com.baidu.sapi2.SapiWebView, the maker's sign-in SDK: the extra parameters its sign-in pages take.
package com.baidu.sapi2;

import com.baidu.sapi2.dto.PassNameValuePair;

public class SapiWebView {
    public static final PassNameValuePair EXTRA_SUPPORT_OVERSEAS_PHONE_NUMBER =
            new PassNameValuePair("overseas", "1");
}
