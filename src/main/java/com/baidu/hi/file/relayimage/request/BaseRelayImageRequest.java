/*
 * Holds the parameters of a relay image request and, in load(), starts the matching transfer
 * through ImageTransferManager. A RelayImageCallback receives the outcome. The callback field is
 * read only when a listener fires, so whichever callback is set at that moment receives the
 * result. When the type is null or UNKNOWN, or a required input is missing, load() starts nothing
 * and no callback fires; a waiting processor then runs out its retries.
 */
package com.baidu.hi.file.relayimage.request;

import android.text.TextUtils;

import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.listener.MessageListener;

public abstract class BaseRelayImageRequest implements RelayImageRequest {
    RelayImageCallback callback;

    private ImageRequest imageTarget;
    private RELAY_IMAGE_REQUEST_TYPE requestType;
    private String filePath;
    private ChatInformation chatInformation;

    BaseRelayImageRequest() {
    }

    public void setCallback(RelayImageCallback callback) {
        this.callback = callback;
    }

    public void setFileSource(String filePath, ChatInformation chatInformation) {
        this.filePath = filePath;
        this.chatInformation = chatInformation;
    }

    public void setRequestType(RELAY_IMAGE_REQUEST_TYPE requestType) {
        this.requestType = requestType;
    }

    @Override
    public void load() {
        if (requestType != null) {
            switch (requestType) {
                case UPLOAD:
                    // Upload starts only with a non-empty path and non-null chat information.
                    if (!TextUtils.isEmpty(filePath) && chatInformation != null) {
                        // Adapts the transfer manager's listener to the relay callback, and skips
                        // forwarding while no callback is set.
                        MessageListener o = new MessageListener() {
                            @Override
                            public void onMessage(ChatInformation chatInformation) {
                                if (callback != null) {
                                    callback.onChatInformation(chatInformation);
                                }
                            }

                            @Override
                            public void onError(int responseCode, String errMsg) {
                                if (callback != null) {
                                    callback.onError(responseCode, errMsg);
                                }
                            }
                        };
                        ImageTransferManager.getInstance().uploadLargeImage(filePath, chatInformation, o, true);
                    }
                    break;
                case DOWNLOAD:
                    if (imageTarget != null) {
                        ImageCallback o = new ImageCallback() {
                            @Override
                            public void onImageResponse(ImageResult imageResult) {
                                callback.onImageResult(imageResult);
                            }
                        };
                        ImageTransferManager.getInstance().getImage(imageTarget, o);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
