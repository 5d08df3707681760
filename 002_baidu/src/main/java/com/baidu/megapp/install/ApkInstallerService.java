package com.baidu.megapp.install;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.baidu.megapp.pm.MAPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a plugin APK in the installer process and reports the result: copies the source
 * ("assets://path" or "file://path") to the package's install file and reads its version.
 */
public class ApkInstallerService extends IntentService {

    public ApkInstallerService() {
        super("ApkInstallerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String packageName = intent.getStringExtra(MAPackageManager.EXTRA_PACKAGE_NAME);
        String src = intent.getStringExtra(MAPackageManager.EXTRA_SRC_FILE);
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(src)) {
            return;
        }
        MAPackageManager manager = MAPackageManager.getInstance(this);
        File target = manager.getInstallFile(packageName);
        File temp = new File(target.getPath() + ".tmp");
        try {
            InputStream in = src.startsWith("assets://")
                    ? getAssets().open(src.substring("assets://".length()))
                    : new FileInputStream(src.startsWith("file://") ? src.substring("file://".length()) : src);
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
        } catch (IOException e) {
            temp.delete();
            manager.handleInstallFailed(packageName, src, String.valueOf(e));
            return;
        }
        String version = "";
        PackageInfo info = getPackageManager().getPackageArchiveInfo(target.getPath(), 0);
        if (info != null) {
            version = info.versionCode + ":" + info.versionName;
        }
        manager.handleInstallSuccess(this, packageName, null, 0, null, version, null);
    }
}
