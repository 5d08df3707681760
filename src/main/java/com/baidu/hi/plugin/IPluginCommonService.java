/*
 * Binder interface with three calls, getBaiduId, getItHelp and getParm, laid out in the standard
 * AIDL form. Stub is the serving side: onTransact matches the transaction code, checks the
 * interface token, calls the abstract method and writes "no exception" followed by the result.
 * Proxy is the client side: it writes the token, makes a blocking transact and reads the exception
 * and the result in the same order. asInterface hands back the local Stub when the binder lives in
 * the same process, and a Proxy otherwise. Transaction codes and the parcel layout must match on
 * both sides.
 */
package com.baidu.hi.plugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPluginCommonService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public abstract static class Stub extends Binder implements com.baidu.hi.plugin.IPluginCommonService {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact; a mismatch makes the stub reject the call with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.baidu.hi.plugin.IPluginCommonService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Attaching the descriptor lets queryLocalInterface find this object, so callers in
            // the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.baidu.hi.plugin.IPluginCommonService interface,
         * generating a proxy if needed.
         */
        public static com.baidu.hi.plugin.IPluginCommonService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy wrapping null.
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the caller is in this process and gets the Stub
            // itself, so calls run directly without a transaction.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.baidu.hi.plugin.IPluginCommonService))) {
                return ((com.baidu.hi.plugin.IPluginCommonService) iin);
            }
            // Otherwise each call goes through the remote binder via a new Proxy.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without running any interface method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBaiduId: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getBaiduId();
                    // "No exception" is written before the result, matching the proxy's
                    // readException then read order.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getItHelp: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getItHelp();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getParm: {
                    data.enforceInterface(DESCRIPTOR);
                    com.baidu.hi.plugin.PluginParam _result = this.getParm();
                    reply.writeNoException();
                    // A leading int marks whether a value follows: 1 for a PluginParam, 0 for
                    // null, which the proxy reads back in getParm.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not listed here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are offsets 0, 1 and 2 from FIRST_CALL_TRANSACTION; the Proxy sends these same
         * constants, so both sides must use the same order.
         */
        static final int TRANSACTION_getBaiduId = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getItHelp = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getParm = (IBinder.FIRST_CALL_TRANSACTION + 2);

        private static class Proxy implements com.baidu.hi.plugin.IPluginCommonService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public java.lang.String getBaiduId() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make a blocking call that waits for the reply parcel.
                    mRemote.transact(Stub.TRANSACTION_getBaiduId, _data, _reply, 0);
                    // Rethrows any exception the stub wrote, before the result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getItHelp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getItHelp, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public com.baidu.hi.plugin.PluginParam getParm() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                com.baidu.hi.plugin.PluginParam _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getParm, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag means the service returned null; otherwise the parcelable is
                    // rebuilt through its CREATOR.
                    if ((0 != _reply.readInt())) {
                        _result = com.baidu.hi.plugin.PluginParam.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    public java.lang.String getBaiduId() throws RemoteException;

    public long getItHelp() throws RemoteException;

    public com.baidu.hi.plugin.PluginParam getParm() throws RemoteException;
}
