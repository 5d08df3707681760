/*
 * Shows a received chat video as a thumbnail, with a control icon that either plays the local file
 * or starts a download, and progress and error views that follow download events. The
 * ChatInformation comes from the static ClusterRegistry.chatInfo in initParam, and the page
 * finishes at once when it is null. A tap queues a DownloadTransactionCluster in ClusterRegistry
 * and submits the matching cluster to ThreadPoolManager. Progress and completion then arrive as
 * OnVideoEvent posts on the application bus, which the page joins in onCreate and leaves in
 * onDestroy. On completion the path is stored in the VideoEntity and the views are rebuilt from
 * the cluster's state.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.PictureWallActivity;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.local.FileUtils;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.DownloadTransactionCluster;
import com.baidu.hi.video.download.TransactionCluster;
import com.baidu.hi.video.otto.OnVideoEvent;
import com.baidu.hi.widget.progress.CustomProgressBar;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 预览视频的详情页面
 */
public class PreviewVideoDetails extends BaseActivity implements ImageCallback {

    /**
     * Intent extra key for a boolean that is read into isSelf and passed to each
     * DownloadTransactionCluster this page creates; it is false when absent.
     */
    public static final String SELF = "self";
    /**
     * Message whose video is shown. It is read from ClusterRegistry.chatInfo in initParam and
     * compared with the msgId and msgType of every OnVideoEvent.
     */
    ChatInformation chatInfo;
    boolean isSelf;
    private TextView progressTxt;
    private TextView errorTxt;
    private ImageView controlImg;
    private Button backBtn;
    private CustomProgressBar customProgressBar;
    ImageView displayImg;
    TextView freeDataTips;
    /**
     * True only between onResume and onPause; it decides whether a finished download starts
     * playback.
     */
    private boolean showNotification;
    private ImageButton goPicWallBtn;

