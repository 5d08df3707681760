/*
 * Shows short toasts from any thread by posting the Toast call to the UI thread through
 * CommonUtil, with the application as context.
 */
package com.baidu.hi.hpOfficeScreen.auth;

import android.support.annotation.AnyThread;
import android.widget.Toast;

import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;
import com.baidu.hi.hpOfficeScreen.cast.ConnectResult;

public class ToastUtil {
    @AnyThread
    public static void showError(final ConnectResult connectResult) {
        CommonUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getState() is used as a string resource id. The error code is appended, giving a
                // message like "<state text>(error:5)".
                Toast.makeText(
                        WirelessScreenApplication.getInstance(),
                        WirelessScreenApplication.getInstance().getString(connectResult.getState())
                                + "(error:" + connectResult.getErrorCode() + ")",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @AnyThread
    public static void showToast(final int tip) {
        CommonUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // tip is a string resource id, not literal text.
                Toast.makeText(WirelessScreenApplication.getInstance(),
                        tip,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
