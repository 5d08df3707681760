/*
 * Singleton that sets a cloud file's local path from the stored record with the same fileId,
 * keeping that path only if the file still exists on disk.
 */
package com.baidu.hi.logic;

import com.baidu.hi.database.CloudFileDBUtil;
import com.baidu.hi.entity.CloudFile;

import java.io.File;

public class LocalFileResolver {
    private static volatile LocalFileResolver instance;

    private LocalFileResolver() {
    }

    /**
     * @return instance
     */
    public static LocalFileResolver getInstance() {
        if (instance == null) {
            synchronized (LocalFileResolver.class) {
                if (instance == null) {
                    instance = new LocalFileResolver();
                }
            }
        }
        return instance;
    }

    /**
     * 解析本地文件，如果本地文件不存在，则将本地路径置空
     * @param file 文件消息
     * @return 传入的文件消息
     */
    public CloudFile resolveLocalFile(CloudFile file) {
        CloudFile fileEntity = CloudFileDBUtil.getInstance().findByFileId(file.fileId);
        // Any miss, whether no stored record, no stored path or a deleted file, sets fileLocal to
        // null and overwrites what the caller passed in; the same object is returned either way.
        if (fileEntity != null && fileEntity.fileLocal != null && new File(fileEntity.fileLocal).exists()) {
            file.fileLocal = fileEntity.fileLocal;
        } else {
            file.fileLocal = null;
        }
        return file;
    }

}
