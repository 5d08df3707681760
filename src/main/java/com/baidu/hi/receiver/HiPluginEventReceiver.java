/*
 * Receives QR plugin broadcasts: either a scan result or a request to open the photo album picker.
 * The scanned text is expanded from a short URL asynchronously and handed to QrCodeLogic on the
 * main thread. Delivery happens at once when the top activity is resumed. Otherwise a one-shot
 * lifecycle callback delivers it when the next activity resumes.
 */
package com.baidu.hi.receiver;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.eapp.logic.ShortUrlLogic;
import com.baidu.hi.logic.QrCodeLogic;
import com.baidu.hi.openapis.entity.OpenApiEntity;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;

/**
 * 插件事件Receiver
 */
public class HiPluginEventReceiver extends BroadcastReceiver {

    private static final String TAG = "HiPluginEventReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Null intents and empty actions are dropped before dispatch.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        LogUtil.d(TAG, "QR_DEV::action: " + action);

        if (TextUtils.isEmpty(action)) {
            return;
        }

        if ("com.baidu.hi.qr.event.QR_SCAN_RESULT".equals(action)) {
            // Missing type extras default to -1 and are passed on unchanged.
            final int type = intent.getIntExtra("type", -1);
            final int codeType = intent.getIntExtra("code_type", -1);
            final String displayResult = intent.getStringExtra("displayResult");
            LogUtil.d(TAG, "QR_DEV::qrScanResult: " + type + "|" + codeType + "|" + displayResult);
            // The expanded long URL, not the scanned text, becomes the result's displayResult.
            ShortUrlLogic.expandUrl(displayResult, new ShortUrlLogic.LongUrlCallback() {
                @Override
                public void onLongUrl(ShortUrlLogic.Result result, String longUrl) {
                    if (result == ShortUrlLogic.Result.SUCCESS) {
                        // Runs sendQrResult on the main thread: directly when already there,
                        // otherwise posted through runOnMainThread.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            sendQrResult(context, longUrl, type, codeType);
                        } else {
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendQrResult(context, longUrl, type, codeType);
                                }
                            });
                        }
                    } else {
                        // A failure is reported only by a toast; no result is delivered.
                        CommonUtils.showToast(result.getMessage());
                    }
                }
            });
        } else if ("com.baidu.hi.qr.event.QR_ALBUM_PICKER".equals(action)){
            ImageUtils.openPhotoFoldersFromContext(context, "CaptureActivity");
        }
    }

	void sendQrResult(Context context, String displayResult, int type, int codeType) {
		// The flag is set before delivery, including a deferred one, so it is already on when
		// QrCodeLogic handles the result.
		BeepOrigin.getInstance().setFromQrScan(true);

		OpenApiEntity qrResult = new OpenApiEntity();
		qrResult.type = type;
		qrResult.codeType = codeType;
		qrResult.displayResult = displayResult;

		// With no top activity the result is dropped. When the top activity is not resumed,
		// delivery waits for the next resumed activity.
		BaseBridgeActivity activity = BaseActivity.getTopActivity();
		if (activity != null) {
			if (activity.isResume()) {
				QrCodeLogic.getInstance().handleQrResult(context, qrResult);
			} else {
				HiApplication.getInstance().registerActivityLifecycleCallbacks(new PendingResultDelivery(qrResult));
			}
		}
	}

	/**
	 * One-shot callback. On the first onActivityResumed after registration, it passes the stored
	 * result to QrCodeLogic with that activity as context and then unregisters itself; the other
	 * hooks do nothing.
	 */
	static class PendingResultDelivery implements Application.ActivityLifecycleCallbacks {
		final OpenApiEntity result;

		PendingResultDelivery(OpenApiEntity result) {
			this.result = result;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			QrCodeLogic.getInstance().handleQrResult(activity, result);
			// Unregistering right after delivery stops later resumes from handling the same result
			// again.
			HiApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
