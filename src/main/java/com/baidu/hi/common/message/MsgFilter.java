/*
 * Filter contract with calls that set up and empty caches, and a filter that returns the messages
 * to keep.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.entity.ChatInformation;

import java.util.List;

public interface MsgFilter {
    void init();

    void clear();

    void clearSent();

    void destroy();

    List<ChatInformation> filter(List<ChatInformation> msgsGetDiffResponse, boolean isPush);
}
