/*
 * Debug screen that drives a plugin's lifecycle by hand. The user types a package name, prefilled
 * with the default, and the buttons look up, install, uninstall, refresh network data, open plugin
 * screens or invoke a method in the plugin, each delegating to the HiPluginAPIManager singleton.
 * init runs at the end of onCreate: it creates the main-looper Handler, registers the update and
 * state listeners, and starts plugin initialisation on a background thread. Each result callback
 * turns its numeric code into a label, posts a Toast through mHandler and writes a debug log.
 * onDestroy removes the listeners under the same package name they were registered with.
 */
package com.baidu.hi.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.megapp.pm.MAPackageInfo;
import com.baidu.searchbox.aps.center.init.manager.PluginInitManager;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.install.api.PluginStateChangeListener;
import com.baidu.searchbox.aps.center.install.api.PluginUninstallCallback;
import com.baidu.searchbox.aps.center.net.manager.PluginNetManager;
import com.baidu.searchbox.plugin.api.InvokeCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: PluginDebugActivity
 * @PackageName: com.baidu.hi.plugin
 * 插件Debug界面，通过该界面可以测试插件的下载流程
 */

public class PluginDebugActivity extends Activity {

    private static final String TAG = "PluginDebugActivity";

    // 插件包名
    private static final String DEFAULT_PACKAGE_NAME = "com.hi.uber";

    // 插件内的调用函数名
    private static final String DEFAULT_INVOKE_METHOD = "test_invoke_host";

    /**
     * Holds the package name the user types, not a URL; every button reads it through
     * getInputPackageName.
     */
    private EditText mDownloadUrlView;

    /**
     * Set by startLoad and read by parseInstalledPackageInfo, so it must be assigned a non-null
     * value before that method runs.
     */
    private MAPackageInfo mInstalledPackageInfo;

    /**
     * Package name captured in init for the state-change listener, kept so onDestroy removes the
     * listener under the same name. Editing the text field later does not re-register the
     * listener.
     */
    private String mRegisteredPackageName;

    /**
     * Bound to the main looper in init, so posted Toasts and view updates run on the UI thread
     * whichever thread delivers a callback. It is null until init runs, and getInputPackageName
     * posts to it.
     */
    Handler mHandler;
    TextView mMessageView;

    /**
     * Registered in init and removed in onDestroy; it only logs.
     */
    private final PluginNetManager.UpdateListener mUpdateListener = new PluginNetManager.UpdateListener() {
        @Override
        public void onUpdated() {
            LogUtil.APSD(TAG, "PluginNetManager.UpdateListener.onUpdated");
        }
    };

