/*
 * Measures the status bar height and the bottom edge of the visible window frame from an Activity,
 * and keeps both in one shared instance. getInstance builds the instance on its first call and
 * replaces the weak context reference on every call, but it measures only when the instance is
 * built. getNavBarHeight measures again with the newest context that is still alive. It then
 * subtracts the frame bottom from the screen height that ImageLoader2 reports.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.baidu.mail.utils.LogUtils;

import java.lang.ref.WeakReference;

public class StatusBarHelper {
    private static volatile StatusBarHelper instance = null;

    private int statusBarHeight = 0;
    private int bottom = 0;
    /**
     * Held weakly so that this long-lived instance does not keep an Activity from being collected.
     */
    private WeakReference<Context> contextRef;

    private StatusBarHelper(Context context) {
        refresh(context);
    }

    /**
     * The context must be an Activity, since it is cast to one. A null context leaves both cached
     * values unchanged.
     */
    private void refresh(Context context) {
        if (context != null) {
            Rect rect = new Rect(0, 0, 0, 0);
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
            // When the visible frame reports no top inset, the pixel size is read instead from the
            // platform's internal status_bar_height dimension id, found through reflection. Any
            // reflection failure is logged and leaves the height at 0.
            if (statusBarHeight == 0) {
                try {
                    Class<?> localClass = Class.forName("com.android.internal.R$dimen");
                    Object localObject = localClass.newInstance();
                    String heightStr = localClass.getField("status_bar_height").get(localObject)
                                              .toString();
                    int id = Integer.parseInt(heightStr);
                    statusBarHeight = context.getResources().getDimensionPixelSize(id);
                } catch (NoSuchFieldException e) {
                    LogUtils.e("StatusBarHelper", "", e);
                } catch (ClassNotFoundException e) {
                    LogUtils.e("StatusBarHelper", "", e);
                } catch (IllegalAccessException e) {
                    LogUtils.e("StatusBarHelper", "", e);
                } catch (InstantiationException e) {
                    LogUtils.e("StatusBarHelper", "", e);
                }
            }
            bottom = rect.bottom;
        }
    }

    private void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static synchronized StatusBarHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StatusBarHelper(context);
        }
        instance.setContext(context);
        return instance;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }


    public int getNavBarHeight() {
        if (contextRef != null && contextRef.get() != null) {
            refresh(contextRef.get());
        }
        ImageLoader2 imageLoader2 = ImageLoader2.getInstance();
        int height = imageLoader2.getScreenHeight();
        // Example: a screen height of 1920 and a frame bottom of 1794 give 126 pixels.
        return height - bottom;
    }
}
