package com.baidu.hi.download;

import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the url of one {@link DownloadTask} into its local folder, under the name that
 * {@link ExpressionHelper#getFileName(String)} gives the url (the name DownloadManager deletes by),
 * and reports start, progress, completion or failure to the task. A cancelled worker stops
 * quietly and removes the partial file.
 */
public class DownloadWorker implements Runnable {

    private static final String TAG = "DownloadWorker";
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final int TIMEOUT = 30 * 1000;

    private final DownloadTask task;
    private volatile boolean cancelled = false;

    public DownloadWorker(DownloadTask task) {
        this.task = task;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        task.notifyStart();
        File target = new File(task.getLocalPath(), ExpressionHelper.getFileName(task.getUrl()));
        HttpURLConnection connection = null;
        boolean success = false;
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // the url's host as the app's host mapping gives it, as for the app's other requests
            connection = (HttpURLConnection) new URL(HttpClientManager.getInstance().getUrl(task.getUrl())).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("http code " + code);
            }
            task.setTotalSize(connection.getContentLength() > 0 ? connection.getContentLength() : 0);
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    received += read;
                    task.setDownloadedBytes(received);
                }
            }
            success = !cancelled;
        } catch (IOException e) {
            LogUtil.e(TAG, "download failed: " + task.getUrl() + " " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (success) {
            task.notifyComplete();
        } else {
            if (target.exists() && !target.delete()) {
                LogUtil.e(TAG, "cannot delete partial file " + target);
            }
            if (!cancelled) {
                task.notifyFailed();
            }
        }
    }
}
