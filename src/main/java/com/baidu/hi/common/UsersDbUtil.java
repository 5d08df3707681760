/*
 * Stores and loads login accounts in the "users" table of a shared common database. getInstance
 * keeps one instance in CommonDatabaseHelper.dbUtilsCache, and the private constructor reuses or
 * creates the helper under dbLock, publishing it in the static commonDbHelper that every query and
 * update reads. toContentValues and cursorToUser convert a UserAccount to and from rows using
 * positions in columnNames, running both passwords through PasswordCrypto. Lookups go through
 * queryUsers and take one row, usually the newest by last_login_time; partial writes go through
 * updateById keyed on _id. Failures are logged and come back as -1, false or null instead of
 * exceptions.
 */
package com.baidu.hi.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.conversation.builder.LoginCVBuilder;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.entity.json.MedalsDataEntity;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.security.PasswordCrypto;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsersDbUtil {
    /**
     * A per-instance flag that starts true, so the compareAndSet in the constructor succeeds once
     * for every object built.
     */
    private AtomicBoolean firstInit = new AtomicBoolean(true);

    /**
     * Set by the constructor from the helper cache, so every instance sees the same helper under
     * the "common" key.
     */
    public static CommonDatabaseHelper commonDbHelper;

    /**
     * 全部列名
     */
    private static final String[] columnNames = new String[]{"_id", "account", "password",
        "remember", "hide", "nickname", "name", "personal_comment", "gender", "status",
            "birthday", "head_md5", "email", "phone", "last_login_time", "is_login", "server_time",
            "is_baiduer", "md5_seed", "uuap_cookie", "mode", "uuap_token", "md5_device",
            "input_account", "eapp_qtid", "eapp_corp_id", "eapp_authed", "eapp_status",
            "eapp_user_id", "hi_bduss_cookie", "employee_entity", "corp_email", "corp_email_password",
            "countryOrRegion", "hiaccount_cookie", "user_type", "device_id", "device_id_type", "uid",
            "acc_token", "security_msg", "hiuss", "beep_agent_id", "beep_tgt", "beep_isRefresh",
            "employee_medals"};

    /**
     * Private, so construction only happens through getInstance, which caches the result.
     */
    private UsersDbUtil() {
        LogUtil.i("UsersDBUtil", "UsersDBUtil:UsersDBUtil()");
        // Logs a stack trace at construction to show which caller first created this DAO.
        if (firstInit.compareAndSet(true, false)) {
            LogUtil.printStackTrace("UsersDBUtil");
        }

        // Lookup and creation happen under the shared dbLock, so two constructors running at once
        // cannot each create a helper and store different ones under "common".
        synchronized (CommonDatabaseHelper.dbLock) {
            commonDbHelper = (CommonDatabaseHelper)CommonDatabaseHelper.helperCache.get("common");
            if (commonDbHelper == null) {
                LogUtil.i("UsersDBUtil", "UsersDBUtil:CommonSQLHelper");
                commonDbHelper = new CommonDatabaseHelper();
                CommonDatabaseHelper.helperCache.put("common", commonDbHelper);
            }
        }

    }

    /**
     * Checks the cache without locking, then again inside the class lock, so a thread that lost
     * the race gets the instance the first thread stored instead of creating a second one.
     */
    public static UsersDbUtil getInstance() {
        UsersDbUtil instance = (UsersDbUtil)CommonDatabaseHelper.dbUtilsCache.get("UsersDBUtil");
        if (instance == null) {
            synchronized (UsersDbUtil.class) {
                instance = (UsersDbUtil)CommonDatabaseHelper.dbUtilsCache.get("UsersDBUtil");
                if (instance == null) {
                    instance = new UsersDbUtil();
                    CommonDatabaseHelper.dbUtilsCache.put("UsersDBUtil", instance);
                }
            }
        }
        return instance;
    }

    /**
     * 预先获取数据库连接
     */
    public void warmUpDatabase() {
        // Makes the helper obtain its database now instead of inside the first query or update.
        commonDbHelper.getDatabase();
    }

    /**
     * Each put uses a fixed index into columnNames, so the indexes here must follow the order of
     * that array. Index 29 gets no put, so an insert leaves that column without a value.
     */
    private ContentValues toContentValues(UserAccount account) {
        ContentValues cv = new ContentValues();

        cv.put(columnNames[0], account.imid);
        cv.put(columnNames[1], account.account);
        // A null or empty password is written as "" instead of being encrypted; cursorToUser
        // treats "" as no password and restores "".
        if (!TextUtils.isEmpty(account.getPassword())) {
            cv.put(columnNames[2], PasswordCrypto.encryptPwd(account.getPassword()));
        } else {
            cv.put(columnNames[2], "");
        }
        cv.put(columnNames[3], account.isRememberPassword ? 1 : 0);
        // hide, name, email, phone, is_baiduer and uuap_token are written as fixed 0 or "", and
        // cursorToUser never reads them back.
        cv.put(columnNames[4], 0);
        cv.put(columnNames[5], account.nickname);
        cv.put(columnNames[6], "");
        cv.put(columnNames[7], account.personalComment);
        cv.put(columnNames[8], account.sex);
        cv.put(columnNames[9], account.userStatus);
        cv.put(columnNames[10], account.birthday);
        cv.put(columnNames[11], account.head);
        cv.put(columnNames[12], "");
        cv.put(columnNames[13], "");
        cv.put(columnNames[14], account.lastLoginTime);
        cv.put(columnNames[15], account.isLogin);
        cv.put(columnNames[16], account.serverTime);
        cv.put(columnNames[17], 0);
        cv.put(columnNames[18], account.md5Seed);
        cv.put(columnNames[19], account.passportCookie);
        cv.put(columnNames[20], account.mode);
        cv.put(columnNames[21], "");
        cv.put(columnNames[22], account.md5Device);
        cv.put(columnNames[23], account.getInputAccount());
        cv.put(columnNames[24], account.getQtid());
        cv.put(columnNames[25], account.getCorpId());
        cv.put(columnNames[26], account.isCorpEmployee() ? 1 : 0);
        cv.put(columnNames[27], account.getCorpStatus());
        cv.put(columnNames[28], account.getCorpUserId());
        // Employee info is saved as a JSON string, or "" when absent, which cursorToUser skips
        // rather than parses.
        cv.put(columnNames[30], (account.getEmployeeInfo() != null)?JSON.toJSONString(account.getEmployeeInfo()):"");
        cv.put(columnNames[31], !TextUtils.isEmpty(account.getCorpEmail()) ? account.getCorpEmail() : "");
        if (!TextUtils.isEmpty(account.getCorpEmailPwd())) {
            cv.put(columnNames[32], PasswordCrypto.encryptPwd(account.getCorpEmailPwd()));
        } else {
            cv.put(columnNames[32], "");
        }
        cv.put(columnNames[33], account.getCountryOrRegion());
        cv.put(columnNames[34], account.getHiAccountCookie());
        cv.put(columnNames[35], account.getUserType());
        cv.put(columnNames[36], account.getDeviceId());
        cv.put(columnNames[37], account.getDeviceIdType());
        cv.put(columnNames[38], account.getUid());
        cv.put(columnNames[39], account.getAccToken());
        cv.put(columnNames[40], account.getSecurityMsg());
        cv.put(columnNames[41], account.getHiuss());
        cv.put(columnNames[42], account.getBeepAgentId());
        cv.put(columnNames[43], account.getBeepTgt());
        // This Boolean from isBeepAuthed goes into beep_isRefresh, the same column that
        // setBeepRefresh and updateAuthState write, and that cursorToUser reads back into
        // setBeepAuthed.
        cv.put(columnNames[44], account.isBeepAuthed());
        cv.put(columnNames[45], account.getEmployeeMedals());
        return cv;
    }

    /**
     * Reads columns by name through BaseDao, so the cursor must contain every column it asks for;
     * every caller passes the full columnNames projection.
     */
    private UserAccount cursorToUser(Cursor cursor) {
        UserAccount account = new UserAccount();
        account.imid = BaseDao.getLong(cursor, columnNames[0]);
        account.account = BaseDao.getString(cursor, columnNames[1]);
        String pwd = BaseDao.getString(cursor, columnNames[2]);
        // A null or empty stored value becomes "" without calling decryptPwd.
        if (pwd != null && pwd.length() > 0) {
            account.setPassword(PasswordCrypto.decryptPwd(pwd));
        } else {
            account.setPassword("");
        }
        account.isRememberPassword = BaseDao.getInt(cursor, columnNames[3]) == 1;
        account.nickname = BaseDao.getString(cursor, columnNames[5]);
        account.personalComment = BaseDao.getString(cursor, columnNames[7]);
        account.sex = BaseDao.getInt(cursor, columnNames[8]);
        account.userStatus = BaseDao.getInt(cursor, columnNames[9]);
        account.birthday = BaseDao.getString(cursor, columnNames[10]);
        account.head = BaseDao.getString(cursor, columnNames[11]);
        account.lastLoginTime = BaseDao.getLong(cursor, columnNames[14]);
        account.isLogin = BaseDao.getInt(cursor, columnNames[15]);
        account.serverTime = BaseDao.getInt(cursor, columnNames[16]);
        account.md5Seed = BaseDao.getString(cursor, columnNames[18]);
        account.passportCookie = BaseDao.getString(cursor, columnNames[19]);
        // Runs after passportCookie is assigned, so it works on the value just read from the row.
        account.parsePassportCookie();
        account.mode = BaseDao.getInt(cursor, columnNames[20]);
        account.md5Device = BaseDao.getString(cursor, columnNames[22]);
        account.setInputAccount(BaseDao.getString(cursor, columnNames[23]));
        account.setQtid(BaseDao.getLong(cursor, columnNames[24]));
        account.setCorpId(BaseDao.getLong(cursor, columnNames[25]));
        account.setCorpAuthed(BaseDao.getInt(cursor, columnNames[26]) == 1);
        account.setCorpStatus(BaseDao.getInt(cursor, columnNames[27]));
        account.setCorpUserId(BaseDao.getString(cursor, columnNames[28]));

        // Bad JSON leaves the employee info null instead of failing the whole row; an empty column
        // skips parsing and leaves the field at the UserAccount default.
        String employeeInfo = BaseDao.getString(cursor, columnNames[30]);
        if (!TextUtils.isEmpty(employeeInfo)) {
            try {
                account.setEmployeeInfo(JSON.parseObject(employeeInfo, EmployeeEntity.class));
            } catch (JSONException e) {
                account.setEmployeeInfo(null);
            }
        }
        account.setCorpEmail(BaseDao.getString(cursor, columnNames[31]));
        // The corporate email password follows the same rule as the login password: "" stays "",
        // anything else is decrypted.
        pwd = BaseDao.getString(cursor, columnNames[32]);
        if (pwd != null && pwd.length() > 0) {
            account.setCorpEmailPwd(PasswordCrypto.decryptPwd(pwd));
        } else {
            account.setCorpEmailPwd("");
        }
        account.setCountryOrRegion(BaseDao.getString(cursor, columnNames[33]));
        account.setHiAccountCookie(BaseDao.getString(cursor, columnNames[34]));
        // Runs after setHiAccountCookie, so it works on the value just read from the row.
        account.parseHiCookie();
        account.setUserType(BaseDao.getInt(cursor, columnNames[35]));
        account.setDeviceId(BaseDao.getString(cursor, columnNames[36]));
        account.setDeviceIdType(BaseDao.getString(cursor, columnNames[37]));
        account.setUid(BaseDao.getString(cursor, columnNames[38]));
        account.setAccToken(BaseDao.getString(cursor, columnNames[39]));
        account.setSecurityMsg(BaseDao.getString(cursor, columnNames[40]));
        account.setHiuss(BaseDao.getString(cursor, columnNames[41]));
        account.setBeepAgentId(BaseDao.getLong(cursor, columnNames[42]));
        account.setBeepTgt(BaseDao.getString(cursor, columnNames[43]));
        account.setBeepAuthed(BaseDao.getBoolean(cursor, columnNames[44]));
        account.setEmployeeMedals(BaseDao.getString(cursor, columnNames[45]));
        return account;
    }

    /**
     * Returns the new row id, or -1 if the insert throws; the exception is only logged.
     */
    public long insertUser(UserAccount account) {
        LogUtil.d("UsersDBUtil", "[insert]:" + account.toString());
        long id = -1;
        try {
            id = commonDbHelper.getDatabase().insert("users", null,
                    toContentValues(account));
            LogUtil.d("UsersDBUtil", "[insert]:" + id);
        } catch (Exception e) {
            LogUtil.e("UsersDBUtil", "insert-insert");
        }
        return id;
    }

    /**
     * 根据构建器中的值更新用户信息
     */
    public boolean updateUser(LoginCVBuilder builder) {
        // Needs a positive imid to find the row. If toCleanValues gives nothing to write, it
        // returns false without touching the database.
        if (builder.getValue().imid > 0) {
            final ContentValues values = builder.toCleanValues();
            if (values.size() > 0) {
                return updateById(values, builder.getValue().imid);
            }
        }
        return false;
    }

    /**
     * 根据imid更新用户信息
     */
    private boolean updateById(ContentValues value, long imid) {
        LogUtil.d("UsersDBUtil", "[update]:" + value.toString());
        boolean update = false;
        long time = System.currentTimeMillis();
        try {
            // The WHERE clause is built from a long, so no selection args are needed; imid 12345
            // gives " _id=12345". update returns the number of changed rows, so false means no row
            // had that id or the call threw.
            int result = commonDbHelper.getDatabase().update("users", value,
                    " " + columnNames[0]
                            + "=" + imid, null);
            if (result > 0) {
                update = true;
            }
        } catch (Exception | Error e) {
            LogUtil.e("UsersDBUtil", "[update]:" + e.getMessage());
        }
        LogUtil.d("UsersDBUtil", "[update]:" + update + " cost:" + (System.currentTimeMillis() - time));
        return update;
    }

    /**
     * Accepts the null cursor that queryUsers returns after a failed query.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    /**
     * Returns null when the query throws, so every caller checks for null before moving the
     * cursor. The elapsed time is logged either way.
     */
    private Cursor queryUsers(String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = null;
        long time = System.currentTimeMillis();
        try {
            cursor = commonDbHelper.getDatabase().query("users", columns,
                    selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            LogUtil.e("UsersDBUtil", "find-query");
        }
        LogUtil.d("UsersDBUtil", "[find]:"
                + selection
                + " "
                + (selectionArgs != null ? Arrays.toString(selectionArgs) : "")
                + " cost:" + (System.currentTimeMillis() - time));
        return cursor;
    }

    public UserAccount getNowLoginUser() {
        LogUtil.d("UsersDBUtil", "[getNowLoginUser]");
        UserAccount account = null;
        // Only rows with is_login=1 are considered; if several match, the one with the largest
        // last_login_time wins because of the descending order and limit 1.
        Cursor cursor = queryUsers(columnNames, columnNames[15] + "=1", null, null, null,
                columnNames[14] + " desc", "1");
        if (cursor != null && cursor.moveToFirst()) {
            account = cursorToUser(cursor);
        }
        closeCursor(cursor);
        if (account == null) {
            LogUtil.e("UsersDBUtil", "getNowLoginUser:null");
        } else {
            LogUtil.d("UsersDBUtil", "getNowLoginUser:" + account);
        }
        return account;
    }

    public UserAccount getUserByAccount(String account, int type) {
        LogUtil.d("UsersDBUtil", "[getUserByAccount]" + account + " " + type);
        UserAccount user = null;
        // The argument must equal account, email or input_account exactly. If several rows match,
        // the one with the most recent login time is returned.
        Cursor cursor = queryUsers(columnNames, "(account=? or email=? or input_account" +
            "=?) and user_type=?", new String[]{account, account, account,
                    String.valueOf(type)}, null, null, columnNames[14] + " desc", "1");

        // moveToFirst is false on an empty result, so an unmatched account leaves user null.
        if (cursor != null && cursor.moveToFirst()) {
            user = cursorToUser(cursor);
        }
        closeCursor(cursor);
        if (user == null) {
            LogUtil.e("UsersDBUtil", "getUserByAccount:null"
                    + account);
        } else {
            LogUtil.d("UsersDBUtil", "getUserByAccount:" + user);
        }
        return user;
    }

    public UserAccount getUserByUid(String uid) {
        LogUtil.d("UsersDBUtil", "[getUserByUid]" + uid);
        UserAccount account = null;
        // There is no ORDER BY, so if several rows share a uid, which one comes back is not
        // defined by this query.
        Cursor cursor = queryUsers(columnNames, columnNames[38] + "=?", new String[]{uid}, null,
                null, null, "1");
        if (cursor != null && cursor.moveToFirst()) {
            account = cursorToUser(cursor);
        }
        closeCursor(cursor);
        if (account == null) {
            LogUtil.e("UsersDBUtil", "getUserByUid:null" + uid);
        } else {
            LogUtil.d("UsersDBUtil", "getUserByUid:" + account);
        }
        return account;
    }

    public UserAccount getUserByImid(String imid) {
        LogUtil.d("UsersDBUtil", "[getUserByImid]" + imid);
        UserAccount account = null;
        // The imid is bound as a string argument against the _id column instead of being
        // concatenated.
        Cursor cursor = queryUsers(columnNames, columnNames[0] + "=?", new String[]{imid}, null,
                null, null, "1");
        if (cursor != null && cursor.moveToFirst()) {
            account = cursorToUser(cursor);
        }
        closeCursor(cursor);
        if (account == null) {
            LogUtil.e("UsersDBUtil", "getUserByImid:null" + imid);
        } else {
            LogUtil.d("UsersDBUtil", "getUserByImid:" + account);
        }
        return account;
    }

    /**
     * The imids (_id) of every stored user, most recently logged in first.
     */
    public List<String> getImidList() {
        // With no matches the list comes back empty rather than null.
        List<String> imids = new ArrayList<>();
        Cursor cursor = queryUsers(new String[]{columnNames[0]}, null, null, null, null,
                columnNames[14] + " desc", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Index 0 is the only projected column, _id, read as text.
                imids.add(cursor.getString(0));
            }
        }
        closeCursor(cursor);
        return imids;
    }

    /**
     * 只保留最近登录的5个用户，删除其余用户
     */
    public boolean removeOldUsers() {
        LogUtil.d("UsersDBUtil", "[removeFirstUser]");
        boolean success = false;
        try {
            // Keeps rows whose last_login_time is among the five largest values and deletes the
            // rest. For times 9,8,7,7,6,5 the subquery yields 9,8,7,7,6, so only the row with 5 is
            // deleted; a row that shares a time with one of those five also survives, so more than
            // five rows can remain.
            String sql = "DELETE FROM users WHERE last_login_time NOT IN (SELECT last_login_time FROM USERS "
                    + "ORDER BY last_login_time DESC LIMIT 5)";
            // Any SQL error is logged and reported as false; with five or fewer rows the statement
            // runs but deletes nothing.
            commonDbHelper.getDatabase().execSQL(sql);
            success = true;
        } catch (Exception e) {
            LogUtil.e("UsersDBUtil", "", e);
        }
        return success;
    }

    public UserAccount getLastUser() {
        LogUtil.d("UsersDBUtil", "[getLastUser]");
        UserAccount account = null;
        // No filter, so the newest login of any user type is returned.
        Cursor cursor = queryUsers(columnNames, null, null, null, null,
                columnNames[14] + " desc", "1");
        if (cursor != null && cursor.moveToFirst()) {
            account = cursorToUser(cursor);
        }
        closeCursor(cursor);
        if (account == null) {
            LogUtil.e("UsersDBUtil", "getLastUser:null");
        } else {
            LogUtil.d("UsersDBUtil", "getLastUser:" + account);
        }
        return account;
    }

    public UserAccount getLastUserByType(int type) {
        LogUtil.d("UsersDBUtil", "[getLastUser]" + type);
        UserAccount account = null;
        // The type is bound as text and compared with user_type; the newest matching login is
        // returned.
        Cursor cursor = queryUsers(columnNames, columnNames[35] + "=?",
                new String[]{Integer.toString(type)}, null, null, columnNames[14] + " desc", "1");
        if (cursor != null && cursor.moveToFirst()) {
            account = cursorToUser(cursor);
        }
        closeCursor(cursor);
        if (account == null) {
            LogUtil.e("UsersDBUtil", "getLastUser:null" + type);
        } else {
            LogUtil.d("UsersDBUtil", "getLastUser:" + account);
        }
        return account;
    }

    /**
     * Like the other single-field setters, this ignores the result of updateById, so an unknown
     * imid does nothing and reports nothing.
     */
    public void setLoginState(long imid, int isLogin) {
        final ContentValues values = new ContentValues();
        values.put(columnNames[15], isLogin);
        updateById(values, imid);
    }

    public void setPassword(long imid, String new_packwd) {
        final ContentValues values = new ContentValues();
        // The value is always passed through encryptPwd, which keeps it readable by the decrypt
        // step in cursorToUser.
        values.put(columnNames[2], PasswordCrypto.encryptPwd(new_packwd));
        updateById(values, imid);
    }

    public void setStatus(long imid, int status) {
        final ContentValues values = new ContentValues();
        values.put(columnNames[9], status);
        updateById(values, imid);
    }

    public void setMd5Device(long imid, String md5Device) {
        final ContentValues values = new ContentValues();
        values.put(columnNames[22], md5Device);
        updateById(values, imid);
    }

    /**
     * Writes both authorization flags as 1 or 0 together with the corporate status and user id in
     * one update.
     */
    public void updateAuthState(final long imid, boolean isAuthed, int corpStatus, String corpUserId,
        boolean beepAuthed) {
        final ContentValues values = new ContentValues();
        values.put(columnNames[26], isAuthed ? 1 : 0);
        values.put(columnNames[27], corpStatus);
        values.put(columnNames[28], corpUserId);
        values.put(columnNames[44], beepAuthed ? 1 : 0);
        updateById(values, imid);
    }

    public void setEmployeeEntity(EmployeeEntity entity) {
        final ContentValues values = new ContentValues();
        values.put(columnNames[30], JSON.toJSONString(entity));
        // The row key comes from entity.getUid(), which must match the user's _id for the update
        // to hit a row.
        updateById(values, entity.getUid());
    }

    public void setEmployeeMedals(MedalsDataEntity entity) {
        String employeeMedals = "";
        // A null medal list is stored as "".
        if (entity.getMedalsEntityList() != null) {
            employeeMedals = JSON.toJSONString(entity.getMedalsEntityList());
        }
        final ContentValues values = new ContentValues();
        values.put(columnNames[45], employeeMedals);
        // Like setEmployeeEntity, the row is chosen by the entity's uid.
        updateById(values, entity.getUid());
    }

    public void setCorpEmail(final long imid, String corpEmail, String corpEmailPwd) {
        final ContentValues values = new ContentValues();
        // Empty inputs are stored as ""; a non-empty password is encrypted the same way as in
        // toContentValues.
        values.put(columnNames[31], TextUtils.isEmpty(corpEmail)? "" : corpEmail);
        values.put(columnNames[32], TextUtils.isEmpty(corpEmailPwd)? "" : PasswordCrypto.encryptPwd(corpEmailPwd));
        updateById(values, imid);
    }

    public void setBeepTgt(final long imid, String beepTgt) {
        final ContentValues values = new ContentValues();
        values.put(columnNames[43], beepTgt);
        updateById(values, imid);
    }

    public void setBeepRefresh(final long imid, boolean isRefresh) {
        final ContentValues values = new ContentValues();
        // Stored as a Boolean in beep_isRefresh, which cursorToUser reads back with
        // BaseDao.getBoolean.
        values.put(columnNames[44], isRefresh);
        updateById(values, imid);
    }

    public void setMode(final long imid, final int mode) {
        final ContentValues values = new ContentValues();
        values.put(columnNames[20], mode);
        // Only the mode column changes; the result of updateById is ignored.
        updateById(values, imid);

    }

}
