/*
 * Keeps the logged-in user as a lazily loaded singleton cache and passes reads and writes of that
 * user's fields on to UsersDbUtil. Most getters use the cached UserAccount. When it is null they
 * try once to load it from the users database, and return 0, an empty string or null if no user
 * exists. Most setters change the cached object first and then write the same value to the
 * database row keyed by its imid. The static part keeps the previously used login names in
 * preferences as one delimited string: getUserList parses and sorts it, and rememberUser,
 * addOrUpdateUserEntry and saveUserList write it back.
 */
package com.baidu.hi.common;

import android.support.annotation.NonNull;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.hi.HiApplication;
import com.baidu.hi.database.MsgDataBaseUtil;
import com.baidu.hi.conversation.builder.LoginCVBuilder;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 用户账号相关工具类.
 */
public class AccountUtil {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object;
     * without it another thread could see a non-null but unfinished instance.
     */
    private static volatile AccountUtil instance;

    /**
     * Cached current user, null until loaded or set. It is not volatile, and only setNotifyEnabled
     * and setStatus take lock, so the other accessors read and fill it without synchronization.
     */
    private UserAccount nowUser;
    private final Object lock = new Object();

    private AccountUtil() {
    }

    public static AccountUtil getInstance() {
        if (instance == null) {
            synchronized (AccountUtil.class) {
                if (instance == null) {
                    instance = new AccountUtil();
                }
            }
        }

        return instance;
    }

    /**
     * Assigns nowUser only when the database returns a user, so a failed lookup leaves the field
     * unchanged (null at every call site here) and only logs.
     */
    private void loadNowUser() {
        UserAccount tempNowUser = UsersDbUtil.getInstance().getNowLoginUser();
        if (tempNowUser != null) {
            nowUser = tempNowUser;
        } else {
            LogUtil.e("AccountUtil", "WARNING:no login user.");
        }
    }

    /**
     * Changes only the cached object and writes nothing to the database. It does not load the user
     * first, so nowUser must already be set.
     */
    public void clearPassword() {
        nowUser.setPassword("");
    }

    /**
     * Same scheme as several getters below: cached value, else one load attempt, else the default
     * 0.
     */
    public long getCorpId() {
        long corpId = 0;
        if (nowUser != null) {
            corpId = nowUser.getCorpId();
        } else {
            loadNowUser();
            if (nowUser != null) {
                corpId = nowUser.getCorpId();
            }
        }
        return corpId;
    }

    /**
     * The token is the user's md5Device field; returns an empty string, not null, when no user can
     * be loaded.
     */
    public String getAuthToken() {
        String authToken = "";
        if (nowUser != null) {
            authToken = nowUser.md5Device;
        } else {
            loadNowUser();
            if (nowUser != null) {
                authToken = nowUser.md5Device;
            }
        }
        return authToken;
    }

    /**
     * Unlike the other setters this does not try to load the user, so with nowUser null the call
     * does nothing.
     */
    public void setAuthToken(String authToken) {
        if (nowUser != null) {
            nowUser.md5Device = authToken;
            UsersDbUtil.getInstance().setMd5Device(nowUser.imid, authToken);
        }
    }

    /**
     * Sets the cached flag, then writes every auth-state field of the cached user to its row in
     * one call, so the row matches the object after the change. Holding lock keeps this
     * read-modify-write and the one in setStatus from interleaving.
     */
    public void setNotifyEnabled(boolean isOn) {
        synchronized (lock) {
            if (nowUser == null) {
                loadNowUser();
            }

            if (nowUser != null) {
                nowUser.setCorpAuthed(isOn);
                UsersDbUtil.getInstance().updateAuthState(
                        nowUser.imid,
                        nowUser.isCorpEmployee(),
                        nowUser.getCorpStatus(),
                        nowUser.getCorpUserId(),
                        nowUser.isBeepAuthed());
            }
        }
    }

    /**
     * Same steps as setNotifyEnabled, changing the corp status instead.
     */
    public void setStatus(int status) {
        synchronized (lock) {
            if (nowUser == null) {
                loadNowUser();
            }

            if (nowUser != null) {
                nowUser.setCorpStatus(status);
                UsersDbUtil.getInstance().updateAuthState(
                        nowUser.imid,
                        nowUser.isCorpEmployee(),
                        nowUser.getCorpStatus(),
                        nowUser.getCorpUserId(),
                        nowUser.isBeepAuthed());
            }
        }
    }

