/*
 * Holds one shared file's key, download URL, status, load and file types, name, size and path as
 * public fields, with the three types starting at UNKNOWN. Equality and hashing use only fileSize,
 * loadType, fileKey and fileType. Two objects that differ only in URL, status, name or path are
 * therefore equal.
 */
package com.baidu.hi.file.fileshare;

import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FILE_TYPE;

/**
 * 读取结果的类
 *
 */
public class ShareFileInfo {
    /**
     * bos转发文件的key
     */
    public String fileKey;

    /**
     * 下载时的url
     */
    public String downloadUrl;

    /**
     * 该文件对应的状态
     */
    public FILE_STATUS status = FILE_STATUS.UNKNOWN;

    // 该文件应对的加载类型
    public FILE_LOAD_TYPE loadType = FILE_LOAD_TYPE.UNKNOWN;

    /**
     * 该文件的类型
     */
    public FILE_TYPE fileType = FILE_TYPE.UNKNOWN;

    /**
     * 文件名
     */
    public String fileName;

    /**
     * 文件大小
     */
    public long fileSize;

    /**
     * 文件路径
     */
    public String filePath;

    /**
     * Package-private, so only code in this package creates instances.
     */
    ShareFileInfo() {
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the long size into an int by XOR of its high and low halves. Example: size
        // 4,294,967,301 (2^32 + 5) gives 1 ^ 5 = 4 after the cast.
        result = prime * result + (int) (fileSize ^ (fileSize >>> 32));
        result = prime * result + ((loadType == null) ? 0 : loadType.hashCode());
        result = prime * result + ((fileKey == null) ? 0 : fileKey.hashCode());
        result = prime * result + ((fileType == null) ? 0 : fileType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ShareFileInfo other = (ShareFileInfo) obj;
        if (fileSize != other.fileSize) {
            return false;
        }
        if (loadType != other.loadType) {
            return false;
        }
        // A null fileKey equals only another null fileKey.
        if (fileKey == null) {
            if (other.fileKey != null) {
                return false;
            }
        } else if (!fileKey.equals(other.fileKey)) {
            return false;
        }

        if (fileType != other.fileType) {
            return false;
        }
        return true;
    }
}
