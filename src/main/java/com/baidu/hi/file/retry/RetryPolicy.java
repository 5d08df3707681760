package com.baidu.hi.file.retry;

/**
 * RetryPolicy叫做重试策略，它保存了请求的超时时间和重试次数。
 *
 */
public interface RetryPolicy {

    /**
     * Returns the current timeout.
     *
     * @return the current timeout
     */
    public long getCurrentTimeout();

    /**
     * Returns the number of retries that remain.
     *
     * @return the remaining retries
     */
    public int getRemainingRetries();

    /**
     * Consumes a retry attempt from the policy.
     */
    public void consumeRetry();

    /**
     * Returns the total attempts already made on this policy.
     *
     * @return the total attempts
     */
    public int getTotalAttempts();

    /**
     * Sets the timeout.
     *
     * @param value
     *            the new timeout
     */
    public void setTimeout(long value);

    /**
     * Sets the maxRetries.
     *
     * @param value
     *            the new maxRetries
     */
    public void setMaxRetries(int value);

    /**
     * Sets the timeouts.
     *
     * @param value
     *            the new timeouts
     *            不为null时优先于setTimeout设置的值
     */
    public void setTimeouts(long[] value);

}
