package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.ChatClickDispatcher;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.TransactionCluster;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.progress.CustomProgressBar;

/**
 * ListItem 类型46，用于显示我发出的视频.
 *
 */
public class RightVideoListItem extends ChatListAppItem {


    /**
     * Created once per item in the constructor; bindContent uses it to load the thumbnail into
     * videoImage.
     */
    private final ChatListAdapterBridge thumbnailLoader;
    private ImageView videoImage;
    //视频大小
    private TextView sizeText;
    //不确定进度
    private ProgressBar indeterminateProgress;
    //实际传输进展
    private CustomProgressBar progressBar;
    //播放按钮
    private ImageView playIcon;
    //取消
    private TextView cancelText;
    //视频时长
    private TextView durationText;
    //发送 传输进度
    private TextView progressTxt;

    /**
     * 构造函数.
     *
     * @param context Context
     * @param type    int
     */
    public RightVideoListItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutRes = R.layout.chat_listitem_right_video;
        this.type = 46;
        thumbnailLoader = new ChatListAdapterBridge();
    }

    /**
     * 获取撤销View.
     */
    public View getCancelView() {
        return cancelText;
    }

    /**
     * 返回视频缩略图部分.
     */
    public View getVideoThumbView() {
        return videoImage;
    }

    @Override
    public void bindContent() {
        super.loadHeadIcon();
        final VideoEntity videoEntity = chatInformation.getVideoEntity();
        if (videoEntity != null) {
            // The tag joins thumbMd5, ".jpg", sender id, receiver id, message time and cut count
            // with no separators. It is set on the image before loading starts, and the old
            // drawable is cleared first.
            String videoUrl = videoEntity.thumbMd5 + ".jpg" + chatInformation.getFromId()
                    + chatInformation.getToId() + chatInformation.getMsgTime() + chatInformation.getCutCount();
            videoImage.setTag(videoUrl);
            videoImage.setImageDrawable(null);

            thumbnailLoader.loadImage(chatListView, chatInformation, videoEntity.thumbMd5 + ".jpg", videoImage, true);
            // A null cluster means ClusterRegistry holds no transfer for this message id and type.
            TransactionCluster cluster = ClusterRegistry.getInstance().
                    getDownloadCluster(chatInformation.getMsgId(), chatInformation.getMsgType());

            // Resizes the image to the thumbnail's width-to-height ratio, bounded by the loader's
            // tiny and large sizes.
            VideoEntity.fitViewToRatio(videoImage, videoEntity.thumbSizeX, videoEntity.thumbSizeY,
                    ImageLoader2.getInstance().getTinySize(), ImageLoader2.getInstance().getLargeSize());

            // Size is hidden when handled is 1 or videoSize is 0 or negative. Otherwise Formatter
            // turns the byte count into readable text.
            if (videoEntity.handled == 1 || videoEntity.videoSize <= 0) {
                sizeText.setVisibility(View.GONE);
            } else {
                sizeText.setVisibility(View.VISIBLE);
                sizeText.setText(Formatter.formatFileSize(context, videoEntity.videoSize));
            }

            // With no transfer, the row shows the play icon and duration only.
            if (cluster == null) {
                progressBar.setVisibility(View.GONE);
                indeterminateProgress.setVisibility(View.GONE);
                playIcon.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
                progressTxt.setVisibility(View.GONE);
                cancelText.setVisibility(View.GONE);
            } else {
                int progress = cluster.getCurrentIndex();
                int state = cluster.getState();
                // This local type shadows the item's type field inside this block.
                int type = cluster.getType();
                // States 1, 2 and 3 get the same idle layout as having no cluster.
                if ((state == 3) || (state == 1) || (state == 2)) {
                    playIcon.setVisibility(View.VISIBLE);
                    indeterminateProgress.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    progressTxt.setVisibility(View.GONE);
                    durationText.setVisibility(View.VISIBLE);
                    cancelText.setVisibility(View.GONE);
                } else {
                    // In any other state, cancel is shown. A determinate bar starts at 0% only
                    // when the current index is 3 and the cluster type is 1; otherwise the
                    // indeterminate spinner is shown.
                    playIcon.setVisibility(View.GONE);
                    cancelText.setVisibility(View.VISIBLE);
                    if (progress == 3 && type == 1) {
                        indeterminateProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        progressTxt.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0.0f);
                        progressTxt.setText("0%");
                    } else {
                        indeterminateProgress.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        progressTxt.setVisibility(View.GONE);
                    }
                }
            }

            // sentStatus 1 to 5 hides the error indicator. Any other value shows it.
            switch (chatInformation.sentStatus) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    sendStatusView.setVisibility(View.GONE);
                    break;
                default:
                    sendStatusView.setVisibility(View.VISIBLE);
                    break;
            }

            // Duration text is set in every case, even when the view is hidden.
            durationText.setText(VideoEntity.formatDuration(videoEntity.videoDuration));

            // The key is chatId + "@" + msgId; for example, chat 10 and message 7 give "10@7". The
            // same key tags both views and registers them in ClusterRegistry.
            progressBar.setTag(chatInformation.getChatId() + "@" + chatInformation.getMsgId());
            progressTxt.setTag(chatInformation.getChatId() + "@" + chatInformation.getMsgId());
            ClusterRegistry.getInstance().putProgressBar(chatInformation.getChatId() + "@" + chatInformation.getMsgId(), progressBar);
            ClusterRegistry.getInstance().putTextView(chatInformation.getChatId() + "@" + chatInformation.getMsgId(), progressTxt);

            // The log line is written only when a cluster exists.
            if (cluster != null) {
                LogUtil.d("chat_list_item_video",
                        "time->" + videoEntity.videoDuration + "|" + "state->" + cluster.getState() + "|" + "stage->"
                                + cluster.getCurrentIndex());
            }
        }
    }

    @Override
    public View wrapView(View parent) {
        View returnView;
        returnView = LayoutInflater.from(context).inflate(layoutRes, null);
        videoImage = (ImageView) returnView.findViewById(R.id.chat_item_right_img);
        sendStatusView = returnView.findViewById(R.id.chat_item_right_send_error);
        indeterminateProgress = (ProgressBar) returnView.findViewById(R.id.chat_item_right_video_indeterminate_pbr);
        progressBar = (CustomProgressBar) returnView.findViewById(R.id.chat_item_right_video_progress_pbr);
        progressTxt = (TextView) returnView.findViewById(R.id.chat_item_right_video_progress_txt);
        sizeText = (TextView) returnView.findViewById(R.id.chat_item_right_video_size_txt);
        durationText = (TextView) returnView.findViewById(R.id.chat_item_right_video_duration_txt);
        playIcon = (ImageView) returnView.findViewById(R.id.chat_item_right_video_play_icon);
        sendingIcon = (ImageView) returnView.findViewById(R.id.chat_item_sending_display);
        cancelText = (TextView) returnView.findViewById(R.id.chat_item_right_video_cancel_txt);
        // Hidden once at inflate time; bindContent never shows it again.
        sendingIcon.setVisibility(View.GONE);
        returnView.setTag(this);

        // Text shrinks to fit, from 12 dp down to 1 dp in 1 dp steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(sizeText, 1, 12, 1, TypedValue.COMPLEX_UNIT_DIP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(durationText, 1, 12, 1, TypedValue.COMPLEX_UNIT_DIP);

        return returnView;
    }

    @Override
    public void initListener() {
        // The dispatcher runs before the parent's listeners are attached.
        new ChatClickDispatcher(context, this).executeAction();
        super.initListener();
    }

    @Override
    public View getBubbleView() {
        // There is no bubble; getContentView returns the thumbnail image as the content.
        return null;
    }

    @Override
    public View getContentView() {
        return videoImage;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    @Override
    public View getExtraView() {
        return null;
    }

}
