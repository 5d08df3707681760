/*
 * Downloads one URL into a local file over HTTP or HTTPS and can resume from the byte count stored
 * in a DownloadInfo record. A constructor loads or creates the record and checks the partial file
 * against it. execute then runs doInBackground on a pool thread. That method opens a ranged GET,
 * writes chunks at the saved offset, saves the record as progress advances and stops when pause()
 * or cancel() sets a flag. The final DownloadState reaches onPostExecute on the main thread, which
 * tells the listener. For every state except PAUSE, it also removes the task from the manager.
 */
package com.baidu.searchbox.aps.download;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.megapp.util.MegUtils;
import com.baidu.searchbox.aps.download.DownloadDbHelper.DownloadInfo;
import com.baidu.searchbox.aps.download.DownloadManager.DownloadState;
import com.baidu.searchbox.aps.net.base.SeekableFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Task for downloading
 * 
 */
public class DownloadTask extends BackgroundTask<Void, Integer, DownloadState> {
    /**
     * One-argument constants set only value and leave key null. HOST's value "Host" is used as a
     * header name, and GET's value is the request method.
     */
    public enum RequestHeader {
        GET("GET"), ACCEPT("Accept", "*/*"), ACCEPT_LANGUAGE("Accept-Language",
                "zh-CN"), ACCEPT_RANGE("Accept-Ranges", "bytes"), CHARSET(
                "Charset", "UTF-8"), CONNECT_TIMEOUT("5000"), KEEP_CONNECT(
                "Connection", "Keep-Alive"), LOCATION("location"), REFERER(
                "referer"), HOST("Host"), RANGE("Range", "bytes=");
        String key;
        String value;

        private RequestHeader(String value) {
            this.value = value;
        }

        private RequestHeader(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private DownloadManager manager;
    private DownloadDbHelper store;
    private DownloadInfo info;
    private DownloadListener listener;

    /**
     * Restores a stored record in the paused state so that resume() can start it. A file that is
     * not a regular file, or is longer than totalBytes, is deleted and the download restarts at 0.
     * Otherwise currentBytes is capped at the file length: with 500 recorded and a 300-byte file,
     * the download resumes from 300.
     */
    public DownloadTask(DownloadManager manager, DownloadDbHelper store,
            DownloadInfo info) {
        this.manager = manager;
        this.store = store;
        this.info = info;
        info.state = DownloadState.PAUSE;
        info.isPause = true;
        info.pauseTime = info.updateTime;
        if (info.file.exists()
                && (!info.file.isFile() || info.file.length() > info.totalBytes)) {
            info.file.delete();
            info.currentBytes = 0;
        } else {
            info.currentBytes = info.currentBytes < info.file.length() ? info.currentBytes
                    : (int) info.file.length();
        }
        // A listener whose methods do nothing, so callbacks are harmless until resume() or
        // setListener supplies a real one.
        this.listener = new DownloadListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onPause(String url, int progress, int fileSize,
                    int speed) {
            }

            @Override
            public void onSuccess(String url, File file, int progress,
                    int fileSize, int speed) {
            }

            @Override
            public void onProgress(String url, int progress, int fileSize,
                    int speed) {
            }

            @Override
            public void onError(String url, String errorMsg) {
            }

            @Override
            public void onCancel(String url) {
            }
        };
    }

    /*
     * Reuses the stored record for the url, or creates and stores a new one.
     */
    public DownloadTask(DownloadManager manager, DownloadDbHelper store,
            String url, String host, File file, DownloadListener listener) {
        this.manager = manager;
        this.store = store;
        // An existing record keeps its stored host and file, and the host and file arguments are
        // then ignored.
        info = store.queryByUrl(url);
        if (info != null) {
            if (info.file.exists()
                    && (!info.file.isFile() || info.file.length() > info.totalBytes)) {
                info.file.delete();
                info.currentBytes = 0;
            } else {
                info.currentBytes = info.currentBytes < info.file.length() ? info.currentBytes
                        : (int) info.file.length();
            }
        } else {
            info = new DownloadInfo();
            info.url = url;
            info.host = host;
            info.file = file;
            // A new record has no bytes counted yet, so any file already at the path is removed to
            // keep file length and currentBytes in step.
            if (file.exists()) {
                file.delete();
            }
            info.currentBytes = 0;
            store.execute(info);
        }
        this.listener = listener;
        // The check runs after the record lookup or insert, so a new record is already stored when
        // the exception is thrown.
        if (TextUtils.isEmpty(url) || this.listener == null) {
            throw new IllegalArgumentException("download argument error");
        }
    }

    private String describeUrlError(String errorMsg) {
        return "DOWNLOAD_FAILED | URL INVALID | ERROR_MSG: " + errorMsg;
    }

