/*
 * Coordinates file transfers tied to chat messages: opening a local file, and starting, resuming,
 * pausing and cancelling uploads and downloads, while keeping the chat message tables, the
 * file-list table and the event bus in step. The start paths reuse a registered transaction id or
 * build a new one through TaskHashFactory, chosen by target type (and by size for uploads). They
 * then attach a TransactionListener, record the in-progress state and pass the transaction from
 * TransactionManager to the pool runner. The listener's onResult maps each TRANSACTION_CODE to a
 * FILE_STATUS, a numeric file-list code and a chat sentStatus, then stores them. Results reach the
 * UI through the single registered FShareCallback, which is null-checked before each use.
 */
package com.baidu.hi.file.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.data.FileDataUtil;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.callback.FShareCallback;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.report.FShareFileReport;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.file.otto.FileGetFileListItemFromDBEvent;
import com.baidu.hi.file.otto.FileProgressEvent;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.file.transaction.AbstractFileTransaction;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;
import com.baidu.hi.file.transaction.TaskHashFactory;
import com.baidu.hi.file.transaction.TransactionManager;
import com.baidu.hi.file.view.FileOpenExcess;
import com.baidu.hi.file.view.FileSendChooser;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.task2.UiTaskRunner;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class FShareLogic {

    /**
     * The factory that builds a transaction and returns its int hash id. That id is then used to
     * look the transaction up in TransactionManager.getInstance(), which is a separate object from
     * this field.
     */
    final TaskHashFactory transactionManager = new TaskHashFactory();

    /**
     * Pool runner that executes each transaction once it is found in TransactionManager.
     */
    final UiTaskRunner transactionSender = ThreadPoolManager.getInstance();


    /**
     * The single UI callback. Setting it replaces the previous one, and while it is null, results,
     * progress and messages reach no UI listener.
     */
    private FShareCallback fileRetrieveCallback;

    private static volatile FShareLogic instance;

    private FShareLogic() {
    }

    /**
     * Double-checked locking. The volatile field makes a fully built instance visible to threads
     * that skip the synchronized block.
     */
    public static FShareLogic getInstance() {
        if (instance == null) {
            synchronized (FShareLogic.class) {
                if (instance == null) {
                    instance = new FShareLogic();
                }
            }
        }
        return instance;
    }


    /**
     * The cast below requires accept to be an ArrayList, since any other List type throws
     * ClassCastException. The chat's imid and type are read from MessageLogic at call time, so the
     * chooser targets the chat that is current at that moment.
     */
    public void startFileChooser(Context context, int multiple, List<String> accept) {
        final Intent intent = new Intent(context, FileSendChooser.class);
        intent.putExtra("isWebApp", true);
        intent.putExtra("multiple", multiple);
        intent.putStringArrayListExtra("accept", (ArrayList<String>) accept);
        intent.putExtra("com.baidu.hi.file.view.FileFolder.chatImid", MessageLogic.getInstance().getChatImid());
        intent.putExtra("com.baidu.hi.file.view.FileFolder.chatType", MessageLogic.getInstance().getChatType());
        context.startActivity(intent);
    }


    /**
     * 打开文件
     *
     * @param context
     * @param file         文件描述对象
     * @param chatInfo 文件所属的聊天对象
     */
    public boolean openFile(Context context, FShareFile file, ChatInformation chatInfo) {
        // Returns false only for a null file or an empty name. A missing file still returns true,
        // after it has been reported as NOT_EXISTED.
        if (file == null) {
            return false;
        }

        LogUtil.I("FShareLogic", "Open file, filePath: " + file.filePath + " fileName: " + file.fileName + " fileType: " + file.fileType);
        if (file.fileName == null || file.fileName.length() == 0) {
            return false;
        }

        if (file.filePath == null || file.filePath.length() == 0) {
            // Fills in the path on the passed object itself. For example, a file named "a.pdf"
            // with no path becomes DOWNLOAD_DIR + "a.pdf".
            String filePath = Constant.DOWNLOAD_DIR + file.fileName;
            file.filePath = filePath;
        }

        File targetFile = new File(file.filePath);
        // A file not on disk is marked NOT_EXISTED with load type DOWNLOAD, so the chat row offers
        // a download. Without chatInfo nothing is reported.
        if (!targetFile.exists()) {
            if (chatInfo != null) {
                file.status = FILE_STATUS.NOT_EXISTED;
                file.loadType = FILE_LOAD_TYPE.DOWNLOAD;
                postResult(chatInfo, file);
            }
            return true;
        }

        String extName = FileUtil.getFileExtension(file.fileName);
        // The extension is lowercased with Locale.US, so for example "DOC" matches "doc" whatever
        // the device locale is.
        if (extName != null && OpenFileUtil.isPreviewable(extName.toLowerCase(Locale.US))) {
            OpenFileUtil.openOfficeFile(context, file.filePath, file.fileName, extName, file,
                    chatInfo);
        } else {
            final Intent intent = new Intent(context, FileOpenExcess.class);
            // The file is handed over through a static setter, so it must be set before the
            // activity starts.
            FileOpenExcess.setFShareFile(file);
            context.startActivity(intent);
        }
        return true;
    }


    /**
     * Runs on the pool. See PauseTask for what changes.
     */
    public void pauseFile(FShareFile file, ChatInformation chatInfo) {
        ThreadPoolManager.getInstance().submitTask(new PauseTask(file, chatInfo));
    }


    /**
     * The context is not used. Cancelling always goes through the async CancelTask.
     */
    public void cancelFile(Context context, FShareFile file, ChatInformation chatInfo) {
        cancelFileAsync(file, chatInfo);
    }

    public void cancelFileAsync(FShareFile file, ChatInformation chatInfo) {
        ThreadPoolManager.getInstance().submitTask(new CancelTask(file, chatInfo));
    }


    public void downloadFile(Context context, FShareFile file, ChatInformation chatInfo) {
        // The file must be non-null, because it is dereferenced here before any check.
        LogUtil.I("FShareLogic", "Download file with chatInformation, file: " + file);
        file.loadType = FILE_LOAD_TYPE.DOWNLOAD;
        startDownload(context, file, chatInfo, false);
    }

    /**
     * A file of a chat's file list that isn't on the phone (the file detail's Download): it is
     * downloaded into the chat's record, as a file sent in the chat is.
     */
    public void shareFile(Context context, FShareFile file, ChatInformation chatInfo) {
        // Uses the same download path with no resume, so a fresh transaction is built.
        downloadFile(context, file, chatInfo);
    }

    /**
     * Anything other than UPLOAD is treated as a download. Both branches use resume mode, so a
     * transaction still registered under file.transactionId is reused.
     */
    public void resumeFile(Context context, FShareFile file, ChatInformation chatInfo) {
        if (file.loadType == FILE_LOAD_TYPE.UPLOAD) {
            startUpload(context, file, chatInfo, true);
        } else {
            startDownload(context, file, chatInfo, true);
        }
    }


    /**
     * Does nothing when context is null. Every dialog is shown on the main thread, while the
     * download itself is queued on the pool.
     */
    private void startDownload(Context context, FShareFile file, ChatInformation chatInfo, boolean isResumeMode) {
        if (context != null) {
            if (BOSNetworkTypeUtil.isNetworkConnected(context)) {
                BOSNetworkTypeUtil.NETWORK_TYPE networkType = BOSNetworkTypeUtil.getNetworkType(context);
                // Starts at once on Wi-Fi, in HolyCardLogic's free status, or for a known size of
                // 1 to 512000 bytes. For example, on mobile data a 300000-byte file starts
                // directly, while a 600000-byte file or one of size 0 first asks for confirmation.
                if (BOSNetworkTypeUtil.NETWORK_TYPE.TYPE_WIFI == networkType
                        || HolyCardLogic.getInstance().isFreeStatus()
                        || (null != file && file.fileSize > 0 && file.fileSize <= 512000)) {
                    postDownloadTask(file, chatInfo, isResumeMode);
                } else {
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogLogic.getInstance().showFourFieldDialog(context,
                                    context.getString(R.string.fshare_title_toast),
                                    context.getString(R.string.fshare_networktoast_content),
                                    context.getString(R.string.fshare_button_cancel),
                                    context.getString(R.string.fshare_button_continue), new DialogLogic.DialogCallback() {
                                        @Override
                                        public boolean rightLogic() {
                                            // Only the right-hand (continue) button starts the
                                            // download. The left button just closes the dialog.
                                            postDownloadTask(file, chatInfo, isResumeMode);
                                            return true;
                                        }

                                        @Override
                                        public boolean leftLogic() {
                                            return true;
                                        }
                                    });
                        }
                    });

                }
            } else {
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no network an info dialog is shown, and both buttons only close it.
                        // Nothing is queued and the file's state is left as it was.
                        DialogLogic.getInstance().showContextDialog(context, context.getString(R.string.fshare_title_network_toast), context.getString(R.string.fshare_no_network_toast), context.getString(R.string.fshare_no_network_button), new DialogLogic.DialogCallback() {

                            @Override
                            public boolean rightLogic() {
                                return true;
                            }

                            @Override
                            public boolean leftLogic() {
                                return true;
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * The task runs on the pool, so this returns before any state changes.
     */
    void postDownloadTask(FShareFile file, ChatInformation chatInfo, boolean isResumeMode) {
        ThreadPoolManager.getInstance().submitTask(new DownloadTask(file, chatInfo, isResumeMode));
    }

    /**
     * Builds or reuses the download transaction and records the in-progress state. It then starts
     * the transaction, or marks the file FAILED if no transaction can be found.
     */
    private class DownloadTask implements Runnable {
        private final FShareFile shareFile;
        private final ChatInformation chatInfo;
        private final boolean resumeExisting;

        DownloadTask(FShareFile shareFile, ChatInformation chatInfo, boolean resumeExisting) {
            this.shareFile = shareFile;
            this.chatInfo = chatInfo;
            this.resumeExisting = resumeExisting;
        }

        @Override
        public void run() {
            if (shareFile == null) {
                return;
            }
            LogUtil.I("FShareLogic", "Download file " + shareFile.fileName);
            int triggerId = 0;
            // An existing transaction is reused only in resume mode and only while
            // TransactionManager still holds it. Otherwise one is built by target type: 1 and 7
            // use multipart download, 2 uses group download and 6 uses topic multipart.
            if (resumeExisting && TransactionManager.getInstance().getTransaction(shareFile.transactionId) != null) {
                triggerId = shareFile.transactionId;
            } else {
                // Target types not listed leave triggerId at 0, so bindTransactionListener skips
                // it.
                switch (shareFile.targetType) {
                    case 1:
                    case 7:
                        triggerId = transactionManager.hashMultipartDownloadTask(shareFile, resumeExisting);
                        break;
                    case 2:
                        triggerId = transactionManager.hashGroupDownloadTask(shareFile, resumeExisting);
                        break;
                    case 6:
                        triggerId = transactionManager.hashTopicMultipartDownloadTask(shareFile, resumeExisting);
                        break;
                }
            }

            lastOperation = "download";
            shareFile.status = FILE_STATUS.PROCESSING;
            shareFile.transactionId = triggerId;

            // The listener is attached before execute below, so it is in place when the
            // transaction starts reporting.
            bindTransactionListener(chatInfo, shareFile);

            if (chatInfo != null) {
                chatInfo.setFileShareFile(shareFile);
                postResult(chatInfo, shareFile);
            }

            // The list row is updated only for a file with a server id. Stored progress is kept
            // when it is above 0.
            if (!TextUtils.isEmpty(shareFile.fileId)) {
                updateDbAndNotifyUi(shareFile.fileId, 1, shareFile.filePath, triggerId, shareFile.progress);
            }

            // Either creates a list row or refreshes the transaction id of the existing one.
            addFileListItemToDb(shareFile);

            AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(triggerId);
            // When no transaction is registered under the id, the file is reported FAILED, but
            // only when there is a chat to report to.
            if (transaction != null) {
                transactionSender.execute(transaction);
            } else {
                LogUtil.E("FShareLogic", "Can not start download_transaction: " + shareFile.toString());
                if (chatInfo != null) {
                    shareFile.status = FILE_STATUS.FAILED;
                    shareFile.transactionId = triggerId;
                    postResult(chatInfo, shareFile);
                }
            }
        }
    }


    /**
     * Not resume mode, and no network check or confirmation, unlike startUpload.
     */
    public void uploadFileWithChat(FShareFile file, ChatInformation chatInfo) {
        LogUtil.I("FShareLogic", "Upload file with chatInformation, file: " + file);
        doUpload(file, chatInfo, false);
    }


    /**
     * Unlike startDownload, only Wi-Fi starts at once: size and free status are not considered
     * here. The message is marked as sending before the upload begins.
     */
    private void startUpload(Context context, FShareFile file, ChatInformation chatInfo, boolean isResumeMode) {
        if (context != null) {
            if (BOSNetworkTypeUtil.isNetworkConnected(context)) {
                BOSNetworkTypeUtil.NETWORK_TYPE networkType = BOSNetworkTypeUtil.getNetworkType(context);
                if (BOSNetworkTypeUtil.NETWORK_TYPE.TYPE_WIFI == networkType) {
                    if (chatInfo != null) {
                        MessageLogic.markSending(chatInfo);
                    }
                    doUpload(file, chatInfo, isResumeMode);
                } else {
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogLogic.getInstance().showFourFieldDialog(context,
                                    context.getString(R.string.fshare_title_toast),
                                    context.getString(R.string.fshare_networktoast_upload),
                                    context.getString(R.string.fshare_button_cancel),
                                    context.getString(R.string.fshare_button_send), new DialogLogic.DialogCallback() {
                                        @Override
                                        public boolean rightLogic() {
                                            MessageLogic.markSending(chatInfo);
                                            doUpload(file, chatInfo, isResumeMode);
                                            return true;
                                        }

                                        @Override
                                        public boolean leftLogic() {
                                            return true;
                                        }
                                    });
                        }
                    });
                }
            } else {
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogLogic.getInstance().showContextDialog(context, context.getString(R.string.fshare_title_network_toast), context.getString(R.string.fshare_no_network_toast), context.getString(R.string.fshare_no_network_button), new DialogLogic.DialogCallback() {

                            @Override
                            public boolean rightLogic() {
                                return true;
                            }

                            @Override
                            public boolean leftLogic() {
                                return true;
                            }
                        });
                    }
                });
            }
        }
    }




    /**
     * Rebuilds the group task hash from the keys, target uid and direction, then runs the
     * transaction if one is registered. If none is, the call does nothing.
     */
    public void startTransaction(String ukey, String dkey, long targetUid, boolean isUpload) {
        final int hash = transactionManager.hashGroupTask(ukey, dkey, targetUid, isUpload);
        final AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(hash);
        if (transaction != null) {
            transactionSender.execute(transaction);
        }
    }


    /**
     * Holds "upload" or "download" for the last start made through doUpload or DownloadTask. It is
     * written from pool threads.
     */
    String lastOperation = "";

    /**
     * Returns the transaction id, or 0 when the file is null or its target type is not handled. In
     * the 0 case the file and the chat are left unchanged.
     */
    int doUpload(FShareFile file, ChatInformation chatInfo, boolean isResumeMode) {
        int triggerId = 0;
        if (file != null) {
            LogUtil.I("FShareLogic", "Upload file " + file.fileName);
            if (isResumeMode && TransactionManager.getInstance().getTransaction(file.transactionId) != null) {
                triggerId = file.transactionId;

            } else if (file.fileSize > 5 * 1024 * 1024) {
                //large file
                switch (file.targetType) {
                    case 1:
                    case 7:
                        triggerId = transactionManager.hashUserMultipartUploadTask(file, isResumeMode);
                        break;
                    case 2:
                        triggerId = transactionManager.hashFShareUploadTask(file, isResumeMode);
                        break;
                    case 6:
                        triggerId = transactionManager.hashTopicMultipartUploadTask(file, isResumeMode);
                        break;
                    default:
                        return triggerId;
                }
            } else {
                switch (file.targetType) {
                    case 1:
                    case 7:
                        triggerId = transactionManager.hashUserOneShotUploadTask(file, isResumeMode);
                        break;
                    case 2:
                        triggerId = transactionManager.hashGroupUploadTask(file, isResumeMode);
                        break;
                    case 6:
                        triggerId = transactionManager.hashTopicUploadTask(file, isResumeMode);
                        break;
                    default:
                        return triggerId;
                }
            }

            lastOperation = "upload";
            file.status = FILE_STATUS.PROCESSING;
            file.transactionId = triggerId;
            file.loadType = FILE_LOAD_TYPE.UPLOAD;

            bindTransactionListener(chatInfo, file);

            // Type 1 and the default (which includes 7) address the message to oppositeUid, while
            // group (2) and topic (6) address it to oppositeOwner.
            if (null != chatInfo) {
                switch (file.targetType) {
                    case 1:
                        chatInfo.to = chatInfo.oppositeUid;
                        break;
                    case 2:
                    case 6:
                        chatInfo.to = chatInfo.oppositeOwner;
                        break;
                    default:
                        chatInfo.to = chatInfo.oppositeUid;
                        break;
                }

                chatInfo.from = AccountUtil.getInstance().getImid();
                chatInfo.time = chatInfo.msgCtime;

                chatInfo.waitAck = 120;

                chatInfo.setFileShareFile(file);

                postResult(chatInfo, file);
            }
            // Writes list code 1 with the new transaction id, but does not write progress, unlike
            // the download path.
            if (!TextUtils.isEmpty(file.fileId)) {
                updateFileStatusInDb(file.fileId, 1, file.filePath, triggerId);
            }

            AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(triggerId);
            // If no transaction is found, the file is reported FAILED. The id is still returned to
            // the caller.
            if (transaction != null) {
                transactionSender.execute(transaction);
            } else {

                LogUtil.E("FShareLogic", "Can not start upload_transaction: " + file.toString());
                if (chatInfo != null) {
                    file.status = FILE_STATUS.FAILED;
                    file.transactionId = triggerId;
                    file.loadType = FILE_LOAD_TYPE.UPLOAD;
                    postResult(chatInfo, file);
                }
            }
        }
        return triggerId;
    }


    /**
     * chatInfo must be non-null. A registered transaction is always reused here, since there is no
     * resume flag. Only the passed listener is attached, so the status mapping and message sending
     * done by TransactionListener are not set up by this path.
     */
    public void uploadFile(ChatInformation chatInfo, FShareTransactionListener listener) {
        FShareFile file = chatInfo.getFileShareFile();
        if (file == null) {
            LogUtil.e("FShareLogic", "upload file obj is null.");
            return;
        }

        LogUtil.I("FShareLogic", "uploadFile: "+file.fileName);
        int triggerId;
        if (TransactionManager.getInstance().getTransaction(file.transactionId) != null) {
            triggerId = file.transactionId;
        } else if (file.fileSize > 5 * 1024 * 1024) {
            //large file
            switch (file.targetType) {
                case 1:
                case 7:
                    triggerId = transactionManager.hashUserMultipartUploadTask(file, false);
                    break;
                case 2:
                    triggerId = transactionManager.hashFShareUploadTask(file, false);
                    break;
                case 6:
                    triggerId = transactionManager.hashTopicMultipartUploadTask(file, false);
                    break;
                // An unhandled target type returns without touching the file and without calling
                // the listener.
                default:
                    return;
            }
        } else {
            switch (file.targetType) {
                case 1:
                case 7:
                    triggerId = transactionManager.hashUserOneShotUploadTask(file, false);
                    break;
                case 2:
                    triggerId = transactionManager.hashGroupUploadTask(file, false);
                    break;
                case 6:
                    triggerId = transactionManager.hashTopicUploadTask(file, false);
                    break;
                default:
                    return;
            }
        }
        file.status = FILE_STATUS.PROCESSING;
        file.transactionId = triggerId;
        file.loadType = FILE_LOAD_TYPE.UPLOAD;
        chatInfo.setFileShareFile(file);
        bindTransactionCallback(file, listener);
        // The chat row is written here on the calling thread, whereas postResult would do it on
        // the pool.
        updateChatMessage(chatInfo, file);
        if (getFileRetrieveCallback() != null) {
            getFileRetrieveCallback().onResult(chatInfo, file);
        }

        if (!TextUtils.isEmpty(file.fileId)) {
            updateFileStatusInDb(file.fileId, 1, file.filePath, triggerId);
        }
        AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(triggerId);
        if (transaction != null) {
            transactionSender.execute(transaction);
        } else {
            LogUtil.e("FShareLogic", "Can not start upload_transaction: " + file.toString());
            file.status = FILE_STATUS.FAILED;
            file.transactionId = triggerId;
            file.loadType = FILE_LOAD_TYPE.UPLOAD;
            chatInfo.setFileShareFile(file);
            updateChatMessage(chatInfo, file);
            if (getFileRetrieveCallback() != null) {
                getFileRetrieveCallback().onResult(chatInfo, file);
            }
            // The passed listener hears EXCEPTION_ERROR only in this case, when the transaction
            // cannot be found after building.
            listener.onResult(TRANSACTION_CODE.EXCEPTION_ERROR, "");
        }
    }


    /**
     * Group (2) and topic (6) messages go to oppositeOwner with the stranger flag false. Type 7
     * goes through sendFileMessageToUid. Every other type goes to oppositeUid, with the stranger
     * flag taken from ContactManager.
     */
    void sendChatMessage(ChatInformation chatInfo) {
        if (chatInfo == null) {
            return;
        }
        switch (chatInfo.msgType) {
            case 2:
            case 6:
                MessageLogic.getInstance().sendFileMessage(AccountUtil.getInstance().getImid(), chatInfo,
                        chatInfo.getOppositeOwner(), chatInfo.msgType, false, null);
                break;
            case 7:
                MessageLogic.getInstance().sendFileMessageToUid(AccountUtil.getInstance().getImid(), chatInfo, chatInfo.getOppositeUid());
                break;
            default:
                MessageLogic.getInstance().sendFileMessage(AccountUtil.getInstance().getImid(), chatInfo,
                        chatInfo.getOppositeUid(), chatInfo.msgType,
                        ContactManager.getInstance().isStranger(chatInfo.msgType, chatInfo.getOppositeUid()), null);
                break;
        }
    }

    public void setFileRetrieveCallback(FShareCallback fileRetrieveCallback) {
        this.fileRetrieveCallback = fileRetrieveCallback;
    }

    public FShareCallback getFileRetrieveCallback() {
        return fileRetrieveCallback;
    }

    /**
     * One is attached per started transaction. status holds the file-list code from the last
     * mapping and starts at 1. chatKey is captured once, so with no chat the key is null and
     * progress reaches only the file-list bus event.
     */
    private class TransactionListener implements FShareTransactionListener {

        private final FShareFile fShareFile;
        private final ChatInformation chatInformation;
        private int status = 1;
        private String chatKey;

        TransactionListener(ChatInformation chatInformation, FShareFile fShareFile) {
            this.fShareFile = fShareFile;
            this.chatInformation = chatInformation;
            if (chatInformation != null) {
                chatKey = chatInformation.getKeyString();
            }
        }

        @Override
        public void onStart(String triggerId) {
            if (null != chatInformation) {
                FShareFile file = chatInformation.getFileShareFile();
                if (null != file) {
                    chatInformation.setMsgBody(file.toBosXml());
                    updateChatMessage(chatInformation, file);
                }
            }
            updateFileStatus(triggerId, 1, "");
        }

        @Override
        public void onResult(TRANSACTION_CODE code, String msg) {
            if (fShareFile == null) {
                return;
            }

            // PAUSED and CANCELLED start a fresh report, and every other code finishes the current
            // one. For those codes fShareFile.report must already be set.
            if (code == TRANSACTION_CODE.PAUSED
                    || code == TRANSACTION_CODE.CANCELLED) {
                fShareFile.report = new FShareFileReport();
            } else {
                fShareFile.report.finish();
            }

            switch (code) {
                // SUCCESS falls through into the FAST_UPLOAD branch. For example, a downloaded
                // .jpg is saved to the album and its sentStatus set to 1, then the file becomes
                // FINISHED with list code 3. FAST_UPLOAD and ALREADY_EXIST skip the album step.
                case SUCCESS://fall down
                    FILE_TYPE fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(fShareFile.filePath));
                    if (fileType == FILE_TYPE.IMAGE || fileType == FILE_TYPE.VIDEO) {
                        ImageUtils.saveImageToAlbum(fShareFile.filePath);
                    }
                    if (chatInformation != null && fShareFile.loadType == FILE_LOAD_TYPE.DOWNLOAD) {
                        chatInformation.sentStatus = 1;
                    }
                case FAST_UPLOAD:
                case ALREADY_EXIST://fall down
                    if (fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD && chatInformation != null) {
                        chatInformation.sentStatus = 4;
                    }

                    fShareFile.status = FILE_STATUS.FINISHED;
                    status = 3;
                    break;
                case PAUSED:
                    fShareFile.status = FILE_STATUS.PENDING;
                    status = 2;
                    break;
                // A cancelled upload marks the message failed (6). A cancelled download deletes
                // its partial file and becomes UNKNOWN if that delete did not succeed.
                case CANCELLED:
                    fShareFile.status = FILE_STATUS.CANCELLED;
                    if (fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD && chatInformation != null) {
                        chatInformation.sentStatus = 6;
                    } else {
                        if (deleteLocalFile(fShareFile)) {
                            fShareFile.status = FILE_STATUS.CANCELLED;
                        } else {
                            fShareFile.status = FILE_STATUS.UNKNOWN;
                        }
                    }
                    status = 4;
                    break;
                case NETWORK_ERROR:
                    fShareFile.status = FILE_STATUS.FAILED;
                    if (fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD && chatInformation != null) {
                        chatInformation.sentStatus = 6;
                    }
                    status = 5;
                    break;
                case LOCAL_GET_FILE_ERROR:
                    // The local file is deleted for either direction. The status becomes FAILED
                    // when the delete succeeds and UNKNOWN otherwise, for example when the file is
                    // already gone.
                    if (deleteLocalFile(fShareFile)) {
                        fShareFile.status = FILE_STATUS.FAILED;
                    } else {
                        fShareFile.status = FILE_STATUS.UNKNOWN;
                    }
                    if (fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD && chatInformation != null) {
                        chatInformation.sentStatus = 6;
                    }
                    status = 5;
                    break;
                case RENAMED:
                    // An empty new path returns before any store or post. Otherwise status keeps
                    // its previous value, which is 1 until another code has been handled.
                    if (msg == null || msg.length() == 0) {
                        return;
                    }
                    fShareFile.filePath = msg;
                    break;
                case NOT_EXISTED:
                    if (getFileRetrieveCallback() != null) {
                        getFileRetrieveCallback().onMessage(6,
                                R.string.fshare_result_download_not_existed);
                    }
                    fShareFile.status = FILE_STATUS.NOT_EXISTED;
                    status = 6;
                    // The list row is removed from the database as well as being marked
                    // NOT_EXISTED.
                    FilePresenter.getInstance().deleteFileFromDb(fShareFile.fileId);
                    break;
                case NO_SPACE:
                    if (getFileRetrieveCallback() != null) {
                        getFileRetrieveCallback().onMessage(8,
                                R.string.fshare_result_upload_quota_error);
                    }
                    fShareFile.status = FILE_STATUS.FAILED;
                    if (fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD && chatInformation != null) {
                        chatInformation.sentStatus = 6;
                    }
                    status = 8;
                    break;
                case SHARE_EXPIRATION:
                    if (getFileRetrieveCallback() != null) {
                        getFileRetrieveCallback().onMessage(8,
                                R.string.fshare_result_share_expire);
                    }
                    fShareFile.status = FILE_STATUS.NOT_EXISTED;
                    if (fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD && chatInformation != null) {
                        chatInformation.sentStatus = 6;
                    }
                    status = 9;
                    FilePresenter.getInstance().deleteFileFromDb(fShareFile.fileId);
                    break;
                case BDUSS_ERROR:
                    fShareFile.status = FILE_STATUS.FAILED;
                    // Requests new credentials via fetchBduss, then fails the file like any other
                    // error.
                    fetchBduss();
                    if (fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD && chatInformation != null) {
                        chatInformation.sentStatus = 6;
                    }
                    status = 5;
                    break;
                default:
                    fShareFile.status = FILE_STATUS.FAILED;
                    if (fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD && chatInformation != null) {
                        chatInformation.sentStatus = 6;
                    }
                    status = 5;
                    break;
            }

            LogUtil.E("FShareLogic", "Update file transaction_code: " + code +
                    " fileStatus: " + fShareFile.status);

            // The path is stored only for RENAMED and SUCCESS. For example, FAST_UPLOAD writes
            // list code 3 with an empty path, which leaves the stored path as it was.
            if (code != TRANSACTION_CODE.RENAMED && code != TRANSACTION_CODE.SUCCESS) {
                updateFileStatus(fShareFile.fileId, status, "");
            } else {
                updateFileStatus(fShareFile.fileId, status, fShareFile.filePath);
            }


            if (chatInformation != null) {
                // Downloads always post the result. SUCCESS also sends UI event 131093, carrying a
                // bare ChatInformation with only the message id and the new body. Codes other than
                // SUCCESS, FAST_UPLOAD and ALREADY_EXIST return before the media scan.
                if (fShareFile.loadType == FILE_LOAD_TYPE.DOWNLOAD) {//db update process

                    postResult(chatInformation, fShareFile);

                    switch (code) {
                        case SUCCESS:
                            ChatInformation chatInformationForUIUpdating = new ChatInformation();
                            chatInformationForUIUpdating.setMsgId(chatInformation.getMsgId());
                            chatInformationForUIUpdating.setMsgBody(fShareFile.toBosXml());
                            UIEvent.getInstance().sendWithObject(131093,
                                    chatInformationForUIUpdating);
                            break;
                        case FAST_UPLOAD:
                        case ALREADY_EXIST:
                            break;
                        default:
                            return;
                    }

                    // Asks the media scanner to index the finished file so that other apps can
                    // find it.
                    MediaScannerConnection.scanFile(HiApplication.context, new String[]{fShareFile.filePath}, null, null);

                } else if (fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    // Only completed uploads send the chat message. A pause just posts the state,
                    // while every other code also marks the message as failed to send.
                    switch (code) {
                        case SUCCESS:
                        case FAST_UPLOAD:
                        case ALREADY_EXIST:
                            postResultAndSendMessage(chatInformation, fShareFile);
                            break;
                        case PAUSED:
                            postResult(chatInformation, fShareFile);
                            break;
                        default:
                            postResult(chatInformation, fShareFile);
                            MessageLogic.markSendFailed(chatInformation);
                            break;
                    }

                } else {
                    postResult(chatInformation, fShareFile);
                }
            }
        }

        @Override
        public void onProgress(int progress) {
            notifyProgress(fShareFile, chatKey, progress);
        }

    }



    /**
     * Does nothing for a null file, an id of 0 or an id that is not registered. It must run after
     * file.transactionId is set.
     */
    void bindTransactionListener(ChatInformation chatInformation, FShareFile shareFile) {
        if (shareFile == null || shareFile.transactionId == 0) {
            return;
        }
        final AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(shareFile.transactionId);
        if (transaction != null) {
            transaction.addListener(new TransactionListener(chatInformation, shareFile));
        }
    }

    private void bindTransactionCallback(FShareFile shareFile, FShareTransactionListener listener) {
        if (shareFile == null || shareFile.transactionId == 0) {
            return;
        }
        final AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(shareFile.transactionId);
        if (transaction != null) {
            transaction.addListener(listener);
        }
    }


    /**
     * All four checks must pass. For example, a FINISHED file of size 1000 with 999 bytes on disk
     * returns false.
     */
    public boolean isFileComplete(FShareFile file) {
        return file != null && file.status == FILE_STATUS.FINISHED
                && !TextUtils.isEmpty(file.filePath)
                && new File(file.filePath).exists()
                && new File(file.filePath).length() == file.fileSize;
    }

    /**
     * file must be non-null. Progress from an upload whose transaction is flagged paused or
     * cancelled is dropped before it reaches the callback. The file-list event is still posted
     * whenever there is a server id.
     */
    public void notifyProgress(FShareFile file, String key, int progress) {
        if (getFileRetrieveCallback() != null && key != null) {
            if (file.loadType == FILE_LOAD_TYPE.UPLOAD) {
                AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(file.transactionId);
                if (transaction != null && (transaction.isPaused() || transaction.isCancelled())) {
                    return;
                }
            }
            LogUtil.I("FShareLogic", "MsgSender::Update file percent: " + progress);
            getFileRetrieveCallback().onProgress(key, progress);
        }
        //notify file list item progress update
        if (!TextUtils.isEmpty(file.fileId)) {
            FileProgressEvent event = new FileProgressEvent(file.fileId, progress);
            HiApplication.getInstance().postBusEvent(event);
        }
    }


    /**
     * Applies the same code mapping as TransactionListener.onResult to a result delivered by the
     * caller. It does not update the report, save to the album, post to the chat or send a
     * message. It only updates the objects and the list row.
     */
    public void processSendFileResult(final ChatInformation chatInfo, TRANSACTION_CODE code, final String msg) {
        if (chatInfo == null) {
            LogUtil.E("FShareLogic", "processSendFileResult sender obj is null. ");
            return;
        }
        FShareFile file = chatInfo.getFileShareFile();
        if (file == null) {
            LogUtil.E("FShareLogic", "processSendFileResult file obj is null. ");
            return;
        }
        LogUtil.d("FShareLogic", "processSendFileResult chatSender: " + chatInfo.toString());
        // CANCELLED leaves this default of 4, and RENAMED sets 1, so the list shows that the
        // transfer is in progress under its new path.
        int status = 4;
        switch (code) {
            case SUCCESS://fall down
                if (file.loadType == FILE_LOAD_TYPE.DOWNLOAD) {
                    chatInfo.sentStatus = 1;
                }
            case FAST_UPLOAD:
            case ALREADY_EXIST://fall down
                if (file.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    chatInfo.sentStatus = 4;
                }
                file.status = FILE_STATUS.FINISHED;
                status = 3;
                break;
            case PAUSED:
                file.status = FILE_STATUS.PENDING;
                status = 2;
                break;
            case CANCELLED:
                file.status = FILE_STATUS.CANCELLED;
                if (file.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    chatInfo.sentStatus = 6;
                } else {
                    if (deleteLocalFile(file)) {
                        file.status = FILE_STATUS.CANCELLED;
                    } else {
                        file.status = FILE_STATUS.UNKNOWN;
                    }
                }
                break;
            case NETWORK_ERROR:
                file.status = FILE_STATUS.FAILED;
                if (file.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                status = 5;
                break;
            case LOCAL_GET_FILE_ERROR:
                if (deleteLocalFile(file)) {
                    file.status = FILE_STATUS.FAILED;
                } else {
                    file.status = FILE_STATUS.UNKNOWN;
                }
                if (file.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                status = 5;
                break;
            case RENAMED:
                if (msg == null || msg.length() == 0) {
                    LogUtil.E("FShareLogic", "processSendFileResult RENAMED but msg is null. ");
                    return;
                }
                file.filePath = msg;
                status = 1;
                break;
            case NOT_EXISTED:
                // The not-existed message is shown only for downloads, but the row is deleted for
                // both directions.
                if (file.loadType == FILE_LOAD_TYPE.DOWNLOAD) {
                    if (getFileRetrieveCallback() != null) {
                        getFileRetrieveCallback().onMessage(6,
                                R.string.fshare_result_download_not_existed);
                    }
                }
                file.status = FILE_STATUS.NOT_EXISTED;
                status = 6;
                FilePresenter.getInstance().deleteFileFromDb(file.fileId);
                break;
            case NO_SPACE:
                if (getFileRetrieveCallback() != null) {
                    getFileRetrieveCallback().onMessage(8,
                            R.string.fshare_result_upload_quota_error);
                }
                file.status = FILE_STATUS.FAILED;
                if (file.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                status = 8;
                break;
            case SHARE_EXPIRATION:
                if (getFileRetrieveCallback() != null) {
                    getFileRetrieveCallback().onMessage(8,
                            R.string.fshare_result_share_expire);
                }
                file.status = FILE_STATUS.NOT_EXISTED;
                if (file.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                status = 9;
                FilePresenter.getInstance().deleteFileFromDb(file.fileId);
                break;
            case BDUSS_ERROR:
                file.status = FILE_STATUS.FAILED;
                fetchBduss();
                if (file.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                status = 5;
                break;
            default:
                file.status = FILE_STATUS.FAILED;
                if (file.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    chatInfo.sentStatus = 6;
                }
                status = 5;
                break;
        }
        LogUtil.I("FShareLogic", "Update file result: " + chatInfo.sentStatus + " fileStatus: " + file.status);

        if (code != TRANSACTION_CODE.RENAMED && code != TRANSACTION_CODE.SUCCESS) {
            updateFileStatus(file.fileId, status, "");
        } else {
            updateFileStatus(file.fileId, status, file.filePath);
        }
    }


    /**
     * The chat-row write and the callback both run on a pool thread, so the callback is not on the
     * main thread.
     */
    void postResult(final ChatInformation info, final FShareFile file) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                updateChatMessage(info, file);
                if (getFileRetrieveCallback() != null) {
                    getFileRetrieveCallback().onResult(info, file);
                }
            }
        });
    }


    /**
     * The chat row is written before the message is sent, so the sent message reflects the stored
     * final state.
     */
    void postResultAndSendMessage(final ChatInformation info, final FShareFile file) {

        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                updateChatMessage(info, file);
                if (getFileRetrieveCallback() != null) {
                    getFileRetrieveCallback().onResult(info, file);
                }
                if (null != info) {
                    sendChatMessage(info);
                }
            }
        });

    }


    /**
     * Passes transaction id 0, which overwrites any stored transaction_id with 0.
     */
    public void updateFileStatus(String fid, int status, String path) {
        updateFileStatusInDb(fid, status, path, 0);
    }

    /**
     * An empty path is not written, so the stored path is kept. The bus event always carries
     * progress -1.
     */
    private void updateFileStatusInDb(String fid, int status, String path, int transactionId) {

        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("transaction_id", transactionId);
        if (!TextUtils.isEmpty(path)) {
            values.put("path", path);
        }

        FileListDao.getInstance().updateFieldWithValue(values, "fid", fid);
        // ui update
        FileStatusUpdateEvent event = new FileStatusUpdateEvent(fid, status, -1, transactionId, path);
        HiApplication.getInstance().postBusEvent(event);
    }


    /**
     * Progress is written only when it is above 0. At 0 or below, only the status and transaction
     * id change, and the stored progress is kept.
     */
    void updateFileProgressInDb(String fid, int status, int transactionId, int progress){
        if(progress>0){
            FileListDao.getInstance().updateProgressStatusTransaction(fid, status, transactionId, progress);
        }else {
            FileListDao.getInstance().updateStatusAndTransactionId(fid,status,transactionId);
        }
    }


    void updateDbAndNotifyUi(String fid, int status, String path, int transactionId, int progress){
        // The database writes sit inside the log arguments. Java evaluates them before LogUtil.E
        // is called, so they always run and must be kept if this logging is removed.
        LogUtil.E("FShareLogic", "--updateDBAndNotifyUIForFileListItem--updateFileStatus"
                + (progress > 0 ? FileListDao.getInstance().updateProgressStatusTransaction(fid, status, transactionId, progress)
                : FileListDao.getInstance().updateStatusAndTransactionId(fid, status, transactionId)));


        if (!TextUtils.isEmpty(path)) {
            LogUtil.E("FShareLogic", "--updateDBAndNotifyUIForFileListItem--updateFilePath"
                    + FileListDao.getInstance().updatePath(fid, path));
        }

        // ui update
        FileStatusUpdateEvent event = new FileStatusUpdateEvent(fid, status, -1, transactionId, path);
        HiApplication.getInstance().postBusEvent(event);
    }


    /**
     * A message id of -1 means there is no stored row, and nothing is written. The table is chosen
     * by message type: 2 for group, 6 for topic, anything else for one-to-one. A row that is not
     * found is skipped quietly.
     */
    public void updateChatMessageFromFile(ChatInformation chatInfo, BoothCard file) {
        if (chatInfo == null || chatInfo.getMsgId() == -1 || file == null) {
            return;
        }

        MessageChat chat;
        boolean result = false;
        switch (chatInfo.getMsgType()) {
            case 2:
                chat = GroupMessageDBUtil.getInstance().get(chatInfo.getMsgId());
                if (chat != null) {
                    chat.setAttachment(file);
                    chat.setMsgBody(file.toXml());
                    chat.setSentStatus(chatInfo.sentStatus);
                    result = GroupMessageDBUtil.getInstance().updateByColumn("_id",
                            chat, chatInfo.getMsgId());
                    LogUtil.I("FShareLogic", "Update chatInformation with file, " +
                            "msgDBId:" + chatInfo.getMsgId() + ", result: " + result);
                }
                break;

            case 6:
                chat = TopicMessageDBUtil.getInstance().get(chatInfo.getMsgId());
                if (chat != null) {
                    chat.setAttachment(file);
                    chat.setMsgBody(file.toXml());
                    chat.setSentStatus(chatInfo.sentStatus);
                    result = TopicMessageDBUtil.getInstance().updateByColumn("_id",
                            chat, chatInfo.getMsgId());
                    LogUtil.I("FShareLogic", "Update chatInformation with file, " +
                            "msgDBId:" + chatInfo.getMsgId() + ", result: " + result);
                }
                break;

            default:
                chat = MessageDBUtil.getInstance().get(chatInfo.getMsgId());
                if (chat != null) {
                    chat.setAttachment(file);
                    chat.setMsgBody(file.toXml());
                    chat.setSentStatus(chatInfo.sentStatus);
                    result = MessageDBUtil.getInstance().updateByColumn("_id",
                            chat, chatInfo.getMsgId());
                    LogUtil.I("FShareLogic", "Update chatInformation with file, " +
                            "msgDBId:" + chatInfo.getMsgId() + ", result: " + result);
                }
                break;
        }
    }

    /**
     * Same table choice as updateChatMessageFromFile. It stores the share file, its XML body and
     * the chat's current sentStatus.
     */
    public void updateChatMessage(ChatInformation chatInfo, FShareFile file) {
        if (chatInfo == null || chatInfo.getMsgId() == -1 || file == null) {
            return;
        }

        MessageChat chat;
        boolean result = false;
        switch (chatInfo.getMsgType()) {
            case 2:
                chat = GroupMessageDBUtil.getInstance().get(chatInfo.getMsgId());
                if (chat != null) {
                    chat.setShareFile(file);
                    chat.setMsgBody(file.toBosXml());
                    chat.setSentStatus(chatInfo.sentStatus);
                    result = GroupMessageDBUtil.getInstance().updateByColumn("_id",
                            chat, chatInfo.getMsgId());
                    LogUtil.I("FShareLogic", "Update chatInformation with file, " +
                            "msgDBId:" + chatInfo.getMsgId() + ", result: " + result);
                }
                break;

            case 6:
                chat = TopicMessageDBUtil.getInstance().get(chatInfo.getMsgId());
                if (chat != null) {
                    chat.setShareFile(file);
                    chat.setMsgBody(file.toBosXml());
                    chat.setSentStatus(chatInfo.sentStatus);
                    result = TopicMessageDBUtil.getInstance().updateByColumn("_id",
                            chat, chatInfo.getMsgId());
                    LogUtil.I("FShareLogic", "Update chatInformation with file, " +
                            "msgDBId:" + chatInfo.getMsgId() + ", result: " + result);
                }
                break;

            default:
                chat = MessageDBUtil.getInstance().get(chatInfo.getMsgId());
                if (chat != null) {
                    chat.setShareFile(file);
                    chat.setMsgBody(file.toBosXml());
                    chat.setSentStatus(chatInfo.sentStatus);
                    result = MessageDBUtil.getInstance().updateByColumn("_id",
                            chat, chatInfo.getMsgId());
                    LogUtil.I("FShareLogic", "Update chatInformation with file, " +
                            "msgDBId:" + chatInfo.getMsgId() + ", result: " + result);
                }
                break;
        }
    }

    /**
     * Returns true only when the file existed and was deleted. A null path or a missing file
     * returns false, and callers then set UNKNOWN.
     */
    boolean deleteLocalFile(FShareFile file) {
        if (file != null && file.filePath != null) {
            File targetFile = new File(file.filePath);
            if (targetFile.exists()) {
                return targetFile.delete();
            } else {
                LogUtil.i("FShareLogic", "deleteFile::文件不存在");
            }
        }
        return false;
    }


    /**
     * Does nothing for a null file, an id of 0 or an id that is not registered. The cancelled flag
     * set here also makes notifyProgress drop any later upload progress.
     */
    public void cancelTransaction(FShareFile shareFile) {

        LogUtil.i("FShareLogic", "cancelFShareTransaction::file->" + shareFile);

        if (shareFile == null || shareFile.transactionId == 0) {
            return;
        }

        final AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(shareFile.transactionId);
        if (null != transaction) {
            transaction.setCancelled(true);
            transaction.cancelTransaction();
        }
    }

    /**
     * Runs on the calling thread. loadType must be non-null, because switching on a null enum
     * throws NullPointerException.
     */
    public void cancelProcessingFile(FShareFile shareFile) {

        LogUtil.i("FShareLogic", "cancelProcessingFShare::file->" + shareFile);

        if (shareFile == null) {
            return;
        }

        cancelTransaction(shareFile);

        FILE_LOAD_TYPE fileLoadType = shareFile.loadType;

        switch (fileLoadType) {
            // An upload's local file is its source, so it is kept. Downloads and UNKNOWN transfers
            // have their local copy deleted.
            case UPLOAD:
                break;
            case DOWNLOAD:
                LogUtil.i("FShareLogic", "cancelProcessingFShare::删除下载文件");
                boolean isDownloadDeleted = deleteLocalFile(shareFile);
                LogUtil.i("FShareLogic", "cancelProcessingFShare::文件是否删除成功？isDownloadDeleted->" + isDownloadDeleted);
                break;
            case UNKNOWN:
                LogUtil.i("FShareLogic", "cancelProcessingFShare::删除下载文件");
                boolean isUnknownDeleted = deleteLocalFile(shareFile);
                LogUtil.i("FShareLogic", "cancelProcessingFShare::文件是否删除成功？isUnknownDeleted->" + isUnknownDeleted);
            default:
                break;
        }
    }

    /**
     * Returns true when there is nothing to check: a null file, a status other than PROCESSING, an
     * id of 0 or no server id. Otherwise it returns whether the transaction is still registered.
     */
    public boolean verifyProcessingFile(final FShareFile file, final ChatInformation chatInfo) {
        if (file == null || file.status != FILE_STATUS.PROCESSING || file.transactionId == 0 || file.fileId == null) {
            return true;
        }
        LogUtil.I("FShareLogic", "Verify file Processing, transactionId: " + file.transactionId);
        boolean notExist = TransactionManager.getInstance().getTransaction(file.transactionId) == null;

        // With no chat, false is returned and nothing is changed. With a chat, the list row is
        // checked on the pool and the file is set to FAILED unless the row already shows 3
        // (finished).
        if (notExist && chatInfo != null) {
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    FileTransferRecord item = FileListDao.getInstance().findByFid(file.fileId);
                    if (item != null
                            && item.getStatus() != 3) {
                        file.status = FILE_STATUS.FAILED;
                        postResult(chatInfo, file);
                        updateFileStatus(file.fileId, file.status.getCode(), file.filePath);
                        LogUtil.e("FShareLogic", "MsgSender::Changed to Fail.");
                    }
                }
            });
        }
        return !notExist;
    }


    /**
     * Same check for a stored record. A row with code 1 whose transaction is gone is set to 5
     * (failed) on the calling thread, and the method returns false.
     */
    public boolean verifyProcessingRecord(FileTransferRecord record) {
        if (record == null || record.getStatus() != 1 || record.getTransactionId() == 0) {
            return true;
        }

        LogUtil.I("FShareLogic", "Verify file Processing, transactionId: " + record.getTransactionId());
        boolean notExist = TransactionManager.getInstance().getTransaction(record.getTransactionId()) == null;
        if (notExist) {
            record.setStatus(5);
            updateFileStatus(record.getFid(), record.getStatus(), record.getPath());
        }

        return !notExist;
    }



    /**
     * Together with bdussRetryCount, this gates fetchBduss. Both are cleared only by
     * resetBdussRetry.
     */
    private final AtomicBoolean bdussFetching = new AtomicBoolean(false);

    private int bdussRetryCount = 0;

    public void resetBdussRetry() {
        bdussRetryCount = 0;
        bdussFetching.set(false);
    }


    /**
     * A call goes ahead only when no fetch is flagged and fewer than five have been counted. Each
     * call that goes ahead sets the flag and adds one to the count.
     */
    void fetchBduss() {
        LogUtil.E("FShareLogic", "BDUSS: Try to get bduss");
        if (!bdussFetching.get() && bdussRetryCount < 5) {
            LogUtil.I("FShareLogic", "BDUSS: Start to get bduss");
            bdussFetching.set(true);
            bdussRetryCount++;
            LogUtil.w("FShareLogic", "loginPassportLogic has been removed");
        }
    }


    /**
     * Flags each registered transaction as cancelled before stopping it. Null entries are skipped.
     */
    public void cancelAllTransactions() {
        for (AbstractFileTransaction transaction : TransactionManager.getInstance().getTransactions()) {
            if (transaction != null) {
                transaction.setCancelled(true);
                transaction.cancelTransaction();
            }
        }
    }

    public void updateFileRecord(final FileTransferRecord record, final int transactionId, long msgId) {
        FilePresenter.getInstance().deleteTransferingFileFromDb(record, transactionId, msgId);
    }


    /**
     * The read runs on the pool. The result comes back as a bus event tagged with the same id.
     */
    public void loadFileListItemFromDb(final String transactionId) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                FileTransferRecord record = FileDataUtil.getFileListItemFromDb(transactionId);
                FileGetFileListItemFromDBEvent event = new FileGetFileListItemFromDBEvent(transactionId, record);
                HiApplication.getInstance().postBusEvent(event);
            }
        });
    }

    /**
     * Runs on the pool, so the row changes after this method has returned.
     */
    public void updateFilePath(final String fid, final String filePath) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                if (FileListDao.getInstance() != null) {
                    FileListDao.getInstance().updateMsgId(fid, filePath);
                }
            }
        });
    }

    void addFileListItemToDb(FShareFile file) {
        // A file whose server id already has a row only gets its transaction id refreshed. Every
        // other case builds a new in-progress record.
        if (!TextUtils.isEmpty(file.fileId) && FileListDao.getInstance().findByFid(file.fileId) != null) {
            LogUtil.E("FShareLogic", "---addFileListItemToDB--DB Already");
            FileListDao.getInstance().updateTransactionId(file.fileId, file.transactionId);
        } else {
            LogUtil.E("FShareLogic", "---addFileListItemToDB--addDB");
            FileTransferRecord item = new FileTransferRecord();
            // targetId fills both the group id and the recipient.
            item.setGid(file.targetId);
            item.setFromImid(file.uploaderUid);
            item.setToImid(file.targetId);
            item.setFid(file.fileId);
            item.setStatus(1);
            item.setOpType(2);
            item.setPath(file.filePath);
            item.setName(file.fileName);
            item.setMsgId(file.msgId);
            item.setTargetType(file.targetType);
            // The record time comes from the server clock, while the bus event below uses the
            // device clock.
            item.setTime(ServerTimeLogic.getInstance().getServerTime());
            item.setSize(file.fileSize);
            item.setUploadUserName(file.uploadBaiduId);
            if (file.transactionId != 0) {
                item.setTransactionId(file.transactionId);
            } else {
                // With no transaction id yet, this singleton's hashCode is stored instead.
                item.setTransactionId(hashCode());
            }
            FileListDao.getInstance().removeFile(item);
            HiApplication.getInstance().postBusEvent(new FileAddTransferingEvent(file.fileId, file.uploadBaiduId, file.fileSize, 1, System.currentTimeMillis(), 2, item));
        }
    }


    /**
     * Flags the transaction paused and stops it, then stores PENDING for any file that is not
     * finished.
     */
    private class PauseTask implements Runnable {

        private final FShareFile fShareFile;
        private final ChatInformation chatInformation;

        PauseTask(FShareFile fShareFile, ChatInformation chatInformation) {
            this.fShareFile = fShareFile;
            this.chatInformation = chatInformation;
        }

        @Override
        public void run() {
            LogUtil.I("FShareLogic", "Pause file, transactionId: "
                    + (fShareFile != null ? fShareFile.transactionId : ""));
            boolean isTaskDoing = false;
            if (fShareFile != null && fShareFile.transactionId != 0) {
                final AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(fShareFile.transactionId);
                if (transaction != null) {
                    // Captured before the stop, so it says whether the transaction was running
                    // when the pause arrived.
                    isTaskDoing = transaction.isRunning();
                    transaction.setPaused(true);
                    transaction.cancelTransaction();
                }
            }

            // A finished file counts as doing, so it is neither set to PENDING nor re-reported.
            if (fShareFile != null && fShareFile.status == FILE_STATUS.FINISHED) {
                isTaskDoing = true;
            }

            if (fShareFile != null && fShareFile.status != FILE_STATUS.FINISHED) {
                fShareFile.status = FILE_STATUS.PENDING;
                // Progress is stored only when above 0, so a pause at 0% does not write progress.
                if (0 < fShareFile.progress) {
                    updateFileProgressInDb(fShareFile.fileId, fShareFile.status.getCode(), fShareFile.transactionId, fShareFile.progress);
                }
                updateChatMessage(chatInformation, fShareFile);
            }

            // Only when no running transaction was found does this task store the list status and
            // post the result itself. A running transaction's listener handles PAUSED with the
            // same PENDING status.
            if (!isTaskDoing && fShareFile != null) {
                fShareFile.status = FILE_STATUS.PENDING;
                updateFileStatus(fShareFile.fileId, fShareFile.status.getCode(), "");
                postResult(chatInformation, fShareFile);
            }
        }

    }


    /**
     * Flags the transaction cancelled and stops it. This task does not delete a downloaded partial
     * file.
     */
    private class CancelTask implements Runnable {

        private final FShareFile fShareFile;
        private final ChatInformation chatInformation;

        CancelTask(FShareFile fShareFile, ChatInformation chatInformation) {
            this.fShareFile = fShareFile;
            this.chatInformation = chatInformation;
        }

        @Override
        public void run() {
            LogUtil.I("FShareLogic", "Cancel file, transactionId: "
                    + (fShareFile != null ? fShareFile.transactionId : ""));
            boolean isTaskDoing = false;
            if (fShareFile != null && fShareFile.transactionId != 0) {
                final AbstractFileTransaction transaction = TransactionManager.getInstance().getTransaction(fShareFile.transactionId);
                if (transaction != null) {
                    isTaskDoing = transaction.isRunning();
                    transaction.setCancelled(true);
                    transaction.cancelTransaction();
                }
            }

            if (fShareFile != null && fShareFile.status == FILE_STATUS.FINISHED) {
                isTaskDoing = true;
            }

            // With no running transaction, this task sets CANCELLED itself. For an upload it also
            // marks sentStatus 6 and flags the message as failed to send, after posting the
            // result.
            if (!isTaskDoing && fShareFile != null) {
                fShareFile.status = FILE_STATUS.CANCELLED;
                if (chatInformation != null && fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    chatInformation.sentStatus = 6;
                }
                updateFileStatus(fShareFile.fileId, fShareFile.status.getCode(), "");
                postResult(chatInformation, fShareFile);
                if (chatInformation != null && fShareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                    MessageLogic.markSendFailed(chatInformation);
                }
            }
        }

    }


}
