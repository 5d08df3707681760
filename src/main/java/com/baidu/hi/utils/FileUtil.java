package com.baidu.hi.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.file.fileshare.FShareFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * 文件读写、路径和文件名处理、大小格式化、MD5。
 */
public final class FileUtil {

    private static final String TAG = "FileUtil2";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int BUFFER_SIZE = 8192;
    /**
     * 不超过这个大小的文件在联网时自动上传或下载
     */
    static final long AUTO_TRANSFER_LIMIT = 5L * 1024 * 1024;
    /**
     * 缩略图的最长边（像素），多张时减半
     */
    static final int THUMB_SIZE = 200;

    private FileUtil() {
    }

    // ------------------------------------------------------------------ names and paths

    /**
     * 扩展名（不含点，保持原大小写）；没有扩展名时为 null
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return null;
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        if (dot <= slash || dot == path.length() - 1) {
            return null;
        }
        return path.substring(dot + 1);
    }

    /**
     * 扩展名；没有扩展名时为空串
     */
    public static String getExtension(String path) {
        String ext = getFileExtension(path);
        return ext == null ? "" : ext;
    }

    /**
     * 文件的扩展名（小写）；没有扩展名时由文件头判断图片类型，仍判断不出时为 null
     */
    public static String getExtensionIfExists(String path) {
        if (path == null) {
            return null;
        }
        String ext = getFileExtension(path);
        if (ext != null) {
            return ext.toLowerCase(Locale.US);
        }
        return FileTypeDetector.getFileType(new File(path));
    }

    /**
     * 路径的最后一段
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(slash + 1);
    }

    public static String getFileNameWithExtension(String path) {
        return getFileName(path);
    }

    /**
     * 去掉目录和扩展名的文件名
     */
    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * 去掉扩展名（保留目录）
     */
    public static String getPathWithoutExtension(String path) {
        String ext = getFileExtension(path);
        return ext == null ? path : path.substring(0, path.length() - ext.length() - 1);
    }

