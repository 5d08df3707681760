package com.baidu.megapp.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.baidu.hi.plugin.HiPluginAPIManager;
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerServiceTest {

    /** A plugin APK installed from a local file is copied into the plugin folder and recorded. */
    @Test
    public void installFromLocalFileRecordsThePackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "plugin.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[]{'P', 'K', 3, 4, 1, 2, 3});
        out.close();
        final List<String> heard = new ArrayList<String>();

        HiPluginAPIManager.getInstance().startInstallFromLocal(app, "com.example.cast", apk.getPath(),
                new IInstallCallBack() {
                    @Override
                    public void onPacakgeInstalled(String packageName) {
                        heard.add("installed " + packageName);
                    }

                    @Override
                    public void onPackageInstallFail(String packageName, String status, String detail) {
                        heard.add("failed " + packageName);
                    }
                });
        Intent install = shadowOf(app).getNextStartedService();
        assertEquals(ApkInstallerService.class.getName(), install.getComponent().getClassName());
        Robolectric.buildIntentService(ApkInstallerService.class, install).create().handleIntent();

        assertEquals("[installed com.example.cast]", heard.toString());
        MAPackageManager manager = MAPackageManager.getInstance(app);
        MAPackageInfo info = manager.getPackageInfo("com.example.cast");
        assertNotNull(info);
        assertEquals(7, new File(info.srcApkPath).length());
        assertTrue(manager.isPackageInstalled("com.example.cast"));
        assertEquals(info.srcApkPath, ApkInstaller.getInstalledApkFile(app, "com.example.cast").getPath());
    }
}
