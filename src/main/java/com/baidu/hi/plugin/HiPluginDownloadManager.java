/*
 * Tracks plugin downloads that the app starts, and links framework progress to a download screen
 * and to in-app observers. addStateChangeListener creates a PluginDownloadInfo record in the
 * shared queue, registers one state listener through HiPluginAPIManager, and can start the
 * install. The framework then reports through that listener: each state is stored on the package's
 * record, some states reopen HiPluginDownloadActivity, every registered HiPluginDownloadCallback
 * is notified, and end states unregister the listener and drop the record. Byte progress follows
 * the same path into the record and the callbacks. The context used for all framework calls and
 * activity launches is a static field set by getInstance, so until getInstance gets a non-null
 * context, activity launches are skipped.
 */
package com.baidu.hi.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baidu.hi.plugin.download.PluginDownloadInfo;
import com.baidu.hi.plugin.download.PluginDownloadQueue;
import com.baidu.hi.plugin.ui.HiPluginDownloadActivity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.install.api.PluginStateChangeListener;

import java.util.ArrayList;

public class HiPluginDownloadManager {

    private static final String TAG = "HiPluginDownloadManager";

    private static volatile HiPluginDownloadManager mInstance = null;

    /**
     * Observers notified of state and progress; guarded by mObject. Registering the same callback
     * twice makes it notified twice, and each unregister removes one occurrence.
     */
    private ArrayList<HiPluginDownloadCallback> registrants = new ArrayList<HiPluginDownloadCallback>();

    /**
     * Lock only for registrants; the download queue is not guarded by it.
     */
    private Object mObject = new Object();

    /**
     * Intent extra keys read back by the download activity; the status extra carries the same int
     * state codes used in onStateChanged.
     */
    public static final String INTENT_EXTRA_PLUGIN_DOWNLOAD_STATUS = "plugin_download_status";
    public static final String INTENT_EXTRA_PLUGIN_NAME = "plugin_name";
    public static final String INTENT_EXTRA_PACKAGE_NAME = "plugin_package_name";

    /**
     * Static and replaced on every getInstance call, so all callers share whichever application
     * context was passed last, or null.
     */
    private static Context mContext;

    private PluginDownloadQueue mQueue = new PluginDownloadQueue();

