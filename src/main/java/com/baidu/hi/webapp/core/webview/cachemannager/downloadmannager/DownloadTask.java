/*
 * Describes a download: a Request holding url, target directory, file name, headers, task id, app
 * agent id and state, plus an optional listener. Tasks are made through Builder, which requires a
 * non-empty url, falls back to the class-wide defaultDir when no directory is set, and derives a
 * task id from url and directory through TaskIdUtils. start passes the task to the
 * FileDownloadMannager singleton. After build, the Builder resets itself so it can make a further,
 * independent task.
 */
package com.baidu.hi.webapp.core.webview.cachemannager.downloadmannager;

import android.text.TextUtils;

import java.util.Map;

/**
 * 类名称：DownloadTask    <br/>
 * 方法功能：下载任务实体类  <br/>
 */
public class DownloadTask {


    private Request request;
    private DownloadListener listener;

    /**
     * Shared by all builders; if it was never set, a build without withDir leaves the request's
     * dir null.
     */
    static String defaultDir;

    static void setDefaultDir(String defaultDir) {
        DownloadTask.defaultDir = defaultDir;
    }

    public Request getRequest() {
        return request;
    }

    void setRequest(Request request) {
        this.request = request;
    }

    DownloadListener getListener() {
        return listener;
    }

    void setListener(DownloadListener listener) {
        this.listener = listener;
    }


    public void start() {
        FileDownloadMannager.getInstance().start(this);
    }


    /**
     * Holds the parameters and current state of one download; its setters are package-private, so
     * outside this package a request is filled only through Builder.
     */
    public static class Request {

        /**
         * 服务号id
         */
        private long appAgentId;

        /**
         * 任务 id
         */
        int taskId = -1;

        /**
         * 下载的url地址
         */
        String url;

        /**
         * header 头信息
         */
        private Map<String, String> headers;

        /**
         * 保存下载文件的目标文件夹路径
         */
        String dir;

        /**
         * 保存的文件名
         */
        private String filename;

        /**
         * 任务的当前状态
         */
        private DownloadTaskState state;

        Request() {
            // Every new request starts READY; DownloadRunnable later moves it to DOWNLOADING and
            // then to DONE, FAILED or CANCELLED.
            state = DownloadTaskState.READY;
        }

        void setAppAgentId(long appAgentId) {
            this.appAgentId = appAgentId;
        }

        public long getAppAgentId() {
            return appAgentId;
        }

        public int getTaskId() {
            return taskId;
        }

        void setTaskId(int taskId) {
            this.taskId = taskId;
        }

        public String getUrl() {
            return url;
        }

        void setUrl(String url) {
            this.url = url;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        void setState(DownloadTaskState state) {
            this.state = state;
        }

        public String getDir() {
            return dir;
        }

        void setDir(String dir) {
            this.dir = dir;
        }

        public String getFilename() {
            return filename;
        }

        void setFilename(String filename) {
            this.filename = filename;
        }

        /**
         * Copies url, dir, filename and state only; appAgentId, taskId and headers keep this
         * request's own values.
         */
        void copyFrom(Request request) {
            this.url = request.url;
            this.dir = request.dir;
            this.filename = request.filename;
            this.state = request.state;
        }
    }

    public static class Builder {
        private Request request;
        private DownloadListener listener;

        public Builder() {
            this.request = new Request();
        }

        public Builder withAppAgentId(long appAgentId) {
            request.setAppAgentId(appAgentId);
            return this;
        }

        public Builder withFilename(String filename) {
            request.setFilename(filename);
            return this;
        }

        public Builder withUrl(String url) {
            request.setUrl(url);
            return this;
        }

        public Builder withDir(String dir) {
            request.setDir(dir);
            return this;
        }

        public Builder withListener(DownloadListener l) {
            listener = l;
            return this;
        }

        public DownloadTask build() {

            // Checked before the default directory or id is applied, so an empty or null url
            // throws IllegalArgumentException and leaves the builder's values in place.
            if (!isValid()) {
                throw new IllegalArgumentException("must set download url...");
            }
            final DownloadTask task = new DownloadTask();

            // 请求参数初始化
            if (request.dir == null) {
                request.dir = defaultDir;
            }

            // taskId -> 看下是否ID已经存在
            int id = request.getTaskId();
            // -1 marks an id not yet assigned; Builder has no id setter and always starts from a
            // fresh Request, so in this builder the branch is always taken.
            if (id == -1) {
                // The id is computed from the final directory, so the default dir applied just
                // above affects it.
                id = TaskIdUtils.generateId(request.url, request.dir);
                request.setTaskId(id);
            }


            task.setListener(listener);
            task.setRequest(request);

            // The built task keeps the old request object; clear swaps in a new Request so later
            // builder calls cannot change the built task.
            clear();
            return task;
        }

        private boolean isValid() {
            return request != null && !TextUtils.isEmpty(request.getUrl());
        }

        private void clear() {
            request = new Request();
            listener = null;
        }
    }

}
