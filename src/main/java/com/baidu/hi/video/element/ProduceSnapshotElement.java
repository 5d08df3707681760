/*
 * Makes a JPEG thumbnail from a locally stored video. execute extracts a frame, writes it to the
 * thumbnail directory, names the file by its MD5 and stores that MD5 in the entity's thumbMd5. It
 * returns 2 on success and -1 otherwise, marking the controller to match. postStart then submits
 * the message's registered transaction cluster to the executor.
 */
package com.baidu.hi.video.element;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.local.FileUtils;
import com.baidu.hi.task2.TaskExecutor;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.TransactionCluster;

import java.io.File;
import java.io.FileOutputStream;

public class ProduceSnapshotElement extends VideoElement {

    final ChatInformation videoMessage;

    public ProduceSnapshotElement(int index, ChatInformation videoMessage, final ElementController controller) {
        super(index, controller);
        this.videoMessage = videoMessage;
    }


    @Override
    public int execute(final TaskExecutor taskExecutor) {
        getController().markStarted(getIndex());
        int ret = -1;
        if (extractThumbnail(videoMessage.getVideoEntity())) {
            getController().markFinished(getIndex());
            ret = 2;
        } else {
            getController().markFailed(getIndex(), -1);
        }
        return ret;
    }

    @Override
    public int postStart(final TaskExecutor taskExecutor) {
        // The cluster is looked up by message id and message type; when none is registered,
        // nothing is submitted.
        TransactionCluster transactionCluster = ClusterRegistry.getInstance().getDownloadCluster(videoMessage.getMsgId(), videoMessage.getMsgType());
        if (transactionCluster != null) {
            taskExecutor.submitTask(transactionCluster);
        }

        return 0;
    }

    @SuppressLint("NewApi")
    private boolean extractThumbnail(VideoEntity videoEntity) {
        LogUtil.d("DownloadProduceSnapshotElement", "e_xvt| u- exactVideoThumbnail");
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoEntity.originalVideoUrl);
            // A negative time lets the retriever return any frame it considers representative
            // instead of a frame at a set position. A failure here leaves bitmap null, so the
            // method returns false.
            bitmap = retriever.getFrameAtTime(-1);
        } catch (RuntimeException ex) {
            // 取帧失败时bitmap保持为null
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ex) {
                // Ignore failures while cleaning up.
            }
        }

        if (bitmap == null) {
            return false;
        }
        // For a source such as /x/clip.mp4, the frame is first written as clip.jpg at JPEG quality
        // 90 and then renamed below to <md5>.jpg.
        String name = FileUtil.getFileNameWithoutExtension(videoEntity.originalVideoUrl) + ".jpg";
        File picFile = new File(Constant.THUMB_DIR, name);
        if (picFile.exists()) {
            boolean isSuccess = picFile.delete();
            if (!isSuccess) {
                LogUtil.e("DownloadProduceSnapshotElement", "delete file failed:" + picFile.getName());
            }
        }
        try {
            FileOutputStream outS = new FileOutputStream(picFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outS);
            outS.flush();
            outS.close();
        } catch (Exception e) {
            LogUtil.e("", "Exception", e);
        }
        // The MD5 of the written JPEG becomes both thumbMd5 and the final file name, which
        // UploadSnapshotElement rebuilds as THUMB_DIR + thumbMd5 + .jpg. The result of the move is
        // the method's result.
        videoEntity.thumbMd5 = FileUtil.getFileMd5(Constant.THUMB_DIR + name);
        return FileUtils.moveFile(Constant.THUMB_DIR + name, Constant.THUMB_DIR + videoEntity.thumbMd5 + ".jpg", true);
    }

    @Override
    public void cancel() {

    }
}
