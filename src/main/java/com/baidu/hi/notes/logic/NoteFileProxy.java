/*
 * Moves note attachments to and from a file proxy server. downloadFiles is asynchronous: each
 * started download is tracked by file id in two maps until its error, cancel or complete callback,
 * which lets repeat calls skip queued files and lets cancelDownload find the task, while progress
 * and results go to a TransferListener as FileTransferInfo. uploadFile and downloadFile instead
 * block the caller on a CountDownLatch until the transfer ends. uploadImagesForFileIds and
 * transferFile make synchronous POST calls and accept only responses whose code is 200.
 */
package com.baidu.hi.notes.logic;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.Constant;
import com.baidu.hi.group.bean.GroupAppFileEntity;
import com.baidu.hi.group.database.GroupAppFileDBUtil;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.UploadListener;
import com.baidu.hi.logic.HttpFileDownloadLogic;
import com.baidu.hi.logic.HttpFileUploader;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 代理文件下载服务
 *
 */

public class NoteFileProxy {

    private static volatile NoteFileProxy instance;
    /**
     * Both maps are keyed by file id; an entry is added when downloadFiles starts a task and
     * removed in that task's error, cancel or complete callback.
     */
    final Map<String, NotesFilesEntity> downloadingFiles = new HashMap<>();
    final Map<String, GroupAppFileEntity> downloadingTasks = new HashMap<>();

    private NoteFileProxy() {
    }

