package com.baidu.hi.update;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.event.UpgradeEvent;
import com.baidu.hi.bean.parser.ParamList;
import com.baidu.hi.common.NewFeatureFlags;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.DownloadEntity;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.LogUtil;

/**
 * The app's own update: whether the server announced a newer version (kept in the version
 * records), asking the user, and downloading it.
 */
public class AppUpdater {

    private static final String TAG = "AppUpdater";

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
     * Looks whether a newer version is announced. The screens hear the answer as an
     * UpgradeEvent. manual: the user asked, so "up to date" is said too; silent: no question is
     * shown.
     */
    public void checkUpdate(boolean manual, boolean silent) {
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
