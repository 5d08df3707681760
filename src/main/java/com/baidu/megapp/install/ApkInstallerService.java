package com.baidu.megapp.install;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.baidu.megapp.pm.ISignatureVerify;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.megapp.util.LogUtils;
import com.baidu.megapp.util.MegUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a plugin APK in the installer process and reports the result: copies the source
 * ("assets://path" or "file://path") to the package's install file and reads its version. A file
 * that is no APK, is another package's, or whose signature the host's ISignatureVerify (the
 * loader's setting, MegUtils) refuses is not installed. The result goes to
 * ApkInstallerResultService through its InstallResultCallback binder.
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
        PackageInfo info;
        try {
            boolean fromAssets = src.startsWith("assets://");
            String path = src.startsWith("file://") ? src.substring("file://".length()) : src;
            InputStream in = fromAssets
                    ? getAssets().open(src.substring("assets://".length()))
                    : new FileInputStream(path);
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // the APK read is the copy of an asset, the named file itself otherwise
            info = getPackageManager().getPackageArchiveInfo(fromAssets ? temp.getPath() : path,
                    PackageManager.GET_SIGNATURES);
            checkApk(packageName, fromAssets, info, target);
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
        } catch (IOException e) {
            temp.delete();
            reportResult(packageName, src, null, String.valueOf(e));
            return;
        }
        reportResult(packageName, src, info.versionCode + ":" + info.versionName, null);
    }

    /**
     * Refuses (IOException) a file that is no APK, one of another package, or one whose signature
     * the host's check refuses (given the signatures of the version installed now, if any).
     */
    private void checkApk(String packageName, boolean fromMainPackage, PackageInfo info, File installed)
            throws IOException {
        if (info == null) {
            throw new IOException("not an apk");
        }
        if (!packageName.equals(info.packageName)) {
            throw new IOException("apk of " + info.packageName + ", not " + packageName);
        }
        ISignatureVerify verify = MegUtils.getSignatureVerify();
        if (verify != null) {
            Signature[] old = null;
            if (installed.exists()) {
                PackageInfo oldInfo = getPackageManager().getPackageArchiveInfo(installed.getPath(),
                        PackageManager.GET_SIGNATURES);
                old = oldInfo == null ? null : oldInfo.signatures;
            }
            if (!verify.checkSignature(packageName, fromMainPackage, old, info.signatures)) {
                throw new IOException("signature refused");
            }
        }
    }

    /**
     * Binds ApkInstallerResultService and hands it the result (version set: installed; else the
     * failure), then lets it go. Bound with the application context, which outlives this service.
     */
    private void reportResult(final String packageName, final String src, final String version,
                              final String failure) {
        final Context app = getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                InstallResultCallback callback = InstallResultCallback.Stub.asInterface(service);
                try {
                    if (failure == null) {
                        callback.handleInstallSuccess(packageName, src, null, 0, null, version, null);
                    } else {
                        callback.handleInstallFailed(packageName, src, failure);
                    }
                } catch (RemoteException e) {
                    LogUtils.log("MegLocalLogTracker", "ApkInstallerService report " + packageName + " " + e);
                }
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!app.bindService(new Intent(app, ApkInstallerResultService.class), connection, Context.BIND_AUTO_CREATE)) {
            LogUtils.log("MegLocalLogTracker", "ApkInstallerService cannot bind the result service for " + packageName);
        }
    }
}
