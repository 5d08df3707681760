/*
 * Holds one signed-in or signing-in user: login inputs, profile data, passport and Hi cookies,
 * device data, and corporate and employee status. userType acts as a switch: when it is 4,
 * getToken, getCookieString and getAccountName use the Hi-side values, otherwise the passport
 * bduss and cookie. Each cookie is kept both as a string and as its parts. The build methods write
 * the string from the parts and the parse methods read the parts back out of the string, so
 * whichever side changed last must be converted before the other is read. A static helper reads
 * the package version and caches it in appVersion.
 */
package com.baidu.hi.entity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.QueryParser;
import com.baidu.hi.utils.StringUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * 用户账号信息.
 *
 */
public class UserAccount {

    public UserAccount() {
    }

    /**
     * Creates a shell carrying only the imid; every other field keeps its declared default.
     */
    public UserAccount(long imid) {
        this.imid = imid;
    }

    /**
     * passportCookie stays empty until buildPassportCookie turns these tokens into it.
     */
    public UserAccount(String account, String bduss, String stoken) {
        this.account = account;
        this.bduss = bduss;
        this.stoken = stoken;
    }

    /**
     * When isClickRebackLogin is true the id goes to inputAccount and account stays null;
     * otherwise it fills account. getLoginName and getAccountName later choose between these two
     * fields.
     */
    public UserAccount(String id, String pwd, boolean isClickRebackLogin) {
        if (isClickRebackLogin) {
            inputAccount = id;
        } else {
            account = id;
        }
        password = pwd;
    }

    /**
     * Fixed login parameters; within this class they are read only by toString.
     */
    private final int priority = 20;
    private final int clientType = 4;
    private final String platform = "android";
    private final String redirectTimes = "0";

    /**
     * 账号
     */
    public String account;

    /**
     * 手动输入的登陆账号
     */
    public String inputAccount;

    /**
     * 密码
     */
    private String password;

    /**
     * 用户状态
     */
    public int userStatus = 1;

    public String newUsername;
    public boolean isRememberPassword;

    /**
     * 验证码
     */
    public String vCode;

    /**
     * im id
     */
    public long imid;
    /**
     * 昵称
     */
    public String nickname;

    /**
     * 心情
     */
    public String personalComment;
    /**
     * 性别
     */
    public int sex;
    /**
     * 生日
     */
    public String birthday;

    public String head;
    /**
     * 0 marks a user with no recorded last login.
     */
    public long lastLoginTime = 0;
    public int isLogin;
    public int serverTime;
    public String md5Seed;
    /**
     * passport cookie 串
     */
    public String passportCookie = "";
    /**
     * Passport tokens. buildPassportCookie replaces null ones with empty strings, and
     * parsePassportCookie sets them back to null when a key is absent.
     */
    private String bduss;
    private String stoken;
    private String ptoken;

    /**
     * Hi-side cookie string, starting empty; buildHiCookie writes it from hiuss, and
     * getCookieString returns it when userType is 4.
     */
    private String hiAccountCookie = "";
    private String uid;
    private String hiToken;
    private String accToken;
    private String hiuss;
    private String securityMsg;

    /**
     * Account kind; the value 4 selects the Hi-side token, cookie and account name throughout this
     * class.
     */
    private int userType;

    private String deviceId;
    private String deviceIdType;
    public String md5Device;
    public int friendlyLevel;

    /**
     * Starts at 1 rather than 0, so an account never given a qtid still reports 1.
     */
    private long qtid = 1;
    private long corpId;
    /**
     * corpAuthed alone does not make a corporate employee; isCorpEmployee also requires
     * beepAuthed.
     */
    private boolean corpAuthed = false;
    private int corpStatus = 0;
    private String corpUserId;
    private String corpEmail;
    private String corpEmailPwd;

    private String countryOrRegion;
    public int mode = 0;

    /**
     * -1 until assigned from outside this class.
     */
    public int tmsgPolicy = -1;
    private EmployeeEntity employeeInfo;

    private String beepTgt = "";
    private long beepAgentId;
    private boolean beepAuthed;
    private String employeeMedals;

    public EmployeeEntity getEmployeeInfo() {
        return employeeInfo;
    }

    public void setEmployeeInfo(EmployeeEntity employeeInfo) {
        this.employeeInfo = employeeInfo;
    }

    public String getBeepTgt() {
        return beepTgt;
    }

    public void setBeepTgt(String beepTgt) {
        this.beepTgt = beepTgt;
    }

