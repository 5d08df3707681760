/*
 * Listener that receives transaction events plus message-list state changes and lists of chat
 * items once they are loaded.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.transaction.TransactionEventListener;
import com.baidu.hi.entity.ChatInformation;

import java.util.List;

public interface MessageListCallback extends TransactionEventListener {
    void onStateChanged(MessageListState state);

    void onMessagesLoaded(List<ChatInformation> list);
}
