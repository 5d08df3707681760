/*
 * Tracks outgoing protocol messages until finishSend reports them done, and stores each one
 * through SendMessageFailRetryDbUtil so that stored rows can be replayed. sendWithFailRetry stores
 * a row, records it in normalSendMap under its sequence id and sends it through the SendCallback.
 * Replays made by sendFailedBatch get a fresh sequence id and are recorded in batchSendMap
 * instead. finishSend takes a finished sequence id, drops the matching map entry and deletes the
 * stored row. Stored rows are replayed after each tracked send while the network is connected, and
 * resendAllFailedMessages clears the in-memory tracking before it replays expired rows.
 */
package com.baidu.hi.net;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.database.SendMessageFailRetryDbUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
class FailRetryManager {
    /**
     * Links one send to its stored row. recordId is the row id and stays -1 when nothing was
     * stored. batchSeqId and msgBody are filled only for replays, where msgBody is the body
     * rewritten to carry batchSeqId.
     */
    class RetryRecord {
        long recordId;
        int batchSeqId;
        int sendSeqId;
        String msgBody;
        /**
         * protocol type
         */
        String protocolType;
    }

    /**
     * Keyed by the sequence id of first-time sends. The synchronized wrapper makes single calls
     * atomic, but containsKey followed by remove is two calls, which is why finishSend still
     * checks for null.
     */
    private final Map<Integer, RetryRecord> normalSendMap = Collections
            .synchronizedMap(new HashMap<Integer, RetryRecord>());
    /**
     * Keyed by the fresh sequence id given to a replay, not the row's original id, because the
     * replay goes out under the new id.
     */
    private final Map<Integer, RetryRecord> batchSendMap = Collections
            .synchronizedMap(new HashMap<Integer, RetryRecord>());

    /**
     * Supplies sequence ids and performs the actual send, synchronously on whatever thread calls
     * into this class.
     */
    private final SendCallback callback;

