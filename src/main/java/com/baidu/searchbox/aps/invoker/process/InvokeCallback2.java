/*
 * Binder interface through which one process sends an int status code and a message string back to
 * another while a plugin call is in progress. asInterface returns the local Stub directly when the
 * binder is in this process, and otherwise wraps it in a Proxy2. The proxy writes the token, the
 * code and the message into a Parcel, and the stub's onTransact reads them back in that order
 * before calling notifyMessage. The transaction is two-way, so a slow notifyMessage on the
 * receiving side holds up the sender.
 */
package com.baidu.searchbox.aps.invoker.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 跨进程的插件调用过程回调接口
 */
public interface InvokeCallback2 extends IInterface {

    void notifyMessage(int code, String msg) throws RemoteException;

    abstract class Stub extends Binder implements InvokeCallback2 {
        private static final String DESCRIPTOR = "com.baidu.searchbox.aps.plugin.process.InvokeCallback";

        /**
         * This is the only call code the stub handles. Any other code, apart from
         * INTERFACE_TRANSACTION, falls through to Binder's default onTransact.
         */
        static final int TRANSACTION_notifyMessage= (1);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.baidu.searchbox.aps.plugin.process.InvokeCallback interface,
         * generating a proxy if needed.
         */
        public static InvokeCallback2 asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // When the binder is in the same process, the caller gets the Stub itself and no
            // Parcel is involved.
            if (((iin != null) && (iin instanceof InvokeCallback2))) {
                return ((InvokeCallback2) iin);
            }
            return new InvokeCallback2.Stub.Proxy2(obj);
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
                case TRANSACTION_notifyMessage: {
                    // Throws SecurityException when the parcel lacks this interface's token, which
                    // Proxy2 writes first.
                    data.enforceInterface(DESCRIPTOR);
                    int transAtiontResultCode = data.readInt();
                    // A null msg written by the proxy comes back as null, since writeString and
                    // readString carry null through.
                    String endTransActionMsg = data.readString();

                    this.notifyMessage(transAtiontResultCode, endTransActionMsg);
                    // Tells the proxy's readException that the call succeeded. If notifyMessage
                    // throws, this line is skipped.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy2 implements InvokeCallback2 {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notifyMessage(int code,String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(msg);
                    // Flags 0 make this a blocking two-way call, so the reply holds the success or
                    // exception marker that is checked next.
                    this.remote.transact(TRANSACTION_notifyMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
