/*
 * Receives the outcome of a relay image request: chat information for uploads, an image result for
 * downloads, or an error code with a message.
 */
package com.baidu.hi.file.relayimage.request;

import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.entity.ChatInformation;

public interface RelayImageCallback {
    void onChatInformation(ChatInformation chatInformation);
    void onImageResult(ImageResult imageResult);
    void onError(int responseCode, String errMsg);
}
