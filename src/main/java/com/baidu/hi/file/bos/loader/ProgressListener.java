package com.baidu.hi.file.bos.loader;

/**
 * Bytes moved so far of one BOS request.
 */
public interface ProgressListener {

    void onProgress(long bytesWritten, long totalSize);
}
