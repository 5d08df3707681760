/*
 * Serves log reporting to clients that bind and send Messages: ReporterHandler forwards each
 * Message to handleMessage, which acts on its what code. The codes set or clear the user id and
 * encrypted database key kept in static fields, hand single LocalLog entries or lists of them to
 * the LocalLogReporter singleton, cancel uploads, or clear or close the tool databases.
 * onStartCommand can also fill in the user fields from the start intent.
 */
package com.baidu.hi.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.database.ToolsDBUtil;
import com.baidu.hi.database.ToolsSQLHelper;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LogReporterService extends BaseProcessService {

    /**
     * Static and shared across the process; reset to 0 by code 5 or by a code-1 message without
     * data.
     */
    public static long userImId = 0L;
    public static String encryptedDbKey;

    private final Handler handler = new ReporterHandler(this);

    /**
     * Holds the service through a weak reference so queued messages do not keep a destroyed
     * service alive; messages that arrive after it is collected are dropped.
     */
    private static class ReporterHandler extends Handler {

        private final WeakReference<LogReporterService> serviceRef;

        ReporterHandler(LogReporterService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final LogReporterService service = serviceRef.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

    void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Bundle dataSet = msg.getData();
                // A code-1 message without data clears the user fields instead of keeping the old
                // values.
                if (dataSet == null) {
                    userImId = 0L;
                    encryptedDbKey = null;
                    return;
                }
                userImId = dataSet.getLong("KEY_USER_IMID");
                encryptedDbKey = dataSet.getString("KEY_DATABASE_ENCRYPTED");
                LogUtil.d("LocalLogReporter", "LogReporterService => setUserInfo:" + userImId);
                break;

            case 2:
                if (msg.getData() != null) {
                    // The class loader must be set before getParcelable, otherwise the bundle
                    // cannot unmarshal LocalLog.
                    msg.getData().setClassLoader(LocalLog.class.getClassLoader());
                    LocalLog localLog = msg.getData().getParcelable("KEY_LOCAL_LOG");
                    // Code 2 saves the entry and then reports it; code 3 reports it without
                    // saving.
                    LocalLogReporter.getInstance().reportImmediatelyAndSave(localLog);
                }
                break;

            case 3:
                if (msg.getData() != null) {
                    msg.getData().setClassLoader(LocalLog.class.getClassLoader());
                    LocalLog localLogSingle = msg.getData().getParcelable("KEY_LOCAL_LOG");
                    LocalLogReporter.getInstance().reportImmediately(localLogSingle);
                }
                break;

            case 4:
                ArrayList<LocalLog> localLogs = null;
                if (msg.getData() != null) {
                    msg.getData().setClassLoader(LocalLog.class.getClassLoader());
                    localLogs = msg.getData().getParcelableArrayList("KEY_LOCAL_LOG");
                }
                // A non-empty list starts a run over those entries at once; otherwise a run over
                // every stored entry is scheduled 60 seconds later.
                boolean immediate = localLogs != null && !localLogs.isEmpty();
                LocalLogReporter.getInstance().startUploadFromDb(immediate, localLogs);
                break;

            case 5:
                // Code 5 clears the user fields and stops chained uploads, while requests already
                // sent still finish.
                userImId = 0L;
                encryptedDbKey = null;
                LocalLogReporter.getInstance().cancelUpload();
                LogUtil.d("LocalLogReporter", "cancelUploadReport");
                break;

            case 6:
                ToolsDBUtil.clearAllCache();
                break;

            case 7:
                ToolsSQLHelper.closeAll();
                break;
            default:
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Intent values only fill in user fields that are still unset, and only when both new
            // values are usable; an id of 0 or an empty key is ignored.
            int aUserImId = intent.getIntExtra("KEY_USER_IMID", 0);
            String aEncryptedDbKey = intent.getStringExtra("KEY_DATABASE_ENCRYPTED");
            if ((userImId <= 0L || TextUtils.isEmpty(encryptedDbKey)) && aUserImId > 0
                    && !TextUtils.isEmpty(aEncryptedDbKey)) {
                userImId = aUserImId;
                encryptedDbKey = aEncryptedDbKey;
            }
        }
        // START_REDELIVER_INTENT has the system restart the service with the last intent after it
        // is killed, so the user fields can be set again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Drops queued messages so none reach handleMessage after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @NonNull
    @Override
    protected Messenger getMessenger() {
        // Each bind gets a new Messenger, but they all wrap the same handler.
        return new Messenger(handler);
    }
}