    /**
     * Builds a single-line failure report for logging and for info.failMsg. Free external storage
     * is computed as available blocks times block size, shown in KB. Failures while reading
     * storage or the response are swallowed, so the report is still returned.
     */
    private String describeHttpFailure(HttpURLConnection conn, String errorMsg) {
        StringBuilder errorBuilder = new StringBuilder("DOWNLOAD_FAILED");
        errorBuilder.append(" | CONNECT BY HTTP");
        errorBuilder.append(" | ERROR_MSG: ").append(errorMsg);
        try {
            StatFs sf = new StatFs(Environment.getExternalStorageDirectory()
                    .getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            long availableSpace = availCount * blockSize;
            errorBuilder.append(" | AVAILABLE_SPACE: ")
                    .append(availableSpace / 1024).append("KB");
        } catch (Exception e) {
            if (MegUtils.isDebug()) {
                e.printStackTrace();
            }
        }

        if (conn == null) {
            return errorBuilder.append(" | CONNECTION IS NULL").toString();
        }
        errorBuilder.append(" | URL: ").append(conn.getURL().toString());
        // After redirects getURL returns the final address, so a mismatch with the requested URL
        // is flagged in the report.
        if (!conn.getURL().toString().equals(info.url)) {
            errorBuilder.append(" | Hijack URL!");
        }
        try {
            errorBuilder.append(" | RESPONSE_CODE: ").append(
                    conn.getResponseCode());
            errorBuilder.append(" | RESPONSE_MSG: ").append(
                    conn.getResponseMessage());
        } catch (Exception e) {
            if (MegUtils.isDebug()) {
                e.printStackTrace();
            }
        }

        return errorBuilder.toString();
    }

    /**
     * Same report as describeHttpFailure, labelled as HTTPS.
     */
    private String describeHttpsFailure(HttpsURLConnection conn,
            String errorMsg) {
        StringBuilder errorBuilder = new StringBuilder("DOWNLOAD_FAILED");
        errorBuilder.append(" | CONNECT BY HTTPS");
        errorBuilder.append(" | ERROR_MSG: ").append(errorMsg);
        try {
            StatFs sf = new StatFs(Environment.getExternalStorageDirectory()
                    .getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            long availableSpace = availCount * blockSize;
            errorBuilder.append(" | AVAILABLE_SPACE: ")
                    .append(availableSpace / 1024).append("KB");
        } catch (Exception e) {
            if (MegUtils.isDebug()) {
                e.printStackTrace();
            }
        }

        if (conn == null) {
            return errorBuilder.append(" | CONNECTION IS NULL").toString();
        }
        errorBuilder.append(" | URL: ").append(conn.getURL().toString());
        if (!conn.getURL().toString().equals(info.url)) {
            errorBuilder.append(" | Hijack URL!");
        }
        try {
            errorBuilder.append(" | RESPONSE_CODE: ").append(
                    conn.getResponseCode());
            errorBuilder.append(" | RESPONSE_MSG: ").append(
                    conn.getResponseMessage());
        } catch (Exception e) {
            if (MegUtils.isDebug()) {
                e.printStackTrace();
            }
        }

        return errorBuilder.toString();
    }

    private HttpURLConnection openConnectionWithHost(String url, String host)
            throws IOException {
        HttpURLConnection conn = openHttpConnection(url);
        // Overrides the Host header with the stored host while the connection still targets the
        // URL's own address.
        conn.setRequestProperty(RequestHeader.HOST.value, host);
        return conn;
    }

    private HttpURLConnection openHttpConnection(String strURL)
            throws IOException {
        URL url = new URL(strURL);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setRequestMethod(RequestHeader.GET.value);
        httpConn.setRequestProperty(RequestHeader.ACCEPT.key,
                RequestHeader.ACCEPT.value);
        httpConn.setRequestProperty(RequestHeader.ACCEPT_RANGE.key,
                RequestHeader.ACCEPT_RANGE.value);
        httpConn.setRequestProperty(RequestHeader.ACCEPT_LANGUAGE.key,
                RequestHeader.ACCEPT_LANGUAGE.value);
        httpConn.setRequestProperty(RequestHeader.CHARSET.key,
                RequestHeader.CHARSET.value);
        // Asks only for the missing tail. For example, currentBytes 4096 gives "bytes=4096-" and 0
        // gives "bytes=0-", which is the whole file.
        httpConn.setRequestProperty(RequestHeader.RANGE.key,
                RequestHeader.RANGE.value + info.currentBytes + "-");
        return httpConn;
    }

    private HttpsURLConnection openHttpsConnectionWithHost(String url,
            String host) throws IOException {
        HttpsURLConnection conn = openHttpsConnection(url);
        conn.setRequestProperty(RequestHeader.HOST.value, host);
        // Captured so the verifier can also accept a peer matching the URL's host.
        final String urlHost = conn.getURL().getHost();
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv = HttpsURLConnection
                        .getDefaultHostnameVerifier();
                // The certificate is checked against the stored host, not the URL host. The peer
                // must then match either the stored host or the URL host.
                boolean valid = hv.verify(info.host, session);
                if (valid) {
                    if (MegUtils.isDebug()) {
                        Log.i("PeerHost", "session host is "
                                + session.getPeerHost());
                    }
                    if (!info.host.equals(session.getPeerHost())
                            && !urlHost.equals(session.getPeerHost())) {
                        valid = false;
                    }
                }
                return valid;
            }
        });
        return conn;
    }

