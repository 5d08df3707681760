package com.baidu.hi.utils;

import android.graphics.Bitmap;

/**
 * Outcome of one image compression. Fields start as result 1, sizes 0, hashes and bitmap null, and
 * stay so unless the compressing code sets them.
 */
public class ImageCompressedResult {

    /**
     * the result of image compressing
     */
    public int result = 1;

    /**
     * image original width
     */
    public int image_width = 0;

    /**
     * image original height
     */
    public int image_height = 0;


    /**
     * the bitmap
     */
    public Bitmap bitmap = null;


    /**
     * the file md5 of compressed image
     */
    public String md5 = null;


    /**
     * the file size of compressed image
     */
    public long size = 0;


    /**
     * the path of original image
     */
    public String originalPath;


    /**
     * the path of compressed image
     */
    public String path;


    /**
     * full image
     */
    public boolean isFullImage = false;


    /**
     * full image md5
     */
    public String xlargeMd5 = null;


    /**
     * full image size
     */
    public long xlargeSize = 0;


    /**
     * Includes the bitmap through its own toString, not its pixels.
     */
    @Override
    public String toString() {
        return "ImageCompressedResult{" +
                "result=" + result +
                ", image_width=" + image_width +
                ", image_height=" + image_height +
                ", bitmap=" + bitmap +
                ", md5='" + md5 + '\'' +
                ", size=" + size +
                ", originalPath='" + originalPath + '\'' +
                ", path='" + path + '\'' +
                ", isFullImage=" + isFullImage +
                ", xlargeMd5='" + xlargeMd5 + '\'' +
                ", xlargeSize=" + xlargeSize +
                '}';
    }
}
