/*
 * Defines a Binder interface with a single no-argument callback, onCallback, together with the
 * stub and proxy that carry it between processes. The real object extends LoadContextCallbackStub.
 * Another process gets a LoadContextCallbackProxy from asInterface, and calling onCallback on it
 * sends TRANSACTION_onCallback, which the stub's onTransact turns back into onCallback on the real
 * object.
 */
package com.baidu.searchbox.aps.invoker.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LoadContextCallback extends IInterface {
    void onCallback() throws android.os.RemoteException;

    abstract class LoadContextCallbackStub extends Binder implements LoadContextCallback {
        public LoadContextCallbackStub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, so callers
            // in the same process skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.baidu.searchbox.aps.plugin.process.LoadContextCallback interface,
         * generating a proxy if needed.
         */
        public static LoadContextCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local match means the binder lives in this process and is used directly;
            // otherwise calls go through a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof LoadContextCallback))) {
                return ((LoadContextCallback) iin);
            }
            return new LoadContextCallbackProxy(obj);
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
                case TRANSACTION_onCallback: {
                    // Rejects a parcel whose interface token is not DESCRIPTOR before the callback
                    // runs.
                    data.enforceInterface(DESCRIPTOR);
                    this.onCallback();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class LoadContextCallbackProxy implements LoadContextCallback {
            private IBinder remote;

            LoadContextCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCallback() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call that waits for the reply; readException
                    // then rethrows any exception the stub reported.
                    remote.transact(TRANSACTION_onCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_onCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public static final java.lang.String DESCRIPTOR = "com.baidu.searchbox.aps.plugin.process.LoadContextCallback";
}