    private HttpsURLConnection openHttpsConnection(String strURL)
            throws IOException {
        URL url = new URL(strURL);
        HttpsURLConnection httpConn = (HttpsURLConnection) url
                .openConnection();
        httpConn.setRequestMethod(RequestHeader.GET.value);
        httpConn.setRequestProperty(RequestHeader.ACCEPT.key,
                RequestHeader.ACCEPT.value);
        httpConn.setRequestProperty(RequestHeader.ACCEPT_RANGE.key,
                RequestHeader.ACCEPT_RANGE.value);
        httpConn.setRequestProperty(RequestHeader.ACCEPT_LANGUAGE.key,
                RequestHeader.ACCEPT_LANGUAGE.value);
        httpConn.setRequestProperty(RequestHeader.CHARSET.key,
                RequestHeader.CHARSET.value);
        httpConn.setRequestProperty(RequestHeader.RANGE.key,
                RequestHeader.RANGE.value + info.currentBytes + "-");
        return httpConn;
    }

    private HttpURLConnection openConnection() throws IOException {
        HttpURLConnection conn;
        if (TextUtils.isEmpty(info.host)) {
            conn = openHttpConnection(info.url);
        } else {
            conn = openConnectionWithHost(info.url, info.host);
        }
        return conn;
    }

    private HttpsURLConnection openSecureConnection() throws IOException {
        HttpsURLConnection conn;
        if (TextUtils.isEmpty(info.host)) {
            conn = openHttpsConnection(info.url);
        } else {
            conn = openHttpsConnectionWithHost(info.url, info.host);
        }
        return conn;
    }

    /**
     * Saves and publishes only when progress has risen by more than 0.2 percentage points since
     * the last save. With totalBytes 1,000,000, that happens about every 2,000 bytes. Speed is
     * bytes per second since startTime: 3,000,000 bytes after 6,000 ms gives 500,000.
     */
    private void updateProgress() {
        float progress = info.currentBytes * 100f / info.totalBytes;
        if (progress - info.progress > 0.2f) {
            info.updateTime = System.currentTimeMillis();
            info.progress = progress;
            info.totalTime = info.updateTime - info.startTime;
            info.speed = (int) (info.currentBytes / (info.totalTime / 1000f));
            store.update(info);
            publishProgress(info.speed);
        }
    }

    /**
     * A full response to a ranged request carries the whole file, so writing restarts at zero.
     */
    private void restartIfWholeFileSent(HttpURLConnection conn, SeekableFile sf)
            throws IOException {
        // A 200 instead of 206 means the server ignored the Range header and is sending the whole
        // file. Writing must then restart from offset 0.
        if (info.currentBytes > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            info.currentBytes = 0;
            info.progress = 0;
            sf.seek(0);
        }
    }

