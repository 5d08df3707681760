package com.baidu.searchbox.aps.net.base;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class SeekableFile extends java.io.RandomAccessFile {
    public SeekableFile(java.io.File file, String mode) throws java.io.FileNotFoundException {
        super(file, mode);
    }
}
