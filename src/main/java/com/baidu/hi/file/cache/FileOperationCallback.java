package com.baidu.hi.file.cache;

import com.baidu.hi.file.config.FileStatus;

/**
 * Result of an asynchronous file operation of {@link AsyncFileOps}.
 */
public interface FileOperationCallback {

    void onSuccess(String path);

    void onFailure(FileStatus status, String message);
}
