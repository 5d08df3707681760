/*
 * Thin wrappers that send calls to named plugins through HiPluginAPIManager.invokePlugin, each
 * fixing the target package and filling the same fixed arguments ("" , null, listener array, 0,
 * null). Callers supply the method name and a parameter string, and results come back through the
 * given InvokeCallback. Wrappers that accept an InvokeListener wrap it in a one-element array, or
 * pass null when there is none. armoneyPlugin first asks for camera permission and invokes only
 * when it is granted. commonPlugin takes package, method and parameters from an ApsPluginEntity
 * and wraps the ResultCallback in an ApsPluginCallback.
 */
package com.baidu.hi.plugin;

import android.app.Activity;
import android.content.Context;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.entity.json.ApsPluginEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;

import java.util.List;

/**
 * 插件业务API封装类
 *
 */
public class HiPluginImpl {
    private static final String TAG = "HiPluginImpl";

    /**
     * volatile lets getInstance's unsynchronized first null check see a fully constructed
     * instance.
     */
    private static volatile HiPluginImpl mInstance = null;

    public static final String PROXY_PACKAGE_NAME = "com.baidu.hi.proxyplugin";
    public static final String TXT_READER_PACKAGE_NAME = "com.baidu.hi.txtreader";
    public static final String PDF_PACKAGE_NAME = "com.baidu.hi.pdfviewer";
    public static final String OFFICE_PACKAGE_NAME = "com.baidu.hi.office";
    public static final String FACE_PACKAGE_NAME = "com.baidu.hi.face";
    public static final String LARGE_PIC_PREVIEWER_PACKAGE_NAME = "com.baidu.hi.largeimageviewer";

    public static final String ARMONEY_PACKAGE_NAME = "com.baidu.hi.qr";

    private static final String PHONE_NUMBER_PACKAGE_NAME = "com.baidu.hi.phonenumber";

    private static final String BEEP_PACKAGE_NAME = "com.baidu.hi.beepplugin";

    private static final String TTS_PACKAGE_NAME = "com.baidu.hi.ttsplugin";

    // lcv插件包名
    public static final String LCV_PACKAGE_NAME = "com.baidu.hi.lcvplugin";

    /**
     * Lazily builds a single instance with double-checked locking; the class keeps no state, so
     * every caller shares it.
     */
    public static HiPluginImpl getInstance() {
        if (mInstance == null) {
            synchronized (HiPluginImpl.class) {
                if (mInstance == null) {

                    mInstance = new HiPluginImpl();
                }
            }
        }
        return mInstance;
    }

    public void matchPhoneNumber(final Context context, final String content, final InvokeCallback invokeCallback) {
        LogUtil.d(TAG, "APS_DEV::matchPhoneNumber");
        // With a null context the call returns before any plugin is invoked, so invokeCallback is
        // never called.
        if (context == null) {
            return;
        }
        // Calls the plugin's "matchPhoneNumber" method, with the content to scan passed as the
        // parameter string.
        HiPluginAPIManager.getInstance().invokePlugin(context, PHONE_NUMBER_PACKAGE_NAME,
                                                           "matchPhoneNumber", "", content, null, invokeCallback, null, 0, null);

    }

    /**
     * 启动文档类插件
     * 调用接口："startPlugin"
     * @param packageName 文档插件包名
     * @param params 插件参数
     * @param invokeCallback 回调
     */
    public void documentViewer(Context context, String packageName, String params, InvokeCallback invokeCallback) {
        LogUtil.d(TAG, "APS_DEV::documentViewer packageName: " + packageName + " param: " + params);
        // The caller picks which document plugin to use through packageName, but the method is
        // always "startPlugin".
        HiPluginAPIManager.getInstance().invokePlugin(context, packageName,
                "startPlugin", "", params, null, invokeCallback, null, 0, null);

    }

    /**
     * 调用人脸检测识别插件
     * @param params 插件参数
     * @param invokeCallback 回调
     */
    public void detectFace(Context context, String params, InvokeCallback invokeCallback) {
        LogUtil.d(TAG, "APS_DEV::faceDetect");
        // Always calls "detectFace" on the face package; params are passed through unchanged.
        HiPluginAPIManager.getInstance().invokePlugin(context, FACE_PACKAGE_NAME,
                "detectFace", "", params, null, invokeCallback, null, 0, null);
    }

