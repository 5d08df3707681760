package com.baidu.hi.plugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with three calls. Stub and Proxy must agree on the descriptor string and on
 * transaction codes 1 to 3.
 */
public interface PluginCommonService extends IInterface {

    public String getPluginName() throws RemoteException;

    /**
     * 获取agentid
     */
    public long getAgentId() throws RemoteException;

    /**
     * 获取pluginParam
     */
    public PluginParam getPluginParam() throws RemoteException;

    public abstract class Stub extends Binder implements PluginCommonService {

        /**
         * In the same process the local object is returned, so calls go through directly without
         * parceling. Otherwise the binder is wrapped in a Proxy. A null binder gives null.
         */
        public static PluginCommonService asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface iin = obj.queryLocalInterface("com.baidu.hi.plugin.IPluginCommonService");
            if (iin != null && iin instanceof PluginCommonService) {
                return (PluginCommonService) iin;
            }
            return new Proxy(obj);
        }

        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                // Replies with the descriptor so the other side can check which interface it
                // reached.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.baidu.hi.plugin.IPluginCommonService");
                    return true;
                case TRANSACTION_getPluginName:
                    // Rejects a call whose header token differs from this descriptor. Proxy writes
                    // the token with writeInterfaceToken.
                    data.enforceInterface("com.baidu.hi.plugin.IPluginCommonService");
                    final String _result = this.getPluginName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case TRANSACTION_getAgentId:
                    data.enforceInterface("com.baidu.hi.plugin.IPluginCommonService");
                    final long agentId = this.getAgentId();
                    reply.writeNoException();
                    reply.writeLong(agentId);
                    return true;
                case TRANSACTION_getPluginParam:
                    data.enforceInterface("com.baidu.hi.plugin.IPluginCommonService");
                    final PluginParam pluginParam = this.getPluginParam();
                    reply.writeNoException();

                    // An int marker goes before the object: 1 means a PluginParam follows and 0
                    // means null. Proxy reads the same marker before creating the object.
                    if (null != pluginParam) {
                        reply.writeInt(1);
                        pluginParam.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side: every call is marshalled into a Parcel. The codes passed to transact are
         * literals and must equal the TRANSACTION_ constants.
         */
        private static class Proxy implements PluginCommonService {
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getPluginName() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("com.baidu.hi.plugin.IPluginCommonService");
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote. It must come before reading the
                    // result, because the reply starts with that header.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Recycled in finally so the pooled parcels go back even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public long getAgentId() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken("com.baidu.hi.plugin.IPluginCommonService");
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public PluginParam getPluginParam() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                PluginParam _result = null;
                try {
                    _data.writeInterfaceToken("com.baidu.hi.plugin.IPluginCommonService");
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the 1/0 marker written in onTransact.
                    if ((0 != _reply.readInt())) {
                        _result = PluginParam.CREATOR.createFromParcel(_reply);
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

        /**
         * These must stay equal to the literals 1, 2 and 3 used in Proxy.
         */
        private static final int TRANSACTION_getAgentId = 2;
        private static final int TRANSACTION_getPluginName = 1;
        private static final int TRANSACTION_getPluginParam = 3;

    }
}
