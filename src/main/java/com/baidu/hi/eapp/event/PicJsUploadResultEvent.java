/*
 * Event reporting the files from taking or picking pictures, with optional paging.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.entity.FileTaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 拍照/选择图片结果
 */
public class PicJsUploadResultEvent extends BaseEvent {
    /**
     * Values for type: CODE_TAKE_PIC for taking a picture, CODE_PICK_PIC for picking one.
     */
    public static final int CODE_TAKE_PIC = 1;
    public static final int CODE_PICK_PIC = 2;

    private final int page;
    private final int total;
    // 1. 拍照 2. 选图
    private int type;
    private List<FileTaskInfo> data;

    public PicJsUploadResultEvent(int type, int page, int total, List<FileTaskInfo> data) {
        this.type = type;
        this.page = page;
        this.total = total;
        // A null list becomes an empty ArrayList, so getData returns non-null unless setData later
        // stores null.
        if(data == null) {
            this.data = new ArrayList<>();
        } else {
            this.data = data;
        }
    }

    public PicJsUploadResultEvent(int type, List<FileTaskInfo> data) {
        // Page and total are set to -1 when the result is not paged, e.g. new
        // PicJsUploadResultEvent(2, list) gives page -1 and total -1.
        this(type, -1, -1, data);
    }

    public PicJsUploadResultEvent(int type) {
        this(type, null);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<FileTaskInfo> getData() {
        return data;
    }

    public void setData(List<FileTaskInfo> data) {
        this.data = data;
    }

    public int getPage() {
        return page;
    }

    public int getTotal() {
        return total;
    }
}
