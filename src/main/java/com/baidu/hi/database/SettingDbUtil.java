/*
 * Reads and writes the setting table, which holds one account's notification and sync switches in
 * the row with _id 1, mapped to a NotifySettings object. getInstance caches one instance per
 * account id in utilsCache and returns null without an account id. Each enable or disable method
 * writes 1 or 0 into one column of that row with raw SQL, then rereads the row through getSetting,
 * so callers get the stored state back. Positions in settingColumns tie object fields to table
 * columns, and toValues and parseEntity use the same index for each field.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.NotifySettings;
import com.baidu.hi.utils.LogUtil;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 设置表数据库工具类
 */
public class SettingDbUtil extends BaseDao {


    private final int dbVersion = 0x01;


    private SettingDbUtil(String uid) {
        super(uid);
    }

    /**
     * 创建创建SettingDbUtil工具类
     *
     * @return SettingDbUtil工具类
     */
    public static SettingDbUtil getInstance() {
        SettingDbUtil instance = null;
        String curUid = AccountUtil.getInstance().getImidString();
        if ((curUid != null) && !curUid.isEmpty()) {
            // The suffix keeps this entry apart from the send-retry DAO's entry for the same
            // account in utilsCache.
            String key = curUid + "_SettingDBUtil";
            instance = (SettingDbUtil) utilsCache.get(key);
            if (instance == null) {
                synchronized (SettingDbUtil.class) {
                    instance = (SettingDbUtil) utilsCache.get(key);
                    if (instance == null) {
                        instance = new SettingDbUtil(curUid);
                        utilsCache.put(key, instance);
                    }
                }
            }
        }
        reportCall(instance, curUid,  "SettingDBUtil");
        return instance;
    }


    /**
     * The array is public and used by position: index 1 is sound and index 8 is
     * use_group_assistant, and the methods below refer to columns by these indexes rather than by
     * name.
     */
    public static final String[] settingColumns = new String[]{
            "_id",
            "sound",
            "shock",
            "push_message",
            "sync_conversation",
            "sync_message",
            "multipeer_online",
            "show_detail",
            "use_group_assistant"
    };


    @Override
    protected String[] getColumns() {

        return settingColumns;
    }


    @Override
    protected String getTable() {

        return "setting";
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return parseEntity(cursor);
    }

    @Override
    public ContentValues toValues(Object obj) {
        return toValues((NotifySettings) obj);
    }

    /**
     * 将NotifySettings实体对象转为ContentValues
     *
     * @param notifySetting NotifySettings实体对象
     * @return 消息表的key与实体值对应关系
     */
    public ContentValues toValues(NotifySettings notifySetting) {
        ContentValues values = new ContentValues();
        // Fields map to columns by index. hideAvatar goes to sync_conversation, previewMessage to
        // sync_message and vibrateOnly to use_group_assistant, so the sync and group assistant
        // methods below change these same fields.
        values.put(settingColumns[1], notifySetting.sound ? 1 : 0);
        values.put(settingColumns[2], notifySetting.shock ? 1 : 0);
        values.put(settingColumns[3], notifySetting.push ? 1 : 0);
        values.put(settingColumns[4], notifySetting.hideAvatar ? 1 : 0);
        values.put(settingColumns[5], notifySetting.previewMessage ? 1 : 0);
        values.put(settingColumns[6], notifySetting.multipeerOnline ? 1 : 0);
        values.put(settingColumns[7], notifySetting.showDetail ? 1 : 0);
        values.put(settingColumns[8], notifySetting.vibrateOnly ? 1 : 0);
        //  在对NotifySettings类进行修改后这里也要加上一个字段的存在
        return values;
    }

    /**
     * 根据cursor创建NotifySettings实体对象
     *
     * @param cursor cursor对象
     * @return NotifySettings实体对象
     */
    public NotifySettings parseEntity(Cursor cursor) {
        LogUtil.d("SettingDBUtil", "======>create()");
        NotifySettings notifySettings = new NotifySettings();
        // Each flag is read from the same index that toValues writes it to, through the inherited
        // getBoolean.
        notifySettings.sound = getBoolean(cursor, settingColumns[1]);
        notifySettings.shock = getBoolean(cursor, settingColumns[2]);
        notifySettings.push = getBoolean(cursor, settingColumns[3]);
        notifySettings.hideAvatar = getBoolean(cursor, settingColumns[4]);
        notifySettings.previewMessage = getBoolean(cursor, settingColumns[5]);
        notifySettings.multipeerOnline = getBoolean(cursor, settingColumns[6]);
        notifySettings.showDetail = getBoolean(cursor, settingColumns[7]);
        notifySettings.vibrateOnly = getBoolean(cursor, settingColumns[8]);
        // The row comes from the signed-in user's own database.
        notifySettings.loggedIn = true;
        //         在对NotifySettings类进行修改后这里也要加上一个字段的存在
        LogUtil.d("SettingDBUtil", "settins is " + notifySettings);
        return notifySettings;
    }

