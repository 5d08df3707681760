/*
 * Finds files under a directory tree whose names start with a ten-digit number inside an inclusive
 * range, and can also keep only names ending in a given suffix. findLogs collects regular files
 * recursively, then filters them by the number prefix, then by suffix. The upload transactions
 * call it with the SD root plus each log's relative path.
 */
package com.baidu.hi.plugin.logcenter.transaction;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.hi.plugin.logcenter.DebugLogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileLogFinder {

    /**
     * Returns null without touching the disk when path is null, startTime is not positive or
     * endTime is before startTime. Otherwise it returns a list, which is empty when nothing
     * matches. A null or empty suffixType skips suffix filtering.
     */
    public static List<File> findLogs(String path, @Nullable String suffixType, int startTime, int endTime){
        List<File> logFiles = null;
        if(path != null && startTime > 0 && endTime >= startTime) {
            File directory = new File(path);
            logFiles = findAllFiles(directory);
            logFiles = compareFileTime(logFiles, startTime, endTime);

            if(!TextUtils.isEmpty(suffixType)){
                logFiles = compareFileType(logFiles, suffixType);
            }

            DebugLogUtil.i("FileLogFinder size=" + logFiles.size() + ", path=" + path + ",start=" + startTime + ", end=" + endTime + ", type=" + suffixType);
        }
        return logFiles;
    }

    /**
     * A directory yields all regular files at any depth, and a plain file yields itself. A path
     * that is neither, such as one that does not exist, yields an empty list.
     */
    private static List<File> findAllFiles(File file){
        List<File> result = null;
        if(file != null){
            result = new ArrayList<>();
            if(file.isDirectory()){
                File[] files = file.listFiles();
                if(files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            result.add(files[i]);
                        } else if (files[i].isDirectory()) {
                            result.addAll(findAllFiles(files[i]));
                        }
                    }
                }
            }else if(file.isFile()){
                result.add(file);
            }
        }
        return  result;
    }

    private static List<File> compareFileTime(List<File> logFiles, int startTime, int endTime){
        List<File> result = null;
        if(logFiles != null){
            result = new ArrayList<>();
            for (File file : logFiles){
                String fileName = file.getName();
                // Names shorter than ten characters, or whose first ten characters are not all
                // digits, are dropped. For example, 1000000123_a.log gives 1000000123 and is kept
                // when startTime <= 1000000123 <= endTime. A ten-digit prefix above 2147483647
                // makes parseInt throw, so that file is logged and dropped.
                if(fileName != null && fileName.length() >= 10){
                    try{
                        String fileTime = fileName.substring(0, 10);
                        if(TextUtils.isDigitsOnly(fileTime)) {
                            int fileTimeInt = Integer.parseInt(fileTime);
                            if (endTime >= fileTimeInt && fileTimeInt >= startTime) {
                                result.add(file);
                            }
                        }
                    }catch (NumberFormatException e){
                        DebugLogUtil.e("File Log finder failed since of NumberFormatException ", e);
                    }catch (Exception e){
                        DebugLogUtil.e("File Log finder failed since of tException ", e);
                    }
                }
            }
        }
        return result;
    }

    private static List<File> compareFileType(List<File> logFiles, String suffixType){
        List<File> result = null;
        if(logFiles != null && suffixType != null){
            result = new ArrayList<>();
            for (File file : logFiles){
                String fileName = file.getName();
                if(fileName != null && fileName.endsWith(suffixType)){
                    result.add(file);
                }
            }
        }
        return result;
    }

}
