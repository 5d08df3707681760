package com.baidu.hi.common.message;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.transaction.TransactionCallback;

/**
 * 消息发送状态监听接口
 */
interface MsgSendListener extends TransactionCallback {

    /**
     * MsgRetryTransaction calls this after the message is saved and before it is sent, so it marks
     * local completion, not server delivery.
     */
    void onSendFinish(BaseMessage messageHolder);

    void onSendError(BaseMessage messageHolder);

    /**
     * @param messageHolder messageHolder
     * @param url           url
     */
    void onUploadUrl(BaseMessage messageHolder, String url);

    /**
     * 图片上传的进度回调
     *
     * @param progress  progress
     * @param imagePath imagePath
     */
    void uploadImageProgress(int progress, String imagePath);
}
