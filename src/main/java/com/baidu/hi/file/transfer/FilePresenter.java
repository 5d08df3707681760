/*
 * Coordinates file-list and file-transfer actions: loading pages of the remote file list,
 * forwarding files, deleting them, listing unfinished transfers, and turning list items or stored
 * transfer records into FShareFile objects that FShareLogic shares, downloads, opens, pauses,
 * resumes or cancels. Many public methods queue their work on ThreadPoolManager and report back by
 * posting bus events through HiApplication instead of returning values. Actions tied to a chat
 * message rebuild a ChatInformation from the file's msgId, which parseMessageId splits into eight
 * '@'-separated fields. One shared instance serves all callers and keeps a single mutable
 * selectedItem.
 */
package com.baidu.hi.file.transfer;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.data.FileDataUtil;
import com.baidu.hi.file.data.FileDataUtil.ForwardResult;
import com.baidu.hi.file.data.bean.FileListItem;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.otto.FileDeleteEvent;
import com.baidu.hi.file.otto.FileGetFileListItemFromDBEvent;
import com.baidu.hi.file.otto.FileListGetEvent;
import com.baidu.hi.file.otto.FileTransferingEvent;
import com.baidu.hi.file.otto.FileTransferingListGetEvent;
import com.baidu.hi.file.view.FileListItemDetailActivity;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 文件列表业务逻辑层
 *
 */
public class FilePresenter {

    /**
     * Prefix for every LogUtil.E call in this class.
     */
    private static final String TAG = "FilePresenter";

    // 懒加载单例
    private static volatile FilePresenter instance = null;

    /**
     * Plain, unsynchronized field shared by every caller of the singleton; it is only set and read
     * through the two accessors near the end.
     */
    private FileListItem selectedItem;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private FilePresenter() {
    }

    public static FilePresenter getInstance() {
        // Double-checked locking: the unlocked check skips the monitor once the instance exists,
        // and the second check inside the lock stops two racing threads from each creating one;
        // the volatile field makes the published reference visible to other threads.
        if (null == instance) {
            synchronized (FilePresenter.class) {
                if (null == instance) {
                    instance = new FilePresenter();
                }
            }
        }
        return instance;
    }

