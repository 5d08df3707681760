package com.baidu.searchbox.aps.center.install.util;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.megapp.pm.MAPackageInfo;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.center.install.download.PluginDownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Checks downloaded plugin files (MD5) and builds an APK from a patch. A patch is a ZIP of the
 * entries that changed: the new APK is the installed APK with those entries put in place.
 */
public class PluginFileVerifier {

    /** True when the file exists and its MD5 is md5 (any case). */
    public static boolean verifyMd5(File file, String md5) {
        if (file == null || !file.exists() || TextUtils.isEmpty(md5)) {
            return false;
        }
        String fileMd5 = CommonUtils.toMd5(file, false);
        return fileMd5 != null && fileMd5.equalsIgnoreCase(md5);
    }

    /**
     * The full APK built from the installed APK and the downloaded patch (written beside the
     * patch), null when there is no installed APK or the files can't be read.
     */
    public static File buildPatchFile(Context context, Plugin plugin, PluginDownloadManager.DownloadInfo info) {
        MAPackageInfo installed = MAPackageManager.getInstance(context).getPackageInfo(plugin.getPackageName());
        if (installed == null || TextUtils.isEmpty(installed.srcApkPath) || TextUtils.isEmpty(info.filePath)) {
            return null;
        }
        File patch = new File(info.filePath);
        File out = new File(patch.getParentFile(), plugin.getPackageName() + "_full.apk");
        Set<String> patched = new HashSet<String>();
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(out));
            copyEntries(new FileInputStream(patch), zos, patched, true);
            copyEntries(new FileInputStream(installed.srcApkPath), zos, patched, false);
            zos.close();
            zos = null;
            return out;
        } catch (IOException e) {
            out.delete();
            return null;
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    // already failed
                }
                out.delete();
            }
        }
    }

    private static void copyEntries(InputStream in, ZipOutputStream zos, Set<String> names, boolean record)
            throws IOException {
        ZipInputStream zis = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (record ? !names.add(entry.getName()) : names.contains(entry.getName())) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(entry.getName()));
                int len;
                while ((len = zis.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
            }
        } finally {
            zis.close();
        }
    }
}
