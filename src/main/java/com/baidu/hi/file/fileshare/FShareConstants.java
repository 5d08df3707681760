/*
 * Base URL for file share requests: Constant.BASE_URL with a trailing slash.
 */
package com.baidu.hi.file.fileshare;

import com.baidu.hi.common.Constant;

public class FShareConstants {

    /**
     * Http Host定义
     */
    public static final String fileBaseUrl = Constant.BASE_URL + "/";
}
