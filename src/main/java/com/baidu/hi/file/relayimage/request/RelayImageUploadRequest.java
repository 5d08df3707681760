/*
 * Upload request built from a file path and chat information. It fixes its type to UPLOAD, so
 * load() takes the upload branch, and it returns a constant name used in the processor's log
 * lines.
 */
package com.baidu.hi.file.relayimage.request;

import com.baidu.hi.entity.ChatInformation;

/**
 * {@link RelayImageUploadRequest}负责完成 Relay 图片上传的请求，Worker：
 * {@link com.baidu.hi.file.relayimage.processor.RelayImageUploadProcessor}
 */
public class RelayImageUploadRequest extends BaseRelayImageRequest {

    public RelayImageUploadRequest(String path, ChatInformation chatInformation) {
        super();
        setFileSource(path, chatInformation);
        setRequestType(RELAY_IMAGE_REQUEST_TYPE.UPLOAD);
    }

    @Override
    public String getRequestName() {
        return "RelayImageUploadImageRequest";
    }
}
