/*
 * Base for the preset policies: two retries and a fixed timeout of 15000, set in the constructor.
 */
package com.baidu.hi.file.retry;

public class DefaultRetryPolicy extends AbstractRetryPolicy {
        /**
         * Instantiates a new retry policy.
         */
    public DefaultRetryPolicy() {
            this.setMaxRetries(2);
            this.setTimeout(15 * 1000);
    }
}