    public long getImid() {
        long imid = 0;
        if (nowUser != null) {
            imid = nowUser.imid;
        } else {
            loadNowUser();
            if (nowUser != null) {
                imid = nowUser.imid;
            }
        }
        return imid;
    }

    /**
     * 是否是当前用户
     */
    public boolean isCurrentUser(long imid) {
        // With no user getImid returns 0, so isCurrentUser(0) is then true.
        return imid == getImid();
    }

    /**
     * Logged in means a user exists and its bduss is non-null and non-empty; a user loaded from
     * the database without a bduss counts as logged out.
     */
    public boolean isLoggedIn() {
        UserAccount user = getNowUser();
        return user != null && user.getBduss() != null && user.getBduss().length() != 0;
    }

    /**
     * Unlike the getters above, this loads only if CipherDbLogic reports that the common database
     * exists; otherwise it logs and returns null without querying.
     */
    public UserAccount getNowUser() {
        if (nowUser != null) {
            return nowUser;
        }

        if (!CipherDbLogic.hasCommonNewDb()) {
            LogUtil.e("AccountUtil", "no user db");
            return null;
        }

        loadNowUser();
        return nowUser;
    }

    /**
     * Copies the builder's values onto the cached user in memory only; updateUserInfo is the
     * variant that also writes the database.
     */
    public void applyNowUser(LoginCVBuilder builder) {
        UserAccount user = getNowUser();
        if (user != null) {
            builder.copyTo(user);
        }
    }

    public UserAccount findUser(String userKey) {
        return UsersDbUtil.getInstance().getUserByImid(userKey);
    }

    /**
     * Null is rejected and logged, so this cannot clear the cached user.
     */
    public void setNowUser(UserAccount user) {
        if (user == null) {
            LogUtil.e("AccountUtil", "AccountUtil-setNowUser:null");
        } else {
            nowUser = user;
        }
    }

    /**
     * With no user (imid 0) no login state is written.
     */
    public void markLoggedIn() {
        long imid = AccountUtil.getInstance().getImid();
        if (imid != 0) {
            //设置登录状态为登录
            UsersDbUtil.getInstance().setLoginState(imid, 1);
        } else {
            LogUtil.e("AccountUtil", "setNowUserLogin:0");
        }
    }

    /**
     * The teardown steps all run before state 2 is written. With imid 0 nothing runs, teardown
     * included.
     */
    public void markLoggedOut() {
        long imid = AccountUtil.getInstance().getImid();
        if (imid != 0) {
            // 取消通知刷新定时器
            NotificationLogic.getInstance().cancelRefreshTimer();
            //重置线程池
            ThreadPoolManager.getInstance().restart();
            //关闭所有数据库语句
            MsgDataBaseUtil.closeAllStatements();
            //设置登录状态为登出
            UsersDbUtil.getInstance().setLoginState(imid, 2);
        } else {
            LogUtil.e("AccountUtil", "setNowUserLogout:0");
        }
    }

    /**
     * Reports identity to CrabSDK only for a user with a non-zero imid and only when
     * HiApplication.exceptionLogEnabled is set. SDK exceptions are caught and logged, so reporting
     * cannot break the caller. The login name serves as both user name and uid.
     */
    public void reportCrabUser(UserAccount tempUser) {
        if (tempUser == null) {
            LogUtil.e("AccountUtil", "AccountUtil-setCrabUserInfo:null");
        } else if (tempUser.imid == 0) {
            LogUtil.d("AccountUtil", "user is [" + tempUser.toString()
                    + "], and its imid is [" + tempUser.imid + "]; accout is [" + tempUser.account + "]");
        } else if (HiApplication.exceptionLogEnabled) {
            try {
                CrabSDK.setUsersCustomKV("USER_IMID", String.valueOf(tempUser.imid));
                CrabSDK.setUsersCustomKV("USER_DISPLAYNAME", tempUser.getDisplayName());
                CrabSDK.setUserName(tempUser.getLoginName());
                CrabSDK.setUid(tempUser.getLoginName());
            } catch (Exception e) {
                LogUtil.e("AccountUtil", "Crab.setUserName Exception" + e.getMessage());
            }
        }
    }

