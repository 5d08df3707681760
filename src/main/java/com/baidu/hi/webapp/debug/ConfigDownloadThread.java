/*
 * Runs on its own thread to fetch a URL's body as text and store it as index.html in the debug
 * activity's files directory, reporting the outcome through a DownloadHandler. run checks
 * connectivity and then issues the request with a callback. A received body is saved by
 * saveIndexHtml, which leads to either a save-failure message or a success notice. HTTP failures
 * and exceptions from the request call become text messages. The handler and context are cleared
 * when run ends.
 */
package com.baidu.hi.webapp.debug;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.download.DownloadHandler;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 获得下载配置文件。
 */
class ConfigDownloadThread extends Thread {

    private final String mUrl;
    DownloadHandler handler;
    Context mContext;
    /**
     * Holds the last response body; saveIndexHtml reads it, so it must be assigned before that
     * call, as receive does.
     */
    String content;

    public ConfigDownloadThread(Context context, String url, DownloadHandler handler) {
        this.handler = handler;
        mUrl = url;
        mContext = context;
    }

    @Override
    public void run() {
        try {
            if (!NetworkUtil.isConnected()) {
                throw new Exception(mContext.getString(R.string.network_not_available));
            }
            LogUtil.i("HiAppDebugDownload", "WebApp::Connecting..." + mUrl);
            try {
                HttpClientManager.getInstance().getSync(mUrl, null, null,
                        new HttpCallback() {

                            @Override
                            public void receive(String data) {
                                content = data;
                                if (!saveIndexHtml()) {
                                    if (handler != null) {
                                        handler.notifyWithMessage(
                                                mContext.getString(R.string.download_config_save_fail));
                                    }
                                } else {
                                    if (handler != null) {
                                        handler.notifySuccess();
                                    }
                                }
                            }

                            @Override
                            public void fail(int statusCode, String errorHeaders) {
                                if (handler != null) {
                                    handler.notifyWithMessage(
                                            mContext.getString(R.string.http_request_fail, statusCode));
                                }
                            }
                        });
            } catch (Exception e) {
                if (handler != null) {
                    handler.notifyWithMessage(e.toString());
                }
            }
        } catch (Exception e) {
            // Reached when the connectivity check throws; that exception's message is not
            // forwarded, and the handler only gets notifyFailure.
            if (handler != null) {
                handler.notifyFailure();
            }
        } finally {
            // Dropping both references here lets the activity and its handler be collected once
            // the thread finishes, whichever path run took.
            handler = null;
            mContext = null;
        }
    }

    /**
     * Overwrites files-dir/index.html with content encoded as UTF-8 and returns false on any
     * exception, including a null content, which makes getBytes throw; the stream is closed in the
     * finally even when write fails.
     */
    Boolean saveIndexHtml() {
        final String sourceFilePath = HiAppDebugActivity.filesDir + File.separator
                + "index.html";
        String tempData = content;

        File oldFile = new File(sourceFilePath);
        try {
            OutputStream fs = new FileOutputStream(oldFile);
            try {
                byte[] byteArray = tempData.getBytes("UTF-8");
                fs.write(byteArray);
            } finally {
                fs.close();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
