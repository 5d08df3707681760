/*
 * Persists download records in one SQLite table and exposes each row as a DownloadInfo snapshot.
 * Reads run synchronously on the caller's thread, through cursors whose column order must match
 * the DownloadInfo constructors. Inserts, updates and deletes are wrapped in TransactionTask
 * objects and queued on one shared single-thread executor, so they apply in submission order but
 * only after the call has returned. The executor is created only inside getInstance, so
 * getInstance must run before any write is submitted. A schema version change drops and recreates
 * the table, discarding stored rows.
 */
package com.baidu.searchbox.aps.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.megapp.util.MegUtils;
import com.baidu.searchbox.aps.base.db.TransactionTask;
import com.baidu.searchbox.aps.download.DownloadManager.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DownloadDbHelper extends SQLiteOpenHelper {

	/**
	 * Lazily built singleton; volatile so the double-checked lock in getInstance publishes a fully
	 * constructed helper.
	 */
	private static volatile DownloadDbHelper sInstance;
	/**
	 * Single worker thread that serialises every queued write; stays null until the first
	 * getInstance call.
	 */
	private static Executor executor;
	
	private DownloadDbHelper(Context context) {
		// Database file name and schema version 3; raising the version triggers onUpgrade.
		super(context, "dl.db", null, 3);
	}
	
	public static DownloadDbHelper getInstance(Context context) {
		if(sInstance == null) {
			synchronized (DownloadDbHelper.class) {
				if(sInstance == null) {
					// Created in the same locked block as the instance, so the executor exists
					// whenever getInstance has returned a helper.
					executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
					sInstance = new DownloadDbHelper(context);
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * Mutable snapshot of one download_info row, filled from a cursor or set directly, then handed
	 * back for insert or update.
	 */
	public static class DownloadInfo {
		
		String host;
		File file;
		DownloadState state = DownloadState.NOT_START_YET; 
		boolean isCancel = false; 		
		boolean isPause = false; 
		int currentBytes = 0; 
		int totalBytes = 0; 
		float progress = 0; 
		long startTime = 0; 
		long updateTime = 0; 
		long pauseTime = 0; 
		long totalTime = 0; 
		int speed = 0; 
		String failMsg;
		String url;
		
		public DownloadInfo() {
			super();
		}
		
		/**
		 * Reads columns by position in the order queryAll selects them, with url last at index 13;
		 * progress is not stored and stays 0.
		 */
		public DownloadInfo(Cursor cursor) {
			super();
			this.host = cursor.getString(0);
			this.file = new File(cursor.getString(1));
			// A missing or unknown stored state becomes NONE rather than failing.
			this.state = DownloadState.parseState(cursor.getString(2));
			// Flags are stored as integers, and any non-zero value reads as true.
			this.isCancel = cursor.getInt(3) != 0;
			this.isPause = cursor.getInt(4) != 0;
			this.currentBytes = cursor.getInt(5);
			this.totalBytes = cursor.getInt(6);
			this.startTime = cursor.getLong(7);
			this.updateTime = cursor.getLong(8);
			this.pauseTime = cursor.getLong(9);
			this.totalTime = cursor.getLong(10);
			this.speed = cursor.getInt(11);
			this.failMsg = cursor.getString(12);
			this.url = cursor.getString(13);
		}
		
		/**
		 * Used by queryByUrl, whose select omits url, so the known url is passed in and only
		 * columns 0 to 12 are read.
		 */
		public DownloadInfo(String url, Cursor cursor) {
			super();
			this.url = url;
			this.host = cursor.getString(0);
			this.file = new File(cursor.getString(1));
			this.state = DownloadState.parseState(cursor.getString(2));
			this.isCancel = cursor.getInt(3) != 0;
			this.isPause = cursor.getInt(4) != 0;
			this.currentBytes = cursor.getInt(5);
			this.totalBytes = cursor.getInt(6);
			this.startTime = cursor.getLong(7);
			this.updateTime = cursor.getLong(8);
			this.pauseTime = cursor.getLong(9);
			this.totalTime = cursor.getLong(10);
			this.speed = cursor.getInt(11);
			this.failMsg = cursor.getString(12);
		}
	}
	
	/**
	 * Loads every row synchronously; an empty table yields an empty list, never null.
	 */
	public List<DownloadInfo> queryAll(){
		List<DownloadInfo> list = new ArrayList<>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT host, file_path, state, is_cancel, is_pause, current_bytes, total_bytes, start_time, update_time, pause_time, total_time, speed, fail_msg, url FROM download_info", null);
		try {
			if(cursor.moveToFirst()) {
				do {
					DownloadInfo info = new DownloadInfo(cursor);
					list.add(info);
				} while(cursor.moveToNext());
			}
		} finally {
			// Closed in finally so the cursor is released even if building a DownloadInfo throws.
			cursor.close();
		}
		return list;
	}

	/**
	 * Queues an insert of a new row and returns at once; the boolean result goes back to
	 * TransactionTask, not to the caller.
	 */
	public void execute(final DownloadInfo info) {
		submit(new TransactionTask() {
			
			@Override
			protected boolean doInTransaction(SQLiteDatabase db) {
				try {
					// Booleans become 1 or 0 for the INTEGER columns; a null info.file throws
					// here, lands in the catch and returns false.
					db.execSQL("INSERT INTO download_info(host, url, file_path, state, is_cancel, is_pause, current_bytes, total_bytes, start_time, update_time, pause_time, total_time, speed, fail_msg) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 
							new Object[]{info.host, info.url, info.file.getAbsolutePath(), info.state.toString(), info.isCancel ? 1 : 0, info.isPause ? 1 : 0, info.currentBytes, info.totalBytes, info.startTime, info.updateTime, info.pauseTime, info.totalTime, info.speed, info.failMsg});
				} catch (Exception e) {
					// Errors are swallowed: the stack trace prints only in debug builds and false
					// goes back to the transaction wrapper.
					if(MegUtils.isDebug()) {
						e.printStackTrace();
					}
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * The writable database is opened inside the Runnable, so both the open and the write happen
	 * on the worker thread, in queue order.
	 */
	public void submit(final TransactionTask transaction) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				transaction.runInTransaction(getWritableDatabase());
			}
		};
		executor.execute(task);
	}

	/**
	 * Queues deletion of every row whose url matches; with no match nothing changes.
	 */
	public void deleteByUrl(final String url) {
		submit(new TransactionTask() {
			@Override
			protected boolean doInTransaction(SQLiteDatabase db) {
				try {
					db.execSQL("DELETE FROM download_info WHERE url=?", new String[]{url});
				} catch (Exception e) {
					if(MegUtils.isDebug()) {
						e.printStackTrace();
					}
					return false;
				}
				return true;
			}
		});
		
	}

	/**
	 * Synchronous lookup returning the first matching row, or null when the url has no record; the
	 * cursor is closed in either case.
	 */
	public DownloadInfo queryByUrl(String url) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT host, file_path, state, is_cancel, is_pause, current_bytes, total_bytes, start_time, update_time, pause_time, total_time, speed, fail_msg FROM download_info WHERE url=?", new String[]{ url});
		try {
			if(cursor.moveToFirst()) {
				return new DownloadInfo(url, cursor);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Queues an update of the stored fields for rows matching info.url; file_path and url
	 * themselves are left as they were, and a url with no row updates nothing.
	 */
	public void update(final DownloadInfo info) {
		submit(new TransactionTask() {
			@Override
			protected boolean doInTransaction(SQLiteDatabase db) {
				try {
					db.execSQL("UPDATE download_info SET host=?, state=?, is_cancel=?, is_pause=?, current_bytes=?, total_bytes=?, start_time=?, update_time=?, pause_time=?, total_time=?, speed=?, fail_msg=? WHERE url=?", 
								new Object[]{info.host, info.state.toString(), info.isCancel, info.isPause, info.currentBytes, info.totalBytes, info.startTime, info.updateTime, info.pauseTime, info.totalTime, info.speed, info.failMsg, info.url});
				} catch (Exception e) {
					if(MegUtils.isDebug()) {
						e.printStackTrace();
					}
					return false;
				}
				return true;
			}
		});
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is the only key and url has no unique constraint, so several rows can share a url;
		// update and deleteByUrl then touch all of them, while queryByUrl returns only the first.
		db.execSQL("CREATE TABLE download_info(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"host CHAR, " +
				"url CHAR, " +
				"file_path CHAR, " +
				"state CHAR, " +
				"is_cancel INTEGER, " + 
				"is_pause INTEGER, " +
				"current_bytes INTEGER, " + 
				"total_bytes INTEGER, " + 
				"start_time INTEGER, " + 
				"update_time INTEGER, " + 
				"pause_time INTEGER, " + 
				"total_time INTEGER, " + 
				"speed INTEGER, " + 
				"fail_msg CHAR" + ")");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all saved download records before the table is recreated.
		db.execSQL("DROP TABLE IF EXISTS download_info");
		onCreate(db);
	}
	
}