    /**
     * 统一的调用插件的接口
     * @param entity 插件对象
     * @param callback 结果回调
     */
    public void commonPlugin(Context context, ApsPluginEntity entity, ResultCallback callback) {
        // entity is dereferenced straight away, so it must be non-null; its package, method and
        // parameters decide the whole call, and the callback gets the context and entity along
        // with the caller's ResultCallback.
        HiPluginAPIManager.getInstance().invokePlugin(context, entity.getPackageName(),
                entity.getMethodName(), "", entity.getPluginParam(), null,
                new ApsPluginCallback(context, entity, callback), null, 0, null);
    }

    /**
     * 调用beep插件
     * @param methodName 方法名
     * @param params 插件参数
     * @param invokeCallback 回调
     * @param invokeListener 回调
     */
    public void beepPlugin(Context context, String methodName, String params, InvokeCallback invokeCallback, InvokeListener invokeListener) {
        // The plugin API takes listeners as an array, so a single listener becomes a one-element
        // array and a missing one stays null instead of an empty array.
        InvokeListener invokeListenerBuffer[] = null;
        if (null != invokeListener) {
            invokeListenerBuffer = new InvokeListener[1];
            invokeListenerBuffer[0] = invokeListener;
        }
        HiPluginAPIManager.getInstance().invokePlugin(context, BEEP_PACKAGE_NAME,
                methodName, "", params, null, invokeCallback, invokeListenerBuffer, 0, null);
    }

    /**
     * 调用代理插件
     * @param methodName 方法名
     * @param params 插件参数
     * @param invokeCallback 回调
     * @param invokeListener 回调
     */
    public void proxyPlugin(Context context, String methodName, String params, InvokeCallback invokeCallback, InvokeListener invokeListener) {
        // Same listener wrapping as beepPlugin, aimed at the proxy package.
        InvokeListener invokeListenerBuffer[] = null;
        if (null != invokeListener) {
            invokeListenerBuffer = new InvokeListener[1];
            invokeListenerBuffer[0] = invokeListener;
        }
        HiPluginAPIManager.getInstance().invokePlugin(context, PROXY_PACKAGE_NAME,
                methodName, "", params, null, invokeCallback, invokeListenerBuffer, 0, null);
    }

    public void armoneyPlugin(final Context context, final String methodName, final String params,
                              final InvokeCallback invokeCallback, final InvokeListener invokeListener) {
        // A non-Activity context falls back to the top activity, because the permission request is
        // built from an Activity.
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = BaseBridgeActivity.getTopActivity();
        }
        // Asks for camera permission and delivers the result on the main thread; the plugin is
        // invoked only from the granted branch.
        PermissionRequester.RequestBuilder.with(activity).camera()
                .withCallback(new PermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode, List<String> deniedPermissions, Object[] grantedPermissions) {
                        // The listener array is built inside the callback, so it exists only once
                        // permission is granted.
                        InvokeListener invokeListenerBuffer[] = null;
                        if (null != invokeListener) {
                            invokeListenerBuffer = new InvokeListener[1];
                            invokeListenerBuffer[0] = invokeListener;
                        }
                        HiPluginAPIManager.getInstance().invokePlugin(context, ARMONEY_PACKAGE_NAME,
                                methodName, "", params, null, invokeCallback, invokeListenerBuffer, 0, null);
                    }

                    // On denial nothing is invoked, so neither invokeCallback nor invokeListener
                    // is ever called.
                    @Override
                    public void onPermissionDenied(int requestCode, List<String> deniedPermissions, Object[] grantedPermissions, boolean[] isDeniedNeverAsk) {
                    }
                }).setCallbackOnMain(true).check();
    }

    /**
     * 调用TTS插件
     * @param method 方法名
     * @param param 具体TTS调用参数
     * @param invokeCallback 回调
     */
    public void startTTsPlugin(final Context context, final String method, final String param, InvokeCallback invokeCallback) {
        // Forwards method and param unchanged to the TTS package, with no listener.
        HiPluginAPIManager.getInstance().invokePlugin(context, TTS_PACKAGE_NAME,
                method, "", param, null, invokeCallback, null, 0, null);
    }

    /**
     * 调用lcv插件
     * @param method 方法名
     * @param param 具体调用参数
     * @param invokeCallback 回调
     */
    public void lcvPlugin(final Context context, final String method, final String param, InvokeCallback invokeCallback) {
        // Forwards method and param unchanged to the lcv package, with no listener.
        HiPluginAPIManager.getInstance().invokePlugin(context, LCV_PACKAGE_NAME,
                method, "", param, null, invokeCallback, null, 0, null);
    }
}
