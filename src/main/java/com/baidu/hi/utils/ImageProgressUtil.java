/*
 * Turns the transfer counts of an ImageTask into progress values. Each method writes either a raw
 * count or a percentage into task.report and, when a listener is set, forwards a percentage.
 * Upload progress goes to task.callback, keyed by a string built from the task's message fields.
 * Download and transfer progress go to task.response, wrapped in an ImageResult that carries
 * task.request. The class keeps no state of its own: upOrDown decides which direction updates the
 * report, and type 1 or 2 with no pending fragments gates sending and download notices.
 */
package com.baidu.hi.utils;

import android.text.TextUtils;

import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.image.ImageTask;

/**
 * 图片传输进度工具
 *
 */
public class ImageProgressUtil {

    /**
     * 判断是否可以上行
     * @param s protoId
     * @param imageTask 任务
     * @return 是否可以上行
     */
    public static boolean isSendable(short s, ImageTask imageTask) {
        // True only for protoId 37 and a non-null task of type 1 or 2 that has no pending
        // fragments.
        return s == 37 && imageTask != null && !imageTask.hasPendingFragments() &&
                (imageTask.type == 1 || imageTask.type == 2);
    }

    /**
     * 上传进度更新
     * @param task imageTask
     * @param received 已接收
     * @param total 总共
     */
    public static void updateUploadProgress(ImageTask task, int received, int total) {
        if (task.upOrDown == 1) {
            task.report.setProgress(received);
        }
        if (task.callback == null) {
            return;
        }
        ChatInformation msgSend = task.msgSend;
        final String notify = msgSend.getFileName() + msgSend.getBaseMsgId()
                + msgSend.getMsgKey() + msgSend.getSubId() + msgSend.getCutCount();
        if (task.callback != null && !TextUtils.isEmpty(notify)) {
            // The percentage is truncated toward zero: 50 of 200 gives 25, and 199 of 200 gives
            // 99.
            task.callback.onProgressChanged((int) ((float) received / (float) total * 100), notify);
        }
    }

    /**
     * 上传进度计算
     * @param task imageTask
     */
    public static void calculateUploadProgress(ImageTask task) {
        //get receive percent
        if (task.upOrDown == 1) {
            int count = 0;
            for (boolean v : task.fragReceived) {
                if (v) {
                    count++;
                }
            }
            // This is the share of true entries, truncated: 3 of 8 fragments gives 37.5, reported
            // as 37. An empty array gives NaN, which intValue turns into 0.
            int i = Float.valueOf((float) count / (float) task.fragReceived.length * 100).intValue();
            task.report.setProgress(i);
            ChatInformation msgSend = task.msgSend;
            final String notify = msgSend.getFileName() + msgSend.getBaseMsgId()
                    + msgSend.getMsgKey() + msgSend.getSubId() + msgSend.getCutCount();
            if (task.callback != null && !TextUtils.isEmpty(notify)) {
                task.callback.onProgressChanged(i, notify);
            }
        } else {
            LogUtil.e("ImageProgressUtil", "warning: attempt to calculate upload progress on a downloading image");
        }
    }

    private static boolean isTransferableType(ImageTask task) {
        return !task.hasPendingFragments() && (task.type == 1 || task.type == 2);
    }

    /**
     * 下载进度更新
     *
     * @param frag 任务
     * @param dataSize 分片已下载
     * @param curSize 分片总共
     */
    public static void notifyDownloadProgress(final ImageTask frag, int dataSize, int curSize) {
        if (!isTransferableType(frag)) {
            return;
        }
        if (frag.upOrDown == 0) {
            frag.report.setProgress(dataSize);
        }
        // Here the value is rounded rather than truncated: 1 of 3 gives 33.33 and is sent as 33,
        // while 2 of 3 is sent as 67.
        float progress = (float) dataSize / (float) curSize * 100;
        ImageCallback back = frag.response;
        if (back != null) {
            ImageResult res = new ImageResult(Math.round(progress));
            res.setImageRequest(frag.request);
            back.onImageResponse(res);
        }
    }

    /**
     * 传输进度
     * @param imageTask 任务
     * @param right 传输大小
     * @param total 总大小
     */
    public static void notifyTransferProgress(ImageTask imageTask, int right, int total) {
        // Unlike notifyDownloadProgress, this checks neither the direction nor pending fragments,
        // and it always stores the raw count in the report.
        if (imageTask.type == 1 || imageTask.type == 2) {
            imageTask.report.setProgress(right);
            ImageCallback back = imageTask.response;
            if (back != null) {
                int percent = Math.round((float) right * 100 / (float) total);
                ImageResult res = new ImageResult(percent);
                res.setImageRequest(imageTask.request);
                back.onImageResponse(res);
            }
        }
    }

}
