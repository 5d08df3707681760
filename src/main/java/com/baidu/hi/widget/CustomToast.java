/*
 * Cancels the last toast made by createToast before building a new one on the application context;
 * with isFull the new toast is bare, with no view or text. The CustomToast subclass keeps its own
 * view and duration and routes show and cancel through a ToastController that posts runnables to
 * mHandler.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast extends Toast {

    View view;
    private int mDuration;
    static Toast lastToast;
    Handler mHandler;

    private class ToastController {
        CustomToast toast;

        Runnable showRunnable;
        Runnable hideRunnable;

        /**
         * show posts at once; hide posts after delay milliseconds on the same handler.
         */
        void show() {
            toast.mHandler.post(showRunnable);
        }

        void hide(int delay) {
            toast.mHandler.postDelayed(hideRunnable, delay);
        }
    }

    private ToastController controller;

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Needs a view holding a TextView with id android.R.id.message; otherwise it throws.
     */
    public void setText(CharSequence s) {
        if (this.view == null) {
            throw new RuntimeException("This Toast was not created with Toast.makeText()");
        }
        TextView tv = (TextView) view.findViewById(android.R.id.message);
        if (tv == null) {
            throw new RuntimeException("This Toast was not created with Toast.makeText()");
        }
        tv.setText(s);
    }

    public void show() {
        controller.show();
        // -1 keeps the toast shown until cancelled
        if (mDuration != -1) {
            // LENGTH_SHORT maps to 2000 ms and LENGTH_LONG to 4000 ms; any other value is taken as
            // milliseconds, so 3000 hides after three seconds.
            if (mDuration == Toast.LENGTH_SHORT) {
                controller.hide(2000);
            } else if (mDuration == Toast.LENGTH_LONG) {
                controller.hide(4000);
            } else {
                controller.hide(mDuration);
            }
        }
    }

    public void cancel() {
        // Posts the hide with no delay; a hide already scheduled by show stays queued.
        controller.hide(0);
    }

    @SuppressLint("ShowToast")
    public static Toast createToast(Context context, CharSequence message, int duration, boolean isFull) {
        if (lastToast != null) {
            lastToast.cancel();
        }

        // Without a context, the previous toast, already cancelled, or null is returned.
        if (context == null)
            return lastToast;

        if (isFull) {
            lastToast = new Toast(context.getApplicationContext());
        } else {
            lastToast = Toast.makeText(context.getApplicationContext(), message, duration);
        }
        return lastToast;
    }

    protected CustomToast(Context context) {
        super(context);
    }
}
