/*
 * A singleton that downloads a verify-code image into one fixed file, deleting any previous file
 * first. It announces the outcome through UIEvent: code 18 with the code path on success, and 23
 * on failure.
 */
package com.baidu.hi.utils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.http.FileDownloadCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;

import java.io.File;
import java.net.Proxy;

public class VerifyCodeDownloader {

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile VerifyCodeDownloader instance = null;

    private VerifyCodeDownloader() {
        super();
    }

    public static VerifyCodeDownloader getInstance() {
        if (instance == null) {
            synchronized (VerifyCodeDownloader.class) {
                if (instance == null) {
                    instance = new VerifyCodeDownloader();
                }
            }
        }

        return instance;
    }

    /**
     * @param codePath verify code path, or full url when isFullPath is true
     * @param isFullPath whether codePath is already a full url
     * @return whether the download had succeeded when this method returns
     */
    public boolean downloadVerifyCode(final String codePath, boolean isFullPath) {
        // A one-element array, so that the anonymous callback can write the result this method
        // returns.
        final boolean[] isDownloadSuc = {false};

        // 下载地址
        final String url = isFullPath ? codePath : Constant.BASE_URL + codePath;

        String savePath = "/data/data/com.baidu.hi.duenergy/v_code.jpg";

        // Split at the last slash: dir keeps the trailing slash, and filename is v_code.jpg.
        int p = savePath.lastIndexOf('/');
        String dir = savePath.substring(0, p + 1);
        String filename = savePath.substring(p + 1);

        File codeFile = new File(savePath);

        // 删除旧的验证码图片
        if (!codeFile.exists() || codeFile.delete()) {
            // 开始下载
            HttpClientManager httpClientManager = HttpClientManager.getInstance();
            httpClientManager.download(url, dir, filename, null, new FileDownloadCallback() {

                @Override
                public void onFailure(int statusCode, HttpHeader[] headers, String responseBody) {
                    UIEvent.getInstance().send(23);
                }

                @Override
                public void onSuccess(int statusCode, HttpHeader[] headers, String responseBody) {
                    isDownloadSuc[0] = true;
                    UIEvent.getInstance().sendWithString(18, codePath);
                }

                @Override
                public void onProgress(long dataSize, long curSize) {

                }

                @Override
                public void onProxy(Proxy proxy) {

                }

                @Override
                public void onMessage(String key) {

                }
            });

            // Read right after download returns, so it is true only if onSuccess ran before that
            // point; a later callback does not change this result.
            return isDownloadSuc[0];
        } else {

            // The old file exists and could not be deleted, so nothing is downloaded.
            return false;
        }
    }
}
