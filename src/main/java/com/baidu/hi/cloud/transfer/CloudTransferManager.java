/*
 * Runs cloud-space uploads and downloads through a process-wide singleton that takes lists of
 * CloudTransferTask objects. A runnable submitted to ThreadPoolManager turns each task into an
 * FShareFile, finds or creates a file transaction in TransactionManager, attaches a
 * TransferCallback and executes the transaction on transferQueue. Tasks in a list are handled one
 * after another on that runnable, and a bad task is logged and passed over without stopping the
 * rest. TransferCallback reports back to callers: it copies the file id into the task and forwards
 * progress and final status to the task's CloudTransferListener.
 */
package com.baidu.hi.cloud.transfer;

import android.text.TextUtils;

import com.baidu.hi.cloud.model.CloudTransferTask;
import com.baidu.hi.cloud.transfer.creator.CloudTransactionCreator;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.transaction.AbstractFileTransaction;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;
import com.baidu.hi.file.transaction.TransactionManager;
import com.baidu.hi.task2.UiTaskRunner;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.io.File;
import java.util.List;

/**
 * Description: 云空间文件传输任务管理
 */
public class CloudTransferManager implements CloudTransferService{

    private static final String TAG = "CommonCloudFileLogic";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile CloudTransferManager instance;

    final CloudTransactionCreator transactionCreator;
    /**
     * Transactions run on this runner, while the per-list DownloadTask and UploadTask runnables
     * are submitted through ThreadPoolManager.getInstance() directly.
     */
    final UiTaskRunner transferQueue;


    private CloudTransferManager() {
        this.transactionCreator = new CloudTransactionCreator();
        this.transferQueue = ThreadPoolManager.getInstance();
    }