    public static NoteFileProxy getInstance() {
        if (instance == null) {
            synchronized (NoteFileProxy.class) {
                if (instance == null) {
                    instance = new NoteFileProxy();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when noteFiles is empty, when every entry already has a file id, or when any
     * page request fails; noteFiles itself must not be null.
     */
    List<String> uploadImagesForFileIds(List<NotesFilesEntity> noteFiles) {
        List<String> fileIds = null;

        if (!noteFiles.isEmpty()) {
            List<NotesFilesEntity> imageFiles = new ArrayList<>();
            for (NotesFilesEntity noteFile: noteFiles) {
                // Entries without a file id are marked as images, taking their name from the file
                // name; these edits change the caller's objects.
                if (TextUtils.isEmpty(noteFile.getFileId())) {
                    noteFile.setName(noteFile.getFileName());
                    noteFile.setType("IMAGE");
                    imageFiles.add(noteFile);
                }
            }

            if (!imageFiles.isEmpty()) {
                int pageSize = 5;
                // The pages are cut from the full noteFiles list, not only from the images: 12
                // files give 12/5 = 2 plus 1 for the remainder, so 3 pages.
                int pageCount = noteFiles.size() / pageSize + (noteFiles.size() % pageSize == 0 ? 0 : 1);
                fileIds = new ArrayList<>();

                for (int i = 0; i < pageCount; i++) {

                    JSONObject json = new JSONObject();
                    // For 12 files the pages are [0,5), [5,10) and [10,12); with 10 files the
                    // remainder is 0, so the last page ends at i*5+5 = 10.
                    json.put("files", JSON.toJSON(noteFiles.subList(i * pageSize, i == pageCount - 1 ? i * pageSize + (noteFiles.size() % pageSize == 0 ? pageSize : noteFiles.size() % pageSize) : i * pageSize + pageSize)));
                    JSONObject jsonObject = JSONObject.parseObject(HttpClientManager.getInstance().post(Constant.FILE_PROXY_BASE_URL
                            + "api/upload/get?biz_code=1", json.toString(), null));
                    // Each page's fids are appended in page order, so the ids follow the order of
                    // the files sent.
                    if (jsonObject != null && jsonObject.getInteger("code") == 200) {
                        String fids = jsonObject.getString("fids");
                        fileIds.addAll(JSONArray.parseArray(fids, String.class));
                    } else {
                        // One failed page discards ids already gathered and stops, so the caller
                        // gets all ids or none.
                        fileIds.clear();
                        LogUtil.E("FileProxyLogic", "Note::getFileIdsByImgSync：" + json.toJSONString() + ",response:" + jsonObject);
                        break;
                    }
                }

                // An empty result is reported as null rather than an empty list.
                if (fileIds.isEmpty()) {
                    fileIds = null;
                }
            }
        }

        return fileIds;
    }

    /**
     * The listener is called without a null check, so callers must pass one; a null or empty files
     * list does nothing.
     */
    public void downloadFiles(final String localPath, final List<NotesFilesEntity> files, final int bizId, final String module, final TransferListener listener) {
        if (files != null && !files.isEmpty()) {
            File f;
            for (final NotesFilesEntity file : files) {
                // A file already being downloaded is skipped, so repeat calls do not start a
                // second task for it.
                if (downloadingFiles.containsKey(file.getFileId())) {
                    LogUtil.D("FileProxyLogic", "File:" + file.getFileId() + " 已经排队" );
                    continue;
                }
                // localPath is joined directly to the file id, so it must end with a path
                // separator.
                final String targetFile = localPath + file.getFileId() + "." + FileUtil.getFileExtension(file.getFileName());
                f = new File(targetFile);
                // A local file whose length equals the expected size counts as done: status 3 is
                // sent at once and no download starts.
                if (f.exists() && f.length() == file.getSize()) {
                    FileTransferInfo transferInfo = new FileTransferInfo();
                    transferInfo.setOperation(2);
                    transferInfo.setLocalPath(targetFile);
                    transferInfo.setFileId(file.getFileId());
                    file.setLocalPath(targetFile);
                    transferInfo.setStatus(3);
                    listener.onStatusChange(transferInfo);
                    continue;
                }

                GroupAppFileEntity task = new GroupAppFileEntity();
                task.setFileStaticPath(targetFile);
                task.setTaskId(file.getFileId());
                String url = Constant.FILE_PROXY_BASE_URL
                        + "download?biz_code=" + bizId +
                        "&biz_data=" + module +
                        "&fid=" + file.getFileId();
                task.setUrl(url);
                task.setName(file.getName());
                task.setSize(file.getSize());
                task.setProcess(0f);
                task.setOffchunk(0);
                task.setOffset(0L);
                task.setReferenceCount(0);
                task.setStatus(0);
                task.setUploadOrDownload(1);

                LogUtil.D("FileProxyLogic", "---开始在代理文件服务器下载文件---");

                // The maps are filled before the task starts so that cancelDownload and later
                // calls can see it right away.
                downloadingFiles.put(file.getFileId(), file);
                downloadingTasks.put(file.getFileId(), task);
                HttpFileDownloadLogic.getInstance().startDownloadTask(task, new HttpFileDownloadLogic.DownloadCallback() {
                    @Override
                    public void onProgress(final GroupAppFileEntity process) {
                        FileTransferInfo fileTransferInfo = new FileTransferInfo();
                        fileTransferInfo.setOperation(2);
                        fileTransferInfo.setFileId(file.getFileId());
                        fileTransferInfo.setStatus(2);
                        fileTransferInfo.setProgress(process.getProcess());
                        fileTransferInfo.setDownloadedSize(process.getOffset());

                        listener.onStatusChange(fileTransferInfo);
                    }

                    @Override
                    public void onError(GroupAppFileEntity result) {
                        // Status 4 marks failure and 5 cancellation; both remove the file from the
                        // maps so a later call can try again.
                        FileTransferInfo fileTransferInfo = new FileTransferInfo();
                        fileTransferInfo.setOperation(2);
                        fileTransferInfo.setFileId(file.getFileId());
                        fileTransferInfo.setStatus(4);

                        downloadingFiles.remove(file.getFileId());
                        downloadingTasks.remove(file.getFileId());

                        listener.onStatusChange(fileTransferInfo);
                    }

                    @Override
                    public void onCancel(GroupAppFileEntity result) {
                        FileTransferInfo fileTransferInfo = new FileTransferInfo();
                        fileTransferInfo.setOperation(2);
                        fileTransferInfo.setFileId(file.getFileId());
                        fileTransferInfo.setStatus(5);

                        downloadingFiles.remove(file.getFileId());
                        downloadingTasks.remove(file.getFileId());

                        listener.onStatusChange(fileTransferInfo);
                    }

                    @Override
                    public void onComplete(GroupAppFileEntity process) {
                        LogUtil.D("FileProxyLogic", "downloadFileByFileId onFinish" +
                                process.getStatus());

                        // The entity's local path is set only on success, so callers can tell a
                        // finished file from the entity alone.
                        file.setLocalPath(targetFile);

                        FileTransferInfo fileTransferInfo = new FileTransferInfo();

                        fileTransferInfo.setOperation(2);
                        fileTransferInfo.setLocalPath(process.getFileStaticPath());
                        fileTransferInfo.setFileId(file.getFileId());
                        fileTransferInfo.setStatus(3);

                        downloadingFiles.remove(file.getFileId());
                        downloadingTasks.remove(file.getFileId());
                        listener.onStatusChange(fileTransferInfo);
                    }
                });
            }
        }
    }

    /**
     * Blocks the calling thread until the upload reports it has finished; an interrupt ends the
     * wait early without cancelling the upload.
     */
    void uploadFile(String displayName, NotesFilesEntity notesFilesEntity) {
        final CountDownLatch signal = new CountDownLatch(1);

        GroupAppFileEntity task = new GroupAppFileEntity();
        task.setFileStaticPath(notesFilesEntity.getLocalPath());
        task.setTaskId(displayName);
        String url = Constant.FILE_PROXY_BASE_URL + "upload?biz_code=1" +  "&fid=" + displayName;
        task.setUrl(url);
        task.setName(notesFilesEntity.getName());
        task.setSize(notesFilesEntity.getSize());
        task.setProcess(0f);
        task.setOffchunk(0);
        task.setOffset(0L);
        task.setReferenceCount(0);
        task.setStatus(0);
        task.setUploadOrDownload(0);

        // The task row is written before the upload starts so its progress updates have a record
        // to update by task id.
        GroupAppFileDBUtil.getInstance().replaceOne(task);

        HttpFileUploader.getInstance().startUpload(task, new UploadListener() {
            @Override
            public void onUploadProgress(GroupAppFileEntity task, int speed) {
                // Progress is saved only at whole multiples of 5 percent: 0.35 gives 35, which is
                // saved, while 0.37 gives 37, which is not.
                if ((int) (task.getProcess() * 100) % 5 == 0){
                    LogUtil.d("FileProxyLogic", "进度达到5的倍数，更新时数据库");
                    GroupAppFileDBUtil.getInstance().updateByKey(task, task.getTaskId());
                }
            }

            @Override
            public void onUploadFinished(GroupAppFileEntity task) {
                // Status 1 is treated as success and saved; any other status is only logged.
                if (task.getStatus() == 1) {
                    LogUtil.w("FileProxyLogic", "--uploadFile---上传完成" + displayName);
                    GroupAppFileDBUtil.getInstance()
                            .updateByKey(task, task.getTaskId());
                } else {
                    LogUtil.e("FileProxyLogic", "--uploadFile---"
                            + displayName + ",status:" + task.getStatus());
                }
                // Counted down on both outcomes, so await always returns once the upload finishes.
                signal.countDown();
            }
        });

        try {
            signal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks like uploadFile, and returns after success, error or cancel alike, so callers must
     * check the file at path themselves.
     */
    void downloadFile(String path, int bid, String uid, String displayName, String bizData) {
        File f = new File(path);
        // Any existing file at path is removed first so the download starts from an empty file.
        if (f.exists()) {
            boolean result = f.delete();
            if (!result) {
                LogUtil.e("FileProxyLogic", "delete file failed");
            }
        }

        final CountDownLatch signal = new CountDownLatch(1);

        GroupAppFileEntity task = new GroupAppFileEntity();
        task.setFileStaticPath(path);
        task.setTaskId(displayName);
        // A null bizData is sent as "data".
        String url = Constant.FILE_PROXY_BASE_URL
                + "download?biz_code=" + bid +
                "&biz_data=" + (bizData == null ? "data" : bizData) +
                "&fid=" + displayName;
        task.setUrl(url);
        // No size is set on this task, unlike in downloadFiles.
        task.setName(displayName + ".jpg");
        task.setProcess(0f);
        task.setOffchunk(0);
        task.setOffset(0L);
        task.setReferenceCount(0);
        task.setStatus(0);
        task.setUploadOrDownload(1);

        LogUtil.D("FileProxyLogic", "---开始在代理文件服务器下载文件---");

        HttpFileDownloadLogic.getInstance()
                .startDownloadTask(task,
                        new HttpFileDownloadLogic.DownloadCallback() {
                            @Override
                            public void onProgress(GroupAppFileEntity result) {

                            }

                            @Override
                            public void onError(GroupAppFileEntity result) {
                                LogUtil.e("FileProxyLogic", "--downloadFile--"
                                        + result.getStatus());
                                signal.countDown();
                            }

                            @Override
                            public void onCancel(GroupAppFileEntity result) {
                                LogUtil.D("FileProxyLogic", "--downloadFile--"
                                        + result.getStatus());
                                signal.countDown();
                            }

                            @Override
                            public void onComplete(GroupAppFileEntity process) {
                                LogUtil.D("FileProxyLogic", "--downloadFile--"
                                        + process.getStatus());
                                signal.countDown();
                            }
                        });
        try {
            signal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消下载
     */
    public void cancelDownload(String displayName) {
        // The key is the file id that downloadFiles used to register the task.
        GroupAppFileEntity task = downloadingTasks.get(displayName);
        if (task != null) {
            // The status is set on the shared task object before the HTTP request for its URL is
            // cancelled.
            task.setStatus(3);
            HttpClientManager.getInstance().cancelRequest(task.getUrl());
        }
    }

    /**
     * Returns the new file id from the response, or null when the response is empty or its code is
     * not 200.
     */
    public String transferFile(Context context,int bizId, JSONObject requestBody) {
        String fileId = null;

        LogUtil.d("FileProxyLogic", "FileProxyLogic::transferFile json:" + requestBody);
        String rspStr = HttpClientManager.getInstance().post(Constant.FILE_PROXY_BASE_URL
                + "api/transfer?biz_code=" + bizId, requestBody.toString(), null);
        if (!TextUtils.isEmpty(rspStr)) {
            LogUtil.d("FileProxyLogic", "transferFile:" + rspStr);
            JSONObject jo = JSONObject.parseObject(rspStr);
            if (jo.getInteger("code") == 200) {
                fileId = jo.getString("fid");
            } else {
                LogUtil.e("FileProxyLogic", "transferFile:" + rspStr);
            }
        } else {
            LogUtil.e("FileProxyLogic", "transferFile fail");
        }
        return fileId;
    }

    /**
     * Snapshot sent to a TransferListener; in this class operation is always 2, and status is 2
     * for progress, 3 for done, 4 for error and 5 for cancelled.
     */
    public static class FileTransferInfo {
        private int operation;
        private String fileId;
        private String localPath;
        private int status;
        private float progress; //between 0 and 1
        private int speed;
        private int code;
        private String message;
        private long downloadedSize;

        public int getOperation() {
            return operation;
        }

        void setOperation(int operation) {
            this.operation = operation;
        }

        public String getFileId() {
            return fileId;
        }

        void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getLocalPath() {
            return localPath;
        }

        void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public int getStatus() {
            return status;
        }

        void setStatus(int status) {
            this.status = status;
        }

        public float getProgress() {
            return progress;
        }

        void setProgress(float progress) {
            this.progress = progress;
        }

        public int getSpeed() {
            return speed;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public long getDownloadedSize() {
            return downloadedSize;
        }

        void setDownloadedSize(long downloadedSize) {
            this.downloadedSize = downloadedSize;
        }
    }

    /**
     * Called once per progress step and once per final state of each file passed to downloadFiles.
     */
    public interface TransferListener {
        void onStatusChange(FileTransferInfo transferInfo);
    }
}
