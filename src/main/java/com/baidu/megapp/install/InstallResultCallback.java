/*
 * Carries the result of a plugin install across processes as a binder interface.
 * ApkInstallerService binds ApkInstallerResultService, wraps the returned binder with asInterface
 * and calls handleInstallSuccess or handleInstallFailed once. In the same process asInterface
 * returns the Stub itself, so the call is direct. Otherwise a Proxy writes the interface token and
 * each argument into a Parcel and transacts, and Stub.onTransact reads them back in the same order
 * and calls the method. The argument order and transaction codes must match on both sides.
 */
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

    /**
     * ApkInstallerService passes only pkgName, srcPath and version (as "versionCode:versionName");
     * label, ownerId and module are null and uid is 0.
     */
    void handleInstallSuccess(String pkgName, String srcPath, String label, int uid, String ownerId,
                              String version, String module) throws RemoteException;

    void handleInstallFailed(String packageName, String fileName, String exception) throws RemoteException;

    abstract class Stub extends Binder implements InstallResultCallback {
        /**
         * Doubles as the interface token that every Proxy call writes first and onTransact checks,
         * and as the key queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.baidu.megapp.install.InstallResultCallback";

        /**
         * Codes start at FIRST_CALL_TRANSACTION because lower values are reserved for system
         * transactions such as INTERFACE_TRANSACTION.
         */
        static final int TRANSACTION_handleInstallSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_handleInstallFailed = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface in the same process finds
            // it and skips the Parcel round trip.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The callback behind a binder: the Stub itself in its own process, else a Proxy that
         * sends the calls over the binder; null for a null binder.
         */
        public static InstallResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only for a local binder attached under this descriptor; a binder from
            // another process yields null and gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof InstallResultCallback) {
                return (InstallResultCallback) iin;
            }
            return new Proxy(obj);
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
                    // Rejects a parcel whose leading token isn't this DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    String srcPath = data.readString();
                    String label = data.readString();
                    int uid = data.readInt();
                    String ownerId = data.readString();
                    String version = data.readString();
                    String module = data.readString();
                    this.handleInstallSuccess(pkgName, srcPath, label, uid, ownerId, version, module);
                    // Lets the Proxy's readException return normally.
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
            // Codes this interface doesn't know go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements InstallResultCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void handleInstallSuccess(String pkgName, String srcPath, String label, int uid, String ownerId,
                                             String version, String module) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    data.writeString(srcPath);
                    data.writeString(label);
                    data.writeInt(uid);
                    data.writeString(ownerId);
                    data.writeString(version);
                    data.writeString(module);
                    // Flags 0 make the call synchronous, so it returns only after the receiver's
                    // onTransact has finished.
                    mRemote.transact(TRANSACTION_handleInstallSuccess, data, reply, 0);
                    // Rethrows on this side an exception that the receiving side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both pooled parcels even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void handleInstallFailed(String packageName, String fileName, String exception)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(fileName);
                    data.writeString(exception);
                    mRemote.transact(TRANSACTION_handleInstallFailed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
