package com.baidu.hi.plugin.logcenter.log;

/**
 * 一个日志输出（logcat 或文件）。
 * Written by the utilities part (LogUtil → HiLogCenter → LogCenter needs it) with only the members
 * the files call; the owner of com.baidu.hi.plugin fills it.
 */
public interface ILog {

    void v(String tag, String msg);

    void v(String tag, String msg, Throwable throwable);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable throwable);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable throwable);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable throwable);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable throwable);

    void wtf(String tag, String msg);

    void wtf(String tag, String msg, Throwable throwable);

    /**
     * 异常的堆栈文字；null 为空串
     */
    String getStackTraceString(Throwable throwable);
}
