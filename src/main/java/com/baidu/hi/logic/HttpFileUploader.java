/*
 * Uploads a local file to a URL in 5 MiB chunks through HttpClientManager.uploadRange, keeping
 * per-task state in a GroupAppFileEntity so a stopped upload can restart from a stored chunk
 * index. startUpload registers the entity in taskMap and calls uploadNextChunk, which works out
 * the chunk count and hands the first pending chunk to uploadChunk with one ChunkCallback. On a
 * 200 result that callback queues the next chunk itself, so chunks go strictly one after another.
 * Progress and the final outcome reach the UploadListener stored on the entity. completeTask and
 * failTask change the status and cancel the request, and the status checks in the HTTP callbacks
 * then drop further reports.
 */
package com.baidu.hi.logic;

import android.content.Intent;

import com.baidu.hi.HiApplication;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.group.bean.GroupAppFileEntity;
import com.baidu.hi.group.database.GroupAppFileDBUtil;
import com.baidu.hi.group.otto.AppFileDoneEvent;
import com.baidu.hi.http.HttpTransferCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.UploadListener;
import com.baidu.hi.services.NetworkChangeService;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * @brief: Request for upload a file, and break points are supported.
 * 上传请求，支持断点续传。
 */
public class HttpFileUploader {

    private static final String LOG_TAG = "HttpFileUploadLogic";

    /**
     * ID of the task most recently passed to startUpload; it is not cleared when that task ends.
     */
    private String currentTaskId;

    /**
     * 分段上传片大小
     */
    private final long CHUNK_SIZE = 5 * 1024 * 1024;

    private  static volatile  HttpFileUploader sInstance;

    /**
     * resumeUpload, completeTask and failTask only find tasks started on the same instance,
     * because each instance has its own taskMap.
     */
    public static synchronized HttpFileUploader getInstance() {
        if (null == sInstance) {
            synchronized (HttpFileUploader.class) {
                if (null == sInstance) {
                    sInstance = new HttpFileUploader();
                }
            }
        }
        return sInstance;
    }

    public String getCurrentTaskId() {
        return currentTaskId;
    }

    /**
     * Entities keyed by task ID. uploadChunk reads the entity from here, so an entry must exist
     * before a chunk is sent. Entries leave on completion, on a 700 result or on an error code,
     * but stay after completeTask or failTask.
     */
    final Map<String, GroupAppFileEntity> taskMap =
            Collections.synchronizedMap(new HashMap<String, GroupAppFileEntity>());

    /**
     * Progress is given as bytes counted from the start of the file. Results are an HTTP status
     * code, or 700 for a task already at status 3.
     */
    interface ChunkCallback {

        /**
         * 执行进度回调
         */
        public void onChunkProgress(long bytesWritten, int chunk);

        /**
         * 执行完成回调
         */
        void onChunkResult(int code, int chunkIndex);

    }

    /**
     * Status 2 is set before any chunk starts, since the HTTP callbacks forward progress only
     * while the status is 2. The upload begins at the entity's stored offchunk index.
     */
    public void startUpload(GroupAppFileEntity fileTask, UploadListener task) {
        try {
            // Android can refuse to start a service with IllegalStateException; this is only
            // logged and the upload goes on.
            HiApplication.context.startService(new Intent(HiApplication.context, NetworkChangeService.class));
        } catch (IllegalStateException e) {
            LogUtil.e(LOG_TAG, "", e);
        }
        currentTaskId = fileTask.getTaskId();
        fileTask.setStatus(2);
        fileTask.setTask(task);
        // Must come before uploadNextChunk, because uploadChunk reads the entity back from
        // taskMap.
        taskMap.put(fileTask.getTaskId(), fileTask);
        uploadNextChunk(fileTask);
    }

