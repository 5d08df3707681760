/*
 * Keeps one app-wide ProgressDialog in a static field, and every read and write of it happens
 * under one lock. The show methods replace or reuse that dialog, while dismissProgressDialog and
 * isShowing act on whichever dialog was last stored.
 */
package com.baidu.hi.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.baidu.hi.R;

public class ProgressDialogUtil {
    private static final Object lock = new Object();

    private static ProgressDialog progressDialog;

    /**
     * Always creates a new dialog, dismissing any earlier one that is still showing.
     */
    public static void showSearchingDialog(Context context, DialogInterface.OnKeyListener listener) {
        synchronized (lock) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The new dialog is built on the caller's context and stays referenced by the static
            // field after dismissal, until the next show call replaces it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setOnKeyListener(listener);

            String message = context.getResources().getString(R.string.searching);
            progressDialog.setMessage(message);

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    public static void showProgressDialog(Context context, String progressMsg) {
        synchronized (lock) {
            // A dialog already on screen is reused with only its message changed, so the context
            // argument is ignored in that case.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage(progressMsg);
                return;
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(progressMsg);
            progressDialog.setCanceledOnTouchOutside(false);
            if (!progressDialog.isShowing()) {
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    // show() can throw, for instance BadTokenException when the context's window
                    // is gone; clearing the field keeps isShowing and later calls from touching
                    // the failed dialog.
                    LogUtil.e("CommonUtil", "show ProgressDialog occur error!", e);
                    progressDialog = null;
                }
            }
        }
    }

    public static synchronized void dismissProgressDialog() {
        synchronized (lock) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public static boolean isShowing() {
        synchronized (lock) {
            return progressDialog != null && progressDialog.isShowing();
        }
    }
}
