package com.baidu.hi.file.fileshare.callback;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;

/**
 * Screen side of a shared file in a chat: told when the file's message changed, how far its
 * transfer got, and which message (a string resource, -1 for none) to show.
 */
public interface FShareCallback {

    void onResult(ChatInformation chatInformation, FShareFile shareFile);

    /**
     * @param key      message id (tag) of the file's chat message
     * @param progress percent done
     */
    void onProgress(String key, int progress);

    /**
     * @param type     kind of message
     * @param resId    string resource to show, -1 for nothing
     */
    void onMessage(int type, int resId);
}
