/*
 * Registers download tasks, rejects duplicates and dispatches each task to the HTTP client, either
 * as a file download or as a plain GET, forwarding the client's callbacks to the task. Two tables
 * tie a task to its identity: taskKeys maps a user key (key#url, or the url alone) to an inner key
 * prefixed with the server time, and tasks maps that inner key to the task. The tasks table is
 * static and shared by every DownloadManager, while taskKeys belongs to one instance. A task
 * leaves tasks when its request ends, or at start when no network is available.
 */
package com.baidu.hi.j.download;

import android.text.TextUtils;

import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.http.DownloadCallback;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.BaseHttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.Hashtable;
import java.util.Map;

/**
 * 文件下载, 任务管理分发。
 * 
 */
public class DownloadManager {

    private static final Hashtable<String, DownloadTask<?>> tasks = new Hashtable<>();
    private final Hashtable<String, String> taskKeys = new Hashtable<>();

    /**
     * True only when the user key resolves to an inner key that still has a live entry in tasks.
     */
    private boolean hasTask(final String key, final String url) {
        boolean hasTask = false;
        if (!TextUtils.isEmpty(url)) {
            String innerKey = findKey(key, url);
            if (!TextUtils.isEmpty(innerKey)) {
                DownloadTask<?> task = tasks.get(innerKey);
                if (task != null) {
                    hasTask = true;
                }
            }
        }
        return hasTask;
    }

    private boolean addTask(DownloadTask task) {
        boolean isSuccess = false;
        if (task == null || TextUtils.isEmpty(task.getUrl())) {
            return isSuccess;
        }
        // Example: key k, URL u and server time 1000 store the task under 1000@k#u and map k#u to
        // that inner key; an empty key gives 1000@u, mapped from u.
        String innerKey = buildKey(task.getKey(), task.getUrl());
        if (!TextUtils.isEmpty(innerKey)) {
            tasks.put(innerKey, task);
            String userKey;
            if (TextUtils.isEmpty(task.getKey())) {
                userKey = task.getUrl();
            } else {
                userKey = task.getKey() + "#" + task.getUrl();
            }
            taskKeys.put(userKey, innerKey);
            isSuccess = true;
        }
        return isSuccess;
    }

    private String buildKey(String key, final String url) {
        String innerKey = null;
        if (!TextUtils.isEmpty(url)) {
            long serverTime = ServerTimeLogic.getInstance().getServerTime();
            if (TextUtils.isEmpty(key)) {
                innerKey = serverTime + "@" + url;
            } else {
                innerKey = serverTime + "@" + key + "#" + url;
            }
        }
        return innerKey;
    }

    /**
     * Yields null for an empty URL and an empty string when no mapping exists; callers treat both
     * as not found.
     */
    private String findKey(String key, final String url) {
        String innerKey = null;
        if (!TextUtils.isEmpty(url)) {
            String userKey;
            if (TextUtils.isEmpty(key)) {
                userKey = url;
            } else {
                userKey = key + "#" + url;
            }
            innerKey = taskKeys.get(userKey);
            if (TextUtils.isEmpty(innerKey)) {
                innerKey = "";
            }
        }
        return innerKey;
    }

    DownloadTask removeTask(String key, final String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Only the tasks entry is removed and the taskKeys mapping stays. hasTask then finds no
        // live task, so the same key and URL can be downloaded again.
        return tasks.remove(findKey(key, url));
    }

    /**
     * 执行一个下载任务
     * @param task 任务
     */
    public boolean download(DownloadTask task) {
        if (task != null && !TextUtils.isEmpty(task.getUrl())) {
            // 如果是下载到本地目录的任务，还需要检测下载的目录
            if (task.getType() == 0 && TextUtils.isEmpty(task.getDestination())) {
                return false;
            }

            // Must run before addTask, which replaces the user-key mapping. A duplicate is not
            // registered, starts no second request and returns false.
            boolean hasTask = hasTask(task.getKey(), task.getUrl());
            boolean isSave = !hasTask && addTask(task);
            if (isSave) {
                startDownloadFile(task);
                return true;
            }
        }

        return false;
    }

    private void startDownloadFile(final DownloadTask task) {
        // Without a network the task is unregistered at once and reported, and no request is made.
        // A task already marked finished gets onFinished(false); any other gets onFail with code
        // 440.
        if (!NetworkUtil.isConnected()) {
            LogUtil.e("HTTP:DownloadManager", "startDownloadFile but the network is not available!");
            DownloadTask removeTask = removeTask(task.getKey(), task.getUrl());
            if (removeTask != null) {
                if (removeTask.isFinished()) {
                    removeTask.onFinished(task.getInfo(), removeTask.getUrl(), false);
                } else {
                    removeTask.onFail(removeTask.getInfo(), removeTask.getUrl(), 440);
                }
            }
            return;
        }

        switch (task.getType()) {
            // 下载到本地文件
            case 0:
                HttpClientManager.getInstance().downloadFile(
                        task.getUrl(), task.getDestination(), task.getFileName(), new DownloadCallback() {

                            @Override
                            public void onStart() {
                                task.onStart(task.getInfo(), task.getUrl(), 2);
                            }

                            @Override
                            public void onProgress(long progress, long total) {
                                // Progress is skipped when total is -1. Otherwise percent is
                                // truncated; for example, 512 of 2048 bytes gives 25.
                                if (total != -1) {
                                    int percent = (int) ((progress * 1.0f / total) * 100);
                                    task.onProgress(task.getInfo(), task.getUrl(), progress, total, percent);
                                }
                            }

                            @Override
                            public void receive(String data) {
                                // No data is forwarded in this case; the task always receives
                                // null.
                                task.onReceive(task.getInfo(), task.getUrl(), null);
                            }

                            @Override
                            public void fail(int statusCode, String data) {
                                task.onFail(task.getInfo(), task.getUrl(), statusCode);
                            }

                            @Override
                            public void onFinish() {
                                // Removal waits for onFinish, so the task still counts as in
                                // progress during receive or fail, and a duplicate request is
                                // refused until then.
                                removeTask(task.getKey(), task.getUrl());
                            }
                        });
                break;
            // 直接获取返回内容
            case 1:
                HttpClientManager.getInstance().getAsync(task.getUrl(), (Map<String, String>)null,
                        (HttpHeader[])null, (BaseHttpCallback) new HttpCallback() {
                    @Override
                    public void receive(String data) {
                        // The GET case removes the task before notifying it, so by the time
                        // onReceive or onFail runs the task is unregistered and may be submitted
                        // again from inside that callback.
                        removeTask(task.getKey(), task.getUrl());
                        task.onReceive(task.getInfo(), task.getUrl(), data);
                    }

                    @Override
                    public void fail(int statusCode, String data) {
                        removeTask(task.getKey(), task.getUrl());
                        task.onFail(task.getInfo(), task.getUrl(), statusCode);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 取消url对应的下载请求
     * @param url 下载路径
     */
    public void cancelDownload(final String url) {
        // Cancellation runs on the thread pool and goes to the HTTP client by URL alone; this
        // method itself leaves both task tables untouched.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(url)) {
                    HttpClientManager.getInstance().cancelRequest(url);
                }
            }
            });
    }
}
