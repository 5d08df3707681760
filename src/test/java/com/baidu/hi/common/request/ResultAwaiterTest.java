/*
 * Subclasses ResultAwaiter with a doExecute that creates the latch, optionally starts a thread
 * delivering a result after a delay, waits, and records whether the latch is still pending. The
 * timeout comes from a DefaultRetryPolicy passed to setTimeoutConfig. One test shows an early
 * delivery ends the wait with the result; the other shows no delivery ends it at the timeout with
 * a null result.
 */
package com.baidu.hi.common.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.baidu.hi.file.retry.DefaultRetryPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultAwaiterTest {

    /**
     * Waits, as TcpRequest does, for a result that another thread delivers after a pause.
     */
    private static class Awaiter extends ResultAwaiter<String> {
        /**
         * Milliseconds before the thread delivers; a negative value starts no thread at all.
         */
        final long deliverAfter;
        boolean pendingAfterWait;

        Awaiter(long deliverAfter, long timeout) {
            this.deliverAfter = deliverAfter;
            DefaultRetryPolicy policy = new DefaultRetryPolicy();
            policy.setTimeout(timeout);
            setTimeoutConfig(policy);
        }

        @Override
        protected String doExecute() {
            // Created before the deliverer starts and before await, which waits on this latch.
            createLatch();
            if (deliverAfter >= 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(deliverAfter);
                        } catch (InterruptedException ignored) {
                        }
                        setResult("response");
                    }
                }).start();
            }
            try {
                await();
            } catch (InterruptedException ignored) {
            }
            // Read after the wait: false when setResult released the latch, true when the timeout
            // ended the wait.
            pendingAfterWait = isLatchPending();
            return getResult();
        }

        @Override
        public String getKey() {
            return "Awaiter";
        }
    }

    @Test
    public void aResultDeliveredFromAnotherThreadEndsTheWait() {
        Awaiter awaiter = new Awaiter(50, 10000);
        long start = System.currentTimeMillis();

        assertEquals("response", awaiter.execute());
        assertFalse(awaiter.pendingAfterWait);
        // Finishing well under the 10000 ms timeout shows the delivered result, not the timeout,
        // ended the wait.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void withoutAResultTheWaitEndsAtTheTimeoutAndTheLatchStaysPending() {
        Awaiter awaiter = new Awaiter(-1, 200);

        assertNull(awaiter.execute());
        assertTrue(awaiter.pendingAfterWait);
    }
}
