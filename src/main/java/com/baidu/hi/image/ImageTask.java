/*
 * Describes one queued image transfer. It holds what to move (md5, imageType, fileName, type),
 * where it goes (target id and type, message ids), the listeners, a report, and the state of a
 * split transfer. Two tasks are equal, and hash alike, when type, md5 and imageType match,
 * whatever their targets. compareTo orders by photo, then type, then addTime. initMultiFragsParams
 * works out the piece layout while fragSize is 0, and resetFragState clears it so it can be worked
 * out again.
 */
package com.baidu.hi.image;

import android.support.annotation.NonNull;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.listener.MessageListener;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;

import java.util.Arrays;

/**
 * 图片任务
 */
public class ImageTask implements Comparable<Object> {
    //请求
    public ImageRequest request;
    //新消息
    public ChatInformation msgSend;
    public ImageCallback response;
    //分片下载用
    public byte[][] fragData;
    public boolean[] fragReceived;
    public Photo photo;

    public MessageListener callback;

    /**
     * Final: each task gets one report, created in the constructor.
     */
    public final ImageReport report;
    public long basementId;
    public long msgId;
    public int subId;
    public int cutCount;
    public long targetId;
    public int isOk;
    public String md5;
    public String imageType;
    public String fileName;
    public int type;
    public int targetType;
    public int cancelOp;
    //上传或下载
    public int upOrDown;
    //分片上传用
    public int fragIndex;
    /**
     * The sequence id of this transfer's requests, taken from a shared counter; 0 until taken.
     */
    public int progressState;
    public long sessionId;
    public short state;
    public int fragSize;
    public boolean needRetry;
    public int retryTime;
    public boolean hasRetried;
    public boolean canceled;

    public long addTime;

    /**
     * Number of pieces. It is 1 unless initMultiFragsParams splits the file, and at most 200 after
     * a split.
     */
    short fragCount;

    public String result;

    private long fileSize;

    /**
     * Size of the final piece, which can be larger than fragSize when a short tail is merged into
     * it.
     */
    int lastFragSize;

    public ImageTask() {
        needRetry = false;
        retryTime = 0;
        photo = null;
        sessionId = 0;
        hasRetried = false;
        canceled = false;
        report = new ImageReport();
        fragCount = 1;
        fragSize = 0;
        fileSize = 0;
        fragIndex = 0;
        state = 0;
        basementId = 0;
        msgId = 0;
        subId = 0;
        cutCount = 0;
    }

    /**
     * The type argument is stored in targetType; the type field keeps its default of 0.
     */
    public ImageTask(String md5, String imageType, String fileName,
                     long chatId, int type) {
        this();
        this.md5 = md5;
        this.imageType = imageType;
        this.fileName = fileName;
        this.targetId = chatId;
        this.targetType = type;
        this.isOk = 0;
        this.needRetry = false;
        basementId = 0;
        msgId = 0;
        subId = 0;
        cutCount = 0;
    }

    public ImageTask(String md5, String imageType, String fileName,
                     long chatId, int type, boolean retry, long basementId, long msgId,
                     int subId, int cutCount) {
        this();
        this.md5 = md5;
        this.imageType = imageType;
        this.fileName = fileName;
        this.targetId = chatId;
        this.targetType = type;
        this.isOk = 0;
        this.needRetry = retry;
        this.basementId = basementId;
        this.msgId = msgId;
        this.subId = subId;
        this.cutCount = cutCount;

    }

    @Override
    public String toString() {
        return "Image [md5=" + md5 + ", imageType=" + imageType + ", "
                + "fileName=" + fileName + ", targetId=" + targetId
                + ", targetType=" + targetType + ", request=" + request
                + ", response=" + response + ", msgSend=" + msgSend
                + ", isOk=" + isOk + ", upOrDown=" + upOrDown + ", type="
                + type + ", addTime=" + addTime + ", " + "callback="
                + callback + ", needRetry=" + needRetry + ", now_retrytime="
                + retryTime +
                ", basement_id=" + basementId + ", msg_id=" + msgId
                + ", sub_id=" + subId + ", cut_count=" + cutCount +
                ", result=" + result + "]";

    }

    public String toLogString() {
        return "ok=" + isOk + ",type=" + type + ",add=" + addTime + ",hash="
                + Integer.toHexString(hashCode()) + ",retry=" + needRetry +
                ",retryTime=" + retryTime + ",msg=" +
                basementId + "," + msgId + "," + subId + "," + cutCount +
                ",result=" + result;
    }

