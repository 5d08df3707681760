/*
 * Reads and writes app settings in Android SharedPreferences, spread over several files: one
 * global file per process held in sPrefs, one file per signed-in user whose name is derived from
 * the user's imid, a separate per-user notification file, and fixed-name files such as
 * version_record and the draft, tutorial and low-request files. Most methods open the target file
 * through getPrefsByName on every call and write through Editor.apply, so a write shows up in
 * memory at once and reaches disk asynchronously. The user and notification file names are
 * computed lazily and cached in static fields. clearCachedPrefsNames must therefore run whenever
 * the signed-in user changes, or later calls keep using the previous user's files. Besides plain
 * get/put pairs, the class keeps sync timestamps, device id bookkeeping and a message-recall limit
 * stored as a small XML string through the nested MsgCancelConfig, and it copies a login result
 * into the user database and the in-memory current account.
 */
package com.baidu.hi.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.UpdateTimeInfo;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.exception.HiException;
import com.baidu.hi.conversation.builder.LoginCVBuilder;
import com.baidu.hi.logic.SimSlotLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.UuidUtil;
import com.baidu.hi.utils.Md5Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * SharedPreferences辅助类
 */
public class PreferenceUtil {
    /**
     * Key of the per-user time of last authorization, written by setAuthedTime and checked by
     * needsAuthRefresh against the current calendar day.
     */
    private static final String USER_AUTHED = "authed_time";
    private static final String USERNAME_LIST = "username_list";
    private static final String USER_PRIVACY_AGREEMENT = "user_privacy_agreement";
    private static final String USER_IS_TODO_ENTRANCE_ENABLED = "timestamp_todo_entrance";
    private static final String USER_LAST_UPDATE_COPY_IMAGE_TIMESTAMP = "timestamp_copyimage";
    private static final String USER_LAST_UPDATE_POPUP_IMAGE_TIMESAMP = "timestamtp_popupimage";
    /**
     * These sync timestamp keys live in the per-user file; getSyncTimestamps reads six of them
     * with -1 as the default, while the latest-topic, task-tail and image keys default to 0.
     */
    private static final String USER_LAST_UPDATE_TIMESTAMP_USER = "timestamp_user";
    private static final String USER_LAST_UPDATE_TIMESTAMP_CONTACT = "timestamp_friend";
    private static final String USER_LAST_UPDATE_TIMESTAMP_TEAM = "timestamp_team";
    private static final String USER_LAST_UPDATE_TIMESTAMP_BLOCK = "timestamp_block";
    private static final String USER_LAST_UPDATE_TIMESTAMP_GROUP = "timestamp_group";
    private static final String USER_LAST_UPDATE_TIMESTAMP_TOPIC = "timestamp_topic";
    private static final String USER_LAST_UPDATE_TIMESTAMP_TOPIC_LATEST = "timestamp_latest_topic";
    private static final String USER_LAST_UPDATE_TIMESTAMP_UNFINISHED_TASK_TAIL =
            "timestamp_unfinished_task_tail";
    private static final String USER_LAST_UPDATE_TIMESTAMP_FINISHED_TASK_TAIL =
            "timestamp_finished_task_tail";

    private static final String USER_SHOULD_DELETE_WEBCACHE = "SHOULD_DELETE_WEBCACHE";
    private static final String USER_ISCLEANCOOKIE_5_7_0 = "isCleanCookie_5_7_0";

    private static final String CACHE_USER_ACCOUNT = "cache_user_account";
    private static final String CACHE_USER_PASSWORD = "cache_user_password";
    private static final String CACHE_USER_ISHIDE = "cache_user_ishide";
    private static final String CACHE_USER_ISREMEMBER = "cache_user_isremember";

    private static final String LATEST_COUNTRY_CODE = "latest_country_code";
    private static final String USER_MSG_CANCEL_TIME_LIMIT = "msg_cancel_time_limit";

    private static final String SOFT_KEYBOARD_HEIGHT = "current_soft_keyboard_height";

    private static final String CONTACT_TREE_DEPT_REQUEST_VERSION = "contact_tree_dept_request_version";
    private static final String APP_QUIT_STATUS = "app_quit_status";
    /**
     * Prefix joined with an account string to make one global int key per account, e.g. account
     * "u1" gives the key "acc_type_u1".
     */
    private static final String KEY_ANDROID_APP_ACCOUNT_TYPE_PREFIX = "acc_type_";

    private static final String LATEST_DEMESTIC_USER_NAME = "latest_demestic_user_name";
    private static final String LATEST_FORIGN_USER_NAME = "latest_forign_user_name";
    private static final String LATEST_DEMESTIC_PASSWORD = "latest_demestic_password";
    private static final String LATEST_FORIGN_PASSWORD = "latest_forign_password";
    private static final String LATEST_FORIGN_NATIONAL_FLAG = "latest_forign_national_flag";

    // 语言部分
    private static final String LANGUAGE_INDEX = "language_index";
    private static final String I18N_VERSION_PARAMS = "i18n_version_params";

    private static final String LOW_REQUEST_SUCCEST_AT = "low_request_succest_at";

    private static final String AUTO_TRANSLATE_KEY = "auto_translate_key"; //自动翻译开关key
    private static final String ACTIVE_TRANSLATE_COUNT = "active_translate_count"; //激活翻译计数
    private static final String TRANSLATE_LANGUAGE_INDEX = "translate_language_index"; //翻译语言index

    private static final String LUCK_MONEY_LIKE_NUM_CONFIG = "lucky_money_like_num_config";
    private static final String LUCK_MONEY_RANDOM_NUM_CONFIG = "lucky_money_random_num_config";
    private static final String LUCK_MONEY_SINGLE_MONEY_CONFIG = "lucky_money_single_money_config";
    private static final String LUCK_MONEY_TOTAL_MONEY_CONFIG = "lucky_money_total_money_config";
    private static final String LUCK_MONEY_LIKE_SINGLE_MONEY_MIN_CONFIG = "lucky_money_like_single_money_min_config";
    private static final String F2F_CREATE_ACITE_TIME_CONFIG = "f2f_create_active_time";
    private static final String CONTACT_FRIEND_TAB_INDEX = "contact_friend_tab_index";
    private static final String TODO_TASK_DRAFT = "todo_task_draft";
    private static final String TUTORIAL_SHARE_KEY = "tutorial_share_key";
    private static final String APP_ENTER_CLICK_TIMESTAMP = "app_enter_click_timestamp";
    private static final String NEED_SET_ACCOUNT = "needSetAccount";
    /**
     * The global file name is the current process name plus ".global", so each process of the app
     * reads and writes its own global file; a process named "p:push" uses "p:push.global". It must
     * be declared before sPrefs, because static fields initialize in textual order and sPrefs
     * reads it.
     */
    private static final String sProcessPrefsName = getCurProcessName(HiApplication.context) + ".global";
    /**
     * Global store opened once at class load with MODE_MULTI_PROCESS and kept for the class's
     * lifetime; HiApplication.context must already be set when the class is first touched, or
     * static initialization fails.
     */
    private static final SharedPreferences sPrefs = HiApplication.context.getSharedPreferences(sProcessPrefsName, Context.MODE_MULTI_PROCESS);
    /**
     * Cached per-user file name; empty means not computed yet, and getUserPrefsName fills it on
     * the next call made while a user with a positive imid is signed in.
     */
    private static String sUserPrefsName = "";
    /**
     * Cached notification file name with the same empty-means-unset rule, filled by
     * getNotificationPrefsName.
     */
    private static String sNotificationPrefsName = "";

    private static final String ERP_PINEVENT_CHANGED_SESSION_SP_NAME = "ERP_PINEVENT_CHANGED_SESSION_SP_NAME";

    private static final String CALL_TIPS_CANCEL = "chat_call_tips_cancel";
    private static final String DATA_FREE_STATUS = "data_free_status";
    private static final String USE_NEW_DEVICE_ID_STRATEGY = "use_new_device_id_strategy";

    private static final String DEVICE_LINKAGE_GUID = "device_linkage_guid";
    private static final String HIBOX_GUIDE_SHOWN = "hibox_guide_shown";

    private static final String UNITY_SEARCH_TOPIC_SWITCH = "unity_search_topic_switch";