    /**
     * Returned from initHandler; it holds the activity only weakly, as PreviewVideoDetailsHandler
     * shows.
     */
    private final Handler mUIHandler = new PreviewVideoDetailsHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.preview_video_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        // Registration comes before any download can start, so onVideoEvent receives progress;
        // onDestroy unregisters it.
        HiApplication.getInstance().registerBus(this);
        // Plays right away when chatInfo is already set and its original video file is on disk;
        // otherwise playback or download waits for a tap on controlImg.
        if (chatInfo != null) {
            VideoEntity videoEntity = chatInfo.getVideoEntity();
            if (!TextUtils.isEmpty(videoEntity.originalVideoUrl) && new File(videoEntity.originalVideoUrl).exists()) {
                SystemIntentUtil.playMedia(this, videoEntity.originalVideoUrl, "video/mp4");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showNotification = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        showNotification = false;
    }

    @Override
    protected void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        // A cluster still held in the field is cancelled when the page closes unless its state is
        // 3.
        if (transactionCluster != null && transactionCluster.getState() != 3) {
            transactionCluster.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void initView(Context context) {
        //初始化各个控件
        freeDataTips = (TextView) findViewById(R.id.free_data_tips_in_video_preview);
        displayImg = (ImageView) findViewById(R.id.display_img);
        customProgressBar = (CustomProgressBar) findViewById(R.id.video_progressbar);
        progressTxt = (TextView) findViewById(R.id.progress_txt);
        controlImg = (ImageView) findViewById(R.id.control_img);
        errorTxt = (TextView) findViewById(R.id.error_txt);
        backBtn = (Button) findViewById(R.id.back_btn);
        // The free-data tip starts from the current status; the handler's message 131128 changes
        // it later.
        if (HolyCardLogic.getInstance().isFreeStatus()) {
            freeDataTips.setVisibility(View.VISIBLE);
        } else {
            freeDataTips.setVisibility(View.GONE);
        }
        goPicWallBtn = (ImageButton) findViewById(R.id.btn_go_pic_wall);
    }

    @Override
    protected void checkFling(int type) {
    }

    @Override
    protected void initParam(Context context) {
        // Reads the static registry field rather than an intent extra. With no entry the page
        // finishes and returns before the thumbnail load, which would otherwise dereference null.
        chatInfo = ClusterRegistry.chatInfo;
        if (chatInfo == null) {
            finish();
            return;
        }

        isSelf = getIntent().getBooleanExtra(PreviewVideoDetails.SELF, false);
        //显示视频的第一帧
        showVideoThumbnail(chatInfo, chatInfo.getVideoEntity().thumbMd5 + ".jpg", displayImg, true);
    }

    /**
     * Cluster last looked up in initViewsAccordingToParams; it stays null until a completion or
     * expiry event arrives, and onDestroy cancels it.
     */
    private TransactionCluster transactionCluster;

    @Override
    protected Handler initHandler() {
        return mUIHandler;
    }

    /**
     * Static with a WeakReference, so queued messages do not keep a finished activity reachable; a
     * message that arrives after the activity is collected is dropped.
     */
    private static class PreviewVideoDetailsHandler extends Handler {
        private final WeakReference<PreviewVideoDetails> activityRef;

        PreviewVideoDetailsHandler(PreviewVideoDetails activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewVideoDetails activity = activityRef.get();
            if (null != activity) {
                switch (msg.what) {
                    // Message 131128 must carry a non-null Boolean in obj, because the cast
                    // unboxes it; the value shows or hides the free-data tip.
                    case 131128:
                        boolean isFree = (boolean) msg.obj;
                        activity.freeDataTips.setVisibility(isFree ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        }
    }

    @Override
    protected void initListener(Context context) {

        //跳转移值图片墙
        goPicWallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picture wall for the current chat id and type from MessageLogic,
                // positioned at this message's key.
                Intent intent = new Intent(PreviewVideoDetails.this, PictureWallActivity.class);
                intent.putExtra("chat_id", MessageLogic.getInstance().getChatId());
                intent.putExtra("chat_type", MessageLogic.getInstance().getChatType());
                intent.putExtra("CURRENT_PICTURE_ITEM", chatInfo.getMsgKeyOne());
                startActivity(intent);
            }
        });

        controlImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VideoEntity videoEntity = chatInfo.getVideoEntity();
                // A local copy takes priority: if originalVideoUrl names an existing file it is
                // played and no download starts.
                if (!TextUtils.isEmpty(videoEntity.originalVideoUrl) && new File(videoEntity.originalVideoUrl).exists()) {
                    SystemIntentUtil.playMedia(PreviewVideoDetails.this, videoEntity.originalVideoUrl, "video/mp4");
                } else {
                    long storageAvailable = FileUtils.getExternalAvailableSize();
                    //检测储存空间是否足够下载视频
                    if (chatInfo.getVideoEntity().videoSize <= storageAvailable && 104857600L <= storageAvailable) {
                        int networktype = VideoEntity.getNetworkType();
                        // Network type 2 only shows a toast. Any other nonzero type asks for
                        // confirmation unless free-data status is on. Type 0, or free status,
                        // downloads at once.
                        if (networktype == 2) {
                            Toast.makeText(PreviewVideoDetails.this
                                    , R.string.video_network_not_available
                                    , Toast.LENGTH_LONG).show();
                        } else if (networktype != 0 && !HolyCardLogic.getInstance().isFreeStatus()) { //弹框申请流量
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                public void run() {
                                    // The dialog is shown on whichever activity is on top. The
                                    // left button only closes it, and the right one queues the
                                    // download the same way the direct path below does.
                                    DialogLogic.getInstance().showContextDialogIfActive(
                                            BaseBridgeActivity.getTopActivity(),
                                            HiApplication.context.getString(R.string.video_not_wifi_title),
                                            HiApplication.context.getString(R.string.video_not_wifi_download_content),
                                            HiApplication.context.getString(R.string.video_not_wifi_cancel_text),
                                            HiApplication.context.getString(R.string.video_not_wifi_confirm_text),
                                            new DialogLogic.DialogCallback() {
                                                @Override
                                                public boolean leftLogic() {
                                                    return true;
                                                }

                                                @Override
                                                public boolean rightLogic() {
                                                    // 加入到需要下载的队列中,需要将ClusterRegistry.chatInfo也设置
                                                    ClusterRegistry.getInstance().addDownload(
                                                            new DownloadTransactionCluster(chatInfo, isSelf), chatInfo);
                                                    // The download is registered first and then fetched
                                                    // back by msgId and msgType.
                                                    TransactionCluster cluster = ClusterRegistry.getInstance().
                                                            getUploadCluster(chatInfo.getMsgId(), chatInfo.getMsgType());
                                                    if (null != cluster) {
                                                        cluster.setCallback(ThreadPoolManager.getInstance());
                                                        ThreadPoolManager.getInstance().submitTask(cluster);
                                                    }
                                                    return true;
                                                }
                                            });
                                }
                            });
                        } else {
                            // 加入到需要下载的队列中,需要将ClusterRegistry.chatInfo也设置
                            ClusterRegistry.getInstance().addDownload(new DownloadTransactionCluster(chatInfo, isSelf), chatInfo);
                            // Only when the registry returns a cluster is it given
                            // ThreadPoolManager as its callback and submitted, so a null lookup
                            // starts nothing.
                            TransactionCluster cluster = ClusterRegistry.getInstance().getUploadCluster(
                                    chatInfo.getMsgId(), chatInfo.getMsgType());
                            if (null != cluster) {
                                cluster.setCallback(ThreadPoolManager.getInstance());
                                ThreadPoolManager.getInstance().submitTask(cluster);
                            }
                        }
                    } else { // 没有足够的空间进行下载
                        // On the storage failure path a confirm dialog is shown and both sizes are
                        // logged. The logged free size is read again, so it can differ from the
                        // value checked above.
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            public void run() {
                                DialogLogic.getInstance().showConfirmDialog(PreviewVideoDetails.this,
                                        PreviewVideoDetails.this.getResources().getString(R.string.video_storage_not_enough_title),
                                        PreviewVideoDetails.this.getResources().getString(R.string.video_storage_not_enough_content));
                            }
                        });
                        LogUtil.e("vid_plm_ei", "storage not enough: " + "storage_available->"
                                + FileUtils.getExternalAvailableSize() + "video_size->" + chatInfo.getVideoEntity().videoSize);
                    }
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 显示缩略图
     */
    private void showVideoThumbnail(ChatInformation chat, String name, ImageView v, boolean showErrorView) {
        VideoEntity videoEntity = chat.getVideoEntity();
        // The thumbnail key is thumbMd5 plus .jpg. The uid passed is the opposite owner for
        // message types 2 and 6 and the opposite uid for any other type, and this activity
        // receives the result in onImageResponse.
        if (!StringUtil.isNull(videoEntity.thumbMd5)) {
            ImageLoader2.getInstance().loadThumbnail(videoEntity.thumbMd5 + ".jpg", v,
                    chat.getMsgType() != 2 && chat.getMsgType() != 6
                            ? chat.getOppositeUid() : chat.getOppositeOwner(), this,
                    chat.getBaseMsgId(),
                    chat.getMsgKey(),
                    chat.getSubId(),
                    chat.getCutCount(),
                    chat.getMsgType(),
                    R.drawable.chat_item_video_default);
        } else {
            // Without a thumbnail hash the placeholder is set only when sentStatus is 2; otherwise
            // the view keeps what it already shows.
            if (chat.sentStatus == 2) {
                v.setImageResource(R.drawable.chat_item_video_default);
            }
        }
    }

