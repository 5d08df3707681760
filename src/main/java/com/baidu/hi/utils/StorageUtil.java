/*
 * Reports whether external storage is mounted and how much of it is free, in bytes or whole
 * megabytes, returning 0 when it is unmounted or unreadable.
 */
package com.baidu.hi.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * 外部存储（SD 卡）的状态和可用空间。
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 外部存储可用字节数；未挂载或读取失败时为 0
     */
    public static long getAvailableSdcardBytes() {
        if (!isSdcardMounted()) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are long, so the product does not overflow on large volumes.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (IllegalArgumentException e) {
            LogUtil.e("StorageUtil", "getAvailableSdcardBytes", e);
            return 0;
        }
    }

    /**
     * 外部存储可用空间（MB，向下取整）
     */
    public static long getAvailableSdcardMb() {
        // For example, 1,572,864 bytes gives 1.
        return getAvailableSdcardBytes() / (1024 * 1024);
    }
}
