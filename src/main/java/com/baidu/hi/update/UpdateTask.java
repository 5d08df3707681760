package com.baidu.hi.update;

import android.os.AsyncTask;

import com.baidu.hi.bean.parser.ParamList;
import com.baidu.hi.entity.DownloadEntity;
import com.baidu.hi.utils.LogUtil;

/**
 * Downloads a new version of the app in the background. The params are (request type, version
 * kind, download url); the url is the third. With notify, progress shows as a notification and
 * the user installs from it; without, the package is installed when it is there.
 */
public class UpdateTask extends AsyncTask<Void, Void, DownloadEntity> {

    private final ParamList params;
    private final AppUpdater updater;
    private final boolean notify;

    public UpdateTask(ParamList params, AppUpdater updater, boolean notify) {
        this.params = params;
        this.updater = updater;
        this.notify = notify;
    }

    String getUrl() {
        Object url = params != null ? params.getParam(2) : null;
        return url instanceof String ? (String) url : null;
    }

    @Override
    protected DownloadEntity doInBackground(Void... voids) {
        String url = getUrl();
        if (url == null || url.length() == 0) {
            LogUtil.e("UpdateTask", "AppUpdate::no download url");
            return null;
        }
        UpdateNotification notification = new UpdateNotification();
        return ApkDownloader.downloadApk(notification, url, notify);
    }

    @Override
    protected void onPostExecute(DownloadEntity result) {
        if (updater != null) {
            updater.onDownloadFinished(result);
        }
    }
}
