package com.baidu.hi.http;

import com.baidu.hi.group.bean.GroupAppFileEntity;

/**
 * 群应用文件上传的监听。
 */
public interface UploadListener {

    /**
     * @param task  上传任务
     * @param speed 当前上传速度（字节/秒）
     */
    void onUploadProgress(GroupAppFileEntity task, int speed);

    /**
     * 上传结束（成功、失败或取消，见任务状态）
     */
    void onUploadFinished(GroupAppFileEntity task);
}
