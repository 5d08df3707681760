/*
 * Runs one download task: it prepares the target directory, removes any existing file at the
 * target name, builds request headers, marks the task DOWNLOADING and hands the transfer to
 * HttpClientManager. The headers are a User-Agent, the WebView cookie for the url when it is
 * non-empty, then the request's own header map. The download callback moves the task to DONE on
 * success, or sends failures to error, which sets CANCELLED or FAILED, notifies the listener and
 * deletes the partial file. Each state change is written to the request before the listener, when
 * one is set, is told.
 */
package com.baidu.hi.webapp.core.webview.cachemannager.downloadmannager;

import android.text.TextUtils;

import com.baidu.hi.http.FileDownloadCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.webkit.sdk.CookieManager;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 类名称：DownloadRunnable    <br/>
 * 方法功能：下载控制器   <br/>
 */
class DownloadRunnable implements Runnable {

    final DownloadTask task;
    final DownloadListener listener;

    DownloadRunnable(DownloadTask task, DownloadListener listener) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void run() {
        final String url = task.getRequest().getUrl();

        // 创建目录
        final File dir = new File(task.getRequest().getDir());
        // A directory that is missing and cannot be created ends the task before it reaches
        // DOWNLOADING; error reports FAILED because -100 is not -2.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                error(-100, "Failed to create download dir");
                return;
            }
        }

        // 删除已存在文件
        final File file = new File(dir, task.getRequest().getFilename());
        // An existing file is removed first so the new download starts with no file at that name;
        // if removal fails, the task fails with the same -100 code.
        if (file.exists()) {
            if (!file.delete()) {
                error(-100, "Failed to delete file that already exists");
                return;
            }
        }


        final List<HttpHeader> headerList = new ArrayList<>();

        // 创建 User-Agent 标识
        headerList.add(new HttpHeader("User-Agent", CommonUtils.getUserAgent()));

        // 头信息 Cookie
        final String cookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            headerList.add(new HttpHeader("Cookie", cookie));
        }

        // 头信息 用户自定义头信息
        Map<String, String> headers = task.getRequest().getHeaders();
        // Custom headers are appended after User-Agent and Cookie, so a map key with either of
        // those names is added as an extra entry in the list.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                headerList.add(new HttpHeader(entry.getKey(), entry.getValue()));
            }
        }

        task.getRequest().setState(DownloadTaskState.DOWNLOADING);


        if (listener != null) {
            listener.onStateChanged(task, DownloadTaskState.DOWNLOADING);
        }

        // Completion is reported only through this callback, so callers learn the outcome from the
        // listener, not from run.
        HttpClientManager.getInstance().download(url, task.getRequest().getDir(), task.getRequest().getFilename(), headerList.toArray(new HttpHeader[0]), new FileDownloadCallback() {
            @Override
            public void onProgress(long current, long total) {

            }

            @Override
            public void onFailure(int errCode, HttpHeader[] retHeaders, String message) {
                error(errCode, message);
            }

            @Override
            public void onSuccess(int code, HttpHeader[] retHeaders, String filePath) {

                LogUtil.d("FileDownloadRunnable", "[下载成功] 文件下载完毕 " + filePath);

                task.getRequest().setState(DownloadTaskState.DONE);

                if (listener != null) {
                    listener.onStateChanged(task, DownloadTaskState.DONE);
                }

            }

            @Override
            public void onProxy(Proxy proxy) {

            }

            @Override
            public void onMessage(String url) {
            }
        });

    }

    /**
     * Error code -2 is treated as cancellation; every other code, including the -100 used above,
     * marks the task failed. The listener is told before the file is deleted, so it may still see
     * the partial file.
     */
    void error(int errCode, String errMsg) {
        final DownloadTaskState state;

        if (errCode == -2) {
            /**
             * 任务取消
             **/
            state = DownloadTaskState.CANCELLED;
        } else {
            state = DownloadTaskState.FAILED;
        }

        task.getRequest().setState(state);
        if (listener != null) {
            listener.onStateChanged(task, state);
        }

        // 回滚文件状态
        final File dir = new File(task.getRequest().getDir());
        final File file = new File(dir, task.getRequest().getFilename());
        if (file.exists()) {
            if (file.delete()) {
                LogUtil.d("FileDownloadRunnable", "[下载出错] 回滚文件状态; errCode: " + errCode + "; errMsg: " + errMsg);
            }
        }
    }

}
