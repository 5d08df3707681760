package com.baidu.hi.cloud.transfer;

import com.baidu.hi.cloud.model.CloudTransferTask;

import java.util.List;

/**
 * Description: 云空间文件传输相关
 */
public interface CloudTransferService {

    /**
     * 开启下载
     * @param download 下载文件对应的任务
     */
    void startDownload(List<CloudTransferTask> download);

    /**
     * 开始上传
     * @param upload 上传文件对应的任务
     */
    void startUpload(List<CloudTransferTask> upload);
}
