/*
 * Sends queued protocol commands one at a time on a background thread and retries each one until
 * an ack, a failure or a time budget ends it. enqueue puts a Handler message on a waiting queue;
 * messageProcessing keeps at most one message in flight, and the handler sends the next once a
 * command finishes. For each attempt, the handler thread sends through SendHost and blocks on
 * ackLock until a notify method stores an ack or the send timeout passes. Each processed command
 * ends in one onSuccess or onFailure call on that thread, when a callback is given.
 */
package com.baidu.hi.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;

import com.baidu.hi.bean.command.ProtocolCommand;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 重传控制
 */
public class RetryControl {
    private final SendHost host;
    private final Object ackLock = new Object();
    /**
     * Seq of the latest ack or failure notice; notifyRetry leaves it unchanged. It starts at 0,
     * which matches no recorded seq, since only positive seqs are added to sentSeqs.
     */
    private final AtomicInteger ackSeq = new AtomicInteger(0);
    /**
     * Seqs sent for the command being processed. An ack for an earlier attempt of the same command
     * still counts; the list is cleared when the next command starts.
     */
    private final ArrayList<Integer> sentSeqs = new ArrayList<>();

    private long ackTime;
    private long sBaseMsgId;
    private int ackCode;
    private int statusCode;
    private String errorMsg ;
    private String errorDetail ;
    private final ConcurrentLinkedQueue<Message> waitingQueue;
    private final Handler handler;
    final AtomicBoolean messageProcessing = new AtomicBoolean(false);

    /**
     * These are, in ms, the per-attempt wait for an ack, the time after which a login is
     * requested, and the overall budget; nothing in this class changes them.
     */
    private int sendTimeout = 10 * 1000;
    private int retryTimeout = 30 * 1000;
    private int totalTimeout = 5 * 60 * 1000;
    private SendStatus sendStatus;         // 0: 重传, 1: 成功, 2: 失败


