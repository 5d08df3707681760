/*
 * Manages two kinds of HTTP file downloads and reports their state to JavaScript listeners and to
 * the app event bus. HttpDownloadFile entries live in downloadFiles under keys of the form appId +
 * "#" + fid and mirror rows kept by FileListDao. They move through startDownload, resumeTask,
 * checkNetworkAndDownload and runDownload, which schedules a ranged download into a temporary file
 * and renames it to a cache path once the byte counts match. GroupAppFileEntity tasks come from
 * downloadFileByUrl, are stored through GroupAppFileDBUtil, wait in the static downloadQueue and
 * are handed by processQueue to downloadTasks and resumeDownload, which report through
 * CallJsFunctionEvent functions whose names end in the task's extraInfo. appId must be set first,
 * because isReady and the status queries return early while it is null; runningCount, guarded by
 * the class lock, starts NetworkChangeService with the first runDownload transfer and stops it
 * with the last.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.HttpDownloadActivity;
import com.baidu.hi.activities.LocalFileActivity;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.otto.FileProgressEvent;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.file.view.FileOpenExcess;
import com.baidu.hi.group.bean.GroupAppFileEntity;
import com.baidu.hi.group.database.GroupAppFileDBUtil;
import com.baidu.hi.group.otto.AppFileDoneEvent;
import com.baidu.hi.http.HttpTransferCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.services.NetworkChangeService;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.io.File;
import java.io.Serializable;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * All state sits on the single instance from getInstance; downloadFiles and downloadTasks are
 * plain HashMaps that are read and written both by callers and by thread-pool tasks and transfer
 * callbacks.
 */
public class HttpFileDownloadLogic {

    /**
     * volatile so the double-checked test in getInstance sees a fully built instance from other
     * threads.
     */
    private static volatile HttpFileDownloadLogic instance = null;
    /**
     * Keys are appId + "#" + fid when built by addCallbacks, openOrDownloadFile and the status
     * queries; reloadFilesFromDb uses the database fid column, which holds the same combined form,
     * as the key.
     */
    private final HashMap<String, HttpDownloadFile> downloadFiles = new HashMap<>();
    /**
     * While this is null, isReady fails, so most per-file operations return early and the status
     * queries return null.
     */
    String appId;
    /**
     * Changed only inside blocks that hold the HttpFileDownloadLogic class lock: incremented when
     * a runDownload task starts a transfer and decremented in that transfer's onFinish.
     */
    int runningCount ;
    /**
     * Task id of the entity processQueue most recently took from the queue.
     */
    private String activeTaskId;
    private String currentFolder;
    /**
     * Handle of the most recently scheduled runDownload task; downloadFutureKey names its file, so
     * a new runDownload for the same key can cancel a task still waiting out its delay.
     */
    private Future downloadFuture;
    private String downloadFutureKey;
    /**
     * Only the file with this key gets FileStatusUpdateEvent and FileProgressEvent bus events; JS
     * callbacks are told about every file that has listeners.
     */
    String currentFileKey;
    /**
     * Static and created together with the instance in getInstance, so it is null until
     * getInstance has run once; the synchronized wrapper makes single add, get and remove calls
     * atomic.
     */
    static List<GroupAppFileEntity> downloadQueue;
    /**
     * Maps task id to the entity taken off the queue; resumeTaskById, cancelTaskDownload and
     * setTaskFailed look tasks up here, and resumeDownload removes an entry only after a complete
     * download.
     */
    final HashMap<String, GroupAppFileEntity> downloadTasks = new HashMap<>();

    public String getActiveTaskId() {
        return activeTaskId;
    }

    public String getCurrentFileKey() {
        return currentFileKey;
    }

