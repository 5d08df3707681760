/*
 * Shows and updates status-bar notifications for plugin downloads. buildDownloadNotification
 * registers a package name, posts a notification with a 0–100 progress bar and registers this
 * object as the download manager's callback. Later onDownloadUpdate and onStateChanged route
 * events for registered names to refresh, install, error or cancel. Each step looks up the
 * package's PluginDownloadInfo in the download queue and posts under that entry's notification id.
 * The list of names, the per-package progress map, the single mNotification and the static
 * mContext are shared by every call.
 */
package com.baidu.hi.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.baidu.hi.plugin.download.PluginDownloadInfo;
import com.baidu.hi.plugin.utils.Utils;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiPluginDownloadNotifier implements HiPluginDownloadManager.HiPluginDownloadCallback {
	private static final String TAG = "HiPluginDownloadNotifier";
	/**
	 * volatile is what lets the unsynchronized first null check in getInstance see a fully built
	 * instance.
	 */
	private static volatile HiPluginDownloadNotifier mInstance = null;
	/**
	 * Static and overwritten on every getInstance call, even after the instance exists, so every
	 * method uses the context of the latest caller.
	 */
	private static Context mContext;
	private NotificationManager mNotifManager;
	
	/**
	 * One notification object is shared by all registered packages; each buildDownloadNotification
	 * replaces it, so a refresh for an earlier package edits the newest notification's views and
	 * posts them under the earlier package's id.
	 */
	private Notification mNotification;
	private int mProgress;
	/**
	 * Last whole percent reported per package; onDownloadUpdate compares against it to skip
	 * notifications when the percent has not changed.
	 */
	private Map<String, Integer> progressMap = new HashMap<String, Integer>();
	
	//接收download callback的packagename
	private List<String> packageNameList = new ArrayList<String>();
	
	/**
	 * Double-checked locking builds one instance; the context given here reaches the constructor
	 * only on the first call.
	 */
	public static HiPluginDownloadNotifier getInstance(Context context) {
		if(mInstance == null) {
			synchronized (HiPluginDownloadNotifier.class) {
				if(mInstance == null) {
					mInstance = new HiPluginDownloadNotifier(context);
				}
			}
		}
		mContext = context;
		return mInstance;
	}
	
	public HiPluginDownloadNotifier(Context context) {
		// The NotificationManager comes from the first context passed in and is kept for the
		// instance's whole life.
		mNotifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public boolean removePackageName(String packageName) {
		// Returns true only if the name was registered; once it is removed, onDownloadUpdate and
		// onStateChanged ignore that package.
		return packageNameList.remove(packageName);
	}
	
	public void cancel(String packageName) {
		// The name is deregistered before the lookup, so callbacks stop even when the queue no
		// longer has an entry and the notification is left in place.
		removePackageName(packageName);
		PluginDownloadInfo pluginDownloadInfo = HiPluginDownloadManager.getInstance(mContext).getQueue().getActivedDownloadInfo(packageName);
		if(pluginDownloadInfo != null) {
			mNotifManager.cancel(pluginDownloadInfo.getNotificationId());
		}
	}
	
	/**
	 * 创建下载通知栏
	 * @param packageName 插件包名
	 */
	@SuppressWarnings("deprecation")
	public void buildDownloadNotification(String packageName) {
		LogUtil.APSD(TAG, "buildDownloadNotification: " + packageName);
		
		// The contains check keeps each name in the list at most once, however often a download is
		// rebuilt.
		if(!packageNameList.contains(packageName)) {
			packageNameList.add(packageName);
		}
		
		// If the queue has no active entry, nothing is posted, but the name stays registered.
		PluginDownloadInfo pluginDownloadInfo = HiPluginDownloadManager.getInstance(mContext).getQueue().getActivedDownloadInfo(packageName);
		if(null != pluginDownloadInfo) {
			
			LogUtil.APSD(TAG, "buildDownloadNotification queuedJob: " + pluginDownloadInfo);
			
			// A notification is built only when the download manager says the entry's current
			// status should show download UI.
			if(HiPluginDownloadManager.isDisplayDownloadUI(pluginDownloadInfo.getCurrentStatus())) {
				mNotification = new Notification(R.drawable.download_notification_anim, mContext.getString(R.string.download_ticker_dl_text), System.currentTimeMillis());
				mNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.plugin_download_notification);
				mNotification.contentView.setTextViewText(R.id.app_name, pluginDownloadInfo.getPluginName());
				mNotification.contentView.setTextColor(R.id.app_name, mContext.getResources().getColor(R.color.notification_download_info));
				mNotification.contentView.setTextViewText(R.id.download_progress_content, mContext.getString(R.string.connect_hint_connecting));
				mNotification.contentView.setTextColor(R.id.download_progress_content, mContext.getResources().getColor(R.color.notification_download_info));
				// Max 100 and a determinate bar, so later updates can pass a whole percent
				// straight through.
				mNotification.contentView.setProgressBar(R.id.download_progress, 100, 0, false);
				
				if(mNotifManager != null) {
					mNotifManager.notify(pluginDownloadInfo.getNotificationId(), mNotification);
				}
				
				// mNotification is a single field shared by all registered packages and each build
				// replaces it; progress is kept per package.
				progressMap.put(packageName, 0);
				// Registration happens on each successful build, so update and state callbacks
				// start arriving only after a notification has been posted.
				HiPluginDownloadManager.getInstance(mContext).registerCallback(this);
			}
		}
	}
	
	/**
	 * Posts the text built from the download_progress_text format with arguments in the order
	 * percent, current size, total size, each size run through Utils.formetFileSize.
	 */
	public void refreshDownloadNotification(String packageName, long totalSize, long curSize, int progress) {
		
		LogUtil.APSD(TAG, "refreshDownloadNotification --> totalSize : " + totalSize 
				+ " curSize : " + curSize 
				+ " progress : " + progress);
		
		PluginDownloadInfo pluginDownloadInfo = HiPluginDownloadManager.getInstance(mContext).getQueue().getActivedDownloadInfo(packageName);
		if(null != pluginDownloadInfo) {
			String curSizeStr = Utils.formetFileSize(curSize);
			String totalSizeStr = Utils.formetFileSize(totalSize);
			String progressText = String.format(mContext.getString(R.string.download_progress_text), progress, curSizeStr, totalSizeStr);
			
			if(null != mNotification) {
				mNotification.contentView.setTextViewText(R.id.app_name, pluginDownloadInfo.getPluginName());
				mNotification.contentView.setTextViewText(R.id.download_progress_content, progressText);
				mNotification.contentView.setProgressBar(R.id.download_progress, 100, progress, false);
			}
			
			if(mNotifManager != null) {
				// Reposting under the same id replaces the visible notification rather than adding
				// a new one.
				mNotifManager.notify(pluginDownloadInfo.getNotificationId(), mNotification);
			}
		}
	}
	
	public void buildInstallNotification(String packageName) {
		LogUtil.APSD(TAG, "buildInstallNotification");
		
		PluginDownloadInfo pluginDownloadInfo = HiPluginDownloadManager.getInstance(mContext).getQueue().getActivedDownloadInfo(packageName);
		if(null != pluginDownloadInfo) {
			int status = pluginDownloadInfo.getCurrentStatus();
			// Acts only when the queued entry's own status is 21; onStateChanged also calls this
			// for status 11, which changes nothing unless the entry already reads 21.
			if(status == 21) {
				String text = mContext.getString(R.string.installing);
				if(null != mNotification) {
					mNotification.contentView.setTextViewText(R.id.app_name, pluginDownloadInfo.getPluginName());
					mNotification.contentView.setTextViewText(R.id.download_progress_content, text);
					// Sets the bar to full (100 of 100) next to the installing text.
					mNotification.contentView.setProgressBar(R.id.download_progress, 100, 100, false);
				}
				if(mNotifManager != null) {
					mNotifManager.notify(pluginDownloadInfo.getNotificationId(), mNotification);
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void buildErrorNotification(String packageName) {
		LogUtil.APSD(TAG, "buildErrorNotification");
		PluginDownloadInfo pluginDownloadInfo = HiPluginDownloadManager.getInstance(mContext).getQueue().getActivedDownloadInfo(packageName);
		if(null != pluginDownloadInfo) {
			int iconId = R.drawable.download_notification_ticker_icon;
			// Lollipop and later get a different ticker icon; earlier versions keep the default
			// set just above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				iconId = R.drawable.download_notification_ticker_ll_icon;
			}
			Notification notification = new Notification(iconId, mContext.getString(R.string.download_ticker_dl_error_text), System.currentTimeMillis());
			notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.plugin_download_notification);
			notification.contentView.setTextViewText(R.id.app_name, pluginDownloadInfo.getPluginName());
			notification.contentView.setTextColor(R.id.app_name, mContext.getResources().getColor(R.color.notification_download_info));
			notification.contentView.setTextViewText(R.id.download_progress_content, mContext.getString(R.string.update_error));
			notification.contentView.setTextColor(R.id.download_progress_content, mContext.getResources().getColor(R.color.c_8));
			notification.contentView.setProgressBar(R.id.download_progress, 100, 0, false);
			if(mNotifManager != null) {
				mNotifManager.notify(pluginDownloadInfo.getNotificationId(), notification);
			}
		} 
	}
	
	@Override
	public void onDownloadUpdate(String packageName, long totalSize, long curSize) {
		
		// The totalSize > 0 check avoids dividing by zero. Example: curSize 512000 of totalSize
		// 2048000 gives 51200000 / 2048000 = 25; integer division rounds down, and the multiply is
		// done in long so large sizes do not overflow an int.
		if(packageNameList.contains(packageName) && totalSize > 0) {
			Integer storedProgress = progressMap.get(packageName);
			int oriProgress = storedProgress == null ? 0 : storedProgress;
			int progress = (int) ((curSize * 100) / totalSize);
			progressMap.put(packageName, progress);
			// Notifications are reposted only when the whole percent changes, so at most about 101
			// refreshes happen per download.
			if(progress != oriProgress) {
				refreshDownloadNotification(packageName, totalSize, curSize, progress);
			}
		}
	}

	@Override
	public void onStateChanged(String packageName, int status) {
		
		if(packageNameList.contains(packageName)) {
			switch (status) {
			// Statuses 11 and 21 lead to the installing view, 2 cancels, 14 and 24 post the error
			// view, and any other status is ignored.
			case 11:
			case 21:
				buildInstallNotification(packageName);
				break;
			case 2:
				cancel(packageName);
				break;
			case 14:
			case 24:
				buildErrorNotification(packageName);
				break;
			default:
				break;
			}
		}
	}
}