    private final PluginStateChangeListener mPluginStateChangListener = new PluginStateChangeListener() {

        @Override
        public void onDownloadUpdate(String packageName, PluginInstallManager.DownloadProgressData downloadProgressData) {
            // Only logs byte progress; no view is updated.
            LogUtil.APSD(TAG, "PluginStateChangeListener.onDownloadUpdate "
                    + "packageName: " + packageName
                    + " totalBytes: " + downloadProgressData.totalBytes
                    + " currentBytes: " + downloadProgressData.currentBytes);
        }

        @Override
        public void onStateChanged(final String packageName, int status) {

            String info;

            // Maps the numeric state to a label for display: 0 to 3 give general labels, 10 to 14
            // INSTALL_ labels and 20 to 24 UPDATE_ labels, and any other code shows unknown. For
            // example, status 12 yields INSTALL_STATE_CODE_INSTALL_PAUSE.
            switch (status) {
                case 0:
                    info = "INSTALL_STATE_CODE_NO_DATA";
                    break;
                case 1:
                    info = "INSTALL_STATE_CODE_NOT_INSTALL";
                    break;
                case 2:
                    info = "INSTALL_STATE_CODE_INSTALLED";
                    break;
                case 3:
                    info = "INSTALL_STATE_CODE_HAS_UPDATE";
                    break;
                case 10:
                    info = "INSTALL_STATE_CODE_INSTALL_DOWNLOADING";
                    break;
                case 11:
                    info = "INSTALL_STATE_CODE_INSTALL_INSTALLING";
                    break;
                case 12:
                    info = "INSTALL_STATE_CODE_INSTALL_PAUSE";
                    break;
                case 13:
                    info = "INSTALL_STATE_CODE_INSTALL_NET_DATA";
                    break;
                case 14:
                    info = "INSTALL_STATE_CODE_INSTALL_ERROR";
                    break;
                case 20:
                    info = "INSTALL_STATE_CODE_UPDATE_DOWNLOADING";
                    break;
                case 21:
                    info = "INSTALL_STATE_CODE_UPDATE_INSTALLING";
                    break;
                case 22:
                    info = "INSTALL_STATE_CODE_UPDATE_PAUSE";
                    break;
                case 23:
                    info = "INSTALL_STATE_CODE_UPDATE_NET_DATA";
                    break;
                case 24:
                    info = "INSTALL_STATE_CODE_UPDATE_ERROR";
                    break;
                default:
                    info = "unknown";
                    break;
            }

            // Copied into a final local so the anonymous Runnable can capture it.
            final String message = info;

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PluginDebugActivity.this, message, Toast.LENGTH_LONG).show();
                }
            };

            // Posting keeps the Toast on the main thread regardless of which thread calls the
            // listener.
            mHandler.post(run);

            LogUtil.APSD(TAG, "PluginStateChangeListener.onStateChanged "
                    + "packageName: " + packageName
                    + " status: " + status
                    + " info: " + info);

        }
    };

    private final InvokeCallback mInvokeCallback = new InvokeCallback() {
        @Override
        public void onResult(int resultCode, String msg) {

            String info = "";

            // 0 maps to the success label and -1 through -4 to the other status labels; any other
            // code shows unknown.
            switch (resultCode) {
                case 0:
                    info = "STATUS_CODE_SUCCESS";
                    break;
                case -1:
                    info = "STATUS_CODE_NOT_SUPPORT";
                    break;
                case -2:
                    info = "STATUS_CODE_NOT_INSTALL";
                    break;
                case -3:
                    info = "STATUS_CODE_LOAD_CLASS_ERROR";
                    break;
                case -4:
                    info = "STATUS_CODE_INTERCEPT";
                    break;
                default:
                    info = "unknown";
                    break;
            }

            final String message = info;

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PluginDebugActivity.this, message, Toast.LENGTH_LONG).show();
                }
            };

            mHandler.post(run);

            LogUtil.APSD(TAG, "InvokeCallback.onResult: " + resultCode
                    + " status: " + info +
                    " info: " + msg);
        }
    };

    /**
     * Inflates the layout, prefills the package field with DEFAULT_PACKAGE_NAME and wires each
     * button. init runs last, so the prefilled name is the one the state listener registers for.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plugin_debug);

        mDownloadUrlView = findViewById(R.id.input_url_download);
        mDownloadUrlView.setText(DEFAULT_PACKAGE_NAME);
        mMessageView = findViewById(R.id.detail_message);

        Button loadBtn = findViewById(R.id.load_btn);
        loadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoad(getInputPackageName());
            }
        });

        Button installBtn = findViewById(R.id.install_btn);
        installBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startInstall(getInputPackageName());
            }
        });

        Button unInstallBtn = findViewById(R.id.unInstall_btn);
        unInstallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUninstall(getInputPackageName());
            }
        });

        Button updateBtn = findViewById(R.id.update_btn);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes plugin network data on demand, the same call that init's onFinish
                // makes after initialisation.
                HiPluginAPIManager.getInstance().updateNetData(PluginDebugActivity.this);
            }
        });

        Button centerBtn = findViewById(R.id.center_btn);
        centerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HiPluginAPIManager.getInstance().startPluginCenterActivity(PluginDebugActivity.this);
            }
        });

        Button detailBtn = findViewById(R.id.detail_btn);
        detailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HiPluginAPIManager.getInstance().startPluginDetailActivity(PluginDebugActivity.this);
            }
        });

        Button invokeBtm = findViewById(R.id.invoke_btn);
        invokeBtm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invokes DEFAULT_INVOKE_METHOD in the typed package; the outcome arrives in
                // mInvokeCallback.
                startInvoke(getInputPackageName(), DEFAULT_INVOKE_METHOD);
            }
        });

        init();
    }

    /**
     * Unregisters both listeners before super.onDestroy, passing mRegisteredPackageName so the
     * removal matches the registration made in init.
     */
    @Override
    protected void onDestroy() {
        HiPluginAPIManager.getInstance().removeUpdateListener(this, mUpdateListener);
        HiPluginAPIManager.getInstance().removeStateChangeListener(this, mRegisteredPackageName,
                mPluginStateChangListener);
        super.onDestroy();
    }

    /**
     * Returns the field text. When the field is empty, it posts a prompt Toast and returns an
     * empty string. Callers do not check for this, so the manager then receives "" as the package
     * name.
     */
    String getInputPackageName() {
        String packageName = mDownloadUrlView.getText().toString();

        if (TextUtils.isEmpty(packageName)) {

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PluginDebugActivity.this, "请输入插件包名", Toast.LENGTH_LONG).show();
                }
            };

            mHandler.post(run);

            packageName = "";
        }

        return packageName;
    }

    /**
     * Order matters: the Handler is created before getInputPackageName, which posts to it when the
     * field is empty.
     */
    private void init() {
        mHandler = new Handler(Looper.getMainLooper());

        HiPluginAPIManager.getInstance().addUpdateListener(this, mUpdateListener);
        mRegisteredPackageName = getInputPackageName();
        HiPluginAPIManager.getInstance().addStateChangeListener(this, mRegisteredPackageName,
                mPluginStateChangListener);
        // doInit runs on a separate thread named init_local_plugin_debug, so init returns without
        // waiting. When initialisation finishes, onFinish triggers updateNetData.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HiPluginAPIManager.getInstance().doInit(PluginDebugActivity.this, new PluginInitManager.InitCallback() {
                    @Override
                    public void onFinish() {
                        LogUtil.APSD(TAG, "PluginInitManager.InitCallback.onFinish");
                        HiPluginAPIManager.getInstance().updateNetData(PluginDebugActivity.this);
                    }

                    @Override
                    public void onInited(String pkgName) {
                        LogUtil.APSD(TAG, "PluginInitManager.InitCallback.onInited " + pkgName);
                    }
                });
            }
        }, "init_local_plugin_debug").start();
    }

    /**
     * Builds a JSON snapshot of the package name, version code and name, process mode and APK
     * path. On JSONException the stack trace is printed and the keys already added are returned.
     */
    private JSONObject parseInstalledPackageInfo() {

        MAPackageInfo packageInfo = mInstalledPackageInfo;
        JSONObject json = new JSONObject();

        try {
            json.put("packageName", packageInfo.packageName);
            json.put("versionCode", packageInfo.versionCode);
            json.put("verisonName", packageInfo.versionName);
            json.put("processMode", packageInfo.processMode);
            json.put("srcApkPath", packageInfo.srcApkPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Looks up the installed package info and stores it in mInstalledPackageInfo before parsing.
     * When found, the JSON is written straight to the message view on the calling thread; when
     * not, a not-found message and Toast are posted through mHandler.
     */
    void startLoad(String packageName) {

        mInstalledPackageInfo = HiPluginAPIManager.getInstance().getPackageInfo(this, packageName);

        if (mInstalledPackageInfo != null) {
            JSONObject json = parseInstalledPackageInfo();
            mMessageView.setText(json.toString());
        } else {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    mMessageView.setText("未找到安装信息");
                    Toast.makeText(PluginDebugActivity.this, "未找到安装信息", Toast.LENGTH_LONG).show();
                }
            };

            mHandler.post(run);
        }
    }


    /**
     * Starts an install for the given name. The callback maps result 1 to success, 2 to fail, 3 to
     * need-restart and 4 to cancel, then posts a Toast and logs. Its packageName parameter shadows
     * this method's argument and carries the name the manager reports.
     */
    void startInstall(String packageName) {

        final PluginInstallCallback installCallback = new PluginInstallCallback() {

            @Override
            public void onResult(final String packageName, int resultCode, String msg) {

                String info = "";

                switch (resultCode) {
                    case 1:
                        info = "RESULT_CODE_SUCCESS";
                        break;
                    case 4:
                        info = "RESULT_CODE_CANCEL";
                        break;
                    case 2:
                        info = "RESULT_CODE_FAIL";
                        break;
                    case 3:
                        info = "RESULT_CODE_NEED_RESTART";
                        break;
                    default:
                        info = "unknown";
                        break;
                }

                final String message = info;

                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PluginDebugActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                };

                mHandler.post(run);

                LogUtil.APSD(TAG, "PluginInstallCallback.onResult "
                        + "packageName: " + packageName
                        + " result: " + resultCode
                        + " status: " + info
                        + " info: " + msg);
            }
        };

        HiPluginAPIManager.getInstance().startInstall(this, packageName, installCallback);
    }

    /**
     * Uninstalls the named plugin. The callback treats result code 1 as success and every other
     * code as failure, posting a matching Toast either way.
     */
    void startUninstall(String packagename) {

        final PluginUninstallCallback uninstallCallback = new PluginUninstallCallback() {
            @Override
            public void onResult(String packageName, int resultCode) {

                LogUtil.APSD(TAG, "PluginUninstallCallback.onResult "
                        + "packageName: " + packageName
                        + " resultCode: " + resultCode);

                switch (resultCode) {
                    case 1: {

                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PluginDebugActivity.this, "卸载成功", Toast.LENGTH_LONG).show();
                            }
                        };

                        mHandler.post(run);

                        break;
                    }
                    default: {

                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PluginDebugActivity.this, "卸载失败", Toast.LENGTH_LONG).show();
                            }
                        };

                        mHandler.post(run);
                    }
                }
            }
        };

        HiPluginAPIManager.getInstance().uninstall(this, packagename, uninstallCallback);
    }

    /**
     * Calls the plugin method with a single argument, the string "Hello". The empty string, nulls
     * and numeric flag are passed through unchanged, and the status code comes back through
     * mInvokeCallback.
     */
    void startInvoke(String packageName, String methodName) {

        Object args[] = new Object[1];
        args[0] = "Hello";

        HiPluginAPIManager.getInstance().invokePlugin(this,
                packageName,
                methodName,
                "",
                null,
                null,
                mInvokeCallback,
                null,
                286261248,
                args);
    }
}
