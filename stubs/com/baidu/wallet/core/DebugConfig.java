// Stand-in for com.baidu.wallet.core.DebugConfig, the maker's payment SDK: the wallet server's address, a setting (system property wallet.coupon.host) that points at this machine unless set.
package com.baidu.wallet.core;

public class DebugConfig {
    private static final DebugConfig INSTANCE = new DebugConfig();

    public static DebugConfig getInstance() {
        return INSTANCE;
    }

    public String getCouponHost() {
        return System.getProperty("wallet.coupon.host", "http://127.0.0.1");
    }
}
