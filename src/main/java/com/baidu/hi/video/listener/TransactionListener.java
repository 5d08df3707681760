package com.baidu.hi.video.listener;

import com.baidu.hi.entity.ChatInformation;

/**
 * Told when a video transfer cluster ends.
 */
public interface TransactionListener {
    void onTransactionFinished(ChatInformation chatInformation);

    void onTransactionInterrupted(ChatInformation chatInformation);

    /**
     * One step of the transfer (snapshot, compression, upload) is done; the transfer goes on.
     */
    default void onElementFinished(ChatInformation chatInformation) {
    }
}
