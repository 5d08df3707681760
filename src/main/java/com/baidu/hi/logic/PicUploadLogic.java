/*
 * Prepares local images for upload from a web page's JavaScript bridge and tracks each upload task
 * in memory under a lid key built as photoId-md5. uploadPhotos runs on a pool thread and turns
 * each picked photo into a FileTaskInfo through getEntityFromPath, which may write a compressed
 * copy and a Base64 thumbnail. It then stores each task and posts a PicJsUploadResultEvent, which
 * notifyResultToJs turns into a JSON callback for the page. startUpload hands stored tasks to
 * FShareLogic, and updateEntity and updateProgress record their progress. Status changes reach the
 * page through PicJsUploadStatusChangeEvent, but only for lids registered with setWatchedLids.
 */
package com.baidu.hi.logic;

import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.eapp.event.PicJsUploadEvent;
import com.baidu.hi.eapp.event.PicJsUploadResultEvent;
import com.baidu.hi.eapp.event.PicJsUploadStatusChangeEvent;
import com.baidu.hi.entity.FileTaskInfo;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.security.Base64Util;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.webapp.core.webview.WebViewInitializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicUploadLogic {

    private static transient PicUploadLogic instance;
    /**
     * Upload tasks keyed by lid, shared by the pool thread that fills it and the callers that
     * update and read it, hence the synchronized wrapper.
     */
    private final Map<String, FileTaskInfo> entities = Collections.synchronizedMap(new HashMap<String, FileTaskInfo>());

    // 用户在js的页面统计监控可返回的状态的类目
    private List<String> watchedLids;

    private PicUploadLogic() {

    }

    public static PicUploadLogic getInstance() {
        if (null == instance) {
            synchronized (PicUploadLogic.class) {
                if (null == instance) {
                    instance = new PicUploadLogic();
                }
            }
        }
        return instance;
    }

    /**
     * getEntityFromPath calls this because hashing and compressing files is slow; calling it from
     * the UI looper throws IllegalThreadStateException.
     */
    private void checkThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalThreadStateException("forbidden run in main thread");
        }
    }

    /**
     * Only progress strictly between 0 and 100 for a known lid is recorded: status is set to 1,
     * fid is set to empty and taskId to 0. For example, 50 is stored, while 0 and 100 are ignored.
     */
    public void updateProgress(String lid, int progress) {
        FileTaskInfo taskInfo = entities.get(lid);
        if (taskInfo != null && progress > 0 && progress < 100) {
            updateEntity(lid, "", 0, 1, progress);
        }
    }

    /**
     * Null is ignored, so callers can pass the possibly null result of getEntityFromPath directly.
     */
    public void putEntity(FileTaskInfo info) {
        if (info != null) {
            entities.put(info.getKey(), info);
        }
    }

    /**
     * 获取上报的实体类
     *
     * @param photoId 列表类目ID
     * @param bitmap 压缩图片的bitmap
     * @param needCompressThumbBase64  是否需要缩略图的base64字符串
     * @return FileTaskInfo
     */
    public FileTaskInfo getEntityFromBitmap(long photoId, Bitmap bitmap, boolean needCompressThumbBase64, boolean isOriginalImage) {
        // Saves the bitmap as a PNG under a generated name in the image save directory, then
        // prepares it like any file on disk.
        String picName = Constant.IMAGE_SAVE_DIR + ImageUtils.getFileName();
        ImageCompressor.saveBitmapAsPng(bitmap, picName);
        return getEntityFromPath(photoId, picName, needCompressThumbBase64, isOriginalImage);
    }

    public FileTaskInfo getEntityFromPath(long photoId, String picPath,
                                          boolean needCompressThumbBase64, boolean isOriginalImage) {
        //检测路径
        if (TextUtils.isEmpty(picPath) || !new File(picPath).exists()) {
            return null;
        }

        //禁止在主线程执行
        checkThread();
        //计算MD5值
        String fileMd5 = FileUtil.getFileMd5(picPath);
        if (TextUtils.isEmpty(fileMd5)) {
            return null;
        }
        if (isOriginalImage) {
            StatEventReportUtil.reportJssdkUploadOriginal();
        }
        if (needCompressThumbBase64) {
            StatEventReportUtil.reportJssdkUploadThumbnail();
        }
        //key
        String lid = photoId + "-" + fileMd5;

        FileTaskInfo imageUploadInfo;

        //以MD5值加原扩展名作为图片名
        String fileName = fileMd5 + "." + FileUtil.getFileExtension(picPath);
        imageUploadInfo = entities.get(lid);
        // A cached task is reused when an original is requested and the cached path is the same
        // file, or when a compressed image is requested and the cached path differs, since a
        // compressed task points at its copy in the compress directory.
        if (null != imageUploadInfo &&
                ((isOriginalImage && imageUploadInfo.getFilePath().equals(picPath))
                        || (!isOriginalImage && !imageUploadInfo.getFilePath().equals(picPath)))) {
            // On reuse, a thumbnail is only built when none exists yet; if none is wanted, any
            // earlier thumbnail is cleared.
            if (needCompressThumbBase64) {
                if (TextUtils.isEmpty(imageUploadInfo.getExtraInfo())) {
                    imageUploadInfo.setExtraInfo(compressThumbnail(picPath, fileName));
                }
            } else {
                imageUploadInfo.setExtraInfo("");
            }
        } else {
            if (isOriginalImage) {
                // The original file is uploaded as is, and a new task starts at status 0, reusing
                // a thumbnail already built by an earlier entry for the same lid.
                FileTaskInfo newInfo = new FileTaskInfo(photoId, fileMd5);
                newInfo.setStatus(0);
                newInfo.setFilePath(picPath);

                if (needCompressThumbBase64) {
                    if (imageUploadInfo != null && !TextUtils.isEmpty(imageUploadInfo.getExtraInfo())) {
                        newInfo.setExtraInfo(imageUploadInfo.getExtraInfo());
                    } else {
                        newInfo.setExtraInfo(compressThumbnail(picPath, fileName));
                    }
                }
                imageUploadInfo = newInfo;
            } else {
                //缩放&压缩图片
                ImageCompressedResult cResult = ImageCompressor.compressWithSizeLimit(
                        picPath, Constant.IMAGE_COMPRESS_DIR, fileName, 1048576L, Bitmap.Config.ARGB_8888,
                        false, false, false);
                if (1 == cResult.result) {
                    String targetFilePath = Constant.IMAGE_COMPRESS_DIR + fileName;
                    //重新计算MD5值
                    String targetMd5 = FileUtil.getFileMd5(targetFilePath);
                    if (!TextUtils.isEmpty(targetMd5)) {
                        FileTaskInfo newInfo = new FileTaskInfo(photoId, targetMd5);
                        if (needCompressThumbBase64) {
                            if (imageUploadInfo != null && !TextUtils.isEmpty(imageUploadInfo.getExtraInfo())) {
                                newInfo.setExtraInfo(imageUploadInfo.getExtraInfo());
                            } else {
                                newInfo.setExtraInfo(compressThumbnail(targetFilePath, fileName));
                            }
                        }
                        newInfo.setStatus(0);
                        newInfo.setFilePath(targetFilePath);
                        imageUploadInfo = newInfo;
                    } else {
                        imageUploadInfo = null;
                    }
                } else {
                    imageUploadInfo = null;
                }
            }
        }
        // The returned task is not stored here; uploadPhotos stores it through putEntity.
        return imageUploadInfo;
    }

    /**
     * Builds a WebP thumbnail at the loader's base size, then encodes the decoded bitmap as a JPEG
     * at quality 100 and returns it as Base64. It returns an empty string when compression fails
     * or yields no bitmap.
     */
    private String compressThumbnail(String filePath, String fileName){
        String extraInfo = "";

        ImageCompressedResult cResultThumb = ImageCompressor.compressToWebp(
                filePath, Constant.IMAGE_THUMB_DIR + fileName,
                ImageLoader2.getInstance().getBaseSize(),
                Bitmap.Config.RGB_565, ImageLoader2.getInstance().getJpegQuality(), true, false, null, true);

        if (1 == cResultThumb.result &&
                cResultThumb.bitmap != null) {
            //将缩略图bitmap转为byte数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            cResultThumb.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            //将byte数组转为base64字符串
            extraInfo = Base64Util.encode(baos.toByteArray());

            //开始回收内存
            try {
                baos.flush();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The thumbnail bitmap is recycled even if closing the stream throws.
                cResultThumb.bitmap.recycle();
            }
        }

        return extraInfo;
    }


    /**
     * Overwrites status, fid, taskId and progress of a stored task and notifies watchers. Returns
     * false without notifying when the lid is unknown.
     */
    public boolean updateEntity(String lid, String fid, long taskId, final int status, int progress) {
        FileTaskInfo taskInfo = entities.get(lid);
        if (null != taskInfo) {
            taskInfo.setStatus(status);
            taskInfo.setFid(fid);
            taskInfo.setTaskId(taskId);
            taskInfo.setProgress(progress);
            notifyStatusChanged(taskInfo);
            return true;
        } else {
            return false;
        }
    }

    private void notifyStatusChanged(FileTaskInfo info) {
        // 被监控的才发出状态变更通知
        if (null != watchedLids && null != info && watchedLids.contains(info.getKey())) {
            List<FileTaskInfo> taskEntities = new ArrayList<>();
            taskEntities.add(info.cloneTask());
            HiApplication.getInstance().postBusEvent(new PicJsUploadStatusChangeEvent(taskEntities));
        }
    }

    public void startUpload(List<String> lids) {
        if (null == lids) {
            LogUtil.e("PicWebAppUploadLogic", "startUpload->lids=null");
            return;
        } else {
            LogUtil.d("PicWebAppUploadLogic", "startUpload->lids=" + lids.toString());
        }
        if (lids.size() > 0) {
            for (String lid : lids) {
                FileTaskInfo taskInfo = entities.get(lid);
                if (null != taskInfo) {
                    // Tasks with status 0 or below start a transfer using their file path and
                    // agent id. Tasks already past that only have their current status re-sent, so
                    // repeated calls do not start a second transfer.
                    if (taskInfo.getStatus() <= 0) {
                        FShareLogic.getInstance()
                                .startTransaction(lid, taskInfo.getFilePath(), taskInfo.getAgentId(), false);
                    } else {
                        notifyStatusChanged(taskInfo);
                    }
                } else {
                    //不在内存中的，返回任务不存在。
                    FileTaskInfo missingInfo = new FileTaskInfo(lid);
                    missingInfo.setStatus(-1);
                    notifyStatusChanged(missingInfo);
                }
            }
        }
    }

    /**
     * 设置被监控的类目ID,发出的状态变更通知，只针对被监控的类目ID
     */
    public void setWatchedLids(List<String> lids) {
        // The list is kept by reference, not copied.
        watchedLids = lids;
    }

    /**
     * 清空通知要求的通知列表
     */
    public void clearWatchedLids() {
        watchedLids = null;
    }

    /**
     * 获取图片上传任务的状态
     */
    public JSONArray getEntitiesJson(List<String> lids) throws JSONException {
        // Returns one entry per requested lid, in order, using a status -1 placeholder for unknown
        // lids; a null or empty list gives an empty array.
        JSONArray jsonArray = new JSONArray();
        if (null != lids && lids.size() > 0) {
            for (String lid : lids) {
                FileTaskInfo taskInfo = entities.get(lid);
                if (null == taskInfo) {
                    taskInfo = new FileTaskInfo(lid);
                    taskInfo.setStatus(-1);
                }
                jsonArray.put(taskInfo.toJson());
            }
        }
        return jsonArray;
    }


    public void notifyResultToJs(PicJsUploadResultEvent event, WebViewInitializer webInitializer) {
        JSONObject jsonObject = new JSONObject();
        try {
            int page = event.getPage();
            // When no page is given it becomes 1 if the event has data, else 0. For example, an
            // event built only from a type, as in postResultEvent, yields page 0, total 0 and
            // empty datas.
            if (event.getPage() <= 0) {
                page = event.getData() != null && event.getData().size() > 0 ? 1 : 0;
            }
            //当前页
            jsonObject.put("page", page);
            JSONArray entities = new JSONArray();
            if (null != event.getData()) {
                for (FileTaskInfo info : event.getData()) {
                    if (null != info) {
                        // Each returned task is stored so later startUpload and status queries can
                        // find it by lid.
                        PicUploadLogic.getInstance().putEntity(info);//塞到内存里时刻准备给前端
                        JSONObject jsonInfo = new JSONObject();
                        jsonInfo.put("lid", info.getKey());
                        jsonInfo.put("thumb", info.getExtraInfo());
                        entities.put(jsonInfo);
                    }
                }
            }
            //总图片数
            jsonObject.put("total", event.getTotal() > 0 ? event.getTotal() : entities.length());
            jsonObject.put("datas", entities);
        } catch (JSONException e) {
            LogUtil.e("PicWebAppUploadLogic", e.getMessage());
        }
        // Type 1 answers a photo capture and type 2 a gallery pick; other types send nothing.
        // After a JSONException, whatever was built so far is still sent.
        switch (event.getType()) {
            case 1:
                //拍照
                CallJsFunctionEvent.callFunction("LISTENER_TAKE_PIC", jsonObject.toString());
                break;
            case 2:
                //选图
                CallJsFunctionEvent.callFunction("LISTENER_PICK_PIC", jsonObject.toString());
                break;
            default:
                break;
        }
    }



    /**
     * Runs on the thread pool, which satisfies checkThread. One result event is posted per usable
     * photo, with type 2, page i + 1 and the full array length as total. Skipped photos post
     * nothing, so with three photos and a blank second path, pages 1 and 3 are sent with total 3.
     * A photo that fails to prepare is posted as a null entry, which notifyResultToJs skips.
     */
    public void uploadPhotos(final PicJsUploadEvent event, final boolean needCompressThumbBase64, final long photoId) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                int size = event.getPhotos().length;
                for (int i = 0; i < size; i++) {
                    Photo photo = event.getPhotos()[i];
                    if (null == photo || TextUtils.isEmpty(photo.photoPath)) {
                        continue;
                    }
                    List<FileTaskInfo> entities = new ArrayList<>();
                    FileTaskInfo entity = PicUploadLogic.getInstance().getEntityFromPath(photoId, photo.photoPath, needCompressThumbBase64, photo.isFullImage);
                    PicUploadLogic.getInstance().putEntity(entity);
                    entities.add(entity);
                    HiApplication.getInstance().postBusEvent(new PicJsUploadResultEvent(2, i + 1, size, entities));
                }
            }
        });
    }


    /**
     * 通知上传状态信息返回给web
     */
    public void notifyStatusToJs(PicJsUploadStatusChangeEvent statusChangeEvent, WebViewInitializer webviewInitializer) {
        // Null tasks are skipped, and nothing is sent to the page when no task remains.
        try {
            JSONArray jsonArray = new JSONArray();
            for (FileTaskInfo info : statusChangeEvent.getEntities()) {
                if (null != info) {
                    jsonArray.put(info.toJson());
                }
            }
            if(jsonArray.length() > 0){
                CallJsFunctionEvent.callFunction
                        ("LISTENER_UPLOAD_STATUS", jsonArray.toString());
            }
        } catch (JSONException e) {
            LogUtil.e("", "Exception", e);
        }
    }


    /**
     * Posts an event with no data for type 1 or 2, which notifyResultToJs reports as page 0 and
     * total 0; other types are ignored.
     */
    public void postResultEvent(int type) {
        switch (type) {
            case 1:
                HiApplication.getInstance().postBusEvent(new PicJsUploadResultEvent(1));
                break;
            case 2:
                HiApplication.getInstance().postBusEvent(new PicJsUploadResultEvent(2));
                break;
            default:
                break;
        }
    }

    /**
     * With a null callback nothing happens. Empty or non-numeric ids fail at once on the calling
     * thread. Otherwise the agent id is looked up on a pool thread, so both callbacks may run off
     * the calling thread, and a result of 0 or below is reported as failure.
     */
    public void fetchCorporateId(final UploadIdCallback callback) {
        if (callback != null) {
            final String appId = HttpFileDownloadLogic.getInstance().getAppId();
            final String corporateId = HttpFileDownloadLogic.getInstance().getCurrentFolder();
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(corporateId)) {
                if (StringUtil.isNumeric(appId) && StringUtil.isNumeric(corporateId)) {
                    ThreadPoolManager.getInstance().addTask(new Runnable() {
                        @Override
                        public void run() {
                            long agentId = EappDBUtil.getInstance().getAgentIdByAppAgentId(Long.parseLong(appId), Long.parseLong(corporateId));
                            if (agentId <= 0) {
                                callback.onFailure("AppAgentId or corporateId is wrong");
                                return;
                            } else {
                                callback.onSuccess(agentId);
                            }
                        }
                    });

                }else {
                    callback.onFailure("AppConfig register error");
                }

            } else {
                callback.onFailure("not register AppConfig");
            }
        }
    }


    public interface UploadIdCallback {
        void onSuccess(long agentId);

        void onFailure(String errorMsg);
    }
}
