/*
 * Sets up a BaseInfoLoader to POST to search_public_account under the public account base URL.
 */
package com.baidu.hi.appcenter;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;

/**
 * 搜索公众平台账号
 */
public class SearchPublicAccountLoader extends BaseInfoLoader {
    public SearchPublicAccountLoader() {
        relativeUrl = "search_public_account";
        method = RequestMethod.POST;
        baseUrl = Constant.PUBLIC_ACCOUNT_BASE_URL;
    }
}
