package com.baidu.hi.file.otto;

import com.baidu.hi.BaseEvent;

/**
 * A file of the list was deleted on the server: code 0 means done, anything else failed.
 */
public class FileDeleteEvent extends BaseEvent {
    public String fid;
    public int code;
}
