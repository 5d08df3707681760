/*
 * Result holder for a file query. It has no constructor, and its public fields are filled by the
 * producer: the request and result types, the path and one of three result lists.
 */
package com.baidu.hi.file.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.CallInfo;
import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.file.local.FileItem;

import java.util.List;

/**
 * 获取对应文件接口返回的数据,包括文件夹,图片,其他指定类型文件
 * 
 */
public class FileDataRetEvent extends BaseEvent {
    /** 具体的请求类型 */
    public int dataType;

    // 返回结果的类型
    public int loadType;

    // 返回的文件夹列表
    public List<CallInfo> folderList;

    // 返回的图片列表
    public List<Photo> photoList;

    // 返回的文件列表
    public List<FileItem> fileList;

    // 返回请求的 路径
    public String path;

    public FILE_TYPE fileType;
}
