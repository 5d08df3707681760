/*
 * Bus event for the group gid; fileList stays null until it is set.
 */
package com.baidu.hi.file.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.file.data.bean.FileTransferRecord;

import java.util.List;

/**
 * The unfinished transfers of a group.
 */
public class FileTransferingEvent extends BaseEvent {
    public final long gid;
    public List<FileTransferRecord> fileList;

    public FileTransferingEvent(long gid) {
        this.gid = gid;
    }
}