    private void initViewsAccordingToParams(long msgId, int msgType) {
        // The cluster is stored in the field so onDestroy can check and cancel it; if no cluster
        // is registered, no view changes.
        transactionCluster = ClusterRegistry.getInstance().getUploadCluster(msgId, msgType);
        if (transactionCluster != null) {
            int state = transactionCluster.getState();
            int currIndex = transactionCluster.getCurrentIndex();
            errorTxt.setVisibility(View.GONE);
            // State 0 hides the control icon and shows progress reset to 0%, but only when the
            // current index is 0 or 3.
            if (state == 0) {
                controlImg.setVisibility(View.GONE);
                if (currIndex == 0 || currIndex == 3) {
                    customProgressBar.setVisibility(View.VISIBLE);
                    progressTxt.setVisibility(View.VISIBLE);
                    customProgressBar.setProgress(0);
                    progressTxt.setText("0%");
                } else {
                    customProgressBar.setVisibility(View.GONE);
                    progressTxt.setVisibility(View.GONE);
                }
            } else if (state == 2 || state == 1) {
                customProgressBar.setVisibility(View.GONE);
                progressTxt.setVisibility(View.GONE);
                controlImg.setVisibility(View.VISIBLE);
                controlImg.setImageResource(R.drawable.preview_video_fail);
                errorTxt.setVisibility(View.VISIBLE);
            } else {
                customProgressBar.setVisibility(View.GONE);
                progressTxt.setVisibility(View.GONE);
                controlImg.setVisibility(View.VISIBLE);
                controlImg.setImageResource(R.drawable.preview_video_playicon);
            }

            // States 1, 2 and 3 clear the registry's uploads, while state 0 and other states stay
            // registered. The field still holds the cluster, so onDestroy still checks its state.
            if (state == 2 || state == 3 || state == 1) {
                ClusterRegistry.getInstance().clearUploads();
            }
        }
    }

