/*
 * Copies the MD5 value stored on a message's audio object to the clipboard and confirms with a
 * toast.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.ClipboardImageHelper;
import com.baidu.hi.utils.CommonUtils;

/**
 * 复制语音MD5值
 */
public class CopyAudioMd5Action implements ChatClickAction {

    private final Context context;
    private final ChatInformation chatInformation;

    public CopyAudioMd5Action(Context context, ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        // Messages without chat information or without an audio object are ignored with no toast.
        if (chatInformation != null) {
            AudioObject audioObject = chatInformation.getAudioObject();
            if (audioObject != null) {
                // The confirmation toast uses a fixed resource and is shown only after copyText
                // returns.
                ClipboardImageHelper.copyText(context, audioObject.md5);
                CommonUtils.showToast(R.string.qr_diaplay_copy_success);
            }
        }
    }

}
