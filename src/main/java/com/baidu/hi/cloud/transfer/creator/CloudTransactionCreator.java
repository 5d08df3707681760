package com.baidu.hi.cloud.transfer.creator;

import com.baidu.hi.cloud.download.CloudFileDownloadTransaction;
import com.baidu.hi.cloud.download.CloudFileUploadTransaction;
import com.baidu.hi.file.fileshare.FShareFile;

/**
 * Makes the transaction that moves one file to or from the cloud space. A transaction registers
 * itself with TransactionManager under its hash code, which is the id returned here.
 */
public class CloudTransactionCreator {

    public int createDownloadTransaction(FShareFile file) {
        return new CloudFileDownloadTransaction(file).hashCode();
    }

    public int createUploadTransaction(FShareFile file) {
        return new CloudFileUploadTransaction(file).hashCode();
    }
}
