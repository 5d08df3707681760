package com.baidu.hi.file.cache;

import android.content.Context;

import com.baidu.hi.file.config.StorageConfig;

public class FileOperator extends AsyncFileOps {

    /**
     * volatile together with the second null check inside the lock makes sure only one instance is
     * created and other threads see it fully built.
     */
    private static volatile FileOperator instance = null;

    public static FileOperator getInstance() {
        if (instance == null) {
            synchronized (FileOperator.class) {
                if (instance == null) {
                    instance = new FileOperator();
                }
            }
        }
        return instance;
    }

    private FileOperator() {
    }

    /**
     * A null context falls back to external storage. myId 0 selects the shared common directory,
     * any other id its own, such as /BaiduHi/42/webapp/root/, followed by the file id.
     */
    public void requestWebAppRoot(Context context, long myId, String fileId, FileOperationCallback callback) {
        if (context == null) {
            String backupPath = StorageConfig.externalStoragePath;
            if (myId == 0) {
                backupPath += "/BaiduHi/common/webapp/root/";
            } else {
                String temp = "/BaiduHi/[1]/webapp/root/";
                backupPath += temp.replace("[1]", String.valueOf(myId));
            }
            backupPath += "/" + fileId + "/";
            readFile(backupPath, callback);
        } else {
            String appPath = context.getFilesDir().getAbsolutePath();
            if (myId == 0) {
                appPath += "/BaiduHi/common/webapp/root/";
            } else {
                String temp = "/BaiduHi/[1]/webapp/root/";
                appPath += temp.replace("[1]", String.valueOf(myId));
            }
            appPath += "/" + fileId + "/";
            readFile(appPath, callback);
        }
    }
}
