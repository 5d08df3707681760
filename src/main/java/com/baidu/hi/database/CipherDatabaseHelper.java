package com.baidu.hi.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.baidu.hi.HiApplication;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.utils.LogUtil;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helper for the per-user encrypted database ("<imid>_new") that BaseDao opens for the account's
 * tables: contacts, groups, topics, conversations, settings and the other per-user lists. Its
 * schema names the tables and columns as the DAOs read and write them. Every instance is kept in
 * openHelpers so the static clear and delete methods can reach it.
 */
public class CipherDatabaseHelper extends SecureDatabaseHelper {

    private static final String TAG = "CipherDatabaseHelper";

    /** Helpers are made on the threads that first reach a DAO and closed from the key handling's. */
    private static final List<SQLiteOpenHelper> openHelpers = new CopyOnWriteArrayList<SQLiteOpenHelper>();

    /**
     * One statement a table, in the table's name order.
     */
    static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS [EmotionPackage] (_id INTEGER PRIMARY KEY, [amount] INTEGER, [description] TEXT, [download_url] TEXT, [isRecommendation] INTEGER, [name] TEXT, [order_num] INTEGER, [price] TEXT, [rank] INTEGER, [size] INTEGER, [status] INTEGER, [thumbnail_md5] TEXT, [type] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [Emotions] (_id INTEGER PRIMARY KEY, [cid] INTEGER, [fid] TEXT, [md5] TEXT, [name] TEXT, [official] INTEGER, [order_num] INTEGER, [package_id] INTEGER, [seq] INTEGER, [size] INTEGER, [status] INTEGER, [type] TEXT)",
            "CREATE TABLE IF NOT EXISTS [appcenter_app] ([app_id] INTEGER, [last_read] INTEGER, [last_update] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [block_friends] ([im_id] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [calendar_map] (_id INTEGER PRIMARY KEY, [calendar_id] INTEGER, [gen_id] TEXT, [owner_key] TEXT, [owner_type] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [cloud_file] (_id INTEGER PRIMARY KEY, [file_cpath] TEXT, [file_desc] TEXT, [file_id] TEXT, [file_local] TEXT, [file_name] TEXT, [file_path] TEXT, [file_size] TEXT, [file_type] TEXT, [thumb_data] TEXT)",
            "CREATE TABLE IF NOT EXISTS [cloud_storage] (_id TEXT PRIMARY KEY, [cid] INTEGER, [data] TEXT, [list_type] INTEGER, [seq] INTEGER, [status] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [conversation] (_id INTEGER PRIMARY KEY, [display_msg_type] INTEGER, [draft_content] TEXT, [draft_edit_time] INTEGER, [draft_is_receipt] INTEGER, [effective] INTEGER, [follow_msg_ids] TEXT, [gid] INTEGER, [group_assistant_status] INTEGER DEFAULT 0, [groupName] TEXT, [head_md5] TEXT, [is_follow_me] INTEGER, [is_top] INTEGER DEFAULT 0, [msg_body] TEXT, [msg_groupat_unread] INTEGER, [msg_groupat_unread_ids] TEXT, [msg_key_one] INTEGER, [msg_receipt_unread] INTEGER, [msg_receipt_unread_ids] TEXT, [msg_type] INTEGER, [opposite_display_name] TEXT, [opposite_uid] INTEGER, [s_msg_id_2] INTEGER, [scheme] INTEGER, [sent_status] INTEGER, [status] INTEGER, [top_timestamp] INTEGER DEFAULT 0, [type] INTEGER, [unread_count] INTEGER, [user_unread_count] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [corp] (_id INTEGER PRIMARY KEY, [corp_application_url] TEXT, [corp_entire_name] TEXT, [corp_is_manager] INTEGER, [corp_logo] TEXT, [corp_manager_info] TEXT, [corp_name] TEXT, [corp_qrcode] TEXT)",
            "CREATE TABLE IF NOT EXISTS [department_eapp] (_id INTEGER PRIMARY KEY, [corp_id] INTEGER, [dept_count_emp] INTEGER, [dept_displayname] TEXT, [dept_lm] INTEGER, [dept_name] TEXT, [dept_order] INTEGER, [dept_path] TEXT, [dept_pid] INTEGER, [dept_version] TEXT)",
            "CREATE TABLE IF NOT EXISTS [eapp] (_id INTEGER PRIMARY KEY, [auth_confirm_status] INTEGER, [class_id] INTEGER, [domain] TEXT, [ea_alerts] TEXT, [ea_app_agentid] INTEGER, [ea_corp_id] INTEGER, [ea_description] TEXT, [ea_func] TEXT, [ea_js_permission] TEXT, [ea_lm] INTEGER, [ea_logo] TEXT, [ea_lu] INTEGER, [ea_m_install_type] INTEGER, [ea_m_install_ver] TEXT, [ea_md5] TEXT, [ea_mobile_url] TEXT, [ea_msg_unread_count] INTEGER, [ea_name] TEXT, [ea_order] INTEGER, [ea_path] TEXT, [ea_position] TEXT, [ea_puid] TEXT, [ea_state] TEXT, [ea_temp_validate] TEXT, [ea_type] INTEGER, [ea_web_url] TEXT, [extension] TEXT, [is_new] INTEGER, [need_beep_gesture] INTEGER, [spec_class_id] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [eapp_category] (_id INTEGER PRIMARY KEY, [_order] INTEGER, [agent_ids] TEXT, [name] TEXT)",
            "CREATE TABLE IF NOT EXISTS [employee] (_id INTEGER PRIMARY KEY, [e_attr] TEXT, [e_card_avatar] TEXT, [e_contact_tree_flag] INTEGER, [e_corp_id] INTEGER, [e_data_code] INTEGER, [e_department] TEXT, [e_email] TEXT, [e_lm] INTEGER, [e_local_update_time] INTEGER, [e_medals] TEXT, [e_mobile] TEXT, [e_name] TEXT, [e_order] INTEGER, [e_position] TEXT, [e_status] INTEGER, [e_topMgr] INTEGER, [e_user_id] TEXT)",
            "CREATE TABLE IF NOT EXISTS [employee_department] (_id INTEGER PRIMARY KEY, [corp_id] INTEGER, [dept_id] INTEGER, [employee_id] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [file] (_id INTEGER PRIMARY KEY, [bmd5] TEXT, [file_id] TEXT, [md5] TEXT, [msg_id] TEXT, [upload_id] TEXT, [url] TEXT)",
            "CREATE TABLE IF NOT EXISTS [file_list] (_id INTEGER PRIMARY KEY, [bmd5] TEXT, [download_url] TEXT, [fid] TEXT, [from_imid] INTEGER, [gid] INTEGER, [md5] TEXT, [msg_id] TEXT, [name] TEXT, [op_type] INTEGER, [path] TEXT, [progress] INTEGER, [size] INTEGER, [status] INTEGER, [suffix] TEXT, [target_type] INTEGER, [thumbnail_url] TEXT, [time] INTEGER, [to_imid] INTEGER, [transaction_id] INTEGER, [upload_user_name] TEXT)",
            "CREATE TABLE IF NOT EXISTS [file_part] (_id INTEGER PRIMARY KEY, [count] INTEGER, [etag] TEXT, [file_id] TEXT, [md5] TEXT, [pn] INTEGER, [sign] TEXT, [size] INTEGER, [start] INTEGER, [type] INTEGER, [upload_id] TEXT)",
            "CREATE TABLE IF NOT EXISTS [friends] (_id INTEGER PRIMARY KEY, [bad_head] INTEGER, [baiduid] TEXT, [birthday] TEXT, [chat_opt] INTEGER, [corp_relation] INTEGER, [dept_pinyin] TEXT, [display_name] TEXT, [email] TEXT, [first_uflag] INTEGER, [friendee_relation] INTEGER, [gender] INTEGER, [get_latest] INTEGER, [head_md5] TEXT, [identity] INTEGER, [is_baiduer] INTEGER, [last_update_staff_timestamp] INTEGER, [local_staff_timestamp] INTEGER, [monickername] TEXT, [msg_first_merge] INTEGER, [msg_obtain_all] INTEGER, [msg_obtain_now] INTEGER, [msg_read_id] INTEGER, [msg_read_sbmi] INTEGER, [name] TEXT, [nickname] TEXT, [personal_comment] TEXT, [personal_description] TEXT, [phone] TEXT, [q_type] INTEGER, [second_uflag] INTEGER, [staff_dept] TEXT, [staff_detail] TEXT, [staff_email] TEXT, [staff_mobile] TEXT, [staff_name] TEXT, [staff_seat] TEXT, [staff_timestamp] INTEGER, [status] INTEGER, [team_id] INTEGER, [terminal_type] INTEGER, [third_uflag] INTEGER, [timestamp] INTEGER, [timestamp_old] INTEGER, [validated] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [globalsearch] (_id INTEGER PRIMARY KEY, [head] TEXT, [key] TEXT, [map] TEXT, [match_type] INTEGER, [name] TEXT, [search_time] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [group_app] (_id INTEGER PRIMARY KEY, [agent_id] INTEGER, [app_order] INTEGER, [default_entry] INTEGER, [descriptions] TEXT, [domain] TEXT, [ea_app_agentid] INTEGER, [extension] TEXT, [group_app_lm] INTEGER, [group_contact_last_read] INTEGER, [group_contact_unread_count] INTEGER, [group_frame_url] TEXT, [group_frame_url_param] TEXT, [group_id] INTEGER, [last_read] INTEGER, [last_update] INTEGER, [logo] TEXT, [mgr_url] TEXT, [mgr_url_param] TEXT, [name] TEXT, [ops] INTEGER, [robot_imid] INTEGER, [status] INTEGER, [unread_count] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [group_member] (_id INTEGER PRIMARY KEY, [card_email] TEXT, [card_name] TEXT, [card_phone] TEXT, [card_remark] TEXT, [friend_id] INTEGER, [group_at_freq] INTEGER DEFAULT 0, [group_id] INTEGER, [identity_type] INTEGER, [moniker] TEXT)",
            "CREATE TABLE IF NOT EXISTS [hi_group] (_id INTEGER PRIMARY KEY, [ban] INTEGER, [bulletin] TEXT, [card_timestamp] INTEGER, [chat_opt] INTEGER, [contacts_timestamp] INTEGER, [corp_id] INTEGER, [desc] TEXT, [friendly_level] INTEGER, [group_name] TEXT, [head] TEXT, [member_timestamp] INTEGER, [msg_obtain_all] INTEGER, [msg_obtain_now] INTEGER, [msg_read_id] INTEGER, [msg_read_sbmi] INTEGER, [order_name] TEXT, [owner] INTEGER, [quiet_join] INTEGER, [quiet_quit] INTEGER, [remark] TEXT, [scheme] INTEGER, [tag] TEXT, [timestamp] INTEGER, [validated] INTEGER, [watermark] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [keyvalue] ([content] TEXT, [key] TEXT, [type] TEXT)",
            "CREATE TABLE IF NOT EXISTS [meeting_info] (_id INTEGER PRIMARY KEY, [capacity] INTEGER, [device_info] TEXT, [hibox_imid] INTEGER, [location] TEXT, [meeting_tel] TEXT, [meetring_email] TEXT, [model] TEXT, [name] TEXT, [serial_number] TEXT, [timestamp] INTEGER, [video] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [oaattendee] (_id INTEGER PRIMARY KEY, [attendee_id] INTEGER, [avatar] TEXT, [email] TEXT, [imid] INTEGER, [name] TEXT, [relationship] INTEGER, [status] INTEGER, [task_id] INTEGER, [type] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [oatask] ([all_day] INTEGER, [archive_time] INTEGER, [cbdtarget] TEXT, [ctarget] INTEGER, [ctype] INTEGER, [delete_time] INTEGER, [description] TEXT, [duration] TEXT, [end_time] INTEGER, [finish_time] INTEGER, [guests_can_invite_others] INTEGER, [guests_can_modify] INTEGER, [guests_can_see_guests] INTEGER, [has_alarm] INTEGER, [id] INTEGER PRIMARY KEY, [isrecipient] INTEGER, [level] INTEGER, [local_event_id] INTEGER, [local_reminder_id] INTEGER, [location] TEXT, [organizer_avatar] TEXT, [organizer_bdid] TEXT, [organizer_email] TEXT, [organizer_imid] INTEGER, [organizer_name] TEXT, [rdate] TEXT, [remind_time] INTEGER, [rrule] TEXT, [src] INTEGER, [start_time] INTEGER, [start_timezone] TEXT, [status] INTEGER, [target] INTEGER, [tid] INTEGER, [title] TEXT)",
            "CREATE TABLE IF NOT EXISTS [pinevent] ([agent_id] INTEGER, [agent_name] TEXT, [chat_id] INTEGER, [chat_type] INTEGER, [corp_id] INTEGER, [createtime] INTEGER, [msg_data] TEXT, [msg_data_id] INTEGER, [msg_data_tag] TEXT, [msg_data_template] TEXT, [msg_data_type] INTEGER, [status] INTEGER, [timestamp] INTEGER, [updatetime] INTEGER, [uuid] TEXT)",
            "CREATE TABLE IF NOT EXISTS [pubaccounts] (_id INTEGER PRIMARY KEY, [agent_id] INTEGER, [block] INTEGER, [block_scheme] INTEGER, [corp_id] INTEGER, [description] TEXT, [followed] INTEGER, [func] TEXT, [head_url] TEXT, [last_update] INTEGER, [lm] INTEGER, [menu] TEXT, [msg_read_sbmi] INTEGER, [name] TEXT, [profile] TEXT, [sequnce] TEXT, [sort_pinyin] TEXT, [temp_validate] TEXT, [timestamp] INTEGER, [verify_info] TEXT)",
            "CREATE TABLE IF NOT EXISTS [sendmessage_failretry] (_id INTEGER PRIMARY KEY, [send_count] INTEGER, [send_data_body] TEXT, [send_ext1] TEXT, [send_ext2] TEXT, [send_ext3] TEXT, [send_is_xp_type] INTEGER, [send_protocol_type] TEXT, [send_seq_id] INTEGER, [send_timestamp] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [setting] (_id INTEGER PRIMARY KEY, [effective] INTEGER, [group_assistant_status] INTEGER, [multipeer_online] INTEGER, [push_message] INTEGER, [shock] INTEGER, [show_detail] INTEGER, [sound] INTEGER, [sync_conversation] INTEGER, [sync_message] INTEGER, [use_group_assistant] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [share_app_info] ([app_id] INTEGER, [app_info] TEXT, [app_key] TEXT, [app_last_time] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [system_message] (_id INTEGER PRIMARY KEY, [auto_validate] INTEGER, [basemsgid] INTEGER, [create_time] INTEGER, [display_msg] TEXT, [display_type] INTEGER, [finish_time] INTEGER, [finisher] TEXT, [finisher_name] TEXT, [finisher_uid] INTEGER, [from_account] TEXT, [from_name] TEXT, [from_uid] INTEGER, [is_bifriends] INTEGER, [message] TEXT, [msg_time] TEXT, [pic_type] INTEGER, [picture] TEXT, [req_type] INTEGER, [seq_id] INTEGER, [status] INTEGER, [to_account] TEXT, [to_name] TEXT, [to_uid] INTEGER, [ver_type] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [team] (_id INTEGER PRIMARY KEY, [alpha_numeric] INTEGER, [display_name] TEXT, [online_count] INTEGER, [team_name] TEXT, [total_count] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [topic_member] (_id INTEGER PRIMARY KEY, [friend_id] INTEGER, [friend_lid] TEXT, [group_at_freq] INTEGER, [moniker] TEXT, [order_num] INTEGER, [topic_ability] INTEGER, [topic_id] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [topics] (_id INTEGER PRIMARY KEY, [auto_name] TEXT, [chat_opt] INTEGER, [corp_id] INTEGER, [head] TEXT, [is_marked] INTEGER, [last_active_time] INTEGER, [max_num] INTEGER, [mem_status_timestamp] INTEGER, [member_num_timestamp] INTEGER, [member_timestamp] INTEGER, [my_background] TEXT, [my_nickname] TEXT, [name] TEXT, [need_refresh_members] INTEGER, [now_num] INTEGER, [order_name] TEXT, [owner_id] INTEGER, [read_sbid] INTEGER, [read_sid2] INTEGER, [remark] TEXT, [scheme] INTEGER, [show_nicknames] INTEGER, [sticky_on_top] INTEGER, [timestamp] INTEGER, [validated] INTEGER, [watermark] INTEGER)",
            "CREATE TABLE IF NOT EXISTS [voiprecord] (_id INTEGER PRIMARY KEY, [begin] INTEGER, [conf_class] INTEGER, [conf_id] TEXT, [conf_type] INTEGER, [creator] TEXT, [end] INTEGER, [imid_members] TEXT, [meeting_members] TEXT, [phone_members] TEXT, [records] TEXT, [room_ids] TEXT)",
            "CREATE TABLE IF NOT EXISTS [webview_cache] ([access_frequency] INTEGER, [app_agent_id] INTEGER, [domain] TEXT, [exclude] TEXT, [exclude_url] TEXT, [last_modifield] INTEGER, [main_path] TEXT, [status] INTEGER, [type] INTEGER)",
    };

