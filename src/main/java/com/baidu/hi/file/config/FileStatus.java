package com.baidu.hi.file.config;

/**
 * Outcome of a local file operation (copy, unzip, delete).
 */
public enum FileStatus {
    SUCCESS,
    FAIL,
    SRC_FILE_NOT_EXIST,
    CREATE_DEST_DIRECTORY_FAIL,
    CREATE_DEST_FILE_FAIL
}
