/*
 * Stores log entries in numbered files plugin_log_file.N in a log directory on external storage,
 * and gathers them into a separate tmp directory for reading. saveLogData appends each batch to
 * the file whose name is kept in SharedPreferences, moving to N+1 once that file passes fileSize
 * and deleting file N-5. getLogFileNames deletes old tmp files when the combined size passes
 * fileMaxSize, moves every file into tmp as plugin_invoke_speed_log.1, .2 and so on, clears the
 * stored name and lists tmp. deleteLogTmpFiles empties tmp.
 */
package com.baidu.megapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志的写文件格式为：plugin_log_file.1, plugin_log_file.2, plugin_log_file.3, plugin_log_file.4,
 * plugin_log_file.5... 当前日志文件不超过单个文件大小上限时，将写操作追加到当前文件；超过上限时，新建序号加一的plugin_log_file.
 * *文件，并将其作为当前的plugin_log_file.*，同时将序号减5的旧文件删除
 */
public class MultiFileStorageUtils {
    /**
     * Budget for the combined size of both log directories; limitLogFileSize trims tmp files
     * against it.
     */
    private static long fileMaxSize = 1024 * 1024; // 单位B
    /**
     * Size past which the current file is rolled over; setFileSize keeps it at fileMaxSize/5,
     * which for the 1048576-byte default gives this 209715.
     */
    private static long fileSize = 209715L;
    /**
     * Relative to external storage: each File built from these names uses the external storage
     * directory as its parent.
     */
    private static final String defaultLogFileName = PluginInvokeSpeedLogTracker.mPluginLogFilePath + "plugin_log_file.1";
    private static final String logFilePrefix = PluginInvokeSpeedLogTracker.mPluginLogFilePath + "plugin_log_file.";
    private static final String TAG = "MultiFileStorageUtils";

    /**
     * 获取下一个文件名称，序号无效时返回空
     */
    private static String getNextFileName(String fileName) {
        String nextFileName = null;
        // Example: a name ending in plugin_log_file.3 gives 3 and yields the prefix plus 4; a
        // suffix that parses to 0 or less, or not at all, returns null. The result is always built
        // on logFilePrefix, whatever directory the input named.
        fileName = fileName.trim();
        int maxIndex = getFileNum(fileName);
        if (maxIndex <= 0) {
            return null;
        }
        maxIndex++;
        nextFileName = logFilePrefix + maxIndex;
        return nextFileName;
    }

    /**
     * 返回tmp目录中存在的日志文件名称
     */
    public static List<String> getLogFileNames(Context context) {
        if (MegUtils.isDebug()) {
            Log.d(TAG, "method:getLogFileName.");
        }
        // Returns null, not an empty list, when the context is missing or the log directory does
        // not exist.
        if (context == null) {
            return null;
        }
        File tmpFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PluginInvokeSpeedLogTracker.mPluginLogFilePath);
        if (!tmpFile.exists()) {
            if (MegUtils.isDebug()) {
                Log.d(TAG, "method:getLogFileName,log dir is not exists.");
            }
            return null;
        }
        // The tracker's read flag is raised only around moving the files and clearing the stored
        // name; the cleared name makes the next saveLogData start again at plugin_log_file.1.
        PluginInvokeSpeedLogTracker.mReadLogFlag = true;
        // 将pm目录中的日志文件移动到tmp目录
        prepareLogFiles();

        // 清除SP中记录的当前日志文件名
        clearLogFileName(context);
        PluginInvokeSpeedLogTracker.mReadLogFlag = false;

