/*
 * Runs after the default constructor, so two retries and a fixed 300000 timeout replace the
 * defaults.
 */
package com.baidu.hi.file.retry;

public class FiveMinuteRetryPolicy extends DefaultRetryPolicy {
        /**
         * Instantiates a new retry policy.
         */
    public FiveMinuteRetryPolicy() {
            this.setMaxRetries(2);
            this.setTimeout(5 * 60 * 1000);
    }
}
