package com.baidu.megapp.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers of the plugin loader: APK times, deleting a plugin's folders.
 */
public class Util {

    /**
     * The modify time of an APK read from its stream: the newest time among its zip entries (-1
     * when it has none). Two APKs' times compare with compareTo, so an installed APK is replaced
     * by a built-in one only when the built-in one is newer.
     */
    public static Long readApkModifyTime(InputStream apkStream) throws IOException {
        long newest = -1;
        ZipInputStream zip = new ZipInputStream(apkStream);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.getTime() > newest) {
                newest = entry.getTime();
            }
            zip.closeEntry();
        }
        return Long.valueOf(newest);
    }

    /**
     * Deletes a directory with everything below it. A directory that isn't there is left alone;
     * a file or folder that can't be deleted throws.
     */
    public static void deleteDirectory(File directory) throws IOException {
        if (directory == null || !directory.exists()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else if (!file.delete() && file.exists()) {
                    throw new IOException("Unable to delete file: " + file);
                }
            }
        }
        if (!directory.delete() && directory.exists()) {
            throw new IOException("Unable to delete directory: " + directory);
        }
    }
}
