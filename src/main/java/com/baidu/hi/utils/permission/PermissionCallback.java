package com.baidu.hi.utils.permission;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Receives the outcome of one request. Both methods may run for the same request, granted first.
 * rationale is null when the result comes from the pre-M path.
 */
public interface PermissionCallback {
    /**
     * 获得了某些权限的通知
     * @param requestCode 请求码
     * @param permissions 获得的权限列表
     * @param params 参数
     */
    void onPermissionGranted(int requestCode, @NonNull List<String> permissions, Object[] params);

    /**
     * 某些权限被拒绝的通知
     * @param requestCode 请求码
     * @param permissions 被拒绝的权限列表
     * @param params 参数
     * @param rationale 是否需要提示的列表
     *                 true表示需要, false表示不需要
     */
    void onPermissionDenied(int requestCode, @NonNull List<String> permissions, Object[] params, boolean[] rationale);
}
