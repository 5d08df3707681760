/*
 * Keeps named badge flags in notification preferences, grouped into five flag sets keyed by set
 * ID. markGroupShown writes 1 to a group's flags, choosing a subset based on the activity on top
 * and ScreenMetrics.displayFlag. loadIdSet reads the stored id lists behind three of the groups.
 * refreshVersionFlags compares the locally shown version and the installed version with the
 * recorded update version. It then either marks the setting group or resets two of its flags, and
 * posts a PostNotificationEvent in both cases; scheduleVersionCheck runs it on the thread pool.
 */
package com.baidu.hi.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.activities.About;
import com.baidu.hi.activities.ExpressionMarket;
import com.baidu.hi.activities.PublicAccountActivity;
import com.baidu.hi.activities.Setting;
import com.baidu.hi.bean.event.PostNotificationEvent;
import com.baidu.hi.eapp.view.EappMoreActivity;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.ScreenMetrics;

import java.util.HashSet;
import java.util.Set;

public class NewFeatureFlags {

    /**
     * Maps each *_SET_ID to its flag set and is filled once in the static block. A flag name can
     * belong to more than one set: FLAG_CONTACT_FOURTH_TAB is in both the emotion set and the
     * config set.
     */
    private final static LongSparseArray<HashSet<String>> flagSetsByGroup = new LongSparseArray<>();

    public static final long CONVERSATION_POP_SET_ID = 1000000L;
    public static final long ME_EMOTION_SET_ID = 1000001L;
    public static final long ME_MORE_SET_ID = 1000002L;
    public static final long ME_SETTING_SET_ID = 1000003L;
    public static final long CONTACT_PUBLIC_SET_ID = 1000004L;

    private final static HashSet<String> emotionFlags;
    private final static HashSet<String> thirdTabFlags;
    private final static HashSet<String> configFlags;
    private final static HashSet<String> fourthTabFlags;
    private final static HashSet<String> conversationPopFlags;

    public static final String FLAG_CONTACT_FOURTH_TAB = "flag_contact_fourth_tab";
    public static final String FLAG_CONTACT_SECOND_TAB = "flag_contact_second_tab";
    public static final String FLAG_CONTACT_THIRD_TAB = "flag_contact_thrid_tab";
    public static final String FLAG_CONTACT_LIST_ITEM_FOURTH = "flag_contact_list_item_fourth";
    public static final String FLAG_CONTACT_THIRD_NAV = "flag_contact_third_navi";

    public static final String ME_LIST_ITEM_EMOTION = "me_list_item_emotion";
    public static final String FLAG_CHAT_EMOTION = "flag_chat_emotion";

    public static final String FLAG_CONVERSATION_POP_CREATE_TOPIC = "flag_conversation_pop_create_topic";
    public static final String FLAG_CONVERSATION_POP_ADD_CONTACT = "flag_conversation_pop_add_contact";
    public static final String FLAG_CONVERSATION_POP_QRCODE = "flag_conversation_pop_qrcode";
    public static final String FLAG_CONVERSATION_POP_CREATE_TODO = "flag_conversation_pop_create_todo";
    public static final String FLAG_CONVERSATION_POP_CREATE_NOTES = "flag_conversation_pop_create_notes";

    public static final String ME_LIST_ITEM_CONFIG = "me_list_item_config";
    public static final String SETTING_LIST_ITEM_VERSION = "setting_list_item_version";

    static {

        emotionFlags = new HashSet<>();
        emotionFlags.add(FLAG_CONTACT_FOURTH_TAB);
        emotionFlags.add(ME_LIST_ITEM_EMOTION);
        emotionFlags.add(FLAG_CHAT_EMOTION);

        // ME_MORE_SET_ID
        thirdTabFlags = new HashSet<>();
        thirdTabFlags.add(FLAG_CONTACT_THIRD_TAB);
        thirdTabFlags.add(FLAG_CONTACT_THIRD_NAV);

        fourthTabFlags = new HashSet<>();
        fourthTabFlags.add(FLAG_CONTACT_SECOND_TAB);
        fourthTabFlags.add(FLAG_CONTACT_LIST_ITEM_FOURTH);

        configFlags = new HashSet<>();
        configFlags.add(FLAG_CONTACT_FOURTH_TAB);
        configFlags.add(ME_LIST_ITEM_CONFIG);
        configFlags.add(SETTING_LIST_ITEM_VERSION);

        conversationPopFlags = new HashSet<>();
        conversationPopFlags.add(FLAG_CONVERSATION_POP_CREATE_TOPIC);
        conversationPopFlags.add(FLAG_CONVERSATION_POP_ADD_CONTACT);
        conversationPopFlags.add(FLAG_CONVERSATION_POP_QRCODE);
        conversationPopFlags.add(FLAG_CONVERSATION_POP_CREATE_TODO);
        conversationPopFlags.add(FLAG_CONVERSATION_POP_CREATE_NOTES);


        flagSetsByGroup.put(CONVERSATION_POP_SET_ID, conversationPopFlags);
        flagSetsByGroup.put(ME_EMOTION_SET_ID, emotionFlags);
        flagSetsByGroup.put(ME_MORE_SET_ID, thirdTabFlags);
        flagSetsByGroup.put(ME_SETTING_SET_ID, configFlags);
        flagSetsByGroup.put(CONTACT_PUBLIC_SET_ID, fourthTabFlags);

    }