    @Override
    public void onImageResponse(final ImageResult result) {
        // All handling is posted to the main thread because it touches displayImg.
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                switch (result.getImageRequest().sourceType) {
                    // Only source type 5 is handled. targetId is read as the message type and
                    // fileFullName as the cache key, and a zero type or an empty key discards the
                    // bitmap.
                    case 5:
                        if (result.isSucceeded() && null != result.getBitmap()) {
                            int msgType = (int) result.getImageRequest().targetId;
                            String key = result.getImageRequest().fileFullName;
                            if (msgType == 0 || StringUtil.isNull(key)) {
                                break;
                            }
                            // The bitmap is cached under the key with an @2 suffix (abc.jpg
                            // becomes abc.jpg@2) and then shown in displayImg when that view
                            // exists.
                            ImageLoader2.getInstance().cacheBitmap(key + "@2", result.getBitmap());
                            if (null != displayImg) {
                                displayImg.setImageBitmap(result.getBitmap());
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @Subscribe
    public void onVideoEvent(OnVideoEvent event) {
        // Events for any other message, and events that arrive while chatInfo is null, are
        // ignored.
        if (chatInfo == null || event.msgId != chatInfo.msgId || event.msgType != chatInfo.msgType) {
            return;
        }
        if (event.eventCode == 1) {// 下载状态
            if (chatInfo.getMsgId() == event.msgId && chatInfo.getMsgType() == event.msgType) {
                // The progress text truncates the value, so a progress of 42.7 shows as 42%.
                customProgressBar.setProgress(event.progress);
                progressTxt.setText((int) event.progress + "%");
            }
        } else if (event.eventCode == 0) {// 下载完成
            // Auto-play happens only while the page is resumed (showNotification is true between
            // onResume and onPause). The path is saved whenever the file exists, so a later tap
            // plays the local file.
            if (!TextUtils.isEmpty(event.videoPath) && new File(event.videoPath).exists()) {
                chatInfo.getVideoEntity().originalVideoUrl = event.videoPath;
                if (showNotification) {
                    SystemIntentUtil.playMedia(this, event.videoPath, "video/mp4");
                }
            }
            // A zero size leaves the size already known in place.
            if (event.videoSize != 0) {
                chatInfo.getVideoEntity().videoSize = event.videoSize;
            }
            // The views are rebuilt from the cluster state after the path and size are stored.
            initViewsAccordingToParams(chatInfo.msgId, chatInfo.msgType);
        } else if (event.eventCode == 2) {// 视频过期
            Toast.makeText(PreviewVideoDetails.this, R.string.video_expiration, Toast.LENGTH_LONG).show();
            // Expiry only shows a toast and rebuilds the views. Code 3 closes the page, and any
            // other code is ignored.
            initViewsAccordingToParams(chatInfo.msgId, chatInfo.msgType);
        } else if (event.eventCode == 3) {// 视频删除
            finish();
        }
    }
}
