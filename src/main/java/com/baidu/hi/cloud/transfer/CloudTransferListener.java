/*
 * Callbacks for one cloud transfer: status changes as TRANSACTION_CODE values and progress as an
 * int, each passed with its task.
 */
package com.baidu.hi.cloud.transfer;

import com.baidu.hi.cloud.model.CloudTransferTask;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;

/**
 * Listener of one cloud transfer task.
 */
public interface CloudTransferListener {

    void onStatusChange(TRANSACTION_CODE code, CloudTransferTask task);

    void onProgress(int progress, CloudTransferTask task);
}
