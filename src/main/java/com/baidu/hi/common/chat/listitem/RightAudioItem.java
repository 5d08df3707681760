/*
 * Shows an audio message the user sent. wrapView finds the send-status, sending and downloading
 * views and the audio layout, then passes the view to an AudioItemHolder. bindContent loads the
 * head icon and send marks and binds the holder. It also spins the downloading icon while the
 * audio's md5 is registered for a redownload.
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

import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.widget.ChatListView;

/**
 * 发送的音频消息显示.
 */
public class RightAudioItem extends ChatListAppItem {

    private LinearLayout audioLayout;
    private ImageView downloadingIcon;
    private AudioItemHolder audioHelper;

    /**
     * chat item for right audio message.
     *
     * @param context  上下文
     * @param position 位置
     */
    public RightAudioItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutRes = R.layout.chat_listitem_right_audio;
        type = 8;
    }

    @Override
    public View wrapView(View view) {
        // 为每一个item建立view

        //为item绑定视图
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        sendStatusView = view.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) view.findViewById(R.id.chat_item_sending_display);
        //声音布局
        audioLayout = (LinearLayout) view.findViewById(R.id.chat_item_right_audio_layout);
        downloadingIcon = (ImageView) view.findViewById(R.id.chat_item_downloading);
        // audioLayout must be assigned before this line, because getContentView returns it as the
        // holder's third argument.
        audioHelper = new AudioItemHolder(view, false, getContentView());
        view.setTag(this);
        return view;
    }


    @Override
    public void bindContent() {
        AudioObject audioObject = chatInformation.getAudioObject();
        // Without an AudioObject nothing is bound, not even the head icon or the send marks.
        if (audioObject != null) {
            // 加载 head icon
            super.loadHeadIcon();
            // 设置发送标记的显示 isSend: chatInfo.sentStatus!=STATUS_NONE 发送标记显示 status: chatInfo.sentStatus
            super.setSendDisplay(chatInformation);
            audioHelper.bind(chatInformation);

            audioHelper.setTextScale(getTextScale());

            // The icon spins while the audio's md5 is a key in redownloadCallbacks.
            if (AudioLogic.getInstance().redownloadCallbacks.keySet().contains(audioObject.md5)) {
                // The icon turns once every 1000 ms around its own center, at constant speed and
                // without end.
                RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setRepeatMode(Animation.RESTART);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                downloadingIcon.setVisibility(View.VISIBLE);
                downloadingIcon.setAnimation(rotateAnimation);
            } else {
                downloadingIcon.setVisibility(View.GONE);
                // clearAnimation stops any spin left over from an earlier bind.
                downloadingIcon.clearAnimation();
            }
        }
    }

    @Override
    public View getBubbleView() {
        // The bubble is the holder's play layer, not a view owned by this item.
        return audioHelper.getPlayLayer();
    }

    @Override
    public View getContentView() {
        return audioLayout;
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
