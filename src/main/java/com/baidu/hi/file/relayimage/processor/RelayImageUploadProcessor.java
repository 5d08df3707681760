/*
 * Uploads a relay image and waits for the server's chat information. uploadImage installs a
 * callback on the request and then blocks in sendRequest. A success callback stores the chat
 * information and sets the result to true, and an error callback sets it to false. A response is
 * built only when the wait ended with a result and that result is true. Any other outcome returns
 * null, including a null request.
 */
package com.baidu.hi.file.relayimage.processor;

import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.relayimage.response.RelayImageResponse;
import com.baidu.hi.file.relayimage.request.RelayImageCallback;
import com.baidu.hi.file.relayimage.request.RelayImageUploadRequest;
import com.baidu.hi.utils.LogUtil;

/**
 * {@link RelayImageUploadProcessor}负责 Relay 图片上传的全部逻辑
 */
public class RelayImageUploadProcessor extends BaseRelayImageProcessor {

    private final RelayImageUploadRequest request;
    ChatInformation chatInformation;

    public RelayImageUploadProcessor(RelayImageUploadRequest request) {
        super();
        this.request = request;
    }

    /**
     * 任务的实际执行方法
     *
     * @return 返回图片上传结果的Response
     */
    @Override
    protected Object doExecute() {
        return uploadImage();
    }

    /**
     * 上传图片的主方法，由它来取得图片上传结果
     *
     * @return 返回图片上传结果的Response
     */
    protected RelayImageResponse uploadImage() {
        RelayImageResponse response = null;
        if (request != null) {
            request.setCallback(new RelayImageCallback() {
                @Override
                public void onChatInformation(ChatInformation chatInformation) {
                    // The field is set before setResult so the chat information is already stored
                    // when the result is read.
                    RelayImageUploadProcessor.this.chatInformation = chatInformation;
                    RelayImageUploadProcessor.this.setResult(true);
                }

                @Override
                public void onImageResult(ImageResult imageResult) {
                    // do nothing for upload.
                }

                @Override
                public void onError(int responseCode, String errMsg) {
                    LogUtil.E(RelayImageUploadProcessor.this.getKey(),
                            "Upload image error: " + responseCode + " " + errMsg);
                    RelayImageUploadProcessor.this.setResult(false);
                }

            });
            // After an error callback, sendRequest still returns true because a result arrived.
            // The failure is caught here by getResult() being false.
            if (sendRequest(request) && getResult()) {
                LogUtil.I(getKey(), "Upload image success.");
                response = new RelayImageResponse(chatInformation);
            } else {
                LogUtil.E(getKey(), "Upload image failed.");
            }
        }
        return response;
    }

    @Override
    public String getKey() {
        return "RelayImageUploadImageProcessor";
    }

}
