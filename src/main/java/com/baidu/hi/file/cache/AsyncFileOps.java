package com.baidu.hi.file.cache;

import com.baidu.hi.file.config.FileStatus;
import com.baidu.hi.file.local.FileUtils;
import com.baidu.hi.utils.ThreadPoolManager;

/**
 * Every operation is queued on the shared thread pool and returns at once. Callbacks run on a pool
 * thread, and a null callback is allowed.
 */
public abstract class AsyncFileOps {
    void readFile(final String path, final FileOperationCallback callback) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                // The hashed path is always reported through onSuccess; this operation never calls
                // onFailure.
                String pathbackup = FileUtils.getHashedPath(path);
                if (callback != null) {
                    callback.onSuccess(pathbackup);
                }
            }
        });
    }

    public void decompressFile(final String zipPath, final String targetPath, final boolean overWrite, final FileOperationCallback callback) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                // Any status other than SUCCESS is handed to onFailure unchanged.
                FileStatus ret = FileUtils.unzipFile(zipPath, targetPath, overWrite);
                if (callback != null) {
                    if (ret == FileStatus.SUCCESS) {
                        callback.onSuccess(targetPath);
                    } else {
                        callback.onFailure(ret, "decompress fail");
                    }
                }
            }
        });
    }

    public void deleteFileAsync(final String path, final FileOperationCallback callback) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                // A failed delete is reported as FileStatus.FAIL.
                if (FileUtils.deleteFile(path)) {
                    if (callback != null) {
                        callback.onSuccess(path);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(FileStatus.FAIL, "delete fail");
                    }
                }
            }
        });
    }
}
