package com.baidu.hi.common.message2;

/**
 * 表情消息: a built-in expression, sent as an image message of display type 18.
 */
public class ExpressionMessage extends ImageMessage {

    public ExpressionMessage() {
        contentType = 18;
    }
}