    /**
     * 获得文件列表信息
     *
     * @param targetType 类型
     * @param gid 群组ID
     * @param offset 偏移
     * @param limit 限制
     * @param fileList 文件列表
     */
    public void fetchFileList(final int targetType, final long gid, final int offset, final int limit,
            final List<FileListItem> fileList) {
        // The caller's fileList is captured by reference and read later on the pool thread, so the
        // caller should not change it before the event arrives.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                List<FileListItem> result = FileDataUtil.fetchFileList(targetType, gid, offset, limit);
                // The count is -1 when the fetch returned null and otherwise the size of the
                // fetched page before de-duplication, so a null fetch is reported differently from
                // an empty page's 0.
                FileListGetEvent event =
                        new FileListGetEvent(targetType, gid, offset, limit, result == null ? -1 : result.size());
                // The event carries the merged list, not just the new page.
                event.fileList = mergeFileLists(fileList, result);
                HiApplication.getInstance().postBusEvent(event);
            }
        });
    }

    /**
     * 合并文件处理
     *
     * @param oldList old list
     * @param newList new list
     * @return list
     */
    List<FileListItem> mergeFileLists(List<FileListItem> oldList, List<FileListItem> newList) {
        // Copies oldList so the caller's list is never modified; oldList must be non-null, because
        // the ArrayList copy constructor throws NullPointerException on null.
        List<FileListItem> fileList = new ArrayList<FileListItem>(oldList);
        // With no new items the copy is returned in its original order, without the sort below.
        if (newList == null || newList.size() == 0) {
            return fileList;
        }
        // 拿出已有文件的fid，用于去重
        Set<String> fidSet = new HashSet<String>();
        for (FileListItem item : fileList) {
            fidSet.add(item.getFid());
        }
        for (FileListItem item : newList) {
            String fid = item.getFid();
            if (!fidSet.contains(fid)) {
                fileList.add(item);
            }
        }
        // Sorts newest first by upload time; for example, times 100, 300, 200 become 300, 200,
        // 100. Collections.sort is stable, so items with equal times keep their order, old items
        // before new ones.
        Collections.sort(fileList, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                return compareUploadTime((FileListItem) object1, (FileListItem) object2);
            }

            // Returns 1 when the first item is older, which places it after the second in the
            // result.
            public int compareUploadTime(FileListItem object1, FileListItem object2) {
                if (object1.getUploadTime() < object2.getUploadTime()) {
                    return 1;
                } else if (object1.getUploadTime() > object2.getUploadTime()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return fileList;
    }

    /**
     * 异步转发
     *
     * @param file          文件
     * @param targetType    类型
     * @param originType    初始类型
     * @param gid           gid
     * @param orgGid        初始id
     * @param fileForwardHandler 转发handler
     */
    private void forwardFileAsync(final FShareFile file, final int targetType, final int originType, final long gid,
            final long orgGid, final FileForwardHandler fileForwardHandler) {
        // Runs the whole synchronous forward on a pool thread, so the handler callbacks and any
        // toast are triggered from that thread.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                forwardFileSync(file, targetType, originType, gid, orgGid, fileForwardHandler);
            }
        });
    }

    /**
     * 同步转发
     *
     * @param file          文件
     * @param targetType    类型
     * @param originType    初始类型
     * @param gid           gid
     * @param orgGid        初始id
     * @param fileForwardHandler 转发handler
     */
    void forwardFileSync(final FShareFile file, final int targetType, final int originType, final long gid,
            final long orgGid, final FileForwardHandler fileForwardHandler) {
        // Works on the object parseFromXml returns for the file's BOS XML rather than on file
        // itself, and the fid update below is applied to that object. file must be non-null, and
        // this runs before the handler check.
        FShareFile newFile = FShareFile.parseFromXml(file.toBosXml());
        // A missing handler throws; on the async path the exception is raised inside the pool
        // task, not to the caller of forwardFile.
        if (fileForwardHandler == null) {
            LogUtil.E(TAG, "forwardFileAsync|fileForwardHandler=null");
            throw new NullPointerException("fileForwardHandler=null");
        }
        // Three outcomes: an unparsable file reports failure with null; a missing id or name, or a
        // size of zero or less, reports failure without any network call; otherwise the forward is
        // sent.
        if (newFile == null) {
            LogUtil.E(TAG, "forwardFileAsync|file=null");
            fileForwardHandler.onForwardFailure(null);
        } else if (TextUtils.isEmpty(newFile.fileId) || TextUtils.isEmpty(newFile.fileName) || newFile.fileSize <= 0) {
            LogUtil.E(TAG, "forwardFileAsync|bad file params|file:" + newFile.toString());
            fileForwardHandler.onForwardFailure(newFile);
        } else {
            ForwardResult result = FileDataUtil.forwardFile(newFile.fileId, newFile.fileName, newFile.fileSize,
                    targetType, originType, gid, orgGid);
            // Success is judged only by getting a non-empty forwarded fid back, not by result
            // being non-null.
            String fid = FileDataUtil.getForwardedFid(result);
            if (!TextUtils.isEmpty(fid)) {
                // The returned copy carries the new fid, so the success handler receives the
                // forwarded file's identity.
                newFile.fileId = fid;
                fileForwardHandler.onForwardSuccess(newFile);
            } else {
                // The failure callback runs first; only a parsed EXCEED_QUOTA code also shows a
                // toast, and a null result gives a null code and so no toast.
                fileForwardHandler.onForwardFailure(newFile);
                FSHARE_RESP_CODE resultCode = result == null ? null : FSHARE_RESP_CODE.parse(result.errorCode);
                if (resultCode == FSHARE_RESP_CODE.EXCEED_QUOTA) {
                    CommonUtils.showToast(R.string.fshare_result_upload_quota_error);
                }
            }
        }
    }

    /**
     * Interface of file forward handler.
     */
    public interface FileForwardHandler {
        /**
         * Receives the parsed copy whose fileId is already the forwarded fid.
         */
        void onForwardSuccess(FShareFile newFile);

        /**
         * May receive null when the file could not be parsed from its XML.
         */
        void onForwardFailure(FShareFile file);
    }

    /**
     * 是否异步转发
     *
     * @param file          文件
     * @param targetType    类型
     * @param originType    初始类型
     * @param gid           gid
     * @param orgGid        初始id
     * @param fileForwardHandler 转发handler
     * @param sync          是否同步
     */
    public void forwardFile(final FShareFile file, final int targetType, final int originType, final long gid,
            final long orgGid, final FileForwardHandler fileForwardHandler, boolean sync) {
        // With sync set, the forward, including its network call, runs on the calling thread and
        // blocks it.
        if (sync) {
            forwardFileSync(file, targetType, originType, gid, orgGid, fileForwardHandler);
        } else {
            forwardFileAsync(file, targetType, originType, gid, orgGid, fileForwardHandler);
        }
    }

    /**
     * 删除文件
     *
     * @param gid gid
     * @param targetType 类型
     * @param item 文件
     */
    public void deleteFileAsync(final long gid, final int targetType, final FileListItem item) {
        // Validation happens before queuing; a gid of zero or less, or an empty fid, only logs and
        // posts no event. item must be non-null.
        if (gid <= 0) {
            LogUtil.E(TAG, "deleteFileAsync|gid=" + gid);
            return;
        }
        if (TextUtils.isEmpty(item.getFid())) {
            LogUtil.E(TAG, "deleteFileAsync|fid=" + item.getFid());
            return;
        }
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // The event carries the fid and the code from deleteFile; code 0 counts as success
                // and is the only case that removes the local row, but the event is posted either
                // way.
                FileDeleteEvent ev = new FileDeleteEvent();
                ev.fid = item.getFid();
                ev.code = FileDataUtil.deleteFile(gid, item, targetType);
                if (0 == ev.code) {
                    FileListDao.getInstance().deleteFile(ev.fid);
                }
                HiApplication.getInstance().postBusEvent(ev);
            }
        });
    }

    /**
     * 正在转发的图标列表
     *
     * @param gid gid
     */
    public void loadTransferingSign(final long gid) {
        // A gid of zero or less is logged and dropped with no event.
        if (gid <= 0) {
            LogUtil.E(TAG, "getTransferingSign|gid=" + gid);
            return;
        }
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Posts only the FileTransferingEvent; loadTransferingFileList runs the same query
                // and also posts the list event.
                List<FileTransferRecord> fileList = FileListDao.getInstance().findUnfinishedByGid(gid);
                FileTransferingEvent event = new FileTransferingEvent(gid);
                event.fileList = fileList;
                HiApplication.getInstance().postBusEvent(event);
            }
        });

    }

    /**
     * 正在传输的文件列表
     *
     * @param gid gid
     */
    public void loadTransferingFileList(final long gid) {
        if (gid <= 0) {
            LogUtil.E(TAG, "getTransferingFileList|gid=" + gid);
            return;
        }
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // One query feeds two events, posted in order: the list event first, then the same
                // list in a FileTransferingEvent.
                List<FileTransferRecord> fileList = FileListDao.getInstance().findUnfinishedByGid(gid);
                FileTransferingListGetEvent event = new FileTransferingListGetEvent(gid, fileList);
                HiApplication.getInstance().postBusEvent(event);

                FileTransferingEvent transferingEvent = new FileTransferingEvent(gid);
                transferingEvent.fileList = fileList;
                HiApplication.getInstance().postBusEvent(transferingEvent);
            }
        });
    }

    /**
     * Returns null for a null or empty msgId and for any field count other than eight, so callers
     * get either null or exactly eight fields. String.split drops trailing empty strings, so a
     * msgId ending in '@' comes out short and is rejected.
     */
    private String[] parseMessageId(String messageId) {
        String[] keys = null;
        if (!TextUtils.isEmpty(messageId)) {
            keys = messageId.split("@");
            if (keys.length != 8) {
                LogUtil.E(TAG, "parseMessageId|keys.length!=8|messageId:" + messageId);
                keys = null;
            }
        }
        return keys;
    }

    /**
     * 分享文件
     *
     * @param context 上下文
     * @param file  文件
     * @param type  类型
     */
    void shareFile(Context context, FShareFile file, int type) {
        ChatInformation chatInformation = null;
        // Because parseMessageId returns only null or eight fields, this check passes exactly when
        // msgId is well-formed.
        String[] keys = parseMessageId(file.msgId);
        if (keys != null && keys.length > 6) {
            // keys[0] 不参与解析
            long originId = Long.valueOf(keys[1]);
            long moduleId = Long.valueOf(keys[2]);
            int sendType = Integer.valueOf(keys[3]);
            long sendTime = Long.valueOf(keys[4]);
            String sequenceId = keys[5];
            // Field 6 means different things by type: for types other than 2 and 6 it is a zipped
            // flag, and Boolean.valueOf yields false for anything but "true" in any case. For 2
            // and 6 it is a file size, and the type is passed on to sendFileMessage.
            if (type != 6 && type != 2) {
                boolean zipped = Boolean.valueOf(keys[6]);
                int mtype = Integer.valueOf(keys[7]);
                chatInformation = FileDataUtil
                        .sendSingleFileMessage(originId, moduleId, sendType, sendTime, sequenceId, zipped, mtype);
            } else {
                long fsize = Long.valueOf(keys[6]);
                int mtype = Integer.valueOf(keys[7]);
                chatInformation = FileDataUtil
                        .sendFileMessage(originId, moduleId, sendType, sendTime, sequenceId, fsize, mtype, type);
            }
        }
        // chatInformation stays null when msgId is missing or malformed, and the share still goes
        // ahead with it.
        FShareLogic.getInstance().shareFile(context, file, chatInformation);
    }

    /**
     * 下载文件
     *
     * @param context 上下文
     * @param file 文件
     * @param type 类型
     */
    void sendFile(Context context, FShareFile file, int type) {
        ChatInformation chatInformation = null;
        // Uses the same msgId parsing as shareFile; only the final FShareLogic call differs.
        String[] keys = parseMessageId(file.msgId);
        if (keys != null && keys.length > 6) {
            long originId = Long.valueOf(keys[1]);
            long moduleId = Long.valueOf(keys[2]);
            int sendType = Integer.valueOf(keys[3]);
            long sendTime = Long.valueOf(keys[4]);
            String sequenceId = keys[5];
            if (type != 6 && type != 2) {
                boolean zipped = Boolean.valueOf(keys[6]);
                int mtype = Integer.valueOf(keys[7]);
                chatInformation = FileDataUtil
                        .sendSingleFileMessage(originId, moduleId, sendType, sendTime, sequenceId, zipped, mtype);
            } else {
                long fsize = Long.valueOf(keys[6]);
                int mtype = Integer.valueOf(keys[7]);
                chatInformation = FileDataUtil
                        .sendFileMessage(originId, moduleId, sendType, sendTime, sequenceId, fsize, mtype, type);
            }
        }
        // Hands the file and the rebuilt message, possibly null, to FShareLogic's download.
        FShareLogic.getInstance().downloadFile(context, file, chatInformation);
    }

    /**
     * 构建消息信息
     *
     * @param file 文件
     * @param moduleType 类型
     * @return 消息
     */
    public ChatInformation buildMessage(FShareFile file, int moduleType) {
        // A null file is mapped to an empty msgId, so both a null file and a null msgId make this
        // method return null instead of throwing.
        String[] keys = parseMessageId(null == file ? "" : file.msgId);
        ChatInformation chatInformation = null;
        if (keys != null && keys.length > 6) {
            long originId = Long.valueOf(keys[1]);
            long moduleId = Long.valueOf(keys[2]);
            int sendType = Integer.valueOf(keys[3]);
            long sendTime = Long.valueOf(keys[4]);
            String sequenceId = keys[5];
            // Same branch as in shareFile and sendFile: types 2 and 6 read field 6 as a size,
            // every other type reads it as a zipped flag.
            if (moduleType != 2 && moduleType != 6) {
                boolean zipped = Boolean.valueOf(keys[6]);
                int mtype = Integer.valueOf(keys[7]);
                chatInformation = FileDataUtil
                        .sendSingleFileMessage(originId, moduleId, sendType, sendTime, sequenceId, zipped, mtype);
            } else {
                long fsize = Long.valueOf(keys[6]);
                int mtype = Integer.valueOf(keys[7]);
                chatInformation = FileDataUtil
                        .sendFileMessage(originId, moduleId, sendType, sendTime, sequenceId, fsize, mtype, moduleType);
            }
        }
        return chatInformation;
    }

    /**
     * 发送消息
     *
     * @param file 文件
     * @param type 类型
     */
    void sendMessage(FShareFile file, int type) {
        // Builds the message from the file's msgId and asks FShareLogic to pause the transfer with
        // it; file must be non-null, because pauseFile receives it directly.
        ChatInformation msg = buildMessage(file, type);
        FShareLogic.getInstance().pauseFile(file, msg);

    }

    /**
     * 根据数据库记录设置文件路径
     *
     * @param fileInfo 文件
     * @param file 文件
     */
    private void shareDbFileInfo(FileTransferRecord fileInfo, FShareFile file) {
        // Path preference: the stored path, else the download directory plus the stored name, else
        // null. A null record leaves filePath untouched.
        if (fileInfo != null) {
            if (!TextUtils.isEmpty(fileInfo.getPath())) {
                file.filePath = fileInfo.getPath();
            } else if (!TextUtils.isEmpty(fileInfo.getName())) {
                file.filePath = Constant.FILE_DOWNLOAD_PATH + fileInfo.getName();
            } else {
                file.filePath = null;
            }
        }
    }

    /**
     * Create FShareFile from FileListItem.
     */
    FShareFile createFShareFile(FileListItem fileListItem, int targetType, long targetId) {
        // Copies uploader, fid, name and size from the list item and the target from the
        // arguments. The local path comes from a database lookup by fid, which is why callers run
        // this on a pool thread.
        FShareFile file = null;
        if (fileListItem == null) {
            LogUtil.E(TAG, "produceFShareFileFromFIleListItem2|fileListItem=null");
        } else {
            file = new FShareFile();
            file.uploaderUid = fileListItem.getUpuid();
            file.fileId = fileListItem.getFid();
            file.fileName = fileListItem.getFn();
            shareDbFileInfo(FileDataUtil.getFileListItemFromDb(fileListItem.getFid()), file);
            file.fileSize = fileListItem.getFs();
            file.targetType = targetType;
            file.targetId = targetId;
        }
        return file;
    }

    /**
     * 创建FShareFile
     *
     * @param fileListItem 文件
     * @return 文件
     */
    private FShareFile createFShareFileFromItem(FileListItem fileListItem) {
        // Like createFShareFile, but it sets no uploader or target fields.
        FShareFile file = null;
        if (fileListItem == null) {
            LogUtil.E(TAG, "produceFShareFileFromFIleListItem|fileListItem=null");
        } else {
            file = new FShareFile();
            file.fileId = fileListItem.getFid();
            file.fileName = fileListItem.getFn();
            shareDbFileInfo(FileDataUtil.getFileListItemFromDb(fileListItem.getFid()), file);
            file.fileSize = fileListItem.getFs();
        }
        return file;
    }

    /**
     * 构建文件消息
     */
    public ChatInformation buildItemMessage(FileListItem fileListItem) {
        ChatInformation chatInformation = new ChatInformation();
        // Sets display type 37 and attaches the converted file; that file is null when
        // fileListItem is null.
        chatInformation.setDisplayMsgType(37);
        chatInformation.setFileShareFile(createFShareFileFromItem(fileListItem));
        return chatInformation;
    }

    /**
     * Create FShareFile from FileTransferRecord.
     */
    public FShareFile createFShareFileFromDb(FileTransferRecord fileListItemFromDB, int targetType, long targetId) {
        FShareFile file = null;
        if (fileListItemFromDB == null) {
            LogUtil.E(TAG, "produceFShareFileFromFileListItemFromDB|fileListItemFromDB=null");
        } else {
            file = new FShareFile();
            file.fileId = fileListItemFromDB.getFid();
            file.fileName = fileListItemFromDB.getName();
            // Unlike the list-item builders, the path is copied as stored, with no fallback to the
            // download directory.
            file.filePath = fileListItemFromDB.getPath();
            file.fileSize = fileListItemFromDB.getSize();
            // The file type is detected from the stored path's extension, so an empty or missing
            // path yields whatever the detector returns for that extension.
            file.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(file.filePath));
            file.targetType = targetType;
            file.targetId = targetId;
            file.uploaderUid = fileListItemFromDB.getFromImid();
            file.msgId = fileListItemFromDB.getMsgId();
            file.transactionId = fileListItemFromDB.getTransactionId();
            // opType 1 marks an upload; any other value is treated as a download.
            file.loadType = fileListItemFromDB.getOpType() == 1 ? FILE_LOAD_TYPE.UPLOAD : FILE_LOAD_TYPE.DOWNLOAD;
            file.progress = fileListItemFromDB.getProgress();
        }
        return file;
    }

    /**
     * db 文件
     *
     * @param context 上下文
     * @param fileListItemFromDB 文件
     * @param targetType 类型
     * @param targetId 目标id
     */
    public void shareDbFile(final Context context, final FileTransferRecord fileListItemFromDB, final int targetType,
            final long targetId) {
        // Builds the file on a pool thread and passes targetType as the type that selects how
        // msgId field 6 is read; sendFile then starts a download.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                FShareFile file = createFShareFileFromDb(fileListItemFromDB, targetType, targetId);
                sendFile(context, file, targetType);
            }
        });
    }

    /**
     * db 文件 消息
     * @param fileListItemFromDB 文件
     * @param targetType 类型
     * @param targetId 目标id
     */
    public void sendDbFileMessage(final FileTransferRecord fileListItemFromDB, final int targetType,
            final long targetId) {
        // Goes through sendMessage, which pauses the transfer with the rebuilt message.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                FShareFile file = createFShareFileFromDb(fileListItemFromDB, targetType, targetId);
                sendMessage(file, targetType);
            }
        });
    }

    /**
     * 分享列表文件
     *
     * @param context 上下文
     * @param fileListItem 文件
     * @param targetType 类型
     * @param targetId 目标id
     */
    public void shareFileListItem(final Context context, final FileListItem fileListItem, final int targetType,
            final long targetId) {
        // Builds the file on a pool thread because createFShareFile reads the database, then
        // shares it with the message rebuilt from msgId.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                FShareFile file = createFShareFile(fileListItem, targetType, targetId);
                shareFile(context, file, targetType);
            }
        });
    }

    /**
     * 从数据库读取文件记录
     * @param fid 文件
     */
    public void loadFileListItemFromDb(final String fid) {
        // Posts the event even when no record exists for fid, in which case the event carries a
        // null record.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                FileTransferRecord fileListItemFromDB = FileDataUtil.getFileListItemFromDb(fid);
                FileGetFileListItemFromDBEvent ev = new FileGetFileListItemFromDBEvent(fid, fileListItemFromDB);
                HiApplication.getInstance().postBusEvent(ev);
            }
        });
    }

    /**
     * Not synchronized; callers that set and read from different threads get no ordering
     * guarantee.
     */
    public void setSelectedItem(FileListItem fileListItem) {
        selectedItem = fileListItem;
    }

    public FileListItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * 是否下载
     *
     * @param fi 文件
     * @return true or false
     */
    public boolean isFileDownloaded(FileTransferRecord fi) {
        // True only when the record exists, its status is 3, its path is non-empty, the file
        // exists on disk, and its length equals the recorded size. For example, a recorded size of
        // 1024 bytes with 512 bytes on disk gives false.
        return !(fi == null
                || fi.getStatus() != 3
                || TextUtils.isEmpty(fi.getPath())
                || !(new File(fi.getPath())).exists()
                || (new File(fi.getPath())).length() != fi.getSize());
    }

    /**
     * Open file if already downloaded, otherwise download it.
     *
     * @param context context
     * @param fileListItem FileListItem
     * @param targetType targetType
     * @param targetId gid
     */
    public void openOrDownloadFile(final Context context, final FileListItem fileListItem, final int targetType,
            final long targetId) {
        // All checks run inside the task, so the database read and the disk checks stay off the
        // calling thread.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (fileListItem == null) {
                    LogUtil.E(TAG, "openOrDownloadFile|fileListItem=null");
                    return;
                }
                if (TextUtils.isEmpty(fileListItem.getFid())) {
                    LogUtil.E(TAG, "openOrDownloadFile|fileListItem.fid=null|fileListItem:"
                            + fileListItem.toString());
                    return;
                }
                FileTransferRecord fileListItemFromDB = FileDataUtil.getFileListItemFromDb(fileListItem.getFid());
                if (isFileDownloaded(fileListItemFromDB)) {
                    FShareFile fShareFile =
                            createFShareFileFromDb(fileListItemFromDB, targetType, targetId);
                    // A downloaded file is opened from its stored record, with no message
                    // attached.
                    FShareLogic.getInstance().openFile(context, fShareFile, null);
                } else {
                    // Starting an activity is posted back through runOnMainThread; the intent
                    // carries only target_type and gid, not the file itself.
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, FileListItemDetailActivity.class);
                            intent.putExtra("target_type", targetType);
                            intent.putExtra("gid", targetId);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        });
    }

    /**
     * Open file.
     */
    public void openFile(final Context context, final FileListItem fileListItem, final int targetType,
            final long targetId) {
        // Unlike openOrDownloadFile, this opens without checking the download state; a fid with no
        // stored record makes the FShareFile null.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (fileListItem == null) {
                    LogUtil.E(TAG, "openFile|fileListItem=null");
                    return;
                }
                if (TextUtils.isEmpty(fileListItem.getFid())) {
                    LogUtil.E(TAG, "openFile|fileListItem.fid=null|fileListItem:" + fileListItem.toString());
                    return;
                }
                FileTransferRecord fileTransferRecord = FileDataUtil.getFileListItemFromDb(fileListItem.getFid());
                FShareFile fShareFile =
                        createFShareFileFromDb(fileTransferRecord, targetType, targetId);
                FShareLogic.getInstance().openFile(context, fShareFile, null);
            }
        });
    }

    /**
     * Delete file from db.
     */
    void deleteFileFromDb(String fid) {
        // Posts a delete event with code 0 only when the DAO reports that a row was removed; an
        // empty fid or a failed delete posts nothing.
        if (TextUtils.isEmpty(fid)) {
            LogUtil.E(TAG, "deleteFileListFromDB|fid is empty");
        } else {
            FileListDao fdao = FileListDao.getInstance();
            if (fdao.deleteFile(fid)) {
                FileDeleteEvent ev = new FileDeleteEvent();
                ev.fid = fid;
                ev.code = 0;
                HiApplication.getInstance().postBusEvent(ev);
            }
        }
    }

    /**
     * Delete transferingFile from db.
     */
    public void deleteTransferingFileFromDb(final FileTransferRecord record, final int targetType, final long targetId) {
        // A null record or an empty fid logs and returns, with no cancel, delete or reload.
        if (record == null || TextUtils.isEmpty(record.getFid())) {
            LogUtil.E(TAG, "deleteTranferingFileListFromDB|fid is empty");
            return;
        } else {
            // The file and message are built on the calling thread, and the cancel is requested
            // before the database delete is queued.
            final FShareFile file = createFShareFileFromDb(record, targetType, targetId);
            final ChatInformation message = buildMessage(file, targetType);
            FShareLogic.getInstance().cancelFileAsync(file, message);
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    // The row is deleted before the chat message is updated, both on one pool
                    // thread.
                    FileListDao.getInstance().deleteFile(record.getFid());
                    FShareLogic.getInstance().updateChatMessage(message, file);
                }
            });
            // Queues a reload of the unfinished list, using targetId as the gid, so a targetId of
            // zero or less only logs.
            loadTransferingFileList(targetId);
        }
    }

    /**
     * Pauses the transfer of a stored record, with the chat message its msgId names.
     */
    public void pauseTransfer(final FileTransferRecord record, final int targetType, final long targetId) {
        // A null record yields a null file, and the method returns without touching FShareLogic.
        FShareFile file = createFShareFileFromDb(record, targetType, targetId);
        if (file == null) {
            return;
        }
        FShareLogic.getInstance().pauseFile(file, buildMessage(file, targetType));
    }

    /**
     * Resumes the transfer of a stored record in its own direction (upload or download).
     */
    public void resumeTransfer(final Context context, final FileTransferRecord record, final int targetType,
            final long targetId) {
        FShareFile file = createFShareFileFromDb(record, targetType, targetId);
        if (file == null) {
            return;
        }
        // Resumes with the message rebuilt from msgId; the upload or download direction comes from
        // the record's opType, set in createFShareFileFromDb.
        FShareLogic.getInstance().resumeFile(context, file, buildMessage(file, targetType));
    }
}
