/*
 * Queues and runs image uploads and downloads (thumbnails, chat images, full images, avatars and
 * custom stickers) through one shared priority queue. Each public entry method builds an
 * ImageTask, queues it with enqueueUpload or enqueueDownload and calls triggerLoader, which runs
 * ImageLoopTask on a single-thread executor. The loop moves tasks from imageQueue to loadingList,
 * gets a server address from ImageServerCache or sends one ImageSrvCommand, and opens an
 * ImageTunnel session for the task. The finish and error handlers update the server cache, report
 * stats and a transfer log, notify every loadingList task with the same md5 and type, and retry or
 * fail before calling doNext to run the loop again. serverRequesting allows only one address
 * request at a time and is released by onResponse, onTimeout or a 20 second wait, while
 * threadNumber and maxThreadCount limit how many tasks can be started.
 */
package com.baidu.hi.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.baidu.hi.R;
import com.baidu.hi.activities.SelfAvatarChange;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.ImageSrvCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ImageSrvResponse;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.listener.MessageListener;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileInfo;
import com.baidu.hi.utils.FileTypeDetector;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.LoginOpt;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatsReporter;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.session.IoSession;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 图片上传/下载队列管理
 */
public class ImageTransferManager implements CommandReceiver {
    private static final String TAG = "ImageEventHandler";
    private static final String TAG_IMAGE = "ThumbManager:Image";

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully built
     * instance to other threads.
     */
    private static volatile ImageTransferManager instance;
    /**
     * Limit on concurrent transfers, starting at 3; setThreadCount drops it to 1 and raises it
     * again one step per call, never above 3.
     */
    private static final AtomicInteger maxThreadCount = new AtomicInteger(3);
    /**
     * Number of tasks started by ImageLoopTask; it is incremented just before a tunnel is opened
     * and only releaseThread lowers it, never below zero.
     */
    static final AtomicInteger threadNumber = new AtomicInteger(0);
    /**
     * Waiting tasks in the order given by ImageTask's natural ordering, as PriorityBlockingQueue
     * requires; it is not final because addToQueue may replace it with a trimmed copy.
     */
    static PriorityBlockingQueue<ImageTask> imageQueue = new PriorityBlockingQueue<>();
    /**
     * Holds started tasks and also duplicates parked by isInQueue; the handlers scan it by md5 and
     * type to notify every requester, and CopyOnWriteArrayList lets them remove entries while
     * iterating.
     */
    static final CopyOnWriteArrayList<ImageTask> loadingList = new CopyOnWriteArrayList<>();
    /**
     * True while an ImageSrvCommand is outstanding; getServerAddress sets it with compareAndSet,
     * and onResponse, onTimeout, an invalid response or the 20 second check clear it.
     */
    private static final AtomicBoolean serverRequesting = new AtomicBoolean(false);
    static final AtomicInteger defaultSourceType = new AtomicInteger(1);
    private final boolean enabled = true;
    /**
     * One worker thread, so loop runs never overlap; each triggerLoader call queues another run
     * behind the current one.
     */
    private final ExecutorService loaderExecutor;
    private final ImageLoopTask imageLoopTask;
    private final ImageServerCache serverCache;
    /**
     * Maps the seq of each sent ImageSrvCommand to the task that caused the request, so onTimeout
     * can fail that task; keyed by int as SparseArray requires.
     */
    private final SparseArray<ImageTask> pendingRequests;
    /**
     * Set by triggerLoader on the first call that finds a request still pending, and null
     * otherwise; isServerRequestTimeout measures the wait from this time, not from when the
     * command was sent.
     */
    private AtomicLong serverRequestTime;

    /**
     * Private, so getInstance is the only way to create the manager; the executor, loop task,
     * cache and pending map live for the life of the singleton.
     */
    private ImageTransferManager() {
        this.loaderExecutor = Executors.newSingleThreadExecutor();
        this.imageLoopTask = new ImageLoopTask();
        this.serverCache = new ImageServerCache();
        this.pendingRequests = new SparseArray<>();
    }

    /**
     * Double-checked locking: the unsynchronized read avoids locking once the instance exists, and
     * the second check inside the lock stops two threads from each creating one.
     */
    public static ImageTransferManager getInstance() {
        if (instance == null) {
            synchronized (ImageTransferManager.class) {
                if (instance == null) {
                    instance = new ImageTransferManager();
                }
            }
        }
        return instance;
    }

    /**
     * Drops both cached server addresses and their last-connect stats, so the next transfer must
     * request a new address.
     */
    public void reset() {
        LogUtil.I(TAG, "ImageServerCache: Clear all ImageServer Cache.");
        serverCache.clearAll();
    }

    /**
     * 清除缓存列表并取消正在进行的下载
     */
    public void cancelDownloads() {
        // Waiting and loading tasks and pending address requests are dropped first, so no queued
        // task starts after the tunnel is closed.
        clearQueues();
        pendingRequests.clear();

        // 清除已经开始下载的图片
        if (ImageTunnel.getInstance().getSessions() != null) {
            for (IoSession ioSession : ImageTunnel.getInstance().getSessions()) {
                // Each session is read as carrying a SessionImageState under the "image"
                // attribute, whose imageTask is the task that session is moving.
                SessionImageState imageState = (SessionImageState) ioSession.getAttribute("image");
                ImageTask imageTask = imageState.imageTask;
                if (imageTask != null) {
                    imageTask.isOk = 0;
                    // targetType 2, 6 and 7 choose the group, topic and public prefixes and every
                    // other value the double prefix; for example targetType 6 yields
                    // "topic_download_local_cancelled".
                    switch (imageTask.targetType) {
                        case 2:
                            imageTask.result = "group_download_local_cancelled";
                            break;
                        case 6:
                            imageTask.result = "topic_download_local_cancelled";
                            break;
                        case 7:
                            imageTask.result = "public_download_local_cancelled";
                            break;
                        default:
                            imageTask.result = "double_download_local_cancelled";
                            break;
                    }
                    // Only downloads (upOrDown 0) get report code 7 here; an upload task keeps
                    // whatever code its report already had.
                    if (imageTask.upOrDown == 0) {
                        imageTask.report.setRetCode(7);
                    }
                }
            }
            // The tunnel is closed only when sessions were returned; clearAllTasks closes it
            // without that check and without marking any task.
            ImageTunnel.getInstance().close();
        }
    }

    /**
     * Same clearing as cancelDownloads, but running tasks get no cancel result or report code
     * before the tunnel closes.
     */
    public void clearAllTasks() {
        clearQueues();
        pendingRequests.clear();
        ImageTunnel.getInstance().close();
    }

    /**
     * Only waiting tasks are touched; tasks already in loadingList keep running, and pending
     * address requests are forgotten so a later timeout finds no task to fail.
     */
    public void clearPreviewImage() {
        pendingRequests.clear();

        if (imageQueue != null && imageQueue.size() > 0) {
            Iterator<ImageTask> it = imageQueue.iterator();

            while (it.hasNext()) {
                ImageTask task = it.next();
                // Removes every type 1 task whatever its direction, and type 2 tasks only when
                // they are downloads; other types stay queued.
                if (task.type == 1
                        || (task.type == 2 && task.upOrDown == 0)) {
                    // The queue's iterator walks a snapshot, so tasks added by other threads
                    // during the loop are not seen, while remove still deletes the matching
                    // element from the live queue.
                    it.remove();
                    LogUtil.i(TAG_IMAGE, "clearPreviewImage :: clear download chat image: " + task.toString());
                }
            }
        }
    }

    /**
     * Queues a type 1 upload for msg; when file or the message file name is missing, the listener
     * gets msg with sentStatus 0 at once and nothing is queued.
     */
    public void uploadLargeImage(String file, ChatInformation msg, MessageListener listener, boolean tiggerLoader) {
        LogUtil.w(TAG_IMAGE, "upload large image:" + tiggerLoader + " path=" + file);
        if (StringUtil.isNull(file) || msg == null || msg.getFileName() == null || msg.getFileName().length() == 0) {
            if (listener != null && msg != null) {
                msg.sentStatus = 0;
                listener.onMessage(msg);
            }
            LogUtil.e(TAG_IMAGE, "upload img fail. " + file + "|" + msg);
            return;
        }
        LogUtil.i(TAG_IMAGE, "0. uploadImage: " + file);
        // The name and extension come from the message's file name, not from the contents of file,
        // so they must already match what the receiver will request.
        final String md5 = FileUtil.getPathWithoutExtension(msg.getFileName());
        final String ext = FileUtil.getFileExtension(msg.getFileName());
        ImageTask task = new ImageTask(md5, ext, file, msg.targetId, msg.msgType, true,
                                       msg.baseMsgId, msg.msgKey, msg.subSequence, 0);
        task.isOk = 0;
        task.upOrDown = 1;
        task.addTime = System.currentTimeMillis();
        task.type = 1;
        task.msgSend = msg;
        task.callback = listener;
        // Fragment parameters are set up before queueing, the same call the retry paths make when
        // they switch a task to fragmented transfer.
        task.initMultiFragsParams();
        LogUtil.i(TAG_IMAGE, "0. uploadImage: " + task.toString());
        // enqueueUpload only returns false for type 0 uploads, so with type 1 the loader starts
        // exactly when tiggerLoader is true; otherwise the task waits for a later triggerLoader
        // call.
        if (enqueueUpload(task, false) && tiggerLoader) {
            triggerLoader();
        }
    }

