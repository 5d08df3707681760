package com.baidu.hi.common.message2;

/**
 * 自定义表情消息: an image message whose picture is uploaded before the message is sent, so it is
 * created in the waiting-for-upload state.
 */
public class CustomStickerMessage extends ImageMessage {

    public CustomStickerMessage() {
        sendState = 5;
    }
}
