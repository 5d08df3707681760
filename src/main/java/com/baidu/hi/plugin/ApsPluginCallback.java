/*
 * Handles result codes from a plugin invocation. Each code is mapped to a status string for
 * logging and passed to the optional ResultCallback. The not-installed code (-2) leads, on the
 * main thread, to an install alert or a network check. installPlugin then installs the package
 * and, on success, invokes the plugin method again and notifies PluginInstalledCallback. Two
 * special codes carry reports rather than results: 9999 forwards an app-alarm JSON to AppReporter,
 * and 65793 sends a keyed business report.
 */
package com.baidu.hi.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.json.ApsPluginEntity;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.plugin.api.InvokeCallback;

public class ApsPluginCallback implements InvokeCallback {
    private static final String TAG = "ApsPluginCallback";
    /**
     * Static, so one install alert is shown at a time across all instances; it is cleared when
     * either button is pressed or the alert is cancelled.
     */
    static Dialog dialog;
    final Context context;
    final ApsPluginEntity entity;
    /**
     * Optional; only the four-argument constructor sets it, and it is told only of a successful
     * install.
     */
    PluginInstalledCallback installedCallback;
    /**
     * May be null; when set, onResult passes it the raw type code for every result.
     */
    private final ResultCallback<Integer> resultCallback;

    public ApsPluginCallback(final Context context, final ApsPluginEntity entity, ResultCallback<Integer> resultCallback) {
        this.context = context;
        this.entity = entity;
        this.resultCallback = resultCallback;
    }

    public ApsPluginCallback(final Context context, final ApsPluginEntity entity,
                             ResultCallback<Integer> resultCallback, PluginInstalledCallback installedCallback) {
        this.context = context;
        this.entity = entity;
        this.resultCallback = resultCallback;
        this.installedCallback = installedCallback;
    }

    /**
     * Result code whose msg is an app-alarm JSON handed to AppReporter.
     */
    private static final int REPORTER = 9999;

    /**
     * 给插件的自定义数据上报
     */
    private static final int PLUGIN_BUSINESS_REPORT_ID = 65793;

