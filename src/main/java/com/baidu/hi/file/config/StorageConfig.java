/*
 * Reads the external storage state once, in the static initializer when the class loads, so later
 * mounts or unmounts are not reflected in the stored path.
 */
package com.baidu.hi.file.config;

/*
* 外部存储根目录配置。
*
*/


public class StorageConfig {

    /***
     * 存储卡根目录，未挂载时为空字符串
     */
    public static String externalStoragePath;

    static {
        // 获取扩展目录
        if (android.os.Environment.getExternalStorageState().equals("mounted")) {
            // have a sdcard
            externalStoragePath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            externalStoragePath = "";
        }
    }

}