    /**
     * Returns the ids stored as a "|"-separated string, so "12|34" gives {12, 34}. Only the
     * emotion, more and contact-public set IDs have a stored list; any other ID, or an empty
     * string, yields an empty set. A non-numeric piece makes Long.parseLong throw
     * NumberFormatException, which is not caught here.
     */
    public static Set<Long> loadIdSet(long setId) {
        Set<Long> ids = new HashSet<>();
        String idStr = null;
        if (setId == ME_EMOTION_SET_ID) {
            idStr = PreferenceUtil.getNotificationString("new_emotion_list");
        } else if (setId == ME_MORE_SET_ID) {
            idStr = PreferenceUtil.getNotificationString("new_app_list");
        } else if (setId == CONTACT_PUBLIC_SET_ID) {
            idStr = PreferenceUtil.getNotificationString("new_public_account_list");
        }
        if (!TextUtils.isEmpty(idStr)) {
            String[] idArr = idStr.split("\\|");
            for (String newId : idArr) {
                ids.add(Long.parseLong(newId));
            }
        }
        return ids;
    }


    /**
     * Dispatches to the marker for the group. CONVERSATION_POP_SET_ID and unknown IDs write
     * nothing.
     */
    public static void markGroupShown(long setId) {
        if (setId == ME_EMOTION_SET_ID) {
            markEmotionShown();
        } else if (setId == ME_MORE_SET_ID) {
            markThirdTabShown();
        } else if (setId == CONTACT_PUBLIC_SET_ID) {
            markFourthTabShown();
        } else if (setId == ME_SETTING_SET_ID) {
            markConfigShown();
        }
    }

