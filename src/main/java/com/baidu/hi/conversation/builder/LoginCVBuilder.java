/*
 * Builds ContentValues for the logged-in user table from a wrapped UserAccount. Each setX method
 * first assigns the field on the entity and then calls the matching putX, so entity and map stay
 * in step; each putX copies the entity's current field into the inherited values map and returns
 * the builder for chaining. Several putX methods are private, so those columns can only be written
 * through a setter that also changes the entity. copyTo replays the written keys onto another
 * account, and toCleanValues drops two columns from the map before it is handed back.
 */
package com.baidu.hi.conversation.builder;

import android.content.ContentValues;

import com.baidu.hi.entity.UserAccount;

import java.util.Set;

/**
 * 登录用户的表ContentValues构造类
 */
public class LoginCVBuilder extends BaseBuilder<UserAccount> {

    /**
     * Every setter changes this account and every put reads from it.
     */
    public LoginCVBuilder(UserAccount userAccount) {
        super(userAccount);
    }

    /**
     * The entity's sex field feeds the gender column. For example, setGender(1) sets value.sex to
     * 1 and puts gender=1.
     */
    public LoginCVBuilder setGender(int sex) {
        value.sex = sex;
        return putGender();
    }

    public LoginCVBuilder putGender() {
        values.put("gender", value.sex);
        return this;
    }

    public LoginCVBuilder setPersonalComment(String Comment) {
        value.personalComment = Comment;
        return putPersonalComment();
    }

    public LoginCVBuilder putPersonalComment() {
        values.put("personal_comment", value.personalComment);
        return this;
    }

    public LoginCVBuilder putBirthday() {
        values.put("birthday", value.birthday);
        return this;
    }

    /**
     * The head field feeds the head_md5 column; copyTo maps the key back to head.
     */
    public LoginCVBuilder setHeadMd5(String head) {
        value.head = head;
        return putHeadMd5();
    }

    public LoginCVBuilder putHeadMd5() {
        values.put("head_md5", value.head);
        return this;
    }

    public LoginCVBuilder setNickname(String nickname) {
        value.nickname = nickname;
        return putNickname();
    }

    public LoginCVBuilder putNickname() {
        values.put("nickname", value.nickname);
        return this;
    }

    public LoginCVBuilder setAccount(String account) {
        value.account = account;
        return putAccount();
    }

    public LoginCVBuilder putAccount() {
        values.put("account", value.account);
        return this;
    }

    public LoginCVBuilder setFriendlyLevel(int friendlyLevel) {
        value.friendlyLevel = friendlyLevel;
        return putFriendlyLevel();
    }

    public LoginCVBuilder putFriendlyLevel() {
        values.put("friendly_level", value.friendlyLevel);
        return this;
    }

    public LoginCVBuilder setTmsgPolicy(int tmsgPolicy) {
        value.tmsgPolicy = tmsgPolicy;
        return putTmsgPolicy();
    }

    public LoginCVBuilder putTmsgPolicy() {
        values.put("tmsg_policy", value.tmsgPolicy);
        return this;
    }

    /**
     * putServerTime is private, so server_time enters the map only through this setter.
     */
    public LoginCVBuilder setServerTime(int serverTime) {
        value.serverTime = serverTime;
        return putServerTime();
    }

    private LoginCVBuilder putServerTime() {
        values.put("server_time", value.serverTime);
        return this;
    }

    /**
     * passportCookie is stored under the uuap_cookie column.
     */
    public LoginCVBuilder setUuapCookie(String cookie) {
        value.passportCookie = cookie;
        return putUuapCookie();
    }

    private LoginCVBuilder putUuapCookie() {
        values.put("uuap_cookie", value.passportCookie);
        return this;
    }

    /**
     * Like the setters around it, this is the only way to write its column, since the put is
     * private.
     */
    public LoginCVBuilder setIsLogin(int isLogin) {
        value.isLogin = isLogin;
        return putIsLogin();
    }

    private LoginCVBuilder putIsLogin() {
        values.put("is_login", value.isLogin);
        return this;
    }

    public LoginCVBuilder setLastLoginTime(long lastLoginTime) {
        value.lastLoginTime = lastLoginTime;
        return putLastLoginTime();
    }

    private LoginCVBuilder putLastLoginTime() {
        values.put("last_login_time", value.lastLoginTime);
        return this;
    }


    /**
     * Goes through the entity's setHiuss and getHiuss, so the column holds whatever getHiuss
     * returns after the set.
     */
    public LoginCVBuilder setHiuss(String hiuss) {
        value.setHiuss(hiuss);
        return putHiuss();
    }

