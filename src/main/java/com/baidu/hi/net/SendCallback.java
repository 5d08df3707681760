package com.baidu.hi.net;

/**
 * Supplies fresh sequence ids and performs the actual send for FailRetryManager.
 */
interface SendCallback {
    /**
     * @return new sequence id
     */
    int nextSeqId();

    /**
     * send data
     * @param sendDataBody data to send
     * @param newSeqId sequence id of the data
     */
    int sendMessage(final int isXpType, String sendDataBody, int newSeqId);
}
