/*
 * Drives the screen-casting screen: it binds a plugin service through an intent action and polls
 * every 500 ms, up to 10 tries, until the binder arrives. It then reads an account id and hands
 * it, with the main-looper handler, to a NetworkCheckTask on TaskExecutor. When a 1001 message
 * with a true result arrives, it passes the view's service IP to the CastManager singleton and
 * starts the cast service. CastManager callbacks and RecordingTimer ticks then update the view's
 * recording flag and time text. The plugin service, loading dialog and handler are shared by all
 * these paths. bindPluginService must run before startScreenShare, and onDestroy unbinds and
 * removes the cast listener.
 */
package com.baidu.hi.hpOfficeScreen.presenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.UiThread;

import com.baidu.hi.apssdk.ChatActivityProbe;
import com.baidu.hi.apssdk.HandlerRegistry;
import com.baidu.hi.hpOfficeScreen.cast.CastManager;
import com.baidu.hi.hpOfficeScreen.cast.ConnectCallback;
import com.baidu.hi.hpOfficeScreen.cast.ConnectResult;
import com.baidu.hi.hpOfficeScreen.launcher.ScreenLauncher;
import com.baidu.hi.hpOfficeScreen.local.R;
import com.baidu.hi.hpOfficeScreen.result.PluginResultReporter;
import com.baidu.hi.hpOfficeScreen.service.ScreenService;
import com.baidu.hi.hpOfficeScreen.async.NetworkCheckTask;
import com.baidu.hi.hpOfficeScreen.util.RecordingTimer;
import com.baidu.hi.hpOfficeScreen.auth.CommonUtil;
import com.baidu.hi.hpOfficeScreen.auth.NetworkUtil;
import com.baidu.hi.hpOfficeScreen.auth.TaskExecutor;
import com.baidu.hi.hpOfficeScreen.auth.ToastUtil;
import com.baidu.hi.hpOfficeScreen.widget.LoadingDialog;

import com.baidu.hi.plugin.IPluginCommonService;
import com.baidu.hi.plugin.PluginParam;
import com.baidu.hi.utils.LogUtil;
import com.baidu.megapp.ma.Util;

/**
 * MainActivity Presenter
 *
 */
public class MainPresenter implements RecordingTimer.TimeListener, ConnectCallback {

    private static final String TAG = "MainPresenter";

    /**
     * Used for dialogs, strings and service binding; openChat and startScreenShare also check
     * whether it is an Activity before doing Activity-only work.
     */
    private Context context;

    /**
     * Null until onServiceConnected delivers the binder, and null again after a disconnect; both
     * retry loops poll this field instead of waiting on the connection callback.
     */
    private IPluginCommonService pluginService;

    private ServiceConnection serviceConnection;

    private ScreenLauncher launcher;

    private LoadingDialog loadingDialog;

    private ScreenView view;

    /**
     * Shared singleton: the constructor registers this presenter as a ConnectCallback and
     * onDestroy removes it, so each presenter must be destroyed to stop receiving callbacks.
     */
    private CastManager cast = CastManager.getInstance();

    /**
     * Bound to the main looper so that work reaching it from the background task can touch the
     * view and the dialog; the bind retries posted here carry the "open_wireless" token.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Bundle data;
            switch (msg.what) {
                case 1001:
                    data = msg.getData();
                    // A 1001 message without a Bundle is ignored, and the loading dialog stays up.
                    if (data == null) {
                        return;
                    }

                    boolean pingResult = data.getBoolean("result");
                    LogUtil.d(TAG, "---pingResult---" + pingResult);
                    // A false result shows the Baidu Wi-Fi toast instead of trying to connect.
                    if (pingResult) {
                        boolean setServiceIpResult = cast
                                .setServiceIp(view.getServiceIp(),
                                        data.getString("baiduId"), false);
                        LogUtil.d(TAG, "----setServiceIpResult---"
                                + setServiceIpResult);
                        // The cast service starts only after the service IP is accepted. On
                        // failure the loading dialog is dismissed and an error is shown.
                        if (setServiceIpResult) {
                            cast.startService(context);
                        } else {
                            dismissLoading();
                            com.baidu.hi.hpOfficeScreen.widget.ToastUtil.show(R.string.plugin_connect_failed);
                        }
                    } else {
                        dismissLoading();
                        com.baidu.hi.hpOfficeScreen.widget.ToastUtil.show(R.string.plugin_connect_baidu_wifi);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * True only means bindService accepted the request; the binder may arrive later, which is why
     * both retry loops poll pluginService.
     */
    private boolean bound;

