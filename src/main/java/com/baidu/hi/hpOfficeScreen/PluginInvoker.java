/*
 * Entry point called by the plugin host. getMethodList advertises the one supported method name,
 * and invoke handles calls to it. invoke first copies the host application's resource
 * configuration onto the context when that context is an MAApplication, then stores the callback
 * in pendingCallback. For "startWireless" it launches the main screen and reports result 0.
 * startWirelessActivity parses the optional JSON param: display values become intent extras, while
 * server host and port go into the CastManager singleton before the activity starts.
 */
package com.baidu.hi.hpOfficeScreen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.baidu.hi.hpOfficeScreen.cast.CastManager;
import com.baidu.hi.hpOfficeScreen.ui.MainActivity;
import com.baidu.megapp.ma.MAApplication;
import com.baidu.searchbox.plugin.api.IPluginInvoker;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责对接插件可以调用的接口，并提供主类给插件容器调用
 */
public class PluginInvoker implements IPluginInvoker {

    /**
     * Static, so the last callback is reachable from other classes; each invoke call overwrites
     * it.
     */
    public static InvokeCallback pendingCallback;

    @Override
    public Set<String> getMethodList() {
        Set<String> methodList = new HashSet<String>();

        // 接口说明：可传入参数param
        methodList.add("startWireless");

        return methodList;
    }

    @Override
    public void invoke(final Context context, String pkgname, final String method, final String param,
                       InvokeCallback callback, InvokeListener[] listeners) {
        // 同步宿主应用的资源配置
        if (context instanceof MAApplication) {
            Configuration configuration = ((MAApplication) context).getApplicationProxy().getResources().getConfiguration();
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }

        Log.d("PluginInvoker", "--method--" + method + "     --param--" + param +
                "      --packageName---" + context.getPackageName());
        // Stored before the method check, so a call with an unknown method name still replaces the
        // saved callback.
        pendingCallback = callback;
        if ("startWireless".equals(method)) {
            startWirelessActivity(context, param);
            // Reported as soon as startActivity returns, not when the screen finishes; unknown
            // methods never call the callback.
            callback.onResult(0, null);
        }
    }

    /**
     * 开启主页面
     *
     * @param params 传入参数
     */
    public void startWirelessActivity(Context context, String params) {
        Intent intent = new Intent(context, MainActivity.class);
        // Required because the context may not be an Activity, and starting an activity from a
        // non-Activity context needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With null params the activity starts with no extras and CastManager is left unchanged.
        if (null != params) {
            try {
                // A JSON error is caught below, but extras and settings applied before it are kept
                // and the activity still starts; e.g. a non-numeric port throws after title and
                // serverUrl were already applied.
                JSONObject jsonObject = new JSONObject(params);
                if (jsonObject.has("immersive")) {
                    intent.putExtra("immersive", jsonObject.getString("immersive"));
                }
                if (jsonObject.has("title")) {
                    intent.putExtra("title", jsonObject.getString("title"));
                }
                if (jsonObject.has("serverUrl")) {
                    Log.d("PluginInvoker", "---server_url----" + jsonObject.getString("serverUrl"));
                    CastManager.getInstance().setServiceHost(jsonObject.getString("serverUrl"));
                }
                if (jsonObject.has("port")) {
                    Log.d("PluginInvoker", "---port----" + jsonObject.getInt("port"));
                    CastManager.getInstance().setServicePort(jsonObject.getInt("port"));
                }
                if (jsonObject.has("wirelessCode")) {
                    intent.putExtra("wirelessCode", jsonObject.getString("wirelessCode"));
                }
                if (jsonObject.has("remoteCount")) {
                    // optInt yields 0 for a non-numeric remoteCount, whereas getInt for port
                    // throws instead.
                    intent.putExtra("remoteCount", jsonObject.optInt("remoteCount"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        context.startActivity(intent);
    }
}
