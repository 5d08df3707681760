/*
 * Defines one shared constant: a directory path made by appending a fixed subpath to
 * Constant.ROOT_PATH.
 */
package com.baidu.hi.webapp.core.webview.cachemannager.cache;

import com.baidu.hi.common.Constant;

/**
 * 类名称：CacheConfig    <br/>
 * 方法功能：缓存目录配置   <br/>
 */
public class CacheConfig {

    public static final String cacheDir = Constant.ROOT_PATH + "/BaiduHi/Web_cache/";

}
