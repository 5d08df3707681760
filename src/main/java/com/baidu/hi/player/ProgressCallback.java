/*
 * Start callback that in MediaPlayer mode also gets the duration after prepare and position
 * updates every 200 ms on the main thread, and supplies a starting offset in milliseconds.
 */
package com.baidu.hi.player;

import android.support.annotation.UiThread;

public abstract class ProgressCallback implements PlayCallback {

    private final int progress;

    public ProgressCallback() {
        this(0);
    }

    public ProgressCallback(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    // 当前时间, ms
    @UiThread public void onProgress(float position, float duration) {

    }

    @UiThread public void onDurationReady(int duration) {

    }
}
