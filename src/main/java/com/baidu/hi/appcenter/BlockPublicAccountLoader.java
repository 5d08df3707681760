/*
 * Sets up a BaseInfoLoader to POST to block_public_account_set, which sets whether one public
 * account's messages are blocked.
 */
package com.baidu.hi.appcenter;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;

/**
 * 屏蔽或接收某个公众平台帐号消息
 */
public class BlockPublicAccountLoader extends BaseInfoLoader {
    public BlockPublicAccountLoader() {
        relativeUrl = "block_public_account_set";
        method = RequestMethod.POST;
        baseUrl = Constant.PUBLIC_ACCOUNT_BASE_URL;
    }
}
