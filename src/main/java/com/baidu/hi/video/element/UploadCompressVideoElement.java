/*
 * Prepares a chat video for upload by producing a compressed copy. execute fails at once when
 * there is no network or not enough free storage. Otherwise it runs compressVideo, which sets
 * mResult to 1 or -1 and fills the entity's compressedVideoUrl, videoType and videoSize; execute
 * turns a 1 into the return value 2. While the checks and compression run,
 * ClusterRegistry.currentCluster points at this message's cluster. postStart submits that cluster,
 * and a failed compression offers, on the main thread, to send the original video as a plain file.
 */
package com.baidu.hi.video.element;

import android.text.TextUtils;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.local.FileUtils;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.task2.TaskExecutor;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.TransactionCluster;
import com.video.compress.VideoCompressor;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

public class UploadCompressVideoElement extends VideoElement {
    final ChatInformation videoMessage;

    /**
     * Set only by compressVideo: 1 when a usable compressed file exists and -1 otherwise. execute
     * rewrites 1 to 2 before returning it.
     */
    private int mResult;

    public UploadCompressVideoElement(int index, ChatInformation videoMessage, final ElementController controller) {
        super(index, controller);
        this.videoMessage = videoMessage;
    }

    @Override
    public int execute(final TaskExecutor taskExecutor) {
        getController().markStarted(getIndex());
        if (VideoEntity.getNetworkType() == 2) {// 无网络
            getController().markFailed(getIndex(), -1);
            return -1;
        }

        // Stays set for the checks and the compression; the space-failure path and the success
        // path reset it to null.
        ClusterRegistry.currentCluster = ClusterRegistry.getInstance().getDownloadCluster(videoMessage.getMsgId(), videoMessage.getMsgType());

        final VideoEntity videoEntity = videoMessage.getVideoEntity();
        long freeSpace = FileUtils.getExternalAvailableSize();
        final long originalVideoSize = new File(videoEntity.originalVideoUrl).length();
        // 104857600 bytes is 100 MiB, so free storage must be at least both that and the
        // original's size. With 80 MiB free, a 10 MiB video is refused; with 500 MiB free, a 600
        // MiB video is refused too. The dialog is posted to the main thread while this method
        // returns -1 straight away.
        if (freeSpace < originalVideoSize || freeSpace < 104857600L) {//检查本地存储空间是否足够
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DialogLogic.getInstance().showConfirmDialog(BaseBridgeActivity.getTopActivity(), HiApplication.context.getResources().getString(R.string.video_storage_not_enough_title), HiApplication.context.getResources().getString(R.string.video_storage_not_enough_content));
                    LogUtil.e("DownloadCompressVideoElement", "video upload compress video no enough space");
                }
            });
            ClusterRegistry.currentCluster = null;
            getController().markFailed(getIndex(), -1);
            mResult = -1;
            return mResult;
        }

        long downRecord = System.currentTimeMillis();
        compressVideo(videoEntity);
        LogUtil.e("DownloadCompressVideoElement", String.format(Locale.getDefault(), "origin video url = %s, duration = %d, origin size = %d, compress time = %dms", videoEntity.originalVideoUrl
                , videoEntity.videoDuration, videoEntity.videoSize, System.currentTimeMillis() - downRecord));

        // A 1 from compressVideo means a file is ready, whether it was reused, copied or freshly
        // compressed.
        if (mResult == 1) {
            ClusterRegistry.currentCluster = null;
            getController().markFinished(getIndex());
            mResult = 2;
        } else {
            getController().markFailed(getIndex(), -1);
        }
        return mResult;
    }

    @Override
    public int postStart(final TaskExecutor taskExecutor) {
        // Looks up the cluster by message id and message type and submits it when registered;
        // returns 0 either way.
        LogUtil.d("DownloadCompressVideoElement", "video compress postStart()");
        TransactionCluster transactionCluster = ClusterRegistry.getInstance().getDownloadCluster(videoMessage.getMsgId(), videoMessage.getMsgType());
        if (transactionCluster != null) {
            taskExecutor.submitTask(transactionCluster);
        }
        return 0;
    }

    private void compressVideo(VideoEntity videoEntity) {
        // uploadState 1 skips compression: the original file is used as the upload file, and its
        // own extension becomes the type.
        if (videoEntity.uploadState == 1) {
            videoEntity.compressedVideoUrl = videoEntity.originalVideoUrl;
            videoEntity.videoType = FileUtil.getFileExtension(videoEntity.originalVideoUrl);
            LogUtil.d("DownloadCompressVideoElement", "video compress ignore");
            mResult = 1;
        } else if (!TextUtils.isEmpty(videoEntity.compressedVideoUrl) && new File(videoEntity.compressedVideoUrl).exists()
                && !TextUtils.isEmpty(videoEntity.videoMd5)
                && videoEntity.videoMd5.equals(FileUtil.getFileMd5(videoEntity.compressedVideoUrl))) {
            // Reached when a compressed file already exists and its MD5 equals the stored
            // videoMd5, so the earlier output is reused unchanged.
            LogUtil.d("DownloadCompressVideoElement", "video compress exist");
            mResult = 1;
        } else {
            /** 根据原视频宽高计算实际的宽高
             *  若较长边大于480且其一半不大于480, 则较长边压缩到480, 另一边按比例缩放
             *  若较长边的一半仍大于480, 则宽高都减半
             *  若宽高都不大于480, 则不用压缩
             */
            int originalWidth = videoEntity.checked ? videoEntity.thumbSizeY : videoEntity.thumbSizeX;
            // checked swaps the thumbnail's X and Y. A checked thumb with X 720 and Y 1280 is
            // treated as 1280 wide and 720 high.
            int originalHeigth = videoEntity.checked ? videoEntity.thumbSizeX : videoEntity.thumbSizeY;
            int outWidth;
            int outHeigth;
            // The longer side decides the branch; a square frame takes the height branch, which
            // gives the same numbers. For example, 1280x720 halves to 640x360 because 640 is still
            // over 480, and 854x480 maps to 480x269 because 480*480/854 is 269 in integer
            // division. Multiplying before dividing keeps the ratio from truncating early.
            if (originalWidth > originalHeigth) {
                if (originalWidth > 480) {
                    if ((originalWidth / 2) <= 480) {
                        outWidth = 480;
                        outHeigth = originalHeigth * 480 / originalWidth;
                    } else {
                        outWidth = originalWidth / 2;
                        outHeigth = originalHeigth / 2;
                    }
                } else {
                    outWidth = originalWidth;
                    outHeigth = originalHeigth;
                }
            } else {
                if (originalHeigth > 480) {
                    if ((originalHeigth / 2) <= 480) {
                        outHeigth = 480;
                        outWidth = originalWidth * 480 / originalHeigth;
                    } else {
                        outHeigth = originalHeigth / 2;
                        outWidth = originalWidth / 2;
                    }
                } else {
                    outWidth = originalWidth;
                    outHeigth = originalHeigth;
                }
            }

            // The target bitrate is five per output pixel, so 640x360 gives 1152000.
            int desiredBitrate = outWidth * outHeigth * 5;
            /** 压缩后视频名称：原始视频名称.mp4 */
            final String destPath = FileUtil.getUniqueFilePath(Constant.VIDEO_DIR + FileUtil.getFileNameWithoutExtension(videoEntity.originalVideoUrl) + ".mp4");
            // The original must still be on disk; otherwise mResult is -1 and no dialog is shown.
            if (!TextUtils.isEmpty(videoEntity.originalVideoUrl) && new File(videoEntity.originalVideoUrl).exists()) {
                //若压缩后的视频分辨率跟原始视频分辨率一致且码率不超过目标码率的1.05倍时，复制原始视频;否则使用压缩算法；
                if (outWidth == originalWidth && outHeigth == originalHeigth && videoEntity.videoBitrate <= desiredBitrate * 1.05) {
                    // A 480x270 source keeps its size and gets a desired bitrate of 648000, so the
                    // copy path needs videoBitrate of at most 680400. A higher rate goes to the
                    // compressor at the same size.
                    LogUtil.e("DownloadCompressVideoElement", "no need to compress, original file is tiny enough!");
                    FileUtil.copyFile(videoEntity.originalVideoUrl, destPath);
                    videoEntity.compressedVideoUrl = destPath;
                    videoEntity.videoType = FileUtil.getFileExtension(destPath);
                    // From here on, videoSize describes the file that will be uploaded, not the
                    // original.
                    videoEntity.videoSize = new File(destPath).length();
                    mResult = 1;
                } else if (VideoCompressor.getInstance().compressVideo(videoEntity.originalVideoUrl, destPath, outWidth, outHeigth, desiredBitrate, null)) {
                    File video = new File(destPath);
                    // -1 is logged when the compressor reported success but left no file.
                    long videoSize = video.exists() ? video.length() : -1;
                    LogUtil.e("DownloadCompressVideoElement", String.format(Locale.getDefault(), "compressed video size = %d", videoSize));
                    videoEntity.compressedVideoUrl = destPath;
                    videoEntity.videoType = FileUtil.getFileExtension(destPath);
                    videoEntity.videoSize = new File(destPath).length();

                    mResult = 1;
                } else {
                    LogUtil.e("DownloadCompressVideoElement", "video compress fail");
                    mResult = -1;
                    //异常情况下，有可能只生成一点点文件，需要删除
                    if (new File(destPath).exists()) {
                        boolean deleteFileSucc = new File(destPath).delete();
                        if (!deleteFileSucc) {
                            LogUtil.e("", "delete file failed:" + destPath);
                        }
                    }
                    // The dialog gets the original path, so choosing to send as a file sends the
                    // uncompressed video.
                    showCodecFailureDialog(videoEntity.originalVideoUrl);
                }
            } else {
                LogUtil.e("DownloadCompressVideoElement", "video compress original file not exist");
                mResult = -1;
            }
        }
    }

    /**
     * 提示用户视频压缩失败，是否以文件模式去发送此视频
     */
    private void showCodecFailureDialog(final String videoPath) {
        // Posted to the main thread because it shows UI; compressVideo returns without waiting for
        // the user's choice.
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The left button only closes the dialog. The right button sends the original
                // video as a file to the same chat id and message type.
                DialogLogic.getInstance().showFourResDialogCancelable(R.string.video_codec_not_support, R.string.video_to_file, R.string.custom_message_cancel, R.string.delete_confirm, new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        //取消按钮，关闭弹窗
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        //确定按钮, 以文件形式发送视频
                        MessageLogic.getInstance().sendFiles(Collections.singletonList(videoPath), videoMessage.getChatId(), videoMessage.getMsgType());
                        return true;
                    }
                }, false);
            }
        });
    }

    @Override
    public void cancel() {

    }
}
