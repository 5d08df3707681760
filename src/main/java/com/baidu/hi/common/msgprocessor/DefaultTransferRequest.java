/*
 * Retry policy that each processor here installs from its constructor; Long.MAX_VALUE makes the
 * timeout effectively unlimited.
 */
package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.file.retry.DefaultRetryPolicy;

class DefaultTransferRequest extends DefaultRetryPolicy {
    public DefaultTransferRequest() {
        //最多重试一次
        setMaxRetries(1);
        //超时时间
        setTimeout(Long.MAX_VALUE);
    }
}
