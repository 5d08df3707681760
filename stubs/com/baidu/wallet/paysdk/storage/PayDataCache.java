// Stand-in for com.baidu.wallet.paysdk.storage.PayDataCache, the maker's payment SDK: what the wallet knows of the user; here no payment password is set.
package com.baidu.wallet.paysdk.storage;

public class PayDataCache {
    private static final PayDataCache INSTANCE = new PayDataCache();

    public static PayDataCache getInstance() {
        return INSTANCE;
    }

    public boolean hasMobilePwd() {
        return false;
    }
}
