package com.baidu.hi.logic;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.android.common.security.AESUtil;
import com.baidu.android.common.security.Base64;
import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.QueryUserCommand;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.CommonDatabaseHelper;
import com.baidu.hi.db.FileLogic;
import com.baidu.hi.db.MsgDao;
import com.baidu.hi.db.MsgDbHelper;
import com.baidu.hi.db.NoteDbHelper;
import com.baidu.hi.db.ToolsDbHelper;
import com.baidu.hi.db.UserDao;
import com.baidu.hi.db.UserDbHelper;
import com.baidu.hi.email.store.StoreManager;
import com.baidu.hi.group.database.GroupAppCacheHelper;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.UuidUtil;
import com.baidu.hi.wallet.WalletManager;
import com.baidu.hi.webapp.database.WebAppDatabase;
import com.baidu.hi.widget.MessageBox;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.SQLException;

/**
 * 加/解密数据库逻辑
 */
public class CipherDbLogic {
    private static final String LOGTAG = "CipherDB::SqliteCipherLogic";
    private volatile static CipherDbLogic instance = null;
    private static String commonDbKey = null;
    private static String userDbKey = null;
    private static boolean kickedOut = false;
    private static int commonNewDbState = 0; // 0--未检测或无new_db 1--有new_db

    public static CipherDbLogic getInstance() {
        if (instance == null) {
            synchronized (CipherDbLogic.class) {
                if (instance == null) {
                    instance = new CipherDbLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 用户是否被T了
     */
    private static boolean isKickedOut() {
        return kickedOut;
    }

    public static void setKickedOut(boolean KO) {
        kickedOut = KO;
    }

    boolean waitingForServerKey = false;

    /**
     * 检测用户数据库密钥完整性：若KeyC存在，则生成密钥并校验数据库；
     * 若KeyC不存在，向服务端发出KeyC请求并开启超时，返回false
     */
    boolean checkUserDbKeyIntegrity(String imid) {
        LogUtil.d(LOGTAG, "checkIsUserDBKeyCIntegrity DBName --- > " + imid);

        // With KeyC stored locally, the key is derived without asking the server.
        if (!TextUtils.isEmpty(PreferenceUtil.getGlobalStringOrDefault("DBKC" + imid, null))) {
            userDbKey = deriveEncryptedKey(imid, null);
            return checkKeyBValidity(HiApplication.context, imid);
        }

        // The flag is set only when the command was sent (result > 0). The timeout starts in
        // either case.
        if (NetManager.getInstance().sendCommand(new QueryUserCommand(true)) > 0) {
            waitingForServerKey = true;
        }

        // 开启超时机制
        startTimeOutTrace();
        return false;
    }

    private Timer timer = null;
    private TimerTask timeOutTask = null;

    private synchronized void startTimeOutTrace() {
        // The timer is created only once per wait. It is cleared when it fires or when
        // stopTimeOutTrace runs; until then later calls do nothing.
        if (timer == null) {
            timer = new Timer();
            timeOutTask = new TimerTask() {
                @Override
                public void run() {
                    LogUtil.e(LOGTAG, "Get key from server has been time out! ");
                    UIEvent.getInstance().send(1);
                    if (waitingForServerKey) {
                        waitingForServerKey = false;
                    }
                    synchronized (CipherDbLogic.this) {
                        if (timeOutTask == this) {
                            stopTimeOutTrace();
                        }
                    }
                }
            };
            // The timeout is 60000 ms, which is 60 s.
            timer.schedule(timeOutTask, 60000);
            LogUtil.d(LOGTAG, "startTimeOutTrace...");
        }
    }

    private synchronized void stopTimeOutTrace() {
        if (null != timer) {
            LogUtil.d(LOGTAG, "stopTimeOutTrace...");
            timer.cancel();
            timer = null;
            timeOutTask = null;
        }
        return;
    }

    /**
     * 在获得KeyB之后，计算KeyD，生成对应的db，并通知获得KeyD
     */
    public void doUserEncryptedProcess(String keyB) {

        String username = AccountUtil.getInstance().getImidString();
        LogUtil.w(LOGTAG, "doUserEncryptedProcess imid: " + username);
        if (TextUtils.isEmpty(keyB)) {
            LogUtil.e(LOGTAG, "doUserEncryptedProcess keyB is null!");

        } else {
            // The KeyB given by the server is used directly, instead of being restored from KeyC.
            userDbKey = deriveEncryptedKey(username, keyB);
            if (checkKeyBValidity(HiApplication.context, username)) {
                // Caches are cleared only after the key has been accepted, so later database opens
                // use the new userDbKey.
                FileLogic.clearAllCache();
                UserDbHelper.clearCache();
                MsgDbHelper.clearCache();
                ToolsDbHelper.clearCache();
                NoteDbHelper.clearCache();
                GroupAppCacheHelper.closeAllHelpers();
                // A kicked-out user gets no login success step. The flag is reset and a UI event
                // is posted instead.
                if (!isKickedOut()) {
                    // 密钥匹配成功才初始化
                    LoginLogic.getInstance().doLoginSuccess(LoginLogic.getInstance().getCurrentLoginInfo());
                } else {
                    LogUtil.d(LOGTAG, "User has been kickout and not need do login success process. ");
                    setKickedOut(false);
                    UIEvent.getInstance().send(4129);
                }
            }
        }

    }

    /**
     * 保存密钥
     */
    public void saveUserEncryptedKey(String keyC) {

        String username = AccountUtil.getInstance().getImidString();
        LogUtil.w(LOGTAG, "saveUserEncryptedKey username: " + username);
        PreferenceUtil.putGlobalString("DBKC" + username, keyC);
        // Receiving KeyC ends the timeout. waitingForServerKey is left as it is.
        stopTimeOutTrace();
    }

    /**
     * 删除数据库文件
     */
    private static boolean deleteDatabaseFile(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        File databaseFile = context.getDatabasePath(fileName);
        if (databaseFile != null && databaseFile.exists()) {
            return databaseFile.delete();
        }
        return false;
    }

    private static boolean databaseFileExists(Context context, String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            File databaseFile = context.getDatabasePath(fileName);
            if (databaseFile != null) {
                return databaseFile.exists();
            }
        }

        return false;
    }

    public static boolean hasCommonNewDb() {
        // A value of 0 means either not yet checked or no file, so a missing file is looked up
        // again on every call. Once it is 1 it stays 1 until dropCommonEncryptedDb resets it.
        if (commonNewDbState == 0) {
            commonNewDbState = databaseFileExists(HiApplication.getInstance().getApplicationContext(), "common_new") ? 1 : 0;
        }

        if (commonNewDbState == 1) {
            return true;
        }

        return false;
    }

    /**
     * Database names are the imid plus a suffix; e.g. "123" gives "123_new".
     */
    public synchronized static String newDbName(String imid) {
        return imid + "_new";
    }

    public synchronized static String msgDbName(String imid) {
        return imid + "_msg";
    }

    public synchronized static String noteDbName(String imid) {
        return imid + "_note";
    }

    public synchronized static String toolsDbName(String imid) {
        return imid + "_tools";
    }

    public synchronized static String groupAppDbName(String imid) {
        return imid + "_groupapp";
    }

    public synchronized static String getUserDbKey() {
        // 联想A820t不做加密
        if (android.os.Build.MODEL.equalsIgnoreCase("Lenovo A820t")) {
            return "";
        }

        // The key is cached after it is first derived. It is cleared to null only in
        // dropUserEncryptedDb.
        if (userDbKey == null) {
            userDbKey = deriveEncryptedKey(AccountUtil.getInstance().getImidString(), null);
        }

        LogUtil.d(LOGTAG, "getUserDBEncryptedKey");

        return userDbKey;
    }

    public synchronized static String getCommonDbKey() {

        // 联想A820t不做加密
        if (android.os.Build.MODEL.equalsIgnoreCase("Lenovo A820t")) {
            return "";
        }

        if (commonDbKey == null) {
            commonDbKey = deriveEncryptedKey("common", null);
        }
        LogUtil.d(LOGTAG, "getCommonDBEncryptedKey");

        return commonDbKey;
    }

    /**
     * 生成数据库密钥
     */
    private static String deriveEncryptedKey(String imid, String KeyB) {
        String dbKey;
        if ("common".equals(imid)) {
            // The common key is only the device part, so it changes whenever DBKI is removed and
            // then rebuilt.
            dbKey = loadOrCreateImeiKeyPart();
            LogUtil.d(LOGTAG, "doEncryptedKey ---> common");
        } else {
            String KeyC;
            String KeyI;
            if (TextUtils.isEmpty(KeyB)) {
                KeyC = PreferenceUtil.getGlobalStringOrDefault("DBKC" + imid, null);
                if (!TextUtils.isEmpty(KeyC)) {
                    // 从KeyC还原KeyB
                    KeyI = convertKeyCToKeyB(KeyC);
                    if (TextUtils.isEmpty(KeyI)) {
                        LogUtil.e(LOGTAG, "运行过程中丢失了keyB");
                    }
                } else {
                    LogUtil.e(LOGTAG, "运行过程中丢失了keyC");
                    KeyI = "";
                }
            } else {
                KeyI = KeyB;
            }

            // 生成最终db的密钥
            dbKey = loadOrCreateImeiKeyPart() + KeyI + imid;
            LogUtil.d(LOGTAG, "doEncryptedKey ---> user");
        }

        return dbKey;
    }

    private static String loadOrCreateImeiKeyPart()
    {
        String imei = "";
        try {
            // DBKI holds the device id, encrypted and then Base64-encoded.
            String encryptedImei = PreferenceUtil.getGlobalStringOrDefault("DBKI", "");
            LogUtil.d(LOGTAG, "Get encrypt IMEI");
            if (TextUtils.isEmpty(encryptedImei)) {
                imei = UuidUtil.getFixedDeviceId(HiApplication.context);
                LogUtil.d(LOGTAG, "Get IMEI from sys");
                encryptedImei = encryptCUIDInfo(imei);
                LogUtil.d(LOGTAG, "encrypt IMEI");
                // The value is stored only when encryption gave a non-empty result. Otherwise the
                // next call reads the device id again.
                if (!TextUtils.isEmpty(encryptedImei)) {
                    PreferenceUtil.putGlobalString("DBKI", encryptedImei);
                }
            } else {
                imei = decryptCUIDInfo(encryptedImei);
                LogUtil.d(LOGTAG, "decrypt IMEI");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(LOGTAG, "Get IMEI failed.");
        }
        return imei;
    }

    /**
     * Returns null for empty input and "" when encryption throws.
     */
    private static String encryptCUIDInfo(String src) {
        if (TextUtils.isEmpty(src)) {
            return null;
        } else {
            try {
                String target = null;

                target = Base64.encode(
                        AESUtil.encrypt("AES_KEY_16_CHARS", "AES_KEY_16_CHARS",
                                src.getBytes()), "utf-8");

                return target;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Returns null for empty input and "" when decryption throws.
     */
    private static String decryptCUIDInfo(String src) {
        if (TextUtils.isEmpty(src)) {
            return null;
        } else {
            try {
                String target = null;
                target = new String(AESUtil.decrypt("AES_KEY_16_CHARS",
                        "AES_KEY_16_CHARS", Base64.decode(src.getBytes())));
                return target;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    // 通过NetManager将KeyC还原为KeyB
    private static String convertKeyCToKeyB(String KeyC) {
        byte[] encryptData = null;

        Charset encodingCharSet = Charset.forName("UTF-8");
        CharsetEncoder charSetEncoder = encodingCharSet.newEncoder();
        // If KeyC cannot be encoded as UTF-8, null is returned and no decoding is attempted.
        if (charSetEncoder.canEncode(KeyC)) {
            CharBuffer charBuffer = CharBuffer.wrap(KeyC);
            ByteBuffer byteBuffer = encodingCharSet.encode(charBuffer);
            byte[] inputData = new byte[byteBuffer.limit()];
            byteBuffer.get(inputData, 0, inputData.length);

            // decodeKey fills this 1000-byte buffer and returns how many bytes it wrote. Only that
            // prefix becomes KeyB.
            byte[] outputData = new byte[1000];
            LogUtil.d(LOGTAG,
                    "changeKeyCToKeyB: inputData length: " + inputData.length);
            int decryptLength = NetManager.getInstance().decryptUserKey(
                    inputData, outputData);
            encryptData = new byte[decryptLength];
            System.arraycopy(outputData, 0, encryptData, 0, decryptLength);
            LogUtil.d(LOGTAG,
                    "changeKeyCToKeyB: encryptData length: "
                            + encryptData.length);
        } else {
            LogUtil.e(LOGTAG,
                    "changeKeyCToKeyB: cannot encode string");
            return null;
        }
        return new String(encryptData);
    }

    public void dropCommonEncryptedDb() {
        LogUtil.e(LOGTAG, "dropCommonEncryptedDB");
        commonNewDbState = 0;
        // DBKI must be removed before the key is derived again, so that loadOrCreateImeiKeyPart
        // reads the device id afresh and stores a new DBKI.
        PreferenceUtil.removeGlobalKey("DBKI");
        commonDbKey = deriveEncryptedKey("common", null);

        Context context = HiApplication.context;
        boolean deleted = deleteDatabaseFile(context, "common_new");
        PreferenceUtil.putGlobalBoolean("common_deleted", true);
        CommonDatabaseHelper.clearAllDBCache();
        LogUtil.d(LOGTAG, "dropCommonEncryptedDB delete fail file suc --- > " + deleted);
    }

    public void dropWebAppEncryptedDb(String imid) {
        LogUtil.e(LOGTAG, "dropWebAppEncryptedDB");
        // DBKI is kept here, so the common key is recomputed from the same stored device part.
        commonDbKey = deriveEncryptedKey("common", null);

        Context context = HiApplication.context;
        // The file deleted is the one named by the argument as given, with no suffix added.
        boolean deleted = deleteDatabaseFile(context, imid);
        WebAppDatabase.clearAllCache();
        LogUtil.d(LOGTAG, "dropWebEncryptedDB delete fail file suc --- > " + deleted);
    }

    /**
     * 重建用户数据库，按imid删除
     */
    private void dropUserEncryptedDb() {
        LogUtil.e(LOGTAG, "dropUserEncryptedDB");

        // 删除加密密钥.
        PreferenceUtil.removeGlobalKey("DBKI");

        long imid = AccountUtil.getInstance().getImid();
        if (userDbKey == null) {
            userDbKey = deriveEncryptedKey(AccountUtil.getInstance().getImidString(), null);
        }
        // step 1: de-init
        NetManager.getInstance().logout();

        AccountUtil.getInstance().markLoggedOut();
        ExpressionLogic.getInstance().cancelAllDownloads();

        // 注销钱包
        WalletManager.getInstance().logoutWallet();

        LoginLogic.getInstance().resetLoginState();

        // 清除通知
        MessageBox.getInstance().cancelAllNotifications();

        HiApplication.setAppStatus(HiApplication.AppStatus.OFFLINE);

        // 清除组织、群同步标志.
        ContactLogic.getInstance().clearTeamResyncFlag();
        PreferenceUtil.clearAll();

        LoginLogic.getInstance().loginResponse = null;
        PreferenceUtil.clearCachedUserCredentials();

        ConversationStatusUpdateLogic.getInstance().stopUpdate("doLogout");

        // 清理掉缓存的KEY
        userDbKey = null;
        // 清缓存
        UserDbHelper.clearCache();
        MsgDbHelper.clearCache();
        ToolsDbHelper.clearCache();
        NoteDbHelper.clearCache();
        GroupAppCacheHelper.closeAllHelpers();
        LogUtil.e(LOGTAG, "dropUserEncryptedDB imid: " + imid);
        // For an imid of 0 or less, no files or user preferences are removed, but the UI event is
        // still posted.
        if (imid > 0) {
            UserDbHelper.deleteDatabase(HiApplication.context, String.valueOf(imid));
            UserDbHelper.deleteDatabase(HiApplication.context, String.valueOf(imid) + "_new");
            MsgDbHelper.deleteDatabase(HiApplication.context, String.valueOf(imid) + "_msg");
            ToolsDbHelper.deleteDatabase(HiApplication.context, String.valueOf(imid) + "_tools");
            StoreManager.getInstance().deleteDatabases(HiApplication.context);
            NoteDbHelper.deleteDatabase(HiApplication.context, String.valueOf(imid) + "_note");
            GroupAppCacheHelper.deleteUserDatabase(HiApplication.context, String.valueOf(imid) + "_groupapp");
            // GroupAppCache.db has a fixed name and is not tied to the imid.
            GroupAppCacheHelper.deleteUserDatabase(HiApplication.context, "GroupAppCache.db");

            PreferenceUtil.clearUserPreferences(imid);
        }
        UIEvent.getInstance().send(4130);
    }

    private synchronized boolean checkKeyBValidity(Context context, String imid) {
        LogUtil.i(LOGTAG, "checkIsKeyBValidity: " + imid);
        // A database file that is absent is not verified and does not make the check fail.
        if (databaseFileExists(context, imid + "_new")) {
            try {
                UserDao.getInstance().verifyDatabase();
            } catch (SQLException e) {
                LogUtil.e(LOGTAG, "checkIsKeyBValidity(USER): " + e.getMessage());
                // Only this exact message drops the user databases. Any other SQLException is
                // logged, and the check goes on to the next file.
                if (e.getMessage().equals("file is encrypted or is not a database")) {
                    // Returning false after the drop keeps callers from going on to the login
                    // success step.
                    dropUserEncryptedDb();
                    return false;

                }
            }
        }
        if (databaseFileExists(context, imid + "_msg")) {
            try {
                MsgDao.getInstance().verifyDatabase();
            } catch (SQLException e) {
                LogUtil.e(LOGTAG, "checkIsKeyBValidity(MSG): " + e.getMessage());
                if (e.getMessage().equals("file is encrypted or is not a database")) {
                    dropUserEncryptedDb();
                    return false;
                }
            }
        }
        LogUtil.i(LOGTAG, "checkIsKeyBValidity finish.");
        return true;
    }

    /**
     * 检测用户数据库密钥有效性：删除旧数据库；
     * 若new数据库存在而KeyC缺失，则重建用户数据库，否则校验KeyB
     */
    public boolean checkUserDbKeyValidity(Context context, String imid) {
        // An imid of "0" is treated the same as having no user.
        if (TextUtils.isEmpty(imid) || imid.equals("0")) {
            LogUtil.e(LOGTAG, "check user DB validate but user imid error! ");
            return false;
        }
        LogUtil.i(LOGTAG, "checkUserDBKeyValidity: " + imid);

        // The file named by the bare imid is treated as an old database. It is deleted before the
        // _new file is looked at.
        if (databaseFileExists(context, imid)) {
            boolean deleted = deleteDatabaseFile(context, imid);
            LogUtil.w(LOGTAG, "find old DB is deleted. " + deleted);
        }

        if (databaseFileExists(context, imid + "_new")) {
            // 如果数据库存在， 需要先检测密钥问题
            if (TextUtils.isEmpty(PreferenceUtil.getGlobalStringOrDefault("DBKC" + imid, null))) {
                LogUtil.e(LOGTAG, "DB keyC is missing!");
                dropUserEncryptedDb();
                return false;
            }
        }

        return checkKeyBValidity(context, imid);
    }
}
