/*
 * Holds shared retry bookkeeping. setMaxRetries refills the remaining count and consumeRetry
 * lowers it, while the timeout comes from a per-attempt schedule when one is set, otherwise from
 * the single fixed value.
 */
package com.baidu.hi.file.retry;

public abstract class AbstractRetryPolicy implements RetryPolicy {

    private int maxRetries;
    private int remainingRetries;
    private long value;
    private long[] timeoutSchedule;

    AbstractRetryPolicy() {
    }

    @Override
    public long getCurrentTimeout() {
        if (timeoutSchedule != null) {
            // The index is length minus remaining, e.g. length 3 with 3 remaining gives index 0,
            // then 1 after one consumeRetry; remaining must stay between 1 and the length.
            return timeoutSchedule[timeoutSchedule.length - remainingRetries];
        }
        return value;
    }

    @Override
    public int getRemainingRetries() {
        return remainingRetries;
    }

    @Override
    public void consumeRetry() {
        remainingRetries--;
    }

    @Override
    public void setTimeout(long value) {
        this.value = value;
    }

    @Override
    public void setTimeouts(long[] timeoutSchedule) {
        this.timeoutSchedule = timeoutSchedule;
    }

    private int getMaxRetries() {
        return this.maxRetries;
    }

    @Override
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        // Setting the maximum also refills the remaining count, so calling it mid-use restarts the
        // count.
        this.setRemainingRetries(getMaxRetries());
    }

    private void setRemainingRetries(int remainingRetries) {
        this.remainingRetries = remainingRetries;
    }

    @Override
    public int getTotalAttempts() {
        // Counts the first try plus each consumed retry, e.g. max 2 with 1 remaining gives 2.
        return maxRetries - remainingRetries + 1;
    }
}
