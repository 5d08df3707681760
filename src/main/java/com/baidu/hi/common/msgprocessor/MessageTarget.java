/*
 * Base class for a message's upload or creation target. It holds the fixed message context, and
 * subclasses take a listener through attachListener before startTransfer begins the work.
 */
package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.common.message2.BaseMessage;

/**
 * 消息目标类, 每个消息将拥有各自的目标类
 *
 */
public abstract class MessageTarget {

    MessageTarget(BaseMessage baseMessage) {
        context = baseMessage;
    }

    public BaseMessage getContext() {
        return context;
    }

    public abstract void startTransfer();

    public abstract void attachListener(Object listener);

    /**
     * 消息上下文
     */
    private final BaseMessage context;
}
