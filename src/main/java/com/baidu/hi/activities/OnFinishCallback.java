package com.baidu.hi.activities;

/**
 * Told by a list adapter that a selection step is done, so the host screen can bring its state up
 * to date.
 */
public interface OnFinishCallback {
    void finish();
}