    /** The oatask columns but its id, which version 2's step copies. */
    private static final String OATASK_COPIED_COLUMNS = "[all_day], [archive_time], [cbdtarget], [ctarget], "
            + "[ctype], [delete_time], [description], [duration], [end_time], [finish_time], "
            + "[guests_can_invite_others], [guests_can_modify], [guests_can_see_guests], [has_alarm], [isrecipient], "
            + "[level], [local_event_id], [local_reminder_id], [location], [organizer_avatar], [organizer_bdid], "
            + "[organizer_email], [organizer_imid], [organizer_name], [rdate], [remind_time], [rrule], [src], "
            + "[start_time], [start_timezone], [status], [target], [tid], [title]";

    /**
     * One hook is shared by every helper. SQLCipher calls preKey before it applies the key to a
     * connection and postKey right after, so the iteration count has to be set in preKey to take
     * part in deriving the key.
     */
    private static final SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
        @Override
        public void preKey(SQLiteDatabase database) {
            // Same key-derivation iteration count as the other per-user databases.
            database.rawExecSQL("PRAGMA cipher_default_kdf_iter = 4000;");
        }

        @Override
        @SuppressLint("ObsoleteSdkInt")
        public void postKey(SQLiteDatabase database) {
            // WAL keeps its log in the -wal and -shm side files next to the database, which is why
            // deleteDatabase removes those names too.
            database.rawExecSQL("PRAGMA journal_mode = WAL;");
        }
    };

    /**
     * This is the one handle the helper hands out. It is guarded by the instance lock that
     * getDatabase and close both take, and it is null after close.
     */
    private SQLiteDatabase database;

    public CipherDatabaseHelper(String dbName) {
        // Schema version 2. A new file gets onCreate's full schema at this version directly, while
        // an existing file with a lower stored version goes through onUpgrade when it is opened.
        super(HiApplication.context, dbName, null, 2, hook);
        // The helper is added before any open, so clearCache can close it even if its database was
        // never opened. The private list is only ever added to, so it keeps every helper built in
        // the process.
        openHelpers.add(this);
        LogUtil.i(TAG, "CipherDB::CipherDatabaseHelper() " + dbName);
    }

    /**
     * Synchronized, so two threads reaching a DAO together get the same handle instead of opening
     * the file twice. A close from clearCache between two calls only makes the next call reopen.
     */
    @Override
    public synchronized SQLiteDatabase getDatabase() throws SQLException {
        // Opens lazily with the current user key and reopens whenever the handle is null or closed.
        if (database == null || !database.isOpen()) {
            // The key is read again at every reopen, so after a key change and clearCache the file
            // opens with the new key. The first open of a file is also where onCreate or onUpgrade
            // runs.
            database = getWritableDatabase(CipherDbLogic.getUserDbKey());
        }
        return database;
    }

    /**
     * Takes the same lock as getDatabase, so a handle is never closed while another thread is
     * assigning it.
     */
    @Override
    public synchronized void close() throws SQLException {
        if (null != database && database.isOpen()) {
            // A failure while closing is logged and swallowed, so the field is still cleared and
            // the superclass still closes its own reference.
            try {
                database.close();
            } catch (Exception e) {
                LogUtil.e(TAG, "close", e);
            }
        }
        // The field is cleared even when the handle was already closed, so getDatabase's null
        // check alone decides whether to reopen.
        database = null;
        super.close();
    }

    /**
     * Runs once, on the first getWritableDatabase of a file with no schema version. The file is
     * then stamped with version 2, so onUpgrade's step for version 1 never runs on it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.i(TAG, "CipherDB::onCreate()");
        // Every statement uses CREATE TABLE IF NOT EXISTS, so a table that already exists is left
        // as it is instead of failing the create.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
        // Each composite index serves queries that filter on its leading columns. For example,
        // conversation can be searched by msg_type and opposite_uid, or group_member by group_id
        // alone.
        db.execSQL("create index if not exists idxConversation1 on conversation(msg_type,opposite_uid,gid)");
        db.execSQL("create index if not exists idxGroupMember1 on group_member(group_id,friend_id)");
        db.execSQL("create index if not exists idxTopicMember1 on topic_member(topic_id,friend_id)");
        // SettingDbUtil reads and updates only the row with _id 1: it starts with the switches on
        // and the group assistant off.
        db.execSQL("INSERT INTO setting (_id, sound, shock, push_message, sync_conversation, sync_message, "
                + "multipeer_online, show_detail, use_group_assistant) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{1, 1, 1, 1, 1, 1, 1, 1, 0});
    }

    /**
     * getWritableDatabase calls this with the file's stored version when that version is below the
     * constructor's 2. A file already at version 2 never comes here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.i(TAG, "CipherDB::onUpgrade() oldVersion: " + oldVersion + " newVersion: " + newVersion);
        // Each step falls through to the next, so they apply in order from oldVersion.
        switch (oldVersion) {
            case 1:
                // Version 1 made oatask's local id a plain column (every row read id 0): the table
                // is made again with the id as its key, and its rows copied, each given its id.
                db.execSQL("ALTER TABLE [oatask] RENAME TO [oatask_1]");
                // After the rename no [oatask] table exists, so the matching CREATE TABLE IF NOT
                // EXISTS really creates it. Only the oatask statement contains the bracketed name
                // [oatask], so no other table is touched.
                for (String sql : CREATE_TABLES) {
                    if (sql.contains("[oatask]")) {
                        db.execSQL(sql);
                    }
                }
                // id is left out of both column lists. As an INTEGER PRIMARY KEY it takes the next
                // rowid for each copied row, so three rows that all read id 0 become ids 1, 2 and
                // 3 in the fresh table.
                db.execSQL("INSERT INTO [oatask] (" + OATASK_COPIED_COLUMNS + ") SELECT " + OATASK_COPIED_COLUMNS
                        + " FROM [oatask_1]");
                // The old table is dropped only after the copy has run; if the INSERT throws, this
                // line is not reached and the old rows remain in oatask_1.
                db.execSQL("DROP TABLE [oatask_1]");
            // Any other stored version, and the end of case 1, change nothing here.
            default:
                break;
        }
    }

    /**
     * Closes every helper of the user database, so the next getDatabase opens it with the current
     * key.
     */
    public static void clearCache() {
        LogUtil.d(TAG, "CipherDB::clearCache");
        // CopyOnWriteArrayList lets this loop run while other threads build helpers. The loop
        // walks a snapshot, so a helper added during it is not closed here.
        for (SQLiteOpenHelper openHelper : openHelpers) {
            // Each close takes that helper's lock, so a thread in the middle of getDatabase
            // finishes its open before the handle is closed.
            openHelper.close();
        }
    }

    /**
     * Closes the helpers, then removes the database file and its side files.
     */
    public static void deleteDatabase(Context context, String dbName) {
        LogUtil.e(TAG, "CipherDB::deleteDatabase. user start " + dbName);
        // Handles are closed first so that no helper keeps the file open while it is removed. A
        // later getDatabase on any helper then creates a fresh file through onCreate.
        clearCache();
        context.deleteDatabase(dbName);
        // The side files are removed by name as well. deleteDatabase's boolean result is ignored,
        // so a name with no file is simply passed over.
        context.deleteDatabase(dbName + "-journal");
        context.deleteDatabase(dbName + "-wal");
        context.deleteDatabase(dbName + "-shm");
        LogUtil.e(TAG, "CipherDB::deleteDatabase end.");
    }

    /**
     * Reads one row of the table, so that a file that can't be opened with the key throws here.
     */
    public static void probeTable(SQLiteDatabase database, String tableName) {
        Cursor cur = null;
        try {
            // Nothing is caught, so an exception from the query reaches the caller unchanged, and
            // the finally block still closes any cursor that was made. A table with no rows passes
            // just as one with rows does.
            cur = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 1 OFFSET 0", (String[]) null);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Whether the table has the column.
     */
    public static boolean hasColumn(SQLiteDatabase database, String tableName, String columnName) {
        Cursor cur = null;
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the column names.
            cur = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", (String[]) null);
            // getColumnIndex gives -1 for a name the result lacks, so a missing column gives
            // false. An error such as a missing table is logged below and also gives false.
            return cur != null && cur.getColumnIndex(columnName) != -1;
        } catch (Exception ex) {
            LogUtil.e(TAG, "hasColumn " + tableName + "." + columnName, ex);
            return false;
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Builds the ALTER statement only; the caller runs it. For example, (friends, nickname, TEXT)
     * gives "alter table friends add [nickname] TEXT", with the column bracketed and the table
     * name used as given.
     */
    public static String buildAddColumnSql(String tableName, String columnName, String columnType) {
        return "alter table " + tableName + " add [" + columnName + "] " + columnType;
    }
}
