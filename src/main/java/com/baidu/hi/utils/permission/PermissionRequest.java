package com.baidu.hi.utils.permission;

/**
 * The steps form a fixed chain: a PermissionSelector method, then withCallback, optional withArgs,
 * then setCallbackOnMain. setCallbackOnMain is the only step that returns a PermissionRequest and
 * so reaches check.
 */
public interface PermissionRequest {
    /**
     * 检测并在需要时请求权限
     */
    void check();

    /**
     * 设置通用参数
     */
    interface RequestOptions {
        /**
         * 设置用户提供的参数
         * @param args 参数
         * @return this
         */
        RequestOptions withArgs(Object... args);

        /**
         * 设置onResult回调处理线程
         * @param callOnMainThread 是否在主线程执行
         * @return this
         */
        PermissionRequest setCallbackOnMain(boolean callOnMainThread);
    }

    /**
     * 设置权限回调
     */
    interface CallbackStep {
        /**
         * The callback may be null. Results are then only logged, and the denial dialog is still
         * shown.
         */
        RequestOptions withCallback(PermissionCallback callback);
    }

    /**
     * 选择需要权限
     */
    interface PermissionSelector {
        /**
         * 多组权限
         */
        CallbackStep permissions(String[]... permissionsGroup);

        /**
         * 定位
         */
        CallbackStep location();

        /**
         * 通讯录
         */
        CallbackStep contacts();

        /**
         * 日历
         */
        CallbackStep calendar();

        /**
         * 相机
         */
        CallbackStep camera();

        /**
         * 麦克风
         */
        CallbackStep microphone();

        /**
         * 通话
         */
        CallbackStep callPhone();

        /**
         * 提供存储（包括read/write）
         */
        CallbackStep storage();
    }
}
