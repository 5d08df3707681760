/*
 * Handles broadcasts from the update-download notification and a re-login request, dispatching on
 * the intent action. Install passes the path and name extras to FileUtil.installApk. Stop and
 * cancel remove the update notification. Retry restarts the download from
 * ApkDownloader.downloadUrl, and re-login asks NetManager to log in again away from the receiver's
 * thread.
 */
package com.baidu.hi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.hi.bean.parser.ParamList;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.update.ApkDownloader;
import com.baidu.hi.update.AppUpdater;
import com.baidu.hi.update.UpdateNotification;
import com.baidu.hi.update.UpdateTask;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

public class HiEventReceiver extends BroadcastReceiver {

	private static final String TAG = "HiEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored; unknown actions are only logged.
        if (intent != null) {
            LogUtil.d(TAG, "AppUpdate::onReceive: " + intent.getAction());
            if ("com.baidu.hi.notification.download.install".equals(intent.getAction())) {
            	FileUtil.installApk(intent.getStringExtra("download.install.path"),
                    intent.getStringExtra("download.install.name"));
            } else if ("com.baidu.hi.notification.download.stop".equals(intent.getAction())) {
                UpdateNotification.cancelUpdateNotification();
            } else if ("com.baidu.hi.notification.download.retry".equals(intent.getAction())) {
                //重试
                if (TextUtils.isEmpty(ApkDownloader.downloadUrl)) {
                    // With no stored URL there is nothing to retry, so the notification is
                    // cancelled instead.
                    UpdateNotification.cancelUpdateNotification();
                } else {
                    requestUpdate(ApkDownloader.downloadUrl);
                }
            } else if ("com.baidu.hi.notification.download.cancel".equals(intent.getAction())) {
                UpdateNotification.cancelUpdateNotification();
            } else if ("com.baidu.hi.mina.exception.relogin".equals(intent.getAction())) {
                Runnable relogin = new Runnable() {
                    @Override
                    public void run() {
                        NetManager.getInstance().onLoginRequired();
                    }
                };
                // onReceive runs on the main thread, so the re-login is queued to
                // ThreadPoolManager rather than run inline.
                ThreadPoolManager.getInstance().addTask(relogin);
            } else {
                LogUtil.d(TAG, "unexpected intent:" + intent.getAction());
            }
        }
    }

	/**
	 * @param url 下载链接
	 */
	private void requestUpdate(String url) {
		// Builds a three-entry ParamList, two fixed ints and then the URL, and runs an UpdateTask
		// with the AppUpdater singleton.
		ParamList params = new ParamList();
		params.addParam(1000);
		params.addParam(1);
		params.addParam(url);
		UpdateTask task = new UpdateTask(params, AppUpdater.getInstance(), true);
		task.execute();
	}
}