    RetryControl(@NonNull SendHost host) {
        this.errorMsg = "";
        this.errorDetail = "";
        this.ackCode = -1;
        this.waitingQueue = new ConcurrentLinkedQueue<>();
        this.host = host;
        // All resends run on this thread and waitForAck blocks it, so a slow ack holds up every
        // queued command behind it.
        HandlerThread thread = new HandlerThread("retry_thread");
        thread.start();
        handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                final int what = message.what;
                final Object msg = message.obj;
                // A message without a QueuedMessage returns false before messageProcessing is
                // cleared, so the next queued message is not started from here.
                if (!(msg instanceof QueuedMessage)) {
                    return false;
                }
                QueuedMessage queuedMessage = (QueuedMessage) msg;
                switch (what) {
                    case 0:
                        resend(queuedMessage.command, queuedMessage.callback);
                        break;
                default:
                    break;
                }
                // Clearing the flag before sendNextMessage lets the next queued command go out
                // only after this one is fully done, callbacks included.
                messageProcessing.set(false);
                sendNextMessage();
                return true;
            }
        });
    }

    /**
     * 清空发送队列
     */
    public void clearQueue() {
        // Drops only commands still waiting; a command already being sent keeps retrying.
        waitingQueue.clear();
    }

    public void enqueue(@NonNull final ProtocolCommand command, SendCallback callback) {
        QueuedMessage queuedMessage = new QueuedMessage(command, callback);
        // what 0 is the code the handler maps to resend.
        final Message message = handler.obtainMessage(0, queuedMessage);
        waitingQueue.add(message);
        sendNextMessage();
    }

    /**
     * The synchronized method together with the compare-and-set lets only one caller hand a
     * message to the handler; if the queue turns out empty, the flag goes back to false so a later
     * enqueue can start sending.
     */
    synchronized void sendNextMessage() {
        host.logDebug("=============>sendNextMessage, waitingListIsEmpty:" + waitingQueue.isEmpty() + " isMessageProcessing:" + messageProcessing.get());
        if (messageProcessing.compareAndSet(false, true)) {
            Message message = waitingQueue.poll();
            if (message != null) {
                host.logDebug("=============>sendNextMessage is successful.");
                message.sendToTarget();
            } else {
                messageProcessing.set(false);
                host.logDebug("=============>sendNextMessage is failed since of messageWaitingList is empty.");
            }
        } else {
            host.logDebug("=============>sendNextMessage is failed since of isMessageProcessing is true.");
        }
    }

    public void notifySuccess(int seq, int statusCode,long sbasemsgExt, long ack_time, int ack_code) {
        host.logDebug("=============>notify_success(), seq " + seq);
        synchronized (ackLock) {
            this.ackSeq.set(seq);
            sendStatus = SendStatus.Success;
            this.statusCode = statusCode;
            this.sBaseMsgId = sbasemsgExt;
            this.ackTime = ack_time;
            this.ackCode = ack_code;
            // Wakes one thread waiting in waitForAck; the stored fields are read by that thread
            // while it still holds ackLock.
            ackLock.notify();
        }
    }

    public void notifyRetry() {
        host.logDebug("=============>notify_retry()");
        synchronized (ackLock) {
            // No seq is stored, so waitForAck judges the wake-up by the last ackSeq; in either
            // outcome sendOnce returns 0 and the command is sent again.
            sendStatus = SendStatus.Retry;
            ackLock.notify();
        }
    }

    public void notifyFailure(int seq, int statusCode) {
        host.logDebug("=============>notify_failure(), seq" + seq);
        synchronized (ackLock) {
            this.ackSeq.set(seq);
            // errorMsg and errorDetail keep whatever they last held, which is "" until
            // notifyFailureDetail sets them.
            sendStatus = SendStatus.Failure;
            this.statusCode = statusCode;
            ackLock.notify();
        }
    }

    public void notifyFailureDetail(int seq, int statusCode,String errorMsg , String detail) {
        host.logDebug("=============>notify_failure(), seq" + seq);
        synchronized (ackLock) {
            this.ackSeq.set(seq);
            sendStatus = SendStatus.Failure;
            this.statusCode = statusCode;
            this.errorMsg = errorMsg;
            this.errorDetail = detail;
            ackLock.notify();
        }
    }

    void resend(@NonNull final ProtocolCommand command, final SendCallback callback) {
        // A new command starts with an empty seq list, so acks for the previous command's seqs no
        // longer match.
        sentSeqs.clear();
        sendWithRetry(command, callback, sendTimeout, retryTimeout, totalTimeout);
    }

    private void sendWithRetry(@NonNull ProtocolCommand command, SendCallback callback, int sendTimeout, int retryTimeout, int totalTimeout) {
        int currentRetryTimeout = retryTimeout;
        int retryCount = 0;
        // With the defaults, each attempt that times out costs 10 s of both budgets. Every third
        // attempt uses up the 30 s retry budget, calls onLoginRequired and refills it; after 30
        // such attempts the 300 s total is spent, so a login is requested 10 times before the
        // command is abandoned.
        while (totalTimeout > 0) {
            host.logDebug("sendRetry--send " + command.toString() + " and retry times is " + retryCount);

            int seq = sendOnce(command, callback, sendTimeout);
            if (seq > 0) {
                return;
            }

            // Only a result of 0 is charged to the budgets: that covers a send with no matching
            // ack, a Retry, or a 0 from sendCommand. A negative result from sendCommand leaves
            // both budgets as they are.
            if (seq == 0) {
                currentRetryTimeout -= sendTimeout;
                totalTimeout -= sendTimeout;
            }

            if (currentRetryTimeout <= 0) {
                host.logError("SEND_RETRY_TIMEOUT and try to login", null);
                host.onLoginRequired();
                currentRetryTimeout = retryTimeout;
            }

            retryCount++;
            host.logDebug("sendRetry--send " + command.toString() + " end");
        }

        host.logDebug("retry [" + retryCount + "] times and abandon");
        if (callback != null) {
            // Reports the statusCode, errorMsg and errorDetail last stored by a notify method,
            // which are 0, "" and "" if none ever ran.
            callback.onFailure(command, statusCode, errorMsg, errorDetail);
        }
    }

    private int sendOnce(@NonNull ProtocolCommand command, SendCallback callback, int sendTimeout) {
        // A positive seq means the command went out and an ack is awaited; any other value is
        // returned as is, without waiting.
        int seq = host.sendCommand(command);
        if (seq > 0) {
            host.logDebug("[ok]seq is " + seq + "; and send message is ok");
            sentSeqs.add(seq);

            // The wait and the ack fields are read under ackLock; the callbacks run after it is
            // released, so the notify methods never wait for them.
            final SendStatus receivedStatus;
            final int receivedStatusCode;
            final long receivedBaseMsgId;
            final long receivedAckTime;
            final int receivedAckCode;
            final String receivedErrorMsg;
            final String receivedErrorDetail;
            synchronized (ackLock) {
                // Although this is nested inside ackLock, the wait in waitForAck releases the
                // monitor fully, so the notify methods can enter while this thread waits.
                if (!waitForAck(seq, sendTimeout)) {
                    return 0;
                }
                receivedStatus = sendStatus;
                receivedStatusCode = statusCode;
                receivedBaseMsgId = sBaseMsgId;
                receivedAckTime = ackTime;
                receivedAckCode = ackCode;
                receivedErrorMsg = errorMsg;
                receivedErrorDetail = errorDetail;
                // Reset after each ack, so a Failure or Retry is not read again by a later
                // attempt.
                sendStatus = SendStatus.Success;
            }
            host.logDebug("[ok]there is ack response!!!!");
            // Success and Failure keep the positive seq, so sendWithRetry stops; Retry and any
            // other status turn it into 0, and the command is sent again.
            switch (receivedStatus) {
            case Success:
                if (callback != null) {
                    callback.onSuccess(command, receivedStatusCode, receivedBaseMsgId, receivedAckTime, receivedAckCode);
                }
                break;
            case Failure:
                if (callback != null) {
                    callback.onFailure(command, receivedStatusCode, receivedErrorMsg, receivedErrorDetail);
                }
                break;
            case Retry:
                seq = 0;
                break;
            default:
                seq = 0;
            }
        }
        return seq;
    }

    private boolean waitForAck(final int seq, int sendTimeout) {
        int ackReceiveSeq;
        synchronized (ackLock) {
            try {
                // Returns on notify or after sendTimeout ms; an ack that landed before the wait
                // starts (its notify missed) is not waited for. An interrupt is logged and treated
                // like a timeout.
                if (!sentSeqs.contains(ackSeq.get())) {
                    ackLock.wait(sendTimeout);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ackReceiveSeq = ackSeq.get();
        }
        // Accepts an ack for this seq or for any earlier attempt of the same command, since
        // sentSeqs holds them all; a wake-up or timeout without a matching seq returns false.
        if (ackReceiveSeq == seq) {
            host.logDebug("find correct message seq");
            return true;
        } else if (sentSeqs.contains(ackReceiveSeq)) {
            host.logDebug("find old message seq");
            return true;
        }
        host.logDebug("find error message seq. ack:" + ackReceiveSeq + " seq:" + seq);
        return false;
    }

    /**
     * Pairs a command with its callback, so the handler can send it later.
     */
    private class QueuedMessage {
        final ProtocolCommand command;
        final SendCallback callback;

        QueuedMessage(final ProtocolCommand command, final SendCallback callback) {
            this.command = command;
            this.callback = callback;
        }
    }


    /**
     * Called on the handler thread after ackLock is released, with one of the two methods called
     * for each command the handler processes.
     */
    public interface SendCallback {
        void onSuccess(ProtocolCommand command, int statusCode, long sbasemsgExt, long ack_time, int ack_code);
        void onFailure(ProtocolCommand command, int statusCode, String errorMsg, String errorDetail);
    }

    private enum SendStatus {
        Success(1), Failure(2), Retry(0);

        private final int status;

        SendStatus(int status) {
            this.status = status;
        }

        /**
         * Gives the numeric status rather than the constant's name.
         */
        @Override
        public String toString() {
            return String.valueOf(this.status);
        }

    }
}