    private LoginCVBuilder putHiuss() {
        values.put("hiuss", value.getHiuss());
        return this;
    }

    /**
     * Has no matching setter; it copies whatever the entity already holds, as do the device id,
     * uid and other public puts below.
     */
    public LoginCVBuilder putHiaccountCookie() {
        values.put("hiaccount_cookie", value.getHiAccountCookie());
        return this;
    }

    public LoginCVBuilder putDeviceId() {
        values.put("device_id", value.getDeviceId());
        return this;
    }

    public LoginCVBuilder putDeviceIdType() {
        values.put("device_id_type", value.getDeviceIdType());
        return this;
    }

    public LoginCVBuilder putUid() {
        values.put("uid", value.getUid());
        return this;
    }

    public LoginCVBuilder setAccToken(String accToken) {
        value.setAccToken(accToken);
        return putAccToken();
    }

    private LoginCVBuilder putAccToken() {
        values.put("acc_token", value.getAccToken());
        return this;
    }

    public LoginCVBuilder putRemember() {
        // Stored as 1 when isRememberPassword is true, else 0.
        values.put("remember", value.isRememberPassword ? 1 : 0);
        return this;
    }

    public LoginCVBuilder putInputAccount() {
        values.put("input_account", value.getInputAccount());
        return this;
    }

    public LoginCVBuilder putPassword() {
        values.put("password", value.getPassword());
        return this;
    }

    public LoginCVBuilder putStatus() {
        values.put("status", value.userStatus);
        return this;
    }

    public LoginCVBuilder putUserType() {
        values.put("user_type", value.getUserType());
        return this;
    }

    public LoginCVBuilder putCountryOrRegion() {
        values.put("countryOrRegion", value.getCountryOrRegion());
        return this;
    }

    public LoginCVBuilder putSecurityMsg() {
        values.put("security_msg", value.getSecurityMsg());
        return this;
    }

    /**
     * The imid becomes the _id column.
     */
    public LoginCVBuilder setImid(long imid) {
        this.value.imid = imid;
        return putId();
    }

    private LoginCVBuilder putId() {
        values.put("_id", value.imid);
        return this;
    }


    /**
     * The eapp columns take the entity's corp fields: qtid, corp id, corp status and corp user id.
     */
    public LoginCVBuilder setEappQtid(long eappQtid) {
        this.value.setQtid(eappQtid);
        return putEappQtid();
    }

    private LoginCVBuilder putEappQtid() {
        values.put("eapp_qtid", value.getQtid());
        return this;
    }

    public LoginCVBuilder setEappCorpId(long eappCorpId) {
        this.value.setCorpId(eappCorpId);
        return putEappCorpId();
    }

    private LoginCVBuilder putEappCorpId() {
        values.put("eapp_corp_id", value.getCorpId());
        return this;
    }

    public LoginCVBuilder setBeepAgentId(long beepAgentId) {
        value.setBeepAgentId(beepAgentId);
        return putBeepAgentId();
    }

    private LoginCVBuilder putBeepAgentId() {
        values.put("beep_agent_id", value.getBeepAgentId());
        return this;
    }

    /**
     * Sets the corp-authed flag on the entity, then writes eapp_authed from isCorpEmployee().
     */
    public LoginCVBuilder setEappAuthed(boolean isEappAuthed) {
        this.value.setCorpAuthed(isEappAuthed);
        return putEappAuthed();
    }

    private LoginCVBuilder putEappAuthed() {
        // 1 when isCorpEmployee() returns true, else 0.
        values.put("eapp_authed", value.isCorpEmployee() ? 1 : 0);
        return this;
    }

    public LoginCVBuilder setEappStatus(int eappStatus) {
        this.value.setCorpStatus(eappStatus);
        return putEappStatus();
    }

    private LoginCVBuilder putEappStatus() {
        values.put("eapp_status", value.getCorpStatus());
        return this;
    }

    public LoginCVBuilder setEappUserId(String eappUserId) {
        this.value.setCorpUserId(eappUserId);
        return putEappUserId();
    }

    private LoginCVBuilder putEappUserId() {
        values.put("eapp_user_id", value.getCorpUserId());
        return this;
    }

    /**
     * The refresh flag is kept on the entity through setBeepAuthed and read back by isBeepAuthed.
     */
    public LoginCVBuilder setBeepIsRefresh(boolean isRefresh) {
        this.value.setBeepAuthed(isRefresh);
        return putBeepIsRefresh();
    }

