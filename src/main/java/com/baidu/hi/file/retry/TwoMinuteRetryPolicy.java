/*
 * Runs after the default constructor, so two retries and a fixed 120000 timeout replace the
 * defaults.
 */
package com.baidu.hi.file.retry;

public class TwoMinuteRetryPolicy extends DefaultRetryPolicy {
        /**
         * Instantiates a new retry policy.
         */
    public TwoMinuteRetryPolicy() {
            this.setMaxRetries(2);
            this.setTimeout(2 * 60 * 1000);
    }
}