    /**
     * This method, getUid and getAccount read the database directly when nothing is cached and do
     * not store the result in nowUser, so later calls query again. They return null, not an empty
     * string, when no user exists.
     */
    public String getImidString() {
        String imid = null;
        if (nowUser != null) {
            imid = String.valueOf(nowUser.imid);
        } else {
            UserAccount user = UsersDbUtil.getInstance().getNowLoginUser();
            if (user != null) {
                imid = String.valueOf(user.imid);
            }
        }
        return imid;
    }

    public String getUid() {
        String uid = null;
        if (nowUser != null) {
            uid = nowUser.getLoginName();
        } else {
            UserAccount user = UsersDbUtil.getInstance().getNowLoginUser();
            if (user != null) {
                uid = user.getLoginName();
            }
        }
        return uid;
    }

    public String getAccount() {
        String account = null;
        if (nowUser != null) {
            account = nowUser.account;
        } else {
            UserAccount user = UsersDbUtil.getInstance().getNowLoginUser();
            if (user != null) {
                account = user.account;
            }
        }
        return account;
    }

    /**
     * Writes the database before the cached fields, the reverse of the order the other setters
     * use.
     */
    public void updateCredentials(String email, String password) {
        if (nowUser == null) {
            loadNowUser();
        }

        if (nowUser != null) {
            UsersDbUtil.getInstance().setCorpEmail(nowUser.imid, email, password);
            nowUser.setCorpEmail(email);
            nowUser.setCorpEmailPwd(password);
        }
    }

    public void setNickname(String nickname) {
        if (nowUser == null) {
            loadNowUser();
        }

        if (nowUser != null) {
            nowUser.setBeepTgt(nickname);
            UsersDbUtil.getInstance().setBeepTgt(nowUser.imid, nickname);
        }
    }

    public void setBeepAuth(boolean auth) {
        // Passes a label carrying the new value to LogUtil.printStackTrace before anything
        // changes.
        LogUtil.printStackTrace("BeepAuthTrace" + auth);
        if (nowUser == null) {
            loadNowUser();
        }

        if (nowUser != null) {
            nowUser.setBeepAuthed(auth);
            UsersDbUtil.getInstance().setBeepRefresh(nowUser.imid, auth);
        }
    }

    /*
     * 保存过的登录用户记录：字段之间以 @content_op 分隔，每条记录以 @user_op 结尾
     */
    public static class UserEntry {
        /**
         * userKey is the login name as typed and identifies an entry; imid stays mutable because
         * addOrUpdateUserEntry overwrites it in place.
         */
        public final String userKey;
        public String imid;
        public final String content;
        /**
         * Milliseconds from System.currentTimeMillis when remembered, or 0 when the stored record
         * had no fourth field. It is package-private and drives the sort.
         */
        long lastLoginTime;

        UserEntry(String userKey, String imid, String content, long lastLoginTime) {
            super();
            this.userKey = userKey;
            this.imid = imid;
            this.content = content;
            this.lastLoginTime = lastLoginTime;
        }

        /**
         * Null or blank text makes an entry invalid; lastLoginTime is not checked.
         */
        public boolean isValid() {
            return StringUtil.hasNonBlankText(userKey)
                    && StringUtil.hasNonBlankText(imid)
                    && StringUtil.hasNonBlankText(content);
        }

        @Override
        public String toString() {
            // Serialized form that getUserList reads back. For example key u1, imid 42, content
            // HiAccountLoginFragment_phone and time 1000 give
            // u1@content_op42@content_opHiAccountLoginFragment_phone@content_op1000@user_op.
            return userKey + "@content_op" + imid + "@content_op" + content + "@content_op" + lastLoginTime + "@user_op";
        }
    }

