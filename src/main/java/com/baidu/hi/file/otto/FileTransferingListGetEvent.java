/*
 * Event delivering the transfer queue for a group; the given list is stored by reference.
 */
package com.baidu.hi.file.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.file.data.bean.FileTransferRecord;

import java.util.List;

/**
 * 
 * <b>功能描述:</b> 文件传送队列信息 回调
 * 
 */
public class FileTransferingListGetEvent extends BaseEvent {
    /** 目标ID 多聊=gid */
    private final long gid;
    public final List<FileTransferRecord> fileList;
    
    
    public FileTransferingListGetEvent(long gid, List<FileTransferRecord> fileList) {
        this.gid = gid;
        this.fileList = fileList;
    }
}
