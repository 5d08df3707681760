package com.baidu.hi.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 当前App运行环境的接口
 */
public interface AppEnvironment {
    /**
     * 返回context
     */
    @NonNull
    Context getContext();

    /**
     * 返回应用设定的默认日志等级
     */
    @Nullable
    BaseLogCenter.LogLevel getLogLevel();

    /**
     * 当前应用队的前后台状态
     */
    boolean isForeground();

    /**
     * app online success
     */
    boolean isOnline();
    /**
     * 描述App运行状态的字符串。辅助日志，做这些信息的输出
     */
    String getAppStatus();

}
