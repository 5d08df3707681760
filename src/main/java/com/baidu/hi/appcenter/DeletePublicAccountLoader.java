/*
 * Sets up a BaseInfoLoader to POST to delete_public_account under the public account base URL.
 */
package com.baidu.hi.appcenter;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;

/**
 * 取消关注某个公众平台帐号
 */
public class DeletePublicAccountLoader extends BaseInfoLoader {
    public DeletePublicAccountLoader() {
        relativeUrl = "delete_public_account";
        method = RequestMethod.POST;
        baseUrl = Constant.PUBLIC_ACCOUNT_BASE_URL;
    }
}
