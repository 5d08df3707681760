/*
 * Opens one user's SQLCipher note database with the key from CipherDbLogic and creates the note
 * table, indexed on noteId and updateTime, and the noteDir table. Each helper registers itself in
 * a static list so that closeAllHelpers and deleteDatabase can close every open handle first.
 * getDatabase keeps one writable handle and reopens it when closed. The schema is at version 2,
 * and upgrading from 1 adds the note format column and sets it to 1 on existing rows.
 */
package com.baidu.hi.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import com.baidu.hi.HiApplication;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class NoteSQLHelper extends SecureDatabaseHelper {
	
	private static final String TAG = "NoteSQLHelper";
	
	private static final List<NoteSQLHelper> openHelpers = new CopyOnWriteArrayList<NoteSQLHelper>();
	
	/**
	 * preKey sets the key-derivation iteration count before keying. postKey runs after the key is
	 * applied.
	 */
	private static final SQLiteDatabaseHook hook = new SQLiteDatabaseHook(){
		@Override
		public void preKey(SQLiteDatabase database){
			LogUtil.d(TAG, "CipherDB::preKey");
			database.rawExecSQL("PRAGMA cipher_default_kdf_iter = 4000;");
		}

		@Override
		@SuppressLint("ObsoleteSdkInt")
		public void postKey(SQLiteDatabase database){
			LogUtil.d(TAG, "CipherDB::postKey");
			// WAL is switched on only above API level 10. On older platforms the database keeps
			// its default journal mode.
			if(Build.VERSION.SDK_INT > 10){
				database.rawExecSQL("PRAGMA journal_mode = WAL;");	
				LogUtil.d(TAG, "CipherDB::journal_mode_WAL");
			}
		}
	};
	
	private SQLiteDatabase database;
	
	public NoteSQLHelper(String dbName) {
		super(HiApplication.context, dbName, null, 2, hook);
		openHelpers.add(this);
		LogUtil.i(TAG, "CipherDB::NoteSQLHelper()");
	}

	@Override
	public SQLiteDatabase getDatabase() throws SQLException {
		if(database == null || !database.isOpen()){
			// The handle is reopened with the current user key whenever it is missing or closed,
			// so a helper can be reused after close.
			database = getWritableDatabase(CipherDbLogic.getUserDbKey());			
			LogUtil.e(TAG, "CipherDB::NOTE::getWritableDatabase");
		}
		return database;
	}

	@Override
	public void close() throws SQLException {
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
		for (SQLiteOpenHelper openHelper : openHelpers){
			openHelper.close();
		}
		// Clearing the list after closing means helpers built later register into an empty list.
		openHelpers.clear();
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
		openHelpers.clear();
		SQLiteDatabase.releaseMemory();
	}

	private static String buildIndexSql(String tableName, String columnName) {
		// With "note" and "noteId" this yields "create index note_noteId on note (noteId);". The
		// statement has no "if not exists", so it can run only once per table and column; here it
		// is called only from onCreate on a new database.
		String index_name = tableName.toLowerCase(Locale.getDefault()) + "_" + columnName;
		return "create index " + index_name
				+ " on " + tableName + " (" + columnName + ");";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtil.i(TAG, "CipherDB::onCreate() ");

		db.execSQL("CREATE TABLE IF NOT EXISTS note" +
				"(_id integer primary key autoincrement" + 
				",noteId LONG" +   
				",title TEXT" + 
				",abstract TEXT" + 
				",content TEXT" + 
				",content_md5 TEXT" + 
				",file TEXT" +  
				",fromType INTEGER" + 
				",format INTEGER" + 
				",chatSource TEXT" + 
				",tags TEXT" + 
				",directorId TEXT" + 
				",createTime LONG" + 
				",updateTime LONG" + 
				",lastupdateTime LONG" + 
				",modifyTime LONG" + 
				",isSticked INTEGER" + 
				",isShared INTEGER" + 
				",isSynced INTEGER" + 	
				",isDelete INTEGER" + 	
				",shareId TEXT" +
				",extraInfo TEXT" +
				")");
		String[] sqls = new String[] {
			"noteId",
			"updateTime"
		};
		// One index is created for each listed column, giving note_noteId and note_updateTime.
		for (String sql : sqls) {
			String creatIndex = buildIndexSql("note", sql);
			db.execSQL(creatIndex);
		}

		db.execSQL("CREATE TABLE IF NOT EXISTS noteDir" +
				"(_id integer primary key autoincrement" +
				",dirId LONG" + 
				",dirType TEXT" + 
				",name TEXT" + 
				",num TEXT" + 
				",createTime TEXT" + 
				",updateTime TEXT" + 
				",deleted INTEGER" + 
				",synced TEXT" + 				
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.i(TAG, "CipherDB::onUpgrade() oldVersion: " + oldVersion + " newVersion: " + newVersion);
		// case 1 has no break, so cases added after it would run in sequence. The hasColumn check
		// keeps the column from being added twice if the upgrade is repeated.
		switch (oldVersion){
			case 1:
				/**
				 * 1: 添加note format字段
				 */
				if (!CipherDatabaseHelper.hasColumn(db, "note", "format")) {
					db.execSQL(CipherDatabaseHelper.buildAddColumnSql("note", "format", "INTEGER"));
					ContentValues values = new ContentValues();
					values.put("format", 1);
					// The null where clause updates every existing note row, so all notes created
					// before version 2 get format 1.
					db.update("note", values, null, null);
					CipherDatabaseHelper.probeTable(db, "note");
				}
			default:
				break;
		}
	}

	
}
