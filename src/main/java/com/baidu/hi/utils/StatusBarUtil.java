/*
 * Turns on transparent or colored status bars through window flags and system UI visibility, and
 * pads a chosen view by the status bar height so that content is not drawn under the bar.
 * setupStatusBar is the main entry point: it finds the target view, makes the bar transparent and
 * then applies the padding. The public methods do nothing below API 23, except getStatusBarHeight
 * and isFullScreen. The status bar height is read from the framework resources once and then kept
 * in a static field for later calls.
 */
package com.baidu.hi.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.hi.R;

public class StatusBarUtil {
    // 沉浸式状态栏工具类

    private static int statusBarHeight = 0;

    //获取状态栏高度
    public static int getStatusBarHeight(@NonNull Context context) {
        // 0 means not yet read, so the lookup runs at most once once it has succeeded. If the
        // framework has no such dimension, 50 pixels is cached and used as the fallback.
        if(statusBarHeight == 0) {
            Resources resources = context.getResources();
            int sbh = resources.getIdentifier("status_bar_height", "dimen", "android");
            if(sbh > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(sbh);
            } else {
                statusBarHeight = 50;
            }
        }
        return statusBarHeight;
    }

    //是否为布局全屏模式
    public static boolean isFullScreen(@NonNull Activity activity) {
        // Always false below API 21. At or above it, only the layout-fullscreen bit of the decor
        // view's current flags is tested.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                (activity.getWindow().getDecorView().getSystemUiVisibility()
                    & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    /**
     * 设置全屏：内容延伸至状态栏，状态栏透明
     * @param lightStatusBar 是否使用Light模式（文字为深色），否则使用Dark模式
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void setTransparentStatusBar(@NonNull Activity activity, boolean lightStatusBar) {
        Window window = activity.getWindow();
        ViewGroup decor = (ViewGroup) window.getDecorView();
        // Setting the visibility replaces all earlier flags, so any SYSTEM_UI bits set elsewhere
        // are cleared unless they are in this value.
        int ui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;//允许填充至全状态栏
        if(lightStatusBar) {
            ui = ui | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;//替换文字为深色
        }
        decor.setSystemUiVisibility(ui);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);//允许修改状态栏颜色
        // The bar background only takes this color because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS was
        // added just above.
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 填充状态栏高度到一个View上
     */
    private static void applyStatusBarPadding(@NonNull Activity activity, View target) {
        // Overwrites all four paddings, so any left, right or bottom padding on the view becomes
        // 0.
        target.setPadding(0, getStatusBarHeight(activity), 0, 0);
    }

    //动态修改状态栏颜色
    public static void setStatusBarColor(Activity activity, @ColorInt int statusColor, boolean lightStatusBar) {
        // On API levels below 23 this call is a no-op.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarColorFlags(activity, statusColor, lightStatusBar);
        }
    }

    /*
     * 设置状态栏颜色及文字颜色模式
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void setStatusBarColorFlags(Activity activity, @ColorInt int statusColor, boolean lightStatusBar) {
        Window window = activity.getWindow();
        ViewGroup decor = (ViewGroup) window.getDecorView();
        // Unlike setTransparentStatusBar, this leaves out LAYOUT_FULLSCREEN, so content stays
        // below the colored bar.
        int ui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;//允许填充至状态栏
        if(lightStatusBar) {
            ui = ui | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;//替换文字为深色
        }
        decor.setSystemUiVisibility(ui);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);//允许修改状态栏颜色
        window.setStatusBarColor(statusColor);
    }

    //快速设置沉浸式状态栏，传入指定的根视图ID进行快速设置，找不到时使用默认的导航栏根视图
    public static void setupStatusBar(@Nullable Activity activity, int viewId, boolean lightStatusBar) {
        // Both the transparent bar and the padding are skipped together, so the content is never
        // drawn under the bar without the padding that offsets it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity == null) {
            return;
        }
        View view = null;
        if(viewId != 0) {
            view = activity.findViewById(viewId);
        }
        // A viewId of 0, or an id that is not in the layout, falls back to navibar_layout_root. If
        // neither view exists, the window is left unchanged.
        if(view == null) {
            view = activity.findViewById(R.id.navibar_layout_root);
        }
        if(view != null) {
            setTransparentStatusBar(activity, lightStatusBar);
            applyStatusBarPadding(activity, view);
        }
    }

}
