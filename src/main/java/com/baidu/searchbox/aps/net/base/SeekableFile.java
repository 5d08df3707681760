package com.baidu.searchbox.aps.net.base;

/**
 * A file a download writes into at any position.
 */
public class SeekableFile extends java.io.RandomAccessFile {
    public SeekableFile(java.io.File file, String mode) throws java.io.FileNotFoundException {
        super(file, mode);
    }
}
