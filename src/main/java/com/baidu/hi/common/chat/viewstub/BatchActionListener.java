package com.baidu.hi.common.chat.viewstub;

/**
 * Actions of the batch region shown while messages are selected.
 */
public interface BatchActionListener {
    void deleteMsgForSure();

    void toSaveNotes();

    void forwardMsgForSure();
}