    public long getBeepAgentId() {
        return beepAgentId;
    }

    public void setBeepAgentId(long beepAgentId) {
        this.beepAgentId = beepAgentId;
    }

    /**
     * Cache for getPackageVersion: the fallback when reading package info throws, and overwritten
     * on every successful read.
     */
    private static String appVersion = "6.0.5.0";

    /**
     * 从AndroidManifest.xml中获取包版本号
     */
    public static String getPackageVersion() {
        String ret = "";
        try {
            PackageManager manager = HiApplication.context.getPackageManager();
            PackageInfo info = manager
                    .getPackageInfo(HiApplication.context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            String version = info.versionName.replace('.', ',');
            int index = version.lastIndexOf(',');
            // Only a last comma past index 4 is accepted; otherwise ret stays empty, and that
            // empty string is what gets cached and returned.
            if (index > 4) {
                ret = version.substring(0, index) + ",0";
            }
            appVersion = ret;
        } catch (Exception e) {
            e.printStackTrace();
            ret = appVersion;
        }
        return ret;
    }

    /**
     * 获取用户年龄
     *
     * @return 年龄（字符串形式）
     */
    public String getAge() {
        // A null or blank birthday returns null instead of an age.
        if (birthday != null && birthday.trim().length() != 0) {
            long currTime = ServerTimeLogic.getInstance().getServerTime();
            // Date.getYear counts years from 1900, which is why 1900 is added back before the
            // subtraction.
            int time = new Date(currTime).getYear();
            // Only the part before the first '-' is used, read as the birth year. A string made
            // only of dashes splits into an empty array and returns null, a zero year also returns
            // null, and a non-numeric part makes Integer.valueOf throw NumberFormatException to
            // the caller.
            String[] strings = this.birthday.split("-");
            if (strings.length != 0) {
                int birthday = Integer.valueOf(strings[0]);
                if (birthday != 0) {
                    time = time + 1900;
                    // The age is a difference of calendar years only, so it does not drop by one
                    // before this year's birthday has passed.
                    return time - birthday + "";
                }
            }
        }
        return null;
    }

    /**
     * 获取用户性别
     *
     * @return 性别（字符串形式）
     */
    public String getSexText() {
        String sexText = "";
        // Codes other than 1 and 2, including the default 0, give an empty string.
        switch (sex) {
            case 1:
                sexText = HiApplication.context.getResources().getString(R.string.personal_data_man);
                break;
            case 2:
                sexText = HiApplication.context.getResources().getString(R.string.personal_data_woman);
                break;
        }
        return sexText;
    }

    public String getDisplayName() {
        String name = "";
        // The employee name is used only when a corpId is set, both corp and beep authorization
        // are on and employee info is present. An empty employee name falls through to nickname,
        // then account, then the empty string.
        if (getCorpId() > 0 && isCorpEmployee() && getEmployeeInfo() != null) {
            name = getEmployeeInfo().getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }

        if (!TextUtils.isEmpty(nickname)) {
            name = nickname;
        } else if (!TextUtils.isEmpty(account)) {
            name = account;
        } else {
            name = "";
        }
        return name;
    }
    
    public String getAccountName() {
        // userType 4 always shows account; other types prefer the typed inputAccount when it is
        // not blank.
        return userType == 4 ? account
               : StringUtil.isNotBlank(inputAccount) ? inputAccount : account;
    }
    
    public String getLoginName() {
        // Opposite preference to getAccountName: account first, and inputAccount only when account
        // is blank.
        return StringUtil.isNotBlank(account) ? account : inputAccount;
    }

    @Override
    public String toString() {
        return "User{"
                       + "priority=" + priority
                       + ", client_type=" + clientType
                       + ", platform='" + platform + '\''
                       + ", redirectTimes='" + redirectTimes + '\''
                       + ", account='" + account + '\''
                       + ", input_account='" + inputAccount + '\''
                       + ", password='" + password + '\''
                       + ", userStatus=" + userStatus
                       + ", newUsername='" + newUsername + '\''
                       + ", isRememberPassword=" + isRememberPassword
                       + ", vCode='" + vCode + '\''
                       + ", imid=" + imid
                       + ", nickname='" + nickname + '\''
                       + ", personalComment='" + personalComment + '\''
                       + ", sex=" + sex
                       + ", birthday='" + birthday + '\''
                       + ", head='" + head + '\''
                       + ", lastLoginTime=" + lastLoginTime
                       + ", isLogin=" + isLogin
                       + ", serverTime=" + serverTime
                       + ", md5Seed='" + md5Seed + '\''
                       + ", passportCookie='" + passportCookie + '\''
                       + ", bduss='" + bduss + '\''
                       + ", stoken='" + stoken + '\''
                       + ", ptoken='" + ptoken + '\''
                       + ", hiAccountCookie='" + hiAccountCookie + '\''
                       + ", uid='" + uid + '\''
                       + ", hiToken='" + hiToken + '\''
                       + ", accToken='" + accToken + '\''
                       + ", hiuss='" + hiuss + '\''
                       + ", securityMsg='" + securityMsg + '\''
                       + ", userType=" + userType
                       + ", deviceId='" + deviceId + '\''
                       + ", deviceIdType='" + deviceIdType + '\''
                       + ", md5Device='" + md5Device + '\''
                       + ", friendlyLevel=" + friendlyLevel
                       + ", qtid=" + qtid
                       + ", corpId=" + corpId
                       + ", corpAuthed=" + corpAuthed
                       + ", corpStatus=" + corpStatus
                       + ", corpUserId='" + corpUserId + '\''
                       + ", corpEmail='" + corpEmail + '\''
                       + ", corpEmailPwd='" + corpEmailPwd + '\''
                       + ", countryOrRegion='" + countryOrRegion + '\''
                       + ", mode=" + mode
                       + ", tmsgPolicy=" + tmsgPolicy
                       + ", employeeInfo=" + employeeInfo
                       + ", beepTgt='" + beepTgt + '\''
                       + ", beepAgentId=" + beepAgentId
                       + ", beepAuthed=" + beepAuthed
                       + ", employeeMedals='" + employeeMedals +'\''
                       + '}';
    }

    /**
     * 通过bduss和stoken构造 用于登录的
     * cookie串
     */
    public void buildPassportCookie() {
        // Each pair is a quoted key, '=', a quoted value and ';'. For example, bduss a and stoken
        // b with no ptoken give "BDUSS"="a";"STOKEN"="b";"ptoken"="";
        passportCookie = "\"BDUSS\"=" + "\"" + (bduss == null ? "" : bduss) + "\";"
                                 + "\"STOKEN\"=" + "\"" + (stoken == null ? "" : stoken) + "\";"
                                 + "\"ptoken\"=" + "\"" + (ptoken == null ? "" : ptoken) + "\";";
        // After building, null tokens are stored as empty strings so later reads of bduss, stoken
        // and ptoken match what went into the cookie.
        bduss = bduss == null ? "" : bduss;
        stoken = stoken == null ? "" : stoken;
        ptoken = ptoken == null ? "" : ptoken;
    }

    /**
     * 解析cookie串构造bduss和stoken
     */
    public void parsePassportCookie() {
        // Keys are looked up exactly as buildPassportCookie writes them; a key missing from the
        // parsed map leaves the matching token null.
        HashMap<String, String> resultMap = QueryParser.parsePairs(passportCookie);
        bduss = resultMap.get("BDUSS");
        stoken = resultMap.get("STOKEN");
        ptoken = resultMap.get("ptoken");
    }

    /**
     * 生成Hi cookie string
     */
    public void buildHiCookie() {
        // Same quoted format as the passport cookie, with the single HIUSS pair; a null hiuss is
        // written as an empty value but the field itself stays null.
        hiAccountCookie = "\"HIUSS\"=" + "\"" + (hiuss == null ? "" : hiuss) + "\";";
    }

    /**
     * 从cookie 解析 hiuss
     */
    public void parseHiCookie() {
        HashMap<String, String> resultMap = QueryParser.parsePairs(hiAccountCookie);
        // An absent HIUSS key sets hiuss to null.
        hiuss = resultMap.get("HIUSS");
    }

    public String getToken() {
        // Type 4 accounts authenticate with hiuss, all others with bduss; either may be null if
        // the matching cookie was never parsed or set.
        if (getUserType() == 4) {
            return getHiuss();
        } else {
            return bduss;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getQtid() {
        return qtid;
    }

    public void setQtid(long qtid) {
        this.qtid = qtid;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    /**
     * True only when both corpAuthed and beepAuthed are set; getDisplayName and isCorpUser depend
     * on this.
     */
    public boolean isCorpEmployee() {
        return corpAuthed && beepAuthed;
    }

    public boolean isCorpAuthed() {
        return corpAuthed;
    }

    public void setCorpAuthed(boolean corpAuthed) {
        this.corpAuthed = corpAuthed;
    }

    public int getCorpStatus() {
        return corpStatus;
    }

    public void setCorpStatus(int corpStatus) {
        this.corpStatus = corpStatus;
    }

    public String getCorpUserId() {
        return corpUserId;
    }

    public void setCorpUserId(String corpUserId) {
        this.corpUserId = corpUserId;
    }

    public String getCookieString() {
        // Returns the string as last built or set, without rebuilding it from the tokens, so
        // buildPassportCookie or buildHiCookie must run after a token change.
        if (getUserType() == 4) {
            return hiAccountCookie;
        } else {
            return passportCookie;
        }
    }

    public String getPassportCookie() {
        return passportCookie;
    }

    public String getBduss() {
        return bduss;
    }

    public void setBduss(String bduss) {
        this.bduss = bduss;
    }

    public String getStoken() {
        return stoken;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getHiToken() {
        return hiToken;
    }

    public void setHiToken(String hiToken) {
        this.hiToken = hiToken;
    }

    public String getHiuss() {
        return hiuss;
    }

    public void setHiuss(String hiuss) {
        this.hiuss = hiuss;
    }

    public String getAccToken() {
        return accToken;
    }

    public void setAccToken(String accToken) {
        this.accToken = accToken;
    }

    public String getCorpEmail() {
        return corpEmail;
    }

    public void setCorpEmail(String corpEmail) {
        this.corpEmail = corpEmail;
    }

    public String getCorpEmailPwd() {
        return corpEmailPwd;
    }

    public void setCorpEmailPwd(String corpEmailPwd) {
        this.corpEmailPwd = corpEmailPwd;
    }

    public String getCountryOrRegion() {
        return countryOrRegion;
    }

    public void setCountryOrRegion(final String countryOrRegion) {
        this.countryOrRegion = countryOrRegion;
    }

    public String getInputAccount() {
        return inputAccount;
    }

    public void setInputAccount(String inputAccount) {
        this.inputAccount = inputAccount;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setHiAccountCookie(String hiAccountCookie) {
        this.hiAccountCookie = hiAccountCookie;
    }

    public String getHiAccountCookie() {
        return hiAccountCookie;
    }

    public String getDeviceIdType() {
        return deviceIdType;
    }

    public void setDeviceIdType(String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Never returns null: a missing password reads as an empty string.
     */
    public String getPasswordSafe() {
        return password == null ? "" : password;
    }

    public String getSecurityMsg() {
        return securityMsg;
    }

    public void setSecurityMsg(String securityMsg) {
        this.securityMsg = securityMsg;
    }

    public boolean isBeepAuthed() {
        return beepAuthed;
    }

    public void setBeepAuthed(boolean beepAuthed) {
        this.beepAuthed = beepAuthed;
    }

    public String getEmployeeMedals() {
        return employeeMedals;
    }

    public void setEmployeeMedals(final String employeeMedals) {
        this.employeeMedals = employeeMedals;
    }

    /* ---- profile data read with the account ---- */

    private String department;

    private String title;

    private String phone;

    private String extraInfo;

    private String corpName;

    public String signature;

    public String realName;

    public String getAccount() {
        return account;
    }

    /**
     * Alias of getUserType.
     */
    public int getAccountType() {
        return userType;
    }

    /**
     * Checks corpAuthed only, unlike isCorpUser, which also needs beepAuthed.
     */
    public boolean isAuthed() {
        return isCorpAuthed();
    }

    public boolean isCorpUser() {
        return isCorpEmployee();
    }

    /**
     * getEmployee, getEmployeeEntity, getCardInfo and getEmployeeInfo all return the same
     * employeeInfo reference.
     */
    public EmployeeEntity getEmployee() {
        return employeeInfo;
    }

    public EmployeeEntity getEmployeeEntity() {
        return employeeInfo;
    }

    /**
     * getEmail and setEmail share the corpEmail field with getCorpEmail and setCorpEmail.
     */
    public String getEmail() {
        return corpEmail;
    }

    public void setEmail(String email) {
        this.corpEmail = email;
    }

    /**
     * The mail password that goes with getEmail.
     */
    public String getCredential() {
        return corpEmailPwd;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Alias of getPhone; there is no separate mobile field.
     */
    public String getMobile() {
        return phone;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    /** 1 when device binding is switched on for this user. */
    public int deviceBindFlag;

    /** The electronic card: name and card avatar of the employee info. */
    public com.baidu.hi.eapp.entity.EmployeeEntity getCardInfo() {
        return employeeInfo;
    }
}
