/*
 * Follows what happens when a feature's plugin is listed but not installed. A plugin record is
 * offered to the plugin database, commonPlugin is invoked from a running activity, and the test
 * checks the result code given to the callback and the dialog left showing. A second test checks
 * that the download manager can start its download activity from an application context instead of
 * an activity.
 */
package com.baidu.hi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.entity.json.ApsPluginEntity;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.plugin.ui.HiPluginDownloadActivity;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginNotInstalledTest {

    /**
     * An empty concrete subclass, so Robolectric has an activity of the bridge base type to set up
     * and pass to commonPlugin.
     */
    public static class Screen extends BaseBridgeActivity {
    }

    /** A feature whose plugin is listed but not installed hears "not installed" and offers its install. */
    @Test
    public void invokingAMissingPluginOffersItsInstall() throws Exception {
        Application app = CoreHost.start();
        Plugin plugin = new Plugin("com.example.missing");
        plugin.name = "Reader";
        plugin.version = 3;
        plugin.enable = true;
        plugin.visible = true;
        // The record is only offered from the network and nothing installs it, so the plugin is
        // known but missing.
        PluginDBManager.getInstance(app).handleNet(plugin);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        ApsPluginEntity entity = new ApsPluginEntity();
        entity.setPackageName("com.example.missing");
        entity.setMethodName("startPlugin");
        entity.setCancelFinish(false);
        final List<Integer> heard = new ArrayList<Integer>();
        HiPluginImpl.getInstance().commonPlugin(screen, entity, new ResultCallback<Integer>() {
            @Override
            public void call(Integer code) {
                heard.add(code);
            }
        });
        // Lets the main-looper work posted by commonPlugin run, including showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        // The callback must fire exactly once, with -2.
        assertEquals("[-2]", heard.toString());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        // The prompt's expected text is the plugin_alert_title string filled with the record's
        // name and an empty second argument.
        String text = app.getString(R.string.plugin_alert_title, "Reader", "");
        assertTrue(containsText(prompt.getWindow().getDecorView(), text));
        // Finishes the activity once the checks are done.
        screen.finish();
    }

    /**
     * Searches the view tree depth first. It returns true at the first TextView whose whole text
     * equals the given string, and false if there is none; a view that is neither a TextView nor a
     * ViewGroup gives false.
     */
    private static boolean containsText(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The download manager opens a plugin's download page from the application context too. */
    @Test
    public void theDownloadPageOpensFromTheApplicationContext() throws Exception {
        Application app = CoreHost.start();
        HiPluginDownloadManager.getInstance(app).startDownloadActivity(app, "com.example.scan", "Scan", 10);
        // A null intent here would mean startDownloadActivity started nothing.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(HiPluginDownloadActivity.class.getName(), started.getComponent().getClassName());
    }
}
