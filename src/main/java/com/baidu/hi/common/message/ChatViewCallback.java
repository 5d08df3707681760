/*
 * Lets the sender act on the chat screen: append a message, close the reply view, clear the input,
 * show image upload progress and refresh a message's status.
 */
package com.baidu.hi.common.message;

import android.app.Activity;

import com.baidu.hi.entity.ChatInformation;

/**
 * The chat screen's side of MessageSenderPresenter.
 */
public interface ChatViewCallback {
    Activity getActivity();

    void insertItemIntoEnd(ChatInformation chatInformation);

    void dismissReplyMsgView();

    void clearEditText();

    void uploadImageThumbnail(String thumbnailKey, String imageKey);

    void uploadImageProgress(int progress, String path);

    void updateMessageStatus(ChatInformation chatInformation);
}