    private LoginCVBuilder putBeepIsRefresh() {
        // 1 when isBeepAuthed() returns true, else 0.
        values.put("beep_isRefresh", value.isBeepAuthed() ? 1 : 0);
        return this;
    }

    /**
     * For each key in values, copies the matching field from the wrapped account to the target,
     * using the same column-to-field mapping as the put methods, such as gender to sex, head_md5
     * to head and _id to imid. Keys with no case are ignored. For example, after
     * setNickname("a").setGender(1), the target gets nickname "a" and sex 1 and nothing else.
     */
    public void copyTo(UserAccount userAccount) {
        Set<String> keyset = values.keySet();
        for (String key : keyset) {
            switch (key) {
                case "account":
                    userAccount.account = value.account;
                    break;
                case "acc_token":
                    userAccount.setAccToken(value.getAccToken());
                    break;
                case "birthday":
                    userAccount.birthday = value.birthday;
                    break;
                case "device_id":
                    userAccount.setDeviceId(value.getDeviceId());
                    break;
                case "device_id_type":
                    userAccount.setDeviceIdType(value.getDeviceIdType());
                    break;
                case "friendly_level":
                    userAccount.friendlyLevel = value.friendlyLevel;
                    break;
                case "gender":
                    userAccount.sex = value.sex;
                    break;
                case "head_md5":
                    userAccount.head = value.head;
                    break;
                case "hiaccount_cookie":
                    userAccount.setHiAccountCookie(value.getHiAccountCookie());
                    break;
                case "hiuss":
                    userAccount.setHiuss(value.getHiuss());
                    break;
                case "status":
                    userAccount.userStatus = value.userStatus;
                    break;
                case "input_account":
                    userAccount.inputAccount = value.inputAccount;
                    break;
                case "is_login":
                    userAccount.isLogin = value.isLogin;
                    break;
                case "last_login_time":
                    userAccount.lastLoginTime = value.lastLoginTime;
                    break;
                case "nickname":
                    userAccount.nickname = value.nickname;
                    break;
                case "password":
                    userAccount.setPassword(value.getPassword());
                    break;
                case "personal_comment":
                    userAccount.personalComment = value.personalComment;
                    break;
                case "remember":
                    userAccount.isRememberPassword = value.isRememberPassword;
                    break;
                case "server_time":
                    userAccount.serverTime = value.serverTime;
                    break;
                case "tmsg_policy":
                    userAccount.tmsgPolicy = value.tmsgPolicy;
                    break;
                case "uid":
                    userAccount.setUid(value.getUid());
                    break;
                case "uuap_cookie":
                    userAccount.passportCookie = value.passportCookie;
                    break;
                case "user_type":
                    userAccount.setUserType(value.getUserType());
                    break;
                case "countryOrRegion":
                    userAccount.setCountryOrRegion(value.getCountryOrRegion());
                    break;
                case "security_msg":
                    userAccount.setSecurityMsg(value.getSecurityMsg());
                    break;
                case "_id":
                    userAccount.imid = value.imid;
                    break;
                case "eapp_qtid":
                    userAccount.setQtid(value.getQtid());
                    break;
                case "eapp_corp_id":
                    userAccount.setCorpId(value.getCorpId());
                    break;
                case "beep_agent_id":
                    userAccount.setBeepAgentId(value.getBeepAgentId());
                    break;
                case "eapp_authed":
                    userAccount.setCorpAuthed(value.isCorpAuthed());
                    break;
                case "eapp_status":
                    userAccount.setCorpStatus(value.getCorpStatus());
                    break;
                case "eapp_user_id":
                    userAccount.setCorpUserId(value.getCorpUserId());
                    break;
                case "beep_isRefresh":
                    userAccount.setBeepAuthed(value.isBeepAuthed());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 剔除设置不需要的参数, 输出cv
     */
    public ContentValues toCleanValues() {
        // The keys are removed from this map in place; nothing is copied first.
        ContentValues cVs = getContentValues();
        // Setters for tmsg_policy and friendly_level still change the entity, but these two
        // columns are absent from the result.
        removeKey(cVs, "tmsg_policy");
        removeKey(cVs, "friendly_level");
        return cVs;
    }

    private void removeKey(ContentValues cv, String key) {
        // A key that was never put is left alone, so either column may be missing without error.
        if (cv.containsKey(key)) {
            cv.remove(key);
        }
    }
}
