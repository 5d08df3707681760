/*
 * Holds one attachment transfer's metadata and splits its payload into 7680-byte slices kept in
 * sliceList, ordered by seg. On the sending side, initResend reads the file at filePath into
 * slices and queues their indices in pendingSliceQueue. nextSlice then polls that queue one index
 * at a time and sets status to 1 once it runs dry. On the receiving side, insertSlice files
 * incoming slices and getFailedSegments turns the seg numbers still absent into inclusive ranges.
 * resetUpload or queueMissingSlices put indices back into the shared queue so nextSlice can run
 * again.
 */
package com.baidu.hi.attachment.cache;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.baidu.hi.audio.AudioMessage;
import com.baidu.hi.audio.AudioReport;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Attachments {
    public long      sessionId = -1;
    public int       seq       = -1;
    public byte      typeFlag;
    public byte      optFlag;
    public long      fromId;
    public long      toId;
    public String    type;
    public String    fileType;
    public String    md5;
    public long      fid;
    public long      length;
    public long      uploadLength = 0;
    public long      downloadLength;
    /** length of an audio attachment (AudioObject.d) */
    public long      duration;
    public long      uploadStartTime = 0;
    public long      downloadStartTime = 0;
    public int       maxResendCount;
    private byte[]   headBytes    = new byte[0];
    /**
     * initResend fills this with the file's first eight bytes for hasMatchingHeader to compare; it
     * keeps its initial zeros until then.
     */
    private final byte[] headBuffer = new byte[8];
    public String    filePath;
    public int       pattern;
    public boolean   isFinish     = false;

    private int currentPosition = 0;
    private int seg;

    public final int     uploadSliceLength = 7680;

    /**
     * Set to 0 whenever slices are queued or requeued, which makes isReady true. Set to 1 once
     * nextSlice finds the queue empty or initResend cannot load the file.
     */
    public int  status        = 0;
    /**
     * Slice size in bytes, used both to cut files and to count expected segs. A 20000-byte payload
     * gives ceil(20000/7680) = 3 slices, and the last one holds 4640 bytes.
     */
    public final int fileSliceSize = 7680;
    /**
     * Holds slice indices waiting for nextSlice. Each value is used as a position in sliceList,
     * which matches seg only while every slice sits at index seg.
     */
    public final ConcurrentLinkedQueue<Integer> pendingSliceQueue = new ConcurrentLinkedQueue<>();
    // 对方重新上传的次数，不能超过最大次数
    public int resendCount = 0;

    public int lastSliceIndex = 0;
    /**
     * Kept in ascending seg order, by initResend appending 0, 1, 2 and so on, and by insertSlice.
     */
    public final List<AttachmentsSlice> sliceList = new ArrayList<>();

    /**
     * Scratch list for queueMissingSlices, which empties it again before returning.
     */
    private final List<Integer> failedSliceList = new ArrayList<>();

    // Audio
    public final AudioReport report = new AudioReport();
    public long cacheMessageId;

    /**
     * Leaves pendingSliceQueue and status untouched, so any index still queued now falls past the
     * list end and nextSlice returns null for it.
     */
    public void clear() {
        sliceList.clear();
        failedSliceList.clear();
    }
    /**
     * timeout is in seconds, so 30 becomes 30000 ms. While uploadStartTime is still 0, the elapsed
     * time is the whole epoch time and this reports a timeout.
     */
    public boolean isUploadTimeout(int timeout) {
        return (System.currentTimeMillis() - uploadStartTime) > (timeout * 1000) ;
    }

    /**
     * Also true once resendCount passes maxResendCount. With maxResendCount left at 0, the first
     * increment of resendCount already trips it.
     */
    public boolean isResendTimeout(int timeout) {
        return (System.currentTimeMillis() - downloadStartTime) > (timeout * 1000) || resendCount > maxResendCount;
    }

    /**
     * A seg strictly between two neighbours is inserted between them. Anything
     * else, including a seg equal to one already held, is appended. Returns true when the last
     * listed slice is the end slice and its seg equals size minus one. For example, an end seg of
     * 4 with five slices held.
     */
    public boolean insertSlice(short seg, AttachmentsSlice slice) {
        LogUtil.d("Attachments", "insertSlice:" + slice);
        // Only the seg argument decides where the slice goes. slice.seg is not compared here, but
        // the completion check below reads the seg stored in the last slice.
        if (sliceList.size() != 0) {
            for (int i = 0; i < sliceList.size(); i++) {
                AttachmentsSlice temp = sliceList.get(i);
                if (i + 1 >= sliceList.size()) {
                    sliceList.add(slice);
                    break;
                } else {
                    AttachmentsSlice tempNext = sliceList.get(i + 1);
                    if (temp.seg < seg && tempNext.seg > seg) {
                        sliceList.add(i + 1, slice);
                        break;
                    }
                }
            }
        } else {
            sliceList.add(slice);
        }
        AttachmentsSlice end = sliceList.get(sliceList.size() - 1);
        return end.isEnd && end.seg == sliceList.size() - 1;
    }

    /**
     * Expected segs run from 0 to ceil(length / fileSliceSize) - 1, and each held seg removes one
     * match. For length 40000 that is segs 0 to 5; with 0, 3 and 4 held, this returns [1,2] and
     * [5,5]. With no slices held, or length 0, the list is empty.
     */
    @NonNull
    public List<short[]> getFailedSegments() {
        List<short[]> failedSegs = new ArrayList<>();
        if (sliceList.size() != 0) {
            List<Integer> allSegList = new ArrayList<>();
            int all = (int)Math.ceil(length * 1.0 / fileSliceSize);
            LogUtil.d("Attachments", "getFailedSeg:len=" + length + ",fileSliceSize=" + fileSliceSize + ",all=" + all);
            for (int i = 0; i < all; i++) {
                allSegList.add(i);
            }

            for (int i = 0; i < sliceList.size(); i++) {
                int slen = allSegList.size();
                for (int j = 0; j < slen; j++) {
                    if (allSegList.get(j) == sliceList.get(i).seg) {
                        allSegList.remove(j);
                        break;
                    }
                }
            }

            if (allSegList.size() > 0) {
                Integer[] a1 = allSegList.toArray(new Integer[allSegList.size()]);
                int tail = 0;

                // While the values climb by exactly one, head - tail equals a1[head] - a1[tail]. A
                // gap closes the run ending at a1[head-1] and starts a new one at head. The last
                // run closes when head reaches the final element, so a single leftover seg still
                // yields one pair.
                for (int head = 0; ; head++) {
                    if (head - tail != a1[head] - a1[tail]) {
                        short[] seg = {(short) a1[tail].intValue(), (short) a1[head - 1].intValue()};
                        failedSegs.add(seg);

                        tail = head;
                    }

                    if (head == a1.length - 1) {
                        short[] seg = {(short) a1[tail].intValue(), (short) a1[head].intValue()};
                        failedSegs.add(seg);
                        break;
                    }
                }
            }

        }
        return failedSegs;
    }

    /**
     * Queues every held slice index that lies outside all the given inclusive ranges. With five
     * slices and the range [1,2], indices 0, 3 and 4 are queued and status goes to 0. If every
     * index is covered, nothing is queued and status is left as it was.
     */
    public void queueMissingSlices(List<short[]> segs) {
        failedSliceList.clear();
        for (int i = 0; i < sliceList.size(); ++i) {
            boolean finded = false;
            for (int k = 0; k < segs.size(); ++k) {
                short[] z = segs.get(k);
                if (i >= z[0] && i <= z[1]) {
                    finded = true;
                    break;
                }
            }

            if (!finded) {
                failedSliceList.add(i);
            }
        }

        if (failedSliceList.size() > 0) {
            status = 0;
        }

        for (Integer cur : failedSliceList) {
            pendingSliceQueue.offer(cur);
        }

        failedSliceList.clear();
    }

    private int pollNextSliceIndex() {
        return pendingSliceQueue.isEmpty() ? -1 : pendingSliceQueue.poll();
    }

    /**
     * Returns null in two cases. An empty queue sets status to 1; an index beyond sliceList is
     * only logged. Handing out the slice marked isEnd sets isFinish, which isAllSlicesUploaded
     * requires.
     */
    public AttachmentsSlice nextSlice() {
        AttachmentsSlice sliceSingle = null;

        int current = pollNextSliceIndex();
        if (current == -1) {
            status = 1;
        } else {
            if (current >= sliceList.size()) {
                LogUtil.w("Attachments", "nextSlice current=" + current + ", sliceList=" + sliceList.size());
            } else {
                if (sliceList.get(current).isEnd) {
                    isFinish = true;
                }
                sliceSingle = sliceList.get(current);
            }
        }

        return sliceSingle;
    }


    /**
     * Rebuilds sliceList from filePath only when pattern is 1. For any other pattern it just
     * empties the list, and resetUpload then leaves an empty queue with status 0.
     */
    @WorkerThread
    public void initResend() {
        byte[] buf;

        int all;

        sliceList.clear();

        if (pattern != 1) {
        } else if (sliceList.size() == 0) {
            File file = new File(filePath);
            if (!file.exists()) {
                status = 1;
                return;
            } else {
                // all is the ceiling of the file length over fileSliceSize: 15360 bytes gives 2,
                // and 15361 gives 3.
                if (file.length() % fileSliceSize == 0) {
                    all = (int)(file.length() / fileSliceSize);
                } else {
                    all = (int) (Math.floor(file.length() / (fileSliceSize * 1.0)) + 1);
                }

                try {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        fis.read(headBuffer, 0, headBuffer.length);
                    } finally {
                        fis.close();
                    }
                } catch (IOException e) {
                    LogUtil.e("Attachments", e.getMessage(), e);
                }

                for (int seg = 0; seg < all; seg++) {
                    AttachmentsSlice slice = new AttachmentsSlice();
                    slice.attachments = this;
                    slice.seg = (short)seg;
                    // Each slice reopens the file, seeks to seg * 7680 and reads at most one
                    // slice's worth.
                    slice.position = seg * fileSliceSize;

                    try {
                        RandomAccessFile raf = new RandomAccessFile(file, "r");
                        buf = new byte[fileSliceSize];
                        int bytes;
                        try {
                            raf.seek(seg * fileSliceSize);
                            bytes = raf.read(buf, 0, fileSliceSize);
                        } finally {
                            raf.close();
                        }
                        // A slice is the end when its offset plus the bytes read reach the file
                        // length. For 20000 bytes, seg 2 starts at 15360 and reads 4640, and 20000
                        // - 15360 - 4640 = 0.
                        if (((int) file.length() - (seg * fileSliceSize) - bytes) == 0) {
                            slice.isEnd = true;
                            slice.isFinish = true;
                        }

                        // A read returning zero or fewer bytes adds no slice and queues nothing.
                        if (bytes > 0) {
                            byte[] temp = new byte[bytes];
                            System.arraycopy(buf, 0, temp, 0, temp.length);

                            slice.data = temp;
                            slice.size = bytes;
                            sliceList.add(slice);
                            // 这里肯定是添加到尾部的
                            pendingSliceQueue.offer(seg);
                            status = 0;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        sliceList.clear();
                        pendingSliceQueue.clear();
                        status = 1;
                        return;
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (byte bt : headBuffer) {
                    sb.append(String.valueOf(bt));
                }

                LogUtil.w("Attachments", "initResend sliceSize=" + sliceList.size() + ", headBytes=" + sb);
                isRealtimeFinish = true;
            }
        }

        // Replaces the indices queued in the loop with one per held slice, so the queue matches
        // sliceList.
        resetUpload();
    }

    public void resetUpload() {
        LogUtil.w("Attachments", "resetUpload");
        pendingSliceQueue.clear();
        for (AttachmentsSlice cur : sliceList) {
            pendingSliceQueue.offer((int)cur.seg);
        }

        status = 0;
    }

    /**
     * True once isFinish is set, normally by nextSlice handing out the end slice, and no index is
     * queued or listed as failed.
     */
    public boolean isAllSlicesUploaded() {
        return isFinish && pendingSliceQueue.isEmpty() && failedSliceList.isEmpty();
    }

    public boolean isReady() {
        return status == 0;
    }


    /**
     * Returns the live list rather than a copy, so a caller's changes affect isAllSlicesUploaded.
     */
    public List<Integer> getFailedSliceList() {
        return failedSliceList;
    }

    @Override
    public String toString() {
        return "Attachments{" +
                ", sessionId=" + sessionId +
                ", seq=" + seq +
                ", typeFlag=" + typeFlag +
                ", optFlag=" + optFlag +
                ", fromId=" + fromId +
                ", toId=" + toId +
                ", type='" + type + '\'' +
                ", fileType='" + fileType + '\'' +
                ", md5='" + md5 + '\'' +
                ", fid=" + fid +
                ", length=" + length +
                ", uploadStartTime=" + uploadStartTime +
                ", downloadStartTime=" + downloadStartTime +
                ", filePath='" + filePath + '\'' +
                ", seg=" + seg +
                ", pattern=" + pattern +
                ", isFinish=" + isFinish +
                ", isRealtimeFinish=" + isRealtimeFinish +
                ", status=" + status +
                ", uploadSliceLength=" + uploadSliceLength +
                ", currentPosition=" + currentPosition +
                ", fileSliceSize=" + fileSliceSize +
                ", cacheMessageId=" + cacheMessageId +
                '}';
    }

    private boolean isRealtimeFinish = false;

    /**
     * Returns 1 whenever AudioMessage.FORMAT is ".amr", whatever the header holds. Otherwise it
     * returns 2 when the header matches and 3 when it does not.
     */
    public byte getAudioFormat() {
        byte format = 3;
        if (".amr".equals(AudioMessage.FORMAT)) {
            format = 1;
        } else if (hasMatchingHeader()) {
            format = 2;
        }
        return format;
    }

    /**
     * Compares the eight bytes captured by initResend against a fixed pattern. Before initResend
     * runs, the buffer's first byte is 0, so this is false.
     */
    public boolean hasMatchingHeader() {
        return headBuffer.length == 8 &&
                headBuffer[0] == 3 &&
                headBuffer[1] == 0 &&
                headBuffer[2] == 0 &&
                headBuffer[3] == 0 &&
                headBuffer[4] == 42 &&
                headBuffer[5] == 0 &&
                headBuffer[6] == 0 &&
                headBuffer[7] == 0;
    }

}
