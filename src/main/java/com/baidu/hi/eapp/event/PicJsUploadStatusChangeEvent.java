/*
 * Carries the file tasks whose upload status changed; the list is stored as given, may be null,
 * and can be replaced through the setter.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.entity.FileTaskInfo;

import java.util.List;

/**
 * 图片上传事件
 */
public class PicJsUploadStatusChangeEvent extends BaseEvent{
    private List<FileTaskInfo> entities;
    public PicJsUploadStatusChangeEvent(List<FileTaskInfo> entities) {
        this.entities = entities;
    }


    public List<FileTaskInfo> getEntities() {
        return entities;
    }

    public void setEntities(List<FileTaskInfo> entities) {
        this.entities = entities;
    }
}
