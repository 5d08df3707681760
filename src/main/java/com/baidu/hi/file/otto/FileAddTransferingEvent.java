/*
 * Event announcing a file added to the transfer queue, identified by fid. Only fid and
 * fileListItemFromDB are readable from outside the class. The first constructor leaves
 * fileListItemFromDB null, though it stays public and writable. The second constructor sets the
 * same fields and also attaches the stored transfer record.
 */
package com.baidu.hi.file.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.file.data.bean.FileTransferRecord;

/**
 * 
 * <b>功能描述:</b> 添加待传送文件 通知
 *
 */
public class FileAddTransferingEvent extends BaseEvent {
    public final String fid;
    private final String uploadUserName;
    private final long size;
    private final int status;
    private final long time;
    private final int opType;
    public  FileTransferRecord fileListItemFromDB;
    
    public FileAddTransferingEvent(String fid, String uploadUserName, long size, int status, long time, int opType) {
        this.fid = fid;
        this.uploadUserName = uploadUserName;
        this.size = size;
        this.status = status;
        this.time = time;
        this.opType = opType;
    }
    
    public FileAddTransferingEvent(String fid, String uploadUserName, long size, int status, long time, int opType, FileTransferRecord fileListItemFromDB) {
        this.fid = fid;
        this.uploadUserName = uploadUserName;
        this.size = size;
        this.status = status;
        this.time = time;
        this.opType = opType;
        this.fileListItemFromDB = fileListItemFromDB;
    }
    
    
}
