package com.baidu.hi.file.transaction;

/**
 * A file transaction lacks something it needs to go on (file info, a loader, a response).
 */
public class FileTransactionNullPointerException extends NullPointerException {

    public FileTransactionNullPointerException(String message) {
        super(message);
    }
}
