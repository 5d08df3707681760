package com.baidu.hi.plugin.logcenter.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志文件的读取和删除。
 * Written by the utilities part (LogUtil → HiLogCenter → LogCenter needs it) with only the members
 * the files call; the owner of com.baidu.hi.plugin fills it.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * 外部存储根目录；未挂载时为 null
     */
    public static File getSDRootFile() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * 删除文件
     *
     * @return 文件不存在或删除成功时为 true
     */
    public static boolean deleteFile(File file) {
        return file == null || !file.exists() || file.delete();
    }

    /**
     * 按行读出文本文件（UTF-8）；读不出时为空列表
     */
    public static List<String> ReadTxtFile(File file) {
        List<String> lines = new ArrayList<>();
        if (file == null || !file.isFile()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            lines.clear();
        }
        return lines;
    }
}
