package com.baidu.hi.proxy.manager;

/**
 * 校验本地代理服务的serverName和session
 */
public interface ProxyHostVerifier {
    /**
     * 判断是否匹配servername和session
     *
     * @param serverName ：代理服务ip
     * @param session    ：代理服务session
     *
     * @return true:满足条件 false:不满足条件
     */
    boolean matchesProxy(String serverName, String session);
}