    /**
     * Uses the same three fields as equals, so equal tasks share a hash code.
     */
    @Override
    public int hashCode() {
        int result = md5 != null ? md5.hashCode() : 0;
        result = 31 * result + (imageType != null ? imageType.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // 判断是否为同一个对象
        if (this == obj) {
            return true;
        }
        // 判断是否为同一类型
        if ((obj == null) || (this.getClass() != obj.getClass()))
            return false;
        ImageTask image = (ImageTask) obj;
        // 根据以下条件判断是否相等
        return (this.type == image.type && (this.md5 != null ? this.md5
                .equals(image.md5) : image.md5 == null) && (this.imageType != null ? this.imageType
                .equals(image.imageType) : image.imageType == null));
    }

    /**
     * A task without a photo sorts before one with a photo. Otherwise the lower type comes first,
     * and equal types fall back to CommonUtils.compare with the other task's addTime passed first.
     */
    public int compareByPriority(@NonNull ImageTask anotherTask) {
        if (photo == null && anotherTask.photo != null)
            return -1;
        else if (photo != null && anotherTask.photo == null)
            return 1;

        int result = 0;
        if (type == anotherTask.type) {
        } else if (type >= anotherTask.type)
            result = 1;
        else
            result = -1;

        if (result == 0)
            result = CommonUtils.compare(anotherTask.addTime, addTime);
        return result;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        ImageTask anotherTask = (ImageTask) o;
        return compareByPriority(anotherTask);
    }

    /**
     * True when a piece size is set. For upOrDown 1, the split must also have produced more than
     * one piece.
     */
    public boolean hasPendingFragments() {
        return ((upOrDown == 0 && fragSize != 0)
                || (upOrDown == 1 && fragSize != 0 && fragCount > 1));
    }


    /**
     * Runs only while fragSize is 0. With upOrDown 1 it reads the file's size and, if that is
     * positive, sizes pieces from ImageUtils.getBufferSize, using the type 2 variant when type is
     * 2. Otherwise it only sets fragSize.
     */
    void initMultiFragsParams() {
        if (fragSize == 0) {
            resetFragState();
            if (upOrDown == 1) {
                fileSize = FileUtil.getFileSizeByPath(fileName);
                if (fileSize > 0) {
                    //若文件存在，接下来这段操作确保本task被当做多分片来传送
                    fragSize = ImageUtils.getBufferSize(
                            (type != 2) ? false : true);
                    // Files under 1.2 pieces stay whole: with a piece size of 100, a 110-byte file
                    // sets fragSize back to 0.
                    if (fileSize < fragSize * 1.2) {
                        fragSize = 0;
                        return;
                    }
                    fragCount = (short) (fileSize / fragSize);
                    // More than 199 whole pieces switch to exactly 100 pieces. Example: 25000
                    // bytes at 100 gives 250 pieces, so fragSize becomes 250 and the last piece is
                    // 25000 - 99 * 250 = 250.
                    if (fragCount + 1 > 200) {
                        fragCount = 100;
                        fragSize = (int) fileSize / fragCount;
                        lastFragSize = (int) (fileSize - (fragCount - 1) * fragSize);
                    } else {
                        // Example at piece size 100: 1050 bytes give 10 pieces and a 50-byte tail,
                        // which is at least 20 and becomes an 11th piece. 1010 bytes leave a
                        // 10-byte tail, which is merged into a 110-byte last piece.
                        lastFragSize = (int) (fileSize - fragCount * fragSize);
                        //剩余部分不小于分片大小的20%时单独成片，否则并入最后一片
                        if (lastFragSize >= fragSize * 0.2) {
                            fragCount++;
                        } else {
                            lastFragSize = lastFragSize + fragSize;
                        }
                    }
                    // Sized to fragCount, so these flags exist only for a split upload.
                    fragReceived = new boolean[fragCount];
                    Arrays.fill(fragReceived, false);
                }
            } else {
                fragSize = ImageUtils.getBufferSize(
                        (type != 2) ? false : true);
            }

            LogUtil.d("ImageEventHandler", "initMultiFragsParams :: " +
                    "fileSize = " + fileSize + " fragSize = "
                    + fragSize + " fragCount = " + fragCount + "lastFragSize = " + lastFragSize);
        }
    }
    /**
     * Clears the session, state, retry flag, buffers and piece layout, back to a single unsized
     * piece. progressState, retryTime and needRetry are left as they are.
     */
    void resetFragState() {
        sessionId = 0;
        state = 0;
        hasRetried = false;
        fragCount = 1;
        fragSize = 0;
        lastFragSize = 0;
        fragReceived = null;
        fragData = null;
        fragIndex = 0;
    }

    public int getLastFragSize() {
        return lastFragSize;
    }
}
