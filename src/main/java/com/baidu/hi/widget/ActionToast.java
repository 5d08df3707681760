/*
 * Shows a popup toast centered over an activity's window, with a title and one action button, and
 * closes it after three seconds or right after the action is tapped. showAction reuses the live
 * ToastView, cancels any pending close and schedules a new one. The main-looper handler closes the
 * popup on message -1 and clears the field, so the next call builds a fresh popup.
 */
package com.baidu.hi.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;

public class ActionToast {

    /**
     * Runs on the main looper, so closing always touches the popup on the UI thread. A -1 message
     * closes and drops the current toast; with no toast present it returns false and the message
     * counts as unhandled.
     */
    final Handler sHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;
            if (actionToast != null) {
                switch (msg.what) {
                    case -1:
                        actionToast.dismiss();
                        actionToast = null;
                        ret = true;
                        break;
                }
            }
            return ret;
        }
    });

    ToastView actionToast;

    public void showAction(Activity activity, int title, final View.OnClickListener view) {
        // Cancels any pending auto-close, so a repeated call within three seconds restarts the
        // full timeout instead of closing the new toast early.
        sHandler.removeMessages(-1);
        // The popup is built only when none is live, so an existing popup keeps the context of the
        // activity it was first built with.
        if (actionToast == null) {
            actionToast = new ToastView(activity, R.layout.layout_action_toast, CommonUtils.dpToPx(180.0F),
                    CommonUtils.dpToPx(39.0F));
        }
        actionToast.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the caller's listener first, then replaces the pending delayed close with
                // an immediate one.
                view.onClick(v);
                sHandler.removeMessages(-1);
                sHandler.sendEmptyMessage(-1);
            }
        });
        actionToast.setTitle(title);
        actionToast.showAtCenter(activity.getWindow().getDecorView());
        // 3 * 1000 ms: the toast closes itself after three seconds unless a click closes it first
        // or a later call restarts the timer.
        sHandler.sendEmptyMessageDelayed(-1, 3 * 1000);
    }

    private static class ToastView {
        final TextView actionButton;
        final TextView mTitle;

        final PopupWindow popupWindow;

        ToastView(Context context, int layoutId, int width, int height) {
            // Creates a focusable popup (last argument true) at the given pixel size, with a
            // transparent background.
            popupWindow = new PopupWindow(View.inflate(context, layoutId, null), width, height, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setAnimationStyle(R.style.PopToast);
            View content = popupWindow.getContentView();
            actionButton = (TextView) content.findViewById(R.id.action);
            mTitle = (TextView) content.findViewById(android.R.id.message);
        }

        void setActionListener(View.OnClickListener view) {
            actionButton.setOnClickListener(view);
        }

        void setTitle(int title) {
            mTitle.setText(title);
        }

        void showAtCenter(View view) {
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        }

        void dismiss() {
            // The popup may already be closed by the time the handler fires, for example by the
            // user, so dismiss is only called while it is showing.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }
}
