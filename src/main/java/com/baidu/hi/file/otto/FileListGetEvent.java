/*
 * Event for one page of a target's file list. The final fields describe the request by target, id,
 * start offset and count. fileList and curSize stay mutable so the response can be written into
 * the same object. The shorter constructor leaves curSize at 0.
 */
package com.baidu.hi.file.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.file.data.bean.FileListItem;

import java.util.List;

/**
 * 
 * <b>功能描述:</b> 获取文件列表事件
 *
 */
public class FileListGetEvent extends BaseEvent {
    /** 目标ID */
    public final long imid;
    /** 开始位置 */
    public final int start;
    /** 目标类型 */
    public final int targetType;
    private final int num;
    /** 返回的文件列表 */
    public List<FileListItem> fileList;
    /** 当前列表的总 size */
    public int curSize;
    
    public FileListGetEvent(int targetType, long imid, int start, int num) {
        this.targetType = targetType;
        this.imid = imid;
        this.start = start;
        this.num = num;
    }
    
    public FileListGetEvent(int targetType, long imid, int start, int num,int curSize) {
        this.targetType = targetType;
        this.imid = imid;
        this.start = start;
        this.num = num;
        this.curSize = curSize;
    }
}
