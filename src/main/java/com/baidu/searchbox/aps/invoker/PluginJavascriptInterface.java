/*
 * A bridge for string-based calls, such as those from JavaScript, that each take a JSON options
 * string, read fields like package_name, and then query the installed version, start an install or
 * invoke a plugin method. Results go back through onResultInHost as the caller's callback name
 * plus a result string, and listener names become InvokeListener objects that forward progress to
 * onProgressInHost. The class holds no per-call state, so every call parses its own options. JSON
 * errors are swallowed, with a stack trace only in debug builds. A missing required field reports
 * a failure code, but only when a callback name was given.
 */
package com.baidu.searchbox.aps.invoker;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.center.activator.TargetActivatorProxy;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;
import com.baidu.searchbox.plugin.api.PluginInvoker;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginJavascriptInterface {

    private static final String TAG = "PluginJavascriptInterface";

    /**
     * A mutable holder filled from the options JSON, which parseInvokePluginOptionsInHost(String,
     * InvokeParams) may change before the plugin is invoked.
     */
    public static class InvokeParams {

        public String packageName;
        public String methodName;
        public String from;
        public String params;
        public int flag;
    }

    public void getInstalledPluginVersion(String options, final String callback) {
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "getInstalledPluginVersion: options=" + options);
            Log.d(TAG, "getInstalledPluginVersion: callback=" + callback);
        }
        // Empty options return at once, without calling back, even when a callback name was
        // passed.
        if (TextUtils.isEmpty(options)) {
            return;
        }

        String packageName = null;
        // getString throws when package_name is missing, so packageName stays null; options "{}"
        // therefore reports "-1".
        try {
            JSONObject json = new JSONObject(options);
            packageName = json.getString("package_name");
        } catch (JSONException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(packageName)) {
            if (!TextUtils.isEmpty(callback)) {
                onResultInHost(callback, "-1");
            }
            return;
        }

        PluginInstallManager installMananger = PluginInstallManager.getInstance(PluginManager.getAppContext());
        long version = installMananger.getInstalledVersion(packageName);
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "getInstalledPluginVersion: version=" + version);
        }
        if (!TextUtils.isEmpty(callback)) {
            // The version is sent as decimal text through String.valueOf.
            onResultInHost(callback, String.valueOf(version));
        }
    }

    public void installPlugin(String options) {
        installPlugin(options, null);
    }

    public void installPlugin(String options, final String callback) {
        if (TextUtils.isEmpty(options)) {
            return;
        }

        String packageName = null;
        // optLong falls back to -1 when "version" is missing or not numeric; if package_name fails
        // first, version is never read, but the empty-name check returns before it is used.
        long version = -1;
        try {
            JSONObject json = new JSONObject(options);
            packageName = json.getString("package_name");
            version = json.optLong("version", -1);
        } catch (JSONException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(packageName)) {
            if (!TextUtils.isEmpty(callback)) {
                // A missing package name reports "0" here, whereas getInstalledPluginVersion
                // reports "-1".
                onResultInHost(callback, "0");
            }
            return;
        }

        installPlugin(packageName, version, callback);
    }

    private void installPlugin(String packageName, long version, final String callback) {
        TargetActivatorProxy.doInstall(PluginManager.getAppContext(),
                packageName,
                version,
                TextUtils.isEmpty(callback) ? null : new PluginInstallCallback() {
                    @Override
                    public void onResult(String name, int resultCode, String extra) {
                        onResultInHost(callback, String.valueOf(resultCode));
                    }
                });
    }

    public void invokePlugin(String options) {
        invokePlugin(options, null);
    }

    public void invokePlugin(String options, String invokeOptions) {
        if (TextUtils.isEmpty(options)) {
            return;
        }

        InvokeParams params = new InvokeParams();
        InvokeCallback callback = null;
        InvokeListener[] listeners = null;
        // invokeOptions is parsed first, so the callback already exists to report a failure if the
        // options themselves are bad.
        if (!TextUtils.isEmpty(invokeOptions)) {
            try {
                JSONObject invokeJson = new JSONObject(invokeOptions);
                // optString returns "" for missing keys, which the create helpers turn into null,
                // so there is no result callback or listener.
                String callbackStr = invokeJson.optString("callback");
                String listenersStr = invokeJson.optString("listeners");
                callback = createInvokeCallback(callbackStr);
                listeners = createInvokeListenerArray(listenersStr);
            } catch (JSONException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
        }

        // A failure partway through stops the reading at that field: without package_name,
        // method_name, params, from and flag are never read.
        try {
            JSONObject json = new JSONObject(options);
            params.packageName = json.getString("package_name");
            params.methodName = json.getString("method_name");
            params.params = json.optString("params");
            params.from = json.optString("from");
            params.flag = json.optInt("flag", 0);
        } catch (JSONException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }

        // For example, {"package_name":"a"} throws on method_name, so the callback receives -1
        // with null data, which is sent to the host as {"status_code":-1}.
        if (TextUtils.isEmpty(params.packageName) || TextUtils.isEmpty(params.methodName)) {
            if (callback != null) {
                callback.onResult(-1, null);
            }
            return;
        }

        // Both hooks receive the raw options string: the first returns the extras passed as the
        // last argument, and the second can edit params before its fields are read below.
        Object[] extras = parseInvokePluginOptionsInHost(options);
        parseInvokePluginOptionsInHost(options, params);
        Context context = PluginManager.getAppContext();
        PluginInvoker.invokePlugin(context,
                params.packageName,
                params.methodName,
                params.from,
                params.params,
                null,
                callback,
                listeners,
                params.flag,
                extras);
    }

    /**
     * An empty callback name gives null, so the invocation carries no result callback.
     */
    private InvokeCallback createInvokeCallback(final String callback) {
        return TextUtils.isEmpty(callback) ? null : new InvokeCallback() {
            @Override
            public void onResult(int code, String result) {
                String resultStr = createInvokePluginResult(code, result);
                onResultInHost(callback, resultStr);
            }
        };
    }

    /**
     * status_code is always present and data only when it is non-null; for example, code 0 with
     * data "ok" becomes {"status_code":0,"data":"ok"}.
     */
    private String createInvokePluginResult(int code, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("status_code", code);
            if (data != null) {
                json.put("data", data);
            }
        } catch (JSONException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    private InvokeListener[] createInvokeListenerArray(String listeners) {
        InvokeListener[] invokeListeners = null;
        if (!TextUtils.isEmpty(listeners)) {
            try {
                JSONArray array = new JSONArray(listeners);
                // The set drops duplicate and empty names, so each name gets exactly one listener;
                // HashSet order is undefined, so the array order may differ from the JSON order.
                Set<String> listenerSet = new HashSet<String>();
                for (int i = 0; i < array.length(); i++) {
                    String listener = array.getString(i);
                    if (TextUtils.isEmpty(listener)) {
                        continue;
                    }
                    listenerSet.add(listener);
                }
                // The array is sized after removing duplicates, so ["a","a",""] gives one
                // listener.
                invokeListeners = new InvokeListener[listenerSet.size()];
                int index = 0;
                for (final String listener : listenerSet) {
                    invokeListeners[index++] = new InvokeListener() {
                        @Override
                        public String onExecute(String result) {
                            onProgressInHost(listener, result);
                            return null;
                        }
                    };
                }
            } catch (JSONException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        return invokeListeners;
    }

    /**
     * Receives a listener name and the progress text for it.
     */
    protected abstract void onProgressInHost(String arg0, String arg1);

    /**
     * Receives a callback name and its result string, which is a number for the version and
     * install calls and JSON for plugin invocation.
     */
    protected abstract void onResultInHost(String arg0, String arg1);

    protected void parseInvokePluginOptionsInHost(String options, InvokeParams params) {}

    protected abstract Object[] parseInvokePluginOptionsInHost(String arg0);

}
