/*
 * Acts as the app's uncaught exception handler. It gathers app, system and stack trace details
 * into one text, logs it, appends it to a private ERRORLOG file and, in debug builds, writes it to
 * external storage. It then stops the voice engine and wipes stored user data when a database
 * schema error is caught. Finally it either passes the exception to the handler captured by init
 * or kills the process.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.voice.interactor.VoiceEngine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 类说明: 全局异常捕捉
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Null until init runs. While it stays null, the crash path kills the process itself.
     */
    private Thread.UncaughtExceptionHandler defaultHandler; // 系统默认的UncaughtException处理类
    private static volatile CrashHandler instance; // 单例模式
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static synchronized CrashHandler getInstance() {
        // The method lock makes creation happen once, and later calls return the stored instance.
        if (instance != null) {
            return instance;
        } else {
            instance = new CrashHandler();
            return instance;
        }
    }

    /**
     * If this instance were already the default handler when init runs, it would capture itself.
     * On API 26 and up, the crash path would then call back into itself.
     */
    public void init() {
        //获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Context mContext = HiApplication.context;
        String crashInfo = DeviceInfoUtil.getAppInfo(mContext);
        String systemInfo = DeviceInfoUtil.getSystemInfo();
        String errorInfo = getStackTrace(ex);
        // The header line stamps the crash with the local time in yyyy-MM-dd HH:mm:ss form, before
        // app info, system info and the stack trace are appended.
        String temp = "\n\nBaiDuHi caught one exception " + dateFormat.format(new Date()) + "\n";
        String ex_log = temp + crashInfo + systemInfo + errorInfo;
        LogUtil.e("CrashHandler", ex_log);
        // MODE_APPEND keeps earlier crashes in the same private file instead of replacing them.
        FileUtil.writePrivateFile(mContext, "ERRORLOG", ex_log.getBytes(), Context.MODE_APPEND);

        // 开发过程中将错误log另存到外部存储
        if (DeviceInfoUtil.isDebug()) {
            String crashLogPath = LogUtil.getCrashLogPath();
            if (crashLogPath == null || crashLogPath.length() == 0) {
                // 没有取到转存指定路径，先在默认路径下写个ERRORLOG.txt用于便捷取log
                crashLogPath = "/BaiduHi/log/ERRORLOG.txt";
                FileUtil.writeStringToFile(Constant.EXTERNAL_STORAGE_PATH + crashLogPath, ex_log);
            } else {
                // 取到指定路径直接将error log转存到指定路径用于直接定位异常
                FileUtil.writeStringToFile(Constant.EXTERNAL_STORAGE_PATH + crashLogPath, ex_log);
            }
        }

        // 中断语音交互
        VoiceEngine.getInstance().stop(true);

        // A message beginning with no such table or no such column triggers a full reset. That
        // clears the login state, each stored user's preferences and all preferences, then deletes
        // every database file.
        if (ex instanceof SQLiteException) {
            SQLiteException e = (SQLiteException) ex;
            SqlErrorReporter.report(e.getMessage());
            if (e.getMessage().startsWith("no such table") || e.getMessage().startsWith("no such column")) {
                //清除用户的登录状态
                LoginLogic.getInstance().clearLoginState();
                List<String> imids = UsersDbUtil.getInstance().getImidList();
                if (null != imids && imids.size() > 0) {
                    for (String imid : imids) {
                        UserAccount ua = UsersDbUtil.getInstance().getUserByImid(imid);
                        if (null != ua) {
                            //清空用户使用痕迹
                            PreferenceUtil.clearUserPreferences(ua.imid);
                        }
                    }
                }
                //清空SharePreference文件
                PreferenceUtil.clearAll();

                //删除数据库
                String[] dbFiles = mContext.databaseList();
                for (String dbFile : dbFiles) {
                    mContext.deleteDatabase(dbFile);
                }
            }
        }

        // Delegation happens only on API 26 and up with a captured handler. On older versions, or
        // with no handler captured, the process is killed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);//若定义了默认处理器则交给系统处理
        } else {
            killApplication();
        }
    }

    public static void killApplication() {
        LogUtil.e("CrashHandler", "kill掉当前的程序:" + android.os.Process.myPid());
        // The top activity, if any, closes the application before the process is killed outright.
        BaseBridgeActivity activity = BaseBridgeActivity.getTopActivity();
        if (activity != null) {
            activity.closeApplication();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 获取错误的信息
     */
    private String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace writes the full trace, including any cause chain, into the string
        // buffer.
        e.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }
}