    @NonNull
    public static List<UserEntry> getUserList() {
        String userListStr = PreferenceUtil.getSavedUserList();
        List<UserEntry> savedUserList = new LinkedList<>();
        // split takes a regex, but these delimiters contain no special characters. Blank pieces
        // are skipped, including empty ones between doubled @user_op. An empty stored string
        // yields an empty list.
        String[] entries = userListStr.split("@user_op");
        for (String entry : entries) {
            if (StringUtil.hasNonBlankText(entry)) {
                String[] attributes = entry.split("@content_op");
                // Needs at least three non-blank fields. The time is parsed only when there are
                // exactly four fields, so three fields, or five or more, give time 0. A
                // non-numeric time throws, and only that entry is skipped.
                if (attributes.length >= 3 &&
                        StringUtil.hasNonBlankText(attributes[0]) &&
                        StringUtil.hasNonBlankText(attributes[1]) &&
                        StringUtil.hasNonBlankText(attributes[2])) {
                    try {
                        UserEntry userEntry = new UserEntry(
                                attributes[0],
                                attributes[1],
                                attributes[2],
                                attributes.length == 4 ? Long.valueOf(attributes[3]) : 0);
                        savedUserList.add(userEntry);
                    } catch (Exception e) {
                        LogUtil.e("AccountUtil", "Paers user list exception", e);
                    }
                }
            }
        }

        // The arguments are swapped (rhs first), so the list ends up in the reverse of
        // CommonUtils.compare's order on lastLoginTime.
        Collections.sort(savedUserList, new Comparator<UserEntry>() {
            @Override
            public int compare(UserEntry lhs, UserEntry rhs) {
                return CommonUtils.compare(rhs.lastLoginTime, lhs.lastLoginTime);
            }
        });

        return savedUserList;
    }

    private static void addOrUpdateUserEntry(List<UserEntry> userList, UserEntry userEntry) {
        StringBuilder builder = new StringBuilder();
        boolean isFound = false;
        for (UserEntry userFromSavedList : userList) {
            if (userFromSavedList.userKey.equals(userEntry.userKey)) {
                userFromSavedList.lastLoginTime = userEntry.lastLoginTime;
                userFromSavedList.imid = userEntry.imid;
                isFound = true;
            }
            builder.append(userFromSavedList.toString()).append("@user_op");
        }
        if (!isFound) {
            userList.add(userEntry);
            builder.append(userEntry.toString());
        }
        PreferenceUtil.addSavedUserList(builder.toString());
    }

    /**
     * Stores exactly the given list in its current order; an empty list stores an empty string.
     */
    public static void saveUserList(List<UserEntry> userList) {
        StringBuilder builder = new StringBuilder();
        for (UserEntry entry : userList) {
            builder.append(entry.toString());
        }
        PreferenceUtil.addSavedUserList(builder.toString());
    }

    /**
     * Only the two login-page keys are remembered, with the key itself stored as content; any
     * other value returns without saving. Both branches build the same entry.
     */
    public static void rememberUser(List<UserEntry> userList, UserAccount record) {
        String i18nKey = PreferenceUtil.getI18nVersionParams();
        switch (i18nKey) {
            case "HiAccountLoginFragment_email": {
                UserEntry userEntry = new UserEntry(record.inputAccount, String.valueOf(record.imid), i18nKey, System.currentTimeMillis());
                addOrUpdateUserEntry(userList, userEntry);
                break;
            }
            case "HiAccountLoginFragment_phone": {
                UserEntry userEntry = new UserEntry(record.inputAccount, String.valueOf(record.imid), i18nKey, System.currentTimeMillis());
                addOrUpdateUserEntry(userList, userEntry);
                break;
            }
            default:
                return;
        }
    }

    /**
     * Forces the builder's value to carry the cached imid before copying, so the database update
     * targets the current user's row whatever imid the builder held.
     */
    public void updateUserInfo(LoginCVBuilder builder) {
        if (nowUser == null) {
            loadNowUser();
        }

        if (nowUser != null) {
            UserAccount user = builder.getValue();
            user.imid = nowUser.imid;
            builder.copyTo(nowUser);
            UsersDbUtil.getInstance().updateUser(builder);
        }
    }

    /**
     * Returns 0 when no user can be loaded.
     */
    public int getAudioMode() {
        int audioMode = 0;
        if (nowUser != null) {
            audioMode = nowUser.mode;
        } else {
            loadNowUser();
            if (nowUser != null) {
                audioMode = nowUser.mode;
            }
        }
        return audioMode;
    }

    public void setAudioMode(int audioMode) {
        // Traced through LogUtil.printStackTrace like setBeepAuth, then stored in memory and in
        // the database.
        LogUtil.printStackTrace("updateAudioMode" + audioMode);
        if (nowUser == null) {
            loadNowUser();
        }

        if (nowUser != null) {
            nowUser.mode = audioMode;
            UsersDbUtil.getInstance().setMode(nowUser.imid, audioMode);
        }
    }
}
