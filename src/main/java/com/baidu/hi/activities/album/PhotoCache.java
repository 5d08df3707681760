package com.baidu.hi.activities.album;

import android.util.SparseArray;

import com.baidu.hi.entity.Photo;

/**
 * 图片的缓存
 */
public class PhotoCache {
    /**
     * Holds at most one entry, because putPhotos clears the cache before storing.
     */
    private static final SparseArray<Photo[]> photoCache = new SparseArray<>();

    /**
     * 获取缓存图片
     * @param position 图片的位置
     * @return 图片列表
     */
    public static Photo[] takePhotos(int position) {
        // Taking removes the entry, so a second take for the same position returns null.
        Photo[] result = photoCache.get(position);
        photoCache.remove(position);
        return result;
    }

    /**
     * 存入缓存图片
     * @param position 图片的位置
     * @param photos 图片列表
     */
    public static void putPhotos(int position, Photo[] photos) {
        clear();
        photoCache.put(position, photos);
    }

    /**
     * 清除缓存
     */
    private static void clear() {
        photoCache.clear();
    }
}
