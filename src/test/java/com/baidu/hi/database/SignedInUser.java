package com.baidu.hi.database;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.CommonDatabaseHelper;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.db.FileLogic;
import com.baidu.hi.db.MsgDbHelper;
import com.baidu.hi.db.UserDbHelper;
import com.baidu.hi.entity.UserAccount;

/**
 * Test set-up: the account as the app keeps it once the login is done (LoginLogic.onLoggedIn):
 * the user row in the common database with is_login 1, the account as the current user. The
 * per-user DAOs then open "&lt;imid&gt;_new" and "&lt;imid&gt;_msg" through their own helpers.
 */
public final class SignedInUser {

    private SignedInUser() {
    }

    public static UserAccount signIn(long imid) {
        // An earlier test's login still running would set its own user when it lands: let it go.
        com.baidu.hi.net.NetManager.getInstance().unbindCoreService();
        com.baidu.hi.logic.LoginLogic.getInstance().resetLoginState();
        // With no core the user is not online: an earlier login's app status is let go too.
        com.baidu.hi.HiApplication.setAppStatus(com.baidu.hi.HiApplication.AppStatus.OFFLINE);
        // Helpers cached by an earlier test belong to that test's application.
        FileLogic.clearAllCache();
        UserDbHelper.clearCache();
        MsgDbHelper.clearCache();
        CommonDatabaseHelper.clearAllDBCache();

        UserAccount account = new UserAccount(imid);
        account.account = "user" + imid;
        account.isLogin = 1;
        account.lastLoginTime = System.currentTimeMillis();
        AccountUtil.getInstance().setNowUser(account);
        UsersDbUtil.getInstance().insertUser(account);
        return account;
    }
}
