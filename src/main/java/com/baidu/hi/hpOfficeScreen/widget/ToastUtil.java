/*
 * Shows short, centered toasts with a custom layout, and can be called from any thread. showText
 * posts the work to the UI thread through CommonUtil.runOnUiThread. There it builds a toast on the
 * application context and replaces the toast's view with the inflated layout carrying the text.
 * show resolves a string resource on the calling thread first.
 */
package com.baidu.hi.hpOfficeScreen.widget;

import android.support.annotation.AnyThread;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;
import com.baidu.hi.hpOfficeScreen.auth.CommonUtil;
import com.baidu.hi.hpOfficeScreen.local.R;

/**
 * Toast弹出框工具类
 **/
public class ToastUtil {

	@AnyThread
	public static void showText(final String text) {
		CommonUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WirelessScreenApplication application = WirelessScreenApplication.getInstance();

				// The empty text is never seen, because the custom view set below replaces it.
				Toast toast = Toast.makeText(application, "", Toast.LENGTH_SHORT);
				View view = LayoutInflater.from(application).inflate(R.layout.plugin_image_toast, null, false);
				TextView textView = view.findViewById(com.hpplay.hpcastsdk.R.id.text);
				textView.setText(text);

				toast.setView(view);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	@AnyThread
	public static void show(@StringRes final int resId) {
		String text = WirelessScreenApplication.getInstance().getString(resId);
		showText(text);

	}
}