    FailRetryManager(SendCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds a fingerprint so that sends of the same content can be matched even when some fields
     * change. It drops the first " "+sendSeqId. For each startWith marker it cuts from the
     * marker's first occurrence through the next newline, or the next space when there is no
     * newline. For each end marker it cuts through the next space or '/'. A marker with no
     * terminator after it is left in place. Example: "MSG 17 a<newline>TS:99<newline>hi" with seq
     * 17 and startWith ["TS:"] becomes "MSG a<newline>hi", which is then hashed.
     */
    private String filterMessageBody(String sendDataBody, int sendSeqId, List<String> startWithList,
            List<String> endList) {
        String sendBodyIngoreMd5 = sendDataBody.replaceFirst(" " + String.valueOf(sendSeqId), "");
        if (startWithList != null && startWithList.size() > 0) {
            for (String startWith : startWithList) {
                if (sendBodyIngoreMd5.contains(startWith)) {
                    int start = sendBodyIngoreMd5.indexOf(startWith);
                    int end = sendBodyIngoreMd5.indexOf('\n', start);
                    if (end == -1) {
                        end = sendBodyIngoreMd5.indexOf(' ', start);
                    }
                    // start < end also skips a marker that begins with its own terminator, where
                    // end equals start. The +1 makes the cut include the terminator.
                    if (start < end) {
                        end += 1;
                        String replaceContent = sendBodyIngoreMd5.substring(start, end);
                        // replaceFirst reads its first argument as a regular expression, so the
                        // cut text is quoted to match literally.
                        sendBodyIngoreMd5 = sendBodyIngoreMd5.replaceFirst(Pattern.quote(replaceContent), "");
                    }
                }
            }
        }

        if (endList != null && endList.size() > 0) {
            for (String end : endList) {
                if (sendBodyIngoreMd5.contains(end)) {
                    int start = sendBodyIngoreMd5.indexOf(end);
                    int e = sendBodyIngoreMd5.indexOf(' ', start);
                    if (e == -1) {
                        e = sendBodyIngoreMd5.indexOf('/', start);
                    }
                    if (start < e) {
                        e += 1;
                        String replaceContent = sendBodyIngoreMd5.substring(start, e);
                        sendBodyIngoreMd5 = sendBodyIngoreMd5.replaceFirst(Pattern.quote(replaceContent), "");
                    }
                }
            }
        }

        // An empty remainder is returned as "" instead of being hashed, and sendWithFailRetry
        // treats "" as having no fingerprint.
        if (!TextUtils.isEmpty(sendBodyIngoreMd5)) {
            sendBodyIngoreMd5 = StringUtil.md5Hex(sendBodyIngoreMd5);
        }
        return sendBodyIngoreMd5;
    }

    /**
     * Stores the message, tracks it and sends it, then replays stale rows of the same protocol.
     * The fingerprint is computed only when a filter list is non-empty. With a fingerprint, an
     * older stored row carrying the same one is deleted before the new row is inserted, so the new
     * row replaces the older copy instead of sitting beside it.
     */
    void sendWithFailRetry(String protocolType, int isXpType, int sendSeqId, String sendDataBody,
            List<String> startWithList, List<String> endList) {
        LogUtil.v("SendMessageFailRetry",
                "sendMessageWithFailRetry getNormalSeqIdMap().put sendSeqId = " + sendSeqId + " protocolType = "
                        + protocolType);
        RetryRecord record = new RetryRecord();
        record.recordId = -1L;
        record.protocolType = protocolType;
        record.sendSeqId = sendSeqId;
        String sendBodyIngoreMd5 = "";
        if ((startWithList != null && startWithList.size() > 0) || (endList != null && endList.size() > 0)) {
            sendBodyIngoreMd5 = filterMessageBody(sendDataBody, sendSeqId, startWithList, endList);
        }
        SendMessageFailRetryDbUtil sendMessageFailRetryDbUtil = SendMessageFailRetryDbUtil.getInstance();
        if (sendMessageFailRetryDbUtil != null) {
            if (TextUtils.isEmpty(sendBodyIngoreMd5)) {
                record.recordId = sendMessageFailRetryDbUtil.insertMessage(
                        protocolType, isXpType, sendSeqId, sendDataBody, "");
            } else {
                com.baidu.hi.entity.SendRecord sendRecord = sendMessageFailRetryDbUtil
                        .findByExt1(sendBodyIngoreMd5);
                if (sendRecord != null) {
                    // If the older row cannot be removed, nothing is inserted and recordId stays
                    // -1.
                    if (sendMessageFailRetryDbUtil.removeById(sendRecord.getSendId())) {
                        record.recordId = sendMessageFailRetryDbUtil.insertMessage(
                                protocolType, isXpType, sendSeqId, sendDataBody, sendBodyIngoreMd5);
                    }
                } else {
                    record.recordId = sendMessageFailRetryDbUtil.insertMessage(
                            protocolType, isXpType, sendSeqId, sendDataBody, sendBodyIngoreMd5);
                }
            }
        }

        // Tracking and sending happen only when a row id was obtained. With no database helper, or
        // a failed removal or insert, the message is not sent from here.
        if (record.recordId > -1) {
            normalSendMap.put(record.sendSeqId, record);
            LogUtil.v("SendMessageFailRetry",
                    "sendMessageWithFailRetry protocolType = " + protocolType + " sendSeqId = " + sendSeqId
                            + " isXpType = " + isXpType + " sendDataBody = " + sendDataBody
                            + " sendBodyIngoreMd5 = " + sendBodyIngoreMd5);
            callback.sendMessage(isXpType, sendDataBody, sendSeqId);
        }
        // Replays rows that the helper returns as stale for this protocol. sendFailedBatch sleeps
        // between sends, so this call blocks for about 100 ms per replayed row.
        if (NetworkUtil.isNetworkConnected(HiApplication.context) && sendMessageFailRetryDbUtil != null) {
            List<com.baidu.hi.entity.SendRecord> list = sendMessageFailRetryDbUtil.findStaleByProtocol(protocolType);
            if (list != null && list.size() > 0) {
                sendFailedBatch(list);
            }
        }
    }

    /**
     * Clears both maps first, so finishSend calls for sends made before this point find no entry
     * and leave their rows stored for a later replay. When connected, it replays expired rows and
     * then removes rows over the retry limit, after sendFailedBatch has already raised their
     * counts.
     */
    void resendAllFailedMessages() {
        normalSendMap.clear();
        batchSendMap.clear();
        SendMessageFailRetryDbUtil sendMessageFailRetryDbUtil = SendMessageFailRetryDbUtil
                .getInstance();
        if (NetworkUtil.isNetworkConnected(HiApplication.context) && sendMessageFailRetryDbUtil != null) {
            List<com.baidu.hi.entity.SendRecord> list = sendMessageFailRetryDbUtil
                    .findExpiredMessages();
            LogUtil.v("SendMessageFailRetry",
                    "SendMessageFailRetry::startSendMessageWithAllFailRetryBatch::size = "
                            + (list != null ? list.size() : null));
            if (list != null && list.size() > 0) {
                sendFailedBatch(list);
                sendMessageFailRetryDbUtil.removeOverRetryLimit();
            }
        }
    }

    /**
     * Replays stored rows one by one under fresh sequence ids. The first occurrence of the old
     * id's digits in the body is swapped for the new id; for example, renumbering 17 to 42 turns
     * "MSG 17 hi" into "MSG 42 hi". The record is put in batchSendMap before the send, so a prompt
     * finishSend(42) finds it.
     */
    private void sendFailedBatch(List<com.baidu.hi.entity.SendRecord> list) {
        for (com.baidu.hi.entity.SendRecord sendRecord : list) {
            LogUtil.v("SendMessageFailRetry",
                    "SendMessageFailRetry::sendMessageWithAllFailRetryBatch::" + sendRecord.toString());
            int newSeqId = callback.nextSeqId();
            RetryRecord record = new RetryRecord();
            record.recordId = sendRecord.getSendId();
            record.batchSeqId = newSeqId;
            record.sendSeqId = sendRecord.getSendSeqId();
            record.msgBody = sendRecord.getSendDataBody().replaceFirst(Integer.toString(sendRecord.getSendSeqId()),
                    Integer.toString(newSeqId));
            record.protocolType = sendRecord.getSendProtocolType();
            batchSendMap.put(record.batchSeqId, record);
            SendMessageFailRetryDbUtil sendMessageFailRetryDbUtil = SendMessageFailRetryDbUtil.getInstance();
            if (sendMessageFailRetryDbUtil != null) {
                // The retry count rises before the send is attempted, so each replay counts toward
                // the limit even if finishSend never follows.
                sendMessageFailRetryDbUtil.incrementRetryCount(sendRecord);
            }
            callback.sendMessage(sendRecord.getSendIsXpType(), record.msgBody, record.batchSeqId);
            // Pauses 100 ms between replays on the calling thread. An interrupt is printed and the
            // loop carries on.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears tracking for a finished sequence id. The normal map is checked first, so if the same
     * id is a key in both maps, only the first-time send is resolved by this call. The map entry
     * is removed even when the protocol type differs, but the stored row is deleted only on a
     * match, which leaves it for a later replay.
     */
    void finishSend(int sendSeqId, String protocolType) {
        if (normalSendMap.size() == 0 && batchSendMap.size() == 0) {
            return;
        }
        if (normalSendMap.containsKey(sendSeqId)) {
            RetryRecord removeSendMessageRecord = normalSendMap.remove(sendSeqId);
            // Another thread may remove the entry between containsKey and remove.
            if (removeSendMessageRecord == null) {
                return;
            }
            if (removeSendMessageRecord.protocolType.equals(protocolType)) {
                final SendMessageFailRetryDbUtil sendMessageFailRetryDbUtil = SendMessageFailRetryDbUtil
                        .getInstance();
                if (sendMessageFailRetryDbUtil != null) {
                    sendMessageFailRetryDbUtil.removeById(removeSendMessageRecord.recordId);
                }
                LogUtil.v("SendMessageFailRetry",
                        "finishSendNormalMessage sendSeqId = " + sendSeqId);
            }
        } else if (batchSendMap.containsKey(sendSeqId)) {
            RetryRecord removeSendMessageBatchMessageRecord = batchSendMap.remove(sendSeqId);
            if (removeSendMessageBatchMessageRecord == null) {
                return;
            }
            if (removeSendMessageBatchMessageRecord.protocolType.equals(protocolType)) {
                final SendMessageFailRetryDbUtil sendMessageFailRetryDbUtil = SendMessageFailRetryDbUtil
                        .getInstance();
                if (sendMessageFailRetryDbUtil != null) {
                    sendMessageFailRetryDbUtil
                            .removeById(removeSendMessageBatchMessageRecord.recordId);
                }
                // Logs the row's original sequence id, not the replay id it finished under.
                LogUtil.v("SendMessageFailRetry",
                        "finishSendMessageWithFailRetryBatch sendSeqId = "
                                + removeSendMessageBatchMessageRecord.sendSeqId);
            }
        }
    }
}
