/*
 * GET loader for a caller-supplied path under the relative-get base URL. Because it uses GET, any
 * params set on it are not sent.
 */
package com.baidu.hi.appcenter;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;

/**
 * 相对请求地址，使用get方式。
 */
public class RelativeGetLoader extends BaseInfoLoader {
    public RelativeGetLoader(String relativeUrl) {
        this.relativeUrl = relativeUrl;
        method = RequestMethod.GET;
        baseUrl = Constant.RELATIVE_GET_BASE_URL;
    }
}
