/*
 * Opens one user's SQLCipher message database with the key from CipherDbLogic and creates its
 * one-to-one, group and topic message tables with their indexes. Each helper registers itself in a
 * static list so that closeAllHelpers and deleteDatabase can close every handle before memory is
 * released or files are removed. getDatabase keeps a single writable handle and reopens it lazily
 * after close or reset. The schema is at version 2, and onUpgrade brings version 1 files up by
 * adding follow_users.
 */
package com.baidu.hi.database;

import android.annotation.SuppressLint;
import android.content.Context;

import com.baidu.hi.HiApplication;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.utils.DatabaseColumnUtil;
import com.baidu.hi.utils.LogUtil;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MsgSQLHelper extends SecureDatabaseHelper {
	
	private static final String TAG = "MsgSQLHelper";
	
	/**
	 * The list is static and shared across databases. CopyOnWriteArrayList lets the loops below
	 * iterate while other threads construct helpers, without ConcurrentModificationException.
	 */
	private static final List<SQLiteOpenHelper> openHelpers = new CopyOnWriteArrayList<SQLiteOpenHelper>();
	
	/**
	 * preKey runs before the key is applied and sets the default key-derivation iteration count.
	 * postKey runs after keying and switches the journal to write-ahead logging. Because of WAL,
	 * deleteDatabase also removes the -wal and -shm files.
	 */
	private static final SQLiteDatabaseHook hook = new SQLiteDatabaseHook(){
        @Override
        @SuppressLint("ObsoleteSdkInt")
		public void postKey(SQLiteDatabase database){
            LogUtil.d(TAG, "CipherDB::postKey");
            database.rawExecSQL("PRAGMA journal_mode = WAL;");   
            LogUtil.d(TAG, "CipherDB::journal_mode_WAL");
        }

        @Override
        public void preKey(SQLiteDatabase database){
            LogUtil.d(TAG, "CipherDB::preKey");
            database.rawExecSQL("PRAGMA cipher_default_kdf_iter = 4000;");
        }
    };
	
	private SQLiteDatabase database;
	
	public MsgSQLHelper(String dbName) {
		// Version 2 must stay in step with onUpgrade: opening a version 1 file calls onUpgrade(db,
		// 1, 2), while a new file goes through onCreate.
		super(HiApplication.context, dbName, null, 2, hook);
		openHelpers.add(this);
		LogUtil.i(TAG, "CipherDB::MsgSQLHelper()");
	}

	@Override
	public SQLiteDatabase getDatabase() throws SQLException {
		// The handle is reopened when it was never opened or has since been closed. After close or
		// reset, the next call therefore opens the database again with the current user key.
		if(database == null || !database.isOpen()){
			database = getWritableDatabase(CipherDbLogic.getUserDbKey());
			LogUtil.e(TAG, "CipherDB::MSG::getWritableDatabase");
		}
		return database;
	}

	@Override
	public void close() throws SQLException {
		// Closes only the handle cached by getDatabase. Exceptions are printed rather than thrown.
		if(null != database && database.isOpen()){
			try{
				database.close();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public static void deleteDatabase(Context context, String dbName){
		LogUtil.e(TAG, "CipherDB::deleteDatabase. user start " + dbName);
		// Every registered helper is closed first, including helpers for other database names, so
		// no handle stays open on the files being deleted.
		for (SQLiteOpenHelper openHelper : openHelpers){
			openHelper.close();
		}
		context.deleteDatabase(dbName);
		context.deleteDatabase(dbName + "-journal");
		context.deleteDatabase(dbName + "-wal");//write-ahead log
		context.deleteDatabase(dbName + "-shm");//shared memory
		LogUtil.e(TAG, "CipherDB::deleteDatabase end.");
	}
	
	public static void closeAllHelpers(){
		LogUtil.d(TAG, "CipherDB::closeAllDBHelper ");
		for (SQLiteOpenHelper openHelper : openHelpers){
			LogUtil.d(TAG, "CipherDB::close -->   " + openHelper);
			openHelper.close();
		}
		// The list is emptied after closing, so helpers built later start a fresh list through
		// their constructors. releaseMemory then asks SQLCipher to free what it can.
		openHelpers.clear();
		SQLiteDatabase.releaseMemory();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtil.i(TAG, "CipherDB::onCreate() ");

		// 单聊消息表
		db.execSQL("CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, base_msg_id LONG, msg_id LONG, msg_sub_id INTEGER,msg_key_one LONG, msg_key_two TEXT, msg_body TEXT, thumbnail_url TEXT, in_out BOOL NOT NULL, read_or_not BOOL NOT NULL, sent_status INTEGER NOT NULL, opposite_uid LONG NOT NULL, msg_ctime LONG NOT NULL, msg_type INTEGER NOT NULL, system_msg_type INTEGER NOT NULL, display_name TEXT, head_url TEXT, opposite_owner LONG, display_msg TEXT, display_msg_type INTEGER, display_time TEXT, agree INTEGER, isgray INTEGER, display_img_type INTEGER, account TEXT , is_parse INTEGER , share_object TEXT,s_msg_id_2 LONG, cut_count INTEGER, has_pic INTEGER, xlarge_size LONG, xlarge_url TEXT, raw_msg TEXT, cfn_string TEXT, flag LONG, receipt_unread_count INTEGER, from_type TEXT,follow_users TEXT NULL)");
		
		// 群聊消息表
		db.execSQL("CREATE TABLE IF NOT EXISTS group_message (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, base_msg_id LONG, msg_id LONG,msg_sub_id INTEGER,msg_key_one LONG, msg_key_two TEXT, msg_body TEXT, thumbnail_url TEXT, in_out BOOL NOT NULL, read_or_not BOOL NOT NULL, sent_status INTEGER NOT NULL, opposite_uid LONG NOT NULL, msg_ctime LONG NOT NULL, msg_type INTEGER NOT NULL, system_msg_type INTEGER NOT NULL, display_name TEXT, head_url TEXT, opposite_owner LONG, display_msg TEXT, display_msg_type INTEGER, display_time TEXT, agree INTEGER, isgray INTEGER, display_img_type INTEGER, account TEXT , is_parse INTEGER , share_object TEXT,s_msg_id_2 LONG, cut_count INTEGER , raw_msg TEXT, has_pic INTEGER, xlarge_size LONG, xlarge_url TEXT, cfn_string TEXT, group_at_me INTEGER, flag LONG, receipt_unread_count INTEGER, group_at_me_2 INTEGER, from_type TEXT,follow_users TEXT NULL)");
		
		// 话题群聊消息表
		db.execSQL("CREATE TABLE IF NOT EXISTS topic_message (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, base_msg_id LONG, msg_id LONG,msg_sub_id INTEGER,msg_key_one LONG, msg_key_two TEXT, msg_body TEXT, thumbnail_url TEXT, in_out BOOL NOT NULL, read_or_not BOOL NOT NULL, sent_status INTEGER NOT NULL, opposite_uid LONG NOT NULL, msg_ctime LONG NOT NULL, msg_type INTEGER NOT NULL, system_msg_type INTEGER NOT NULL, display_name TEXT, head_url TEXT, opposite_owner LONG, display_msg TEXT, display_msg_type INTEGER, display_time TEXT, agree INTEGER, isgray INTEGER, display_img_type INTEGER, account TEXT , is_parse INTEGER , share_object TEXT,s_msg_id_2 LONG, cut_count INTEGER, raw_msg TEXT, has_pic INTEGER, xlarge_size LONG, xlarge_url TEXT, cfn_string TEXT, group_at_me INTEGER, flag LONG, receipt_unread_count INTEGER, group_at_me_2 INTEGER, from_type TEXT,follow_users TEXT NULL)");

		//建立索引
		db.execSQL("create index if not exists idxMessage1 on message(base_msg_id,msg_id,opposite_uid,msg_ctime)");
		// The group and topic indexes add opposite_owner after the four columns that the message
		// index shares.
		db.execSQL("create index if not exists idxGMessage1 on group_message(base_msg_id,msg_id,opposite_uid,msg_ctime,opposite_owner)");
		db.execSQL("create index if not exists idxTMessage1 on topic_message(base_msg_id,msg_id,opposite_uid,msg_ctime,opposite_owner)");

		// The second index set leads with the conversation column (opposite_uid for one-to-one,
		// opposite_owner for group and topic), followed by msg_type and msg_key_one.
		db.execSQL("create index if not exists idxMessage2 on message(opposite_uid,msg_type,msg_key_one)");
		db.execSQL("create index if not exists idxGMessage2 on group_message(opposite_owner,msg_type,msg_key_one)");
		db.execSQL("create index if not exists idxTMessage2 on topic_message(opposite_owner,msg_type,msg_key_one)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.i(TAG, "CipherDB::onUpgrade() oldVersion: " + oldVersion + " newVersion: " + newVersion);
		// case 1 has no break, so any case added after it would also run for older versions.
		// addColumnIfAbsent leaves a table unchanged if follow_users is already there. A fresh
		// version 2 database never reaches this, because onCreate already declares follow_users.
		switch (oldVersion) {
			case 1:
				DatabaseColumnUtil.addColumnIfAbsent(db, "message", "follow_users", "TEXT", null);
				DatabaseColumnUtil.addColumnIfAbsent(db, "group_message", "follow_users", "TEXT", null);
				DatabaseColumnUtil.addColumnIfAbsent(db, "topic_message", "follow_users", "TEXT", null);
			default:
				break;
		}
	}

	/**
	 * Closes the handle; the next getDatabase opens the database again.
	 */
	public void reset() {
		close();
		// Nulling the field sends the next getDatabase down the reopen branch even if close left
		// the handle in an unexpected state.
		database = null;
	}
}
