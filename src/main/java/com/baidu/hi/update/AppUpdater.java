package com.baidu.hi.update;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.appcenter.AppUpdateHttpEngine;
import com.baidu.hi.bean.event.UpgradeEvent;
import com.baidu.hi.bean.parser.ParamList;
import com.baidu.hi.common.NewFeatureFlags;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.DownloadEntity;
import com.baidu.hi.listener.ListProvider;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own update: asking the update server whether there is a newer version (kept in the
 * version records), asking the user, and downloading it.
 */
public class AppUpdater {

    private static final String TAG = "AppUpdater";

    static final String UPDATE_SERVER_PROPERTY = "hi.update.server";

    /**
     * The update question while it is shown.
     */
    public static Dialog dialog;

    private static volatile AppUpdater instance;

    private AppUpdater() {
    }

    public static AppUpdater getInstance() {
        if (instance == null) {
            synchronized (AppUpdater.class) {
                if (instance == null) {
                    instance = new AppUpdater();
                }
            }
        }
        return instance;
    }

    /**
     * True when the announced version is newer than this one and has a download url.
     */
    public boolean hasNewVersion() {
        String current = ApplicationInfoUtil.getVersionName(HiApplication.context);
        String announced = PreferenceUtil.getVersionRecordString("update_version_code");
        String url = PreferenceUtil.getVersionRecordString("update_url");
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(announced) && NewFeatureFlags.isVersionLess(current, announced);
    }

    /**
     * Asks the update server (through AppUpdateHttpEngine, off the main thread) and stores what it
     * announces, then looks whether a newer version is announced. The screens hear the answer as
     * an UpgradeEvent. manual: the user asked, so "up to date" is said too; silent: no question is
     * shown.
     */
    public void checkUpdate(final boolean manual, final boolean silent) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                requestUpdateInfo();
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        answerUpdate(manual, silent);
                    }
                });
            }
        });
    }

    /**
     * The update check's address: the update server is a setting (system property
     * hi.update.server), this machine unless set.
     */
    static String getCheckUrl() {
        return System.getProperty(UPDATE_SERVER_PROPERTY, "http://127.0.0.1") + "/update/check";
    }

    /**
     * The server answers {"error_code", "error_msg", "content": {"version", "url", "sign"}}; the
     * announced version, its download address and its sign are kept under the keys the screens
     * and ApkDownloader read. No answer leaves what was stored.
     */
    void requestUpdateInfo() {
        ParamList params = new ParamList();
        params.addParam(1000);
        params.addParam(0);
        params.addParam(getCheckUrl());
        Map<String, Object> data = new HashMap<>();
        data.put("os", "android");
        data.put("version", ApplicationInfoUtil.getVersionName(HiApplication.context));
        params.addParam(data);
        DownloadEntity entity = new AppUpdateHttpEngine(params, new ListProvider() {
            @Override
            public List<?> getItems(String text) {
                try {
                    return Collections.singletonList(new JSONObject(text));
                } catch (JSONException e) {
                    LogUtil.e(TAG, "AppUpdate::bad update content", e);
                    return null;
                }
            }
        }).execute();
        if (entity != null && entity.getRespStatus() == 200 && entity.getListData() != null
                && !entity.getListData().isEmpty()) {
            JSONObject info = (JSONObject) entity.getListData().get(0);
            PreferenceUtil.putVersionRecordString("update_version_code", info.optString("version"));
            PreferenceUtil.putVersionRecordString("update_url", info.optString("url"));
            PreferenceUtil.putVersionRecordString("update_sign", info.optString("sign"));
        }
    }

    private void answerUpdate(boolean manual, boolean silent) {
        UpgradeEvent event = new UpgradeEvent();
        boolean newer = hasNewVersion();
        event.status = newer ? UpgradeEvent.StatusEnum.Update : UpgradeEvent.StatusEnum.Default;
        HiApplication.getInstance().postBusEvent(event);
        LogUtil.d(TAG, "AppUpdate::checkUpdate newer=" + newer);
        if (newer) {
            if (!silent) {
                askUpdate(PreferenceUtil.getVersionRecordString("update_url"));
            }
        } else if (manual && HiApplication.context != null) {
            Toast.makeText(HiApplication.context, R.string.pull_latest, Toast.LENGTH_SHORT).show();
        }
    }

    private void askUpdate(final String url) {
        Activity top = BaseActivity.getTopActivity();
        if (top == null || (dialog != null && dialog.isShowing())) {
            return;
        }
        String message = PreferenceUtil.getVersionRecordString("update_version_code");
        dialog = DialogLogic.getInstance().showAppUpdateDialog(top, message, false, false, new DialogLogic.DialogCallback() {
            @Override
            public boolean leftLogic() {
                dialog = null;
                return true;
            }

            @Override
            public boolean rightLogic() {
                dialog = null;
                startDownload(url, true);
                return true;
            }
        });
    }

    /**
     * Downloads the version at url; see UpdateTask for notify.
     */
    public void startDownload(String url, boolean notify) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ParamList params = new ParamList();
        params.addParam(1000);
        params.addParam(1);
        params.addParam(url);
        new UpdateTask(params, this, notify).execute();
    }

    /**
     * Called on the main thread when a download ends; result is null when none was started.
     */
    void onDownloadFinished(DownloadEntity result) {
        LogUtil.d(TAG, "AppUpdate::download finished: " + (result == null ? "none" : String.valueOf(result.getRespStatus())));
    }
}