    /**
     * Compares up to four dot-separated numeric parts, treating missing parts as 0 and ignoring
     * any part beyond the fourth. For example, "5.2" against "5.10" compares 2 with 10 and returns
     * true, while "5.2.0" against "5.2" finds all parts equal and returns false. An empty
     * compareTo gives false, and an empty version gives true.
     */
    public static boolean isVersionLess(String version, String compareTo) {
        if (TextUtils.isEmpty(compareTo)) {
            return false;
        }
        if (TextUtils.isEmpty(version)) {
            return true;
        }
        String[] curArr = version.split("\\.");
        String[] comArr = compareTo.split("\\.");
        for (int i = 0; i < 4; i++) {
            int curV = 0;
            try {
                // A non-numeric part in version ends the comparison with true, while a non-numeric
                // part in compareTo ends it with false.
                curV = i < curArr.length ? Integer.valueOf(curArr[i]) : 0;
            } catch (Exception e) {
                return true;
            }
            try {
                int comV = i < comArr.length ? Integer.valueOf(comArr[i]) : 0;
                if (curV < comV) {
                    return true;
                } else if (curV > comV) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static void markEmotionShown() {
        // When the main screen shows display 3, or ExpressionMarket is on top, only the two
        // emotion item flags are set and FLAG_CONTACT_FOURTH_TAB is left as is. Otherwise all
        // three flags in emotionFlags are set.
        if (BaseActivity.getTopActivity() instanceof MainActivity && ScreenMetrics.displayFlag == 3) {
            PreferenceUtil.putNotificationInt(ME_LIST_ITEM_EMOTION, 1);
            PreferenceUtil.putNotificationInt(FLAG_CHAT_EMOTION, 1);
        } else if (BaseActivity.getTopActivity() instanceof ExpressionMarket) {
            PreferenceUtil.putNotificationInt(ME_LIST_ITEM_EMOTION, 1);
            PreferenceUtil.putNotificationInt(FLAG_CHAT_EMOTION, 1);
        } else {
            for (String flagStr : emotionFlags) {
                PreferenceUtil.putNotificationInt(flagStr, 1);
            }
        }
    }

    private static void markFourthTabShown() {
        // On main display 1, or in PublicAccountActivity, only FLAG_CONTACT_LIST_ITEM_FOURTH is
        // set; otherwise FLAG_CONTACT_SECOND_TAB is set too.
        if (BaseActivity.getTopActivity() instanceof MainActivity && ScreenMetrics.displayFlag == 1) {
            PreferenceUtil.putNotificationInt(FLAG_CONTACT_LIST_ITEM_FOURTH, 1);
        } else if (BaseActivity.getTopActivity() instanceof PublicAccountActivity) {
            PreferenceUtil.putNotificationInt(FLAG_CONTACT_LIST_ITEM_FOURTH, 1);
        } else {
            for (String flagStr : fourthTabFlags) {
                PreferenceUtil.putNotificationInt(flagStr, 1);
            }
        }
    }

    private static void markThirdTabShown() {
        // On main display 2, or in EappMoreActivity, only FLAG_CONTACT_THIRD_NAV is set; otherwise
        // FLAG_CONTACT_THIRD_TAB is set as well.
        if (BaseActivity.getTopActivity() instanceof MainActivity && ScreenMetrics.displayFlag == 2) {
            PreferenceUtil.putNotificationInt(FLAG_CONTACT_THIRD_NAV, 1);
        } else if (BaseActivity.getTopActivity() instanceof EappMoreActivity) {
            PreferenceUtil.putNotificationInt(FLAG_CONTACT_THIRD_NAV, 1);
        } else {
            for (String flagStr : thirdTabFlags) {
                PreferenceUtil.putNotificationInt(flagStr, 1);
            }
        }
    }

    private static void markConfigShown() {
        // Main display 3 sets the me-list config flag and the version item flag, and Setting or
        // About sets only the version item flag. Anywhere else, all three config flags are set,
        // including FLAG_CONTACT_FOURTH_TAB.
        if (BaseActivity.getTopActivity() instanceof MainActivity && ScreenMetrics.displayFlag == 3) {
            PreferenceUtil.putNotificationInt(ME_LIST_ITEM_CONFIG, 1);
            PreferenceUtil.putNotificationInt(SETTING_LIST_ITEM_VERSION, 1);
        } else if (BaseActivity.getTopActivity() instanceof Setting) {
            PreferenceUtil.putNotificationInt(SETTING_LIST_ITEM_VERSION, 1);
        } else if (BaseActivity.getTopActivity() instanceof About) {
            PreferenceUtil.putNotificationInt(SETTING_LIST_ITEM_VERSION, 1);
        } else {
            for (String flagStr : configFlags) {
                PreferenceUtil.putNotificationInt(flagStr, 1);
            }
        }
    }


    /**
     * Performs blocking preference and package-manager reads; scheduleVersionCheck runs it on a
     * pool thread.
     */
    static void refreshVersionFlags(Context context) {

        String curVersion = PreferenceUtil.getNotificationString("local_shown_version");
        String comVersion = PreferenceUtil.getVersionRecordString("update_version_code");
        PackageManager pm = context.getPackageManager();
        String appVersion = null;
        try {
            // If the package lookup fails, appVersion stays null, which isVersionLess treats as
            // less than any non-empty comVersion.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Both the shown version and the installed version must be below the recorded update
        // version. For example, shown "5.1", installed "5.1" and recorded "5.2" marks the setting
        // group. An empty recorded version makes both checks false and takes the reset branch.
        if (isVersionLess(curVersion, comVersion) && isVersionLess(appVersion, comVersion)) {
            markGroupShown(ME_SETTING_SET_ID);
            HiApplication.getInstance().postBusEvent(new PostNotificationEvent(ME_SETTING_SET_ID));
        } else {
            // Resets only FLAG_CONTACT_FOURTH_TAB and ME_LIST_ITEM_CONFIG to 0;
            // SETTING_LIST_ITEM_VERSION keeps its stored value.
            PreferenceUtil.putNotificationInt(FLAG_CONTACT_FOURTH_TAB, 0);
            PreferenceUtil.putNotificationInt(ME_LIST_ITEM_CONFIG, 0);
            HiApplication.getInstance().postBusEvent(new PostNotificationEvent(ME_SETTING_SET_ID));
        }

    }


    /**
     * The task captures the context and uses it later on a pool thread.
     */
    public static void scheduleVersionCheck(final Context context) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                refreshVersionFlags(context);
            }
        });
    }
}
