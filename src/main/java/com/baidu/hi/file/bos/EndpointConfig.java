/*
 * Process-wide BOS endpoint URL and host, both seeded from Constant.BOS_ENDPOINT and read or
 * replaced under the class lock.
 */
package com.baidu.hi.file.bos;

import com.baidu.hi.common.Constant;

/**
 * 接入点配置
 */
public class EndpointConfig {
    private static String endpoint = Constant.BOS_ENDPOINT;
    private static String host = Constant.BOS_ENDPOINT.replace("http://", "").replace("https://", "");

    public static synchronized String getEndpoint() {
        return endpoint;
    }

    public static synchronized void setEndpoint(String endpoint) {
        EndpointConfig.endpoint = endpoint;
    }

    public static synchronized String getHost() {
        return host;
    }

    public static synchronized void setHost(String host) {
        EndpointConfig.host = host;
    }
}
