/*
 * Bound service that hands install results to the package manager. onBind returns a single
 * InstallResultCallback stub, and each of its two calls forwards its arguments to the matching
 * MAPackageManager method, with this service as the Context.
 */
package com.baidu.megapp.install;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.baidu.megapp.pm.MAPackageManager;

/**
 * 小App在安装后（成功或者失败），回调service
 *
 */
public class ApkInstallerResultService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return resultBinder;
    }

    /**
     * One binder is created per service object and returned for every bind.
     */
    private final InstallResultCallback.Stub resultBinder = new InstallResultCallback.Stub() {

        @Override
        public void handleInstallSuccess(String pkgName, String srcPath, String label, int uid, String ownerId,
                String version, String module) throws RemoteException {
            MAPackageManager.getInstance(ApkInstallerResultService.this).handleInstallSuccess(
                    ApkInstallerResultService.this, pkgName, label, uid, ownerId, version, module);
        }

        @Override
        public void handleInstallFailed(String packageName, String fileName, String exception)
                throws RemoteException {
            MAPackageManager.getInstance(ApkInstallerResultService.this).handleInstallFailed(packageName, fileName,
                    exception);
        }

    };

}
