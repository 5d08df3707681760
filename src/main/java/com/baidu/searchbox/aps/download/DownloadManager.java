/*
 * Keeps the in-memory list of download tasks, rebuilt from the database when the singleton is
 * first created, and routes create, lookup, pause, cancel and remove requests to them by url or
 * file. Lookups scan a copy-on-write list linearly, so iteration is safe while tasks are added or
 * removed on other threads. When a task goes through removeTask, its row is deleted and its last
 * state is kept in stateCache, so getState can still answer for that url.
 */
package com.baidu.searchbox.aps.download;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.searchbox.aps.download.DownloadDbHelper.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager {
	
	private static volatile DownloadManager sInstance;
	/**
	 * Shared with every task; static, but assigned in the constructor.
	 */
	private static DownloadDbHelper dbHelper;
	
	public enum DownloadState {
		DOWNLOADING,
		SUCCESS,
		FAILED,
		NOT_START_YET,
		NONE,
		CANCEL, 
		PAUSE;
		
		/**
		 * Trims and upper-cases before matching: " pause " yields PAUSE, while "paused" has no
		 * constant and yields NONE, as do null and empty names.
		 */
		public static DownloadState parseState(String name) {
			if(!TextUtils.isEmpty(name)) {
				try {
					return Enum.valueOf(DownloadState.class, name.trim().toUpperCase());
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			return NONE;
		}
	}

	public static DownloadManager getInstance(Context context) {
		if(sInstance == null) {
			synchronized (DownloadManager.class) {
				if(sInstance == null) {
					// The application context avoids tying the singleton's lifetime to an
					// Activity.
					sInstance = new DownloadManager(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}
	
	private List<DownloadTask> tasks = new CopyOnWriteArrayList<>();
	/**
	 * States of tasks that left the list through removeTask, keyed by url.
	 */
	private Map<String, DownloadState> stateCache = new ConcurrentHashMap<>();
	
	private DownloadManager(Context context) {
		dbHelper = DownloadDbHelper.getInstance(context);
		// Restores persisted tasks before sInstance is assigned, so getState and getTask see them
		// from the first call.
		loadTasks();
	}

	private void loadTasks() {
		List<DownloadInfo> list = dbHelper.queryAll();
		for(DownloadInfo info : list) {
			DownloadTask task = new DownloadTask(this, dbHelper, info);
			tasks.add(task);
		}
	}
	
	/**
	 * Live tasks take precedence over cached states; an unknown url gives NONE.
	 */
	public DownloadState getState(String url) {
		for(DownloadTask task : tasks) {
			if(task.getUrl().equals(url)) return task.getState();
		}
		for(String u : stateCache.keySet()) {
			if(u.equals(url)) return stateCache.get(u);
		}
		return DownloadState.NONE;
	}

	public DownloadTask createTask(String url, String filePath, File file, DownloadListener listener) {
		// Creates the file and its parent directories up front; an IOException is only printed,
		// and the task is still created.
		if(file != null && !file.exists()) {
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for(DownloadTask task : tasks) {
			if(task.getFile().equals(file)) return null; // 同一文件只允许一个任务
		}
		DownloadTask task = new DownloadTask(this, dbHelper, url, filePath, file, listener); 
		tasks.add(task);
		// Starts the task as soon as it is registered.
		task.execute(new Void[0]);
		return task;
	}

	public List<DownloadTask> findTasks(String url, String filePath) {
		List<DownloadTask> list = new ArrayList<>();
		for(DownloadTask task : tasks) {
			if(task.getUrl().equals(url) || task.getFilePath().equals(filePath)) {
				list.add(task);
			}
		}
		// Matches on url or on file path; returns null rather than an empty list when nothing
		// matches.
		return list.isEmpty() ? null : list;
	}

	/**
	 * The final state is cached so getState keeps answering for the url after both the task and
	 * its row are gone.
	 */
	void removeTask(DownloadTask task) {
		tasks.remove(task);
		dbHelper.deleteByUrl(task.getUrl());
		stateCache.put(task.getUrl(), task.getState());
	}

	/**
	 * Drops every task for the file from the list only; their rows stay in the database and no
	 * state is cached.
	 */
	public void removeTasksByFile(File file) {
		List<DownloadTask> removes = new ArrayList<>();
		for(DownloadTask task : tasks) {
			if(task.getFile().equals(file)) {
				removes.add(task);
			}
		}
		tasks.removeAll(removes); 
	}

	public void setListener(String url, DownloadListener listener) {
		DownloadTask task = getTask(url);
		if(task != null) {
			task.setListener(listener);
		}
	}

	public DownloadTask getTask(String url) {
		for(DownloadTask task : tasks) {
			if(task.getUrl().equals(url)) return task;
		}
		return null;
	}

	/**
	 * Removes tasks matching either the url or the file path and calls delete on each, bypassing
	 * the state cache used by removeTask.
	 */
	public void removeTasks(String url, String filePath) {
		List<DownloadTask> list = findTasks(url, filePath);
		if(list != null) {
			for(DownloadTask task : list) {
				if(task != null) {
					tasks.remove(task);
					task.delete();
				}
			}
		} 
	}

	/**
	 * Unknown urls are ignored, here and in pauseTask.
	 */
	public void cancelTask(String url) {
		DownloadTask task = getTask(url);
		if(task != null) {
			task.cancel();
		}
	}

	public void pauseTask(String url) {
		DownloadTask task = getTask(url);
		if(task != null) {
			task.pause();
		}
	}

}
