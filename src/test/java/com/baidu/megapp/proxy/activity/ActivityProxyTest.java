/*
 * Launches a plugin activity through TargetActivator and checks that it ends up hosted in
 * ActivityProxy. installPlugin writes a stub APK at the manager's install location and registers
 * archive info listing PluginScreen as the package's activity. It then records the install with
 * handleInstallSuccess, without running the installer service. The launch is driven by hand:
 * loadTargetAndRun starts RootActivity; building RootActivity starts ActivityProxy; building the
 * proxy runs the plugin screen inside it. nextStarted polls for each start, idling the main looper
 * between tries.
 */
package com.baidu.megapp.proxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.logic.CoreHost;
import com.baidu.megapp.api.TargetActivator;
import com.baidu.megapp.ma.MAActivity;
import com.baidu.megapp.pm.MAPackageManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityProxyTest {

    private static final String PLUGIN = "com.example.screenplugin";

    /** A plugin's activity, as its APK would hold it: it shows a text and hears its lifecycle. */
    public static class PluginScreen extends MAActivity {
        /**
         * The field is static, so it holds every PluginScreen instance's lifecycle calls, in
         * order, for the life of the test class.
         */
        static String heard = "";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            TextView text = new TextView(this);
            text.setText("plugin screen");
            setContentView(text);
            heard += "create ";
        }

        @Override
        public void onResume() {
            heard += "resume";
        }
    }

    /** An installed plugin: its APK as the system reads it (package, the activity above), and its record. */
    private static void installPlugin(Application app) throws Exception {
        MAPackageManager manager = MAPackageManager.getInstance(app);
        File apk = manager.getInstallFile(PLUGIN);
        // The plugin folder may not exist yet, so its directories are made before the stub APK is
        // written.
        apk.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[]{'P', 'K', 3, 4});
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLUGIN;
        ActivityInfo activity = new ActivityInfo();
        activity.name = PluginScreen.class.getName();
        activity.packageName = PLUGIN;
        activity.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[]{activity};
        // The archive info is registered under the APK's absolute path.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
        // Records the plugin as installed directly, so no installer service or signature check is
        // involved.
        manager.handleInstallSuccess(app, PLUGIN, null, 0, null, "1:1.0", null);
    }

    private static Intent nextStarted(Application app, Class<?> proxy) throws InterruptedException {
        // Polls for up to 20 seconds: each round idles the main looper so posted work runs, then
        // checks the next started activity. Starts of other classes are dropped. Returns null on
        // timeout, which the assertNotNull calls catch.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && proxy.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** A plugin activity launched through the loader shows its view in ActivityProxy, which runs its lifecycle. */
    @Test
    public void launchedPluginActivityShowsInTheProxy() throws Exception {
        Application app = CoreHost.start();
        installPlugin(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PLUGIN, PluginScreen.class.getName()));
        TargetActivator.loadTargetAndRun(host, intent, null);
        Intent root = nextStarted(app, RootActivity.class);
        assertNotNull(root);
        // setup runs RootActivity's create, start and resume, and that sequence is what leads to
        // the ActivityProxy start checked next.
        Robolectric.buildActivity(RootActivity.class, root).setup();
        Intent proxyIntent = nextStarted(app, ActivityProxy.class);
        assertNotNull(proxyIntent);

        ActivityController<ActivityProxy> controller = Robolectric.buildActivity(ActivityProxy.class, proxyIntent).setup();
        ActivityProxy proxy = controller.get();
        assertTrue(proxy.getTarget() instanceof PluginScreen);
        // The first child of the content frame is the TextView that PluginScreen set, so the proxy
        // is showing the plugin's own view.
        View content = ((android.view.ViewGroup) proxy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("plugin screen", ((TextView) content).getText().toString());
        // onCreate appends "create " with a trailing space and onResume appends "resume". The
        // string therefore also proves the order of the two calls.
        assertEquals("create resume", PluginScreen.heard);
        controller.pause().stop().destroy();
    }
}