    /**
     * If the file is missing or offchunk is already past the last chunk, nothing is sent and the
     * listener is never called. An empty file gives zero chunks and takes the same path.
     */
    private void uploadNextChunk(final GroupAppFileEntity fileTask) {
        final File file = new File(fileTask.getFileStaticPath());
        if (file.exists()) {
            int chunk = fileTask.getOffchunk();
            RandomAccessFile zipRaf = null;

            try {
                zipRaf = new RandomAccessFile(file, "r");
                zipRaf.close();
            } catch (Exception e) {
                LogUtil.d(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
            // Ceiling division: a 12 MiB file gives 2 full chunks plus a 2 MiB remainder, so
            // chunkCount is 3 (indexes 0 to 2).
            long chunkCount = file.length() / (CHUNK_SIZE) + (((file.length() % CHUNK_SIZE) > 0) ? 1 : 0);
            LogUtil.d(LOG_TAG, fileTask.getName() + "分片大小: " + chunkCount);
            if (zipRaf != null && chunk < chunkCount) {
                LogUtil.d(LOG_TAG, fileTask.getName() + "上传分片: " + chunk);
                // The same callback object serves every chunk of this upload, passed again as this
                // below. lastPercent, lastTime and lastLength therefore carry across chunk
                // boundaries.
                uploadChunk(fileTask.getTaskId(), chunk, fileTask.getFileStaticPath(), new ChunkCallback() {
                    int         lastPercent  = 0;
                    Calendar    calendar     = Calendar.getInstance();
                    final int   startSecond  = calendar.get(Calendar.SECOND);
                    int         currentSecond;
                    long        lastLength;
                    int         speed;
                    long        lastTime     = System.currentTimeMillis();

                    @Override
                    public void onChunkProgress(long bytesWritten, int chunkIndex) {
                        // Percent is for the whole file: in a 12 MiB file, 1 MiB into chunk 1 is 6
                        // MiB, which gives 50.
                        int percent = (int) (bytesWritten * 100d / file.length());
                        // The entity and listener are updated only when the percent has grown by
                        // at least one whole point.
                        if ((percent - lastPercent) >= 1) {
                            fileTask.setProcess(percent / 100f);
                            fileTask.setStatus(2);
                            // Stores the chunk in flight, not the last finished one, so a resumed
                            // upload resends this chunk from its start.
                            fileTask.setOffchunk(chunkIndex);
                            fileTask.setOffset(bytesWritten);

                            calendar.setTimeInMillis(System.currentTimeMillis());
                            currentSecond = calendar.get(Calendar.SECOND);
                            // Speed is the bytes since the last measurement divided by the time
                            // elapsed since it. Less than one second keeps the previous speed.
                            long now = calendar.getTimeInMillis();
                            if ((now - lastTime) >= 1000) {
                                speed = (int) ((bytesWritten - lastLength) * 1000 / (now - lastTime));
                                lastTime = now;
                                lastLength = bytesWritten;
                            }
                            fileTask.getTask().onUploadProgress(fileTask, speed);

                            lastPercent = percent;
                        }
                        taskMap.put(fileTask.getTaskId(), fileTask);
                    }

                    @Override
                    public void onChunkResult(int code, int chunkIndex) {
                        // 200 moves on to the next chunk or finishes. 700 means the task was at
                        // status 3. Any other code ends the upload as status 4. Each ending branch
                        // calls the listener before removing the entry.
                        switch (code) {
                        case 200:
                            LogUtil.d(LOG_TAG, fileTask.getName() + "onfinish: " + chunkIndex);
                            int newChunkIndex = chunkIndex + 1;
                            if (newChunkIndex >= chunkCount) {
                                fileTask.setProcess(1f);
                                fileTask.setStatus(1);
                                fileTask.getTask().onUploadFinished(fileTask);
                                taskMap.remove(fileTask.getTaskId());
                            } else {
                                uploadChunk(fileTask.getTaskId(), newChunkIndex, fileTask.getFileStaticPath(), this);
                                taskMap.put(fileTask.getTaskId(), fileTask);
                            }
                            break;
                        case 700:
                            fileTask.setStatus(3);
                            fileTask.getTask().onUploadFinished(fileTask);
                            taskMap.remove(fileTask.getTaskId());
                            break;
                        default:
                            fileTask.setStatus(4);
                            fileTask.getTask().onUploadFinished(fileTask);
                            taskMap.remove(fileTask.getTaskId());
                            break;
                        }

                    }
                });
            }
        }
    }

    /**
     * Runs the upload of one chunk on a ThreadPoolManager worker; the results come back through
     * callback.
     */
    void uploadChunk(final String taskId, final int chunkIndex, final String filePath, final ChunkCallback callback) {
        final GroupAppFileEntity fileTask = taskMap.get(taskId);
        LogUtil.d(LOG_TAG, "file hash maps: " + fileTask.toString());

        // 文件任务已取消，跳过上传
        if (fileTask.getStatus() == 3) {
            // Reported at once, before any network work, so the chunk is never sent.
            callback.onChunkResult(700, chunkIndex);
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                if (file.exists()) {
                    long chunkLength;
                    // Chunk 2 of a 12 MiB file starts at 10 MiB. Only 2 MiB remain, so chunkLength
                    // is 2 MiB.
                    long offset = chunkIndex * CHUNK_SIZE;
                    long remainLength = file.length() - chunkIndex * CHUNK_SIZE;
                    if (remainLength > CHUNK_SIZE) {
                        chunkLength = CHUNK_SIZE;
                    } else {
                        chunkLength = remainLength;
                    }
                    HttpClientManager httpClientManager = HttpClientManager.getInstance();
                    httpClientManager.uploadRange(fileTask.getUrl(), filePath, offset, chunkLength,
                                "application/octet-stream; charset=utf-8", getUploadHeaders(), new HttpTransferCallback() {
                        @Override
                        public boolean onOpen(okhttp3.Response okHttpResponse) {
                            return true;
                        }

                        @Override public void onFinish() {}

                        @Override
                        public void onProgress(long currentSize, long totalSize) {
                            LogUtil.d(LOG_TAG, "onProgress " + currentSize + " " + totalSize);
                            // After completeTask or failTask has changed the status, late progress
                            // from the cancelled request is dropped.
                            if (fileTask.getStatus() == 2) {
                                callback.onChunkProgress(chunkIndex * CHUNK_SIZE + currentSize, chunkIndex);
                            }
                        }

                        @Override
                        public void onError(int statusCode, HttpHeader[] arrayOfHttpHeader, String data) {
                            // A task cancelled or failed by the caller keeps its entry for resumeUpload.
                            if (fileTask.getStatus() == 2) {
                                callback.onChunkResult(statusCode, chunkIndex);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, HttpHeader[] arrayOfHttpHeader, String data) {
                            LogUtil.d(LOG_TAG, "onSuccess");
                            LogUtil.d(LOG_TAG, fileTask.getName() + "response code: " + statusCode);
                            LogUtil.d(LOG_TAG, fileTask.getName() + "第" + chunkIndex + "个上传完成:");
                            // Every code is passed on, and onChunkResult continues only on 200.
                            callback.onChunkResult(statusCode, chunkIndex);
                        }

                        @Override public void onProxy(Proxy proxy) {}

                        @Override
                        public void onNotify(String errorInfo) {}
                    });
                }
            }
        };
        ThreadPoolManager.getInstance().addTask(task);
    }

    HttpHeader[] getUploadHeaders() {
        return new HttpHeader[]{
                new HttpHeader("Content-Type", "application/octet-stream; charset=utf-8")};
    }

    /**
     * Only a task still in taskMap and not at status 2 is restarted; during an active upload the
     * call only swaps the listener.
     */
    public void resumeUpload(String taskID, UploadListener task) {
        final GroupAppFileEntity fileTask = taskMap.get(taskID);
        if (fileTask != null) {
            fileTask.setTask(task);
            if (fileTask.getStatus() != 2) {
                fileTask.setStatus(2);
                GroupAppFileDBUtil.getInstance().updateByKey(fileTask, taskID);
                startUpload(fileTask, task);
            }
        }
    }

    /**
     * Sets status 3 and cancels the request by URL. The entry stays in taskMap, so any later
     * uploadChunk for it reports 700. The method then posts AppFileDoneEvent with code 3 and saves
     * the entity.
     */
    public void completeTask(String taskID) {
        GroupAppFileEntity fileTask = taskMap.get(taskID);
        if (fileTask != null) {
            fileTask.setStatus(3);
            HttpClientManager.getInstance().cancelRequest(fileTask.getUrl());

            AppFileDoneEvent event = new AppFileDoneEvent();
            event.fileTaskID = fileTask.getTaskId();
            event.code = fileTask.getStatus();
            HiApplication.getInstance().postBusEvent(event);

            GroupAppFileDBUtil.getInstance().updateByKey(fileTask, taskID);
        }
    }

    /**
     * Sets status 4 and cancels the request. It then reports to a JavaScript callback whose name
     * ends in the task's extra info, posts AppFileDoneEvent with code 4 and saves the entity; the
     * entry stays for resumeUpload.
     */
    public void failTask(String taskID) {
        LogUtil.d(LOG_TAG, "setFailedTask");
        GroupAppFileEntity fileTask = taskMap.get(taskID);
        if (fileTask != null) {
            LogUtil.d(LOG_TAG, "setFailedTask:" + fileTask.toString());
            fileTask.setStatus(4);
            HttpClientManager.getInstance().cancelRequest(fileTask.getUrl());
            Map<String, Object> argMap = new HashMap<>();
            argMap.put("taskID", fileTask.getTaskId());
            argMap.put("fileID", fileTask.getFileStaticPath());
            argMap.put("code", 401);
            argMap.put("error", "网络异常");
            // The JavaScript side receives the task ID, the local file path as fileID, a fixed
            // code 401 and an error message.
            CallJsFunctionEvent.callFunction("UPLOAD_FILE_COMPLETION_CALLBACK" + fileTask.getExtraInfo(), argMap);
            AppFileDoneEvent event = new AppFileDoneEvent();
            event.fileTaskID = fileTask.getTaskId();
            event.code = fileTask.getStatus();
            HiApplication.getInstance().postBusEvent(event);
            GroupAppFileDBUtil.getInstance().updateByKey(fileTask, taskID);
        }
    }

    public HttpFileUploader(){
    }
}