        File tmpLogFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PluginInvokeSpeedLogTracker.mPluginLogTmpFilePath);
        List<String> fileNames = new ArrayList<String>();
        File[] fileList = tmpLogFile.listFiles();
        for (int k = 0; k < fileList.length; k++) {
            if (fileList[k].exists()) {
                fileNames.add(fileList[k].getAbsolutePath());
            }
        }
        if (MegUtils.isDebug()) {
            Log.d(TAG, "getLogFileName. file name list = " + fileNames);
        }
        return fileNames;
    }

    /**
     * 删除tmp目录下的日志文件
     */
    public static void deleteLogTmpFiles() {
        if (MegUtils.isDebug()) {
            Log.d(TAG, "method:deleteLogTmpFiles.");
        }
        File tmpFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PluginInvokeSpeedLogTracker.mPluginLogTmpFilePath);
        if (tmpFile.exists()) {
            File[] files = tmpFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].exists()) {
                    files[i].delete();
                }
            }
        }
    }

    public static void setFileSize(long fileSizeEc) {
        // Example: 1048576 gives a rollover size of 209715, since the integer division truncates.
        fileMaxSize = fileSizeEc;
        fileSize = fileMaxSize/5;
        if (MegUtils.isDebug()) {
            Log.d(TAG, "method:setFileSize. mFileMaxSize = " + fileMaxSize
                    + "mFileSize = " + fileSize);
        }
    }

    /**
     * 保存日志文件名字到SP
     */
    private static void saveLogFileName(Context context, String fileName) {
        // commit writes synchronously, so the new name is stored before the file is written.
        SharedPreferences.Editor editor = context.getSharedPreferences("sp_plugin_log_file",
                Context.MODE_PRIVATE).edit();
        editor.putString("plugin_log_file_name", fileName);
        editor.commit();
    }

    public static void saveLogData(List<PluginInvokeSpeedLogTracker.LogEntry> list, Context context) {
        if (null == list || null == context) {
            return;
        }
        if (MegUtils.isDebug()) {
            Log.d(TAG, "method:savaLogData. list = " + list);
        }
        String fileName = getCurrentLogFileName(context);
        // 当前文件超过单个文件大小上限时切换到下一个文件
        File sdDir = Environment.getExternalStorageDirectory();
        // Example with the default size: a current plugin_log_file.7 of 250000 bytes exceeds
        // 209715, so writing moves to plugin_log_file.8 and plugin_log_file.3 is deleted. length
        // is 0 for a missing file, so a new name never rolls over.
        if (new File(sdDir, fileName).length() > fileSize) {
            fileName = getNextFileName(fileName);
            if (TextUtils.isEmpty(fileName)) {
                if (MegUtils.isDebug()) {
                    Log.d(TAG, "getNextFileName is null");
                }
                // If the stored name has no usable numeric suffix, this batch is dropped without
                // being written.
                return;
            }
            saveLogFileName(context, fileName);
            // The window kept is five files: rolling to .8 removes .3, while rolling to .2 through
            // .5 removes nothing.
            deleteOldFile(fileName);
        }
        writeDataToFile(list, fileName);
    }

    /**
     * 写数据到文件
     */
    private static void writeDataToFile(List<PluginInvokeSpeedLogTracker.LogEntry> list, String fileName) {
        if (MegUtils.isDebug()) {
            Log.d(TAG, "method:writeDataToFile.");
        }
        if (list == null || list.size() == 0) {
            return;
        }
        // 确保目录存在
        File tmpFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PluginInvokeSpeedLogTracker.mPluginLogFilePath);
        // createNewFile below throws an IOException when the parent directory is missing, hence
        // mkdirs first.
        if (!tmpFile.exists()) {
            tmpFile.mkdirs();
        }
        File sdDir = Environment.getExternalStorageDirectory();
        File logFile = new File(sdDir, fileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        BufferedWriter writer = null;
        try {
            // 追加写入
            writer = new BufferedWriter(new FileWriter(logFile, true));
            for (PluginInvokeSpeedLogTracker.LogEntry entry : list) {
                if (entry != null) {
                    writer.write(entry.toString());
                    writer.newLine();
                }
            }
            writer.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 针对一组文件进行排序，使其按照plugin_log_file.*的序号从小到大排序
     */
    private static File[] sortFilesByNum(File[] files) {
        // Sorts in place and returns the same array; null or single-entry input comes back
        // unchanged.
        if (files == null || files.length < 2) {
            return files;
        }
        for (int i = 0; i < files.length - 1; i++) {
            // Bubble pass from the end: only strictly smaller suffixes swap, so equal suffixes
            // keep their order, and names with no numeric suffix count as 0 and sort first.
            for (int j = files.length - 1; j > i; j--) {
                if (getFileNum(files[j].getName()) < getFileNum(files[j - 1]
                        .getName())) {
                    // 交换
                    File temp = files[j];
                    files[j] = files[j - 1];
                    files[j - 1] = temp;
                }
            }
        }
        return files;
    }

    /**
     * 根据文件名称返回文件名的数字后缀，无法解析时返回0
     */
    private static int getFileNum(String fileName) {
        fileName = fileName.trim();
        // Example: plugin_log_file.12 gives 12 and plugin_invoke_speed_log.zip gives 0; with no
        // dot, lastIndexOf yields -1 and the whole name is parsed.
        String num = fileName.substring(fileName.lastIndexOf(".") + 1);
        int maxNum = 0;
        try {
            maxNum = Integer.parseInt(num);
        } catch (NumberFormatException e) {
            if (MegUtils.isDebug()) {
                Log.d(TAG, "method:getFileNum. NumberFormatException");
                e.printStackTrace();
            }
        }
        return maxNum;
    }

    /**
     * 获取当前使用的日志文件名字,这里使用SP存储日志文件的名字
     */
    private static String getCurrentLogFileName(Context context) {
        return readLogFileName(context);
    }

    /**
     * 准备日志文件,将文件分为pm文件和tmp文件
     */
    private static void prepareLogFiles() {
        // 如果目录不存在，则说明没有日志文件；
        File tmpLogFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PluginInvokeSpeedLogTracker.mPluginLogFilePath);
        // The only caller, getLogFileNames, has already returned when this directory is missing.
        if (!tmpLogFile.exists()) {
            return;
        }
        // 确保tmp日志目录存在
        File tmpFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PluginInvokeSpeedLogTracker.mPluginLogTmpFilePath);
        if (!tmpFile.exists()) {
            tmpFile.mkdirs();
        }
        // 打包之前先清空之前打包的文件，
        File zipFile = new File(tmpFile, "plugin_invoke_speed_log.zip");
        if (zipFile.exists()) {
            // Removing the old archive first keeps it out of the size count and out of the
            // renaming in moveFilesToTmp.
            zipFile.delete();
        }

        // 限制日志文件总大小不超过最大值
        limitLogFileSize();

        // 移动文件到另外一个目录
        moveFilesToTmp();
    }

    /**
     * 从pm目录文件移动到tmp目录文件
     */
    private static void moveFilesToTmp() {
        File pmLogDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PluginInvokeSpeedLogTracker.mPluginLogFilePath);
        File tmpLogDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PluginInvokeSpeedLogTracker.mPluginLogTmpFilePath);
        // 对路径下的文件进行排序
        File[] tmpDirFiles = tmpLogDir.listFiles();
        // Both listings are sorted by numeric suffix so the renumbering below keeps the lowest
        // suffix first within each directory.
        tmpDirFiles = sortFilesByNum(tmpDirFiles);

        File[] pmDirFiles = pmLogDir.listFiles();
        pmDirFiles = sortFilesByNum(pmDirFiles);

        // 将pm文件夹和tmp文件夹中的数据汇总移动到tmp文件夹
        List<File> allDirFiles = new ArrayList<File>();
        if(tmpDirFiles!=null){
            for (int k = 0; k < tmpDirFiles.length; k++) {
                allDirFiles.add(tmpDirFiles[k]);
            }
        }
        if(pmDirFiles != null){
            for (int k = 0; k < pmDirFiles.length; k++) {
                allDirFiles.add(pmDirFiles[k]);
            }
        }
        // Example: tmp holding plugin_invoke_speed_log.3 and .4 and the log directory holding
        // plugin_log_file.4 and .5 end up as tmp .1 to .4 in that order, since tmp files are added
        // first. Directories are skipped and take no number.
        int num = 1;
        for (int i = 0; i < allDirFiles.size(); i++) {
            if (allDirFiles.get(i).isFile()) {
                allDirFiles.get(i).renameTo(
                        new File(tmpLogDir,
                                "plugin_invoke_speed_log." + num));
                num++;
            }
        }
        PluginInvokeSpeedLogTracker.printLog("move file size after.");
    }

    /**
     * 清除当前存储日志文件名的SP
     */
    private static void clearLogFileName(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("sp_plugin_log_file",
                Context.MODE_PRIVATE).edit();
        // clear empties the whole preferences file, not just the one key, and commit writes it
        // synchronously.
        editor.clear();
        editor.commit();
    }

    /**
     * 删除序号比当前文件小5的旧日志文件
     */
    private static void deleteOldFile(String fileName) {
        int oldFileNum = 0;
        // Example: plugin_log_file.6 deletes plugin_log_file.1; suffixes of 5 or less give no file
        // to delete.
        oldFileNum = getFileNum(fileName) - 5;
        if (oldFileNum >= 1) {
            String oldFileName = logFilePrefix + oldFileNum;
            File sdDir = Environment.getExternalStorageDirectory();
            File oldLogFile = new File(sdDir, oldFileName);
            if (oldLogFile.exists()) {
                oldLogFile.delete();
            }
        }
    }

    /**
     * 读取日志文件名称
     */
    private static String readLogFileName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "sp_plugin_log_file", Context.MODE_PRIVATE);
        return sp.getString("plugin_log_file_name", defaultLogFileName);
    }

    /**
     * 防止日志占满存储空间：pm目录与tmp目录中日志的总大小超过最大值时，
     * 依次删除tmp目录中序号最小的文件
     */
    private static void limitLogFileSize() {
        PluginInvokeSpeedLogTracker.printLog("count file size before.");
        File pmLogDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PluginInvokeSpeedLogTracker.mPluginLogFilePath);
        File tmpLogDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PluginInvokeSpeedLogTracker.mPluginLogTmpFilePath);

        long totalSize = 0L;
        File[] pmDirFiles = pmLogDir.listFiles();
        for (int i = 0; i < pmDirFiles.length; i++) {
            if (pmDirFiles[i].isFile()) {
                totalSize += pmDirFiles[i].length();
            }
        }

        // pm目录的日志总大小已达到最大值时，清空tmp目录
        if (totalSize >= fileMaxSize) {
            File[] tmpFiles = tmpLogDir.listFiles();
            for (int i = 0; i < tmpFiles.length; i++) {
                if (tmpFiles[i].exists()) {
                    tmpFiles[i].delete();
                }
            }
        } else {
            // 将pm目录的日志总大小加上tmp目录的日志总大小
            File[] tmpFiles = tmpLogDir.listFiles();
            for (int i = 0; i < tmpFiles.length; i++) {
                if (tmpFiles[i].isFile()) {
                    totalSize += tmpFiles[i].length();
                }
            }
            // 若大于最大值,则处理删除最早文件,直到不大于最大值
            while (totalSize > fileMaxSize) {
                tmpFiles = tmpLogDir.listFiles();
                // Stops when tmp is empty, even if the total is still over the limit.
                if (tmpFiles == null || tmpFiles.length < 1)
                    break;
                int minIndex = 0;
                int minFileNum = getFileNum(tmpFiles[0].getName());
                for (int i = 1; i < tmpFiles.length; i++) {
                    int fileNum = getFileNum(tmpFiles[i].getName());
                    // Strict comparison keeps the first listed file on ties; unparsable suffixes
                    // count as 0 and go first.
                    if (fileNum < minFileNum) {
                        minFileNum = fileNum;
                        minIndex = i;
                    }
                }
                // 删除最早的文件
                totalSize -= tmpFiles[minIndex].length();
                tmpFiles[minIndex].delete();
            }
        }
        PluginInvokeSpeedLogTracker.printLog("count file size after.");
    }

}
