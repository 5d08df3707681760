package com.baidu.hi.utils;

/**
 * 文件的 MD5 和大小，见 {@link FileUtil#getFileInfo(String)}。
 */
public class FileInfo {

    public final String md5;
    public final long size;

    public FileInfo(String md5, long size) {
        this.md5 = md5;
        this.size = size;
    }
}
