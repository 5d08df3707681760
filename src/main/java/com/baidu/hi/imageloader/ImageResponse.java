package com.baidu.hi.imageloader;

import android.graphics.Bitmap;

import com.baidu.hi.cache.ImageResult;

/**
 * The answer to one image load: whether it succeeded, and the decoded bitmap if one came with it.
 */
public class ImageResponse {

    private final ImageResult result;

    public ImageResponse(ImageResult result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return result != null && result.isSucceeded();
    }

    public int getResultCode() {
        return result == null ? -1 : result.getResultCode();
    }

    public Bitmap getBitmap() {
        return result == null ? null : result.getBitmap();
    }
}
