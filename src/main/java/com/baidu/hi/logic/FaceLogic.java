/*
 * Runs face detection on an image through a plugin once camera permission is granted, and reports
 * the outcome to a DetectCallback. The image path and callback are stored in fields only after
 * permission is granted, and mInvokeCallback reads them when the plugin replies. If the plugin
 * reports that it is not installed, installPlugin starts the install. On success it calls
 * detectFace again with the same stored path and callback.
 */
package com.baidu.hi.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.plugin.HiPluginAPIManager;
import com.baidu.hi.plugin.HiPluginDownloadManager;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.plugin.api.InvokeCallback;

import java.util.List;

/**
 * Singleton that runs face detection through the face plugin. setContext must be called before
 * detectFace or installPlugin, because both use the stored context.
 */
public class FaceLogic {
    @SuppressLint("StaticFieldLeak")
    private static volatile FaceLogic instance;
    private final String packageName = "com.baidu.hi.face";

    /**
     * The latest request's path and callback, kept so a retry after install can repeat the
     * request. A newer request overwrites them.
     */
    String imagePath;
    DetectCallback callback;
    Context context;
    public interface DetectCallback {
        void onDetectFail(int resultCode);

        void onDetectSuccess(String url);
    }

    private FaceLogic() {
    }

    public static FaceLogic getInstance() {
        if (instance == null) {
            synchronized (FaceLogic.class) {
                if (instance == null) {
                    instance = new FaceLogic();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void detectFace(String imagePath, DetectCallback callback) {
        // The permission request needs an Activity, so the top activity is used when the stored
        // context is not one.
        Activity activity = context instanceof Activity ? (Activity) context : BaseBridgeActivity.getTopActivity();
        PermissionRequester.RequestBuilder.with(activity).camera()
                .withCallback(new PermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestId, List<String> permissions, Object[] attachments) {
                        FaceLogic.this.imagePath = imagePath;
                        FaceLogic.this.callback = callback;
                        HiPluginImpl.getInstance().detectFace(context, imagePath, mInvokeCallback);
                    }

                    @Override
                    public void onPermissionDenied(int requestId, List<String> permissions, Object[] attachments, boolean[] selectedData) {

                    }
                }).setCallbackOnMain(true).check();
    }

    /**
     * Status 0 passes info to onDetectSuccess, and -102 parses info as the failure code. Statuses
     * -4, -1, -3 and -101 pass the status itself to onDetectFail. -2 starts the install without
     * notifying the callback, and any other status is only logged.
     */
    final InvokeCallback mInvokeCallback = new InvokeCallback() {
        @Override
        public void onResult(int status, String info) {
            String statusStr;
            switch (status) {
                case 0:
                    statusStr = "STATUS_CODE_SUCCESS";
                    if (callback != null) {
                        callback.onDetectSuccess(info);
                    }

                    break;

                case -102:
                    statusStr = "STATUS_OPERATE_CANCEL_ERROR";
                    if (callback != null) {
                        // info must be a decimal integer here, as Integer.valueOf requires.
                        callback.onDetectFail(Integer.valueOf(info));
                    }
                    break;
                case -4:
                    statusStr = "STATUS_CODE_INTERCEPT";
                    if (callback != null) {
                        callback.onDetectFail(status);
                    }
                    break;

                case -2:
                    statusStr = "STATUS_CODE_NOT_INSTALL";
                    installPlugin();
                    break;

                case -1:
                    statusStr = "STATUS_CODE_NOT_SUPPORT";
                    if (callback != null) {
                        callback.onDetectFail(status);
                    }
                    break;

                case -3:
                    statusStr = "STATUS_CODE_LOAD_CLASS_ERROR";
                    if (callback != null) {
                        callback.onDetectFail(status);
                    }
                    break;

                case -101:
                    statusStr = "JSON DATA ERROR";
                    if (callback != null) {
                        callback.onDetectFail(status);
                    }
                    break;

                default:
                    statusStr = "unknown";
                    break;
            }

            LogUtil.D("FaceLogic", "InvokeCallback.onResult: " + status + " status: " + statusStr + " info: " + info);
        }
    };


    /**
     * Result 1 retries detection only when the installed plugin is the face plugin. Results 2 and
     * 3 only show a message, so the callback is not told about those outcomes.
     */
    void installPlugin() {
        HiPluginDownloadManager.getInstance(context).addStateChangeListener(packageName, context.getString(R.string.plugin_face), false);

        HiPluginAPIManager.getInstance().startInstall(context, packageName, new PluginInstallCallback() {
            @Override
            public void onResult(String pluginName, int resultCode, String resultMessage) {

                LogUtil.D("FaceLogic", "-----installCallback----" + resultCode);
                switch (resultCode) {
                    case 1:
                        showToast(R.string.aps_center_plugin_update_to_latest);
                        if (pluginName.equals(packageName)) {
                            detectFace(imagePath, callback);
                        }
                        break;

                    case 2:
                        showToast(R.string.plugin_install_failed);
                        break;

                    case 3:
                        showToast(R.string.plugin_need_restart);
                        break;

                    default:
                        // do nothing
                        break;
                }
            }
        });
    }

    /**
     * Posts to the main thread, so it can be called from the install callback or from any other
     * thread.
     */
    void showToast(final int resId) {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
