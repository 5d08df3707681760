package com.baidu.hi.share;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A share to an outside app. Each builder holds a receiver for the outcome, so its user calls
 * {@link #onDestroy()} when done.
 */
public interface ShareBuilder {

    /**
     * Shares a web page; thumb is a byte[] or a Bitmap.
     */
    ShareBuilder shareWebpage(@NonNull String url, @NonNull String title, @NonNull String message, @Nullable Object thumb);

    ShareBuilder setCallback(@Nullable ShareCallback callback);

    void onDestroy();
}
