/*
 * Exercises MAPackageManager install requests, callers waiting on a running install, and deletion,
 * under Robolectric. A request that gets past the manager's own checks starts ApkInstallerService.
 * The test pulls that start intent from the shadow application, runs the service by hand with
 * handleIntent, and then idles the main looper so results posted there reach the callbacks.
 * CoreHost.start runs before each test. Any start of the app's core service is skipped by
 * nextInstall. Signing and archive info come from ApkInstallerServiceTest's helpers.
 */
package com.baidu.megapp.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.baidu.hi.logic.CoreHost;
import com.baidu.megapp.install.ApkInstallerService;
import com.baidu.megapp.install.ApkInstallerServiceTest;
import com.baidu.megapp.install.IInstallCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MAPackageManagerTest {

    /**
     * All recorders append to this one list, each entry prefixed with the recorder's name, so
     * assertions check both who heard and in what order.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        CoreHost.start();
    }

    private IInstallCallBack recorder(final String name) {
        return new IInstallCallBack() {
            @Override
            public void onPacakgeInstalled(String packageName) {
                heard.add(name + " installed " + packageName);
            }

            @Override
            public void onPackageInstallFail(String packageName, String status, String detail) {
                // The second argument is recorded as the status, such as no_file; the detail
                // argument is not recorded.
                heard.add(name + " failed " + packageName + " " + status);
            }
        };
    }

    /** The next start of the installer, or null: a start of the app's core service is passed over. */
    private static Intent nextInstall(Application app) {
        Intent started;
        // The loop body is empty: each started service that is not the installer is dropped. When
        // the queue runs dry, null is returned.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !ApkInstallerService.class.getName().equals(started.getComponent().getClassName())) {
            // the core service, which a login of the app starts
        }
        return started;
    }

    /** Missing sources fail at once or in the installer; nothing is recorded for them. */
    @Test
    public void missingSourcesFailAndRecordNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MAPackageManager manager = MAPackageManager.getInstance(app);

        // A path that does not exist fails at once with no_file. With no built-in APK,
        // installBuildinApk fails with no_buildin_apk. Neither starts the installer, so
        // nextInstall gives null.
        manager.installApkFile("com.example.a", new File(app.getCacheDir(), "none.apk").getPath(), recorder("file"));
        manager.installBuildinApk("com.example.a", recorder("assets"));
        assertEquals("[file failed com.example.a no_file, assets failed com.example.a no_buildin_apk]", heard.toString());
        assertNull(nextInstall(app));

        // the file goes away between the request and the installer's run
        File apk = new File(app.getCacheDir(), "gone.apk");
        // An empty file is created so the request passes the manager's check at request time. It
        // is deleted before the installer runs.
        new FileOutputStream(apk).close();
        manager.installApkFile("com.example.b", apk.getPath(), recorder("gone"));
        apk.delete();
        Intent install = nextInstall(app);
        Robolectric.buildIntentService(ApkInstallerService.class, install).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gone failed com.example.b file://" + apk.getPath(), heard.get(2));
        assertNull(manager.getPackageInfo("com.example.b"));
        assertFalse(manager.isPackageInstalled("com.example.b"));
    }

    /**
     * A caller asking for a package while its install runs waits for that install; once installed
     * it hears at once; deleting removes the APK and the record, a second delete finds nothing.
     */
    @Test
    public void waitingCallersInstalledPackagesAndDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MAPackageManager manager = MAPackageManager.getInstance(app);
        Signature signer = new Signature(new byte[]{1});
        ApkInstallerServiceTest.signHost(app, signer);
        File apk = ApkInstallerServiceTest.apk(app, "c.apk", "com.example.c", signer);

        manager.installApkFile("com.example.c", apk.getPath(), recorder("first"));
        // Asked while the first install is still pending, packageAction starts no second
        // installer, which the null below proves. The second caller hears only when the first
        // install finishes.
        manager.packageAction("com.example.c", recorder("second"));
        Intent install = nextInstall(app);
        assertNull(nextInstall(app));
        Robolectric.buildIntentService(ApkInstallerService.class, install).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the package is installed, a new caller is answered at once: the list already holds
        // its entry without another installer run or looper idle.
        manager.packageAction("com.example.c", recorder("third"));
        assertEquals("[first installed com.example.c, second installed com.example.c, third installed com.example.c]",
                heard.toString());

        final List<String> deleted = new ArrayList<String>();
        IPackageDeleteObserver observer = new IPackageDeleteObserver() {
            @Override
            public void packageDeleted(String packageName, int returnCode) {
                deleted.add(packageName + ":" + returnCode);
            }
        };
        // The APK path is read before deleting, because the record is gone afterwards.
        String path = manager.getPackageInfo("com.example.c").srcApkPath;
        manager.deletePackage("com.example.c", observer);
        manager.deletePackage("com.example.c", observer);
        // The first delete reports 1. The second finds no package and reports 2.
        assertEquals("[com.example.c:1, com.example.c:2]", deleted.toString());
        assertFalse(new File(path).exists());
        assertTrue(manager.getInstalledApps().isEmpty());
    }
}
