/*
 * Shows and hides a loading progress dialog through ProgressDialogUtil, using the activity that
 * BaseBridgeActivity reports as topmost.
 */
package com.baidu.hi.utils;

import android.app.Activity;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;

/**
 * 在最上层的界面上显示"加载中"等待框。
 */
public final class WaitDialogUtil {

    private WaitDialogUtil() {
    }

    /**
     * 没有可见界面时不显示
     */
    public static void showWaitDialog() {
        Activity activity = BaseBridgeActivity.getTopActivity();
        // A finishing activity is skipped as well as a missing one.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ProgressDialogUtil.showProgressDialog(activity, activity.getString(R.string.loading));
    }

    public static void dismissWaitDialog() {
        // Dismissal does not look up the top activity.
        ProgressDialogUtil.dismissProgressDialog();
    }
}