    public static CloudTransferManager getInstance() {
        if (instance == null) {
            synchronized (CloudTransferManager.class) {
                if (instance == null) {
                    instance = new CloudTransferManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void startDownload(List<CloudTransferTask> tasks) {
        // Returns at once. The list is kept by reference and iterated later on a pool thread,
        // where validation and transaction setup happen.
        ThreadPoolManager.getInstance().submitTask(new DownloadTask(tasks));
    }

    @Override
    public void startUpload(List<CloudTransferTask> tasks) {
        ThreadPoolManager.getInstance().submitTask(new UploadTask(tasks));
    }

    /**
     * Returns null when nothing exists at the path, which UploadTask reports as NOT_EXISTED.
     * Otherwise it reads the file digest and writes the computed size back into the task.
     */
    FShareFile buildUploadFile(CloudTransferTask fileTask) {
        String path = fileTask.getFilePath();
        int category = fileTask.getFileCategory();

        FShareFile fShareFile;

        // 构建上传实例
        if (!(new File(path)).exists()) {
            fShareFile = null;
            LogUtil.e(TAG, "CloudUpload::Init FShareFile fail. " + path);
        } else {
            fShareFile = new FShareFile();
            fShareFile.filePath = path;
            fShareFile.fileName = FileUtil.getFileNameWithExtension(path);
            fShareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(path));
            BosFileUtil.BosFileInfo bosFileInfo = BosFileUtil.computeFileDigest(path);
            // If the digest cannot be computed, the key and url fall back to empty strings and the
            // size to 0.
            fShareFile.fileKey = bosFileInfo != null ? bosFileInfo.md5 : "";
            fShareFile.downloadUrl = bosFileInfo != null ? bosFileInfo.bmd5 : "";
            fShareFile.fileSize = bosFileInfo != null ? bosFileInfo.size : 0L;
            fShareFile.uploaderUid = AccountUtil.getInstance().getImid();
            fShareFile.uploadBaiduId = AccountUtil.getInstance().getAccount();
            fShareFile.loadType = FILE_LOAD_TYPE.UPLOAD;
            fShareFile.category = category;
            fileTask.setFileSize(fShareFile.fileSize);
            LogUtil.d(TAG, "CloudUpload::Init upload FShareFile: " + fShareFile.toString());
        }

        return fShareFile;
    }

    FShareFile buildDownloadFile(CloudTransferTask fileTask){
        FShareFile fShareFile = new FShareFile();
        // The name is rebuilt from name and type, so "report" and "pdf" give "report.pdf". It is
        // appended to getFilePath() with no separator added, so "/sdcard/cloud/" yields
        // "/sdcard/cloud/report.pdf".
        fShareFile.fileName = fileTask.getFileName() + "." + fileTask.getFileType();
        fShareFile.filePath = fileTask.getFilePath() + fShareFile.fileName;
        fShareFile.fileType = FileTypeDetector.detectFileType(fileTask.getFileType());
        fShareFile.fileSize = fileTask.getFileSize();
        fShareFile.fileKey = fileTask.getMd5();
        fShareFile.fileId = fileTask.getFid();
        fShareFile.loadType = FILE_LOAD_TYPE.DOWNLOAD;
        LogUtil.d(TAG, "CloudDownload::Init download FShareFile: " + fShareFile.toString());

        return fShareFile;
    }

    private class DownloadTask implements Runnable {
        private final List<CloudTransferTask> tasks;

        DownloadTask(List<CloudTransferTask> tasks) {
            this.tasks = tasks;
        }

        @Override
        public void run() {
            // Each task needs a non-empty fid, md5 and file path. A task missing any of them is
            // logged and skipped without notifying its listener.
            for (final CloudTransferTask fileTask : tasks) {
                if (fileTask == null) {
                    LogUtil.w(TAG, "CloudDownload::download obj is null.");
                    continue;
                }
                if (TextUtils.isEmpty(fileTask.getFid())) {
                    LogUtil.w(TAG, "CloudDownload::download fid is null.");
                    continue;
                }
                if (TextUtils.isEmpty(fileTask.getMd5())) {
                    LogUtil.w(TAG, "CloudDownload::download md5 is null.");
                    continue;
                }
                if (TextUtils.isEmpty(fileTask.getFilePath())) {
                    LogUtil.w(TAG, "CloudDownload::download path is null.");
                    continue;
                }
                LogUtil.i(TAG, "CloudDownload::Start ===> download a file: " + fileTask.getFid());

                FShareFile downloadFile = buildDownloadFile(fileTask);

                if (downloadFile != null) {
                    // set processing status
                    downloadFile.status = FILE_STATUS.PROCESSING;

                    // 关联事务id，添加事务监听，触发操作
                    int myTransId = downloadFile.transactionId;
                    // Reuses a transaction already registered under the file's id; otherwise asks
                    // transactionCreator for a new download transaction. A resulting id of 0 is
                    // treated as no transaction, so no listener is attached.
                    AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(myTransId);
                    if (transaction != null) {
                        myTransId = downloadFile.transactionId;
                    } else {
                        myTransId = transactionCreator.createDownloadTransaction(downloadFile);
                    }
                    downloadFile.transactionId = myTransId;

                    if (myTransId != 0) {
                        transaction = TransactionManager.getInstance().getTransaction(myTransId);
                        if (transaction != null) {
                            transaction.addListener(new TransferCallback(fileTask, downloadFile));
                        }
                    }

                    // The transaction is looked up again by the final id and handed to
                    // transferQueue only if one exists, so the listener is in place before it
                    // starts.
                    transaction = TransactionManager.getInstance().getTransaction(myTransId);
                    if (transaction != null) {
                        transferQueue.execute(transaction);
                    }
                }

            }
        }
    }

    private class UploadTask implements Runnable {

        private final List<CloudTransferTask> tasks;

        UploadTask(List<CloudTransferTask> tasks) {
            this.tasks = tasks;
        }

        @Override
        public void run() {
            for (final CloudTransferTask fileTask : tasks) {
                if (fileTask == null) {
                    LogUtil.w(TAG, "CloudUpload::upload obj is null.");
                    continue;
                }
                LogUtil.i(TAG, "CloudUpload::Start ===> upload a file: " + fileTask.getFilePath());

                FShareFile uploadFile = buildUploadFile(fileTask);

                // A missing file is reported to the task's listener as NOT_EXISTED instead of
                // being silently skipped.
                if (uploadFile == null) {
                    CloudTransferListener listener = fileTask.getTransferListener();
                    if (listener != null) {
                        listener.onStatusChange(TRANSACTION_CODE.NOT_EXISTED, fileTask);
                    }
                } else {
                    // set processing status
                    uploadFile.status = FILE_STATUS.PROCESSING;

                    // 关联事务id，添加事务监听，触发操作
                    int myTransId = uploadFile.transactionId;
                    AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(myTransId);
                    if (transaction != null) {
                        myTransId = uploadFile.transactionId;
                    } else {
                        // New upload transactions are created only for files up to 5 * 1024 * 1024
                        // = 5,242,880 bytes. A 6,000,000-byte file gets id 0 and no
                        // TransferCallback, so its listener hears nothing from this run.
                        if (uploadFile.fileSize > 5 * 1024 * 1024L) {
                            myTransId = 0;
                        } else {
                            myTransId = transactionCreator.createUploadTransaction(uploadFile);
                        }
                    }
                    uploadFile.transactionId = myTransId;

                    if (myTransId != 0) {//myTransId为0时，表示文件大于5M，上传未操作
                        transaction = TransactionManager.getInstance().getTransaction(myTransId);
                        if (transaction != null) {
                            transaction.addListener(new TransferCallback(fileTask, uploadFile));
                        }
                    }

                    transaction = TransactionManager.getInstance().getTransaction(myTransId);
                    if (transaction != null) {
                        transferQueue.execute(transaction);
                    }
                }

            }
        }
    }

    /**
     * Bridges a transaction's events to one task. loadType, captured from the file at
     * construction, only selects the log prefix, and every forward is skipped when the task is
     * null.
     */
    private class TransferCallback implements FShareTransactionListener {

        private final CloudTransferTask fileTask;
        private final FShareFile fShareFile;
        private final FILE_LOAD_TYPE loadType;

        TransferCallback(CloudTransferTask fileTask, FShareFile fshareFile) {
            this.fileTask = fileTask;
            this.fShareFile = fshareFile;
            loadType = fshareFile.loadType;
        }

        @Override
        public void onStart(String fileId) {
            if (loadType == FILE_LOAD_TYPE.UPLOAD) {
                LogUtil.i(TAG, "CloudUpload:::CloudFileCallback--->onStart: " + fileId);
            } else if (loadType == FILE_LOAD_TYPE.DOWNLOAD) {
                LogUtil.i(TAG, "CloudDownload::CloudFileCallback--->onStart: " + fileId);
            }
            if (fileTask != null) {
                // Stores the id reported at start in the task, so the task holds it before the
                // result arrives.
                fileTask.setFid(fileId);
            }

        }

        @Override
        public void onResult(TRANSACTION_CODE transCode, String downloadPath) {
            if (loadType == FILE_LOAD_TYPE.UPLOAD) {
                LogUtil.i(TAG, "CloudUpload::CloudFileCallback--->onResult: " + transCode + " | " + downloadPath);
            } else if (loadType == FILE_LOAD_TYPE.DOWNLOAD) {
                LogUtil.i(TAG, "CloudDownload::CloudFileCallback--->onResult: " + transCode + " | " + downloadPath);
            }
            if (fileTask != null) {
                // A non-empty fileId on the file object overrides the id stored by onStart, and it
                // is set before the listener sees the final status.
                if (!TextUtils.isEmpty(fShareFile.fileId)) {
                    fileTask.setFid(fShareFile.fileId);
                }
                CloudTransferListener listener = fileTask.getTransferListener();
                if (listener != null) {
                    listener.onStatusChange(transCode, fileTask);
                }
            }
        }

        @Override
        public void onProgress(int percent) {
            if (fileTask != null) {
                CloudTransferListener listener = fileTask.getTransferListener();
                if (listener != null) {
                    // The percent is forwarded unchanged together with the task, so one listener
                    // can tell several transfers apart.
                    listener.onProgress(percent, fileTask);
                }
            }
        }
    }
}
