/*
 * Binds an audio chat message to its bubble (play button, seek bar, time label and optional
 * transcript) and keeps the seek bar and time label in step with playback. bind stores the message
 * and its audio object, and onStopTrackingTouch later reads them to seek the shared AudioPlayer.
 * The seek bar counts in 100 ms steps: its max is the duration in ms divided by 100, and progress
 * is multiplied by 100 to get milliseconds back. The dragging flag is set from the start to the
 * end of a touch on the bar, and while it is set resetProgress and syncProgress leave the bar
 * alone. Bubble width is computed when the audio object's width is 0 and is then cached in that
 * width field.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.player.AudioPlayer;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.CheckableImageView;

/**
 * 语音消息左右都要用到
 *
 */
public class AudioItemHolder implements SeekBar.OnSeekBarChangeListener {

    /**
     * These limits belong to each holder and are set by its constructor from the holder's own
     * side.
     */
    private float widthPerMs;

    /**
     * Widest bubble in dp: 230 on the left side and 250 on the right. Narrow bubbles are raised to
     * 100 dp.
     */
    private int maxBubbleWidth;

    /**
     * Vertical padding of the play button when no transcript is shown.
     */
    private static final int dp8 = CommonUtils.dpToPx(8);

    /**
     * Padding used when a transcript is shown, paired with a negative bottom margin of the same
     * size on the play layer.
     */
    private static final int paddingSmall = CommonUtils.dpToPx(6);

    private final boolean leftSide;

    private final CheckableImageView playButton;

    private final LinearLayout audioLayout;

    private final TextView audioText;

    private final TextView timeText;

    private final SeekBar seekBar;

    private final TextView forwardText;

    private final View divider;

    private final RelativeLayout playLayer;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch.
     */
    private boolean dragging;

    private ChatInformation chatInformation;
    private AudioObject audioObject;