    public MainPresenter(Context context, ScreenView view) {
        this.context = context;
        this.view = view;
        launcher = new ScreenLauncher();

        cast.addListener(this);
    }

    /**
     * 等待插件服务连接后开始连接，带重试
     *
     * @param retryCount 重试次数
     * @return 服务是否已绑定
     */
    private boolean bindServiceWithRetry(int retryCount) {
        // Calls start at 0 and each retry adds one, so the tenth retry times out after about 10 ×
        // 500 ms = 5 s of waiting.
        if (retryCount == 10) {
            LogUtil.d(TAG, "---bindService超时---");
            dismissLoading();
            ToastUtil.showToast(R.string.plugin_check_timeout);
            return false;
        }

        if (bound) {
            if (pluginService == null) { //未获取
                showLoading(R.string.plugin_connecting);
                // postAtTime is used so the runnable carries the "open_wireless" token, which lets
                // the dialog's cancel listener drop pending retries with
                // removeCallbacksAndMessages.
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        bindServiceWithRetry(retryCount + 1);
                    }
                }, "open_wireless", SystemClock.uptimeMillis() + 500);
            } else {
                LogUtil.d(TAG, "---bindService成功---");
                startConnect();
            }
            // Also returns true when only a retry was scheduled, so the result means "bind was
            // accepted", not "connected".
            return true;
        } else {
            ToastUtil.showToast(R.string.plugin_install_hi);
            return false;
        }
    }


    /**
     * 获取ItHelpId
     *
     * @param retryCount 重试次数
     * @return 是否获取成功
     */
    private boolean fetchHelpWithRetry(int retryCount) {
        // Same 10 × 500 ms budget as the bind retry, but the timeout is silent and the posts carry
        // no token, so cancelling the dialog does not stop this loop.
        if (retryCount == 10) {
            LogUtil.d(TAG, "---获取ItHelp超时---");
            return false;
        }
        if (bound) {
            if (pluginService == null) { //未获取
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchHelpWithRetry(retryCount + 1);
                    }
                }, 500);
            } else {
                LogUtil.d(TAG, "---获取ItHelp成功---");
                // Both calls dereference pluginService, so they run only on the branch where it is
                // known to be non-null.
                checkHelpAgent();
                loadPluginParam();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 重置录屏UI状态
     */
    private void resetScreenState() {
        // Stops the timer and clears the view's recording flag together, so the two never disagree
        // after a stop or failure.
        RecordingTimer.getInstance().stopRecording();
        view.setRecording(false);
    }

    /**
     * 停止投屏
     */
    private void stopCastService() {
        cast.stopHPOfficeCastService();
    }


    /**
     * 检查是否有ItHelp帮助人员
     */
    private void checkHelpAgent() {
        //获取帮助ID,如果ID值为0，表示没有帮助，否则通知界面
        long ithelpId = 0;
        // A RemoteException leaves the id at 0, which is handled the same as "no helper".
        try {
            ithelpId = pluginService.getItHelp();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "--ItHelp---" + ithelpId);
        if (ithelpId != 0) {
            view.onHelpAvailable();
        }
    }

    /**
     * 开始连接
     */
    private void startConnect() {
        // Stays "account_null" if the chat check fails or getBaiduId throws, which leads to the
        // login toast below.
        String baiduId = "account_null";
        // When the chat activity is unavailable, the id lookup and login checks are skipped and
        // the literal "account_null" goes to the check task.
        boolean available = ChatActivityProbe.isChatAvailable();
        if (available) {

            try {
                baiduId = pluginService.getBaiduId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            LogUtil.d(TAG, "---baiduId---" + baiduId);

            // "not_online" is a sentinel returned by the service; it aborts before any network
            // check.
            if ("not_online".equals(baiduId)) {
                dismissLoading();
                ToastUtil.showToast(R.string.plugin_not_online);
                return;
            }

            if ("account_null".equals(baiduId)) {
                dismissLoading();
                ToastUtil.showToast(R.string.plugin_login_hi);

                return;
            }
            // The dialog is shown again here because this path can be reached directly from
            // startScreenShare without bindServiceWithRetry having shown it.
            showLoading(R.string.plugin_connecting);
            //发送网络查询
            TaskExecutor.getInstance().execute(new NetworkCheckTask(handler, baiduId));
        } else {
            showLoading(R.string.plugin_connecting);
            TaskExecutor.getInstance().execute(new NetworkCheckTask(handler, "account_null"));
        }
    }


    @UiThread
    public void showLoadingMessage(String message) {
        // The cancel listener is attached only when the dialog is not already showing; if it is
        // showing, only the message is replaced.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(context);
            }
            loadingDialog.show();
            loadingDialog.setMessage(message);
            loadingDialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling drops any pending 1001 result and queued bind retries, then stops
                    // the cast service, so a late result cannot restart casting.
                    handler.removeMessages(1001);
                    handler.removeCallbacksAndMessages("open_wireless");
                    cast.stopHPOfficeCastService();
                }
            });
        } else {
            loadingDialog.show();
            loadingDialog.setMessage(message);
        }
    }

    @Override
    public void onDeviceUpdated(final ConnectResult result) {
        // ConnectCallback may fire off the main thread, so the dialog and view work is moved to
        // the UI thread.
        CommonUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                resetScreenState();
                ToastUtil.showError(result);
            }
        });
    }

    /**
     * 开始监听录屏
     *
     * @param listen boolean
     */
    public void setListening(boolean listen) {
        // The timer calls onTimeChanged only while this presenter is registered.
        if (!listen) {
            RecordingTimer.getInstance().removeListener(this);
        } else {
            RecordingTimer.getInstance().addListener(this);
        }
    }


    public void onActivityResult(int requestCode, final int resultCode,
                                 final Intent data) {
        // The result is only logged; CastManager decides what the request code and result mean.
        boolean result = cast.startScreenShareResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "--onActivityResult--" + result);
    }


    public void showLoading(int messageId) {
        showLoadingMessage(context.getString(messageId));
    }


    /**
     * 开始录屏成功通知
     *
     */
    @Override
    public void onConnecting() {
        // Starts ScreenService and the recording timer and marks the view as recording, all posted
        // to the UI thread.
        LogUtil.d(TAG, "--wirelessScreenSuccess---");
        CommonUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                Intent i = new Intent(context, ScreenService.class);
                context.startService(i);
                view.setRecording(true);
                RecordingTimer.getInstance().startRecording();
            }
        });
    }

    /**
     * 停止录屏通知
     *
     */
    @Override
    public void onConnected() {
        LogUtil.d(TAG, "---wirelessScreenStop--");
        // Unlike the other callbacks, the reset runs on the calling thread without a UI-thread
        // hop.
        resetScreenState();
    }


    @Override
    public void onConnectFailed() {
        LogUtil.d(TAG, "---wirelessNetWorkFailed--");
        CommonUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetScreenState();
            }
        });
    }

    /**
     * 绑定插件服务
     */
    public void bindPluginService() {
        // 绑定插件服务，用于连接hi
        Intent intent = new Intent();
        // The implicit action is limited to this package with setPackage, so the bind resolves
        // only within the host package.
        intent.setAction("com.baidu.hi.action.pluginCommon.DATAGET");
        intent.setPackage(context.getPackageName());
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                MainPresenter.this.pluginService = IPluginCommonService.Stub
                        .asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                MainPresenter.this.pluginService = null;
            }
        };
        // Polling for the helper id and plugin parameters starts right after the bind request,
        // before the binder has arrived.
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        fetchHelpWithRetry(0);
        LogUtil.w(TAG, "---bindService---" + (bound ? "绑定成功" : "绑定失败"));
    }

    /**
     * 隐藏加载框
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void openChat() {
        try {
            // Any exception from the lookup, the lookup of animation ids or the launch is caught
            // and printed, so a failure leaves the screen unchanged.
            long chatUserImid = pluginService.getItHelp();
            // The chat activity is addressed by class name inside the host package rather than by
            // action.
            ComponentName cn = new ComponentName(context.getPackageName(),
                    "com.baidu.hi.activities.Chat");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("chatUserImid", chatUserImid);
            intent.putExtra("chat_intent_type", 7);
            intent.setComponent(cn);
            context.startActivity(intent);
            LogUtil.d(TAG,
                    "--toHelp--" + context.getPackageName() + "     " + Util.getHostResourcesId(context, "com.baidu.hi.wireless", "act_start_in_from_right", "anim"));
            // overridePendingTransition exists only on Activity; the enter and exit animation ids
            // come from the host package's resources by name.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(Util.getHostResourcesId(context, "com.baidu.hi.wireless", "act_start_in_from_right", "anim"),
                        Util.getHostResourcesId(context, "com.baidu.hi.wireless", "act_start_out_to_left", "anim"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止投屏
     */
    @UiThread
    public void stopScreenShare() {
        LogUtil.d(TAG, "----停止投屏---");
        // Notifies handlers registered in HandlerRegistry before the cast service is stopped.
        HandlerRegistry.getInstance().dispatchWhat(15728641);
        stopCastService();
    }

    /**
     * 开始投屏
     */
    @UiThread
    public void startScreenShare() {
        // Without a network connection, nothing is started and the connect-failed toast is shown.
        if (!NetworkUtil.isConnected()) {
            dismissLoading();
            com.baidu.hi.hpOfficeScreen.widget.ToastUtil.show(R.string.plugin_connect_failed);
            return;
        }

        // With a non-Activity context this method does nothing.
        if (context instanceof Activity) {
            boolean hiInstalled = ChatActivityProbe.isChatAvailable();
            // When chat is available, it waits for the plugin binder first; otherwise it goes
            // straight to startConnect, which then uses "account_null".
            if (hiInstalled) {
                boolean result = bindServiceWithRetry(0);
                LogUtil.d(TAG, "----开始投屏---" + result);
            } else {
                startConnect();
            }
        }
    }

    /**
     * 获取屏幕录制状态
     *
     * @return 是否在录制
     */
    public boolean isRecording() {
        // Both isRecording and isScreenRunning report the shared timer's running state, not
        // CastManager's.
        return RecordingTimer.getInstance().isRunning();
    }

    /**
     * 获取录制状态
     *
     * @return boolean
     */
    public boolean isScreenRunning() {
        //判断是否正在录屏
        return isRecording();
    }

    /**
     * 申请获取投屏权限
     */
    public void launchScreen() {
        launcher.launch(context);
    }

    /**
     * 获取插件传过来的初始化参数
     */
    public void loadPluginParam() {
        try {
            PluginParam pluginParam = pluginService.getParm();
            if (pluginParam != null) {
                // Stored in a static field that is shared across instances; a null parameter
                // leaves any earlier value in place.
                PluginResultReporter.agentId = pluginParam.getAgentId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        cast.removeListener(this);
        // Pairs with bindPluginService, which must have set serviceConnection first.
        context.unbindService(serviceConnection);
    }

    /**
     * 录屏时间变化回调
     *
     * @param timeText 字符串
     */
    @Override
    public void onTimeChanged(String timeText) {
        // Called by RecordingTimer while setListening(true) is in effect.
        view.updateTime(timeText);
    }
}
