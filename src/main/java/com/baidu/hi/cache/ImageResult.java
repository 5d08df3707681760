package com.baidu.hi.cache;

import android.graphics.Bitmap;

import com.baidu.hi.c.image.ImageRequest;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 图像结果
 */
public class ImageResult {
    /**
     * Codes used here are -1 for pending (initial value and setPending), 1 for succeeded, and 2
     * from the progress constructor. setResultCode accepts any value.
     */
    private int resultCode = -1;
    private Bitmap bitmap = null;
    private GifDrawable gifDrawable = null;
    private int progress = 0;
    private ImageRequest imageRequest;

    /**
     * 构造
     */
    public ImageResult() {
    }

    /**
     * 构造，结果码为2
     * @param progress progress
     */
    public ImageResult(int progress) {
        // Progress-only result: code 2 with no bitmap or gif set.
        resultCode = 2;
        this.progress = progress;
    }

    /**
     * 获取bitmap
     * @return bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 设置 bitmap
     * @param bitmap bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @return gif
     */
    public GifDrawable getGifDrawable() {
        return gifDrawable;
    }

    /**
     * @param gifDrawable gif
     */
    public void setGifDrawable(GifDrawable gifDrawable) {
        this.gifDrawable = gifDrawable;
    }

    /**
     * set the result to succeeded.
     */
    public void setSucceeded() {
        this.resultCode = 1;
    }

    /**
     * reset the result code to -1.
     */
    public void setPending() {
        this.resultCode = -1;
    }

    /**
     * @return 是否成功
     */
    public boolean isSucceeded() {
        // Only code 1 counts as success; codes 2 and -1 do not.
        return resultCode == 1;
    }

    /**
     * @return resultCode
     */
    public int getResultCode() {
        return this.resultCode;
    }

    /**
     * @param resultCode resultCode
     */
    public void setResultCode(int resultCode) {
        this.resultCode  = resultCode;
    }

    /**
     * @return progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * @param progress 设置 progress
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * @return imageRequest
     */
    public ImageRequest getImageRequest() {
        return imageRequest;
    }

    /**
     * @param req 设置 imageRequest
     */
    public void setImageRequest(ImageRequest req) {
        this.imageRequest = req;
    }

    @Override
    public String toString() {
        // gifDrawable is not included in this text.
        return "ImageResult [resultCode=" + resultCode + ", bitmap=" + bitmap
                + ", progress=" + progress  + ", getImageRequest="
                + getImageRequest() + "]";
    }

}
