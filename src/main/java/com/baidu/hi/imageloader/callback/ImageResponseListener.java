package com.baidu.hi.imageloader.callback;

import com.baidu.hi.imageloader.ImageResponse;

/**
 * Told once when an image load ends.
 */
public interface ImageResponseListener {

    void onImageResponse(ImageResponse response);
}
