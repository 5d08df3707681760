/*
 * Replaces the inherited defaults with two retries and a fixed timeout of 300000.
 */
package com.baidu.hi.file.retry;

public class FiveMinuteBackoffRetryPolicy extends DefaultRetryPolicy {
    public FiveMinuteBackoffRetryPolicy() {
        setMaxRetries(2);
        setTimeout(300000);
    }
}
