package com.baidu.hi.file.fileshare.listener;

import com.baidu.hi.file.transaction.TRANSACTION_CODE;

/**
 * Listener of one file transaction: told when it starts, how far it got and how it ended.
 */
public interface FShareTransactionListener {

    /**
     * @param fileId id of the file the transaction works on
     */
    void onStart(String fileId);

    /**
     * @param code result of the transaction
     * @param data file id or path the result is about
     */
    void onResult(TRANSACTION_CODE code, String data);

    /**
     * @param progress percent done
     */
    void onProgress(int progress);
}
