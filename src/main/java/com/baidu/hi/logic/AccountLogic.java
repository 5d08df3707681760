package com.baidu.hi.logic;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.exception.HiException;
import com.baidu.hi.utils.QueryParser;

import java.util.HashMap;

/**
 * Checks on the signed-in account that the HTTP requests made in its name rest on.
 */
public class AccountLogic {

    private static volatile AccountLogic instance;

    private AccountLogic() {
    }

    public static AccountLogic getInstance() {
        if (instance == null) {
            synchronized (AccountLogic.class) {
                if (instance == null) {
                    instance = new AccountLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Runs before a request is made in the user's name: the request carries the user's sign-in
     * cookie (BDUSS, HIUSS for user type 4, as ConnectionConfigurator.addCookieHeader sends it),
     * so it can't be made without a user or without that cookie.
     *
     * @throws HiException when there is no user or the user holds no sign-in cookie
     */
    public void prepareRequest(Context context, UserAccount account) {
        if (account == null) {
            throw new HiException("AccountLogic", "no signed-in user");
        }
        HashMap<String, String> cookies = QueryParser.parsePairs(account.getCookieString());
        String key = account.getUserType() != 4 ? "BDUSS" : "HIUSS";
        if (cookies == null || TextUtils.isEmpty(cookies.get(key))) {
            throw new HiException("AccountLogic", "no " + key + " cookie for the user");
        }
    }
}
