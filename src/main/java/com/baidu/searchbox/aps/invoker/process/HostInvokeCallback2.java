/*
 * Binder interface that carries the result of a host call, made of an int code, a Class and an
 * arbitrary value, from one process to another. asInterface returns the local Stub when the binder
 * lives in this process, and otherwise a Proxy2 that marshals the call into a Parcel. On the
 * receiving side, onTransact unmarshals the values in the same order and calls the concrete
 * notifyResult. Both ends must use the same descriptor string and transaction code, and Proxy2's
 * write order must match onTransact's read order.
 */
package com.baidu.searchbox.aps.invoker.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 跨进程的宿主调用结果回调接口
 */
public interface HostInvokeCallback2 extends IInterface {

    /**
     * Implemented by the receiving side. Through a proxy the call blocks until the remote
     * onTransact returns, and a failed transaction surfaces as RemoteException.
     */
    void notifyResult(int resultCode, Class<?> clazz, Object result) throws RemoteException;

    abstract class Stub extends Binder implements HostInvokeCallback2 {
        private static final String DESCRIPTOR = "com.baidu.searchbox.plugin.process.HostInvokeCallback";

        /**
         * onTransact dispatches on this code, so proxy and stub must agree on it.
         */
        static final int TRANSACTION_notifyResult = (1);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.baidu.searchbox.plugin.process.HostInvokeCallback interface,
         * generating a proxy if needed.
         */
        public static HostInvokeCallback2 asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A non-null local interface means the binder belongs to this process, so calls go
            // straight to the object without any marshalling.
            if (((iin != null) && (iin instanceof HostInvokeCallback2))) {
                return ((HostInvokeCallback2) iin);
            }
            return new HostInvokeCallback2.Stub.Proxy2(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // 读取的值不是Class时返回Object.class
        private Class<?> readClass(Parcel data) {
            // Uses this class's loader so readValue can resolve app classes. A null or non-Class
            // value falls back to Object.class, so notifyResult is never handed a null class.
            Object temp = data.readValue(getClass().getClassLoader());
            if(temp instanceof Class) {
                return ((Class<?>)temp);
            }
            return Object.class;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyResult: {
                    // Throws SecurityException if the incoming parcel does not start with this
                    // interface's token, which Proxy2 writes first.
                    data.enforceInterface(DESCRIPTOR);
                    int transAtiontResultCode = data.readInt();
                    Class<?> transActionclazz = readClass(data);
                    // Reads int, class, then result, matching Proxy2's writes. Changing one side
                    // without the other misaligns every later read.
                    Object transActionResult = data.readValue(getClass().getClassLoader());
                    this.notifyResult(transAtiontResultCode, transActionclazz, transActionResult);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy2 implements HostInvokeCallback2 {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notifyResult(int resultCode, Class<?> clazz, Object obj) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(resultCode);
                    _data.writeValue(clazz);
                    // The result must be a type Parcel.writeValue supports; otherwise writeValue
                    // throws before anything is sent.
                    _data.writeValue(obj);
                    this.remote.transact(TRANSACTION_notifyResult, _data, _reply, 0);
                    // Rethrows on this side an exception the remote side recorded in the reply
                    // instead of the success marker.
                    _reply.readException();
                } finally {
                    // Both parcels come from Parcel's pool and are returned in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
