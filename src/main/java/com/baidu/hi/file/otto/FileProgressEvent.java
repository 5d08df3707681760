/*
 * Bus event with the percent done of the file named by fid.
 */
package com.baidu.hi.file.otto;

import com.baidu.hi.BaseEvent;

/**
 * Transfer progress (percent) of one file.
 */
public class FileProgressEvent extends BaseEvent {
    public final String fid;
    public final int progress;

    public FileProgressEvent(String fid, int progress) {
        this.fid = fid;
        this.progress = progress;
    }
}
