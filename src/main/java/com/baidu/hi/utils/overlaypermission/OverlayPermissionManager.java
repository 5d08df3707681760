/*
 * Answers whether the app may draw over other apps. From Android 6.0 (API 23) the answer comes
 * from Settings.canDrawOverlays, and on older systems the permission is taken as granted. The
 * result codes name four outcomes, but getOverlayPermissionResult only ever gives RESULT_GRANTED
 * or RESULT_DENIED_OVERLAY.
 */
package com.baidu.hi.utils.overlaypermission;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.IntDef;

import com.baidu.hi.HiApplication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 悬浮窗（在其他应用上层显示）权限。
 */
public final class OverlayPermissionManager {

    /**
     * 悬浮窗和锁屏显示都未授权
     */
    public static final int RESULT_DENIED_OVERLAY_AND_SCREEN = 0;
    /**
     * 需要在应用设置里授权
     */
    public static final int RESULT_DENIED_APPLICATION = 1;
    /**
     * 悬浮窗未授权
     */
    public static final int RESULT_DENIED_OVERLAY = 2;
    /**
     * 已授权
     */
    public static final int RESULT_GRANTED = 3;

    @IntDef({RESULT_DENIED_OVERLAY_AND_SCREEN, RESULT_DENIED_APPLICATION, RESULT_DENIED_OVERLAY, RESULT_GRANTED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface OverlayPermissionResult {
    }

    private OverlayPermissionManager() {
    }

    /**
     * 系统是否有单独的悬浮窗权限（Android 6.0 起）
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOverlayPermissionGranted(Context context) {
        // The short-circuit means canDrawOverlays, which exists only from API 23, is never called
        // on older systems; there the method simply returns true.
        return !isSupported() || Settings.canDrawOverlays(context);
    }

    public static boolean hasOverlayPermission() {
        // Same check as isOverlayPermissionGranted, run with the context kept in
        // HiApplication.context.
        return isOverlayPermissionGranted(HiApplication.context);
    }

    @OverlayPermissionResult
    public static int getOverlayPermissionResult(Context context) {
        return isOverlayPermissionGranted(context) ? RESULT_GRANTED : RESULT_DENIED_OVERLAY;
    }
}