    public static HiPluginDownloadManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (HiPluginDownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new HiPluginDownloadManager();
                }
            }
        }
        // Runs on every call, not only on creation. Only the application context is kept, so a
        // short-lived context passed here is not held.
        mContext = context != null ? context.getApplicationContext() : null;
        return mInstance;
    }

    public PluginDownloadQueue getQueue() {
        return mQueue;
    }

    /**
     * Returns a snapshot taken under the lock, so callbacks can register or unregister while being
     * notified without a ConcurrentModificationException, and the callbacks themselves run outside
     * the lock.
     */
    private ArrayList<HiPluginDownloadCallback> copyRegistrants() {
        synchronized (mObject) {
            return new ArrayList<HiPluginDownloadCallback>(registrants);
        }
    }

    public void registerCallback(HiPluginDownloadCallback cb) {
        synchronized (mObject) {
            registrants.add(cb);
        }
    }

    public void unregisterCallback(HiPluginDownloadCallback cb) {
        synchronized (mObject) {
            registrants.remove(cb);
        }
    }

    public void startInstall(String packageName, String pluginName) {
        // This method neither queues a record nor starts an install. With an active record, the
        // screen reopens only for statuses accepted by isDisplayDownloadUI: status 11 (installing)
        // reopens it, status 12 (install pause) does not.
        PluginDownloadInfo queuedJob = mQueue.getActivedDownloadInfo(packageName);
        if (queuedJob != null) {
            LogUtil.APSD(TAG, "startInstall queuedJob: " + queuedJob);
            int status = queuedJob.getCurrentStatus();
            if (isDisplayDownloadUI(status)) {
                startDownloadActivity(mContext, packageName, pluginName, status);
            }
        } else {
            LogUtil.APSD(TAG, "startInstall packageName: " + packageName);
            // With no record, the screen opens with status 1, the same value
            // addStateChangeListener gives a new record.
            startDownloadActivity(mContext, packageName, pluginName, 1);
        }
    }

    /**
     * Maps the framework's install result to a label and only logs it. For example, result 3 is
     * logged as RESULT_CODE_NEED_RESTART, and any code outside 1 to 4 is logged as unknown.
     */
    private PluginInstallCallback mInstallCallback = new PluginInstallCallback() {
        @Override
        public void onResult(String packageName, int resultCode, String desc) {
            String status = "unknown";
            int notificationResId = R.string.aps_center_plugin_notification_install_failed_title;
            switch (resultCode) {
                case 1:
                    status = "RESULT_CODE_SUCCESS";
                    notificationResId = R.string.aps_center_plugin_notification_install_success_title;
                    break;
                case 2:
                    status = "RESULT_CODE_FAIL";
                    notificationResId = R.string.aps_center_plugin_notification_install_failed_title;
                    break;
                case 3:
                    status = "RESULT_CODE_NEED_RESTART";
                    notificationResId = R.string.aps_center_plugin_state_restart;
                    break;
                case 4:
                    status = "RESULT_CODE_CANCEL";
                    notificationResId = R.string.aps_center_plugin_notification_install_failed_title;
                    break;
                default:
                    break;
            }
            LogUtil.APSD(TAG, "PluginInstallCallback.onResult packageName: " + packageName
                    + " result: " + resultCode + " status: " + status + " info: " + desc);
        }
    };

    private PluginStateChangeListener mPluginStateChangListener = new PluginStateChangeListener() {

        @Override
        public void onStateChanged(String packageName, int state) {
            String status = "UNKNOWN";
            boolean isFinished = false;
            boolean showDownloadPage = false;
            // The switch sorts states into three groups. Codes 0, 1, 12, 14, 22 and 24 end
            // tracking. Codes 10, 13 and 23 reopen the download screen. Every other code only
            // updates the stored status and notifies observers.
            switch (state) {
                case 0:
                    status = "INSTALL_STATE_CODE_NO_DATA";
                    isFinished = true;
                    break;
                case 1:
                    status = "INSTALL_STATE_CODE_NOT_INSTALL";
                    isFinished = true;
                    break;
                case 10:
                    status = "INSTALL_STATE_CODE_INSTALL_DOWNLOADING";
                    showDownloadPage = true;
                    break;
                case 11:
                    status = "INSTALL_STATE_CODE_INSTALL_INSTALLING";
                    break;
                case 13:
                    status = "INSTALL_STATE_CODE_INSTALL_NET_DATA";
                    showDownloadPage = true;
                    break;
                case 14:
                    status = "INSTALL_STATE_CODE_INSTALL_ERROR";
                    isFinished = true;
                    break;
                case 12:
                    status = "INSTALL_STATE_CODE_INSTALL_PAUSE";
                    isFinished = true;
                    break;
                case 2:
                    status = "INSTALL_STATE_CODE_INSTALLED";
                    break;
                case 3:
                    status = "INSTALL_STATE_CODE_HAS_UPDATE";
                    break;
                case 20:
                    status = "INSTALL_STATE_CODE_UPDATE_DOWNLOADING";
                    break;
                case 21:
                    status = "INSTALL_STATE_CODE_UPDATE_INSTALLING";
                    break;
                case 23:
                    status = "INSTALL_STATE_CODE_UPDATE_NET_DATA";
                    showDownloadPage = true;
                    break;
                case 24:
                    status = "INSTALL_STATE_CODE_UPDATE_ERROR";
                    isFinished = true;
                    break;
                case 22:
                    status = "INSTALL_STATE_CODE_UPDATE_PAUSE";
                    isFinished = true;
                    break;
                default:
                    break;
            }

            // Only packages with an active record get the status update, the screen launch and the
            // callbacks. An untracked package in an end state is still unregistered below.
            PluginDownloadInfo item = mQueue.getActivedDownloadInfo(packageName);
            if (item != null) {
                item.setCurrentStatus(state);
                if (showDownloadPage) {
                    // A new start intent is sent every time one of the screen-opening states
                    // arrives, so repeated states launch the activity repeatedly.
                    startDownloadActivity(mContext, packageName, item.getPluginName(), state);
                }
                for (HiPluginDownloadCallback cb : copyRegistrants()) {
                    cb.onStateChanged(packageName, state);
                }
            }
            if (isFinished) {
                // Unregisters the listener and removes the record, so a later startInstall finds
                // no record and opens the screen with status 1.
                removeStateChangeListener(packageName);
            }

            LogUtil.APSD(TAG, "PluginStateChangeListener.onStateChanged packageName: " + packageName + " status: " + state + " info: " + status);
        }

        @Override
        public void onDownloadUpdate(String packageName, PluginInstallManager.DownloadProgressData data) {
            // Updates with null data or a total of zero or less are dropped entirely. For example,
            // total 0 is skipped, while total 2048 with current 512 is stored on the record and
            // sent to each callback.
            if (data != null) {
                long totalBytes = data.totalBytes;

                if (totalBytes > 0) {
                    long currentBytes = data.currentBytes;

                    PluginDownloadInfo item = mQueue.getActivedDownloadInfo(packageName);
                    if (item != null) {
                        item.setCurrentSize(currentBytes);
                        item.setTotalSize(totalBytes);

                        for (HiPluginDownloadCallback cb : copyRegistrants()) {
                            cb.onDownloadUpdate(packageName, totalBytes, currentBytes);
                        }
                    }
                    LogUtil.APSD(TAG, "PluginStateChangeListener.onDownloadUpdate packageName: " + packageName
                            + " totalBytes: " + totalBytes + " currentBytes: " + currentBytes);
                }
            }
        }
    };

    public void addStateChangeListener(String packageName, String pluginTitle, boolean startInstallNow) {
        // 初始化插件记录
        PluginDownloadInfo queuedJob = new PluginDownloadInfo(packageName);
        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative,
        // and two records created in the same millisecond get the same id.
        queuedJob.setNotificationId((int) System.currentTimeMillis()); // 以当前毫秒数作为ID
        queuedJob.setPluginName(pluginTitle);
        // The initial status 1 is in the isDisplayDownloadUI set, so a fresh record can show the
        // download screen.
        queuedJob.setCurrentStatus(1);

        // When queueDownload returns false, no second listener is registered and no install is
        // started. The package's active record, if there is one, is used only to reopen the
        // screen.
        boolean flag = mQueue.queueDownload(queuedJob);
        if (flag) {
            LogUtil.APSD(TAG, "addStateChangeListener start... queuedJob: " + queuedJob);
            // The listener is registered before the install starts, so state changes raised by
            // starting the install reach it.
            HiPluginAPIManager.getInstance().addStateChangeListener(mContext, packageName, mPluginStateChangListener);
            if (startInstallNow) {
                HiPluginAPIManager.getInstance().startInstall(mContext, packageName, mInstallCallback);
            }
        } else {
            PluginDownloadInfo activedQueuedJob = mQueue.getActivedDownloadInfo(packageName);
            if (activedQueuedJob != null) {
                LogUtil.APSD(TAG, "addStateChangeListener restart... queuedJob: " + activedQueuedJob);
                int status = activedQueuedJob.getCurrentStatus();
                if (isDisplayDownloadUI(status)) {
                    startDownloadActivity(mContext, packageName, pluginTitle, status);
                }
            }
        }
    }

    /**
     * Does both jobs: unregisters the shared listener for the package and removes the package from
     * the queue.
     */
    public void removeStateChangeListener(String packageName) {
        HiPluginAPIManager.getInstance().removeStateChangeListener(mContext, packageName, mPluginStateChangListener);
        mQueue.removeDownload(packageName);
    }

    public interface HiPluginDownloadCallback {
        void onStateChanged(String packageName, int state);
        void onDownloadUpdate(String packageName, long totalBytes, long currentBytes);
    }

    /**
     * Statuses that show the download screen: 1, 10, 11, 13, 20, 21 and 23. Paused, error,
     * installed and update-available codes do not.
     */
    public static boolean isDisplayDownloadUI(int status) {
        return status == 1
                || status == 13
                || status == 23
                || status == 10
                || status == 20
                || status == 11
                || status == 21;
    }

    /**
     * 启动下载Activity
     *
     * @param context
     * @param packageName
     * @param pluginName
     * @param status
     */
    public void startDownloadActivity(Context context, String packageName, String pluginName, int status) {
        // Context is null when getInstance has only ever received null; in that case the launch is
        // logged as an error and skipped.
        if (context == null) {
            LogUtil.APSE(TAG, "startDownloadActivity context null.");
            return;
        }
        LogUtil.APSD(TAG, "startDownloadActivity packageName: " + packageName + "|" + pluginName + "|" + status);
        Intent startIntent = new Intent(context, HiPluginDownloadActivity.class);
        // NEW_TASK is set because the context passed in is usually the stored application context,
        // which cannot start an activity without a new task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.addCategory(Intent.CATEGORY_DEFAULT);
        startIntent.putExtra(INTENT_EXTRA_PACKAGE_NAME, packageName);
        startIntent.putExtra(INTENT_EXTRA_PLUGIN_NAME, pluginName);
        startIntent.putExtra(INTENT_EXTRA_PLUGIN_DOWNLOAD_STATUS, status);
        // After the start, an Activity context turns off the transition animation; other contexts
        // keep the default transition.
        context.startActivity(startIntent);
        if (context instanceof Activity) {
            ((Activity)context).overridePendingTransition(0, 0);
        }
    }
}