    private static final String VOIP_RECORD_GUID = "voip_record_guid";
    private static final String NEW_NUM_EXCEPT_SUGGESTED = "new_num_except_suggested";
    private static final String AUDIO_INPUT_SWITCH_GUIDE = "audio_input_switch_guide";

    private static final String VOIP_TOP_MGR_HAS_PHONE_CONTACT = "voip_top_mgr_has_phone_contact";

    /**
     * Resets both cached file names so the next user-scoped or notification call derives them
     * again from whichever account is signed in at that time; without it, signing in as another
     * user would still read and write the first user's files.
     */
    public static void clearCachedPrefsNames() {
        sUserPrefsName = "";
        sNotificationPrefsName = "";
    }

    /**
     * Finds the name of the process running this code by matching its pid against the
     * ActivityManager's running process list. If the service or the list is missing, or no entry
     * matches, it falls back to a fixed name, so two processes that both fall back share one
     * global file.
     */
    private static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                    if (appProcess.pid == pid) {
                        return appProcess.processName;
                    }
                }
            }
        }
        return "com.baidu.hi";
    }

    /**
     * 获取选取的self语言的下标
     */
    public static long getLanguageIndex() {
        // Global rather than per user; 0 is returned until setLanguageIndex stores a value.
        long index = sPrefs.getLong(LANGUAGE_INDEX, 0);
        LogUtil.d("PreferenceUtil", "get language index=" + index);
        return index;
    }

    /**
     * 设置选取的self语言的下标
     */
    public static void setLanguageIndex(final long index) {
        putGlobalLong(LANGUAGE_INDEX, index);
        LogUtil.d("PreferenceUtil", "set language index =" + index);
    }

    /**
     * Maps the stored language index to the entry at the same position of the language_tag_array
     * resource. The long is narrowed to int, and an index at or beyond the array length throws
     * ArrayIndexOutOfBoundsException, so values given to setLanguageIndex must stay within that
     * array.
     */
    public static String getLanguageTag() {
        long index = getLanguageIndex();
        String[] array = HiApplication.context.getResources().getStringArray(R.array.language_tag_array);
        return array[(int) index];
    }

    public static String getI18nVersionParams() {
        String params;
        // If the key holds an int, getString throws ClassCastException and the int is mapped
        // instead: 0 gives "PassportLogic", 3 gives "HiAccountLoginFragment_phone", and any other
        // int gives "Login". A missing key never throws and also yields "Login".
        try {
            params = sPrefs.getString(I18N_VERSION_PARAMS, "Login");
        } catch (ClassCastException e) {
            // 旧版本以int保存
            switch (sPrefs.getInt(I18N_VERSION_PARAMS, -1)) {
                case 0:
                    params = "PassportLogic";
                    break;
                case 3://手机登陆面板
                    params = "HiAccountLoginFragment_phone";
                    break;
                default:
                    params = "Login";
                    break;
            }
        }
        LogUtil.d("PreferenceUtil", "get i18n standard vesion =" + params);
        return params;
    }

    /**
     * Writes a string, so after one call the string path in getI18nVersionParams succeeds and its
     * int fallback is no longer reached.
     */
    public static void setI18nVersionParams(String param) {
        putGlobalString(I18N_VERSION_PARAMS, param);
        LogUtil.d("PreferenceUtil", "set i18n standard vesion =" + param);
    }

    public static String getCountryCode() {
        // Defaults to "86" when no country code has been stored.
        String countryCode = sPrefs.getString(LATEST_COUNTRY_CODE, "86");
        LogUtil.d("PreferenceUtil", "get latest country code =" + countryCode);
        return countryCode;
    }

    public static void setCountryCode(String countryCode) {
        putGlobalString(LATEST_COUNTRY_CODE, countryCode);
        LogUtil.d("PreferenceUtil", "save country code =" + countryCode);
    }

    /**
     * 清除之前保存的用户名和密码
     */
    public static void removeLegacyLoginInfo() {
        // Removes the five legacy login keys through one editor, so a single apply writes them
        // together; keys that are not present are ignored.
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.remove(LATEST_DEMESTIC_USER_NAME);
        editor.remove(LATEST_FORIGN_USER_NAME);
        editor.remove(LATEST_DEMESTIC_PASSWORD);
        editor.remove(LATEST_FORIGN_PASSWORD);
        editor.remove(LATEST_FORIGN_NATIONAL_FLAG);
        editor.apply();
    }

    /**
     * 保存account对应的accountType。
     */
    public static void saveAccountType(String account, int type) {
        LogUtil.d("PreferenceUtil", "MobileLogin" +
                "::saveAccountType name: " + account + " type: " + type);
        // Each account gets its own key under the acc_type_ prefix; getAccountType returns 0 for
        // accounts never saved, so a stored 0 and a never-saved account read the same.
        putGlobalInt(KEY_ANDROID_APP_ACCOUNT_TYPE_PREFIX + account, type);
    }

    /**
     * 获取account对应的accountType。
     */
    public static int getAccountType(String account) {
        int type = sPrefs.getInt(KEY_ANDROID_APP_ACCOUNT_TYPE_PREFIX + account, 0);
        LogUtil.d("PreferenceUtil", "MobileLogin" +
                "::getAccountType name: " + account + " type: " + type);
        return type;
    }

    public static void setAppQuitStatus(int value) {
        putGlobalInt(APP_QUIT_STATUS, value);
    }

    public static int getAppQuitStatus() {
        // Returns 0 when no quit status has been stored.
        return sPrefs.getInt(APP_QUIT_STATUS, 0);
    }

    /**
     * Each putGlobal helper opens one editor for one key and applies it, so several calls in a row
     * issue several separate asynchronous writes rather than one batch.
     */
    public static void putGlobalString(String key, String value) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putGlobalLong(String key, long value) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putGlobalInt(String key, int value) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putGlobalBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * getGlobalBooleanOrFalse is getGlobalBoolean with a fixed false default.
     */
    public static boolean getGlobalBooleanOrFalse(String key) {
        return sPrefs.getBoolean(key, false);
    }

    public static boolean getGlobalBoolean(String key, boolean defValue) {
        return sPrefs.getBoolean(key, defValue);
    }


    public static void removeGlobalKey(String key) {
        sPrefs.edit().remove(key).apply();
    }

    /**
     * Returns "" rather than null for a missing key; getGlobalStringOrDefault with null tells a
     * missing key apart from a stored empty string.
     */
    public static String getGlobalString(String key) {
        return sPrefs.getString(key, "");
    }

    public static String getGlobalStringOrDefault(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }

    public static int getGlobalInt(String key, int defaultValue) {
        return sPrefs.getInt(key, defaultValue);
    }

    /**
     * 取得最新企业应用列表MD5值
     *
     * @return MD5值
     */
    public static String getEappListMd5() {
        // Enterprise app list hash in the per-user file; "" means none recorded, which is also
        // what the setter stores for null or empty input.
        SharedPreferences preferences = getPrefsByName(getUserPrefsName());
        return preferences.getString("eapp_list_md5", "");
    }

    /**
     * 设置最新企业应用列表MD5值
     *
     * @param eappListMd5 企业应用列表MD5值
     */
    public static void setEappListMd5(String eappListMd5) {
        // Null or empty input is stored as "", so the key is written rather than removed, since
        // putString with null removes a key.
        if (TextUtils.isEmpty(eappListMd5)) {
            eappListMd5 = "";
        }
        SharedPreferences.Editor editor = getPrefsByName(getUserPrefsName()).edit();
        editor.putString("eapp_list_md5", eappListMd5);
        editor.apply();
    }

    /**
     * 取得最新企业应用子列表MD5值
     *
     * @return MD5值
     */
    public static String getEappListSubMd5() {
        SharedPreferences preferences = getPrefsByName(getUserPrefsName());
        return preferences.getString("eapp_list_sub_md5", "");
    }

    /**
     * 设置最新企业应用子列表MD5值
     *
     * @param eappListSubMd5 企业应用子列表MD5值
     */
    public static void setEappListSubMd5(String eappListSubMd5) {
        // Same normalization as setEappListMd5, for the sub-list hash.
        if (TextUtils.isEmpty(eappListSubMd5)) {
            eappListSubMd5 = "";
        }
        SharedPreferences.Editor editor = getPrefsByName(getUserPrefsName()).edit();
        editor.putString("eapp_list_sub_md5", eappListSubMd5);
        editor.apply();
    }

    /**
     * 获得上次获取企业应用的时间
     *
     * @return 上次获取企业应用的时间
     */
    public static long getLastGetEappTimestamp() {
        SharedPreferences preferences = getPrefsByName(getUserPrefsName());
        // 0 means no fetch has been recorded for this user.
        return preferences.getLong("last_get_eapp_timestamp", 0);
    }

    /**
     * 设置上次获取企业应用的时间
     *
     * @param timestamp 上次获取企业应用的时间
     */
    public static void setLastGetEappTimestamp(long timestamp) {
        SharedPreferences.Editor editor = getPrefsByName(getUserPrefsName()).edit();
        editor.putLong("last_get_eapp_timestamp", timestamp);
        editor.apply();
    }

    /**
     * 获得上次预拉取企业应用的时间
     *
     * @return 上次预拉取企业应用的时间
     */
    public static long getLastPreDownloadTimestamp() {
        SharedPreferences preferences = getPrefsByName(getUserPrefsName());
        // 0 means no pre-download has been recorded for this user.
        return preferences.getLong("last_pre_download_timestamp", 0);
    }

    /**
     * 设置上次预拉取企业应用的时间
     *
     * @param timestamp 上次预拉取企业应用的时间
     */
    public static void setLastPreDownloadTimestamp(long timestamp) {
        SharedPreferences.Editor editor = getPrefsByName(getUserPrefsName()).edit();
        editor.putLong("last_pre_download_timestamp", timestamp);
        editor.apply();
    }

    /**
     * 获得是否应该主动删除webview的cache
     *
     * @return 是否应该主动删除webview的cache
     */
    public static long getShouldDeleteWebCache() {
        // Kept as a long flag: 0 until requestWebCacheDeletion writes 1; clearAll or
        // clearUserPreferences on this user removes it again.
        SharedPreferences preferences = getPrefsByName(getUserPrefsName());
        return preferences.getLong(USER_SHOULD_DELETE_WEBCACHE, 0);
    }

    /**
     * 设置需要主动删除webview的cache
     */
    public static void requestWebCacheDeletion() {
        SharedPreferences.Editor editor = getPrefsByName(getUserPrefsName()).edit();
        editor.putLong(USER_SHOULD_DELETE_WEBCACHE, 1L);
        editor.apply();
    }

    /**
     * Get long from the global preferences, without user context
     */
    public static long getGlobalLong(String key) {
        // Returns 0 for a missing key; getGlobalLongOrDefault lets the caller choose another
        // default.
        return sPrefs.getLong(key, 0L);
    }

    public static long getGlobalLongOrDefault(String key, long failValue) {
        return sPrefs.getLong(key, failValue);
    }

    /**
     * The tick is stored as a string under "upgrade_time", so it must be read with getGlobalString
     * and parsed; reading it with getGlobalLong would throw ClassCastException because the stored
     * type differs.
     */
    public static void setUpgradeTime(long tick) {
        putGlobalString("upgrade_time", String.valueOf(tick));
    }

    public static long getLastGetConfigTime() {
        // 0 until setLastGetConfigTime has stored a time.
        return getGlobalLong("last_get_config_time");
    }

    public static void setLastGetConfigTime(long tick) {
        putGlobalLong("last_get_config_time", tick);
    }

    /**
     * Static synchronized, so concurrent saves take turns on the class lock; a null config is
     * logged and ignored. The stored value is the XML from MsgCancelConfig.toXml, e.g. timeLimit
     * 120 is stored as <msg_cancel time_limit="120" />.
     */
    public static synchronized void saveMsgCancelConfig(MsgCancelConfig config) {
        LogUtil.I("PreferenceUtil", "saveMsgCancelConfig:: msgCancelConfig" + config);
        if (config != null) {
            SharedPreferences.Editor editor = getPrefsByName(getUserPrefsName()).edit();
            editor.putString(USER_MSG_CANCEL_TIME_LIMIT, config.toXml());
            editor.apply();
        }
    }

    public static MsgCancelConfig getMsgCancelConfig() {
        // Missing or empty XML yields a config with timeLimit 0; anything else goes through
        // MsgCancelConfig.fromXml, which keeps 0 when the attribute is absent.
        MsgCancelConfig config = new MsgCancelConfig();
        SharedPreferences preferences = getPrefsByName(getUserPrefsName());
        String xml = preferences.getString(USER_MSG_CANCEL_TIME_LIMIT, null);
        LogUtil.I("PreferenceUtil", "getMsgCancelConfig:: msgCancelConfigXml" + xml);
        if (xml == null || xml.length() == 0) {
            return config;
        }

        return MsgCancelConfig.fromXml(xml);
    }

    public static void clearCachedUserCredentials() {
        // Also removes "cache_user_input_account", which has no constant in this class; all
        // removals go out in one apply.
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.remove(CACHE_USER_ACCOUNT);
        editor.remove("cache_user_input_account");
        editor.remove(CACHE_USER_PASSWORD);
        editor.remove(CACHE_USER_ISREMEMBER);
        editor.remove(CACHE_USER_ISHIDE);
        editor.apply();
    }

    /**
     * Clears this process's whole global file and the current user's file; the notification,
     * version_record and other fixed-name files are left as they are.
     */
    public static void clearAll() {
        sPrefs.edit().clear().apply();
        LogUtil.E("PreferenceUtil", "clear all global timestamp");
        SharedPreferences preferences = getPrefsByName(getUserPrefsName());
        preferences.edit().clear().apply();
    }

    public static void putUserLong(String key, long value) {
        // The user-scoped helpers resolve their file through getUserPrefsName at call time, so
        // they act on whichever user name is cached there.
        getPrefsByName(getUserPrefsName()).edit().putLong(key, value).apply();
    }

    public static long getUserLong(String key, long defValue) {
        return getPrefsByName(getUserPrefsName()).getLong(key, defValue);
    }

    public static void putUserString(String key, String value) {
        getPrefsByName(getUserPrefsName()).edit().putString(key, value).apply();
    }

    public static String getUserString(String key, String defValue) {
        return getPrefsByName(getUserPrefsName()).getString(key, defValue);
    }

    /**
     * 注意，这是一个特判
     */
    public static long getTimestampTopic() {
        // Unlike most user timestamps this one defaults to -1, matching getSyncTimestamps, so a
        // missing value can be told apart from a stored 0.
        return getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_TIMESTAMP_TOPIC, -1L);
    }

    /**
     * 设置自动翻译开关
     */
    public static void setAutoTranslateKey(int value) {
        // The translation switch, counter and language index are per-user ints, and all three read
        // 0 until set.
        getPrefsByName(getUserPrefsName()).edit().putInt(AUTO_TRANSLATE_KEY, value).apply();
    }

    /**
     * 返回自动翻译开关
     */
    public static int getAutoTranslateKey() {
        return getPrefsByName(getUserPrefsName()).getInt(AUTO_TRANSLATE_KEY, 0);
    }

    /**
     * 设置激活翻译计数
     */
    public static void setActiveTranslateCount(int value) {
        getPrefsByName(getUserPrefsName()).edit().putInt(ACTIVE_TRANSLATE_COUNT, value).apply();
    }

    /**
     * 返回激活翻译计数
     */
    public static int getActiveTranslateCount() {
        return getPrefsByName(getUserPrefsName()).getInt(ACTIVE_TRANSLATE_COUNT, 0);
    }

    private static final String AUDIO_SYSTEM_MSG_SHOW_DETAIL = "AUDIO_SYSTEM_MSG_SHOW_DETAIL";

    public static void setAudioSystemMsgShowDetail(String newValue) {
        getPrefsByName(getUserPrefsName()).edit().putString(AUDIO_SYSTEM_MSG_SHOW_DETAIL, newValue).apply();
    }

    public static String getAudioSystemMsgShowDetail() {
        // The default is a JSON-style array of two empty strings, so a caller parsing the value as
        // a two-element array gets a well-formed result before anything is stored.
        return getPrefsByName(getUserPrefsName()).getString(AUDIO_SYSTEM_MSG_SHOW_DETAIL, "[\"\",\"\"]");
    }

    /**
     * 设置翻译语言index
     */
    public static void setTranslateLanguageIndex(int value) {
        getPrefsByName(getUserPrefsName()).edit().putInt(TRANSLATE_LANGUAGE_INDEX, value).apply();
    }

    /**
     * 返回翻译语言index
     */
    public static int getTranslateLanguageIndex() {
        return getPrefsByName(getUserPrefsName()).getInt(TRANSLATE_LANGUAGE_INDEX, 0);
    }

    public static boolean needsAuthRefresh() {
        // A missing value reads as 0, the epoch, which DateUtils.isToday reports as not today, so
        // a user with no stored authorization time always needs a refresh.
        long lastAuthTime = getPrefsByName(getUserPrefsName()).getLong(USER_AUTHED, 0);

        //本地是否授权
        if (!DateUtils.isToday(lastAuthTime)) {
            return true;
        } else {
            return false;
        }

    }

    public static void setAuthedTime(boolean special) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        // true records the current time; false stores 0, which makes the next needsAuthRefresh
        // return true.
        prefs.edit().putLong(USER_AUTHED, special ? System.currentTimeMillis() : 0).apply();
    }

    /**
     * The Boolean is unboxed when passed to putBoolean, so a null value throws
     * NullPointerException.
     */
    public static void putUserBoolean(String key, Boolean value) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putUserLongValue(String key, long value) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        prefs.edit().putLong(key, value).apply();
    }

    public static void putUserFloat(String key, float value) {
        getPrefsByName(getUserPrefsName()).edit().putFloat(key, value).apply();
    }

    public static void putUserStringValue(String key, String defValue) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        prefs.edit().putString(key, defValue).apply();
    }

    /**
     * 删除用户SharedPreferences中的对应key
     *
     * @param key SharedPreferences中的key
     */
    public static void removeUserKey(String key) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        prefs.edit().remove(key).apply();
    }

    /**
     * 在name为LOW_REQUEST_SUCCEST_AT的SharedPreferences中存取成功时间
     *
     * @param key   SharedPreferences中的key
     * @param value 此次请求的成功时间
     */
    public static void putLowRequestSuccessTime(final String key, final long value) {
        // The file name here is the literal "low_request_succest_at", not a user-derived name, so
        // these times are shared by every account on the device and clearAll does not touch them.
        SharedPreferences prefs = getPrefsByName(LOW_REQUEST_SUCCEST_AT);
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * 在name为LOW_REQUEST_SUCCEST_AT的SharedPreferences中获取成功时间
     *
     * @param key SharedPreferences中的key
     * @return 此次请求的成功时间
     */
    public static long getLowRequestSuccessTime(final String key) {
        SharedPreferences prefs = getPrefsByName(LOW_REQUEST_SUCCEST_AT);
        return prefs.getLong(key, 0L);
    }

    /**
     * 在name为TODO_TASK_DRAFT的SharedPreferences中存取todo task草稿
     *
     * @param key   SharedPreferences中的key
     * @param value todo task草稿字符串
     */
    public static void putTodoTaskDraft(final String key, final String value) {
        // Drafts live in a fixed-name file keyed only by the caller's key, so they are separated
        // by user only if the key itself carries a user id; null is returned for a key never
        // saved.
        SharedPreferences prefs = getPrefsByName(TODO_TASK_DRAFT);
        prefs.edit().putString(key, value).apply();
    }

    /**
     * 在name为TODO_TASK_DRAFT的SharedPreferences中获取todo task草稿
     *
     * @param key SharedPreferences中的key
     * @return todo task草稿字符串
     */
    @Nullable
    public static String getTodoTaskDraft(final String key) {
        SharedPreferences prefs = getPrefsByName(TODO_TASK_DRAFT);
        return prefs.getString(key, null);
    }

    /**
     * 在name为TUTORIAL_SHARE_KEY的SharedPreferences中存取新人引导位置信息
     *
     * @param key   SharedPreferences中的key
     * @param value 位置信息字符串
     */
    public static void putTutorialShareValue(final String key, final String value) {
        // Same fixed-file pattern as the drafts, in the tutorial_share_key file; values are not
        // separated by user.
        SharedPreferences prefs = getPrefsByName(TUTORIAL_SHARE_KEY);
        prefs.edit().putString(key, value).apply();
    }

    /**
     * 在name为TUTORIAL_SHARE_KEY的SharedPreferences中获取新人引导位置信息
     *
     * @param key SharedPreferences中的key
     * @return 位置信息字符串
     */
    @Nullable
    public static String getTutorialShareValue(final String key) {
        SharedPreferences prefs = getPrefsByName(TUTORIAL_SHARE_KEY);
        return prefs.getString(key, null);
    }

    public static boolean getUserBoolean(String key, Boolean defValue) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        if (prefs != null) {
            return prefs.getBoolean(key, defValue);
        } else {
            return defValue;
        }
    }

    public static boolean shouldCleanCookie() {
        // Defaults to true, so cookie cleaning reads as due for every user until
        // setShouldCleanCookie(false) is stored.
        return getUserBoolean(USER_ISCLEANCOOKIE_5_7_0, true);
    }

    public static void setShouldCleanCookie(boolean isCLean) {
        putUserBoolean(USER_ISCLEANCOOKIE_5_7_0, isCLean);
    }

    public static long getUserLongOrDefault(String key, long defValue) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        if (prefs != null) {
            return prefs.getLong(key, defValue);
        } else {
            return defValue;
        }
    }

    public static float getUserFloat(String key, float defValue) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        if (prefs != null) {
            return prefs.getFloat(key, defValue);
        } else {
            return defValue;
        }
    }

    public static String getUserStringOrDefault(String key, String defValue) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        if (prefs != null) {
            return prefs.getString(key, defValue);
        } else {
            return defValue;
        }
    }

    /**
     * Clears the file of any given uid, not only the signed-in one, by deriving its name the same
     * way getUserPrefsName does; a uid of 0 or below does nothing. The cached sUserPrefsName is
     * not reset here.
     */
    public static void clearUserPreferences(long uid) {
        String prefName = "";
        if (uid > 0) {
            try {
                prefName = Md5Util.md5(String.valueOf(uid));
            } catch (Exception e) {
                LogUtil.e("PreferenceUtil", "clearUserTimestamp --" +
                        " > Get user preference name fail. ");
            }

            SharedPreferences prefs = getPrefsByName(prefName);
            prefs.edit().clear().apply();
            LogUtil.E("PreferenceUtil", "clearUserTimestamp: " + uid);
        }
    }

    /**
     * Reads six sync times from the current user's file into a new UpdateTimeInfo; any key never
     * written comes back as -1.
     */
    public static UpdateTimeInfo getSyncTimestamps() {
        UpdateTimeInfo info = new UpdateTimeInfo();
        info.queryUserTime = getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_TIMESTAMP_USER, -1L);
        info.friendTime = getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_TIMESTAMP_CONTACT, -1L);
        info.teamTime = getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_TIMESTAMP_TEAM, -1L);
        info.blockTime = getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_TIMESTAMP_BLOCK, -1L);
        info.groupTime = getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_TIMESTAMP_GROUP, -1L);
        info.topicTime = getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_TIMESTAMP_TOPIC, -1L);

        return info;
    }

    @NonNull
    static String getSavedUserList() {
        // Global and single-valued: the stored string is whatever addSavedUserList wrote last, and
        // "" when nothing was written.
        String savedUserList = sPrefs.getString(USERNAME_LIST, "");
        LogUtil.d("PreferenceUtil", "getSavedUserList: " + savedUserList);
        return savedUserList;
    }

    static void addSavedUserList(String username) {
        // A null username is ignored; otherwise the previous value under the key is replaced, not
        // appended to.
        if (username == null) return;
        putGlobalString(USERNAME_LIST, username);
        LogUtil.d("PreferenceUtil",  "addSavedUserList::" + username);
    }

    /**
     * Every named file is opened private to the app; the platform caches instances by name, so
     * calling this on every access returns the same object for the same name within a process.
     */
    private static SharedPreferences getPrefsByName(String name) {
        return HiApplication.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Looks up the user by imid before any write. A new user is inserted from the builder; for a
     * known user, the database row is updated, the in-memory current account takes the profile
     * fields of the row read before that update, and cvBuilder.copyTo then writes the builder's
     * values over them. That order lets builder values override the stored ones copied just
     * before.
     */
    public static void syncCurrentUser(LoginCVBuilder cvBuilder) {
        UserAccount account = cvBuilder.getValue();
        UserAccount accountFromDb = UsersDbUtil.getInstance().getUserByImid(String.valueOf(account.imid));
        if (accountFromDb == null) {
            UsersDbUtil.getInstance().insertUser(cvBuilder.getValue());
        } else {
            UsersDbUtil.getInstance().updateUser(cvBuilder);
            UserAccount userAccount = AccountUtil.getInstance().getNowUser();
            userAccount.account = accountFromDb.account;
            userAccount.signature = accountFromDb.signature;
            userAccount.nickname = accountFromDb.nickname;
            userAccount.head = accountFromDb.head;
            userAccount.realName = accountFromDb.realName;
            userAccount.sex = accountFromDb.sex;
            userAccount.setDepartment(accountFromDb.getDepartment());
            userAccount.setCorpId(accountFromDb.getCorpId());
            userAccount.setTitle(accountFromDb.getTitle());
            userAccount.setEmail(accountFromDb.getEmail());
            userAccount.setExtraInfo(accountFromDb.getExtraInfo());
            userAccount.setPhone(accountFromDb.getPhone());
            userAccount.setCorpName(accountFromDb.getCorpName());

            cvBuilder.copyTo(userAccount);
        }
    }

    public static void setUserStatus(int status) {
        // Writes the status to the database row of the signed-in imid; no preferences file is
        // involved.
        UsersDbUtil.getInstance().setStatus(AccountUtil.getInstance().getImid(), status);
    }

    /**
     * 返回最新话题时间戳
     */
    public static long getTimestampLatestTopic() {
        return getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_TIMESTAMP_TOPIC_LATEST, 0L);
    }

    public static void setTimestampLatestTopic(long value) {
        // A 0 value is ignored, so through this setter the stored latest-topic time can only
        // change to another non-zero value, never back to its 0 default.
        if (value == 0) return;
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USER_LAST_UPDATE_TIMESTAMP_TOPIC_LATEST, value);
        editor.apply();
    }

    public static void setTimestampUnfinishedTaskTail(long value) {
        // Same zero-skip rule; forceTimestampUnfinishedTaskTail is the way to store 0.
        if (0 == value) return;
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USER_LAST_UPDATE_TIMESTAMP_UNFINISHED_TASK_TAIL, value);
        editor.apply();
    }

    public static void setTimestampFinishedTaskTail(long value) {
        // A zero value is skipped here as well.
        if (0 == value) return;
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USER_LAST_UPDATE_TIMESTAMP_FINISHED_TASK_TAIL, value);
        editor.apply();
    }

    /**
     * 获得未完成任务尾部时间戳
     */
    public static long getTimestampUnfinishedTaskTail() {
        return getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_TIMESTAMP_UNFINISHED_TASK_TAIL, 0L);
    }

    // 不检查value是否为0，直接写入
    public static void forceTimestampUnfinishedTaskTail(long value) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USER_LAST_UPDATE_TIMESTAMP_UNFINISHED_TASK_TAIL, value);
        editor.apply();
    }

    /**
     * 获得已完成任务尾部时间戳
     */
    public static long getTimestampFinishedTaskTail() {
        return getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_TIMESTAMP_FINISHED_TASK_TAIL, 0L);
    }

    public static void setTimestampFinishedTaskTailIfSet(long value) {
        if (0 == value) return;
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USER_LAST_UPDATE_TIMESTAMP_FINISHED_TASK_TAIL, value);
        editor.apply();
    }

    /**
     * 返回todo入口是否开启
     */
    public static boolean isTodoEntranceEnabled() {
        // Needs a signed-in user; without one the flag reads false and setTodoEntranceEnabled
        // writes nothing.
        if (AccountUtil.getInstance().getNowUser() != null && getUserPrefsName() != null) {

            return getPrefsByName(getUserPrefsName()).getBoolean(USER_IS_TODO_ENTRANCE_ENABLED, false);
        } else {
            return false;
        }
    }

    public static void setTodoEntranceEnabled(boolean value) {
        if (AccountUtil.getInstance().getNowUser() != null && getUserPrefsName() != null) {
            SharedPreferences prefs = getPrefsByName(getUserPrefsName());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(USER_IS_TODO_ENTRANCE_ENABLED, value);
            editor.apply();
        }
    }

    public static long getCopyImageTimestamp() {
        return getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_COPY_IMAGE_TIMESTAMP, 0L);
    }

    public static void setCopyImageTimestamp(long timestamp) {
        // A zero timestamp is skipped, so through this setter the stored copy-image time never
        // returns to its 0 default.
        if (timestamp == 0L) {
            return;
        }
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USER_LAST_UPDATE_COPY_IMAGE_TIMESTAMP, timestamp);
        editor.apply();
    }

    public static long getPopupImageTimestamp() {
        return getPrefsByName(getUserPrefsName()).getLong(USER_LAST_UPDATE_POPUP_IMAGE_TIMESAMP, 0L);
    }

    public static void setPopupImageTimestamp(long timestamp) {
        // A zero timestamp is skipped, with the same effect as for the copy-image time.
        if (timestamp == 0L) {
            return;
        }
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USER_LAST_UPDATE_POPUP_IMAGE_TIMESAMP, timestamp);
        editor.apply();
    }

    /**
     * Lazily derives and caches the user file name from Md5Util.md5 of the signed-in user's imid
     * in decimal. With no user, an imid of 0 or below, or a failing derivation, the cache stays
     * empty and "" is returned, and each later call tries again. A cached name is kept after
     * sign-out until clearCachedPrefsNames runs.
     */
    private static String getUserPrefsName() {
        if (TextUtils.isEmpty(sUserPrefsName)) {
            UserAccount nowUser = AccountUtil.getInstance().getNowUser();
            long uid = nowUser != null ? nowUser.imid : 0;
            if (uid > 0) {
                try {
                    sUserPrefsName = Md5Util.md5(String.valueOf(uid));
                } catch (Exception e) {
                    LogUtil.e("PreferenceUtil", "Get user preference name fail. ");
                }
            }
        }

        return sUserPrefsName;
    }

    /**
     * Returns defValue unless a user file name is known and a user is signed in.
     */
    public static boolean getUserSwitch(String name, boolean defValue) {
        String prefsName = getUserPrefsName();
        if (!TextUtils.isEmpty(prefsName) && AccountUtil.getInstance().getNowUser() != null && !TextUtils.isEmpty(prefsName)) {
            SharedPreferences prefs = getPrefsByName(prefsName);
            return prefs.getBoolean(name, defValue);
        } else {
            return defValue;
        }
    }

    /**
     * Writes only when a user is signed in and the file name is known; otherwise the call is
     * dropped without notice.
     */
    public static void setUserSwitch(String name, boolean value) {
        String prefsName = getUserPrefsName();
        if (AccountUtil.getInstance().getNowUser() != null && !TextUtils.isEmpty(prefsName)) {
            SharedPreferences prefs = getPrefsByName(prefsName);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(name, value);
            editor.apply();
        }
    }

    public static void setUserLongForUser(String name, long value) {
        String prefsName = getUserPrefsName();
        if (AccountUtil.getInstance().getNowUser() != null && !TextUtils.isEmpty(prefsName)) {
            SharedPreferences prefs = getPrefsByName(prefsName);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(name, value);
            editor.apply();
        }
    }

    public static long getUserLongForUser(String key, long defaultValue) {
        String prefsName = getUserPrefsName();
        if (!TextUtils.isEmpty(prefsName) && AccountUtil.getInstance().getNowUser() != null && !TextUtils.isEmpty(prefsName)) {
            SharedPreferences prefs = getPrefsByName(prefsName);
            return prefs.getLong(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Without a signed-in user this returns "" rather than defaultValue.
     */
    private static String getUserStringValue(String key, String defaultValue) {
        String prefsName = getUserPrefsName();
        if (!TextUtils.isEmpty(prefsName) && AccountUtil.getInstance().getNowUser() != null && !TextUtils.isEmpty(prefsName)) {
            SharedPreferences prefs = getPrefsByName(prefsName);
            return prefs.getString(key, defaultValue);
        } else {
            return "";
        }
    }

    /**
     * Same guard as setUserSwitch; a null value removes the key, as putString with null does in
     * SharedPreferences.
     */
    private static void setUserStringValue(String key, String value) {
        String prefsName = getUserPrefsName();
        if (AccountUtil.getInstance().getNowUser() != null && !TextUtils.isEmpty(prefsName)) {
            SharedPreferences prefs = getPrefsByName(prefsName);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Serializes obj with fastjson and stores the text; nothing is written when no user is signed
     * in.
     */
    public static void saveUserJson(String key, Object obj) {
        setUserStringValue(key, JSON.toJSONString(obj));
    }

    /**
     * Stores null through setUserStringValue, which removes the key, so getUserJson then sees
     * null.
     */
    public static void clearUserJson(String key) {
        setUserStringValue(key, null);
    }

    @Nullable
    public static <T> T getUserJson(String key, Class<T> cls) {
        // A null stored string gives null without parsing; any other string is parsed into cls by
        // fastjson.
        String str = getUserStringValue(key, null);
        return str != null ? JSON.parseObject(str, cls) : null;
    }

    public static long getServerTimestamp() {
        // 0 when no user is signed in or no server time has been recorded yet.
        if (AccountUtil.getInstance().getNowUser() != null && getUserPrefsName() != null) {

            return getPrefsByName(getUserPrefsName()).getLong("sys_server_timestamp", 0L);
        } else {
            return 0;
        }
    }

    public static void updateServerTimestamp(long timestamp) {
        // Non-positive times and calls without a signed-in user are ignored.
        if (timestamp <= 0 || AccountUtil.getInstance().getNowUser() == null || getUserPrefsName() == null) {
            return;
        }

        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        long lastTimestamp = prefs.getLong("sys_server_timestamp", 0L);
        // The stored server time only moves forward: with 1000 stored, 900 is dropped and 1200
        // replaces it.
        if (timestamp > lastTimestamp) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("sys_server_timestamp", timestamp);
            editor.apply();
        }
    }

    /**
     * Same lazy caching as getUserPrefsName, but the uid comes from AccountUtil.getImid and
     * "notification" is appended before derivation, e.g. uid 42 derives from "42notification", so
     * this file differs from the user file of the same uid.
     */
    private static String getNotificationPrefsName() {
        if (TextUtils.isEmpty(sNotificationPrefsName)) {
            long uid = AccountUtil.getInstance().getImid();
            if (uid > 0) {
                try {
                    sNotificationPrefsName = Md5Util.md5(String.valueOf(uid) + "notification");
                } catch (Exception e) {
                    LogUtil.e("PreferenceUtil", "Get user preference name fail. ");
                }
            }
        }

        return sNotificationPrefsName;
    }

    /**
     * Writes without checking the key, unlike putNotificationInt and putNotificationLong.
     */
    public static void putNotificationString(String key, String value) {
        SharedPreferences prefs = getPrefsByName(getNotificationPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    static String getNotificationString(String key) {
        // An empty or null key returns "" without touching the file.
        if (TextUtils.isEmpty(key)) return "";

        SharedPreferences prefs = getPrefsByName(getNotificationPrefsName());
        return prefs.getString(key, "");
    }

    public static String getNotificationStringOrDefault(String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) return "";

        SharedPreferences prefs = getPrefsByName(getNotificationPrefsName());
        return prefs.getString(key, defaultValue);
    }

    public static void putNotificationInt(String key, int value) {
        // Empty keys and negative values are not stored, so a -1 from getNotificationIntOrMinusOne
        // means no value was stored through this method.
        if (TextUtils.isEmpty(key) || value < 0) return;

        SharedPreferences prefs = getPrefsByName(getNotificationPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getNotificationIntOrMinusOne(String key) {
        int result = -1;
        // Any exception, including ClassCastException when the key holds a non-int, is printed and
        // -1 is returned.
        try {
            SharedPreferences prefs = getPrefsByName(getNotificationPrefsName());
            result = prefs.getInt(key, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static int getNotificationIntOrDefault(String key, int defValue) {
        int result = -1;
        try {
            SharedPreferences prefs = getPrefsByName(getNotificationPrefsName());
            result = prefs.getInt(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void appendNotificationValue(String key, String value) {
        // Joins with "|" as the separator: with "a" stored, appending "b" stores "a|b"; when
        // nothing or "" is stored, just "b" is stored. A value that contains "|" is stored as it
        // is.
        String old = getNotificationString(key);
        String newValue = !TextUtils.isEmpty(old) ? (old + "|" + value) : value;
        putNotificationString(key, newValue);
    }

    public static void putNotificationLong(String key, long value) {
        // Same guard as putNotificationInt: empty keys and negative values are ignored.
        if (TextUtils.isEmpty(key) || value < 0) return;

        SharedPreferences prefs = getPrefsByName(getNotificationPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getNotificationLong(String key, long... defaultValue) {
        long result = 0;
        try {
            // Only the first vararg is used as the default; with no argument or a null array the
            // default is 0, and any exception also leaves 0.
            long defValue = defaultValue != null && defaultValue.length != 0 ? defaultValue[0] : 0;
            SharedPreferences prefs = getPrefsByName(getNotificationPrefsName());
            result = prefs.getLong(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void putVersionRecordString(String key, String value) {
        // The version_record file has a fixed name, so its entries are shared by all users and no
        // clear method in this class touches it.
        SharedPreferences prefs = getPrefsByName("version_record");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getVersionRecordString(String key) {
        SharedPreferences prefs = getPrefsByName("version_record");
        return prefs.getString(key, "");
    }

    public static void putVersionRecordInt(String key, int value) {
        SharedPreferences prefs = getPrefsByName("version_record");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getVersionRecordInt(String key) {
        SharedPreferences prefs = getPrefsByName("version_record");
        return prefs.getInt(key, 0);
    }

    public static boolean setSoftKeyboardHeight(int value) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        // Uses commit rather than apply, so the write runs synchronously on the calling thread and
        // the returned boolean reports whether it reached storage.
        return editor.putInt(SOFT_KEYBOARD_HEIGHT, value).commit();
    }

    /**
     * Reads the height written by setSoftKeyboardHeight from the user file; defaultValue is
     * returned until one is stored.
     */
    public static int getSoftKeyboardHeight(int defaultValue) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        return prefs.getInt(SOFT_KEYBOARD_HEIGHT, defaultValue);
    }

    public static void putUserStringDirect(String key, String value) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void removeUserKeyDirect(String key) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    public static String getUserStringNullable(String key) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        // Gives null when the key is absent, so a caller can tell missing from stored.
        return prefs.getString(key, null);
    }

    public static void putUserInt(String key, int value) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void removeUserKeyByName(String key) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key).apply();
    }

    /**
     * Missing keys read 0; getUserIntOrMinusOne gives -1 instead.
     */
    public static int getUserInt(String key) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        return prefs.getInt(key, 0);
    }

    public static String getContactTreeDeptRequestVersion() {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        // "" until a version has been set for this user.
        return prefs.getString(CONTACT_TREE_DEPT_REQUEST_VERSION, "");
    }

    public static void setContactTreeDeptRequestVersion(String version) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(CONTACT_TREE_DEPT_REQUEST_VERSION, version).apply();
    }

    // key按当前应用版本名区分
    public static boolean hasAppVersionFlag(String key) {
        // Keys are scoped to the installed version name, e.g. key "tip" with versionName "V" reads
        // "tip_V", so a flag set under one version name reads false again once the version name
        // changes. If the package lookup fails, the flag reads false.
        boolean bool = false;
        try {
            String versionName = HiApplication.context.getPackageManager().
                    getPackageInfo(HiApplication.context.getPackageName(), 0).versionName;
            SharedPreferences prefs = getPrefsByName(getUserPrefsName());
            bool = prefs.getBoolean(key + "_" + versionName, false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return bool;
    }

    public static void setAppVersionFlag(String key, boolean value) {
        // Writes under the same key-plus-version name as hasAppVersionFlag; a failing package
        // lookup skips the write.
        try {
            String versionName = HiApplication.context.getPackageManager().
                    getPackageInfo(HiApplication.context.getPackageName(), 0).versionName;
            SharedPreferences prefs = getPrefsByName(getUserPrefsName());
            prefs.edit().putBoolean(key + "_" + versionName, value).apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static int getUserIntOrMinusOne(String key) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        // -1 tells a missing key apart from a stored 0, unlike getUserInt.
        return prefs.getInt(key, -1);
    }

    public static void putUserIntValue(String key, int value) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void setNeedSetAccount(boolean needSetAccount) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(NEED_SET_ACCOUNT, needSetAccount);
        editor.apply();
    }

    public static boolean isNeedSetAccount() {
        // Global and defaults to true, so it reads true until setNeedSetAccount(false) is stored.
        return sPrefs.getBoolean(NEED_SET_ACCOUNT, true);
    }

    public static void clearUserFlag(String key) {
        // Writes false instead of removing the key, so getUserFlagOrTrue then reads false rather
        // than its true default.
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        prefs.edit().putBoolean(key, false).apply();
    }

    public static boolean getUserFlagOrTrue(String key) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        return prefs.getBoolean(key, true);
    }

    public static int getLuckyMoneyLikeNumConfig() {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        // Defaults when nothing is stored: 500 here, 100 for the random count, 20000 for the
        // total, 200 for the single amount and 0.01 for the like minimum.
        return prefs.getInt(LUCK_MONEY_LIKE_NUM_CONFIG, 500);
    }

    public static void setLuckyMoneyLikeNumConfig(int num) {
        getPrefsByName(getUserPrefsName()).edit().putInt(LUCK_MONEY_LIKE_NUM_CONFIG, num).apply();
    }

    public static int getLuckyMoneyRandomNumConfig() {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        return prefs.getInt(LUCK_MONEY_RANDOM_NUM_CONFIG, 100);
    }

    public static void setLuckyMoneyRandomNumConfig(int num) {
        getPrefsByName(getUserPrefsName()).edit().putInt(LUCK_MONEY_RANDOM_NUM_CONFIG, num).apply();
    }

    public static int getLuckyMoneyTotalMoneyConfig() {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        return prefs.getInt(LUCK_MONEY_TOTAL_MONEY_CONFIG, 20000);
    }

    public static void setLuckyMoneyTotalMoneyConfig(int num) {
        // The input is divided by 100 with integer division before storing, e.g. 30000 is stored
        // as 300 and 150 as 1; the getter returns the stored value unchanged.
        num /= 100;
        getPrefsByName(getUserPrefsName()).edit().putInt(LUCK_MONEY_TOTAL_MONEY_CONFIG, num).apply();
    }

    public static int getLuckyMoneySingleMoneyConfig() {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        return prefs.getInt(LUCK_MONEY_SINGLE_MONEY_CONFIG, 200);
    }

    public static void setLuckyMoneySingleMoneyConfig(int num) {
        // Same integer division by 100: 500 is stored as 5 and 99 as 0.
        num /= 100;
        getPrefsByName(getUserPrefsName()).edit().putInt(LUCK_MONEY_SINGLE_MONEY_CONFIG, num).apply();
    }

    public static float getLuckyMoneyLikeSingleMinConfig() {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        return prefs.getFloat(LUCK_MONEY_LIKE_SINGLE_MONEY_MIN_CONFIG, 0.01f);
    }

    public static void setLuckyMoneyLikeSingleMinConfig(int num) {
        // Stored as a float after dividing by 100, e.g. 1 becomes 0.01 and 250 becomes 2.5,
        // subject to float rounding.
        getPrefsByName(getUserPrefsName()).edit().putFloat(LUCK_MONEY_LIKE_SINGLE_MONEY_MIN_CONFIG, (float) num / 100).apply();
    }

    public static int getContactFriendTabIndex() {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        return prefs.getInt(CONTACT_FRIEND_TAB_INDEX, 0);
    }

    public static void setContactFriendTabIndex(final int index) {
        getPrefsByName(getUserPrefsName()).edit().putInt(CONTACT_FRIEND_TAB_INDEX, index).apply();
    }

    public static void setF2fCreateActiveTime(int f2fActiveTime) {
        PreferenceUtil.putGlobalInt(F2F_CREATE_ACITE_TIME_CONFIG, f2fActiveTime);
    }

    public static int getF2fCreateActiveTime() {
        // Global, and 30 until a value is set.
        return getGlobalInt(F2F_CREATE_ACITE_TIME_CONFIG, 30);
    }

    /**
     * Get last modify time from cache
     *
     * @param groupId groupId
     * @return last modify time
     */
    public static Long getGroupAppLastModified(long groupId) {
        // Keys are "group_app_lm@" followed by the group id, e.g. group 42 uses "group_app_lm@42";
        // 0 means nothing cached.
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        String key = "group_app_lm@";
        return prefs.getLong(key + groupId, 0);

    }

    /**
     * Set last modify time to cache
     *
     * @param lastModified *
     * @param groupId      *
     */
    public static void setGroupAppLastModified(long lastModified, long groupId) {
        // Negative times are ignored; 0 is written.
        if (lastModified < 0) return;
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        String key = "group_app_lm@";
        editor.putLong(key + groupId, lastModified);
        editor.apply();
    }

    public static void clearGroupAppLastModified() {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        // Takes a snapshot of all entries first, then removes each key that starts with
        // "group_app_lm@" through one editor and one apply; other keys are kept.
        Map<String, ?> allData = prefs.getAll();

        prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : allData.keySet()) {
            if (key.indexOf("group_app_lm@") == 0) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void setEnterpriseAgentEnabled(boolean value) {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enterprise_agent", value);
        editor.apply();
    }

    public static boolean isEnterpriseAgentEnabled() {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        // Defaults to true for users with no stored value.
        return prefs.getBoolean("enterprise_agent", true);
    }

    public static void markBeepGuideShown() {
        SharedPreferences prefs = getPrefsByName(getUserPrefsName());
        SharedPreferences.Editor editor = prefs.edit();
        // Stores false under "beep_guide"; the key is absent until this is called.
        editor.putBoolean("beep_guide", false);
        editor.apply();
    }

    public static Long getLongValue(String key) {
        // Missing keys read 0, and the result is boxed into a Long.
        return getPrefsByName(getUserPrefsName()).getLong(key, 0L);
    }

    public static void putLongValue(String key, long value) {
        SharedPreferences sp = getPrefsByName(getUserPrefsName());
        sp.edit().putLong(key, value).apply();
    }

    public static Long getErpPinEventSession() {
        return getPrefsByName(getUserPrefsName()).getLong(ERP_PINEVENT_CHANGED_SESSION_SP_NAME, 0);
    }

    public static void setErpPinEventSession(long session) {
        getPrefsByName(getUserPrefsName()).edit().putLong(ERP_PINEVENT_CHANGED_SESSION_SP_NAME, session).apply();
    }

    /**
     * Picks one of three paths. With the new strategy already on, the id comes from
     * getDeviceIdFromSim. Otherwise, if the current corp is not authed and a user file is known,
     * the strategy is switched on, the stored sim_slot_device_id is blanked, and the id is built
     * the same way. In the remaining case a stored "id,slot" value yields its part before the
     * first comma, and an empty one makes SimSlotLogic build the code from the user's account and
     * mobile.
     */
    public static String getDeviceId() {
        String deviceId;
        if (isUsingNewDeviceIdStrategy()) {
            deviceId = getDeviceIdFromSim();
        } else if (!CorpLogic.getInstance().isCurrentCorpAuthed()
                && !TextUtils.isEmpty(getUserPrefsName())) {
            LogUtil.w("UuidLogic-NewDeviceId", "Use new deviceId strategy at first time");
            enableNewDeviceIdStrategy();
            getPrefsByName(getUserPrefsName()).edit().putString("sim_slot_device_id", "").apply();
            deviceId = getDeviceIdFromSim();
        } else {
            String simSlotDeviceId = getPrefsByName(getUserPrefsName())
                    .getString("sim_slot_device_id", "");
            if (TextUtils.isEmpty(simSlotDeviceId)) {
                UserAccount nowUser = AccountUtil.getInstance().getNowUser();
                deviceId = SimSlotLogic.getInstance().buildSimCode(HiApplication.context,
                        nowUser != null ? nowUser.account : null,
                        nowUser != null ? nowUser.getMobile() : null);
            } else {
                // For example, "abc,1" gives "abc", and a value without a comma is returned whole.
                deviceId = simSlotDeviceId.split(",")[0];
            }
        }
        return deviceId;
    }

    /**
     * Passes the stored sim_slot_device_id along with the user's account and mobile, or null for
     * both when nobody is signed in. A HiException from UuidUtil.generateUuid is logged and turned
     * into "", so callers get "" rather than an exception.
     */
    private static String getDeviceIdFromSim() {
        String deviceId;
        try {
            UserAccount nowUser = AccountUtil.getInstance().getNowUser();
            deviceId = UuidUtil.generateUuid(HiApplication.context,
                    nowUser != null ? nowUser.account : null,
                    nowUser != null ? nowUser.getMobile() : null,
                    getPrefsByName(getUserPrefsName()).getString("sim_slot_device_id", ""));
        } catch (HiException e) {
            LogUtil.e("UuidLogic-NewDeviceId", "", e);
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * Empty ids, and any id under the new strategy, are stored as given. Otherwise the SIM slot
     * index is looked up: -2 stores "", and any other index stores "id,slot", e.g. "abc" in slot 1
     * becomes "abc,1", which getDeviceId splits back to "abc".
     */
    public static void setDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId) || isUsingNewDeviceIdStrategy()) {
            getPrefsByName(getUserPrefsName()).edit().putString("sim_slot_device_id",
                    deviceId).apply();
        } else {
            int simSlot = SimSlotLogic.getInstance().getSimSlotIndex(deviceId);
            if (simSlot == -2) {
                getPrefsByName(getUserPrefsName()).edit().putString("sim_slot_device_id",
                        "").apply();
            } else {
                getPrefsByName(getUserPrefsName()).edit().putString("sim_slot_device_id",
                        deviceId + ',' + simSlot).apply();
            }
        }
    }

    public static void clearChatCallTipsCancel() {
        getPrefsByName(getUserPrefsName()).edit().remove(CALL_TIPS_CANCEL).apply();
    }

    public static void setDataFreeStatus(String result) {
        putGlobalString(DATA_FREE_STATUS, result);
    }

    public static String getDataFreeStatus() {
        // Null when nothing was stored, unlike getGlobalString, which gives "".
        return getGlobalStringOrDefault(DATA_FREE_STATUS, null);
    }

    public static void setAppEnterClickTimestamp(long timestamp) {
        putGlobalLong(APP_ENTER_CLICK_TIMESTAMP, timestamp);
    }

    public static long getAppEnterClickTimestamp() {
        return getGlobalLongOrDefault(APP_ENTER_CLICK_TIMESTAMP, 0);
    }

    public static void setDeviceLinkageGuid(int guid) {
        putGlobalInt(DEVICE_LINKAGE_GUID, guid);
    }

    public static int getDeviceLinkageGuid() {
        return getGlobalInt(DEVICE_LINKAGE_GUID, 0);
    }

    /**
     * 1 once the guide of the phone box has been shown, 0 before.
     */
    public static void setHiboxGuideShown(int shown) {
        putGlobalInt(HIBOX_GUIDE_SHOWN, shown);
    }

    public static int getHiboxGuideShown() {
        return getGlobalInt(HIBOX_GUIDE_SHOWN, 0);
    }

    public static void setUnitySearchTopicSwitch(int code) {
        putGlobalInt(UNITY_SEARCH_TOPIC_SWITCH, code);
    }

    public static int getUnitySearchTopicSwitch() {
        return getGlobalInt(UNITY_SEARCH_TOPIC_SWITCH, 0);
    }

    public static void setVoipRecordGuid(boolean isGuid) {
        putGlobalBoolean(VOIP_RECORD_GUID, isGuid);
    }

    public static boolean isVoipRecordGuid() {
        return getGlobalBoolean(VOIP_RECORD_GUID, false);
    }

    public static void setUserPrivacyAgreed(boolean agreed) {
        // true stores the current time and false stores 0; isUserPrivacyAgreementValid measures
        // from that time.
        putUserLongValue(USER_PRIVACY_AGREEMENT, agreed ? System.currentTimeMillis() : 0L);
    }

    public static boolean isUserPrivacyAgreementValid() {
        // Valid for one day after agreeing: if the agreement was stored at time T, it stays valid
        // while now is before T plus 86,400,000 ms. A stored 0 or missing value makes the
        // difference about the whole span since the epoch, so it reads invalid.
        return System.currentTimeMillis() - getUserLongOrDefault(USER_PRIVACY_AGREEMENT, 0) < DateUtils.DAY_IN_MILLIS;
    }

    public static void setNewNumExceptSuggested(int num) {
        // Negative counts are clamped to 0 before storing.
        putGlobalInt(NEW_NUM_EXCEPT_SUGGESTED, num < 0 ? 0 : num);
    }

    public static int getNewNumExceptSuggested() {
        return getGlobalInt(NEW_NUM_EXCEPT_SUGGESTED, 0);
    }

    public static boolean shouldShowAudioInputSwitchGuide() {
        // Defaults to true; setAudioInputSwitchGuide stores whatever flag the caller passes.
        return getGlobalBoolean(AUDIO_INPUT_SWITCH_GUIDE, true);
    }

    public static void setAudioInputSwitchGuide(boolean showed) {
        putGlobalBoolean(AUDIO_INPUT_SWITCH_GUIDE, showed);
    }

    public static boolean isUsingNewDeviceIdStrategy() {
        // Per-user flag, false until getDeviceId calls enableNewDeviceIdStrategy; once set, it
        // stays on for that user file.
        return getUserBoolean(USE_NEW_DEVICE_ID_STRATEGY, false);
    }

    private static void enableNewDeviceIdStrategy() {
        putUserBoolean(USE_NEW_DEVICE_ID_STRATEGY, true);
    }

    public static boolean hasVoipTopMgrPhoneContact() {
        return getGlobalBoolean(VOIP_TOP_MGR_HAS_PHONE_CONTACT, false);
    }

    public static void setVoipTopMgrHasPhoneContact(boolean hasContact) {
        putGlobalBoolean(VOIP_TOP_MGR_HAS_PHONE_CONTACT, hasContact);
    }

    /**
     * Holds one setting, timeLimit, and converts it to and from a one-element XML string for
     * storage in the user file; a new instance has timeLimit 0.
     */
    public static class MsgCancelConfig {
        public int timeLimit;

        public MsgCancelConfig() {
            timeLimit = 0;
        }

        String toXml() {
            // Only timeLimit is written, as the time_limit attribute of a self-closing msg_cancel
            // element, e.g. 60 gives <msg_cancel time_limit="60" />.
            String xml = "<msg_cancel time_limit=\"" + timeLimit + "\" />";
            LogUtil.I("PreferenceUtil", "toXml:: xml->" + xml);
            return xml;
        }

        /**
         * Walks pull-parser events until END_DOCUMENT and reads time_limit from each msg_cancel
         * start tag, so with several such tags the last one wins. A missing attribute gives 0, and
         * XML or IO errors are logged and the config as parsed so far is returned. A non-numeric
         * attribute makes Integer.parseInt throw NumberFormatException, which is not caught here.
         */
        static MsgCancelConfig fromXml(String xml) {
            LogUtil.I("PreferenceUtil", "MSGCancelConfig:: xml->" + xml);
            MsgCancelConfig msgCancelConfig = new MsgCancelConfig();

            StringReader reader = null;
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // trim removes surrounding whitespace before parsing.
                reader = new StringReader(xml.trim());
                parser.setInput(reader);
                int eventType;
                while ((eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        //parse when meet start tag
                        case XmlPullParser.START_TAG:
                            if ("msg_cancel".equals(parser.getName())) {
                                String timeLimitStr = parser.getAttributeValue(null, "time_limit");
                                msgCancelConfig.timeLimit = Integer.parseInt(timeLimitStr == null ? "0" : timeLimitStr);
                            }
                            break;
                    }
                    // Advances after every event type, not only start tags; without this the loop
                    // would read the same event forever.
                    parser.next();
                }
            } catch (XmlPullParserException e) {
                LogUtil.E("PreferenceUtil", "MSGCancelConfig::XmlPullParserException");
                e.printStackTrace();
            } catch (IOException e) {
                LogUtil.E("PreferenceUtil", "MSGCancelConfig::IOException");
                e.printStackTrace();
            } finally {
                // Hands the reader to IoUtils.closeQuietly whether parsing succeeded or threw.
                IoUtils.closeQuietly(reader);
            }

            return msgCancelConfig;
        }

        @Override
        public String toString() {
            return "MSGCancelConfig{" +
                    "timeLimit=" + timeLimit +
                    '}';
        }
    }
}
