/*
 * Binder interface that lets one process pass an invoke-info string to a listener in another
 * process and get a string result back. asInterface picks the in-process Stub or a Proxy2 around a
 * remote binder. The proxy writes the token and the argument, blocks on transact, then reads the
 * returned string. The stub's onTransact reads the argument, calls handleInvoke, and writes the
 * exception marker followed by the result. Unlike the two callback interfaces beside it, this one
 * returns data in the reply parcel.
 */
package com.baidu.searchbox.aps.invoker.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 跨进程的插件调用监听接口
 */
public interface InvokeListener2 extends IInterface {
    /**
     * The returned string may be null; it travels through the reply unchanged.
     */
    String handleInvoke(String invokeInfo) throws RemoteException;

    abstract class Stub extends Binder implements InvokeListener2 {
        private static final String DESCRIPTOR = "com.baidu.searchbox.aps.plugin.process.InvokeListener";

        static final int TRANSACTION_handleInvoke= (1);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.baidu.searchbox.aps.plugin.process.InvokeListener interface,
         * generating a proxy if needed.
         */
        public static InvokeListener2 asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof InvokeListener2))) {
                return ((InvokeListener2) iin);
            }
            // Every call on the returned proxy becomes a blocking transaction on the remote
            // binder.
            return new InvokeListener2.Stub.Proxy2(obj);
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
                case TRANSACTION_handleInvoke: {
                    data.enforceInterface(DESCRIPTOR);
                    String invokeInfo = data.readString();
                    // When called remotely, this runs on a binder thread of the receiving process,
                    // not on its main thread.
                    String invokeResult = this.handleInvoke(invokeInfo);
                    // The marker must precede the result because the proxy calls readException
                    // before readString.
                    reply.writeNoException();
                    reply.writeString(invokeResult);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy2 implements InvokeListener2 {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String handleInvoke(String invokeInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Stays null only while transact or readException is failing. In that case the
                // exception propagates after the parcels are recycled, and this value is never
                // returned.
                String handleInvokeResult = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(invokeInfo);
                    this.remote.transact(TRANSACTION_handleInvoke, _data, _reply, 0);
                    _reply.readException();
                    // Reads the value the stub wrote after writeNoException.
                    handleInvokeResult = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return handleInvokeResult;
            }
        }
    }
}
