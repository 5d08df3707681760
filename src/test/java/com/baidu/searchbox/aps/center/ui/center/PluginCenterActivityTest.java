/*
 * Robolectric tests of the plugin center's list page and a plugin's detail page, fed by records
 * written straight into the plugin database with handleNet, handleInstallStart and
 * handleInstalled. The pages fill their views some time after the activity is set up, so most
 * tests poll: sleep, drain the main looper, reread the view tree, and stop after a fixed number of
 * rounds before asserting. texts flattens a view tree into its visible strings in layout order, so
 * assertions can check both which labels show and where. The database and the network callback are
 * shared singletons, so the test that swaps the callback puts it back in a finally block.
 */
package com.baidu.searchbox.aps.center.ui.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.hpOfficeScreen.ui.MainActivity;
import com.baidu.megapp.ProxyEnvironment;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.ui.PluginActivityDialog;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;
import com.baidu.searchbox.aps.center.ui.detail.PluginDetailActivity;
import com.baidu.searchbox.aps.net.base.IResponseHandler;
import com.baidu.searchbox.aps.net.callback.NetCallbackManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginCenterActivityTest {

    /**
     * Builds an enabled, visible plugin record that handleNet can store; its download URL points
     * at the local machine rather than an outside server.
     */
    private static Plugin plugin(String packageName, String name, long version) {
        Plugin plugin = new Plugin(packageName);
        plugin.name = name;
        plugin.version = version;
        plugin.downloadUrl = "http://127.0.0.1/p.apk";
        plugin.enable = true;
        plugin.visible = true;
        return plugin;
    }

    /** Every text in the list, in order: section headers and plugin rows. */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, so blank labels add no entries and the index arithmetic
            // below (a title at i, its button at i + 1) holds.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            // Depth first in child order, so the list follows the layout from top to bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The plugin center lists an installed plugin and an offered one under their sections. */
    @Test
    public void listsInstalledAndOfferedPlugins() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PluginDBManager db = PluginDBManager.getInstance(context);
        // handleNet stores the server record, and the install start and installed calls then move
        // it into the installed state as the installer would.
        db.handleNet(plugin("com.example.installed", "Cast", 5));
        db.handleInstallStart("com.example.installed");
        db.handleInstalled("com.example.installed");
        // With only a server record, this plugin stays not installed.
        db.handleNet(plugin("com.example.offered", "Notes", 3));

        // setup() runs create, start and resume; the rows appear later, hence the polling loop
        // below.
        PluginCenterActivity activity = Robolectric.buildActivity(PluginCenterActivity.class).setup().get();
        // Ids and strings are looked up by name through ResourceUtils; this zone holds the section
        // headers and the plugin rows.
        LinearLayout root = (LinearLayout) activity.findViewById(ResourceUtils.getHostIdId("aps_center_item_zone"));
        String installed = activity.getString(ResourceUtils.getHostStringId("aps_center_plugin_category_installed"));
        String uninstalled = activity.getString(ResourceUtils.getHostStringId("aps_center_plugin_category_uninstalled"));
        List<String> shown = new ArrayList<String>();
        // Up to 200 rounds of 50 ms (about 10 seconds) until Notes shows; shown is cleared each
        // round so it holds only the latest tree.
        for (int i = 0; i < 200 && !shown.contains("Notes"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shown.clear();
            texts(root, shown);
        }

        // each row: its title, then its state button
        int cast = shown.indexOf("Cast");
        int notes = shown.indexOf("Notes");
        // indexOf gives -1 for a missing text: a missing installed header fails the 0 <= check,
        // and a missing Cast (-1) fails installed < cast, so this checks presence and order at
        // once.
        assertTrue(0 <= shown.indexOf(installed) && shown.indexOf(installed) < cast && cast < shown.indexOf(uninstalled));
        // A missing Notes is -1 and fails here as well.
        assertTrue(shown.indexOf(uninstalled) < notes);
        // The installed row's button carries the enter text and the offered row's carries the
        // install text.
        assertEquals(activity.getString(ResourceUtils.getHostStringId("aps_center_enter_plugin_text")), shown.get(cast + 1));
        assertEquals(activity.getString(ResourceUtils.getHostStringId("aps_center_install_plugin_text")), shown.get(notes + 1));
    }

    /** Brought back with a new intent asking for the bottom, the list scrolls down. */
    @Test
    public void aNewIntentsFocusScrollsTheList() throws Exception {
        PluginDBManager db = PluginDBManager.getInstance(RuntimeEnvironment.getApplication());
        // Fifteen rows give the list content taller than the scroll view, so there is room to
        // scroll.
        for (int i = 0; i < 15; i++) {
            db.handleNet(plugin("com.example.p" + i, "Plugin " + i, 1));
        }
        org.robolectric.android.controller.ActivityController<PluginCenterActivity> controller =
                Robolectric.buildActivity(PluginCenterActivity.class).setup();
        android.widget.ScrollView scroll = (android.widget.ScrollView) controller.get().findViewById(
                ResourceUtils.getHostIdId("aps_center_srollview"));
        LinearLayout root = (LinearLayout) controller.get().findViewById(ResourceUtils.getHostIdId("aps_center_item_zone"));
        // Waits until the zone has at least 15 children, so the content is in place before the
        // scroll request arrives.
        for (int i = 0; i < 200 && root.getChildCount() < 15; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // newIntent delivers onNewIntent with FOCUS_EXTRA set to View.FOCUS_DOWN, the request for
        // the bottom of the list.
        controller.newIntent(new Intent().putExtra(PluginCenterActivity.FOCUS_EXTRA, View.FOCUS_DOWN));
        // Pause then resume, the lifecycle an activity goes through when it is brought back to the
        // front.
        controller.pause().resume();
        // Up to 100 rounds (about 5 seconds) until the scroll position leaves 0.
        for (int i = 0; i < 100 && scroll.getScrollY() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(scroll.getScrollY() > 0);
    }

    /** A listed plugin's detail page shows its name, that it is not installed, and the install button. */
    @Test
    public void detailPageShowsThePlugin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PluginDBManager db = PluginDBManager.getInstance(context);
        db.handleNet(plugin("com.example.detail", "Whiteboard", 2));

        // The detail page finds its plugin through the package_name extra.
        android.content.Intent intent = new android.content.Intent(context,
                com.baidu.searchbox.aps.center.ui.detail.PluginDetailActivity.class).putExtra("package_name", "com.example.detail");
        android.app.Activity activity = Robolectric.buildActivity(
                com.baidu.searchbox.aps.center.ui.detail.PluginDetailActivity.class, intent).setup().get();
        LinearLayout zone = (LinearLayout) activity.findViewById(ResourceUtils.getHostIdId("aps_center_detail_zone"));
        List<String> shown = new ArrayList<String>();
        // Up to 100 rounds until the name appears.
        for (int i = 0; i < 100 && !shown.contains("Whiteboard"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shown.clear();
            texts(zone, shown);
        }
        // An exact match: the zone's only non-empty texts are the name, the not-installed state
        // and the install button, in that order.
        assertEquals("[Whiteboard, " + activity.getString(ResourceUtils.getHostStringId("aps_center_plugin_uninstalled"))
                + ", " + activity.getString(ResourceUtils.getHostStringId("aps_center_plugin_install")) + "]", shown.toString());
    }

    /**
     * When a plugin's control data can't be fetched, its detail page shows the network error, and
     * so does the page opened again for another such plugin.
     */
    @Test
    public void detailPageShowsTheNetworkErrorWhenControlFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each per-plugin data request fails at once through handleNetException(0) before
        // returning true; the list request returns false, the IP-list request does nothing, and
        // the cached IP list is empty.
        NetCallbackManager.getInstance(app).setNetDataCallback(new NetCallbackManager.NetDataCallback() {
            @Override
            public boolean getNetDataInHost(String packageName, IResponseHandler.ResponseCallback callback) {
                callback.handleNetException(0);
                return true;
            }

            @Override
            public boolean getNetDataListInHost(IResponseHandler.ResponseCallback callback) {
                return false;
            }

            @Override
            public void getMultiSourceIPList(String host, IResponseHandler.ResponseCallback callback) {
            }

            @Override
            public List<String> getCacheMultiSourceIPList(String host) {
                return new ArrayList<String>();
            }
        });
        try {
            ActivityController<PluginDetailActivity> controller = Robolectric.buildActivity(PluginDetailActivity.class,
                    new Intent(app, PluginDetailActivity.class).putExtra("package_name", "com.example.none")).setup();
            // A single drain with no polling is enough, because the callback fails synchronously
            // inside the request.
            shadowOf(Looper.getMainLooper()).idle();
            LinearLayout zone = (LinearLayout) controller.get().findViewById(ResourceUtils.getHostIdId("aps_center_detail_zone"));
            String error = app.getString(ResourceUtils.getHostStringId("aps_center_discovery_home_net_error"));
            List<String> shown = new ArrayList<String>();
            texts(zone, shown);
            assertTrue(shown.contains(error));

            // A second package through newIntent reuses the same activity and zone; the error has
            // to show for it too, not only on first creation.
            controller.newIntent(new Intent(app, PluginDetailActivity.class).putExtra("package_name", "com.example.other"));
            shadowOf(Looper.getMainLooper()).idle();
            shown.clear();
            texts(zone, shown);
            assertTrue(shown.contains(error));
        } finally {
            // Restores the shared callback so later tests take the default network path.
            NetCallbackManager.getInstance(app).setNetDataCallback(null);
        }
    }

    /**
     * An installed, up-to-date plugin's detail page offers Uninstall and its command: the command
     * runs the plugin (the cast screen opens), and Uninstall, confirmed, uninstalls it.
     */
    @Test
    public void anInstalledPluginsPageRunsItsCommandAndUninstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This package matches the cast plugin in the test APK resource, so its command can really
        // run.
        String pkg = "com.baidu.hi.hpOfficeScreen";
        Plugin plugin = plugin(pkg, "Cast", 3);
        // Marked removable; the test expects the Uninstall button to show.
        plugin.removable = true;
        // cmdList is a JSON array of commands; this one entry names the row "Start cast" and the
        // method startWireless on the plugin's package.
        plugin.cmdList = "[{\"name\":\"Start cast\",\"package\":\"" + pkg + "\",\"method\":\"startWireless\"}]";
        PluginDBManager db = PluginDBManager.getInstance(app);
        db.handleNet(plugin);
        db.handleInstallStart(pkg);
        db.handleInstalled(pkg);
        MAPackageManager manager = MAPackageManager.getInstance(app);
        InputStream apk = getClass().getResourceAsStream("/com/baidu/searchbox/plugin/api/cast-plugin.apk");
        // Copies the bundled APK to the file the package manager gives for this package, and
        // handleInstallSuccess then registers it; the version string begins with the record's
        // version 3.
        Files.copy(apk, manager.getInstallFile(pkg).toPath(), StandardCopyOption.REPLACE_EXISTING);
        apk.close();
        manager.handleInstallSuccess(app, pkg, null, 0, null, "3:1.0", null);

        Intent intent = new Intent(app, PluginDetailActivity.class).putExtra("package_name", pkg);
        // visible() attaches the window, which isShown needs before it can return true.
        Activity activity = Robolectric.buildActivity(PluginDetailActivity.class, intent).setup().visible().get();
        View uninstall = activity.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_feature_btn_uninstall"));
        LinearLayout commands = (LinearLayout) activity.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_capability"));
        // Polls until the first command row is added.
        for (int i = 0; i < 100 && commands.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(uninstall.isShown());
        assertTrue(commands.isShown());
        List<String> shown = new ArrayList<String>();
        texts(commands, shown);
        assertEquals("[Start cast]", shown.toString());

        // Clicks the row's aps_center_frame, which invokes the command through the plugin.
        commands.getChildAt(0).findViewById(ResourceUtils.getHostIdId("aps_center_frame")).performClick();
        Intent started = null;
        // Up to 200 rounds; any started intent that is not the plugin's MainActivity is discarded
        // and polling goes on, so other activities started first don't count.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            if (started != null && !MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                started = null;
            }
        }
        assertTrue(started != null);

        uninstall.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started activities without launching them, so the confirmation
        // dialog is built from the recorded intent and its positive button pressed.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        PluginActivityDialog confirm = Robolectric.buildActivity(PluginActivityDialog.class, dialog).setup().get();
        confirm.findViewById(ResourceUtils.getHostIdId("aps_base_positive_button")).performClick();
        // the plugin is open (its command ran): its install is marked for removal, its package kept until it closes
        for (int i = 0; i < 100 && !PluginGroupManager.getPluginGroup(app, pkg).installPlugin.needRemove; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(PluginGroupManager.getPluginGroup(app, pkg).installPlugin.needRemove);
        // the plugin closes with this test's app: a later test's app loads it anew
        ProxyEnvironment.destroyEnvironment(pkg, true);
    }
}
