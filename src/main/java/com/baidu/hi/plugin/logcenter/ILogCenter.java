package com.baidu.hi.plugin.logcenter;

import com.baidu.hi.plugin.logcenter.log.FileLog;
import com.baidu.hi.plugin.logcenter.log.LogcatLog;

import java.util.List;

/**
 * 日志中心的使用方：提供除主日志外要加的文件日志和 logcat 日志。
 * Written by the utilities part (LogUtil → HiLogCenter → LogCenter needs it) with only the members
 * the files call; the owner of com.baidu.hi.plugin fills it.
 */
public interface ILogCenter {

    /**
     * @param path        日志目录（外部存储下的相对路径）
     * @param maxFileSize 日志文件清理时间（分钟）
     * @param innerInfo   是否写入格式化的内部信息
     * @return 要加的文件日志；null 表示没有
     */
    List<FileLog> addFileLogs(String path, int maxFileSize, boolean innerInfo);

    /**
     * @return 要加的 logcat 日志；null 表示没有
     */
    List<LogcatLog> addLogcats();
}
