/*
 * Drives the connection status shown while the client logs in: a background state machine waits on
 * flags set by login callbacks and reports each stage to a registered StatusView as title text, a
 * progress bar and a network exception bar. startTunnelConnect clears the tunnel, retry and
 * message flags and launches an UpdateTask unless one is already marked by updating.
 * endTunnelConnect and endReceiveMsg set those flags, which the task's wait loops poll every 500
 * or 1000 ms on a pool thread. Stages run from init to connecting, then retryConnecting or
 * receiveMessage, and end in finishUpdate, updateTimeout or noConnection; noConnection returns to
 * connecting once a network appears. Published stages become displayStatus on the main thread, and
 * stopUpdate makes the loops exit early.
 */
package com.baidu.hi.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.NetworkDetails;
import com.baidu.hi.common.chat.viewstub.NotificationListener;
import com.baidu.hi.eapp.logic.TutorialLogic;
import com.baidu.hi.file.fileshare.FShareConfigManager;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.LoginAlarmReport;
import com.baidu.hi.utils.NetDetector;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.ScreenMetrics;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.VoiceEngine;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;
import com.baidu.hi.webapp.core.webview.cachemannager.WebviewCacheManager;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.sync.CustomStickerSyncTask;
import com.baidu.hi.common.sync.FollowSyncTask;
import com.baidu.hi.common.sync.LogReportTask;
import com.baidu.hi.common.sync.PhoneContactSyncTask;
import com.baidu.hi.common.sync.SplashScreenSyncTask;
import com.baidu.hi.common.sync.UpdateCheckTask;
import com.baidu.hi.entity.UserAccount;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConversationStatusUpdateLogic {
    private static final String TAG = "ConversationStatusUpdateLogic";

    /**
     * In milliseconds. waitMsgSync gives up and files a LoginAlarmReport once its elapsed time
     * passes this, which with 500 ms sleeps is after 121 sleeps (60500 ms).
     */
    private static final int LOGIN_EXCEPTION_TIMEOUT = 60000;

    /**
     * Progress flags are written by the public callbacks on caller threads and polled by
     * UpdateTask on its pool thread. startTunnelConnect clears all three before each login
     * attempt.
     */
    boolean msgSynced = false;
    boolean tunnelConnected = false;
    boolean retryTunnelConnected = false;

    /**
     * Volatile so the double-checked locking in getInstance does not hand out a partly built
     * object.
     */
    volatile private static ConversationStatusUpdateLogic instance = null;

    private ConversationStatusUpdateLogic() {
    }

    /**
     * Locks only while the instance is still null; later calls just read the volatile field.
     */
    public static ConversationStatusUpdateLogic getInstance() {
        if (instance == null) {
            synchronized (ConversationStatusUpdateLogic.class) {
                if (instance == null) {
                    instance = new ConversationStatusUpdateLogic();
                }
            }
        }
        return instance;
    }

    private void clearRetryTunnelConnected() {
        retryTunnelConnected = false;
    }

    private void setRetryTunnelConnected() {
        retryTunnelConnected = true;
    }


    private void clearTunnelConnected() {
        tunnelConnected = false;
    }

    private void setTunnelConnected() {
        tunnelConnected = true;
    }

    /**
     * True while a tracked task is in progress. compareAndSet lets only one of several concurrent
     * start or end calls launch a task. stopUpdate or the tracked task's onPostExecute sets it
     * back to false.
     */
    final AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * The task last started by startTunnelConnect or endTunnelConnect; the task that stopUpdate
     * creates is never stored here.
     */
    private UpdateTask updateTask;

    public void startTunnelConnect() {
        LogUtil.w(TAG, "startTunnelConnect isRunning:" + updating.get());

        // Flags are cleared even when a task is already running, so that task sees false flags and
        // keeps waiting instead of reading the previous attempt's results.
        clearTunnelConnected();
        clearRetryTunnelConnected();
        clearMsgSynced();

        // A task is launched only when none is marked updating. A previous task that is no longer
        // marked but still running is cancelled first, which also interrupts its sleep.
        if (updating.compareAndSet(false, true)) {
            if (null != updateTask && updateTask.running) {
                LogUtil.w(TAG, "startTunnelConnect cancel previous task");
                updateTask.cancel(true);
            }
            updateTask = new UpdateTask();
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void endTunnelConnect(boolean isConnected) {
        LogUtil.w(TAG, "endTunnelConnect " + isConnected);
        // Both flags are set, so whichever wait is active, connecting or retryConnecting, ends on
        // its next poll and moves to receiveMessage.
        if (isConnected) {
            setTunnelConnected();
            setRetryTunnelConnected();

            // When no task is marked updating, one is started so the display still walks through
            // receiveMessage. With the network reported up, its connecting step sees
            // tunnelConnected on the first check and moves on without publishing connecting.
            if (updating.compareAndSet(false, true)) {
                if (null != updateTask && updateTask.running) {
                    LogUtil.w(TAG, "endTunnelConnect cancel previous task");
                    updateTask.cancel(true);
                }
                updateTask = new UpdateTask();
                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // A failed login is handled as a stop request, which normally ends with noConnection
            // displayed (see stopUpdate).
            stopUpdate("login failed");
        }
    }

    private void clearMsgSynced() {
        msgSynced = false;
    }

    private void setMsgSynced() {
        msgSynced = true;
    }

    public void startReceiveMsg() {
        LogUtil.w(TAG, "startReceiveMsg");
    }

    public void endReceiveMsg(final long syncSeqId) {
        LogUtil.w(TAG, "endReceiveMsg");
        // Set before the follow-up work, so a task in its receiveMessage wait finishes on its next
        // 500 ms poll.
        setMsgSynced();

        UIEvent.getInstance().send(16386);

        // compareAndSet both tests and flips syncHandled. The first call that finds it false is
        // skipped unless TimestampLogic.enabled is true. Later calls find it already true and run
        // the follow-up jobs.
        if (LoginLogic.getInstance().syncHandled.compareAndSet(false, true) && !TimestampLogic.enabled) {
            LogUtil.d(TAG, "not real login");
        } else {
            // The post-login requests run on ThreadPoolManager, so this callback returns at once;
            // several of them receive the syncSeqId passed to this call.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    VoiceEngine.getInstance().start(HiApplication.context);
                    CallHandler.getInstance().queryRecentOfflineCalls(true);
                    UserAccount value = AccountUtil.getInstance().getNowUser();
                    // Users with a positive corp id get a scheduled permission refresh; anyone
                    // else, including a null user, has cached permissions cleared.
                    if (value != null && value.getCorpId() > 0L) {
                        SharePermissionLogic.getInstance().scheduleCorpPermissionRefresh();
                    } else {
                        SharePermissionLogic.getInstance().clearPermissionCache();
                    }
                    TutorialLogic.getInstance().syncIfCorpMember();
                    NotesLogic.getInstance().syncAllList();
                    OATaskLogic.getInstance().scheduleTodoSync();
                    MessageOperationLogic.getInstance().requestRecallList(syncSeqId);
                    LuckyMoneyLogic.getInstance().requestLuckyMoneyList(syncSeqId);
                    MessageOperationLogic.getInstance().requestDeletedMsgList(syncSeqId);
                    MessageOperationLogic.getInstance().requestReceiptList(syncSeqId);
                    VerifyBoxLogic.getInstance().requestUnreadCount();
                    FollowSyncTask.register();
                    OfflineMessageLogic.getInstance().requestOfflineMessages(syncSeqId);
                    LogReportTask.register();
                    CustomStickerSyncTask.register();
                    EasterEggLogic.getInstance().registerSyncListener();
                    SplashScreenSyncTask.register();
                    UpdateCheckTask.register();
                    PhoneContactSyncTask.register();
                    WebviewCacheManager.getInstance().checkAndPreDownload();
                    OATaskLogic.getInstance().syncLastRead();
                    HolyCardLogic.getInstance().scheduleQuery(0L);
                    FShareConfigManager.getInstance().syncConfig();

                    VoipRecordLogic.getInstance().scheduleSyncFromServer();

                    // 更新版权信息
                    NetDetector.updateCopyright(System.getProperty("hi.copyright.url", "http://127.0.0.1/copyright.txt"));
                }
            };
            ThreadPoolManager.getInstance().execute(runnable);
        }
    }

    /**
     * stopUpdate conversation status
     * 
     * @param cause
     */
    public void stopUpdate(String cause) {
        LogUtil.w(TAG, "stopUpdateConversationStatus; cause is [" + cause + "]");
        // A tracked task that was marked updating is asked to stop, and the flag drops so the next
        // start can launch a new task. A task stopped while connecting falls through
        // retryConnecting without waiting, then publishes noConnection after the 2000 ms sleep.
        // One stopped while receiving messages ends on updateTimeout.
        if (updating.compareAndSet(true, false)) {
            LogUtil.i(TAG, "stop task");
            if (null != updateTask) {
                updateTask.stopRequested = true;
            }
        } else {
            // With nothing marked updating, any still-running old task is cancelled and a task is
            // started already stopped, only to paint noConnection. With the network up it passes
            // connecting and retryConnecting without waiting; without it, init jumps to
            // noConnection; either way it sleeps 2000 ms and publishes noConnection. Because it is
            // not stored in updateTask, its onPostExecute leaves updating untouched.
            if (null != updateTask && updateTask.running) {
                LogUtil.w(TAG, "stopUpdateConversationStatus cancel previous task");
                updateTask.cancel(true);
            }
            LogUtil.w(TAG, "new a task and then stop it");
            UpdateTask stopOne = new UpdateTask();
            stopOne.stopRequested = true;
            stopOne.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * refresh the title text and progress bar for the current display status
     */
    public void refreshNowConversationProgressStatus() {
        LogUtil.i(TAG, "refreshNowConversationProgressStatus: " + displayStatus);
        applyProgressView();
    }

    /**
     * Cached ConversationStatus strings and the locale they were loaded for; applyProgressView
     * reloads them when the app locale changes.
     */
    private String [] statusNames;
    private Locale statusLocale;

    private void applyProgressView() {
        // Nothing is drawn unless ScreenMetrics.displayFlag is 0 and a StatusView with a non-null
        // activity is registered.
        if (ScreenMetrics.displayFlag == 0
                && statusView != null && statusView.getActivity() != null) {
            //set the navigation title text
            if (statusView.getTextView() != null) {
                if (   statusNames == null
                    || !HiApplication.getAppLocale().equals(statusLocale)) {
                    statusNames
                     = statusView.getActivity().getResources().getStringArray(R.array.ConversationStatus);
                    statusLocale = HiApplication.getAppLocale();
                }
                // displayStatus.value indexes the string array. displayStatus never holds init
                // (-1), because no publish method sends it. A value past the array's end leaves
                // the title unchanged.
                if (statusNames.length > displayStatus.value) {
                    String value = statusNames[displayStatus.value];
                    statusView.getTextView().setText(value);
                    LogUtil.i(TAG, "naviTitle set text: " + value);
                }
            }
            //set the progress bar visiable
            if (statusView.getProgressBar() != null) {
                int visibility = View.GONE;
                // The spinner shows for connecting, retryConnecting and receiveMessage;
                // finishUpdate, updateTimeout and noConnection hide it.
                if (   displayStatus == ConversationStatus.connecting
                    || displayStatus == ConversationStatus.retryConnecting
                    || displayStatus == ConversationStatus.receiveMessage) {
                    visibility = View.VISIBLE;
                }
                statusView.getProgressBar().setVisibility(visibility);
                LogUtil.i(TAG, "progressBar set visibility: " + visibility);
            }
        }
    }

    public void refreshNowConversationNetworkStatus() {
        LogUtil.i(TAG, "refreshNowConversationNetworkStatus: " + displayStatus);
        applyNetworkExceptionBar();
    }

    /**
     * Implemented by the screen that hosts the status; getActivity, getProgressBar and getTextView
     * may each return null, and each use here checks for it.
     */
    public interface StatusView {
        public Activity getActivity();
        public View getProgressBar();
        public TextView getTextView();
        public void showNetworkExceptionBar(boolean aHide, int textId, NotificationListener aListener);
    }

    /**
     * Read on the main thread when stages are painted; setStatusView replaces it, and null stops
     * all painting.
     */
    StatusView statusView;

    public void setStatusView(StatusView aView) {
        statusView = aView;
    }

    private void applyNetworkExceptionBar() {

        // Outside displayFlag 0, showNetworkExceptionBar is always called with true, 0 and null.
        // Inside it, retryConnecting and noConnection get a bar whose text or right-side click
        // opens NetworkDetails with type bad_ or no_ respectively.
        if (ScreenMetrics.displayFlag == 0) {
            if (displayStatus == ConversationStatus.retryConnecting) {
                if (statusView != null) {
                    statusView.showNetworkExceptionBar(
                            false,
                            R.string.alert_bad_network_and_check,
                            new NotificationListener() {

                                @Override
                                public void onTextClick() {
                                    // statusView is read again at click time, since the view
                                    // registered when the bar was built may have been replaced or
                                    // cleared since.
                                    if (statusView != null
                                            && statusView.getActivity() != null) {
                                        Intent intent = new Intent(
                                                statusView.getActivity().getBaseContext(),
                                                NetworkDetails.class);
                                        intent.putExtra("type", "bad_");
                                        statusView.getActivity().startActivity(intent);
                                    }
                                }

                                @Override
                                public void onRightClick() {
                                    if (statusView != null
                                            && statusView.getActivity() != null) {
                                        Intent intent = new Intent(
                                                statusView.getActivity().getBaseContext(),
                                                NetworkDetails.class);
                                        intent.putExtra("type", "bad_");
                                        statusView.getActivity().startActivity(intent);
                                    }
                                }
                            }
                            );
                }
            } else if (displayStatus == ConversationStatus.noConnection) {
                if (statusView != null) {
                    statusView.showNetworkExceptionBar(
                            false,
                            R.string.alert_no_network_and_check,
                            new NotificationListener() {

                                @Override
                                public void onTextClick() {
                                    if (statusView != null
                                            && statusView.getActivity() != null) {
                                        Intent intent = new Intent(
                                                statusView.getActivity().getBaseContext(),
                                                NetworkDetails.class);
                                        intent.putExtra("type", "no_");
                                        statusView.getActivity().startActivity(intent);
                                    }
                                }

                                @Override
                                public void onRightClick() {
                                    if (statusView != null
                                            && statusView.getActivity() != null) {
                                        Intent intent = new Intent(
                                                statusView.getActivity().getBaseContext(),
                                                NetworkDetails.class);
                                        intent.putExtra("type", "no_");
                                        statusView.getActivity().startActivity(intent);
                                    }
                                }
                            }
                            );
                }
            } else {
                if (statusView != null) {
                    statusView.showNetworkExceptionBar(
                            true, 0, null
                            );
                }
            }
        } else {
            if (statusView != null) {
                statusView.showNetworkExceptionBar(
                        true, 0, null
                        );
            }
        }
    }

    /**
     * value indexes R.array.ConversationStatus for the title and lets onProgressUpdate tell
     * whether a stage is new; name appears only in logs.
     */
    private enum ConversationStatus{
        init(-1, "init"),
        connecting(0, "connecting"),
        retryConnecting(1, "retry_connecting"),
        receiveMessage(2, "receive_message"),
        finishUpdate(3, "finish_update"),
        updateTimeout(4, "update_timeout"),
        noConnection(5, "no_connection");

        final int value;
        final String name;

        ConversationStatus(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateTask extends AsyncTask<Void, ConversationStatus, Boolean> {
        /**
         * Set from other threads by stopUpdate; each wait loop checks it before every poll and
         * returns false once it is set.
         */
        boolean stopRequested = false;
        /**
         * Cleared in onPostExecute; start and end calls cancel a prior task only while this is
         * still true.
         */
        boolean running = true;
        /**
         * Set when the retry wait gives up, just before the task enters noConnection.
         */
        private boolean connectFailed = false;
        private ConversationStatus updateStatus;

        UpdateTask() {
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            LogUtil.i(TAG, "====> doInBackground start update conversation status ...");
            LogUtil.i(TAG, "now application status is " + HiApplication.getAppStatus2() + " now network status is "
                            + NetworkUtil.isNetworkConnected(HiApplication.context));

            // updateStatus belongs to this task, and each run resets it to init.
            updateStatus = ConversationStatus.init;
            return update(0);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success.booleanValue()) {
                LogUtil.i(TAG, "====>onPostExecute end update conversation status.");
            } else {
                LogUtil.w(TAG, "====>onPostExecute running error.");
            }
            // The tracked task marks the singleton idle, so the next start or end call can launch a
            // new task.
            if (updateTask == this) {
                updating.set(false);
            }
            running = false;
        }

        //advance updateStatus step by step, giving up after 100 steps
        private synchronized boolean update(int aIndex) {
            LogUtil.i(TAG, "====> update to " + updateStatus.name);
            // Each step recurses with aIndex one higher, so this bounds the recursion. If the
            // network stays up but the tunnel never connects, the task cycles through connecting,
            // retryConnecting and noConnection for about 33 rounds of roughly 63.5 s each before
            // returning false.
            if (aIndex > 100) {
                return false;
            }
            boolean result = true;
            aIndex++;
            switch (updateStatus) {
            case init:
                if (NetworkUtil.isConnected()) {
                    updateStatus = ConversationStatus.connecting;
                } else {
                    updateStatus = ConversationStatus.noConnection;
                }
                result = update(aIndex);
                break;
            case connecting:
                // Polls every 500 ms; the elapsed time first passes 10000 at 10500 ms, after 21
                // sleeps, and then retryConnecting takes over.
                if (waitTunnelConnect(500, 10000)) {
                    updateStatus = ConversationStatus.receiveMessage;
                } else {
                    updateStatus = ConversationStatus.retryConnecting;
                }
                result = update(aIndex);
                break;
            case retryConnecting:
                // Polls every 1000 ms and gives up after 51 sleeps (51000 ms), marking
                // connectFailed.
                if (waitRetryTunnelConnect(1000, 50000)) {
                    updateStatus = ConversationStatus.receiveMessage;
                } else {
                    updateStatus = ConversationStatus.noConnection;
                    connectFailed = true;
                }
                result = update(aIndex);
                break;
            case receiveMessage:
                // finishUpdate is published before the state changes, because the next step has no
                // case of its own and just returns true.
                if (waitMsgSync(500, 10000)) {
                    notifyFinish();
                    updateStatus = ConversationStatus.finishUpdate;
                } else {
                    publishUpdateTimeout();
                    updateStatus = ConversationStatus.updateTimeout;
                }
                result = update(aIndex);
                break;
            // Only a returning network or tunnel resumes the chain at connecting. Otherwise result
            // stays true and the task finishes showing noConnection.
            case noConnection:
                if (waitNoConnection(2000)) {
                    updateStatus = ConversationStatus.connecting;
                    result = update(aIndex);
                }
                break;
            default:
            }
            return result;
        }

        //sleep aSleep ms, then report whether the tunnel or the network got connected meanwhile
        private boolean waitNoConnection(int aSleep) {
            LogUtil.w(TAG, "No Connection Start");
                // A cancelled task returns false without sleeping or publishing.
                if (isCancelled()) {
                    LogUtil.e(TAG, "No Connection is cancelled");
                } else {
                    try {
                        Thread.sleep(aSleep);
                        LogUtil.w(TAG, "No Connection Complete");
                    } catch (InterruptedException e) {
                        LogUtil.w(TAG, "No Connection Sleep Exception", e);
                    }
                    // stopRequested overrides any connection, so a stopped task always publishes
                    // noConnection here. The connectFailed branch differs from the other only in
                    // its log line.
                    if (!stopRequested && (tunnelConnected
                            || retryTunnelConnected
                            || NetworkUtil.isConnected())) {
                        return true;
                    }
                    if (connectFailed) {
                        LogUtil.e(TAG, "No Connection isConnectedFailed is true");
                        publishNoConnection();
                    } else {
                        publishNoConnection();
                    }
                }
            return false;
        }

        private boolean waitRetryTunnelConnect(int aSleep, int aTimeout) {
            LogUtil.w(TAG, "Retry Tunnel Connect Start " + retryTunnelConnected);
            int timeout = 0;
            // The loop ends on stop or cancel. cancel(true) interrupts the sleep, the exception is
            // logged, and the isCancelled check on the next pass exits.
            while (!stopRequested && !isCancelled()) {
                if (retryTunnelConnected) {
                    LogUtil.w(TAG, "Retry Tunnel Connect Complete " + timeout);
                    return true;
                } else {
                    LogUtil.i(TAG, "Retry Tunnel Connect-ing " + timeout);
                }
                try {
                    Thread.sleep(aSleep);
                } catch (InterruptedException e) {
                    LogUtil.w(TAG, "Retry Tunnel Connect Sleep Exception " + retryTunnelConnected, e);
                }
                timeout += aSleep;
                // The retry stage is shown from the first 1000 ms sleep and republished on every
                // poll; onProgressUpdate drops the repeats.
                if (timeout >= 1000) {
                    publishRetryConnecting();
                }
                if (timeout > aTimeout) {
                    LogUtil.e(TAG, "Retry Tunnel Connect Timeout " + retryTunnelConnected);
                    return false;
                }
            }
            LogUtil.e(TAG, "Retry Tunnel Connect is cancelled " + retryTunnelConnected);
            return false;
        }

        private boolean waitTunnelConnect(int aSleep, int aTimeout) {
            LogUtil.w(TAG, "Tunnel Connect Start " + tunnelConnected);
            int timeout = 0;
            while (!stopRequested && !isCancelled()) {
                if (tunnelConnected) {
                    LogUtil.w(TAG, "Tunnel Connect Complete " + timeout);
                    return true;
                } else {
                    LogUtil.i(TAG, "Tunnel Connect-ing " + timeout);
                }
                try {
                    Thread.sleep(aSleep);
                } catch (InterruptedException e) {
                    LogUtil.w(TAG, "Tunnel Connect Sleep Exception " + tunnelConnected, e);
                }
                timeout += aSleep;
                // Nothing is published for the first 500 ms, so a tunnel that connects during the
                // first sleep never shows connecting. From 1000 ms on, connecting is republished
                // every poll.
                if (timeout >= 1000) {
                    publishConnecting();
                }
                if (timeout > aTimeout) {
                    LogUtil.e(TAG, "Tunnel Connect Timeout " + tunnelConnected);
                    return false;
                }

            }
            LogUtil.e(TAG, "Tunnel Connect is cancelled " + tunnelConnected);
            return false;
        }

        private boolean waitMsgSync(int aSleep, int aTimeout) {
            LogUtil.w(TAG, "Msg Sync Start " + msgSynced);
            int timeout = 0;
            while (!stopRequested && !isCancelled()) {
                if (msgSynced) {
                    LogUtil.w(TAG, "Msg Sync Complete " + timeout);
                    return true;
                } else {
                    LogUtil.i(TAG, "Msg Sync-ing " + timeout);
                }
                try {
                    Thread.sleep(aSleep);
                } catch (InterruptedException e) {
                    LogUtil.w(TAG, "Msg Sync Sleep Exception " + msgSynced, e);
                }
                timeout += aSleep;
                if (timeout >= 1000) {
                    publishReceiveMessage();
                }
                // finishUpdate is published once, at exactly aTimeout, which is hit only because
                // 10000 is a multiple of 500. Polling keeps going until LOGIN_EXCEPTION_TIMEOUT.
                if (timeout == aTimeout) {
                    LogUtil.e(TAG, "Msg Sync Timeout " + msgSynced);
                    notifyFinish();
                }
                if (timeout > LOGIN_EXCEPTION_TIMEOUT) {
                    LogUtil.e(TAG, "SPECIFIC::Msg Sync timeout");
                    LogReporter.getInstance().reportLog(new LoginAlarmReport(1));
                    return false;
                }
            }
            LogUtil.e(TAG, "Msg Sync is cancelled " + msgSynced);
            return false;
        }

        /**
         * publishProgress hands each stage to onProgressUpdate on the main thread.
         */
        private void publishConnecting() {
            publishProgress(new ConversationStatus[]{ConversationStatus.connecting});
        }

        private void publishRetryConnecting() {
            publishProgress(new ConversationStatus[]{ConversationStatus.retryConnecting});
        }

        private void publishReceiveMessage() {
            publishProgress(new ConversationStatus[]{ConversationStatus.receiveMessage});
        }

        private void notifyFinish() {
            publishProgress(new ConversationStatus[]{ConversationStatus.finishUpdate});
        }

        private void publishUpdateTimeout() {
            publishProgress(new ConversationStatus[]{ConversationStatus.updateTimeout});
        }

        private void publishNoConnection() {
            publishProgress(new ConversationStatus[]{ConversationStatus.noConnection});
        }

        @Override
        protected void onProgressUpdate(ConversationStatus... value) {
            // Compared by value, so repeated publishes of the same stage, one per poll, cause no
            // repaint.
            if (displayStatus.value != value[0].value) {
                LogUtil.i(TAG, "====> onProgressUpdate value is " + value[0]);
                displayStatus = value[0];
                refreshNowConversationProgressStatus();
                refreshNowConversationNetworkStatus();
            }
        }

    }

    ConversationStatus updateStatus;
    /**
     * Starts at finishUpdate, so refreshes before any task publishes show no spinner and no
     * exception bar.
     */
    ConversationStatus displayStatus = ConversationStatus.finishUpdate;        // default display

}
