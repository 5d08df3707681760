/*
 * Configures a DefaultRetryPolicy with a max retry count of 1 and a timeout of Long.MAX_VALUE.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.file.retry.DefaultRetryPolicy;

class MsgSendFileTask extends DefaultRetryPolicy {

    /**
     * 消息发送使用的重试策略
     */
    public MsgSendFileTask() {
        setMaxRetries(1);
        // 设置为最大值
        setTimeout(Long.MAX_VALUE);
    }
}
