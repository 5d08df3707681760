/*
 * Event carrying a new status for the file identified by fid, together with its local path. The
 * four-argument constructor leaves transactionId at 0, and the field stays writable afterwards.
 */
package com.baidu.hi.file.otto;

import com.baidu.hi.BaseEvent;

/**
 * 
 * <b>功能描述:</b> 文件状态的更新 通知
 * 
 */
public class FileStatusUpdateEvent extends BaseEvent {
    public final String fid;
    public final String filePath;
    public final int status;
    public int transactionId;
    private final int opType;

    public FileStatusUpdateEvent(String fid, int status, int opType, String filePath) {
        this.fid = fid;
        this.status = status;
        this.opType = opType;
        this.filePath = filePath;
    }
    
    public FileStatusUpdateEvent(String fid, int status, int opType, int transactionId, String filePath) {
        this.fid = fid;
        this.status = status;
        this.opType = opType;
        this.transactionId = transactionId;
        this.filePath = filePath;
    }
}