    /**
     * Maps the code to a status label, runs any side effect for that code, calls resultCallback
     * and logs; only code 0 takes a separate early-return path.
     */
    @Override
    public void onResult(final int type, final String msg) {
        String status = null;
        switch (type) {
            // Codes -4, -3 and -1, like unknown codes, only label the log line.
            case -4:
                status = "STATUS_CODE_INTERCEPT";
                break;
            case -3:
                status = "STATUS_CODE_LOAD_CLASS_ERROR";
                break;
            case -2:
                // If the plugin's metadata is found, shows the install alert when the entity asks
                // for one and otherwise goes straight to the network check; if it is not found,
                // the network check runs under a generic "unknown app" name.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        final Plugin plugin = HiPluginAPIManager.getInstance().getPluginInfo(context, entity.getPackageName());
                        if (plugin != null) {
                            if (entity.isAlert()) {
                                installAlert(plugin);
                            } else {
                                ApsPluginCallback.this.networkDialogForDownload(plugin.name);
                            }
                        } else {
                            ApsPluginCallback.this.networkDialogForDownload(HiApplication.context.getString(R.string.unknown_app));
                        }
                    }
                };
                // Dialogs are shown from here, so the runnable runs inline on the main thread or
                // is posted to the main looper from any other thread.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    runnable.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(runnable);
                }
                // call invoke method again after plugin installed success
                status = "STATUS_CODE_NOT_INSTALL";
                break;
            case -1:
                status = "STATUS_CODE_NOT_SUPPORT";
                break;
            case 0:
                if (resultCallback != null) {
                    resultCallback.call(type);
                }
                LogUtil.D(TAG, "InvokeCallback.onResult: " + type + " status: STATUS_CODE_SUCCESS info: " + msg);
                return;
            case REPORTER:
                status = "REPORTER";
                appReporter(msg);
                break;
            case PLUGIN_BUSINESS_REPORT_ID:
                // msg is expected to be JSON with a "key" string and an optional "content" object;
                // with no key nothing is reported. status stays null on this path, so the log line
                // shows null.
                JSONObject jsonObject = JSON.parseObject(msg);
                String key = jsonObject.getString("key");
                LogUtil.w(TAG, "plugin business report:" + key);
                if (key != null) {
                    JSONObject data = jsonObject.getJSONObject("content");
                    BusinessReport businessReport = new BusinessReport(key, data);
                    LogReporter.getInstance().reportLog(businessReport);
                }
                break;

            default:
                status = "unknown";
                break;
        }
        // Reached by every code except 0, which already called back and returned.
        if (resultCallback != null) {
            resultCallback.call(type);
        }
        LogUtil.D(TAG, "InvokeCallback.onResult: " + type + " status: " + status + " info: " + msg);
    }

    private void appReporter(String msg) {
        AppReporter reporter = new AppReporter(msg);
        reporter.report();
    }

    /**
     * The title takes the plugin name and, when a size is known, the size in parentheses: an
     * apkSize of "2M" gives "(2M)". While the shared dialog is still showing, the call does
     * nothing, so repeated not-installed results do not stack alerts.
     */
    void installAlert(Plugin plugin) {
        final String title = String.format(HiApplication.context
                        .getString(R.string.plugin_alert_title),
                plugin == null ? "" : plugin.name, (plugin == null || TextUtils.isEmpty(plugin.apkSize) ? "" : "(" + plugin.apkSize + ")"));
        if (dialog == null || !dialog.isShowing()) {
            if (plugin == null) {
                LogUtil.w(TAG, "plugin is null");
            } else {
                dialog = DialogLogic.getInstance().showTwoButtonDialog(context.getString(R.string.title_dialog_title), title,
                        context.getString(R.string.download_button_cancel), context.getString(R.string.install_now), new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                // Cancel clears the shared dialog and finishes the hosting
                                // Activity if the entity asks for that.
                                dialog = null;
                                if (entity.isCancelFinish() && context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                // "Install now" clears the shared dialog and moves on to the
                                // network check under this plugin's name.
                                dialog = null;
                                ApsPluginCallback.this.networkDialogForDownload(plugin.name);
                                return true;
                            }
                        });
                if (dialog != null) {
                    // Dismissing with the back key also clears the shared field.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface cancelled) {
                            // Compares against the cancelled instance, so a newer dialog already
                            // stored in the field is left alone.
                            if (dialog == cancelled) {
                                dialog = null;
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Registers a download state listener for the package, starts the install, and removes the
     * listener when the install result arrives.
     */
    void installPlugin(final String pluginName) {
        HiPluginDownloadManager.getInstance(context).addStateChangeListener(entity.getPackageName(), pluginName, false);
        HiPluginAPIManager.getInstance().startInstall(context, entity.getPackageName(), new PluginInstallCallback() {
            @Override
            public void onResult(String packageName, int status, String msg) {
                LogUtil.D(TAG, "-----installCallback----" + status);
                HiPluginDownloadManager.getInstance(context).removeStateChangeListener(entity.getPackageName());
                // Status 1 shows the up-to-date toast and runs the follow-ups below, 2 the
                // install-failed toast, 3 the need-restart toast; any other status only removes
                // the listener.
                if (status == 1) {
                    CommonUtils.showToast(R.string.plugin_update_to_latest);
                    // Invokes the original method again after install, with the entity's own
                    // callback if it has one and otherwise this object, so results of the retried
                    // call come back through onResult.
                    if (!TextUtils.isEmpty(entity.getMethodName())) {
                        HiPluginAPIManager.getInstance().invokePlugin(context,
                                entity.getPackageName(), entity.getMethodName(), "", entity.getPluginParam(), null,
                                entity.getCallback() == null ? ApsPluginCallback.this : entity.getCallback(), null, 0, null);
                    }
                    if (installedCallback != null) {
                        installedCallback.installedSuccess();
                    }
                    // Finishes the Activity only if the entity requests it and the Activity is not
                    // already finishing.
                    if (entity.isInstalledFinish() && context instanceof Activity && !((Activity) context).isFinishing()) {
                        ((Activity) context).finish();
                    }
                } else if (status == 2) {
                    CommonUtils.showToast(R.string.plugin_install_failed);
                } else if (status == 3) {
                    CommonUtils.showToast(R.string.plugin_need_restart);
                }
            }
        });

    }

    /**
     * On Wi-Fi, installs at once. On other connections, asks first, and Cancel may finish the
     * Activity as in the install alert. With no connection, only a toast is shown, posted to the
     * main thread.
     */
    void networkDialogForDownload(final String pluginName) {
        if (NetworkUtil.isConnected()) {
            if (NetworkUtil.isWifiConnected()) {
                installPlugin(pluginName);
            } else {
                DialogLogic.getInstance().showTwoButtonDialog(context.getString(R.string.download_dialog_title),
                        context.getString(R.string.download_network_toast_content), context.getString(R.string.download_button_cancel),
                        context.getString(R.string.download_button_continue), new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                if (entity.isCancelFinish() && context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                installPlugin(pluginName);
                                return true;
                            }
                        });
            }
        } else {
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                public void run() {
                    Toast.makeText(HiApplication.context, R.string.download_net_fail, Toast.LENGTH_LONG).show();
                }

            });
        }
    }

}
