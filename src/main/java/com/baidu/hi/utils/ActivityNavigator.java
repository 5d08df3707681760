/*
 * Static helpers that start activities through explicit Intents: each launcher builds an Intent
 * aimed at a given Activity class, copies its key/value arguments into extras, and calls
 * startActivity or startActivityForResult on the supplied context. Matching getters read those
 * extras back from an Activity's launch Intent and fall back to a default when the activity, key,
 * Intent or extra is missing. ContactsSelectBuilder gathers the contact-picker options into one
 * Intent through chained setters before a final start call. Some launchers return early on a null
 * context and others do not, so callers of the unguarded ones must pass a non-null context.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.activities.SendGroupValidateMsg;
import com.baidu.hi.activities.SendValidateMsg;
import com.baidu.hi.activities.ShareMultiTargetSelect;
import com.baidu.hi.activities.ShareTargetSelect;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.task.views.TaskSelectContactsActivity_;

import java.util.ArrayList;
import java.util.Map;

/**
 * <页面跳转辅助类>
 */
public class ActivityNavigator {
    /**
     * 添加转场动画的页面跳转
     *
     * @param context
     * @param cls
     */
    public static void startActivityWithAnim(Context context, Class<?> cls) {
        // A null context or class makes this a no-op. After starting, the context is cast to
        // Activity to apply the transition, so a non-Activity context throws ClassCastException;
        // overridePendingTransition is called right after startActivity so that it applies to this
        // launch.
        if (context != null && cls != null) {
            Intent intent = new Intent();
            intent.setClass(context, cls);
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(R.anim.act_finish_in_from_left,
                    R.anim.act_finish_out_to_right);
        }
    }

    /**
     * 简单的activity跳转
     *
     * @param context
     * @param cls
     */
    public static void startActivity(final Context context, final Class<?> cls) {
        // Same launch without the animation; a null argument silently skips it, while several
        // helpers below have no such guard.
        if (context != null && cls != null) {
            Intent intent = new Intent();
            intent.setClass(context, cls);
            context.startActivity(intent);
        }
    }

