/*
 * Runs after the default constructor, so three retries replace the default two.
 */
package com.baidu.hi.file.retry;

public class FastThreeRetryPolicy extends DefaultRetryPolicy {
    public FastThreeRetryPolicy() {
        this.setTimeout(15000);
        this.setMaxRetries(3);
    }
}
