/*
 * Application startup: saves the singleton instance and a main-thread Handler, then picks which
 * metadata key holds the cast SDK app key. It verifies that key with HappyCastManager and only
 * logs the outcome. It then registers a local broadcast receiver for the help and kick-off
 * actions. The key choice depends on whether the chat activity class can be loaded and on the
 * package name suffix. runOnUiThread posts work to the main looper through the saved handler.
 */
package com.baidu.hi.hpOfficeScreen;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.hi.apssdk.BaseApplication;
import com.baidu.hi.apssdk.ChatActivityProbe;
import com.baidu.hi.hpOfficeScreen.auth.AppKeyLoader;
import com.baidu.hi.hpOfficeScreen.receiver.WirelessReceiver;
import com.baidu.hi.utils.LogUtil;
import com.hpplay.hpcastsdk.controler.mirror.HappyCastManager;

public class WirelessScreenApplication extends BaseApplication {

    private static final String PLUGIN_KEY = "hp_app_key_plugin";
    private static final String PLUGIN_LOCAL_KEY = "hp_app_key_plugin_local";
    private static final String DEBUG_KEY = "hp_app_key_debug";
    private static final String RELEASE_KEY = "hp_app_key";

    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static WirelessScreenApplication instance;
    private Handler handler;

    public static WirelessScreenApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());

        // E.g. with the chat class missing and a package ending in ".local", the key is
        // hp_app_key_plugin_local. With the chat class present and a package ending in ".debug",
        // it is hp_app_key_debug. Otherwise it is the plugin key or the release key.
        String appkeyMetadata = !ChatActivityProbe.isChatAvailable() ?
                (getPackageName().endsWith(".local") ? PLUGIN_LOCAL_KEY :
                PLUGIN_KEY) : (getPackageName().endsWith(".debug") ? DEBUG_KEY :
                RELEASE_KEY);

        final String key = AppKeyLoader.getAppKey(this, appkeyMetadata);
        LogUtil.d("WirelessScreen", "---metaData---" + key);
        // A failed verification is only logged; startup carries on regardless.
        LogUtil.d("WirelessScreen", !HappyCastManager.verifyAppkey(getApplicationContext(), key) ?
                "HPCastSDK Auth failed!!" + getPackageName() : "HPCastSDK Auth successfully!!");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.baidu.hi.wireless.event.SHOW_HELP");
        intentFilter.addAction("com.baidu.hi.wireless.event.KICK_OFF");

        manager.registerReceiver(new WirelessReceiver(), intentFilter);

        setupPlugins();
    }

    private void setupPlugins() {
    }

    public void runOnUiThread(Runnable action) {
        // Actions posted before onCreate are silently dropped, since the handler is still null
        // then.
        if (handler != null) {
            handler.post(action);
        }
    }
}
