package com.baidu.hi.common.chat.listitem;


/**
 * Receives clicks on a linked part of a text.
 */
public interface ItemClickListener {
    void onClick();
}
