/*
 * Stores a plugin record with handleNet, gives the connectivity service a connected Wi-Fi network,
 * then calls installPlugin as a web page would, with JSON options naming the package and a
 * callback name. The anonymous subclass fills in the three host hooks: progress is ignored, option
 * parsing returns null, and each result is recorded as callback:result. The test polls until a
 * result arrives and expects exactly one.
 */
package com.baidu.searchbox.aps.invoker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PluginJavascriptInterfaceTest {

    /**
     * A page's installPlugin with a callback name gets the install's result code under that name;
     * with the plugin server out of reach (its address is this machine) that is the failure code.
     */
    @Test
    public void installPluginReportsTheResultToThePageCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network for the install.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String pkg = "com.example.fromweb";
        Plugin plugin = new Plugin(pkg);
        plugin.name = "fromweb";
        plugin.version = 3;
        plugin.enable = true;
        plugin.visible = true;
        plugin.downloadUrl = "http://127.0.0.1/fromweb.apk";
        PluginDBManager.getInstance(app).handleNet(plugin);
        final List<String> results = new ArrayList<String>();
        PluginJavascriptInterface page = new PluginJavascriptInterface() {
            @Override
            protected void onProgressInHost(String listener, String result) {
            }

            @Override
            protected void onResultInHost(String callback, String result) {
                results.add(callback + ":" + result);
            }

            @Override
            protected Object[] parseInvokePluginOptionsInHost(String options) {
                return null;
            }
        };

        // The options name the package under package_name; the second argument is the name the
        // result comes back under.
        page.installPlugin("{\"package_name\":\"" + pkg + "\"}", "onInstalled");
        // Up to 300 rounds of 50 ms (about 15 seconds) for the result.
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one entry: the failure code 2 under the given callback name.
        assertEquals("[onInstalled:2]", results.toString());
    }
}