    /**
     * 构造函数
     * @param itemView 父view
     * @param leftSide 左右边
     * @param longClickTarget 长按view
     *
     */
    AudioItemHolder(@NonNull View itemView, boolean leftSide, final View longClickTarget) {
        this.leftSide = leftSide;
        audioText = (TextView)itemView.findViewById(R.id.chat_item_audio_text);
        timeText = (TextView)itemView.findViewById(R.id.chat_item_right_audio_time);
        seekBar = (SeekBar)itemView.findViewById(R.id.chat_item_audio_seek);
        seekBar.setPadding(0, 0, 0, 0);
        divider = itemView.findViewById(R.id.chat_item_audio_divide);
        playButton = (CheckableImageView) itemView
                .findViewById(R.id.chat_item_audio_play);
        forwardText = (TextView) itemView
                .findViewById(R.id.chat_item_audio_forward);
        seekBar.setOnSeekBarChangeListener(this);

        if (leftSide) {
            audioLayout = (LinearLayout)itemView.findViewById(R.id.chat_item_left_audio_layout);
        } else {
            audioLayout = (LinearLayout) itemView.findViewById(R.id.chat_item_right_audio_layout);
        }

        playLayer = (RelativeLayout) itemView.findViewById(R.id.audio_play_layer);
        playLayer.setTag(R.id.current_playing_video_item_view_delegate, this);
        maxBubbleWidth = this.leftSide ? 230 : 250;
        //全局变量初始化赋值
        widthPerMs = ((float) maxBubbleWidth - 100) / 30000;

        getPlayLayer().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the play layer is forwarded to the item's long-click target.
                // Returning false does not mark the event as consumed.
                longClickTarget.performLongClick();
                return false;
            }
        });


    }

    /**
     * 语音消息绑定
     * @param message 消息对象
     *
     */
    public void bind(@NonNull final ChatInformation message) {
        chatInformation = message;
        audioObject = message.getAudioObject();

        // Without an audio object the views keep their earlier content, but chatInformation has
        // already been replaced.
        if (audioObject == null) {
            return;
        }
        LinearLayout.LayoutParams playLayerLp = (LinearLayout.LayoutParams) playLayer.getLayoutParams();
        if (audioObject.hasText()) {
            audioText.setText(ReplyTextFormatter.getInstance().format(audioObject.text));
            audioText.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            // The transcript and divider are shown, the play layer gets a negative bottom margin
            // and the button gets smaller padding. Without a transcript the button gets 8 dp
            // vertical padding and the margin is 0.
            playLayerLp.bottomMargin = -paddingSmall;
            playButton.setPadding(0, paddingSmall, paddingSmall, paddingSmall);
        } else {
            audioText.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            playLayerLp.bottomMargin = 0;
            playButton.setPadding(0, dp8, paddingSmall, dp8);
        }

        // Max counts 100 ms steps. For example, d = 12345 ms gives a max of 123.
        seekBar.setMax((int) (audioObject.d / 100));

        seekBar.setProgress(audioObject.progress);
        // At zero progress the label shows the total length. Otherwise it shows elapsed time, for
        // example progress 45 → 4500 ms → "0:05".
        if (audioObject.progress <= 0) {
            timeText.setText(formatDuration(audioObject.d));
        } else {
            timeText.setText(formatDuration(audioObject.progress * 100));
        }
        String tag = ChatMessageAdapter.audioKeyOf(message);
        // The button shows as playing only when this message's key equals the adapter's default
        // tag and the player does not report that key as paused.
        if (tag.equals(ChatMessageAdapter.defaultTag) && !AudioPlayer.getInstance().isPaused(tag)) {
            playButton.setChecked(true);
        } else {
            playButton.setChecked(false);
        }

        updateBubbleWidth(audioObject);
        forwardText.setVisibility(audioObject.forward ? View.VISIBLE : View.GONE);
        playLayer.setTag(message.getKeyString());
    }

    /**
     * 更新width
     * @param audioObject 语音消息
     *
     */
    @UiThread
    private void updateBubbleWidth(@NonNull AudioObject audioObject) {
        final ViewGroup.LayoutParams layoutParams = audioLayout.getLayoutParams();
        // A non-zero cached width is reused. This includes the WRAP_CONTENT value (-2) that is
        // stored for wide right-side bubbles.
        if (audioObject.width != 0) {
            if (layoutParams.width != audioObject.width) {
                layoutParams.width = audioObject.width;
                audioLayout.setLayoutParams(layoutParams);
            }
        } else {
            float dpWidth = 0;

            if (audioObject.hasText()) {
                Paint paint = audioText.getPaint();
                float textWidth = paint.measureText(audioObject.text);

                // With a transcript, the width is the measured text converted to dp plus 16 dp.
                dpWidth = CommonUtils.px2dip(getContext(), textWidth) + 16;
            } else {
                // Without a transcript the width grows with duration. For example, on the left a
                // 15000 ms clip gives 0.00433 × 15000 + 100 ≈ 165 dp.
                dpWidth = widthPerMs * audioObject.d + 100;
            }

            // Over the limit, the right side switches to WRAP_CONTENT and caches it, while the
            // left side is clamped to 230 dp. Anything under 100 dp is raised to 100.
            if (dpWidth > maxBubbleWidth) {//限制最大宽度
                if (!leftSide) { //右侧
                    audioObject.width = ViewGroup.LayoutParams.WRAP_CONTENT;//-2
                    layoutParams.width = audioObject.width;
                    audioLayout.setLayoutParams(layoutParams);
                    return;
                }
                dpWidth = maxBubbleWidth;
            } else if (dpWidth < 100) {
                dpWidth = 100;
            }

            // The dp width is converted to pixels and cached on the audio object, so later binds
            // take the first branch.
            audioObject.width = CommonUtils.dip2px(getContext(), dpWidth);
            layoutParams.width = audioObject.width;
            audioLayout.setLayoutParams(layoutParams);
        }
    }

    @NonNull
    private Context getContext() {
        return audioLayout.getContext();
    }

    /**
     * Rounds up to whole seconds before formatting. For example, 1001 ms → 2 s → "0:02", 61000 ms
     * → "1:01", and 0 or less → "0:00".
     */
    private String formatDuration(long duration) {
        int second = (int) Math.ceil(duration / 1000.0);
        if (second <= 0) {
            return "0:00";
        } else if (second <= 59) {
            return "0:" + DateUtils.padTwoDigits(second);
        } else {
            return (second / 60) + ":" + DateUtils.padTwoDigits(second % 60);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // This also runs for programmatic progress changes, so the label follows syncProgress as
        // well as user drags.
        timeText.setText(formatDuration(progress * 100));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        LogUtil.w("AudioItemView", "onStartTrackingTouch:"
                + seekBar.getProgress());
        dragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogUtil.w("AudioItemView",
                "onStopTrackingTouch:" + seekBar.getProgress());
        if (audioObject != null) {
            // Storing progress on the audio object lets a later bind restore the position.
            // seekPlay receives milliseconds (steps × 100).
            audioObject.progress = seekBar.getProgress();
        }
        if (chatInformation != null) {
            String tag = ChatMessageAdapter.audioKeyOf(chatInformation);
            AudioPlayer.getInstance().seekPlay(tag,
                    seekBar.getProgress() * 100);
        }
        dragging = false;
    }

    public void resetProgress() {
        if (!dragging) {
            seekBar.setProgress(0);
        }
    }

    /**
     * Uses the parameter names as given: leftTime = duration - remainTime, and progress =
     * remainTime / duration × max. For example, duration 10000, remainTime 4000 and max 100 give
     * 40. When leftTime is 200 or less the bar jumps to max. The bar only moves forward here, and
     * resetProgress is the way back to 0.
     */
    public void syncProgress(float remainTime, float duration) {
        if (!dragging) {
            int progress = 0;
            float leftTime = duration - remainTime;
            if (leftTime > 200) {
                progress = Math.round(remainTime / duration * seekBar.getMax());
            } else {
                progress = seekBar.getMax();
            }
            if (progress > seekBar.getProgress()) {
                seekBar.setProgress(progress);
            }
        }
    }

    /**
     * 获取播放的layer
     * @return 布局
     */
    public View getPlayLayer() {
        return playLayer;
    }

    /**
     * chatinformation key
     * @return string
     */
    public String getChatKey(){
        // Returns an empty string before any bind.
        return (chatInformation ==null)?"":chatInformation.getKeyString();
    }

    public void setTextScale(float scale) {
        // Sizes are in dp: 16 for the transcript and 12 for the forward label, each plus the
        // scale.
        audioText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + scale);
        forwardText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + scale);
    }

}
