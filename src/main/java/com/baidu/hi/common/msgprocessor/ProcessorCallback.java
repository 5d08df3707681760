package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.message2.BaseMessage;

/**
 * 事务回调接口
 *
 */
public interface ProcessorCallback {
    /**
     * 服务器返回后的处理逻辑
     *
     * @param baseMessage   消息体
     * @param response      响应
     * @param sequenceId    序列号
     */
    void onSendResponse(BaseMessage baseMessage,
                   VerifyResponse response,
                   int sequenceId);

    /**
     * 开始上传大图
     *
     * @param baseMessage   消息内容
     * @param isFullImage   是否全尺寸图
     */
    void onUploadStart(BaseMessage baseMessage,
                       boolean isFullImage);

    /**
     * 执行过程中更新对应的消息元素属性，方便UI正确显示
     *
     * @param baseMessage   消息内容
     * @param state         消息状态
     */
    void onStatusChanged(BaseMessage baseMessage, int state);

    /**
     * 待办创建结果
     *
     * @param baseMessage   消息体
     * @param state         消息状态
     */
    void onTodoResult(BaseMessage baseMessage, int state);

    /**
     * 暂停处理
     *
     * @param baseMessage   消息体
     */
    void onPause(BaseMessage baseMessage);

    /**
     * 转发完成
     *
     * @param baseMessage   消息体
     */
    void onForwardDone(BaseMessage baseMessage);

    /**
     * 传输完成
     *
     * @param baseMessage   消息体
     */
    void onTransferFinished(BaseMessage baseMessage);

    /**
     * 判断是否已经取消
     *
     * @return 是否已经取消
     */
    boolean isCancelled2();

    /**
     * 进度通知
     */
    void uploadImageProgress(int percent, String errInfo);
}