    /**
     * 简单的activity跳转
     *
     * @param context
     * @param cls
     */
    public static void startActivityWithExtra(Context context, Class<?> cls, String name, String value) {
        // No null check here: a null context throws NullPointerException. The value is stored as a
        // String extra, so the target reads it with getStringExtra or this class's getStringExtra.
        Intent intent = new Intent();
        intent.putExtra(name, value);
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * 简单的activity跳转
     *
     * @param context
     * @param cls
     */
    public static void startActivityWithExtras(Context context, Class<? extends Activity> cls,
                                               String name1, String value1, String name2, String value2) {
        // Both pairs share one extras bundle, so if name1 equals name2 the second value replaces
        // the first. Here cls must be an Activity subclass, unlike the Class<?> parameters
        // elsewhere.
        Intent intent = new Intent();
        intent.putExtra(name1, value1);
        intent.putExtra(name2, value2);
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * Stored as a primitive long extra, so the target reads it with getLongExtra or this class's
     * getLongExtra.
     */
    public static void startActivityWithLongExtra(Context context, Class<?> cls, String name, long value) {
        Intent intent = new Intent();
        intent.putExtra(name, value);
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * The Parcelable goes into the extras under name; the target reads it back with
     * getParcelableExtra below.
     */
    public static void startActivityWithParcelable(Context context, Class<?> cls,
                                                   String name, Parcelable parcelable) {
        Intent intent = new Intent();
        intent.putExtra(name, parcelable);
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * 简单的activity跳转
     *
     * @param context
     * @param cls
     */
    public static void startActivityWithTwoLongExtras(Context context, Class<?> cls,
            String name1, long value1, String name2, long value2) {
        // Two primitive long extras; if the names collide, the later pair wins.
        Intent intent = new Intent();
        intent.putExtra(name1, value1);
        intent.putExtra(name2, value2);
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * 启动Activity并传递一个long类型和一个int类型的参数
     * @param context
     * @param cls
     * @param name1
     * @param value1
     * @param name2
     * @param value2
     */
    public static void startActivityWithLongAndIntExtras(Context context, Class<?> cls, String name1, long value1, String name2, int value2) {
        // Returns without launching on a null context. The boxed Long.valueOf(value1) makes Java
        // pick putExtra(String, Serializable) instead of putExtra(String, long), so the first
        // extra is stored as a Serializable Long while value2 stays a plain int.
        if(context == null){
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(name1, Long.valueOf(value1));
        intent.putExtra(name2, value2);
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * Each entry becomes one String extra; an empty map launches with no extras, and a null map
     * throws NullPointerException at entrySet.
     */
    public static void startActivityWithMap(
            final Context context, final Class<?> cls, final Map<String, String> extras) {
        Intent intent = new Intent();
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    public static void startActivityWithMixedExtras(
            Context context, Class<?> cls, String name1, long value1, String name2, int value2, String name3, String value3) {
        // Like startActivityWithLongAndIntExtras plus a String extra, but with no null-context
        // guard; value1 is again boxed into the Serializable overload.
        Intent intent = new Intent();
        intent.putExtra(name1, Long.valueOf(value1));
        intent.putExtra(name2, value2);
        intent.putExtra(name3, value3);
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    public static void startActivityWithLocationInfo(Context context, Class<?> cls,
                                                     String imIdStr, long imId, String chatIdStr, int chatId,
                                                     String msgIdStr, int msgId, String msgLocationStr, MsgLocationInfo msgLocation) {
        if(context == null){
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(imIdStr, Long.valueOf(imId));
        intent.putExtra(chatIdStr, chatId);
        intent.putExtra(msgIdStr, msgId);
        intent.putExtra(msgLocationStr, msgLocation);
        // Sets the class loader used when these extras are unparcelled, so the MsgLocationInfo
        // value can be resolved with the app's own classes.
        intent.setExtrasClassLoader(context.getClassLoader());
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * Same pattern as startActivityWithLocationInfo, with gid, groupId and chatId as int extras;
     * imId is boxed and so goes through the Serializable overload.
     */
    public static void startActivityWithLocationAndIds(Context context, Class<?> cls,
                                                      String imIdStr, long imId,
                                                      String gidStr, int gid,
                                                      String groupIdStr, int groupId,
                                                      String chatIdStr, int chatId,
                                                      String msgLocationStr, MsgLocationInfo msgLocation) {
        if(context == null){
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(imIdStr, Long.valueOf(imId));
        intent.putExtra(gidStr, gid);
        intent.putExtra(groupIdStr, groupId);
        intent.putExtra(chatIdStr, chatId);
        intent.putExtra(msgLocationStr, msgLocation);
        intent.setExtrasClassLoader(context.getClassLoader());
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * id1 is boxed as in the helpers above and id2 and id3 are ints; there is no null-context
     * guard.
     */
    public static void startActivityWithIdExtras(Context context, Class<?> cls,
                                                 String idStr1, long id1, String idStr2, int id2, String idStr3, int id3) {
        Intent intent = new Intent();
        intent.putExtra(idStr1, Long.valueOf(id1));
        intent.putExtra(idStr2, id2);
        intent.putExtra(idStr3, id3);
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * id1 goes in unboxed, so it is a primitive long extra, and id2 is a String extra.
     */
    public static void startActivityWithStringExtra(Context context, Class<?> cls,
            String idStr1, long id1, String idStr2, String id2) {
        Intent intent = new Intent();
        intent.putExtra(idStr1, id1);
        intent.putExtra(idStr2, id2);
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * Same as startActivityWithStringExtra with a third String extra.
     */
    public static void startActivityWithStringExtras(Context context, Class<?> aClass,
           String idStr1, long id1, String idStr2, String id2, String idStr3, String id3) {
        Intent intent = new Intent();
        intent.putExtra(idStr1, id1);
        intent.putExtra(idStr2, id2);
        intent.putExtra(idStr3, id3);
        intent.setClass(context, aClass);
        context.startActivity(intent);
    }

    /**
     * id1 is a primitive long extra and id2 to id4 are int extras.
     */
    public static void startActivityWithIntExtras(Context context, Class<?> cls,
            String idStr1, long id1, String idStr2, int id2, String idStr3, int id3, String idStr4, int id4) {
        Intent intent = new Intent();
        intent.putExtra(idStr1, id1);
        intent.putExtra(idStr2, id2);
        intent.putExtra(idStr3, id3);
        intent.putExtra(idStr4, id4);
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * 通过key获取intent传递过来的字符串参数
     * @param activity
     * @param key
     * @return
     */
    public static String getStringExtra(Activity activity, String key) {
        // Returns null when the activity, key or launch Intent is null or the key is absent, so
        // callers must handle null even for expected keys.
        String value = null;
        if (activity != null && key != null) {
            Intent intent = activity.getIntent();
            if (intent != null && intent.hasExtra(key)) {
                value = intent.getStringExtra(key);
            }
        }

        return value;
    }

    /**
     * 通过key获取intent传递过来的int参数
     * @param activity
     * @param key
     * @return
     */
    public static int getIntExtra(Activity activity, String key, int defVal) {
        // defVal doubles as the result: it is overwritten only when the extra exists, and it also
        // serves as the fallback passed to getIntExtra.
        if (activity != null && key != null) {
            Intent intent = activity.getIntent();
            if (intent != null && intent.hasExtra(key)) {
                defVal = intent.getIntExtra(key, defVal);
            }
        }

        return defVal;
    }

    /**
     * 通过key获取intent传递过来的long参数
     * @param activity
     * @param key
     * @return
     */
    public static long getLongExtra(Activity activity, String key) {
        // A missing extra and a stored 0 both return 0, so callers cannot tell them apart from the
        // result.
        long value = 0;
        if (activity != null && key != null) {
            Intent intent = activity.getIntent();
            if (intent != null && intent.hasExtra(key)) {
                value = intent.getLongExtra(key, 0);
            }
        }

        return value;
    }

    /**
     * 通过key获取intent传递过来的boolean参数
     * @param activity
     * @param key
     * @return
     */
    public static boolean getBooleanExtra(Activity activity, String key) {
        // Any missing piece yields false, the same result as an explicit false extra.
        boolean value = false;
        if (activity != null && key != null) {
            Intent intent = activity.getIntent();
            if (intent != null && intent.hasExtra(key)) {
                value = intent.getBooleanExtra(key, false);
            }
        }
        return value;
    }

    /**
     * Returns null rather than an empty list when absent; T is not checked, so the element type
     * the caller assigns to must match what was put in.
     */
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Activity activity, String key) {
        ArrayList<T> data = null;
        if (activity != null && key != null) {
            Intent intent = activity.getIntent();
            if (intent != null && intent.hasExtra(key)) {
                data = intent.getParcelableArrayListExtra(key);
            }
        }
        return data;
    }

    /**
     * 通过key获取intent传递过来的Parcelable参数
     * @param activity
     * @param key
     * @return
     */
    public static Parcelable getParcelableExtra(Activity activity, String key) {
        // Returns null when absent; callers cast the result to the concrete Parcelable type.
        Parcelable data = null;
        if (activity != null && key != null) {
            Intent intent = activity.getIntent();
            if (intent != null && intent.hasExtra(key)) {
                data = intent.getParcelableExtra(key);
            }
        }
        return data;
    }

    /**
     * Starts SendValidateMsg with the fixed keys name and imId, imId as a primitive long; no
     * result is awaited.
     */
    public static void startSendValidateMsg(Context context, String name, long imId){
        final Intent in = new Intent(context, SendValidateMsg.class);
        in.putExtra("name", name);
        in.putExtra("imId", imId);
        context.startActivity(in);
    }

    /**
     * Needs an Activity for startActivityForResult; request code 0 routes the reply to that
     * activity's onActivityResult.
     */
    public static void startSendGroupValidateMsg(Activity context, String name, long imId){

        final Intent in = new Intent(context, SendGroupValidateMsg.class);
        in.putExtra("name", name);
        in.putExtra("imId", imId);
        context.startActivityForResult(in, 0);
    }

    /**
     * chatId and taskId go in as longs, chatType and select as ints, and the selected members as a
     * parcelable list under contacts; request code 12 identifies the reply in the caller's
     * onActivityResult.
     */
    public static void startTaskSelectContacts(Activity activity, long chatId, int chatType, int select, long taskId, ArrayList<ContactsSelectSort> selectMembers, ContactsSelectSort orgnizeContacts) {
        final Intent in = new Intent(activity, TaskSelectContactsActivity_.class);
        in.putExtra("chatid", chatId);
        in.putExtra("chattype", chatType);
        in.putExtra("orgnizer", orgnizeContacts);
        in.putExtra("select", select);
        in.putExtra("taskId", taskId);
        in.putParcelableArrayListExtra("contacts", selectMembers);
        activity.startActivityForResult(in, 12);
    }

    /**
     * Copies each member's friend id into a long array so the picker opens with them preselected;
     * the member count sent equals that array's length, the cap is 100, and the request code 12 is
     * the same value startTaskSelectContacts uses. Example: members with ids 5, 8 and 9 send [5,
     * 8, 9] and a count of 3. An empty list sends an empty array and 0, and a null list throws
     * NullPointerException.
     */
    public static void startContactsSelect(Activity activity, ArrayList<ContactsSelectSort> selectMembers) {
        long[] defaultSelectSet = new long[selectMembers.size()];
        for (int i = 0; i < selectMembers.size(); i++) {
            defaultSelectSet[i] = selectMembers.get(i).getFriendId();
        }
        new ContactsSelectBuilder(activity)
                .setStartFrom("start_from_create_todo")
                .setSelectMemberNum(defaultSelectSet.length)
                .setSelectMemberMaxNum(100)
                .setDefaultSelectFriends(defaultSelectSet)
                .startForResult(12);
    }

    /**
     * Fluent builder for the contact picker: the constructor creates the Intent aimed at
     * ContactsSelect, each setter adds one extra and returns this so calls chain, and nothing
     * launches until start or startForResult. Setting the same option twice keeps the last value.
     */
    public static class ContactsSelectBuilder {
        private final Context context;
        private final Intent intent;
        public ContactsSelectBuilder(Context context) {
            this.context = context;
            intent = new Intent(context, ContactsSelect.class);
        }

        //说明从哪里进来的
        public ContactsSelectBuilder setStartFrom(String from) {
            intent.putExtra("start_from_key", from);
            return this;
        }

        //设置默认选中的用户
        public ContactsSelectBuilder setDefaultSelectFriends(long[] selectFriends) {
            intent.putExtra("key_default_select_friends", selectFriends);
            return this;
        }

        //设置imid
        public ContactsSelectBuilder setImId(long imId) {
            intent.putExtra("key_imid", imId);
            return this;
        }

        //设置不可选的用户
        public ContactsSelectBuilder setCannotSelectFriends(long[] cannotSelectFriends) {
            intent.putExtra("key_cannot_select_friends", cannotSelectFriends);
            return this;
        }

        //设置已经选择人数
        public ContactsSelectBuilder setSelectMemberNum(int num) {
            intent.putExtra("key_select_member_num", num);
            return this;
        }

        //设置最大选择人数
        public ContactsSelectBuilder setSelectMemberMaxNum(int maxNum) {
            intent.putExtra("key_select_member_max_num", maxNum);
            return this;
        }

        /**
         * A name equal to one of the keys set above overwrites that option, since all extras share
         * one bundle.
         */
        public ContactsSelectBuilder putExtra(String name, String value) {
            intent.putExtra(name, value);
            return this;
        }

        public ContactsSelectBuilder setFlags(int flags) {
            // setFlags replaces any flags set before rather than adding to them.
            intent.setFlags(flags);
            return this;
        }

        public void start() {
            // A null context skips the launch silently.
            if (context != null) {
                context.startActivity(intent);
            }
        }

        public void startForResult(int requestCode) {
            // A result can only go back to an Activity, so any other context, or null, makes this
            // a silent no-op.
            if (context instanceof Activity) {
                ((Activity)context).startActivityForResult(intent, requestCode);
            }
        }
    }

    public static void startShareTargetSelect(Context context, SelectParameters params, Bundle bundle) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ShareTargetSelect.class);
        // Null params or bundle are simply left out; the bundle is merged after params, so a
        // bundle key named parameters would replace them.
        if (params != null) {
            intent.putExtra("parameters", params);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /**
     * Same flow as startShareTargetSelect, aimed at ShareMultiTargetSelect.
     */
    public static void startShareMultiTargetSelect(Context context, SelectParameters params, Bundle bundle) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ShareMultiTargetSelect.class);
        if (params != null) {
            intent.putExtra("parameters", params);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }
}
