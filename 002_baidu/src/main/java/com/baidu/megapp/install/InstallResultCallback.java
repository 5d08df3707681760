package com.baidu.megapp.install;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder through which the installer reports a plugin install's result (success or failure) to
 * ApkInstallerResultService.
 */
public interface InstallResultCallback extends IInterface {

    void handleInstallSuccess(String pkgName, String srcPath, String label, int uid, String ownerId,
                              String version, String module) throws RemoteException;

    void handleInstallFailed(String packageName, String fileName, String exception) throws RemoteException;

    abstract class Stub extends Binder implements InstallResultCallback {
        private static final String DESCRIPTOR = "com.baidu.megapp.install.InstallResultCallback";

        static final int TRANSACTION_handleInstallSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_handleInstallFailed = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_handleInstallSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    String srcPath = data.readString();
                    String label = data.readString();
                    int uid = data.readInt();
                    String ownerId = data.readString();
                    String version = data.readString();
                    String module = data.readString();
                    this.handleInstallSuccess(pkgName, srcPath, label, uid, ownerId, version, module);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_handleInstallFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String fileName = data.readString();
                    String exception = data.readString();
                    this.handleInstallFailed(packageName, fileName, exception);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
