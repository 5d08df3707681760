/*
 * Runs the invoke Activity's logic. onCreate sets up the loading view and handler, then
 * handleAction parses the launching Intent's extras into a BaseExtra and gives the host
 * InvokeActivityInterface the first chance to handle it. Otherwise it either calls a plugin method
 * or opens a plugin Activity. A method call keeps the Activity open with the loading view shown
 * until a load-context or result callback fires, and handleFinishInCallback lets only the first of
 * these hide the view and call the interface's finish on the main thread. Opening by intent or
 * package name returns a result code at once, which is dispatched before the Activity finishes.
 */
package com.baidu.searchbox.aps.invoker.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.baidu.megapp.util.MegUtils;
import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.ui.PluginLoadingView;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.activator.TargetActivatorProxy;
import com.baidu.searchbox.aps.invoker.dispatch.PluginInvokeDispatcher;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.PluginInvoker;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public class PluginInvokeActivityHelper {

    private Context mAppContext;
    private InvokeActivityInterface mInterface;

    private PluginLoadingView mLoadingView;
    private Handler mHandler;
    /**
     * Set once, under the helper's lock, by the first finishing callback and never reset, so a
     * helper instance finishes at most once.
     */
    private boolean mHasFinished = false;

    public static final String INVOKE_ACTION = "com.baidu.searchbox.plugin.action.INVOKE";

    /**
     * Extra keys read by parseBaseExtra. Flag arrives as a decimal string, loading and
     * params_encoded use "1" for true, and third_invoke is a real boolean extra.
     */
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_METHOD_NAME = "method_name";
    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_PARAMS_ENCODED = "params_encoded";
    public static final String EXTRA_INTENT = "intent";
    public static final String EXTRA_CLASS = "class";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_LOADING = "loading";
    public static final String EXTRA_FLAG = "flag";
    public static final String EXTRA_THIRD_INVOKE = "third_invoke";

    /**
     * handleAction calls the host hooks in this order: parseExtraInHost(Intent),
     * parseExtraInHost(Intent, BaseExtra), then handleActionInHost. finish is called only on the
     * method-call path.
     */
    public interface InvokeActivityInterface {

        /**
         * 解析宿主自定义的Extra
         * @param intent
         * @return 解析完成的结果，后续会传递给handleAction方法
         */
        Object[] parseExtraInHost(Intent intent);

        /**
         * 解析宿主自定义Extra，会放到BaseExtra中
         * @param intent
         * @param baseExtra
         */
        void parseExtraInHost(Intent intent, BaseExtra baseExtra);

        /**
         * 处理宿主自定义的Action类型
         * @param intent
         * @param baseExtra
         * @param hostExtras 通过parseExtraInHost解析出的结果对象
         * @return 若返回true，不再处理公共逻辑；否则会继续处理公共逻辑
         */
        boolean handleActionInHost(Intent intent, BaseExtra baseExtra, Object[] hostExtras);

        /**
         * 插件方法调用结束后由PluginInvokeActivityHelper回调，用于关闭页面
         */
        void finish();
    }

    /**
     * Extra基类
     */
    public static class BaseExtra {
        /**
         * Filled by parseBaseExtra and possibly adjusted by the host. An empty packageName ends
         * handling, and a non-empty methodName selects a method call. Otherwise a parsed intent is
         * preferred over a plain package launch.
         */
        public String packageName;
        public String methodName;
        public Intent intent;
        public String clazz;
        public String params;
        public String from;
        public int flag;
        public boolean needLoading;
        public boolean thirdInvoke;
    }

    public PluginInvokeActivityHelper(Context context, InvokeActivityInterface invokeInterface) {
        mAppContext = context.getApplicationContext();
        this.mInterface = invokeInterface;
    }

    private void handleAction(Activity activity, Intent intent) {

        // Parsed before the host hooks run, so the host can read or overwrite any field before the
        // branch is chosen.
        BaseExtra baseExtra = parseBaseExtra(intent);

        // Placeholder that every dispatching path overwrites with the launch result before it is
        // dispatched.
        int resCode = -1000000; //为了防止和正常返回值重复
        boolean needFinish = true;
        boolean needDispatchFinish = false;
        Object[] hostExtras = null;

        // Without an interface, host extras stay null and only the common logic runs.
        if (mInterface != null) {
            hostExtras = mInterface.parseExtraInHost(intent);
            mInterface.parseExtraInHost(intent, baseExtra);
            // The host has consumed the action, so the Activity closes without any plugin call or
            // dispatch.
            if (mInterface.handleActionInHost(intent, baseExtra, hostExtras)) {
                activity.finish();
                return;
            }
        }

        // With no package there is nothing to open, so the Activity finishes without dispatching a
        // result.
        if (TextUtils.isEmpty(baseExtra.packageName)) {
            activity.finish();
            return;
        }
        // Method-call path: the Activity is not finished here, because one of the two callbacks
        // finishes it later through the interface.
        if (!TextUtils.isEmpty(baseExtra.methodName)) {
            showLoadingView();
            needFinish = false;
            // Both callbacks route to handleFinishInCallback, and its guard makes whichever fires
            // first the only one with effect.
            PluginInvoker.LoadContextCallback loadContextCallback = new PluginInvoker.LoadContextCallback() {
                @Override
                public void onCallback() {
                    handleFinishInCallback();
                }
            };
            InvokeCallback invokeCallback = new InvokeCallback() {
                @Override
                public void onResult(int resCode, String resultStr) {
                    handleFinishInCallback();
                }
            };
            handleInvoke(baseExtra.packageName, baseExtra.methodName, baseExtra.from, baseExtra.params, loadContextCallback, invokeCallback, baseExtra.flag, hostExtras);
        } else {
            // Launch path: a URI-parsed Intent is retargeted at the package; without one, the
            // package itself is launched.
            if (baseExtra.intent != null) {
                resCode = handleIntent(baseExtra.packageName, baseExtra.intent, baseExtra.clazz, baseExtra.flag, hostExtras);
            } else {
                resCode = handlePackageName(baseExtra.packageName, baseExtra.flag, hostExtras, baseExtra.thirdInvoke);
            }
            needDispatchFinish = true;
        }
        if (needDispatchFinish) {
            //方法调用的结果由回调处理，只有直接打开插件时才分发结果
            boolean isPackageInstalled = PluginCache.getInstance(baseExtra.packageName).isInstallInvokeMethod(mAppContext, baseExtra.methodName);
            PluginInvokeDispatcher.dispatchInvoke(mAppContext, resCode, baseExtra.packageName, baseExtra.methodName, baseExtra.from, baseExtra.flag, hostExtras,
                    isPackageInstalled);
        }
        if (needFinish) {
            activity.finish();
        }
    }

    /**
     * May be called from any thread. The check-and-set is done under the lock, while UI work is
     * posted to the main-looper handler created in onCreate.
     */
    private void handleFinishInCallback() {
        synchronized (this) {
            if (mHasFinished) {
                return;
            }
            mHasFinished = true;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                hideLoadingView();
                if (mInterface != null) {
                    mInterface.finish();
                }
            }
        });
    }

    /**
     * Records a timing start when plugin speed debugging is on, then launches a copy so the parsed
     * Intent is not altered. An empty clazz still sets the package, with an empty class name.
     */
    private int handleIntent(String packageName, Intent intent, String clazz, int flag, Object[] hostExtras) {
        if (MegUtils.isCallPluginSpeedDebug()) {
            MegUtils.sCallPluginSpeedTime = System.currentTimeMillis();
        }

        Intent newIntent = new Intent(intent);
        if (TextUtils.isEmpty(clazz)) {
            newIntent.setComponent(new ComponentName(packageName, ""));
        } else {
            newIntent.setComponent(new ComponentName(packageName, clazz));
        }

        return TargetActivatorProxy.loadTargetAndRun(PluginManager.getAppContext(), newIntent, flag, hostExtras);
    }

    private void handleInvoke(String packageName, String methodName, String from, String params, PluginInvoker.LoadContextCallback loadContextCallback, InvokeCallback invokeCallback, int flag, Object[] hostExtras) {
        PluginInvoker.invokePlugin(PluginManager.getAppContext(), packageName, methodName, from, params, loadContextCallback, invokeCallback, null, flag, hostExtras);
    }

    /**
     * Same timing hook as handleIntent, then launches by package alone, forwarding thirdInvoke.
     */
    private int handlePackageName(String packageName, int flag, Object[] hostExtras, boolean thirdInvoke) {
        if (MegUtils.isCallPluginSpeedDebug()) {
            MegUtils.sCallPluginSpeedTime = System.currentTimeMillis();
        }
        return TargetActivatorProxy.loadTargetAndRun(PluginManager.getAppContext(), packageName, flag, hostExtras, thirdInvoke);
    }

    private void hideLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Missing extras give null strings, flag 0 and both booleans false; params and intent go
     * through the decoding helpers below.
     */
    private BaseExtra parseBaseExtra(Intent intent) {
        BaseExtra baseExtra = new BaseExtra();
        baseExtra.packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        baseExtra.methodName = intent.getStringExtra(EXTRA_METHOD_NAME);
        baseExtra.params = parseExtraParams(intent.getStringExtra(EXTRA_PARAMS), intent.getStringExtra(EXTRA_PARAMS_ENCODED));
        baseExtra.intent = parseExtraIntent(intent.getStringExtra(EXTRA_INTENT));
        baseExtra.clazz = intent.getStringExtra(EXTRA_CLASS);
        baseExtra.from = intent.getStringExtra(EXTRA_FROM);
        baseExtra.flag = parseExtraFlag(intent.getStringExtra(EXTRA_FLAG));
        baseExtra.needLoading = TextUtils.equals("1", intent.getStringExtra(EXTRA_LOADING));
        baseExtra.thirdInvoke = intent.getBooleanExtra(EXTRA_THIRD_INVOKE, false);
        return baseExtra;
    }

    /**
     * A non-numeric string falls back to 0, the same as when the flag is absent. For example, "16"
     * gives 16, while "abc" or null gives 0.
     */
    private int parseExtraFlag(String flagStr) {
        int flag = 0;
        if (!TextUtils.isEmpty(flagStr)) {
            try {
                flag = Integer.valueOf(flagStr);
            } catch (NumberFormatException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * Tries the string as an intent-scheme URI first. If that fails, it URL-decodes once and tries
     * again, so a percent-encoded URI that fails the first parse can succeed on the second. If
     * both fail, it returns null, which sends handleAction to the package-name launch.
     */
    private Intent parseExtraIntent(String intentUri) {
        Intent intent = null;
        if (!TextUtils.isEmpty(intentUri)) {
            try {
                intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
            if (intent == null) {
                String decodeIntentUri = null;
                try {
                    decodeIntentUri = URLDecoder.decode(intentUri, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    if (BaseConfiger.isDebug()) {
                        e1.printStackTrace();
                    }
                } catch (Exception e2) {
                    if (BaseConfiger.isDebug()) {
                        e2.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(decodeIntentUri)) {
                    try {
                        intent = Intent.parseUri(decodeIntentUri, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        if (BaseConfiger.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return intent;
    }

    /**
     * Decodes only when params_encoded is "1" and params is non-empty, so "a%3Db" becomes "a=b".
     * Otherwise, or if decoding throws, the value is returned unchanged.
     */
    private String parseExtraParams(String params, String paramsEncoded) {
        if (TextUtils.equals("1", paramsEncoded) && !TextUtils.isEmpty(params)) {
            try {
                params = URLDecoder.decode(params, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        return params;
    }

    private void showLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before handleAction because it creates mHandler and mLoadingView. The layout and
     * view id are looked up by name in host resources, and the show and hide helpers tolerate a
     * null view.
     */
    public void onCreate(Activity activity) {
        mHandler = new Handler(Looper.getMainLooper());
        activity.setContentView(ResourceUtils.getHostLayoutId("aps_invoker_plugin_invoke_layout"));
        mLoadingView = (PluginLoadingView)activity.findViewById(ResourceUtils.getHostIdId("aps_invoker_plugin_invoke_loading"));

        Intent intent = activity.getIntent();
        // With no Intent, the Activity closes without parsing or dispatching anything.
        if (intent == null) {
            activity.finish();
            return;
        }

        handleAction(activity, intent);
    }
}
