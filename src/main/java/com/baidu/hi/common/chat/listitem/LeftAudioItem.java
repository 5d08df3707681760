/*
 * An incoming voice-message row. wrapView inflates the layout, caches its views and creates an
 * AudioItemHolder for the playback controls. bindContent fills these from the message's audio
 * object. An unread dot shows the read state. A spinner shows while AudioLogic holds a re-download
 * callback for the file's md5. The holder's play layer is the bubble view and the audio layout is
 * the content view.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.widget.ChatListView;

public class LeftAudioItem extends BaseContentItem {
    private LinearLayout audioLayout;

    private View unreadDot;

    private ImageView downloadingIcon;

    private AudioItemHolder audioHolder;

    public LeftAudioItem(final Context context, final int type, final ChatListView internalListView) {
        super(context, type, internalListView);
        layoutRes = R.layout.chat_listitem_left_audio;
        // The type is forced to 7, whatever value was passed in.
        this.type = 7;
    }

    @Override
    public View wrapView(final View originView) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);

        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        audioLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_audio_layout);
        unreadDot = view.findViewById(R.id.chat_item_left_audio_unread);
        downloadingIcon = (ImageView) view.findViewById(R.id.chat_item_downloading);
        displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);

        // getContentView returns audioLayout, which was assigned just above, so the holder
        // receives the real layout.
        audioHolder = new AudioItemHolder(view, true, getContentView());

        // The constructor sets the type to 7, so the name stays hidden unless the type changes
        // between construction and wrapView.
        if (type == 7) {
            displayName.setVisibility(View.GONE);
        } else {
            displayName.setVisibility(View.VISIBLE);
        }

        view.setTag(this);
        return view;
    }

    @Override
    public void bindContent() {
        AudioObject audioItem = chatInformation.getAudioObject();

        // A message without an audio object leaves the row exactly as it was last bound.
        if (audioItem != null) {
            super.updateHeadImage(chatInformation);
            updateNameText(chatInformation);
            audioHolder.bind(chatInformation);
            audioHolder.setTextScale(getTextScale());

            // 设置文件状态（read 还是 unread）
            if (chatInformation.audioObject.isRead) {
                unreadDot.setVisibility(View.GONE);
            } else {
                unreadDot.setVisibility(View.VISIBLE);
            }

            // 语音文件正在重新下载时显示转圈图标
            if (AudioLogic.getInstance().redownloadCallbacks.keySet().contains(audioItem.md5)) {
                // Having the md5 as a key in redownloadCallbacks counts as a re-download in
                // progress. The spinner turns once per second and repeats without end.
                RotateAnimation localRotateAnimation =
                        new RotateAnimation(0.0F, 360.0F,
                                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                localRotateAnimation.setDuration(1000L);
                localRotateAnimation.setRepeatMode(Animation.RESTART);
                localRotateAnimation.setRepeatCount(Animation.INFINITE);
                localRotateAnimation.setInterpolator(new LinearInterpolator());
                downloadingIcon.setVisibility(View.VISIBLE);
                downloadingIcon.setAnimation(localRotateAnimation);
            } else {
                // Clearing the animation stops a spinner left over from a recycled row.
                downloadingIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
            }
        }
    }

    @Override
    public View getBubbleView() {
        return audioHolder.getPlayLayer();
    }

    @Override
    public View getContentView() {
        return audioLayout;
    }

    @Override
    public View getExtraView() {
        return null;
    }
}
