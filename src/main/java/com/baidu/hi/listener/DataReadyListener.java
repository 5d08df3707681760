package com.baidu.hi.listener;

import com.baidu.hi.entity.DownloadEntity;

/**
 * 数据准备好，通过回调设置给UI层。
 */
public interface DataReadyListener {
    /**
     * 数据ready，设置给UI的回调。
     * @param data 数据实体
     */
    void onDataReady(DownloadEntity data);
}
