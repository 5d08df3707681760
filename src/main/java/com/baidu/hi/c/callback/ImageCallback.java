/*
 * Callback contract that receives an ImageResult when an image download responds.
 */
package com.baidu.hi.c.callback;

import com.baidu.hi.cache.ImageResult;

/**
 * Description: 图片下载回调
 */
public interface ImageCallback {

    void onImageResponse(final ImageResult imageResult);
}