    @Override
    public DownloadState doInBackground(Void... params) {
        info.state = DownloadState.DOWNLOADING;
        byte[] buffer = new byte[8192];
        int totalBytes = 0;
        InputStream is = null;
        SeekableFile sf = null;
        HttpURLConnection httpConn = null;
        HttpsURLConnection httpsConn = null;
        try {
            // The file is opened before any network access, and the write position is set to the
            // resume offset.
            sf = new SeekableFile(info.file, "rwd");
            sf.seek(info.currentBytes);

            String url = info.url;
            if (MegUtils.isDebug()) {
                Log.d("URL_PROTOCOL", new URL(info.url).getProtocol());
            }
            // "https" is tested first because every https URL also starts with "http".
            if (url.startsWith("https")) {
                httpsConn = openSecureConnection();
                totalBytes = httpsConn.getContentLength();
                restartIfWholeFileSent(httpsConn, sf);
                // For a partial response the content length covers only the remaining bytes, so
                // totalBytes is recorded only when starting from zero.
                if (info.currentBytes == 0) {
                    info.totalBytes = totalBytes;
                }
                is = httpsConn.getInputStream();
            } else if (url.startsWith("http")) {
                httpConn = openConnection();
                totalBytes = httpConn.getContentLength();
                restartIfWholeFileSent(httpConn, sf);
                if (info.currentBytes == 0) {
                    info.totalBytes = totalBytes;
                }
                is = httpConn.getInputStream();
            } else {
                if (MegUtils.isDebug()) {
                    Log.e("DOWNLOAD_FAILED", "URL is Invalid: " + info.url);
                }
                throw new IllegalArgumentException("URL is Invalid: "
                        + info.url);
            }

            int bytes = 0;
            // The flags are checked after every chunk of up to 8192 bytes. A pause or cancel takes
            // effect only after the next read returns, and bytes already written stay counted.
            while ((bytes = is.read(buffer)) != -1) {
                info.currentBytes += bytes;
                sf.write(buffer, 0, bytes);

                updateProgress();
                if (info.isCancel) {
                    return DownloadState.CANCEL;
                }
                if (info.isPause) {
                    return DownloadState.PAUSE;
                }

            }
            return DownloadState.SUCCESS;
        } catch (Exception e) {
            // httpsConn or httpConn may still be null if opening the connection failed. The
            // describe methods then report a null connection.
            if (info.url.startsWith("https")) {
                info.failMsg = describeHttpsFailure(httpsConn, e.toString());
            } else if (info.url.startsWith("http")) {
                info.failMsg = describeHttpFailure(httpConn, e.toString());
            } else {
                info.failMsg = describeUrlError(e.toString());
            }
            if (MegUtils.isDebug()) {
                Log.e("DOWNLOAD_FAILED", info.failMsg);
                e.printStackTrace();
            }
            // sf is non-null only if the file was opened, so a failure before that point leaves
            // any existing partial file alone.
            if (sf != null) {
                File file = new File(info.file.getPath());
                if (file.exists() && !file.delete()) {
                    Log.i("DELETE FAIL", "Cannot delete broken file.");
                }
            }
            return DownloadState.FAILED;
        } finally {
            try {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
                if (httpsConn != null) {
                    httpsConn.disconnect();
                }
                if (sf != null) {
                    sf.close();
                }
                if (is != null) {
                    is.close();
                }
                // Runs on every exit path, so the stored record holds the final byte count, fail
                // message and state.
                store.update(info);
            } catch (IOException e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        info.isCancel = false;
        // Keeps the earlier startTime when resuming, so speed is measured over the whole download
        // rather than the latest run.
        info.startTime = info.startTime > 0 ? info.startTime : System
                .currentTimeMillis();
        listener.onStart(info.url);
    }

    /** The listener told of this task's progress from now on. */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing unless paused, which stops a running task from being queued twice. Shifting
     * startTime by the paused time leaves that time out of speed. For example, start 1000, paused
     * at 5000 and resumed at 8000 gives a start of 4000.
     */
    public void resume(DownloadListener listener) {
        if (info.isPause) {
            this.listener = listener;
            info.isPause = false;
            info.startTime += System.currentTimeMillis() - info.pauseTime;
            execute();
        }
    }

    /**
     * Runs on the main thread after doInBackground returns. PAUSE keeps the task in the manager so
     * it can be resumed, while the other states remove it.
     */
    @Override
    public void onPostExecute(DownloadState state) {
        super.onPostExecute(state);
        info.state = state;
        switch (state) {
        case SUCCESS:
            listener.onSuccess(info.url, info.file, info.currentBytes,
                    info.totalBytes, info.speed);
            manager.removeTask(this);
            break;
        case FAILED:
            listener.onError(info.url, info.failMsg);
            manager.removeTask(this);
            break;
        case CANCEL:
            listener.onCancel(info.url);
            // Cancelling does not delete the file immediately. It is only scheduled for deletion
            // when the VM exits.
            info.file.deleteOnExit();
            manager.removeTask(this);
            break;
        case PAUSE:
            listener.onPause(info.url, info.currentBytes, info.totalBytes,
                    info.speed);
            break;
        default:
            break;
        }
    }

    @Override
    public void onProgressUpdate(Integer value) {
        super.onProgressUpdate(value);
        listener.onProgress(info.url, info.currentBytes, info.totalBytes,
                info.speed);
    }

    /**
     * Only sets flags. The running loop notices them after its next chunk, and pauseTime later
     * lets resume() discount the paused time.
     */
    public void pause() {
        info.state = DownloadState.PAUSE;
        info.isPause = true;
        info.pauseTime = System.currentTimeMillis();
    }

    public void cancel() {
        info.isCancel = true;
    }

    /**
     * Removes the file and the stored record, but does not stop a running download.
     */
    public void delete() {
        if (info.file != null && info.file.exists()) {
            info.file.delete();
        }
        store.deleteByUrl(info.url);
    }

    public DownloadState getState() {
        return info.state;
    }

    public String getUrl() {
        return info.url;
    }

    public String getFilePath() {
        return info.file.getAbsolutePath();
    }

    public File getFile() {
        return info.file;
    }

}