    public void setCurrentFileKey(String currentFileKey) {
        this.currentFileKey = currentFileKey;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Returns null for a key that was never added or was removed by cancel, failure or removal.
     */
    public HttpDownloadFile getDownloadFile(String key) {
        return downloadFiles.get(key);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCurrentFolder() {
        return currentFolder;
    }

    public void setCurrentFolder(String currentFolder) {
        this.currentFolder = currentFolder;
    }

    /**
     * The method is already synchronized, so the inner check and lock repeat that guard; the queue
     * is built in the same step, which makes downloadQueue non-null once any instance exists.
     */
    public static synchronized HttpFileDownloadLogic getInstance() {
        if (instance == null) {
            synchronized (HttpFileDownloadLogic.class) {
                if (instance == null) {
                    instance = new HttpFileDownloadLogic();
                    downloadQueue = Collections.synchronizedList(new ArrayList<GroupAppFileEntity>());
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the whole map with fresh objects built from database rows whose fid contains '#',
     * so any JsCallback lists, progress steps and percentages held by the old entries are dropped.
     */
    public void reloadFilesFromDb() {
        downloadFiles.clear();
        List<FileTransferRecord> files
                = FileListDao.getInstance().findListBy("fid like ? ", new String[]{"%#%"}, null);
        if (files != null) {
            for (FileTransferRecord ft : files) {
                if (ft != null && ft.getFid() != null) {
                    HttpDownloadFile file = new HttpDownloadFile();
                    file.setStatus(ft.getStatus());
                    // The LIKE filter guarantees a '#', so the fid becomes everything after the
                    // first one; for example "app1#abc" gives fid "abc" and "a#b#c" gives "b#c",
                    // while the full "app1#abc" stays the primary key.
                    int index = ft.getFid().indexOf("#");
                    if (index < ft.getFid().length()) {
                        file.setFid(ft.getFid().substring(index + 1));
                    }
                    file.setDownload_url(ft.getDownload_url());
                    file.setFileType(FileTypeDetector.detectFileType(ft.getSuffix()));
                    file.setPrimaryKey(ft.getFid());
                    file.setExtension(ft.getSuffix());
                    file.setFileLocalPath(ft.getPath());
                    file.setFile_size(ft.getSize());
                    file.setFinishTime(ft.getTime());
                    file.setName(ft.getName());
                    file.setThumbnail_url(ft.getThumbnail_url());
                    downloadFiles.put(ft.getFid(), file);
                }
            }
        }
        LogUtil.d("HttpFileDownloadLogic", "初始化map,map长度:" + downloadFiles.keySet().size());
    }

    /**
     * Ignores unknown keys and files already at status 8 or 9, which this method and runDownload
     * set, so one file is not pushed into the network check twice; otherwise marks it 8 and
     * continues.
     */
    public void resumeTask(String key) {
        HttpDownloadFile file = downloadFiles.get(key);
        if (!isReady(file) || file.getStatus() == 8
                || file.getStatus() == 9) {
            return;
        }
        LogUtil.d("HttpFileDownloadLogic", "继续下载任务:" + key);
        file.setStatus(8);
        checkNetworkAndDownload(key);
    }

    /**
     * Refuses files at 7, 8 or 9 and marks the passed object 7. What gets resumed is the entry
     * stored under its key, which is either this object or an earlier one that stays in place.
     */
    public void startDownload(HttpDownloadFile file) {
        if (!isReady(file) || file.getStatus() == 7
                || file.getStatus() == 8
                || file.getStatus() == 9) {
            return;
        }
        file.setStatus(7);
        LogUtil.e("HttpFileDownloadLogic", "开始下载:" + file.getPrimaryKey() + ",名字:" + file.getName());
        HttpDownloadFile f = downloadFiles.get(file.getPrimaryKey());
        // An unknown key stores the passed object itself with a temporary path built from appId
        // and fid, and writes its database row before resuming.
        if (f == null) {
            file.setFileLocalPath(OpenFileUtil.getTempFilePath(appId, file.getFid()));
            downloadFiles.put(file.getPrimaryKey(), file);
            //插入数据库
            saveFileToDb(file);
            f = file;
        } else {
            // This shape (callbacks present, status 0, no path) is the placeholder addCallbacks
            // creates for a file someone listens to before it exists; the real file replaces it
            // but inherits its listeners and progress step.
            if (f.getCallbacks() != null
                    && f.getStatus() == 0 && f.getFileLocalPath() == null) {
                file.setFileLocalPath(OpenFileUtil.getTempFilePath(appId, file.getFid()));
                // 原有的进度步长及回调
                file.setProgressStep(f.getProgressStep());
                file.setCallbacks(f.getCallbacks());
                downloadFiles.put(file.getPrimaryKey(), file);
                //插入数据库
                saveFileToDb(file);
                f = file;
            }
        }
        // Resumes by key, so an existing entry that is not a placeholder is resumed as stored, and
        // the status 7 set above stays on the passed object only.
        resumeTask(f.getPrimaryKey());
    }

    /**
     * Cleanup for a failed transfer: the database row is deleted on a pool thread, the map entry
     * and partial file are removed, and listeners are told status 5; null input is ignored.
     */
    void handleDownloadFailure(final HttpDownloadFile file) {
        if (file == null) {
            return;
        }
        LogUtil.e("HttpFileDownloadLogic", "下载失败:" + file.getPrimaryKey() + ",名字:" + file.getName());
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                FileListDao.getInstance().deleteFile(file.getPrimaryKey());
            }
        });
        downloadFiles.remove(file.getPrimaryKey());
        //删除文件
        if (file.getFileLocalPath() != null ) {
            boolean isDelete = new File(file.getFileLocalPath()).delete();
            if (!isDelete) {
                LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + file.getFileLocalPath());
            }
        }
        // Works after the map removal because notifyStatus uses the callback list on the object
        // itself; the status 5 it sets is what runDownload's onFinish checks to skip its own
        // completion work.
        notifyStatus(file, new int[]{5});
        if (file.getPrimaryKey() != null && file.getPrimaryKey().equals(currentFileKey)) {
            HiApplication.getInstance().postBusEvent(new FileStatusUpdateEvent(file.getPrimaryKey(), 5,
                    0, null));
        }
    }

    /**
     * The record is filled on the calling thread, so later changes to the file object do not reach
     * the database write that runs on the pool; status and time are not set on it here.
     */
    private void saveFileToDb(final HttpDownloadFile file) {
        LogUtil.d("HttpFileDownloadLogic", "更新数据库:" + file.getPrimaryKey() + ",名字:" + file.getName());
        final FileTransferRecord record = new FileTransferRecord();
        record.setDownload_url(file.getDownload_url());
        record.setFid(file.getPrimaryKey());
        record.setName(file.getName());
        record.setPath(file.getFileLocalPath());
        record.setSize(file.getFile_size());
        record.setSuffix(file.getExtension());
        record.setThumbnail_url(file.getThumbnail_url());
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                FileListDao.getInstance().replaceOne(record);
            }
        });
    }

    /**
     * Removes the file entirely: the database row goes on a pool thread, the entry leaves the map,
     * and the partial file is deleted. Status 4 is set before listeners and the bus are told.
     */
    public void cancelDownload(final String fileKey) {
        HttpDownloadFile file = downloadFiles.get(fileKey);
        if (!isReady(file)) {
            return;
        }
        LogUtil.d("HttpFileDownloadLogic", "取消下载任务:" + fileKey + ",名字:" + file.getName());
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                FileListDao.getInstance().deleteFile(fileKey);
            }
        });
        file.setStatus(4);
        downloadFiles.remove(fileKey);
        //删除文件
        if (file.getFileLocalPath() != null) {
            boolean isDelete = new File(file.getFileLocalPath()).delete();
            if (!isDelete) {
                LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + file.getFileLocalPath());
            }
        }
        // notifyStatus would return anyway when the list is null; the guard only skips that call.
        if (file.getCallbacks() != null) {
            notifyStatus(file, new int[]{4});
        }
        if (fileKey != null && fileKey.equals(currentFileKey)) {
            HiApplication.getInstance().postBusEvent(new FileStatusUpdateEvent(file.getPrimaryKey(), 4,
                    0, null));
        }
    }

    /**
     * Does not check status or whether the file is on disk; canOpenFile makes that check for
     * openOrDownloadFile before this is reached.
     */
    public boolean openDownloadedFile(Context context, String fileKey) {
        HttpDownloadFile file = downloadFiles.get(fileKey);
        if (!isReady(file)) {
            return false;
        }
        LogUtil.d("HttpFileDownloadLogic", "打开文件:" + fileKey + ",名字:" + file.getName());
        // Lower-cased with Locale.US so the preview check does not depend on the device language.
        String extension = file.getExtension().toLowerCase(Locale.US);
        //预览型文件
        if (OpenFileUtil.isPreviewable(extension)) {
            // Previewable types open in the in-app office viewer; all other types go through the
            // FileOpenExcess screen.
            OpenFileUtil.openOfficeFile(
                    context, file.getFileLocalPath(), file.getName(), extension, null, null);
        } else {
            FShareFile fileModel = new FShareFile();
            fileModel.filePath = file.getFileLocalPath();
            fileModel.fileName = file.getName();
            fileModel.fileReadableLength = FileUtil.formatFileSizeOneDecimal(file.getFile_size());
            Intent intent = new Intent(context, FileOpenExcess.class);
            // The file model is passed through a static setter rather than the intent, so it must
            // be set before startActivity, as it is here.
            FileOpenExcess.setFShareFile(fileModel);
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Needs no appId and no map entry; a path that does not exist returns false and a file whose
     * extension cannot be read uses the generic viewer.
     */
    public boolean openLocalFile(Context context, String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            String exten = FileUtil.getFileExtension(file.getName());
            if (exten != null && OpenFileUtil.isPreviewable(exten)) {
                OpenFileUtil.openOfficeFile(context,
                        file.getAbsolutePath(), file.getName(), exten, null, null);
            } else {
                FShareFile fileModel = new FShareFile();
                fileModel.filePath = file.getAbsolutePath();
                fileModel.fileName = file.getName();
                fileModel.fileReadableLength = FileUtil.formatFileSizeOneDecimal(file.length());
                Intent intent = new Intent(context, FileOpenExcess.class);
                FileOpenExcess.setFShareFile(fileModel);
                context.startActivity(intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Lists this app's completed files, newest finish time first. A completed entry whose file is
     * missing or whose length differs from the recorded size is deleted from disk and reset to
     * status 0 as a side effect.
     */
    public List<HttpDownloadFile> getLocalFiles() {
        List<HttpDownloadFile> localFiles = new ArrayList<>();
        if (appId == null) {
            return localFiles;
        }
        for (String key : downloadFiles.keySet()) {
            // The "#" keeps prefix matching to this app's keys, for example "a1#x" matches appId
            // "a1" while "a10#x" does not.
            if (key.startsWith(appId + "#")) {
                HttpDownloadFile file = downloadFiles.get(key);
                if (file != null) {
                    if (file.getStatus() == 3
                            && file.getFileLocalPath() != null) {
                        File fd = new File(file.getFileLocalPath());
                        // A length check rather than existence alone, so a truncated file is not
                        // offered; a size of 0 matches an empty file.
                        if (fd.exists() && fd.length() == file.getFile_size()) {
                            localFiles.add(downloadFiles.get(key));
                        } else {
                            //删除文件
                            boolean isDelete = fd.delete();
                            if (!isDelete) {
                                LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + fd.getName());
                            }
                            file.setStatus(0);
                        }
                    }
                }
            }
        }
        // Passing rg before lf reverses the order CommonUtils.compare gives for (lf, rg), so
        // entries with finish times 100 and 200 come out as 200 then 100.
        Collections.sort(localFiles, new Comparator<HttpDownloadFile>() {

            @Override
            public int compare(HttpDownloadFile lf, HttpDownloadFile rg) {
                return compareByFinishTime(lf, rg);
            }

            public int compareByFinishTime(HttpDownloadFile lf, HttpDownloadFile rg) {
                return CommonUtils.compare(rg.getFinishTime(), lf.getFinishTime());
            }
        });
        LogUtil.d("HttpFileDownloadLogic", "获取本地文件,size:" + localFiles.size());
        return localFiles;
    }

    /**
     * Sets the status and posts a bus event for the current file only; unlike notifyStatus it does
     * not call the JS listeners.
     */
    void setStatusAndNotify(HttpDownloadFile file, int status) {
        if (file == null) {
            return;
        }
        file.setStatus(status);
        if (file.getPrimaryKey() != null && file.getPrimaryKey().equals(currentFileKey)) {
            HiApplication.getInstance().postBusEvent(new FileStatusUpdateEvent(file.getPrimaryKey(), status,
                    0, null));
        }
    }

    /**
     * Unknown keys or a missing appId go straight to failure cleanup. Otherwise the file is marked
     * 9 and a task is scheduled after a one-second delay, which starts the ranged transfer only if
     * nothing changed the status during that delay.
     */
    void runDownload(final String fileKey) {
        final HttpDownloadFile downloadFile = downloadFiles.get(fileKey);
        if (!isReady(downloadFile)) {
            LogUtil.e("HttpFileDownloadLogic", "下载失败-->" + fileKey + "   file:"
                    + (downloadFile == null ? "" : downloadFile.getDownload_url())
                    + ",appid:" + (appId == null ? "" : appId));
            //删除临时数据
            handleDownloadFailure(downloadFile);
            return;
        }
        setStatusAndNotify(downloadFile, 9);
        //塞入任务队列
        if (downloadFuture != null && fileKey != null && fileKey.equals(downloadFutureKey)) {
            downloadFuture.cancel(true);
        }
        downloadFutureKey = fileKey;
        downloadFuture = ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("HttpFileDownloadLogic", "等待下载");
                // The status is checked again under the file's lock, so a pause or cancel that
                // lands during the delay stops the task here.
                synchronized (downloadFile) {
                    if (downloadFile.getStatus() != 9) {
                        return;
                    }
                    synchronized (HttpFileDownloadLogic.class) {
                        // The first running transfer starts NetworkChangeService;
                        // stopNetworkServiceIfLastDownload stops it when the count is back at one.
                        runningCount++;
                        if (runningCount == 1) {
                            HiApplication.context.startService(new Intent(HiApplication.context, NetworkChangeService.class));
                        }
                    }
                    LogUtil.d("HttpFileDownloadLogic", "" + downloadFile.getPrimaryKey()
                            + "    " + downloadFile.toString());

                    // The database row is set to 1 before the request is made, on this pool
                    // thread.
                    FileListDao.getInstance().updateStatus(fileKey, 1);


                    // 开始下载
                    if (downloadFile.getFileLocalPath() != null) {
                        File file = new File(downloadFile.getFileLocalPath());
                        //创建文件（可选）
                        FileUtil.ensureFileExists(downloadFile.getFileLocalPath());
                        //回调获取信息
                        final Map<String, String> responseHeaders = new HashMap<>();
                        // Bytes already on disk, captured once before the request, so onProgress
                        // can add them to the bytes received in this session.
                        final long localLength = file.length();
                        // Splits the temp path into a directory ending in '/' and a file name, for
                        // example "/d/cache/f.tmp" gives "/d/cache/" and "f.tmp"; with no slash
                        // the directory is "" and the name is the whole path.
                        int last= downloadFile.getFileLocalPath().lastIndexOf('/');
                        HttpClientManager.getInstance().resumeDownload(downloadFile.getDownload_url(),
                                downloadFile.getFileLocalPath().substring(0,last+1),
                                downloadFile.getFileLocalPath().substring(last+1),
                                buildRangeHeader(downloadFile.getDownload_url(),  file.length()), file.length(),new HttpTransferCallback() {
                                    // Starts from the stored percent so the progress-step
                                    // threshold is measured from the last value listeners already
                                    // heard.
                                    int notifiedPercent = downloadFile.getPercent();

                                    @Override
                                    public void onSuccess(int i, HttpHeader[] httpHeaders, String s) {

                                    }

                                    @Override
                                    public void onProxy(Proxy proxy) {

                                    }

                                    @Override
                                    public void onNotify(String response) {

                                    }

                                    @Override
                                    public boolean onOpen(Response response) {
                                        LogUtil.d("HttpFileDownloadLogic", "下载打开链接,准备下载");
                                        long responseLength = -1;
                                        ResponseBody body = response.body();
                                        if (body != null) {
                                            responseLength = body.contentLength();
                                        }

                                        // 断点续传返回的是完整文件时，删除已有的部分文件
                                        if (response.code() == 206) {
                                            if (responseLength == downloadFile.getFile_size()) {
                                                boolean isDelete = file.delete();
                                                if (!isDelete) {
                                                    LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + file.getName());
                                                }
                                            }
                                        } else {
                                            boolean isDelete = file.delete();
                                            if (!isDelete) {
                                                LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + file.getName());
                                            }
                                        }
                                        responseHeaders.put("File-Length", response.header("File-Length"));
                                        responseHeaders.put("Content-Length", response.header("Content-Length"));
                                        // 设置全局的下载状态为正在下载
                                        if (downloadFile.getStatus() == 9) {
                                            setStatusAndNotify(downloadFile, 1);
                                            downloadFile.setGoing(true);
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    }

                                    @Override
                                    public void onProgress(long progress, long length) {
                                        // Percent counts the bytes from earlier sessions, for
                                        // example 400 on disk plus 100 received of a 1000-byte
                                        // file gives 50. With a recorded size of 0 the double
                                        // division gives Infinity, or NaN if no bytes were
                                        // counted, which the int cast turns into Integer.MAX_VALUE
                                        // or 0.
                                        int currentPercent = (int) ((localLength + progress) * 100.0 / downloadFile.getFile_size());
                                        int lastPercent = notifiedPercent;
                                        downloadFile.setPercent(currentPercent);
                                        if (downloadFile.getStatus() == 1) {
                                            if (downloadFile.getPrimaryKey() != null && downloadFile.getPrimaryKey().equals(currentFileKey)) {
                                                HiApplication.getInstance().postBusEvent(new FileProgressEvent(downloadFile.getPrimaryKey(),
                                                        currentPercent));
                                            }
                                            // JS listeners hear progress only when it has moved at
                                            // least progressStep points since the last notified
                                            // percent. The bus event above fires on every
                                            // callback, but only for currentFileKey.
                                            if (currentPercent - lastPercent >= downloadFile.getProgressStep()) {
                                                // Moves forward only when a notification is sent;
                                                // with a step of 5 and a last notified 10, 14 sends
                                                // nothing and 15 notifies and becomes the new base.
                                                notifiedPercent = currentPercent;
                                                notifyStatus(downloadFile, new int[]{1});
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(int code,HttpHeader[] headers,  String msg) {
                                        LogUtil.e("HttpFileDownloadLogic", "download error! code: " + code + "; msg: " + msg);
                                        // A code of -2 is logged only; any other code removes the
                                        // file, its row and its partial data.
                                        if (code != -2) {
                                            handleDownloadFailure(downloadFile);
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        // 下载任务正常终止，更改下载状态，进行收尾工作
                                        try {
                                            if (downloadFile.getStatus() == 5) {
                                                stopNetworkServiceIfLastDownload();
                                                return;
                                            }
                                            String fileLength = responseHeaders.get("File-Length");
                                            String contentLength = responseHeaders.get("Content-Length");
                                            String localFileLength = String.valueOf(file.length());
                                            // Any of three matches counts as complete, for example
                                            // 1000 bytes on disk equal to a File-Length header of
                                            // "1000", or, after a ranged request whose
                                            // Content-Length is only the remaining 600 bytes,
                                            // equal to the recorded size of 1000.
                                            if (localFileLength.equals(fileLength) || localFileLength.equals(contentLength)
                                                    || file.length() == downloadFile.getFile_size()) {
                                                // A matching header replaces the recorded size; a
                                                // missing header is null and never equals the length
                                                // string.
                                                if (localFileLength.equals(fileLength)) {
                                                    downloadFile.setFile_size(Long.parseLong(fileLength));
                                                } else if (localFileLength.equals(contentLength)) {
                                                    downloadFile.setFile_size(Long.parseLong(contentLength));
                                                }
                                                // The cache path is set before listeners hear status
                                                // 3 and before the database row is updated, so both
                                                // see the final location the rename then moves the
                                                // temp file to.
                                                downloadFile.setFileLocalPath(
                                                        OpenFileUtil.getCachePath(appId, downloadFile.getName(),
                                                                downloadFile.getExtension()));
                                                notifyStatus(downloadFile, new int[]{3});
                                                downloadFile.setFinishTime(System.currentTimeMillis());
                                                FileListDao.getInstance().updateDownloadInfo(fileKey,
                                                        downloadFile.getFile_size(), downloadFile.getFinishTime(),
                                                        3, downloadFile.getFileLocalPath());
                                                // 临时文件移动到缓存路径
                                                if (!file.renameTo(new File(downloadFile.getFileLocalPath()))) {
                                                    LogUtil.e("HttpFileDownloadLogic", "rename failed "
                                                            + file.getName() + " to " + downloadFile.getFileLocalPath());
                                                }

                                                if (downloadFile.getPrimaryKey() != null
                                                        && downloadFile.getPrimaryKey().equals(currentFileKey)) {
                                                    HiApplication.getInstance().postBusEvent(
                                                            new FileStatusUpdateEvent(downloadFile.getPrimaryKey(),
                                                                    3, 0, null));
                                                }
                                            } else {
                                                // A size mismatch counts as failure only while the
                                                // status is 1; after a pause the partial file stays
                                                // for the next ranged request.
                                                if (downloadFile.getStatus() == 1) {
                                                    LogUtil.e("HttpFileDownloadLogic", "下载失败, 文件大小不一致");
                                                    handleDownloadFailure(downloadFile);
                                                }
                                            }
                                            // Runs before the finally block decrements
                                            // runningCount, so a count of 1 here means this was
                                            // the last running transfer.
                                            stopNetworkServiceIfLastDownload();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // Runs even when the completion work throws, so the
                                            // counter and the going flag always come back.
                                            downloadFile.setGoing(false);
                                            synchronized (HttpFileDownloadLogic.class) {
                                                runningCount--;
                                            }
                                        }
                                    }
                                }
                        );
                    }
                }
            }
        }, 1000);
    }

    /**
     * Stops NetworkChangeService when the caller is the last running download, that is while
     * runningCount is still 1 because the caller decrements it afterwards.
     */
    private void stopNetworkServiceIfLastDownload() {
        synchronized (HttpFileDownloadLogic.class) {
            if (runningCount == 1) {
                HiApplication.context.stopService(new Intent(HiApplication.context, NetworkChangeService.class));
            }
        }
    }


    /**
     * The URL is not used. The position is the local file length, for example 400 gives
     * "bytes=400-" and an empty or new file gives "bytes=0-", which asks for the whole file.
     */
    HttpHeader[] buildRangeHeader(String url, long position) {
        return new HttpHeader[]{new HttpHeader("Range", "bytes="+position+"-")};
    }

    /**
     * Without a network, a 401 completion is reported for a blank entity, whose null extraInfo
     * turns the function name suffix into "null". With a network, a pool task creates and stores
     * the task, reports its id, gives it a unique local name and starts the queue.
     */
    public void downloadFileByUrl(final String downLoadUrl, final String fileName,
            final int size, final String fileMD5, final int taskCount, final String extraInfo) {
        LogUtil.d("HttpFileDownloadLogic",
                "downloadFileByUrl: " + downLoadUrl + " : " + fileName + " : " + size + " : " + fileMD5 + " : "
                        + taskCount);
        if (!NetworkUtil.isNetworkConnected(HiApplication.context)) {
            GroupAppFileEntity entity = new GroupAppFileEntity();
            notifyCompletion(entity, 401, "当前没有网络连接", false);
        } else {
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("HttpFileDownloadLogic", "有网络，开始下载");
                    // A random UUID with its dashes removed, 32 hex characters, becomes the task
                    // id that JS uses for resume and cancel.
                    String taskID = UUID.randomUUID().toString().replace("-", "").trim();
                    String baseName = toBaseName(fileName);
                    // The id was generated just above, so this lookup finds a row only if the
                    // database already holds that same id.
                    GroupAppFileEntity entityDb = (GroupAppFileEntity) GroupAppFileDBUtil.getInstance().get(taskID);
                    GroupAppFileEntity entity;
                    if (entityDb != null) {
                        entity = entityDb;
                        entity.setExtraInfo(extraInfo);
                        LogUtil.d("HttpFileDownloadLogic", "get data from db: " + entity.toString());
                        downloadQueue.add(entity);
                        CallJsFunctionEvent.callFunction("DOWNLODE_FILE_READY_CALLBACK" + extraInfo, taskID);
                    } else {
                        entity = new GroupAppFileEntity();
                        entity.setTaskId(taskID);
                        entity.setName(baseName);
                        entity.setSize(size);
                        entity.setMd5(fileMD5);
                        entity.setUrl(downLoadUrl);
                        // Starts from the plain base name in the download folder; the loop below
                        // changes it if a non-empty file is already there.
                        entity.setFileStaticPath(Constant.DOWNLOAD_PATH + entity.getName());
                        entity.setProcess(0);
                        entity.setOffset(0);
                        entity.setStatus(0);
                        entity.setUploadOrDownload(1);
                        entity.setReferenceCount(taskCount);
                        entity.setExtraInfo(extraInfo);
                        LogUtil.d("HttpFileDownloadLogic", "new data: " + entity.toString());
                        long value = GroupAppFileDBUtil.getInstance().insertValue(entity);
                        // A failed insert reports 400, yet the entity is still queued and
                        // downloaded.
                        if (value > 0) {
                            CallJsFunctionEvent.callFunction("DOWNLODE_FILE_READY_CALLBACK" + extraInfo, taskID);
                        } else {
                            notifyCompletion(entity, 400, "插入数据库失败", false);
                        }
                        downloadQueue.add(entity);
                    }
                    String filename = baseName;
                    File file = new File(entity.getFileStaticPath());
                    // The extension comes from the base name, and the name loses only its last dot
                    // part, so "a.tar.gz" gives the stem "a.tar".
                    String extension = FileUtil.getFileExtension(filename);
                    if (filename.contains(".")) {
                        filename = filename.substring(0, filename.lastIndexOf("."));
                    }
                    String path = entity.getFileStaticPath();
                    int i = 1;
                    // 同名文件已存在时，在文件名后追加序号
                    while (file.exists() && file.length() > 0) {
                        if (filename.contains("(")) {
                            String str = filename.substring(0, filename.lastIndexOf("("));
                            filename = str + "(" + i + ")";
                        } else {
                            filename = filename + "(" + i + ")";
                        }
                        LogUtil.d("HttpFileDownloadLogic", "filename: " + filename);
                        path = Constant.DOWNLOAD_PATH + filename + "." + extension;
                        file = new File(path);
                        i++;
                    }
                    // Name and path are rebuilt as stem + "." + extension even when the loop did
                    // not run, and the database row is updated to match.
                    entity.setName(filename + "." + extension);
                    entity.setFileStaticPath(path);
                    GroupAppFileDBUtil.getInstance().updateByKey(entity, entity.getTaskId());
                    LogUtil.d("HttpFileDownloadLogic", "准备进行下载");
                    // Starts up to three queued entries; each finished one calls back here and
                    // pulls one more while the queue is not empty.
                    processQueue(3, new ResultCallback() {
                        @Override
                        public void onResult(Object obj) {
                            if (downloadQueue != null && downloadQueue.size() > 0) {
                                processQueue(1, this);
                            } else {
                                LogUtil.d("HttpFileDownloadLogic", "队列所有任务下载完成");
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Keeps only the part after the last '/' or '\\', for example "dir\\sub/a.txt" gives "a.txt";
     * null stays null.
     */
    private static String toBaseName(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return new File(base).getName();
    }

    /**
     * Synchronized on the instance so two callers do not take the same entries; each taken entity
     * leaves the queue, becomes activeTaskId, is marked 2, is stored in downloadTasks and starts
     * as a non-resume download.
     */
    synchronized void processQueue(int size, final ResultCallback callback) {
        LogUtil.d("HttpFileDownloadLogic", "进入下载:" + downloadQueue.size());
        for (int i = 0; i < size; i++) {
            if (i < downloadQueue.size()) {
                GroupAppFileEntity entity = downloadQueue.get(i);
                downloadQueue.remove(entity);
                activeTaskId = entity.getTaskId();
                entity.setStatus(2);
                downloadTasks.put(activeTaskId, entity);
                resumeDownload(entity.getTaskId(), callback, false);
            } else {
                LogUtil.d("HttpFileDownloadLogic", "当前下载值超过队列大小");
            }
        }
    }

    /**
     * A separate path that reports to a DownloadCallback instead of JS functions, waits 100 ms,
     * and neither queues the entity nor writes it to the database.
     */
    public void startDownloadTask(final GroupAppFileEntity entity, final DownloadCallback callback) {
        LogUtil.d("HttpFileDownloadLogic","setStartDownloadByUrl start:" + entity.getTaskId());
        ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
            @Override
            public void run() {
                entity.setStatus(2);
                File file = new File(entity.getFileStaticPath());
                //创建文件（可选）
                FileUtil.ensureFileExists(entity.getFileStaticPath());
                final long localLength = file.length();
                int last = entity.getFileStaticPath().lastIndexOf('/');
                HttpClientManager.getInstance().download(entity.getUrl(),
                        entity.getFileStaticPath().substring(0, last + 1),
                        entity.getFileStaticPath().substring(last + 1),
                        buildRangeHeader(entity.getUrl(), file.length()), new HttpTransferCallback() {
                            long lastBytes = 0;
                            int lastPercent = 0;
                            final Calendar calendar = Calendar.getInstance();
                            int lastSecond = calendar.get(Calendar.SECOND);
                            int speed = 0;
                            int currentSecond;

                            @Override
                            public void onSuccess(int i, HttpHeader[] httpHeaders, String s) {

                            }

                            @Override
                            public void onProxy(Proxy proxy) {

                            }

                            @Override
                            public void onNotify(String response) {

                            }

                            @Override
                            public boolean onOpen(Response response) {
                                // The total size is the part after '/' in Content-Range, for
                                // example "bytes 400-999/1000" gives 1000; without that header the
                                // size stays as it was.
                                String fileLength = response.header("Content-Range");
                                if (fileLength != null) {
                                    String size = fileLength.substring(fileLength.indexOf("/") + 1);
                                    LogUtil.d("HttpFileDownloadLogic", "response code: " + response.code() + ":" + size);
                                    entity.setSize(Long.valueOf(size));
                                }
                                callback.onProgress(entity);
                                LogUtil.d("HttpFileDownloadLogic", "下载打开链接,准备下载");
                                return true;
                            }

                            @Override
                            public void onFinish() {
                                // Complete only when the bytes on disk equal the entity size;
                                // otherwise status 3, which cancelTaskDownload sets, reports a
                                // cancel, and anything else is marked 4, its file deleted and
                                // reported as an error.
                                if (file.length() == entity.getSize()) {
                                    entity.setStatus(1);
                                    LogUtil.d("HttpFileDownloadLogic", "下载完成，更新数据库: " + entity.toString());
                                    callback.onComplete(entity);
                                } else {
                                    if (entity.getStatus() == 3) {
                                        callback.onCancel(entity);
                                    } else {
                                        entity.setStatus(4);
                                        LogUtil.d("HttpFileDownloadLogic", "下载失败");
                                        // true only when the file exists and its deletion failed,
                                        // which is the case that gets logged.
                                        boolean isDelete = file.exists() && !file.delete();
                                        if (isDelete) {
                                            LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + file.getName());
                                        }
                                        callback.onError(entity);
                                    }
                                }
                            }

                            @Override
                            public void onProgress(long currentLength, long totalLength) {
                                // Progress is ignored once a cancel or error has moved the status
                                // off 2.
                                if (entity.getStatus() != 2) {
                                    return;
                                }
                                int currentPercent = (int) ((localLength + currentLength) * 100.0 / entity.getSize());
                                float lastProcess = entity.getProcess();
                                entity.setProcess(currentPercent / 100f);
                                entity.setOffset(localLength + currentLength);
                                if ((currentPercent - lastProcess) >= 1 && currentPercent < 101) {
                                    LogUtil.d("HttpFileDownloadLogic", entity.getExtraInfo() + " downloading: " + entity.getProcess());
                                    calendar.setTimeInMillis(System.currentTimeMillis());
                                    currentSecond = calendar.get(Calendar.SECOND);
                                    // The speed uses seconds within the minute, for example 5000
                                    // bytes between second 10 and second 12 gives 2500 per second;
                                    // a step from 59 to 0 counts as one second.
                                    if (currentSecond - lastSecond > 0) {
                                        speed = (int) (currentLength - lastBytes) / (currentSecond - lastSecond);
                                    }
                                    if (currentSecond == 0 && lastSecond == 59) {
                                        speed = (int) (currentLength - lastBytes);
                                    }
                                    lastBytes = currentLength;
                                    callback.onProgress(entity);
                                    lastSecond = currentSecond;
                                }
                                // Runs once for each new multiple of 5, for example at 10 and 15
                                // but not at 11 to 14; here it only resets status 2 and logs.
                                if (currentPercent % 5 == 0 && currentPercent != lastPercent) {
                                    lastPercent = currentPercent;
                                    entity.setStatus(2);
                                    LogUtil.d("HttpFileDownloadLogic", "进度达到5的倍数，更新数据库: " + entity.toString());
                                }
                            }

                            @Override
                            public void onError(int code, HttpHeader[] headers, String msg) {
                                LogUtil.e("HttpFileDownloadLogic", "FileNotFoundException:下载失败: code = " + code + "; msg = " + msg);
                                // -2 leaves the status alone; any other code marks the entity 4 so
                                // onFinish treats a short file as failed rather than cancelled.
                                if (code != -2) {
                                    entity.setStatus(4);
                                }
                            }
                });
            }
        }, 100);
    }

    /**
     * Runs the transfer for an entity already in downloadTasks, which processQueue and
     * resumeTaskById make sure of. It starts NetworkChangeService on each call without touching
     * runningCount, waits one second, then downloads from the current file length.
     */
    private void resumeDownload(final String taskID, final ResultCallback callback, final boolean isResume) {
        HiApplication.context.startService(new Intent(HiApplication.context, NetworkChangeService.class));
        final GroupAppFileEntity entity = downloadTasks.get(taskID);
        ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> downloadParams = new HashMap<>();
                File file = new File(entity.getFileStaticPath());
                //创建文件（可选）
                FileUtil.ensureFileExists(entity.getFileStaticPath());
                final long localLength = file.length();
                int last = entity.getFileStaticPath().lastIndexOf('/');
                HttpClientManager.getInstance().download(entity.getUrl(),
                        entity.getFileStaticPath().substring(0, last + 1),
                        entity.getFileStaticPath().substring(last + 1),
                        buildRangeHeader(entity.getUrl(), localLength),
                        new HttpTransferCallback() {
                    long lastBytes = 0;
                    int lastPercent = 0;
                    final Calendar calendar = Calendar.getInstance();
                    int lastSecond = calendar.get(Calendar.SECOND);
                    int speed = 0;
                    int currentSecond;

                            @Override
                            public void onSuccess(int i, HttpHeader[] httpHeaders, String s) {

                            }

                            @Override
                            public void onProxy(Proxy proxy) {

                            }

                            @Override
                            public void onNotify(String response) {

                            }

                            @Override
                            public boolean onOpen(Response response) {
                                // Blank or missing Content-Range leaves the size set when the task
                                // was created; otherwise the part after '/' is the new size.
                                String size = response.header("Content-Range");
                                if (StringUtil.isNotBlank(size)) {
                                    String filesize = size.substring(size.indexOf("/") + 1);
                                    LogUtil.d("HttpFileDownloadLogic", "response code: "
                                            + response.code() + ":" + filesize);
                                    entity.setSize(Long.valueOf(filesize));
                                }
                                LogUtil.d("HttpFileDownloadLogic", "下载打开链接,准备下载");
                                return true;
                            }

                            @Override
                            public void onFinish() {
                                // Only a full download writes the final row, reports code 200 and
                                // leaves downloadTasks; cancelled and failed tasks stay there, so
                                // resumeTaskById can still find them.
                                if (file.length() == entity.getSize()) {
                                    entity.setStatus(1);
                                    LogUtil.d("HttpFileDownloadLogic", "下载完成，更新数据库: " + entity.toString());
                                    GroupAppFileDBUtil.getInstance().updateByKey(entity, entity.getTaskId());
                                    notifyCompletion(entity, 200, "", isResume);
                                    downloadTasks.remove(entity.getTaskId());
                                } else {
                                    if (entity.getStatus() == 3) {
                                        // Status 3 comes from cancelTaskDownload and is reported
                                        // as code 203.
                                        notifyCompletion(entity, 203, "下载取消", isResume);
                                    } else {
                                        entity.setStatus(4);
                                        LogUtil.d("HttpFileDownloadLogic", "下载失败");
                                        boolean isDelete = file.exists() && !file.delete();
                                        if (isDelete) {
                                            LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + file.getName());
                                        }
                                        // Any other short file is marked 4, deleted, and reported
                                        // as code 401.
                                        notifyCompletion(entity, 401, "下载失败", isResume);
                                    }
                                }
                                // Called on every finish, whatever the outcome, so the queue chain
                                // in downloadFileByUrl moves on after failures too.
                                callback.onResult(entity);
                            }

                            @Override
                            public void onProgress(long progress, long length) {
                                if (entity.getStatus() != 2) {
                                    return;
                                }
                                int currentPercent = (int) ((localLength + progress) * 100.0 / entity.getSize());
                                // The stored fraction is turned back into whole percent points,
                                // for example 0.42 gives 42, so a new percent of 43 passes the
                                // one-point threshold below.
                                float lastProcess = Math.round(entity.getProcess() * 100);
                                entity.setProcess(currentPercent / 100f);
                                entity.setOffset(localLength + progress);
                                if ((currentPercent - lastProcess) >= 1 && currentPercent < 101) {
                                    LogUtil.d("HttpFileDownloadLogic", entity.getExtraInfo() + " downloading: " + entity.getProcess());
                                    // One map is reused for every progress report of this
                                    // transfer, so listeners receive the same map object each time
                                    // with new values.
                                    downloadParams.put("taskID", entity.getTaskId());
                                    downloadParams.put("progress", entity.getProcess());
                                    calendar.setTimeInMillis(System.currentTimeMillis());
                                    currentSecond = calendar.get(Calendar.SECOND);
                                    if (currentSecond - lastSecond > 0) {
                                        speed = (int) (progress - lastBytes) / (currentSecond - lastSecond);
                                    }
                                    if (currentSecond == 0 && lastSecond == 59) {
                                        speed = (int) (progress - lastBytes);
                                    }
                                    lastBytes = progress;
                                    downloadParams.put("speed", speed);
                                    // Resumed tasks report through the RESUME_ function names and
                                    // new downloads through the DOWNLODE_ ones, each followed by
                                    // the task's extraInfo.
                                    if (isResume) {
                                        CallJsFunctionEvent.callFunction("RESUME_FILE_PROGRESS_CALLBACK" + entity.getExtraInfo(), downloadParams);
                                    } else {
                                        CallJsFunctionEvent.callFunction("DOWNLODE_FILE_PROGRESS_CALLBACK" + entity.getExtraInfo(), downloadParams);
                                    }
                                    lastSecond = currentSecond;
                                }
                                // Writes the database row each time the percent reaches a new
                                // multiple of 5, so a resume starts from a row at most a few
                                // points behind; a jump from 14 to 16 writes nothing for 15.
                                if (currentPercent % 5 == 0 && currentPercent != lastPercent) {
                                    lastPercent = currentPercent;
                                    entity.setStatus(2);
                                    LogUtil.d("HttpFileDownloadLogic", "进度达到5的倍数，更新数据库: " + entity.toString());
                                    GroupAppFileDBUtil.getInstance().updateByKey(entity, entity.getTaskId());
                                }
                            }

                            @Override
                            public void onError(int code, HttpHeader[] headers, String msg) {
                        LogUtil.e("HttpFileDownloadLogic", "IOException:下载失败: " + code + "; " + msg);
                        // Reports without changing the status: -2 gives code 400 with the
                        // open-stream message, any other code gives 203 with the cancel message.
                        if (code != -2) {
                            notifyCompletion(entity, 203, "下载取消", isResume);
                        } else {
                            notifyCompletion(entity, 400, "打开下载流失败", isResume);
                        }
                    }
                    });
            }
        }, 1000);
    }

    /**
     * JS receives taskID, the local path as fileID, the numeric code and a message; a null
     * extraInfo makes the function name end in "null".
     */
    void notifyCompletion(GroupAppFileEntity entity, int code, String msg, boolean isResume) {
        Map<String, Object> downloadParams = new HashMap<>();
        downloadParams.put("taskID", entity.getTaskId());
        downloadParams.put("fileID", entity.getFileStaticPath());
        downloadParams.put("code", code);
        downloadParams.put("error", msg);
        if (isResume) {
            CallJsFunctionEvent.callFunction("RESUME_FILE_COMPLETION_CALLBACK" + entity.getExtraInfo(), downloadParams);
        } else {
            CallJsFunctionEvent.callFunction("DOWNLODE_FILE_COMPLETE_CALLBACK" + entity.getExtraInfo(), downloadParams);
        }
    }

    /**
     * Gates runDownload on the network: with no connection and the download screen on top it shows
     * a notice, and on a paid mobile network it asks first. In both cases the left button puts the
     * file back to a status based on what is on disk.
     */
    private void checkNetworkAndDownload(final String fileKey) {
        DialogLogic.getInstance().dismissDialogsOf(BaseActivity.getTopActivity());
        // With no connection and another screen on top, there is no notice and the code goes on to
        // the Wi-Fi check.
        if (!NetworkUtil.isNetworkConnected(HiApplication.context)
                && BaseActivity.getTopActivity() instanceof HttpDownloadActivity) {
            DialogLogic.getInstance().showStringResDialogCancelable(
                    R.string.network_tile, R.string.not_network_content,
                    R.string.network_know_btn, new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            //恢复正常状态
                            restoreFileStatus(fileKey);
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }
                    }, false);
            return;
        }

        // Any type other than "WIFI", including null, counts as mobile unless HolyCardLogic
        // reports the free status.
        if (!"WIFI".equals(NetworkUtil.getNetType(HiApplication.context))
                && !HolyCardLogic.getInstance().isFreeStatus()) {
            if (BaseActivity.getTopActivity() instanceof HttpDownloadActivity) {
                DialogLogic.getInstance().showFourResDialogCancelable(
                        R.string.network_tile, R.string.not_wifi_down_content,
                        R.string.network_cancel_btn, R.string.network_down_btn,
                        new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                //恢复正常状态
                                restoreFileStatus(fileKey);
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                runDownload(fileKey);
                                return true;
                            }
                        }, false);
            } else {
                restoreFileStatus(fileKey);
            }
            return;
        }
        runDownload(fileKey);
    }

    /**
     * 根据本地文件情况恢复下载状态
     * */
    void restoreFileStatus(String fileKey){
        // Only the bus event for the current file is sent; JS listeners keep hearing the status
        // set before, such as 8 from resumeTask, until some other call notifies them.
        HttpDownloadFile fileTmp = downloadFiles.get(fileKey);
        if (fileTmp != null){
            String pathTmp = fileTmp.getFileLocalPath();
            if (pathTmp != null && new File(pathTmp).exists() && new File(pathTmp).length() != 0){
                // 已有下载内容，显示暂停状态
                setStatusAndNotify(fileTmp, 2);
            } else {
                // 没有下载内容，显示取消状态
                setStatusAndNotify(fileTmp,
                        4);
            }
        }else {
            setStatusAndNotify(null,
                    2);
        }
    }

    /**
     * notifyStatus sets status 2 and tells listeners before the request is cancelled by URL, so
     * the runDownload callbacks see 2 and keep the partial file; a pause during the one-second
     * delay stops the pending task before it connects.
     */
    public void pauseDownload(final String fileKey) {
        HttpDownloadFile file = downloadFiles.get(fileKey);
        if (!isReady(file)) {
            return;
        }
        LogUtil.d("HttpFileDownloadLogic", "暂停任务:" + fileKey + ",名字:" + file.getName());
        notifyStatus(file, new int[]{2});
        HttpClientManager.getInstance().cancelRequest(file.getDownload_url());
        if (fileKey != null && fileKey.equals(currentFileKey)) {
            HiApplication.getInstance().postBusEvent(new FileStatusUpdateEvent(file.getPrimaryKey(),
                    2, 0, null));
        }
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                FileListDao.getInstance().updateStatus(fileKey, 2);
            }
        });
    }

    /**
     * Pauses every file that is downloading (1) or waiting in the delayed start (9); pauseDownload
     * does not change the map, so the key loop is not disturbed.
     */
    public void pauseAll() {
        for (String fileKey : downloadFiles.keySet()) {
            if (downloadFiles.get(fileKey).getStatus() == 1
                    || downloadFiles.get(fileKey).getStatus() == 9) {
                pauseDownload(fileKey);
            }
        }
    }

    /**
     * Both the file and appId must be present; nearly every per-file method relies on this single
     * check.
     */
    private boolean isReady(HttpDownloadFile file) {
        if (file == null || appId == null) {
            return false;
        }
        return true;
    }

    /**
     * Unlike getLocalFiles and the status queries, a mismatch here only returns false and deletes
     * or resets nothing.
     */
    public boolean canOpenFile(String fileKey) {
        HttpDownloadFile file = downloadFiles.get(fileKey);
        if (!isReady(file) || file.getStatus() != 3
                || file.getFileLocalPath() == null) {
            LogUtil.d("HttpFileDownloadLogic", "不能打开文件:" + fileKey);
            return false;
        }
        File fd = new File(file.getFileLocalPath());
        LogUtil.d("HttpFileDownloadLogic", "能够打开文件:" + fileKey + ",名字:" + file.getName());
        return fd.exists() && fd.length() == file.getFile_size();
    }

    /**
     * Only appId is required; the list screen gets nothing through the intent.
     */
    public boolean openLocalFileActivity(Context context) {
        if (appId == null) {
            return false;
        }
        Intent intent = new Intent(context, LocalFileActivity.class);
        context.startActivity(intent);
        return true;
    }

    /**
     * Answers for the given fids as a JSON array, for example [{"fid":"a","status":5}] for a
     * verified complete file; unknown fids report 0 and a downloading file also carries its
     * progress.
     */
    public String getFileStatuses(JSONArray fileKeys) {
        if (appId == null || fileKeys == null) {
            return null;
        }
        List<Map<String, Object>> fileStatuses = new ArrayList<>();
        for (Object file : fileKeys) {
            Map<String, Object> status = new HashMap<>();
            status.put("fid", file);
            HttpDownloadFile dtFile = downloadFiles.get(appId + "#" + file);
            if (dtFile == null) {
                status.put("status", 0);
            } else {
                if (dtFile.getStatus() == 3
                        && dtFile.getFileLocalPath() != null) {
                    File fd = new File(dtFile.getFileLocalPath());
                    // A completed entry whose file is missing or the wrong size is deleted and
                    // reset to 0 before its status is mapped.
                    if (!fd.exists() || fd.length() != dtFile.getFile_size()) {
                        boolean isDelete = fd.delete();
                        if (!isDelete) {
                            LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + fd.getName());
                        }
                        dtFile.setStatus(0);
                    }
                }
                status.put("status", mapStatusToJs(dtFile.getStatus()));
                if (dtFile.getStatus() == 1) {
                    status.put("progress", dtFile.getPercent());
                }
            }
            fileStatuses.add(status);
        }
        return JSONObject.toJSON(fileStatuses).toString();
    }

    /**
     * Same checks and output as getFileStatuses, but for every entry whose key starts with appId;
     * fid comes from the entry rather than the key.
     */
    public String getAllFileStatuses() {
        if (appId == null) {
            return null;
        }
        List<Map<String, Object>> fileStatuses = new ArrayList<>();
        for (String fkey : downloadFiles.keySet()) {
            if (fkey.startsWith(appId)) {
                Map<String, Object> status = new HashMap<>();
                HttpDownloadFile dtFile = downloadFiles.get(fkey);
                if (dtFile == null) {
                    continue;
                }
                status.put("fid", dtFile.getFid());
                if (dtFile.getStatus() == 3
                        && dtFile.getFileLocalPath() != null) {
                    File fd = new File(dtFile.getFileLocalPath());
                    if (!fd.exists() || fd.length() != dtFile.getFile_size()) {
                        boolean isDelete = fd.delete();
                        if (!isDelete) {
                            LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + fd.getName());
                        }
                        dtFile.setStatus(0);
                    }
                }
                status.put("status", mapStatusToJs(dtFile.getStatus()));
                if (dtFile.getStatus() == 1) {
                    status.put("progress", dtFile.getPercent());
                }
                fileStatuses.add(status);
            }
        }
        LogUtil.d("HttpFileDownloadLogic", "文件状态数量:" + fileStatuses.size());
        return JSONObject.toJSON(fileStatuses).toString();
    }

    /**
     * Translates internal codes into the ones JS expects: 1, 2 and 6 stay the same, 3 becomes 5, 4
     * becomes 3 and 5 becomes 4, and anything else, including 7, 8 and 9, becomes 0.
     */
    private int mapStatusToJs(int status) {
        switch (status) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 5;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Unknown fids are skipped; removing a callback that is not in the list changes nothing.
     */
    public void removeCallbacks(JsCallback callback, JSONArray fileKeys) {
        if (appId == null || fileKeys == null) {
            return;
        }
        for (Object fkey : fileKeys) {
            HttpDownloadFile file = downloadFiles.get(appId + "#" + fkey);
            if (file != null) {
                removeCallback(file, callback);
            }
        }
    }

    /**
     * Lets JS listen before a file exists by creating a placeholder entry with no path, which
     * startDownload later replaces. Adding the same callback again moves it to the end without a
     * duplicate, and the progress step is overwritten for every listener on that file.
     */
    public void addCallbacks(JsCallback callback, JSONArray fileKeys, int progressStep) {
        if (appId == null || callback == null) {
            return;
        }
        for (Object fkey : fileKeys) {
            HttpDownloadFile file = downloadFiles.get(appId + "#" + fkey);
            if (file == null) {
                file = new HttpDownloadFile();
                file.setFid(fkey + "");
                file.setPrimaryKey(appId + "#" + fkey);
                downloadFiles.put(file.getPrimaryKey(), file);
            }
            List<JsCallback> callbacks = file.getCallbacks();
            if (callbacks == null) {
                callbacks = new ArrayList<>();
            }
            file.setProgressStep(progressStep);
            callbacks.remove(callback);
            callbacks.add(callback);
            file.setCallbacks(callbacks);
            // Sends the current status at once, so a new listener sees the state straight away;
            // the status is set to its own value on the way.
            notifyStatus(file, new int[]{file.getStatus()});
        }
    }

    /**
     * Rebuilds the primary key from appId and fid and the file type from the extension, then opens
     * the file if canOpenFile confirms it, otherwise starts the download screen with the file as
     * an extra; returns false only for null.
     */
    public boolean openOrDownloadFile(Context context, HttpDownloadFile httpDownloadFile) {
        if (httpDownloadFile == null) {
            return false;
        }

        httpDownloadFile.setPrimaryKey(appId + "#" + httpDownloadFile.getFid());
        httpDownloadFile.setFileType(FileTypeDetector.detectFileType(httpDownloadFile.getExtension()));
        if (!canOpenFile(httpDownloadFile.getPrimaryKey())) {
            Intent intent = new Intent();
            intent.setClass(context, HttpDownloadActivity.class);
            intent.putExtra("http_file", httpDownloadFile);
            context.startActivity(intent);
        } else {
            openDownloadedFile(context, httpDownloadFile.getPrimaryKey());
        }
        return true;
    }

    /**
     * Listeners hear status 6 before the entry is removed from the database, the map and the disk;
     * the caller's list loses the stored object, matched by its equals method.
     */
    public boolean removeDownload(final List<HttpDownloadFile> files, final String fileKey) {
        HttpDownloadFile file = downloadFiles.get(fileKey);
        if (!isReady(file)) {
            return false;
        }
        LogUtil.d("HttpFileDownloadLogic", "删除文件:" + fileKey + ",名字:" + file.getName());
        notifyStatus(file, new int[]{6});
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                FileListDao.getInstance().deleteFile(fileKey);
            }
        });
        downloadFiles.remove(fileKey);
        //删除文件
        if (file.getFileLocalPath() != null) {
            boolean isDelete = new File(file.getFileLocalPath()).delete();
            if (!isDelete) {
                LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + file.getFileLocalPath());
            }
        }
        if (files != null) {
            files.remove(file);
        }
        return true;
    }

    /**
     * Only the first element is used. The status is set even when no one is listening, and
     * callbacks are called only for a one-element array, each with a JSON object of fid, mapped
     * status and, for status 1, progress.
     */
    void notifyStatus(HttpDownloadFile file, int[] statuses) {
        if (!isReady(file)) {
            return;
        }
        file.setStatus(statuses[0]);
        if (file.getCallbacks() == null || file.getCallbacks().size() == 0) {
            return;
        }

        Map<String, Object> status_json = new HashMap<>();
        status_json.put("fid", file.getFid());
        if (statuses.length == 1) {
            status_json.put("status", mapStatusToJs(statuses[0]));
            if (statuses[0] == 1) {
                status_json.put("progress", file.getPercent());
            }
            for (JsCallback cb : file.getCallbacks()) {
                cb.callback(JSONObject.toJSONString(status_json));
            }
        }
    }

    /**
     * A null file removes the callback from every entry's list, which is the way to detach one
     * listener from all files.
     */
    public void removeCallback(HttpDownloadFile file, JsCallback callback) {
        if (file == null) {
            for (String fkey : downloadFiles.keySet()) {
                HttpDownloadFile df = downloadFiles.get(fkey);
                List<JsCallback> callbacks = df.getCallbacks();
                if (callbacks != null) {
                    callbacks.remove(callback);
                }
            }
        } else {
            List<JsCallback> callbacks = file.getCallbacks();
            if (callbacks != null) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * Restarts a known task unless it is already at 2. A non-empty extraInfo replaces the stored
     * one so callbacks reach the current caller, and the empty result callback means this restart
     * does not pull more work from the queue.
     */
    public void resumeTaskById(final String taskID , final boolean isResume, final String extraInfo) {
        GroupAppFileEntity entity = downloadTasks.get(taskID);
        if (entity != null) {
            if (extraInfo.length() > 0) {
                entity.setExtraInfo(extraInfo);
            }
            if (entity.getStatus() != 2) {
                entity.setStatus(2);
                GroupAppFileDBUtil.getInstance().updateByKey(entity, entity.getTaskId());
                resumeDownload(taskID, new ResultCallback() {
                    @Override
                    public void onResult(Object obj) {

                    }
                }, isResume);
            }
        }
    }

    /**
     * Status 3 is set before the request is cancelled so the finish callback reports a cancel
     * rather than a failure. The file is deleted, the bus gets a done event with code 3, and the
     * entity stays in downloadTasks.
     */
    public void cancelTaskDownload(String taskID) {
        LogUtil.d("HttpFileDownloadLogic", "取消文件下载");
        GroupAppFileEntity entity = downloadTasks.get(taskID);
        if (entity != null) {
            entity.setStatus(3);
            HttpClientManager.getInstance().cancelRequest(entity.getUrl());
            LogUtil.d("HttpFileDownloadLogic", "文件地址: " + entity.getFileStaticPath());
            File file = new File(entity.getFileStaticPath());
            if (file.exists()) {
                LogUtil.d("HttpFileDownloadLogic", "删除文件");
                boolean isDelete = file.delete();
                if (!isDelete) {
                    LogUtil.e("HttpFileDownloadLogic", "delete file failed:" + file.getName());
                }
            }
            AppFileDoneEvent fileDoneEvent = new AppFileDoneEvent();
            fileDoneEvent.fileTaskID = entity.getTaskId();
            fileDoneEvent.code = entity.getStatus();
            HiApplication.getInstance().postBusEvent(fileDoneEvent);
            GroupAppFileDBUtil.getInstance().updateByKey(entity, entity.getTaskId());
        }
    }

    /**
     * Always reports through the DOWNLODE_ completion name with code 401, even for a task that was
     * resumed, then posts a done event with code 4 and saves the row.
     */
    public void setTaskFailed(String taskID) {
        GroupAppFileEntity entity = downloadTasks.get(taskID);
        if (entity != null) {
            LogUtil.d("HttpFileDownloadLogic", "setFailedDownloadByUrl:" + entity.toString());
            entity.setStatus(4);
            Map<String, Object> downloadParams = new HashMap<>();
            downloadParams.put("taskID", entity.getTaskId());
            downloadParams.put("fileID", entity.getFileStaticPath());
            downloadParams.put("code", 401);
            downloadParams.put("error", "网络异常");
            CallJsFunctionEvent.callFunction("DOWNLODE_FILE_COMPLETE_CALLBACK" + entity.getExtraInfo(), downloadParams);
            AppFileDoneEvent fileDoneEvent = new AppFileDoneEvent();
            fileDoneEvent.fileTaskID = entity.getTaskId();
            fileDoneEvent.code = entity.getStatus();
            HiApplication.getInstance().postBusEvent(fileDoneEvent);
            GroupAppFileDBUtil.getInstance().updateByKey(entity, taskID);
        }
    }

    /**
     * Listener for startDownloadTask: onProgress also fires once when the connection opens, and
     * exactly one of onComplete, onCancel or onError follows each finish.
     */
    public interface DownloadCallback {
        void onComplete(GroupAppFileEntity entity);

        void onProgress(GroupAppFileEntity entity);

        void onError(GroupAppFileEntity entity);

        void onCancel(GroupAppFileEntity entity);
    }

    /**
     * resumeDownload calls onResult once per finish with the entity, whatever the outcome.
     */
    public interface ResultCallback {
        void onResult(Object obj);
    }

    /**
     * Receives one JSON status object per call from notifyStatus; Serializable, as
     * HttpDownloadFile holds these in its callback list.
     */
    public interface JsCallback extends Serializable {
        void callback(String list);
    }
}
