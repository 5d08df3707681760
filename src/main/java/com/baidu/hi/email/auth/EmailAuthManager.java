package com.baidu.hi.email.auth;

import android.app.Activity;
import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Decides whether the mail account still has to be authorised, and opens the authorisation page.
 * The page hands the account back through the web bridge (saveaccount).
 */
public class EmailAuthManager {
    private static final String TAG = "EmailAuthManager";

    private static class InstanceHolder {
        private static final EmailAuthManager INSTANCE = new EmailAuthManager();
    }

    public static EmailAuthManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private WeakReference<Activity> boundActivity;

    EmailAuthManager() {
    }

    /**
     * True while there is no current user, or the user has no mail address or mail password yet.
     */
    public boolean needAuth() {
        UserAccount user = AccountUtil.getInstance().getNowUser();
        return user == null || TextUtils.isEmpty(user.getCorpEmail()) || TextUtils.isEmpty(user.getCredential());
    }

    /**
     * Remembers the page that waits for the mail account.
     */
    public void bindActivity(Activity activity) {
        boundActivity = new WeakReference<>(activity);
    }

    public Activity getBoundActivity() {
        return boundActivity == null ? null : boundActivity.get();
    }

    /**
     * Opens the authorisation page from the given activity; its result comes back under requestCode.
     */
    public void startAuth(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        LogUtil.d(TAG, "NotifyMail::startAuth " + requestCode);
        bindActivity(activity);
        CorpLogic.getInstance().startAuthActivity(activity, requestCode, requestCode);
    }
}
