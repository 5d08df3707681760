package com.baidu.hi.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * 按文件头判断图片类型，按文件名取扩展名。
 */
public class FileTypeDetector {

    private static final String TAG = "FileTypeDetector";

    private FileTypeDetector() {
    }

    /**
     * 路径或文件名的扩展名（小写，不含点）；没有扩展名时为空串
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        if (dot <= slash || dot == path.length() - 1) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * 由文件头判断的类型："gif"、"png"、"jpg"、"bmp"、"webp"；无法判断或读取失败时为 null
     */
    public static String getFileType(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        byte[] head = new byte[12];
        int read;
        try (InputStream in = new FileInputStream(file)) {
            read = in.read(head);
        } catch (IOException e) {
            LogUtil.e(TAG, "getFileType", e);
            return null;
        }
        return getTypeByHead(head, read);
    }

    static String getTypeByHead(byte[] head, int length) {
        if (length >= 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
            return "gif";
        }
        if (length >= 8 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return "png";
        }
        if (length >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff) {
            return "jpg";
        }
        if (length >= 2 && head[0] == 'B' && head[1] == 'M') {
            return "bmp";
        }
        if (length >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
            return "webp";
        }
        return null;
    }
}
