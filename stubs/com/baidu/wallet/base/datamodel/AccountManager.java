// Stand-in for com.baidu.wallet.base.datamodel.AccountManager, the maker's payment SDK: the wallet's signed-in state.
package com.baidu.wallet.base.datamodel;

import android.content.Context;

public class AccountManager {
    private static AccountManager instance;
    private boolean loggedIn;

    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Always false in this stub, unlike a signed-in wallet.
     */
    public boolean isLogin() {
        return loggedIn;
    }

    public void logout() {
        loggedIn = false;
    }
}
