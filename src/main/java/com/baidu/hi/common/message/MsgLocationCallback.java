/*
 * Receives location-sync state for messages: the location info, syncing, paused and waiting flags,
 * ids and a time range, plus hooks for start, finish, retry, clear, pause, resume and cancel.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.receipt.MsgLocationInfo;

public interface MsgLocationCallback {

    void setLocationInfo(MsgLocationInfo msgLocationInfo);

    void setSyncing(boolean isSyncing);

    void setPaused(boolean isPaused);

    void setWaiting(boolean isWaiting);

    void setMsgId(long msgId);

    void setLastMsgId(long lastMsgId);

    void updateRange(long startMsgTime, long endMsgTime);

    boolean isIdle();

    void onStart();

    void onFinish();

    void onRetry();

    void onClear();

    void onPause();

    boolean canResume();

    void onResume();

    void onCancel();

    void updateStatus(long msgTime, int msgTimeStatus);
}
