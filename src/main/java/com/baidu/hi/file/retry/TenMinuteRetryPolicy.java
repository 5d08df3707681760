/*
 * Runs after the default constructor, so two retries and a fixed 600000 timeout replace the
 * defaults.
 */
package com.baidu.hi.file.retry;

public class TenMinuteRetryPolicy extends DefaultRetryPolicy {
        /**
         * Instantiates a new retry policy.
         */
    public TenMinuteRetryPolicy() {
            this.setMaxRetries(2);
            this.setTimeout(10 * 60 * 1000);
    }
}
