package com.baidu.hi.plugin.logcenter.log;

/**
 * 日志中心的常量。
 * Written by the utilities part (LogUtil → HiLogCenter → LogCenter needs it) with only the members
 * the files call; the owner of com.baidu.hi.plugin fills it.
 */
public final class LogConstant {

    private LogConstant() {
    }

    /**
     * 文件日志的上传方式：NORMAL 随指定上传，PERIODIC 定期上传
     */
    public enum UPLOAD_TYPE {
        NORMAL, PERIODIC
    }
}
