package com.baidu.hi.file.retry;

public class OneMinuteRetryPolicy extends DefaultRetryPolicy {
    /**
     * Instantiates a new retry policy.
     */
    public OneMinuteRetryPolicy() {
        // Two retries after the first try; each attempt times out after 60000 ms.
        this.setMaxRetries(2);
        this.setTimeout(60 * 1000);
    }
}
