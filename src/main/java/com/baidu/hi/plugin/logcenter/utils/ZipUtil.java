/*
 * Builds zip archives from files on disk in two ways: it packs files and directory trees into a
 * single archive, or it cuts one plain file into numbered volumes of roughly 4 MiB of raw data
 * each. The public single-archive methods open a buffered ZipOutputStream and pass each source to
 * a private recursive helper. That helper writes one entry per plain file and descends into
 * directories, building each entry name from its parent path. The splitting method instead keeps
 * one input stream open across all volumes, so each volume continues where the previous one
 * stopped. Errors inside the helper and the splitter are printed and swallowed, not thrown.
 */
package com.baidu.hi.plugin.logcenter.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * 描述：zip压缩
 */
public class ZipUtil {

    /**
     * Size in bytes of every buffered stream and copy buffer here, so one read copies up to
     * 1,048,576 bytes.
     */
    private static final int BUFF_SIZE = 1024 * 1024; // 1M Byte
    /**
     * Raw bytes per volume in the splitting method: 4 × 1,048,576 = 4,194,304. A 10 MiB file gives
     * 10/4 = 2 full volumes plus one for the 2 MiB remainder, 3 in all.
     */
    private static final int MAX_SIZE =  BUFF_SIZE * 4;
    private static final String ZIP_EXT = ".zip";

