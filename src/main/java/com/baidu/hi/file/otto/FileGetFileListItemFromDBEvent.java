package com.baidu.hi.file.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.file.data.bean.FileTransferRecord;

/**
 * The stored transfer record of a file, read from the database (null when none).
 */
public class FileGetFileListItemFromDBEvent extends BaseEvent {
    public final String fid;
    public final FileTransferRecord fileListItemFromDB;

    public FileGetFileListItemFromDBEvent(String fid, FileTransferRecord fileListItemFromDB) {
        this.fid = fid;
        this.fileListItemFromDB = fileListItemFromDB;
    }
}
