/*
 * Static helpers for local files: existence, size and deletion checks, copying into a directory,
 * renaming with optional overwrite, MD5 hex strings and MD5-based nested cache paths, unpacking
 * zip archives, and reading free external storage. Copy and unzip report outcomes as FileStatus
 * codes rather than exceptions, and many failed mkdir, create or delete calls are only logged
 * while the operation goes on. copyFileToDirectory chains createDirectory, createFileIfAbsent and
 * copyFileContent, stopping at the first step that fails.
 */
package com.baidu.hi.file.local;

import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.baidu.hi.file.config.FileStatus;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * File操作工具类
 */
public class FileUtils {
    /**
     * 判断文件是否存在
     *
     * @param filePath 文件路径
     * @return true-存在，false-不存在
     */
    public static boolean isFileExist(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * 删除文件，删除失败时仅记录日志
     *
     * @param filePath 文件路径
     * @return 始终返回true
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (!file.delete()) {
                LogUtil.e("", "delete file failed:" + file.getName());
            }
        }
        return true;
    }

    /**
     * 获取文件大小
     *
     * @param filePath 文件路径
     * @return 文件大小，单位byte
     */
    public static long getFileSize(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // An existing empty file also gives 0, so 0 does not tell a missing file from an empty
            // one.
            return file.length();
        }
        return 0;
    }

    /**
     * 如果目录不存在，创建目录
     *
     * @param path 目录路径
     * @return true-创建成功或目录已经存在，false-创建失败
     */
    private static boolean createDirectory(String path) {
        boolean result;
        File file = new File(path);
        if (!file.exists()) {
            // mkdirs also creates any missing parents and returns false if the directory could not
            // be made.
            result = file.mkdirs();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 如果文件不存在，创建文件
     * 文件可能存在，文件可能创建失败
     *
     * @param filePath 文件路径
     * @return true-创建成功或文件已经存在，false-创建失败
     */
    private static boolean createFileIfAbsent(String filePath) {
        boolean result = true;
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                // A false return here is only logged and result stays true; only an IOException
                // makes the method return false.
                if (!file.createNewFile()) {
                    LogUtil.e("", "create file failed" + file.getName());
                }
            } catch (IOException e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 拷贝文件内容
     *
     * @param srcFile  来源文件路径
     * @param destFile 目标文件路径
     * @return copy状态码
     */
    private static FileStatus copyFileContent(String srcFile, String destFile) {
        FileStatus result;
        // Data moves in 10240-byte chunks; each write uses len, because the last read usually
        // fills only part of the buffer.
        int readSize = 10240;
        byte[] buffer = new byte[readSize];
        int len;
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {
            //创建输入输出流对象
            inputStream = new BufferedInputStream(new FileInputStream(srcFile));
            // FileOutputStream truncates the destination, so any earlier content of the target
            // file is replaced.
            outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
            //按缓冲区读取并写入
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();

            result = FileStatus.SUCCESS;
        } catch (IOException e) {
            result = FileStatus.FAIL;
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 拷贝文件到指定目录(destDirPath)
     *
     * @param srcFile     原始文件
     * @param destDirPath 目标文件夹
     * @param destFile    目标文件名，为空时使用原始文件名
     * @return 拷贝状态码
     */
    @WorkerThread
    public static FileStatus copyFileToDirectory(@NonNull String srcFile, @NonNull String destDirPath, @Nullable String destFile) {
        FileStatus result;
        // The do/while(false) acts as a breakable block: each failing check sets result and breaks
        // out to the single return.
        do {
            //判断是否存在原始文件
            if (!isFileExist(srcFile)) {
                result = FileStatus.SRC_FILE_NOT_EXIST;
                break;
            }
            //保证文件路径存在
            if (!createDirectory(destDirPath)) {
                result = FileStatus.CREATE_DEST_DIRECTORY_FAIL;
                break;
            }

            //保证目标文件名可用
            if (TextUtils.isEmpty(destFile)) {
                // Example: "/a/b/c.txt" has its last "/" at index 4, so destFile becomes "c.txt";
                // the backslash search runs only when no "/" exists.
                int index = srcFile.lastIndexOf("/");
                if (index < 0) {
                    index = srcFile.lastIndexOf("\\");
                }

                if (index < 0) {
                    // A source path with neither separator, such as "c.txt", ends with
                    // SRC_FILE_NOT_EXIST here.
                    result = FileStatus.SRC_FILE_NOT_EXIST;
                    break;
                }
                destFile = srcFile.substring(index + 1);
            }

            String destFileName = new File(destDirPath, destFile).getAbsolutePath();
            //保证目标文件存在
            if (!createFileIfAbsent(destFileName)) {
                result = FileStatus.CREATE_DEST_FILE_FAIL;
                break;
            }
            result = copyFileContent(srcFile, destFileName);
        } while (false);
        return result;
    }

    /**
     * 返回文件缓存中的路径
     * 路径为 父目录 + "/" + {file_name的MD5字符串的前三位}/{接着的[3位，6位]}/{接着的[6位，9位]}/ + 文件名
     *
     * @param filePath 文件绝对路径
     * @return 处理后的文件存储路径
     */
    public static String getHashedPath(String filePath) {
        File file = new File(filePath);
        // Example: "/cache/img.png" whose name hashes to hex starting "abcdef123" maps to
        // "/cache/abc/def/123/img.png"; if MD5 is unavailable it stays "/cache/img.png".
        return file.getParentFile().getAbsolutePath() + hashDirectoryPath(file.getName()) + file.getName();
    }

    /**
     * 返回hash目录
     * 规则：取文件名的md5字符串的前九位，每三位作为一级目录
     *
     * @param fileName 文件名
     * @return 文件hash目录
     */
    private static String hashDirectoryPath(String fileName) {
        String hashed = "/";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(fileName.getBytes());
            byte[] input = md5.digest();
            StringBuilder result = new StringBuilder();
            for (byte aInput : input) {
                // Bytes are signed, so negatives are shifted into 0..255, e.g. -1 becomes 255 and
                // prints "ff"; values below 16 get a leading zero, e.g. 10 prints "0a".
                int i = aInput;
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    result.append("0");
                }
                result.append(Integer.toHexString(i));
            }
            // The 16 digest bytes give 32 hex characters; only the first nine are used, as three
            // directory levels of three characters each.
            hashed = "/" + result.substring(0, 3) + "/" + result.substring(3, 6) + "/" + result.substring(6, 9) + "/";
        } catch (NoSuchAlgorithmException e) {
            hashed = "/";
        }
        return hashed;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or null
     * when MD5 is unavailable.
     */
    public static String md5(String str) {
        String result = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            byte[] input = md5.digest();
            StringBuilder builder = new StringBuilder();
            for (byte aInput : input) {
                int i = aInput;
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(i));
            }
            result = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            //do nothing
        }
        return result;
    }

    /**
     * unzip
     *
     * @param filePath  zip file path
     * @param dirPath   dest directory path
     * @param overwrite overwrite flag
     * @return if success
     */
    public static FileStatus unzipFile(String filePath, String dirPath, boolean overwrite) {
        File unzipFile = new File(dirPath);
        // A missing target directory is created; an existing one is rejected unless overwrite is
        // true, and failing to create it is only logged.
        if (!unzipFile.exists()) {
            if (!unzipFile.mkdirs()) {
                LogUtil.e("", "mkdir failed:" + unzipFile.getName());
            }
        } else if (!overwrite) {
            return FileStatus.FAIL;
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(filePath);
            Enumeration zipEntries = zipFile.getEntries();
            while (zipEntries != null && zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
                if (zipEntry.isDirectory()) {
                    String entryName = zipEntry.getName();
                    String subDirPath = unzipFile.getPath() + File.separator + entryName;
                    File subDir = new File(subDirPath);
                    // Each entry's canonical path must stay within the target directory, otherwise
                    // extraction stops with FAIL; entries already written stay on disk.
                    if (!isInsideDirectory(unzipFile, subDir)) {
                        return FileStatus.FAIL;
                    }
                    if (!subDir.mkdirs()) {
                        LogUtil.e("", "mkdir failed:" + subDir.getName());
                    }
                } else {
                    String path = unzipFile.getPath() + File.separator + zipEntry.getName();
                    File file = new File(path);
                    if (!isInsideDirectory(unzipFile, file)) {
                        return FileStatus.FAIL;
                    }
                    if (!file.exists()) {
                        // Parent directories come from the entry name minus its last segment, e.g.
                        // "a/b/c.txt" gives the target path plus "a/b/".
                        String[] paths = zipEntry.getName().split("/");
                        StringBuilder tmpPath = new StringBuilder();
                        for (int i = 0; i < paths.length - 1; i++) {
                            String elem = paths[i];
                            tmpPath.append(elem).append(File.separator);
                        }
                        tmpPath.insert(0, unzipFile.getPath() + File.separator);
                        File fileDir = new File(tmpPath.toString());
                        if (!fileDir.mkdirs()) {
                            LogUtil.e("", "mkdir failed:" + fileDir.getName());
                        }
                    }
                    // createNewFile returns false when the file already exists; that is only
                    // logged and the stream below overwrites the content.
                    if (!file.createNewFile()) {
                        LogUtil.e("", "createNewFile failed:" + file.getName());
                    }

                    InputStream in = zipFile.getInputStream(zipEntry);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        byte[] buffer = new byte[10240];
                        int i;
                        while ((i = in.read(buffer)) != -1) {
                            fos.write(buffer, 0, i);
                        }
                    } catch (IOException e) {
                        // The inner finally still closes both streams before FAIL is returned, and
                        // the outer finally closes the archive.
                        return FileStatus.FAIL;
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            return FileStatus.FAIL;
        } finally {
            IoUtils.closeQuietly(zipFile);
        }
        return FileStatus.SUCCESS;
    }

    /**
     * Compares canonical paths, so "..", "." and links are resolved first. Example: target
     * "/x/out" with entry "../y" resolves to "/x/y", which lacks the prefix "/x/out/" and fails;
     * the added separator also keeps "/x/outside" from matching.
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return targetPath.equals(dirPath) || targetPath.startsWith(prefix);
    }

    //得到外部存储可用空间
    public static long getExternalAvailableSize() {
        long size = 0;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            // The block size is widened to long before multiplying, so e.g. 4096 bytes times
            // 1000000 blocks gives 4096000000 without int overflow; unmounted storage reports 0.
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            size = availCount * blockSize;
        }
        return size;
    }

    public static boolean moveFile(String srcFile, String destFile, boolean overwrite) {
        boolean result = false;
        // Returns false for an empty source or an existing destination when overwrite is false;
        // otherwise it returns the renameTo result, and a failed delete of the old destination is
        // only logged before the rename is tried.
        do {
            if (TextUtils.isEmpty(srcFile)) {
                break;
            }

            File destFileObj = new File(destFile);
            if (destFileObj.exists()) {
                if (overwrite) {
                    if (!destFileObj.delete()) {
                        LogUtil.e("", "delete file failed:" + destFileObj.getName());
                    }
                } else {
                    break;
                }
            }
            result = new File(srcFile).renameTo(new File(destFile));
        } while (false);
        return result;
    }
}