    /**
     * 压缩文件列表
     *
     * @param list       需要压缩的文件列表
     * @param zipFile    压缩文件
     * @throws IOException
     */
    public static void zipFiles(Collection<File> list, File zipFile) throws IOException{
        // All sources go into one archive at its top level (empty base path). The stream is closed
        // in finally even when a source fails, and closing is what writes the archive's central
        // directory.
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFF_SIZE));
            for (File srcFile : list) {
                zipFile(srcFile, zos, "");
            }
        } finally {
            if (null != zos) {
                zos.close();
            }
        }
    }

    /**
     * 压缩文件
     *
     * @param srcFile  需要压缩的文件
     * @param zipFile  压缩文件
     * @throws IOException
     */
    public static void zipFile(File srcFile, File zipFile) throws IOException{
        if(null != zipFile) {
            // Any existing archive is removed through FileUtil before a fresh one is written.
            FileUtil.deleteFile(zipFile);
        }
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFF_SIZE));
            zipFile(srcFile, zos, "");
         } finally {
            if (null != zos) {
                zos.close();
            }
        }
    }

    /**
     * Writes srcFile into zos under path. A plain file becomes one entry; a directory adds no
     * entry of its own and recurses into each child with its name appended, so empty directories
     * leave nothing in the archive.
     */
    private static void zipFile(File srcFile, ZipOutputStream zos, String path) throws FileNotFoundException, IOException {
        BufferedInputStream bis = null;
        try {
            // At the top level the entry name is the file name alone, otherwise path +
            // File.separator + name; for example, path "logs" and file "a.txt" give "logs", the
            // separator, then "a.txt".
            String newPath = path + (path.trim().length() == 0 ? "" : File.separator) + srcFile.getName();
            // The name goes in as it is: ZipOutputStream writes entry names in UTF-8, so Chinese and
            // other multi-byte names are kept.
            if (!srcFile.isDirectory()) {
                byte buf[] = new byte[BUFF_SIZE];
                // 获得文件输入流
                bis = new BufferedInputStream(new FileInputStream(srcFile),BUFF_SIZE);
                //实例化一个ZIP条目，并指定这个条目的名称。返回实例化的ZIP条目
                ZipEntry ze = new ZipEntry(newPath);
                // 将条目放入压缩包
                zos.putNextEntry(ze);
                //将InputStream缓冲区的数据写入/输出ZipOutputStream

                for (int i = bis.read(buf); i != -1; i = bis.read(buf)) {
                    //从给定字节数组的指定偏移量offset处开始，将len字节写入ZIP输出流
                    zos.write(buf, 0, i);
                }

                //关闭输出文件输入流
                bis.close();
                // Cleared so the finally block closes the stream only when the copy above stopped
                // early.
                bis = null;
                //刷新输出流
                 zos.flush();
                //关闭将条目写入到底层流的进程
                zos.closeEntry();// 关闭条目的输出流
            } else {
                //获得路径中包括的所有文件，并压缩
                for (File f : srcFile.listFiles()) {
                    zipFile(f, zos, newPath);
                }
            }
        } catch (Exception e) {
            // Any failure for this file or subtree is printed and not rethrown, so the caller goes
            // on with its next source.
            e.printStackTrace();
        } finally {
            if (null != bis) {
                bis.close();
                bis = null;
            }
        }
    }

    /**
     * 压缩文件 to zip
     * @param srcFile
     * @return
     * @throws java.io.IOException
     */
    public static List<File> zipFile(final File srcFile) throws IOException {
        // Returns null for a null or missing source. A directory or an empty file yields an empty
        // list, since only plain files are split and zero bytes make zero volumes.
        if (srcFile != null && srcFile.exists()) {
            List<File> zipFileList = new ArrayList<File>();
            //只对非目录文件按MAX_SIZE分卷压缩
            if (!srcFile.isDirectory()) {
                //源文件的大小
                long srcFileSize = srcFile.length();
                int zipFileCount = (int) (srcFileSize / MAX_SIZE);

                // Round up so a partial last chunk gets its own volume.
                if((srcFileSize % MAX_SIZE)  > 0) {
                    zipFileCount = zipFileCount + 1;
                }

                byte buf[] = new byte[BUFF_SIZE];
                BufferedInputStream bis = null;

                try {

                    // Opened once for all volumes, so each volume resumes reading where the
                    // previous one stopped.
                    bis = new BufferedInputStream(new FileInputStream(srcFile), BUFF_SIZE);

                    for(int i = 0; i < zipFileCount; i++) {
                            ZipOutputStream zos = null;
                        try {

                            // Volume 0 is the source's absolute path plus ".zip"; later volumes
                            // insert their index, e.g. app.log.zip, app.log1.zip, app.log2.zip.
                            File zipFile = new File(srcFile.getAbsoluteFile() + (i == 0 ? "" : Integer.toString(i)) + ZIP_EXT);
                            if (zipFile.exists()) {
                                FileUtil.deleteFile(zipFile);
                            }

                            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFF_SIZE));
                            // The entry inside each volume carries the same index suffix: app.log,
                            // app.log1, app.log2.
                            ZipEntry ze = new ZipEntry(srcFile.getName() + (i == 0 ? "" : Integer.toString(i)));

                            // 将条目放入压缩包
                            zos.putNextEntry(ze);

                            long count = 0;
                            //将InputStream缓冲区的数据写入/输出ZipOutputStream
                            for (int read = bis.read(buf); read != -1; read = bis.read(buf)) {
                                //从给定字节数组的指定偏移量offset处开始，将len字节写入ZIP输出流
                                count += read;
                                zos.write(buf, 0, read);
                                // Stops after the read that brings this volume to MAX_SIZE or
                                // more, so every volume but the last holds at least 4,194,304
                                // bytes; short reads can push a volume a little past that.
                                if(count >= MAX_SIZE) break;
                            }

                            //刷新输出流
                            zos.flush();
                            //关闭将条目写入到底层流的进程
                            zos.closeEntry();// 关闭条目的输出流
                            // Added only after its entry is closed, so a volume that failed
                            // mid-copy is not listed.
                            zipFileList.add(zipFile);

                        } finally {
                            if (null != zos) {
                                try {
                                    zos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure ends the splitting, and the list still returns the volumes
                    // finished before it.
                    e.printStackTrace();
                }finally {
                    //关闭输出文件输入流
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return zipFileList;
        }
        return null;
    }
}