    /**
     * 预上传图片/原图
     *
     * @param photo  本地图片信息
     * @param isFull 是否是原图
     */
    public void preUploadImage(@Nullable final Photo photo, final boolean isFull) {
        //校验合法性
        if (photo == null || !photo.isChecked) {
            // Unchecked or null photos are ignored without any callback.
            return;
        }

        //是否在wifi环境下
        if (isFull && !NetworkUtil.isWifiConnected()) {
            // Full images are pre-uploaded only on wifi; normal images go ahead on any network.
            return;
        }

        // Hashes and compresses the photo, then queues an upload with no message, listener or
        // target, so a success or final failure notifies no caller.
        Runnable preUploadImageRunnable = new Runnable() {
            @Override
            public void run() {
                //压缩图片
                final String imgPath = photo.photoPath;
                FileInfo fileInfo = FileUtil.getFileInfo(imgPath);

                //必须要md5不为空
                if (fileInfo == null || TextUtils.isEmpty(fileInfo.md5) || fileInfo.size == 0) {
                    LogUtil.w(TAG_IMAGE, "preUploadImage result Empty");
                    return;
                }

                String ext = FileUtil.getFileExtension(imgPath);
                ImageCompressedResult compressedResult =
                    ImageCompressor.compressForUpload(imgPath, fileInfo.md5 + "." + ext, isFull, fileInfo.size);
                //必须要都压缩成功了
                if (compressedResult == null || compressedResult.result != 1) {
                    LogUtil.w(TAG_IMAGE, "preUploadImage compressedResult Empty");
                    return;
                }

                // The chosen value is treated as a file name with extension: it is split into name
                // and extension below and appended directly to the image directory to find the
                // file.
                String md5 = isFull ? compressedResult.xlargeMd5 : compressedResult.md5;
                String fileName = FileUtil.getPathWithoutExtension(md5);
                final String imageExt = FileUtil.getFileExtension(md5);

                //获取实际待上传的图片地址
                final String filePath = isFull ? Constant.FULL_IMAGE_PATH + md5 : Constant.IMAGE_PATH + md5;

                LogUtil.w(TAG_IMAGE, "preUploadImage md5=" + fileName +
                        ",full=" + isFull + ",xlarge=" + compressedResult.xlargeMd5 +
                        ",md5=" + compressedResult.md5 + ",file=" + filePath);

                ImageTask task = new ImageTask(fileName,
                        imageExt,
                        filePath,
                        0L, 0, false,
                        0L, 0L, 0, 0);

                task.isOk = 0;
                task.upOrDown = 1; //上传
                task.addTime = System.currentTimeMillis();
                task.photo = photo;
                // Type 2 routes the task to the full-image server slot (isNormal false) in
                // getServerAddress and the handlers; type 1 uses the normal slot.
                if (isFull) {
                    task.type = 2;
                } else {
                    task.type = 1;
                }

                // The type is 1 or 2, so enqueueUpload returns true and the loader is always
                // started.
                if (ImageTransferManager.this.enqueueUpload(task, false)) {
                    ImageTransferManager.this.triggerLoader();
                }
            }
        };
        // On the main thread the hashing and compression are handed to the ThreadPoolManager; on
        // any other thread they run inline on the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPoolManager.getInstance().submitTask(preUploadImageRunnable);
        } else {
            preUploadImageRunnable.run();
        }
    }

    /**
     * 上传原图
     *
     * @param file        原图文件路径
     * @param msg         chat information
     * @param listener    message listener
     * @param trigerLoder 是否要触发上传队列
     */
    public void uploadFullImage(String file, ChatInformation msg, MessageListener listener, boolean trigerLoder) {
        // Same flow as uploadLargeImage, but the name and extension come from the message's shared
        // title and the task is type 2, so it uses the full-image server.
        LogUtil.w(TAG_IMAGE, "upload full image:" + trigerLoder + " path=" + file);
        if (StringUtil.isNull(file) || msg == null || msg.getSharedTitle() == null
                || msg.getSharedTitle().length() == 0) {
            // A null msg cannot be notified, so only the log records that failure.
            if (listener != null && msg != null) {
                msg.sentStatus = 0;
                listener.onMessage(msg);
            }
            LogUtil.e(TAG_IMAGE, "upload full img fail. " + file + "|" + msg);
            return;
        }
        LogUtil.i(TAG_IMAGE, "0. uploadFullImage: " + file);
        final String md5 = FileUtil.getPathWithoutExtension(msg.getSharedTitle());
        final String ext = FileUtil.getFileExtension(msg.getSharedTitle());

        ImageTask task = new ImageTask(md5, ext, file, msg.targetId, msg.msgType, true, msg.baseMsgId,
                                       msg.msgKey, msg.subSequence, 0);
        task.isOk = 0;
        task.upOrDown = 1;
        task.addTime = System.currentTimeMillis();
        task.type = 2;
        task.msgSend = msg;
        task.callback = listener;
        // Fragment parameters are prepared here too, so a full image can start with the same
        // fragment state as a large image.
        task.initMultiFragsParams();
        LogUtil.i(TAG_IMAGE, "0. uploadFullImage: " + task.toString());
        if (enqueueUpload(task, false) && trigerLoder) {
            triggerLoader();
        }
    }

    /**
     * msg must be non-null, since its toString is called before any check.
     */
    public void uploadAvatar(String file, ChatInformation msg, MessageListener listener) {
        LogUtil.v(TAG_IMAGE, "0. uploadAvatar--" + file + "|" + msg.toString());
        // Unlike the chat uploads, the md5 is computed from the file's contents and the file is
        // copied into the head icon directory under md5.extension.
        final String md5 = FileUtil.getFileMd5(file);
        final String type = FileUtil.getExtensionIfExists(file);

        final String newFilePath = Constant.HEAD_ICON_PATH + md5 + '.' + type;
        int result = ImageCompressor.copyToPath(file, newFilePath);
        // 移动目录后删除旧文件
        new File(file).delete();
        if (result != 1) {
            // On a failed copy the listener is cast to SelfAvatarChange.AvatarUploadCallback, so
            // callers must pass that type; it gets code 0 and no md5, name or type.
            CommonUtils.postToast(R.string.file_operation_error);
            ((SelfAvatarChange.AvatarUploadCallback) listener).onUploadFinish(0, null, null, null);
        } else {
            ImageTask task = new ImageTask(md5, type, newFilePath, msg.targetId,
                                           msg.msgType);
            task.isOk = 0;
            task.upOrDown = 1;
            task.addTime = System.currentTimeMillis();
            // Type 4 uploads are finished by onAvatarUploadFinish and onAvatarUploadError when a
            // server-address timeout occurs.
            task.type = 4;
            task.msgSend = msg;
            task.callback = listener;
            LogUtil.v(TAG_IMAGE, "0. need to upload head!" + task.toString());
            if (enqueueUpload(task, false)) {
                triggerLoader();
            }
        }
    }

    /**
     * Invalid input is reported with sentStatus 0 the same way as the other upload methods.
     */
    public void uploadCustomSticker(String file, ChatInformation msg, MessageListener listener) {
        if (StringUtil.isNull(file) || msg == null || msg.getFileName() == null || msg.getFileName().length() == 0) {
            if (listener != null && msg != null) {
                msg.sentStatus = 0;
                listener.onMessage(msg);
            }
            return;
        }
        // Messages with display image type 6 are reported as sent (status 1) at once and no task
        // is queued for them.
        if (msg.getDisplayImageType() == 6) {
            if (listener != null) {
                msg.sentStatus = 1;
                listener.onMessage(msg);
            }
            return;
        }
        LogUtil.v(TAG_IMAGE, "0. uploadCustomSticker:" + file);
        final String md5 = FileUtil.getPathWithoutExtension(msg.getFileName());
        final String type = FileUtil.getFileExtension(msg.getFileName());

        ImageTask task = new ImageTask(md5, type, file, msg.targetId, msg.msgType, true, msg.baseMsgId, msg.msgKey, msg.subSequence, 0);
        task.isOk = 0;
        task.upOrDown = 1;
        task.addTime = System.currentTimeMillis();
        // Past the type 6 return, the task goes through the generic onUploadFinish and
        // onUploadError handlers with sticker stats.
        task.type = 3;
        if (msg.getDisplayImageType() == 6) {
            task.type = 5;
        }
        task.msgSend = msg;
        task.callback = listener;
        LogUtil.v(TAG_IMAGE, "need to upload CustomSticker!" + task.toString());
        if (enqueueUpload(task, false)) {
            triggerLoader();
        }

    }

    /**
     * 获取头像
     */
    public void getHeadImage(ImageRequest req, ImageCallback callback) {
        // Requests without a file name are dropped silently; the callback is never invoked.
        if (req == null || StringUtil.isNull(req.fileFullName)) {
            return;
        }
        // The name must split on '.' into exactly two parts, e.g. "abc.png" gives md5 "abc" and
        // type "png"; "a.b.png" gives three parts and is dropped without a callback.
        String[] s = req.fileFullName.split("\\.");
        if (s.length != 2) {
            return;
        }
        // Avatar downloads use the user's own imid as target, message type 1 and an empty local
        // file name.
        ImageTask task = new ImageTask(s[0], s[1], "", AccountUtil.getInstance().getImid(), 1);
        task.request = req;
        task.response = callback;
        task.addTime = System.currentTimeMillis();
        task.isOk = 0;
        task.upOrDown = 0;
        task.type = 4;
        // With needRetry false, onDownloadError goes straight to the failure branch, which for
        // type 4 removes waiting duplicates without calling them back.
        task.needRetry = false;// 头像不重试
        LogUtil.I(TAG, "0. need to get head!" + task.toString());
        if (enqueueDownload(task, false)) {
            triggerLoader();
        }
    }

    /**
     * 获取大图
     */
    public void getImage(ImageRequest req, ImageCallback callback) {
        if (req == null || StringUtil.isNull(req.fileFullName)) {
            return;
        }
        String[] s = req.fileFullName.split("\\.");
        if (s.length != 2) {
            return;
        }
        // Type 1 downloads carry the request's file size, message id, source type and cut count
        // and get fragment parameters, so a retry can switch to fragmented download.
        ImageTask task = new ImageTask(s[0], s[1], req.fileFullName, req.targetId, req.msgType, false,
                                       req.fileSize, req.msgId, req.sourceType, req.cutCount);
        task.request = req;
        task.response = callback;
        task.addTime = System.currentTimeMillis();
        task.isOk = 0;
        task.upOrDown = 0;
        task.type = 1;
        task.initMultiFragsParams();
        LogUtil.v(TAG_IMAGE, "0. need to get image!" + task.toString());
        if (enqueueDownload(task, false)) {
            triggerLoader();
        }
    }

    /**
     * 获取原图
     */
    public void getChatImage(ImageRequest req, ImageCallback callback) {
        if (req == null || StringUtil.isNull(req.fileFullName)) {
            return;
        }
        String[] s = req.fileFullName.split("\\.");
        if (s.length != 2) {
            return;
        }
        // Type 2 uses the short constructor, so only name, type, target and message type come from
        // the request; the file lands in FULL_IMAGE_PATH.
        ImageTask task = new ImageTask(s[0], s[1], req.fileFullName, req.targetId, req.msgType);
        task.request = req;
        task.response = callback;
        task.addTime = System.currentTimeMillis();
        task.isOk = 0;
        task.upOrDown = 0;
        task.type = 2;
        task.initMultiFragsParams();
        LogUtil.v(TAG_IMAGE, "0. need to get image!" + task.toString());
        if (enqueueDownload(task, false)) {
            triggerLoader();
        }
    }

    /**
     * 获取聊天缩略图
     */
    public void getChatThumbnail(ImageRequest req, ImageCallback callback) {
        if (req == null || StringUtil.isNull(req.fileFullName)) {
            return;
        }
        String[] s = req.fileFullName.split("\\.");
        if (s.length != 2) {
            return;
        }
        // Type 0 tasks are thumbnails, found in or written to THUMBNAIL_PATH; no fragment
        // parameters are prepared for them.
        ImageTask task = new ImageTask(s[0], s[1], req.fileFullName, req.targetId, req.msgType, true, 
                                       req.fileSize, req.msgId, req.sourceType, req.cutCount);
        task.request = req;
        task.response = callback;
        task.addTime = System.currentTimeMillis();
        task.isOk = 0;
        task.upOrDown = 0;
        task.type = 0;
        LogUtil.v(TAG_IMAGE, "0. need to get chat Thumbnail!" + task.toString());
        if (enqueueDownload(task, false)) {
            triggerLoader();
        }
    }

    /**
     * 获取自定义贴纸
     */
    public void getCustomSticker(ImageRequest req, ImageCallback callback) {
        if (req == null || StringUtil.isNull(req.fileFullName)) {
            return;
        }
        String[] s = req.fileFullName.split("\\.");
        if (s.length != 2) {
            return;
        }
        // Stickers are type 3, or 5 when the request's display image type is 6; both share the
        // sticker directory and handlers.
        ImageTask task = new ImageTask(s[0], s[1], req.fileFullName, req.targetId, req.msgType, true, 
                                       req.fileSize, req.msgId, req.sourceType, req.cutCount);
        task.request = req;
        task.response = callback;
        task.addTime = System.currentTimeMillis();
        task.isOk = 0;
        task.upOrDown = 0;
        task.type = 3;
        if (req.displayImageType == 6) {
            task.type = 5;
        }
        LogUtil.v(TAG_IMAGE, "0. need to get CustomSticker!" + task.toString());
        if (enqueueDownload(task, false)) {
            triggerLoader();
        }
    }

    /**
     * 当有一个下载图片任务时调用，
     * 先判断有没有缓存，如果有直接读取回调
     * 如果没有，把它放到下载队列中
     */
    boolean enqueueDownload(ImageTask task, boolean trigerLoder) {
        String path;
        // The cache directory depends on type: 0 thumbnails, 4 head icons, 3 and 5 stickers, 2
        // full images, anything else IMAGE_PATH; e.g. type 2 with md5 "abc" and imageType "jpg"
        // checks FULL_IMAGE_PATH + "abc.jpg".
        if (task.type == 0) {
            path = Constant.THUMBNAIL_PATH + task.md5 + '.'
                    + task.imageType;
        } else if (task.type == 4) {
            path = Constant.HEAD_ICON_PATH + task.md5 + '.'
                    + task.imageType;
        } else if (task.type == 3 || task.type == 5) {
            path = Constant.CUSTOM_STICKER_PATH + task.md5 + '.'
                    + task.imageType;  //缓存自定义贴纸
        } else if (task.type == 2) {
            path = Constant.FULL_IMAGE_PATH + task.md5 + '.'
                    + task.imageType;
        } else {
            path = Constant.IMAGE_PATH + task.md5 + '.'
                    + task.imageType;
        }
        File file = new File(path);
        //有文件   直接回调对应view
        if (file.exists() && file.length() > 0) {
            LogUtil.v(TAG, "1. \u52a0\u5165\u5f85\u4e0b\u8f7d\u961f\u5217 --> [\u56fe\u7247\u5df2\u5b58\u5728\uff0c\u76f4\u63a5\u56de\u8c03] " + task.toString());
            ImageCallback callback = task.response;
            ImageResult imageResult = new ImageResult();
            Bitmap bitmap = null;
            // 只有大图、原图和头像需要解码
            switch (task.type) {
                case 1:
                case 2:
                case 4:
                    try {
                        bitmap = BitmapFactory.decodeFile(path);
                    } catch (Error e) {
                        LogUtil.E(TAG, "1. \u89e3\u7801\u56fe\u7247\u5931\u8d25\uff1a" + task.md5 + "." + task.imageType);
                        bitmap = null;
                    }
                    break;
                default:
                    break;
            }
            imageResult.setBitmap(bitmap);
            if (bitmap == null) {
                imageResult.setPending();
            } else {
                imageResult.setSucceeded();
            }
            imageResult.setProgress(100);
            imageResult.setImageRequest(task.request);
            if (callback != null) {
                callback.onImageResponse(imageResult);
            }
            // false tells callers nothing was queued, so they skip triggerLoader.
            return false;
        } else {
            // 任务已在队列，等待下载
            if (isInQueue(task) && !trigerLoder) {
                LogUtil.v(TAG, "1. \u52a0\u5165\u5f85\u4e0b\u8f7d\u961f\u5217 --> [\u961f\u5217\u4e2d\u5df2\u6709\uff0c\u7b49\u5f85\u4e0b\u8f7d] "
                        + task.md5 + " imageList.size(): " + imageQueue.size());
                return true;
            }
            // Returning true lets the caller start the loader even when the task was only parked
            // as a duplicate.
            addToQueue(task);
            LogUtil.v(TAG, "1. \u52a0\u5165\u5f85\u4e0b\u8f7d\u961f\u5217 --> " + task.md5 + " imageList." +
                    "size(): " + imageQueue.size());
            return true;
        }
    }

    boolean enqueueUpload(ImageTask task, boolean forceAdd) {
        // Type 0 uploads are refused and return false, which keeps callers from starting the
        // loader.
        if (task.type == 0 && task.upOrDown == 1) {
            return false;
        }
        // forceAdd is used by onUploadError retries, whose task is still in loadingList and would
        // otherwise only be parked as a duplicate.
        if (forceAdd) {
            LogUtil.I(TAG, "1. \u52a0\u5165\u5f85\u4e0a\u4f20\u961f\u5217 --> [\u5f3a\u5236\u52a0\u5165]" + task.md5
                    + '|' + task.type + '|' + imageQueue.size());
            addToQueue(task);
        } else if (isInQueue(task)) {
            LogUtil.I(TAG, "1. \u52a0\u5165\u5f85\u4e0a\u4f20\u961f\u5217 --> [\u5df2\u5728\u961f\u5217\uff0c\u7b49\u5f85\u4e0a\u4f20]" + task.md5
                    + '|' + task.type + '|' + imageQueue.size());
        } else {
            LogUtil.I(TAG, "1. \u52a0\u5165\u5f85\u4e0a\u4f20\u961f\u5217 --> [\u672a\u5728\u961f\u5217\uff0c\u52a0\u5165\u4e0a\u4f20]" + task.md5
                    + '|' + task.type + '|' + imageQueue.size());
            addToQueue(task);
        }
        return true;
    }

    /**
     * 查询服务器地址请求是否已经超时，超时则重置请求状态。
     *
     * @return 是否服务器地址获取超时。
     */
    private boolean isServerRequestTimeout() {
        // Only runs a check once triggerLoader has recorded a wait start; e.g. a wait seen at t=0
        // and checked at t=21000 exceeds 20000 ms, so the flag is cleared and true is returned.
        if (serverRequestTime != null) {
            long now = System.currentTimeMillis();
            if (now - serverRequestTime.get() > 1000 * 20) {
                // compareAndSet clears the flag only if still set, so a concurrent response that
                // already cleared it is not disturbed.
                serverRequesting.compareAndSet(true, false);
                LogUtil.w(TAG, "getImageServerInfo :: check timeout & reset");
                return true;
            }
        }
        return false;
    }

    /**
     * 启动队列
     */
    void triggerLoader() {
        // 如果已有服务器地址请求发出，但是没有回包，不再启动队列
        if (serverRequesting.get() && !isServerRequestTimeout()) {
            // A request is pending and younger than 20 seconds, so no loop runs; onResponse or
            // onTimeout will trigger the loader when the request ends.
            LogUtil.w(TAG, "getImageServerInfo :: waiting for resp");
            // The wait is timed from the first blocked call; later blocked calls keep that start
            // so the 20 second limit is not pushed back.
            if (serverRequestTime == null) {
                serverRequestTime = new AtomicLong(System.currentTimeMillis());
            }
        } else {
            // Clearing the timestamp makes the next wait start a fresh 20 second window.
            if (serverRequestTime != null) {
                serverRequestTime = null;
            }
            // The loop runs on the executor thread; if it finds no cached address it sends a
            // request and returns, and the response calls triggerLoader again.
            loaderExecutor.execute(imageLoopTask);
        }
    }

    /**
     * Equality uses ImageTask.equals; when a match is waiting or running, this task is also added
     * to loadingList so the finish and error handlers reach its callback.
     */
    boolean isInQueue(ImageTask task) {
        if (imageQueue.contains(task) || loadingList.contains(task)) {
            // 把task也放进loadingList中，避免上传/下载错误后不能设置回调
            LogUtil.I(TAG, "[队列中已有,临时保存]");
            loadingList.add(task);
            return true;
        }

        return false;
    }

    /**
     * Returns a cached [ip, port] pair, or null when offline, when no address is cached, or when a
     * request is already pending; ImageLoopTask stops on null.
     */
    String[] getServerAddress(ImageTask task, boolean isNormal) {
        String[] ipAddr = null;
        // 在网络未打开或hi网未连接，直接忽略
        if (!NetworkUtil.isConnected() || !NetManager.getInstance().isConnected()) {
            LogUtil.w(TAG, "2. getImageServerInfo: 网络未连通或握手未完成, 忽略下载!");
            return null;
        }

        // first is true only when the slot is marked ready with a non-null ip and a port above
        // zero.
        Pair<Boolean, String[]> cachedIpInfo = serverCache.getServerInfo(isNormal);
        if (cachedIpInfo.first) {
            LogUtil.I(TAG, "2. getImageServerInfo: Use ip and port from local cache. " + isNormal);
            ipAddr = cachedIpInfo.second;
        } else if (serverRequesting.compareAndSet(false, true)) {
            // 没有缓存，获取图片地址
            LogUtil.w(TAG, "2. getImageServerInfo: Try to get image server addr. " + isNormal);
            ImageSrvCommand imgSrvCmd = buildImageSrvCommand(isNormal);
            pendingRequests.put(imgSrvCmd.seq, task);
            NetManager.getInstance().dispatchCommand(imgSrvCmd, this);
        } else {
            // Another request is already pending, so this call returns null and waits for that
            // response.
            LogUtil.w(TAG, "2. getImageServerInfo: cancel");
        }
        return ipAddr;
    }

    /**
     * Builds the address request with login name and auth string plus the last connection stats of
     * the chosen slot, normal or full image.
     */
    public ImageSrvCommand buildImageSrvCommand(boolean isNormal) {
        long imid = AccountUtil.getInstance().getImid();
        final String name = LoginOpt.getLoginName();
        final String authStr = LoginOpt.getAuthString();
        final ImageSrvCommand.LoginStatus loginStatus =
                ImageSrvCommand.newLoginStatusBuilder().setDomain(name).setNet(authStr).buildLoginStatus();

        int connectedTimes;
        String lastIp, lastPorts;
        boolean lastResult;
        if (isNormal) {
            connectedTimes = serverCache.getConnectTimes();
            lastIp = serverCache.getLastIp();
            lastPorts = serverCache.getLastPorts();
            lastResult = serverCache.getLastResult();
        } else {
            connectedTimes = serverCache.getOrigConnectTimes();
            lastIp = serverCache.getOrigLastIp();
            lastPorts = serverCache.getOrigLastPorts();
            lastResult = serverCache.getOrigLastResult();
        }
        // The last result is sent as 0 when the previous connection succeeded and 1 when it timed
        // out locally, as updateResult records it.
        final ImageSrvCommand.ImageServerStatus status =
                ImageSrvCommand.newImageServerStatusBuilder().setConnectTimes(connectedTimes)
                        .setLastIp(lastIp).setLastPorts(lastPorts).setLastResult(lastResult ? 0 : 1).buildImageServerStatus();
        ImageSrvCommand imageSrvCommand = new ImageSrvCommand(imid, isNormal, loginStatus,
                                                              status);
        LogUtil.D("HiLoginOpt", "ImageSrvCommand:" + imageSrvCommand.toString());
        return imageSrvCommand;
    }


    /**
     * A null task is ignored without running the loop again.
     */
    public void onDownloadFinish(ImageTask task, long time) {
        if (task == null) {
            return;
        }
        LogUtil.v(TAG_IMAGE, "onDownloadFinish" + task.toString());
        // 下载完成, 更新服务器地址的最后一次成功缓存
        boolean isNormal = (task.type != 2);
        serverCache.updateResult(isNormal, task.result);
        // With cached true, resetServer changes nothing, so the working address stays cached for
        // later tasks.
        serverCache.resetServer(isNormal, true);
        task.isOk = 1;
        Bitmap bitmap = null;
        GifDrawable drawable = null;
        ImageResult imageResult = new ImageResult();
        // Types 1 and 2 load GIFs as GifDrawable and other images as a rotated bitmap at the
        // loader's max size; stickers use the base size.
        if (task.type == 1) {
            StatsReporter.reportImageDownloadSuccess(task.result);

            LogUtil.I(TAG, "\u4e0b\u8f7d\u6210\u529f\u5927\u56fe\uff1a" + task.md5 + '.' + task.imageType);
            String path = Constant.IMAGE_PATH + task.md5
                    + '.' + task.imageType;
            File file = new File(path);
            if (file.exists()) {
                if ("gif".equals(FileTypeDetector.getFileType(file))) {
                    try {
                        drawable = new GifDrawable(file);
                    } catch (IOException e) {
                        LogUtil.e(TAG_IMAGE, "", e);
                    }
                } else {
                    bitmap = ImageUtils.loadRotatedBitmap(path,
                                                                   ImageLoader2.getInstance().getMaxSize(), true);
                }
            }
        } else if (task.type == 4) {
            StatsReporter.reportAvatarDownloadSuccess(task.result);
            String newFilePath = Constant.HEAD_ICON_PATH + task.md5
                    + '.' + task.imageType;
            // Avatars and thumbnails are decoded with plain decodeFile; here there is no catch for
            // decode errors as in enqueueDownload.
            bitmap = BitmapFactory.decodeFile(newFilePath);
        } else if (task.type == 0) {
            StatsReporter.reportThumbnailDownloadSuccess(task.result);
            String path = Constant.THUMBNAIL_PATH + task.md5
                    + '.' + task.imageType;
            LogUtil.I(TAG, "\u4e0b\u8f7d\u6210\u529f\u7f29\u7565\u56fe\u7247\uff1a" + task.md5 + '.' + task.imageType);
            bitmap = BitmapFactory.decodeFile(path);
        } else if (task.type == 3 || task.type == 5) {
            StatsReporter.reportStickerDownloadSuccess(task.result);
            String path = Constant.CUSTOM_STICKER_PATH + task.md5
                    + '.' + task.imageType;
            File file = new File(path);
            if (file.exists()) {
                if ("gif".equals(FileTypeDetector.getFileType(file))) {
                    try {
                        drawable = new GifDrawable(file);
                    } catch (IOException e) {
                        LogUtil.e(TAG_IMAGE, "", e);
                    }
                } else {
                    bitmap = ImageUtils.loadRotatedBitmap(path,
                                                                   ImageLoader2.getInstance().getBaseSize(),
                                                                   true);
                }
            }
            LogUtil.I(TAG, "\u4e0b\u8f7d\u6210\u529f\u8868\u60c5\uff1a" + task.md5 + '.' + task.imageType);
        } else if (task.type == 2) {
            StatsReporter.reportFullImageDownloadSuccess(task.result);
            LogUtil.I(TAG, "\u4e0b\u8f7d\u6210\u529f\u539f\u56fe\uff1a" + task.md5 + '.' + task.imageType);
            String path = Constant.FULL_IMAGE_PATH + task.md5
                    + '.' + task.imageType;
            File file = new File(path);
            if (file.exists()) {
                if ("gif".equals(FileTypeDetector.getFileType(file))) {
                    try {
                        drawable = new GifDrawable(file);
                    } catch (IOException e) {
                        LogUtil.e(TAG_IMAGE, "", e);
                    }
                } else {
                    bitmap = ImageUtils.loadRotatedBitmap(path,
                                                                   ImageLoader2.getInstance().getMaxSize(), true);
                }
            }
        } else {
            StatsReporter.reportImageDownloadSuccess(task.result);
        }

        imageResult.setBitmap(bitmap);
        imageResult.setGifDrawable(drawable);
        // A sticker whose imageType is "gif" is marked succeeded even if no drawable was built;
        // other results with neither bitmap nor drawable are pending.
        if ((task.type == 3 || task.type == 5)
                && task.imageType.equals("gif")) {
            imageResult.setSucceeded();
        } else if (bitmap == null && drawable == null) {
            imageResult.setPending();
        } else {
            imageResult.setSucceeded();
        }
        imageResult.setProgress(100);
        imageResult.setImageRequest(task.request);

        // 把队列中其他的相同图片的task，回调
        for (ImageTask tempTask : loadingList) {
            if ((tempTask != null) && tempTask.md5.equals(task.md5)
                    && tempTask.type == task.type) {
                tempTask.isOk = 1;
                imageResult.setImageRequest(tempTask.request);
                ImageCallback callback = tempTask.response;
                if (callback != null) {
                    callback.onImageResponse(imageResult);
                }
                // Removing while iterating works because CopyOnWriteArrayList iterates a snapshot.
                loadingList.remove(tempTask);// 回调结束后，从队列中删除
            }
        }
        reportTransfer(task, time);// 上报文件传输状态
        LogUtil.I(TAG, "imageList\u5269\u4f59\uff1a" + imageQueue.size() + "imageLoadingArray\u5269\u4f59\uff1a" + loadingList.size());
        // Runs the loop again so waiting tasks can start.
        doNext();
    }

    /**
     * A failed download clears the cached address of its slot, so the next attempt requests a
     * fresh one.
     */
    public void onDownloadError(ImageTask task, long time) {
        boolean isNormal = (task.type != 2);
        serverCache.updateResult(isNormal, task.result);
        LogUtil.I(TAG, "ImageServerCache: clear ImageServer Cache. "
                + isNormal);
        serverCache.resetServer(isNormal, false);
        task.isOk = 0;
        // 需要重试 且 重试次数未超过上限
        if (task.needRetry && task.retryTime++ <= 4) {
            reportTransfer(task, time);// 上报，重置report状态，以便再次起动
            task.report.setRetry(true);// 标志位重置
            // Type 1 always switches to fragmented download on retry; type 2 does so only once
            // retryTime reaches ImageUtils.getDefaultInSampleSize() and no fragments are pending;
            // every other case retries as a plain transfer.
            if ((task.type == 1)
                    || ((task.type == 2)
                    && (task.retryTime >= ImageUtils.getDefaultInSampleSize())
                    && (!task.hasPendingFragments()))) {
                task.initMultiFragsParams();
                task.report.setPiece(true);
                LogUtil.w(TAG, "重试，改用分片下载：" + task.md5);
            } else {
                task.resetFragState();// 重置
                task.report.setPiece(false);
                LogUtil.w(TAG, "\u91cd\u8bd5\u666e\u4f20\uff1a" + task.md5 + '.' + task.imageType);
            }
            // Passing true requeues the task even though it is still in loadingList; if the file
            // appeared meanwhile, enqueueDownload answers from disk instead.
            enqueueDownload(task, true);
            loadingList.remove(task);// 重试结束后，从队列中删除
        } else {
            // Final failure: types 0, 1, 2, 3 and 5 call each matching task back with result code
            // -1, while type 4 and other types only drop the matching tasks with no callback.
            switch (task.type) {
                case 4:
                    StatsReporter.reportAvatarDownloadFailure(task.result);
                    for (ImageTask tempTask : loadingList) {
                        if ((tempTask != null) && tempTask.md5.equals(task.md5)
                                && tempTask.type == task.type) {
                            tempTask.isOk = 0;
                            loadingList.remove(tempTask);
                        }
                    }
                    break;
                case 1:
                    StatsReporter.reportImageDownloadFailure(task.result);
                    for (ImageTask tempTask : loadingList) {
                        if ((tempTask != null) && tempTask.md5.equals(task.md5)
                                && tempTask.type == task.type) {
                            tempTask.isOk = 0;
                            ImageCallback callback = tempTask.response;
                            if (callback != null) {
                                ImageResult imageResult = new ImageResult();
                                imageResult.setResultCode(-1);
                                imageResult.setImageRequest(tempTask.request);
                                callback.onImageResponse(imageResult);
                            }
                            loadingList.remove(tempTask);// 重试结束后，从队列中删除
                        }
                    }
                    break;
                case 3:
                case 5:
                    StatsReporter.reportStickerDownloadFailure(task.result);
                    for (ImageTask tempTask : loadingList) {
                        if ((tempTask != null) && tempTask.md5.equals(task.md5)
                                && tempTask.type == task.type) {
                            tempTask.isOk = 0;
                            ImageCallback callback = tempTask.response;
                            if (callback != null) {
                                ImageResult stickerResult = new ImageResult();
                                stickerResult.setResultCode(-1);
                                stickerResult.setImageRequest(tempTask.request);
                                callback.onImageResponse(stickerResult);
                            }
                            loadingList.remove(tempTask);// 重试结束后，从队列中删除
                        }
                    }
                    break;
                case 0:
                    StatsReporter.reportThumbnailDownloadFailure(task.result);
                    for (ImageTask tempTask : loadingList) {
                        if ((tempTask != null) && tempTask.md5.equals(task.md5)
                                && tempTask.type == task.type) {
                            tempTask.isOk = 0;
                            ImageCallback callback = tempTask.response;
                            if (callback != null) {
                                ImageResult thumbnailResult = new ImageResult();
                                thumbnailResult.setResultCode(-1);
                                thumbnailResult.setImageRequest(tempTask.request);
                                callback.onImageResponse(thumbnailResult);
                            }
                            loadingList.remove(tempTask);// 重试结束后，从队列中删除
                        }
                    }
                    break;
                case 2:
                    // 上报
                    StatsReporter.reportFullImageDownloadFailure(task.result);
                    for (ImageTask tempTask : loadingList) {
                        if ((tempTask != null) && tempTask.md5.equals(task.md5)
                                && tempTask.type == task.type) {
                            tempTask.isOk = 0;

                            ImageCallback callback = tempTask.response;
                            if (callback != null) {
                                ImageResult fullImageResult = new ImageResult();
                                fullImageResult.setResultCode(-1);
                                fullImageResult.setImageRequest(tempTask.request);

                                callback.onImageResponse(fullImageResult);
                            }
                            loadingList.remove(tempTask);// 重试结束后，从队列中删除
                        }
                    }
                    break;
                default:
                    StatsReporter.reportImageDownloadFailure(task.result);
                    for (ImageTask tempTask : loadingList) {
                        if ((tempTask != null) && tempTask.md5.equals(task.md5)
                                && tempTask.type == task.type) {
                            tempTask.isOk = 0;
                            loadingList.remove(tempTask);
                        }
                    }
                    break;
            }
            // A single transfer report is sent for the failed task, after the per-type stats.
            reportTransfer(task, time);
        }

        // Runs in both branches, so a retried task or the next waiting task can start.
        doNext();
    }

    /**
     * 上传完成, 更新服务器地址使用状态
     *
     * @param time 时间
     */
    public void onUploadFinish(ImageTask task, long time) {
        // Handles a successful non-avatar upload; the address stays cached and the last result is
        // recorded for the slot.
        LogUtil.I(TAG, "upload finish !" + task.toString());
        // 上传完成, 更新服务器地址的最后一次成功缓存
        boolean isNormal = (task.type != 2);
        serverCache.updateResult(isNormal, task.result);
        serverCache.resetServer(isNormal, true);
        task.isOk = 1;

        switch (task.type) {
            case 0:
                StatsReporter.reportThumbnailUploadSuccess(task.result);
                break;
            case 1:
                StatsReporter.reportImageUploadSuccess(task.result);
                break;
            case 2:
                StatsReporter.reportFullImageUploadSuccess(task.result) ;
                break;
            case 3:
            case 5:
                StatsReporter.reportStickerUploadSuccess(task.result);
                break;
            case 4:// 上传头像
                StatsReporter.reportAvatarUploadSuccess(task.result);
                break;
            default:
                StatsReporter.reportImageUploadSuccess(task.result);
                break;
        }

        reportTransfer(task, time);// 上报文件传输状态

        // 把队列中其他的相同图片的task，回调
        for (final ImageTask tempTask : loadingList) {
            if ((tempTask != null) && tempTask.md5.equals(task.md5)
                    && tempTask.type == task.type) {
                tempTask.isOk = 1;
                loadingList.remove(tempTask);
                if (tempTask.callback != null) {
                    tempTask.msgSend.sentStatus = tempTask.type == 2
                        ? 5 : 1;
                    tempTask.callback.onMessage(tempTask.msgSend);
                    LogUtil.d(TAG, "一起回调 ：" + tempTask.md5);
                }
            }
        }
        LogUtil.I(TAG, "imageList\u5269\u4f59\uff1a" + imageQueue.size() + "imageLoadingArray\u5269\u4f59\uff1a" + loadingList.size());
        doNext();
    }

    public void onUploadError(ImageTask task, long time) {
        // hasPendingFragments decides whether the log calls this a fragmented or a plain upload.
        String desc = task.hasPendingFragments() ? "(\u5206\u7247)" : "(\u666e\u4f20)";
        LogUtil.w(TAG, "upload error ! " + desc + task.toString());
        boolean isNormal = (task.type != 2);
        serverCache.updateResult(isNormal, task.result);
        LogUtil.I(TAG, "ImageServerCache: clear ImageServer Cache. " + isNormal);
        // 释放正在使用的服务器, 等待再次获取
        serverCache.resetServer(isNormal, false);
        switch (task.type) {
            case 0:
                StatsReporter.reportThumbnailUploadFailure(task.result);
                break;
            case 1:
                StatsReporter.reportImageUploadFailure(task.result);
                break;
            case 2:
                StatsReporter.reportFullImageUploadFailure(task.result) ;
                break;
            case 3:
            case 5:
                StatsReporter.reportStickerUploadFailure(task.result) ;
                break;
            case 4:// 上传头像
                StatsReporter.reportAvatarUploadFailure(task.result);
                break;
            default:
                StatsReporter.reportImageUploadFailure(task.result);
                break;
        }

        // 需要重试 且 重试次数未超过上限
        if (task.needRetry && task.retryTime++ <= 4) {
            reportTransfer(task, time);// 上报，重置report状态，以便再次起动
            task.report.setRetry(true);// 标志位重置
            // Once retryTime reaches ImageUtils.getDefaultInSampleSize() with no fragments
            // pending, the retry switches to fragments and reports the last fragment size;
            // otherwise fragment state is reset for a plain retry.
            if ((task.retryTime >= ImageUtils.getDefaultInSampleSize())
                    && (!task.hasPendingFragments())) {
                task.initMultiFragsParams();
                task.report.setPiece(true);
                task.report.setPicSize(task.getLastFragSize());
                LogUtil.w(TAG, "上传重试图片(分片)：" + task.md5 + '.' + task.imageType);
            } else {
                task.resetFragState();// 重置, 使用普传再试一次
                task.report.setPiece(false);//上报时为普传
                LogUtil.w(TAG, "上传重试图片：" + task.md5 + '.' + task.imageType);
            }
            LogUtil.I(TAG, "\u91cd\u8bd5 \u5df2\u7ecf\u7f13\u5b58\u4e0a\u4f20\u56fe\u7247\uff1a");
            // forceAdd is needed because the task is still in loadingList, where isInQueue would
            // find it and only park it.
            enqueueUpload(task, true);
            loadingList.remove(task);// 重试结束后，从队列中删除
        } else {
            // 不再重试
            task.isOk = 0;
            reportTransfer(task, time);// 上报文件传输状态

            for (ImageTask tempTask : loadingList) {
                if ((tempTask != null) && tempTask.md5.equals(task.md5)
                        && tempTask.type == task.type) {
                    tempTask.isOk = 0;
                    loadingList.remove(tempTask);// 重试结束后，从队列中删除

                    if (tempTask.callback != null) {
                        tempTask.msgSend.sentStatus = 0;
                        tempTask.callback.onMessage(tempTask.msgSend);
                    }
                }
            }
            LogUtil.I(TAG, "do not retry: " + task.md5 + '.' + task.imageType);
        }
        doNext();
    }

    /**
     * 上传完成, 更新服务器地址使用状态 (头像)
     *
     * @param time 时间
     */
    public void onAvatarUploadFinish(ImageTask task, long time) {
        // Success path for avatar uploads; unlike onUploadFinish it reports only avatar stats and
        // calls SelfAvatarChange.AvatarUploadCallback.
        LogUtil.i(TAG_IMAGE, "upload finish !" + task.toString());
        // 上传完成, 更新服务器地址的最后一次成功缓存
        boolean isNormal = (task.type != 2);
        serverCache.updateResult(isNormal, task.result);
        serverCache.resetServer(isNormal, true);
        task.isOk = 1;
        StatsReporter.reportAvatarUploadSuccess(task.result);
        reportTransfer(task, time);// 上报文件传输状态

        // 把队列中其他的相同图片的task，回调
        for (ImageTask tempTask : loadingList) {
            if ((tempTask != null) && tempTask.md5.equals(task.md5)
                    && tempTask.type == task.type) {
                tempTask.isOk = 1;
                loadingList.remove(tempTask);
                // Every callback gets code 1 with the finished task's md5, file name and image
                // type, even if its own task differs only by instance.
                if (tempTask.callback != null) {
                    tempTask.msgSend.sentStatus = 1;
                    ((SelfAvatarChange.AvatarUploadCallback) tempTask.callback)
                            .onUploadFinish(1, task.md5, task.fileName, task.imageType);
                }
            }
        }

        LogUtil.I(TAG, "imageList\u5269\u4f59\uff1a" + imageQueue.size()
                + "imageLoadingArray\u5269\u4f59\uff1a" + loadingList.size());
        doNext();
    }

    /**
     * 上传失败, 更新服务器缓存, [头像]
     */
    public void onAvatarUploadError(ImageTask task, long time) {
        // Avatar upload failures are not retried; the address is dropped and every matching task's
        // callback gets code 0 with null details.
        LogUtil.i(TAG_IMAGE, "upload error !" + task.toString());
        // 上传失败, 删除服务器ip缓存
        boolean isNormal = (task.type != 2);
        serverCache.updateResult(isNormal, task.result);
        LogUtil.I(TAG, "ImageServerCache: clear ImageServer Cache. " + isNormal);
        serverCache.resetServer(isNormal, false);
        task.isOk = 0;
        StatsReporter.reportAvatarUploadFailure(task.result);
        reportTransfer(task, time);// 上报文件传输状态
        //把队列中其他的相同图片的task，回调
        for (ImageTask tempTask : loadingList) {
            if ((tempTask != null) && tempTask.md5.equals(task.md5)
                    && tempTask.type == task.type) {
                tempTask.isOk = 0;
                loadingList.remove(tempTask);
                if (tempTask.callback != null) {
                    tempTask.msgSend.sentStatus = 0;
                    ((SelfAvatarChange.AvatarUploadCallback) tempTask.callback)
                            .onUploadFinish(0, null, null, null);
                }
            }
        }

        LogUtil.I(TAG, "imageList\u5269\u4f59\uff1a" + imageQueue.size()
                + "imageLoadingArray\u5269\u4f59\uff1a" + loadingList.size());
        doNext();
    }

    /**
     * Sets code 6 for downloads and 9 for uploads; a null task is ignored.
     */
    public void reportTaskState(ImageTask task) {
        if (task != null) {
            if (task.upOrDown == 0) {
                task.report.setRetCode(6);
            } else {
                task.report.setRetCode(9);
            }
        }
    }

    /**
     * 分片下载失败, 未超过重试次数时重新入队, 否则删除半成品文件并按下载失败处理
     */
    public void onFragDownloadError(ImageTask task, long time) {
        // fragIndex is used here as the fragment retry count: with post-increment, values 0, 1 and
        // 2 retry, so three fragment retries happen before the general download error path.
        LogUtil.E(TAG, "onFragDownloadError:: " + task.md5
                +  ", result = " + task.result);
        task.isOk = 0;
        if ((task.fragIndex++) <= 2) {
            LogUtil.w(TAG, "onFragDownloadError RETRY：" + task.md5
                + ", fragRetryTime=" + task.fragIndex);
            // The task is requeued with trigerLoder true so it is added even though it is still in
            // loadingList, and only then removed from it.
            task.hasRetried = true;

            enqueueDownload(task, true);// 重新入队列
            loadingList.remove(task);// 重新入队列, 从正在工作的队列中删除该任务
            doNext();
        } else {
            // After the fragment retries run out, the partial file at task.fileName is deleted
            // before onDownloadError decides on a plain or fragmented retry.
            File file = new File(task.fileName);
            FileUtil.deleteRecursively(file, false);//删除下载的半成品文件

            onDownloadError(task, time);
        }
    }

    /**
     * Runs after every finish or error handler; it just calls triggerLoader, so the
     * pending-request wait still applies.
     */
    public void doNext() {
        LogUtil.I(TAG, "do next image!");
        triggerLoader();
    }

    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add(ImageSrvCommand.commandKey());
        return list;
    }

    @Override
    public void onTimeout(ProtocolCommand cmd) {
        if (cmd instanceof ImageSrvCommand) {
            LogUtil.w(TAG_IMAGE, "onCommandTimeout::ImageSrvCommand");
            serverRequesting.compareAndSet(true, false);

            // A missing seq means the entry was already removed, by a response or by one of the
            // clearing methods, so there is no task to fail.
            if (pendingRequests.indexOfKey(cmd.seq) < 0) {
                return;
            }

            ImageTask task = pendingRequests.get(cmd.seq);
            pendingRequests.remove(cmd.seq);
            if (task == null) {
                return;
            }

            // The result names follow targetType as in cancelDownloads; e.g. targetType 2 gives
            // "group_download_get_saddr_timeout", for uploads too.
            switch (task.targetType) {
                case 2:
                    task.result = "group_download_get_saddr_timeout";
                    break;
                case 6:
                    task.result = "topic_download_get_saddr_timeout";
                    break;
                case 7:
                    task.result = "public_download_get_saddr_timeout";
                    break;
                default:
                    task.result = "double_download_get_saddr_timeout";
                    break;
            }

            // Report code 5 marks a download and 4 an upload that could not get a server address.
            if (task.upOrDown == 0) {
                task.report.setRetCode(5);
            } else {
                task.report.setRetCode(4);
            }
            // Type 4 uploads fail through the avatar handler and all other uploads through
            // onUploadError; every download type goes to onDownloadError, with time 0 in each
            // case.
            if (task.upOrDown == 1) {//如果是上传   *****======回调
                LogUtil.E(TAG, task.type + " Timeout upload " + task.md5);
                switch (task.type) {
                    case 4:
                        getInstance().onAvatarUploadError(task, 0);
                        break;
                    default:
                        getInstance().onUploadError(task, 0);
                        break;
                }
            } else if (task.upOrDown == 0) {//下载超时  ********===回调
                LogUtil.E(TAG, task.type + " Timeout download " + task.md5);
                switch (task.type) {
                    case 1:
                        getInstance().onDownloadError(task, 0);
                        break;
                    case 4:
                        getInstance().onDownloadError(task, 0);
                        break;
                    case 3:
                    case 5:
                        getInstance().onDownloadError(task, 0);
                        break;
                    default:
                        getInstance().onDownloadError(task, 0);
                        break;
                }
            }
        }
    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand cmd) {
        if ((response instanceof ImageSrvResponse) && cmd != null) {
            final ImageSrvResponse imgSrvResponse = (ImageSrvResponse) response;
            LogUtil.D(TAG_IMAGE, "HiLoginOpt:ImageSrvResponse:" + imgSrvResponse.toString());
            LogUtil.D(TAG_IMAGE, "HiLoginOpt:ImageSrvResponse:"
                    + imgSrvResponse.peekXml());
            // An invalid response releases the flag but keeps the pending entry and starts no
            // loop, so queued tasks wait for the next triggerLoader call.
            if (!imgSrvResponse.isValid()) {
                LogUtil.e(TAG_IMAGE, "ImageSrvResponse:[INVALID imgServerInfo!] " + response.toString());
                serverRequesting.compareAndSet(true, false);
                return;
            }

            boolean isNormal = ((ImageSrvCommand) cmd).isNormal;
            final Pair<Boolean, String[]> serverInfo = serverCache.getServerInfo(isNormal);
            // An address already marked ready is kept, so a late response does not replace a
            // working server.
            if (!serverInfo.first) {
                serverCache.updateServer(isNormal, imgSrvResponse.getIp(),
                                         imgSrvResponse.getPort(), imgSrvResponse.getPortsValue(),
                                         imgSrvResponse.getTimes(), true);
                LogUtil.I(TAG, "2. getImageServerInfo: set ImageServer to Cache. "
                        + isNormal);
            }
            // 移除请求缓存
            pendingRequests.remove(response.seq);
            // 释放请求锁, 再次触发队列
            serverRequesting.compareAndSet(true, false);
            triggerLoader();
        }
    }

    /**
     * Synchronized so two threads cannot trim and replace imageQueue at the same time.
     */
    private synchronized void addToQueue(ImageTask task) {
        // 聊天图片下载队列缩减，最多保留两个旧的下载任务，其余回调失败
        if (imageQueue.size() > 2 && (task.type == 1 || task.type == 2)
            && task.upOrDown == 0) {
            // The new task is kept first, then tasks are polled in priority order: the first two
            // type 1 or 2 downloads stay, later ones get result code -1, and all other tasks stay.
            // E.g. with upload U and downloads D1 to D4 waiting, N is added and D3 and D4 are
            // failed.
            int maxKeep = 2;
            PriorityBlockingQueue<ImageTask> newImageQueue = new PriorityBlockingQueue<>();
            newImageQueue.add(task);
            int reserved = 0;
            int queueSize = imageQueue.size();
            for (int i = 0; i < queueSize; i++) {
                ImageTask drop = imageQueue.poll();
                if ((drop.type == 1
                    || drop.type == 2) && drop.upOrDown == 0) {
                    if (reserved < maxKeep) {
                        newImageQueue.add(drop);
                        reserved++;
                    } else {
                        ImageCallback dropCallback = drop.response;
                        if (dropCallback != null) {
                            ImageResult dropImageResult = new ImageResult();
                            dropImageResult.setResultCode(-1);
                            dropImageResult.setImageRequest(drop.request);

                            dropCallback.onImageResponse(dropImageResult);
                        }
                    }
                } else {
                    newImageQueue.add(drop);
                }
            }
            // The static field is replaced, so the size check above was made on the old queue.
            imageQueue = newImageQueue;
        } else {
            imageQueue.put(task);
        }
    }

    /**
     * Synchronized with addToQueue so a clear cannot run while the queue is being rebuilt.
     */
    private synchronized void clearQueues() {
        if (imageQueue != null) {
            imageQueue.clear();
        }
        if (loadingList != null) {
            loadingList.clear();
        }
    }
    
    /**
     * With retry true the report keeps its earlier fields and only the start time and transfer
     * details are refreshed.
     */
    void setupReport(ImageTask task, String ip, int port, boolean retry) {
        // 如果是重试，则不要重置
        if (!retry) {
            task.report.init();
        }
        task.report.setStartTime(System.currentTimeMillis());

        if (task.upOrDown == 0) {
            task.report.setTransType("download");
        } else {
            task.report.setTransType("upload");
            // Uploads record the local file size, while downloads leave the size to the transfer
            // code.
            task.report.setPicSize(FileUtil.getFileSizeByPath(task.fileName));
        }

        task.report.setPicId(task.md5);
        task.report.setPicType(ImageReport.typeToCode(task));
        task.report.setChatType(task.targetType); //设置会话类型：二人单聊，群聊，公众平台，话题
        task.report.setChatId(task.targetId);

        // The reported target is the request's targetId unless that is 0 or equals the chat id;
        // then the message's opposite owner is used, or its opposite uid when the owner is the
        // chat id.
        long targetId = task.request != null ? task.request.targetId : 0;
        if ((targetId == 0) || (targetId == task.targetId)) {
            if (task.msgSend != null) {
                targetId = task.msgSend.getOppositeOwner();
                if (targetId == task.targetId) {
                    targetId = task.msgSend.getOppositeUid();
                }
            }
        }
        // A zero target is not added, so reports from tasks with neither request nor message carry
        // no targetId.
        if (targetId != 0) {
            task.report.addParam("targetId", targetId);
        }

        task.report.setRelayServer(ip + ':' + port);
        task.report.setRelayType(1);
    }

    /**
     * 上报文件传输状态
     */
    private void reportTransfer(ImageTask task, long progress) {
        // Tasks whose report has no picId or a picType of -1 are not reported, which includes
        // tasks that setupReport never set up.
        if ((task == null) || TextUtils.isEmpty(task.report.getPicId()) || (task.report.getPicType() == -1)) {
            return;
        }
        // 本地超时的上传失败需记录进度
        if (task.upOrDown == 1 && task.isOk == 0 && task.result != null) {
            switch (task.result) {
                case "topic_download_local_timeout":
                case "group_download_local_timeout":
                case "public_download_local_timeout":
                case "double_download_local_timeout":
                    task.report.setProgress(progress);
                    break;
                default:
                    break;
            }
        }

        // 填写结果
        int code = task.report.getRetCode();
        // A code still at -1 is filled from the outcome: 0 on success, 3 for a failed upload, 12
        // for a failed download; the original -1 is kept in code so a retCodeError param is added
        // below.
        if (code == -1) {
            if (task.upOrDown == 1) {
                if (task.isOk == 1) {
                    task.report.setRetCode(0);
                } else {
                    task.report.setRetCode(3);
                }
            } else {
                if (task.isOk == 1) {
                    task.report.setRetCode(0);
                } else {
                    task.report.setRetCode(12);
                }
            }
            LogUtil.w(TAG_IMAGE, "LocalLogReporter -> retCodeError, image=" + task);
        }

        // The task's hash code in hex lets reports from the same task object be linked across
        // retries.
        task.report.addParam("hash", Integer.toHexString(task.hashCode()));
        // 填写时长
        task.report.setTimeCost(System.currentTimeMillis() - task.report.getStartTime());

        // A copy is logged so the retry paths can reuse task.report without changing the sent
        // record; if copy returns null the live report is sent.
        ImageReport report = task.report.copy();
        if (report == null) {
            report = task.report;
        }

        if (code == -1) {
            report.addParam("retCodeError", task.toLogString());
        }

        // The retry count is added only for failed tasks that were retried at least once.
        if ((task.isOk != 1) && (task.retryTime != 0)) {
            report.addParam("retry", task.retryTime);
        }

        // 上报日志
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 获取空闲线程
     */
    boolean hasFreeThread() {
        // A start is allowed while fewer tasks are running than the current limit.
        return (threadNumber.get() < maxThreadCount.intValue());
    }

    /**
     * 释放线程
     */
    synchronized void releaseThread() {
        // 避免线程计数为负
        if (threadNumber.get() > 0) {
            threadNumber.decrementAndGet();
        }

        LogUtil.d(TAG, "release thread from " + (threadNumber.get() + 1) + "to" + threadNumber.get());
    }
    
    /**
     * Foreground raises the limit by one per call up to 3, so going from 1 back to 3 takes two
     * calls; background sets it to 1 at once, and running tasks are not stopped.
     */
    public void setThreadCount(boolean foreground) {
        if (foreground && (maxThreadCount.intValue() < 3)) {
            maxThreadCount.incrementAndGet();
            LogUtil.d(TAG_IMAGE, "change thread num :: add thread number to " + maxThreadCount.get());
        } else if (!foreground && (maxThreadCount.intValue() > 1)) {
            maxThreadCount.set(1);
            LogUtil.d(TAG_IMAGE, "change thread num :: minus thread number to " + maxThreadCount.get());
        }
    }

    class ImageLoopTask implements Runnable {
        @Override
        public void run() {
            // The bound is read again each pass while starts shrink the queue, so one run starts
            // about half the waiting tasks: with 4 waiting it starts two and stops at index 2,
            // size 2; doNext starts the rest.
            for (int index = 0; index < imageQueue.size(); index++) {
                //控制最大线程数 默认为3
                if (!hasFreeThread()) {
                    LogUtil.D(TAG, "无可用线程，直接返回");
                    break;
                }
                // Always takes the head; the head's type decides which server slot is asked for.
                ImageTask task = imageQueue.peek();
                if (task != null) {
                    //获取连接信息
                    String[] addr = getServerAddress(task, task.type != 2);
                    // 服务器地址没有获取到, 等待地址返回触发
                    if (addr == null) {
                        // Without an address the head stays queued and the whole run ends;
                        // onResponse or a later trigger starts a new run.
                        return;
                    }

                    String ip = addr[0];
                    // The cached port is held as a string and parsed back to an int here.
                    int port = Integer.parseInt(addr[1]);
                    boolean needRetry = task.report.isRetry();
                    // A retry keeps the report data it gathered earlier; a first attempt starts a
                    // new report.
                    setupReport(task, ip, port, needRetry);

                    // The slot is counted before the tunnel opens, so hasFreeThread already sees
                    // it on the next pass.
                    threadNumber.incrementAndGet(); // 增加线程数

                    // Moving the task to loadingList lets the finish and error handlers find it
                    // and its parked duplicates by md5 and type.
                    imageQueue.remove(task);
                    loadingList.add(task);
                    LogUtil.w(TAG, "3. startImageLoop::poll image=" + task.md5
                        + ";type=" + task.type + ";action=" + task.upOrDown
                            + ";left=" + imageQueue.size() + ";ip=" + ip + ":" + port);
                    ImageTunnel.getInstance().open(task, ip, port);
                } else {
                    LogUtil.e(TAG, "3. startImageLoop :: image is null. ");
                }
            }
        }
    }

    /**
     * 缓存图片服务器信息,分为普通图片服务器和原图服务器两部分
     */
    public class ImageServerCache {
        /**
         * Each server slot has a ready flag plus ip and port; getServerInfo treats it as usable
         * only when all three are valid.
         */
        private final AtomicBoolean isServerReady = new AtomicBoolean(false);// 普通图片服务器是否可用
        private String ip;// 服务器IP
        private int port;// 服务器端口
        private final AtomicBoolean isOrigServerReady = new AtomicBoolean(false);// 原图服务器是否可用
        private String origIp;// 原图服务器IP
        private int origPort;// 原图服务器端口
        /**
         * The last* fields and connect counts keep the history sent in the next address request;
         * resetServer leaves them in place and only clearAll wipes them.
         */
        private String lastIp;
        private String lastPorts;
        private int origConnectTimes;
        private int connectTimes;
        private boolean lastResult = true;
        private String origLastIp;
        private String origLastPorts;
        private boolean origLastResult = true;

        ImageServerCache() {
        }

        /**
         * Sets both the live address and the last-used history for one slot; the ports string and
         * times are stored as given.
         */
        public synchronized void updateServer(boolean isNormal, String ip, int port, String ports,
                                              int times, boolean ready) {
            if (isNormal) {
                this.ip = ip;
                this.port = port;
                lastIp = ip;
                lastPorts = ports;
                connectTimes = times;
                isServerReady.set(ready);
            } else {
                origIp = ip;
                origPort = port;
                origLastIp = ip;
                origLastPorts = ports;
                origConnectTimes = times;
                isOrigServerReady.set(ready);
            }
        }

        /**
         * 获取缓存的服务器信息
         *
         * @return Pair.first 缓存是否可用，Pair.second 服务器IP和端口
         */
        public Pair<Boolean, String[]> getServerInfo(boolean isNormal) {
            Pair<Boolean, String[]> res;
            if (isNormal) {
                // The fields are copied to locals first, so the ready check and the returned pair
                // use the same ip and port even if they change during the call.
                final String ip1 = ip;
                final int port1 = port;
                res = new Pair<Boolean, String[]>(isServerReady.get() && ip1 != null
                        && port1 > 0, new String[]{ip1, String.valueOf(port1)});
            } else {
                final String ip2 = origIp;
                final int port2 = origPort;
                res = new Pair<Boolean, String[]>(isOrigServerReady.get() && ip2 != null
                        && port2 > 0, new String[]{ip2, String.valueOf(port2)});
            }
            return res;
        }

        /**
         * 重置对应服务器
         *
         * @param isNormal 普通图片服务器或原图服务器
         */
        public void resetServer(boolean isNormal, boolean cached) {
            // Only a failure (cached false) clears the slot's address and ready flag; success
            // calls pass true and change nothing.
            if (!cached) {
                if (isNormal) {
                    isServerReady.set(false);
                    ip = null;
                    port = 0;
                } else {
                    isOrigServerReady.set(false);
                    origIp = null;
                    origPort = 0;
                }
            }
        }

        /**
         * 清除所有缓存
         */
        public void clearAll() {
            // Resets both slots, including the history: connect counts go to 0 and last results
            // back to true.
            isServerReady.set(false);
            ip = null;
            port = 0;
            lastIp = null;
            lastPorts = null;
            connectTimes = 0;
            lastResult = true;

            isOrigServerReady.set(false);
            origIp = null;
            origPort = 0;
            origLastIp = null;
            origLastPorts = null;
            origConnectTimes = 0;
            origLastResult = true;
        }

        /**
         * 更新上次连接服务器的结果
         *
         * @param isNormal 是否为普通图片服务器
         * @param ret      连接服务器的结果
         */
        public void updateResult(boolean isNormal, String ret) {
            // Any result other than the four local timeout strings, including null, counts as
            // success, which also resets the slot's connect count to 0; a timeout leaves the count
            // unchanged.
            final boolean res = !("topic_download_local_timeout".equals(ret) ||
                                  "group_download_local_timeout".equals(ret) ||
                                  "public_download_local_timeout".equals(ret) ||
                                  "double_download_local_timeout".equals(ret));
            if (isNormal) {
                lastResult = res;
                connectTimes = res ? 0 : connectTimes;
            } else {
                origLastResult = res;
                origConnectTimes = res ? 0 : origConnectTimes;
            }
        }

        public String getLastIp() {
            return lastIp;
        }

        public String getLastPorts() {
            return lastPorts;
        }

        public int getConnectTimes() {
            return connectTimes;
        }

        public boolean getLastResult() {
            return lastResult;
        }

        public String getOrigLastIp() {
            return origLastIp;
        }

        public String getOrigLastPorts() {
            return origLastPorts;
        }

        public int getOrigConnectTimes() {
            return origConnectTimes;
        }

        public boolean getOrigLastResult() {
            return origLastResult;
        }

        @Override
        public String toString() {
            return "ImageServerCache{" +
                    "isImageServerReady=" + isServerReady +
                    ", ip='" + ip + '\'' +
                    ", port=" + port +
                    ", lastIP='" + lastIp + '\'' +
                    ", lastPorts='" + lastPorts + '\'' +
                    ", connectTimes=" + connectTimes +
                    ", lastResult=" + lastResult +
                    ", isOrigImageServerReady=" + isOrigServerReady +
                    ", origIP='" + origIp + '\'' +
                    ", origPort=" + origPort +
                    ", origLastIP='" + origLastIp + '\'' +
                    ", origLastPorts='" + origLastPorts + '\'' +
                    ", origConnectTimes=" + origConnectTimes +
                    ", origLastResult=" + origLastResult +
                    '}';
        }
    }
}
