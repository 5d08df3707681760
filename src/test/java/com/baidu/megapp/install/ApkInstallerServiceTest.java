package com.baidu.megapp.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.plugin.HiPluginAPIManager;
import com.baidu.hi.push.hicore.CoreService;
import com.baidu.megapp.pm.MAPackageInfo;
import com.baidu.megapp.pm.MAPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerServiceTest {

    private final List<String> heard = new ArrayList<String>();

    private final IInstallCallBack recorder = new IInstallCallBack() {
        @Override
        public void onPacakgeInstalled(String packageName) {
            heard.add("installed " + packageName);
        }

        @Override
        public void onPackageInstallFail(String packageName, String failReason, String extraInfo) {
            heard.add("failed " + packageName + " " + extraInfo);
        }
    };

    /** A plugin APK file as the system reads it: its package, version and signer. */
    public static File apk(Application app, String name, String packageName, Signature signer) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{'P', 'K', 3, 4});
        out.close();
        if (packageName != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionCode = 7;
            info.versionName = "1.7";
            info.signatures = new Signature[]{signer};
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
        }
        return file;
    }

    /** The app is signed with hostSigner. */
    public static void signHost(Application app, Signature hostSigner) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{hostSigner};
    }

    /** The installer runs the install asked of it (binding the result service shows as a start too). */
    private static void runInstaller(Application app) {
        Intent request;
        do {
            request = shadowOf(app).getNextStartedService();
        } while (!ApkInstallerService.class.getName().equals(request.getComponent().getClassName()));
        Robolectric.buildIntentService(ApkInstallerService.class, request).create().handleIntent();
    }

    private void install(Application app, File file) {
        HiPluginAPIManager.getInstance().startInstallFromLocal(app, "com.example.plugin", file.getPath(), recorder);
        runInstaller(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file that is no APK, another package's APK and an APK not signed as the app are refused. */
    @Test
    public void refusesWhatIsNoApkOrNotSignedAsTheApp() throws Exception {
        Application app = CoreHost.start();
        signHost(app, new Signature(new byte[]{1, 2, 3}));

        install(app, apk(app, "text.apk", null, null));
        install(app, apk(app, "other.apk", "com.example.other", new Signature(new byte[]{1, 2, 3})));
        install(app, apk(app, "stranger.apk", "com.example.plugin", new Signature(new byte[]{9, 9})));

        assertEquals("[failed com.example.plugin java.io.IOException: not an apk,"
                + " failed com.example.plugin java.io.IOException: apk of com.example.other, not com.example.plugin,"
                + " failed com.example.plugin java.io.IOException: signature refused]", heard.toString());
        MAPackageManager manager = MAPackageManager.getInstance(app);
        assertFalse(manager.isPackageInstalled("com.example.plugin"));
        assertFalse(manager.getInstallFile("com.example.plugin").exists());
    }

    /**
     * A plugin APK installed from a local file is copied into the plugin folder and recorded; the
     * installer's result reaches the package manager through the bound result service.
     */
    @Test
    public void theResultServiceHearsTheInstall() throws Exception {
        Application app = CoreHost.start();
        Signature signer = new Signature(new byte[]{4, 5, 6});
        signHost(app, signer);
        File file = apk(app, "plugin.apk", "com.example.plugin", signer);
        install(app, file);

        assertEquals("[installed com.example.plugin]", heard.toString());
        // the installer bound ApkInstallerResultService, handed it the result and let it go
        Intent bound;
        do {
            // a start of the app's core service, which a login of the app starts, is passed over
            bound = shadowOf(app).getNextStartedService();
        } while (bound != null && CoreService.class.getName().equals(bound.getComponent().getClassName()));
        assertEquals(ApkInstallerResultService.class.getName(), bound.getComponent().getClassName());
        MAPackageInfo info = MAPackageManager.getInstance(app).getPackageInfo("com.example.plugin");
        assertEquals(7, info.versionCode);
        assertEquals(4, new File(info.srcApkPath).length());
        assertEquals(info.srcApkPath, ApkInstaller.getInstalledApkFile(app, "com.example.plugin").getPath());
        int letGo = 0;
        for (ServiceConnection connection : shadowOf(app).getUnboundServiceConnections()) {
            if (connection.getClass().getName().startsWith(ApkInstallerService.class.getName())) {
                letGo++;
            }
        }
        assertEquals(1, letGo);
    }
}
