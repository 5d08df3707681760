/*
 * Watches connectivity broadcasts for as long as the service lives and adjusts file transfers on
 * each change. The broadcast delivered right after registering is skipped through isFirst. On a
 * new Wi-Fi connection, the current download is resumed if its status is 1 or 9. On a new mobile
 * connection, the same resume check runs, and then the active download and the current upload are
 * marked failed. On loss of network, both are marked failed and run() is posted for one second
 * later, where it pauses all downloads if the network is still down. Each broadcast with a
 * connected network also calls EnterpriseCloudLogic.startAllProgress.
 */
package com.baidu.hi.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;

import com.baidu.hi.HiApplication;
import com.baidu.hi.eapp.logic.EnterpriseCloudLogic;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.logic.HttpFileDownloadLogic;
import com.baidu.hi.logic.HttpFileUploader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;

/**
 *   文件下载,处理网络改变时的回调
 */
public class NetworkChangeService extends Service implements Runnable {
    /**
     * Skips only the first broadcast; set to true in onCreate and cleared after every broadcast.
     */
    boolean isFirst;
    /**
     * Last handled state: 1 after Wi-Fi, 0 after mobile, and 2 after no network (also the start
     * value), so a repeated Wi-Fi or mobile broadcast does nothing beyond the startAllProgress
     * call.
     */
    int type = 2;

    /**
     * Posts this service's run() as the delayed check after a loss of network.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();

        isFirst = true;
        LogUtil.d("com.baidu.hi.services.NetworkChangeService", "监听广播");

        final IntentFilter itFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered here and unregistered in onDestroy, where the call is wrapped because
        // unregisterReceiver throws if the receiver is not registered.
        registerReceiver(receiver, itFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started rather than bound: binding returns null.
        return null;
    }
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Removes any pending run() so no pause happens after destruction.
        handler.removeCallbacks(this);
        LogUtil.d("com.baidu.hi.services.NetworkChangeService", "关闭广播监听");

        try {
            unregisterReceiver(receiver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        /**
         * 无网站-》WIFI  值变化
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isFirst) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    // A missing ConnectivityManager counts as no network.
                    NetworkInfo networkInfo = connectivityManager == null
                            ? null : connectivityManager.getActiveNetworkInfo();

                    // Each broadcast with a connected network calls startAllProgress, even when
                    // the type matches the last state.
                    if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                        EnterpriseCloudLogic.getInstance().startAllProgress();
                        // wifi状态
                        if (type != 1 && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            type = 1;
                            LogUtil.d("com.baidu.hi.services.NetworkChangeService", "WIFI状态");

                            String keyWifi = HttpFileDownloadLogic.getInstance().getCurrentFileKey();
                            if (keyWifi != null) {
                                HttpDownloadFile downloadFile =
                                        HttpFileDownloadLogic.getInstance().getDownloadFile(keyWifi);
                                if (downloadFile != null
                                        && (downloadFile.getStatus() == 1
                                            || downloadFile.getStatus() == 9)) {
                                    downloadFile.setStatus(1);
                                    HttpFileDownloadLogic.getInstance().resumeTask(keyWifi);
                                }
                            }
                        } else if (type != 0 && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            type = 0;
                            LogUtil.d("com.baidu.hi.services.NetworkChangeService", "非WIFI状态");

                            String keyMobile = HttpFileDownloadLogic.getInstance().getCurrentFileKey();
                            if (keyMobile != null) {
                                HttpDownloadFile downloadFile =
                                        HttpFileDownloadLogic.getInstance().getDownloadFile(keyMobile);
                                if (downloadFile != null
                                        && (downloadFile.getStatus() == 1
                                            || downloadFile.getStatus() == 9)) {
                                    downloadFile.setStatus(1);
                                    HttpFileDownloadLogic.getInstance().resumeTask(keyMobile);
                                }

                            }

                            // After the resume check, a switch to mobile marks both the active
                            // download and the current upload as failed.
                            HttpFileDownloadLogic.getInstance().setTaskFailed(
                                    HttpFileDownloadLogic.getInstance().getActiveTaskId()
                            );

                            String currentUploadKey = HttpFileUploader.getInstance().getCurrentTaskId();
                            HttpFileUploader.getInstance().failTask(currentUploadKey);
                        }
                    } else {
                        // Losing the network sets type to 2, so reconnecting to either Wi-Fi or
                        // mobile runs that branch again.
                        type = 2;
                        LogUtil.d("com.baidu.hi.services.NetworkChangeService", "没网络状态");

                        // Removing before posting keeps only one pending check, so repeated loss
                        // broadcasts within a second push the check later instead of stacking it.
                        handler.removeCallbacks(NetworkChangeService.this);
                        handler.postDelayed(NetworkChangeService.this, 1000); //1s 后判断wifi是不是没连上了
                        HttpFileDownloadLogic.getInstance().setTaskFailed(
                                HttpFileDownloadLogic.getInstance().getActiveTaskId());

                        String currentUploadKey
                                = HttpFileUploader.getInstance().getCurrentTaskId();
                        HttpFileUploader.getInstance().failTask(currentUploadKey);
                    }
                }
            }

            isFirst = false;
        }
    };
    /**
     * 有网站-》无网络  切换
     */
    @Override
    public void run() {
        // Runs one second after a loss broadcast and does nothing if the network has come back.
        // Otherwise, a current download with status 1 or 9 is set to 1 and resumed, and then every
        // download is paused.
        if (!NetworkUtil.isNetworkConnected(HiApplication.context)) {
            String key = HttpFileDownloadLogic.getInstance().getCurrentFileKey();
            if (key != null) {
                HttpDownloadFile downloadFile = HttpFileDownloadLogic.getInstance().getDownloadFile(key);
                if (downloadFile != null
                        && (downloadFile.getStatus() == 1
                            || downloadFile.getStatus() == 9)) {
                    downloadFile.setStatus(1);
                    HttpFileDownloadLogic.getInstance().resumeTask(key);
                }
            }
            HttpFileDownloadLogic.getInstance().pauseAll();
        }
    }

}