    /**
     * 所在目录，以 "/" 结尾；没有目录时为空串
     */
    public static String getDirPath(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash + 1) : "";
    }

    /**
     * 显示用的文件名：去掉目录；null 为空串
     */
    public static String getDisplayFileName(String fileName) {
        String name = getFileName(fileName);
        return name == null ? "" : name;
    }

    /**
     * 不与已有文件重名的路径：x.txt 存在时依次试 x(1).txt、x(2).txt ……
     */
    public static String getUniqueFilePath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return path;
        }
        String ext = getFileExtension(path);
        String base = getPathWithoutExtension(path);
        for (int i = 1; ; i++) {
            String candidate = base + "(" + i + ")" + (ext == null ? "" : "." + ext);
            if (!new File(candidate).exists()) {
                return candidate;
            }
        }
    }

    /**
     * 下载目标 file.filePath 已有文件时，把目标换成不重名的路径（同时更新 filePath 和 fileName）
     *
     * @return 目标路径被换掉时为 true
     */
    public static boolean renameToUnique(FShareFile file) {
        if (file == null || file.filePath == null || !new File(file.filePath).exists()) {
            return false;
        }
        String unique = getUniqueFilePath(file.filePath);
        if (unique.equals(file.filePath)) {
            return false;
        }
        file.filePath = unique;
        file.fileName = getFileName(unique);
        return true;
    }

    // ------------------------------------------------------------------ types and icons

    public static String getMimeType(String fileName) {
        String ext = getFileExtension(fileName);
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return mime == null ? "application/octet-stream" : mime;
    }

    public static boolean isImageMime(String mime) {
        return mime != null && mime.toLowerCase(Locale.US).startsWith("image/");
    }

    public static boolean isImageExtension(String ext) {
        if (ext == null) {
            return false;
        }
        switch (ext.toLowerCase(Locale.US)) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return true;
            default:
                return false;
        }
    }

    public static int getFileIconResId(FILE_TYPE type) {
        return R.drawable.icon_file_non;
    }

    public static int getFileIconResIdByPath(String pathOrExtension) {
        return R.drawable.icon_file_non;
    }

    public static int getFileSelectorResId(FILE_TYPE type) {
        return R.drawable.chat_item_file_non_selector;
    }

    // ------------------------------------------------------------------ sizes

    public static long getFileSize(File file) {
        return file == null || !file.isFile() ? 0 : file.length();
    }

    public static long getFileSizeByPath(String path) {
        return path == null ? 0 : getFileSize(new File(path));
    }

    /**
     * 如 1.5M、300.0K、12B
     */
    public static String formatFileSizeOneDecimal(long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "K";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "M";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "G";
    }

    /**
     * 如 1.50MB、300.00KB、12B
     */
    public static String formetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * 大小为 size 的文件是否自动传输：联网且不超过 {@link #AUTO_TRANSFER_LIMIT}
     */
    public static boolean canTransferSize(long size) {
        return size > 0 && size <= AUTO_TRANSFER_LIMIT && NetworkUtil.isConnected();
    }

    /**
     * 上次传输失败（failed）的文件是否自动重传
     */
    public static boolean canTransferWithFlag(boolean failed, long size) {
        return failed && canTransferSize(size);
    }

    // ------------------------------------------------------------------ md5

    private static byte[] digest(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            return md.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "digest " + file, e);
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * 文件内容的 MD5（大写十六进制，附件与语音按大写名存取）；文件不存在或读取失败时为 null
     */
    public static String getFileMd5(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        byte[] md5 = digest(new File(path));
        return md5 == null ? null : hex(md5).toUpperCase(Locale.US);
    }

    public static String getFileMd5Buffered(String path) {
        return getFileMd5(path);
    }

    /**
     * 文件内容 MD5 的 Base64 形式；读取失败时为 null
     */
    public static String readFileEncoded(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        byte[] md5 = digest(file);
        return md5 == null ? null : Base64.encodeToString(md5, Base64.NO_WRAP);
    }

    public static FileInfo getFileInfo(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        return new FileInfo(getFileMd5(path), file.length());
    }

    // ------------------------------------------------------------------ create, copy, delete

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * 文件不存在时建好目录和空文件
     */
    public static void ensureFileExists(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            LogUtil.e(TAG, "ensureFileExists: mkdirs failed " + dir);
            return;
        }
        try {
            if (!file.createNewFile()) {
                LogUtil.w(TAG, "ensureFileExists: not created " + path);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "ensureFileExists " + path, e);
        }
    }

    public static void deleteFileIfExists(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            LogUtil.w(TAG, "deleteFileIfExists: not deleted " + path);
        }
    }

    /**
     * 删除文件或整个目录
     *
     * @param keepRoot 为 true 时只清空目录，保留目录本身
     */
    public static void deleteRecursively(File file, boolean keepRoot) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child, false);
                }
            }
        }
        if (!keepRoot && !file.delete()) {
            LogUtil.w(TAG, "deleteRecursively: not deleted " + file);
        }
    }

    public static boolean copyFileStreams(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        File dir = dst.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "copy " + src + " -> " + dst, e);
            return false;
        }
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        return srcPath != null && dstPath != null && copyFileStreams(new File(srcPath), new File(dstPath));
    }

    /**
     * 复制到 dstPath
     *
     * @return 复制得到的文件；失败时为 null
     */
    public static File copyFileToPath(String srcPath, String dstPath) {
        return copyFile(srcPath, dstPath) ? new File(dstPath) : null;
    }

    // ------------------------------------------------------------------ read and write

    private static void write(String path, byte[] data, boolean append) {
        if (path == null || data == null) {
            return;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            LogUtil.e(TAG, "write: mkdirs failed " + dir);
            return;
        }
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        } catch (IOException e) {
            LogUtil.e(TAG, "write " + path, e);
        }
    }

    public static void writeBytesToFile(String path, byte[] data) {
        write(path, data, false);
    }

    public static void appendBytesToFile(String path, byte[] data) {
        write(path, data, true);
    }

    public static void writeStringToFile(String path, String text) {
        write(path, text == null ? null : text.getBytes(UTF8), false);
    }

    /**
     * 写应用私有文件
     *
     * @param mode {@link Context#MODE_PRIVATE} 或 {@link Context#MODE_APPEND}
     */
    public static void writePrivateFile(Context context, String name, byte[] data, int mode) {
        try (OutputStream out = context.openFileOutput(name, mode)) {
            out.write(data);
        } catch (IOException e) {
            LogUtil.e(TAG, "writePrivateFile " + name, e);
        }
    }

    public static void writeInternalFile(String name, String content, Context context) {
        writePrivateFile(context, name, content == null ? new byte[0] : content.getBytes(UTF8), Context.MODE_PRIVATE);
    }

    /**
     * 读应用私有文件；不存在或读取失败时为 null
     */
    public static String readInternalFile(String name, Context context) {
        try (InputStream in = context.openFileInput(name)) {
            return readStreamAsString(in);
        } catch (IOException e) {
            LogUtil.w(TAG, "readInternalFile " + name + ": " + e);
            return null;
        }
    }

    public static String readStreamAsString(InputStream in) throws IOException {
        return new String(readAll(in), UTF8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static byte[] readFileToBytes(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            LogUtil.e(TAG, "readFileToBytes " + file, e);
            return null;
        }
    }

    /**
     * 图片缩略图（JPEG）的 Base64；count 大于 1 时缩略图边长减半。读不出图片时为空串
     */
    public static String getThumbBase64(String path, int count) {
        int maxSide = count > 1 ? THUMB_SIZE / 2 : THUMB_SIZE;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0) {
            return "";
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Integer.highestOneBit(longSide / maxSide));
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // ------------------------------------------------------------------ uris

    /**
     * content:// 或 file:// 地址对应的本地路径；查不到时为 null
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getFilePathFromUri " + uri, e);
        }
        return null;
    }

    /**
     * 地址对应的文件名（content:// 查显示名，其它取路径最后一段）
     */
    public static String getUriFileName(Uri uri) {
        if (uri == null) {
            return null;
        }
        Context context = HiApplication.context;
        if (context != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "getUriFileName " + uri, e);
            }
        }
        return getFileName(uri.getPath());
    }

    public static String getUriExtension(Uri uri) {
        return getFileExtension(getUriFileName(uri));
    }

    /**
     * 安装 apk
     *
     * @param path apk 的路径，或它所在的目录
     * @param name path 是目录时的文件名
     */
    public static void installApk(String path, String name) {
        Context context = HiApplication.context;
        if (context == null || path == null) {
            return;
        }
        File apk = new File(path);
        if (apk.isDirectory() && name != null) {
            apk = new File(apk, name);
        }
        if (!apk.isFile()) {
            LogUtil.e(TAG, "installApk: no file " + apk);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, "installApk", e);
        }
    }
}
