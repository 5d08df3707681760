/*
 * Sets up a BaseInfoLoader to POST to the add_public_account path under the public account base
 * URL.
 */
package com.baidu.hi.appcenter;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;

/**
 * 关注某个公众平台帐号
 */
public class AddPublicAccountLoader extends BaseInfoLoader {
    public AddPublicAccountLoader() {
        relativeUrl = "add_public_account";
        method = RequestMethod.POST;
        baseUrl = Constant.PUBLIC_ACCOUNT_BASE_URL;
    }
}