    /**
     * 获取设置实体对象
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings getSetting() {
        // Treats the table as the single row with _id 1, the same row that setColumn updates.
        return (NotifySettings) get(1L);
    }

    /**
     * 启动同步会话
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings enableSyncConversation() {
        // Writes the column, then rereads the row, so the returned object reflects the database.
        // If row 1 does not exist, the update changes nothing.
        setColumn(settingColumns[4], 1);
        return getSetting();
    }

    /**
     * 禁用同步会话
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings disableSyncConversation() {
        // Because the column is sync_conversation, the reread object shows this change in its
        // hideAvatar field.
        setColumn(settingColumns[4], 0);
        return getSetting();
    }

    /**
     * 启动同步消息
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings enableSyncMessage() {
        // sync_message is the column that parseEntity reads into previewMessage, so this flips
        // that field in the returned object.
        setColumn(settingColumns[5], 1);
        return getSetting();
    }

    /**
     * 禁用同步消息
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings disableSyncMessage() {
        setColumn(settingColumns[5], 0);
        return getSetting();
    }


    /**
     * 启动声音
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings enableSound() {
        setColumn(settingColumns[1], 1);
        return getSetting();
    }

    /**
     * 禁用声音
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings disableSound() {
        setColumn(settingColumns[1], 0);
        return getSetting();
    }


    /**
     * 启动震动
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings enableShock() {
        setColumn(settingColumns[2], 1);
        return getSetting();
    }

    /**
     * 禁用震动
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings disableShock() {
        setColumn(settingColumns[2], 0);
        return getSetting();
    }

    /**
     * 启动推送消息
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings enablePushMessage() {
        setColumn(settingColumns[3], 1);
        return getSetting();
    }

    /**
     * 启用展示详情
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings enableShowDetail() {
        setColumn(settingColumns[7], 1);
        return getSetting();
    }

    /**
     * 禁用展示详情
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings disableShowDetail() {
        setColumn(settingColumns[7], 0);
        return getSetting();
    }


    /**
     * 禁用推送消息
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings disablePushMessage() {
        setColumn(settingColumns[3], 0);
        return getSetting();
    }

    /**
     * 启用多端在线显示
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings enableMultipeerOnline() {
        setColumn(settingColumns[6], 1);
        return getSetting();
    }

    /**
     * 禁用多端在线显示
     *
     * @return NotifySettings设置实体对象
     */
    public NotifySettings disableMultipeerOnline() {
        setColumn(settingColumns[6], 0);
        return getSetting();
    }

    /**
     * 设置群助手状态
     *
     * @param enable true 开启群助手 false 关闭群助手
     * @return NotifySettings设置实体对象
     */
    public NotifySettings setGroupAssistant(boolean enable) {
        // Besides storing the flag, switches every conversation with msg_type 1001: enabling sets
        // effective 1 and group_assistant_status 0, while disabling sets effective 0 and
        // group_assistant_status -1.
        setColumn(settingColumns[8], enable ? 1 : 0);
        // 同时更新下群助手会话的状态
        ContentValues contentValues = new ContentValues();
        contentValues.put("effective", enable ? 1 : 0);
        contentValues.put("group_assistant_status", enable ? 0 : -1);
        ConversationDBUtil
                .getInstance().updateWhere(contentValues,
                        "msg_type=?",
                        new String[]{String.valueOf(1001)});
        // Reads the row after both writes, so the result shows the new use_group_assistant value.
        return getSetting();
    }

    private void setColumn(String key, int value) {
        // key and value are joined straight into the statement, so key must be one of the
        // settingColumns names.
        String sql = "update setting SET " + key + " = " + value + " WHERE _id =  1";
        execSql(sql);

    }



    /**
     * 删除云文件的movie 表和cloud_file 表数据
     */
    public boolean clearAllCloudFile() {
        // When the method returns, the result is true; a failure in getDatabase or a delete
        // propagates as an exception instead.
        boolean success = true;
        SQLiteDatabase db = null;
        try {
            db = getHelper().getDatabase();
            db.beginTransaction();
            db.delete("movie_play", null, null);
            db.delete("cloud_file", null, null);
            // Marking success before endTransaction commits both deletes together. If either
            // delete throws, endTransaction runs without the mark and neither table is cleared.
            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return success;
    }

    /**
     * 预热数据库
     */
    public void warmUpDatabase() {
        // Opening the database here takes the cost of the first open ahead of the first real
        // query.
        getHelper().getDatabase();
    }
}
