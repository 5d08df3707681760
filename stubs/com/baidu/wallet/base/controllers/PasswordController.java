// Stand-in for com.baidu.wallet.base.controllers.PasswordController, the maker's payment SDK: checks the payment password. There is no wallet service here, so every check fails.
package com.baidu.wallet.base.controllers;

import android.content.Context;

public class PasswordController {
    public interface IPwdListener {
        void onSucceed(String pwd);

        void onFail(int code, String msg);
    }

    /** Code of a check that could not be made. */
    public static final int ERROR_UNAVAILABLE = -1;

    private static final PasswordController INSTANCE = new PasswordController();
    private IPwdListener checkPwdListener;

    public static PasswordController getPassWordInstance() {
        return INSTANCE;
    }

    public void checkPwd(Context context, String from, IPwdListener listener) {
        checkPwdListener = listener;
        if (listener != null) {
            listener.onFail(ERROR_UNAVAILABLE, "");
        }
    }

    public void clearCheckPwdListener() {
        checkPwdListener = null;
    }
}
