/*
 * Retry settings for diff requests: max retries set to 2 and timeout set to 3000.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.file.retry.DefaultRetryPolicy;

class MsgGetDiffPolicy extends DefaultRetryPolicy {

    MsgGetDiffPolicy() {
        setMaxRetries(2);
        setTimeout(3 * 1000);
    }
}
