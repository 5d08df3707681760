/*
 * Declares the cross-process interface for running plugin calls in another process, together with
 * the Binder stub that receives calls and the proxy that sends them. A caller gets a proxy from
 * PluginInvokerIpcStub.asInterface. Each proxy method packs its arguments into a Parcel in a fixed
 * order and transacts with a numbered code. The stub's onTransact reads the same fields in the
 * same order and calls the matching method on the implementation. Object arguments go through
 * writeArgs and readArgs, which rely on the ProcessCallback from
 * PluginInvoker.getProcessCallback() on each side, and callbacks travel as strong binders that are
 * rewrapped by their own asInterface.
 */
package com.baidu.searchbox.aps.invoker.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.baidu.searchbox.aps.base.callback.ProcessCallback;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.plugin.api.PluginInvoker;

import java.util.ArrayList;
import java.util.List;

public interface PluginInvokerIpc extends android.os.IInterface {
    /**
     * Methods are matched to transaction codes through the TRANSACTION_ constants at the end of
     * the stub, not by their declaration order, and both sides must use the same constants.
     */
    int invokeSync(String pluginName, int taskId, Object[] params) throws android.os.RemoteException;

    void invokeWithListener(int taskId, String pluginName, Class<?>[] invokePath, Object[] params, String tag,
                            HostInvokeCallback2 callback) throws android.os.RemoteException;

    int getVersion() throws android.os.RemoteException;

    void release() throws android.os.RemoteException;

    int invokeWithCallbacks(String packageName, String className, String invokeID, String methodName,
                            boolean isWeakRef, InvokeCallback2 callback, java.util.List<InvokeListener2> listeners,
                            LoadContextCallback loadCallback, int launchMode, Object[] params) throws android.os.RemoteException;

    void executeAsync(int priority, String packageName, String className, String invokeID, int launchMode,
                      Object[] params, boolean isWeakRef) throws android.os.RemoteException;

    void initPlugin(String pluginpkg) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class PluginInvokerIpcStub extends Binder implements PluginInvokerIpc {
        /**
         * Construct the stub at attach it to the interface.
         */
        public PluginInvokerIpcStub() {
            // Attaching under DESCRIPTOR makes queryLocalInterface return this stub, so
            // asInterface hands callers in the same process the object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a PluginInvokerIpc interface,
         * generating a proxy if needed.
         */
        public static PluginInvokerIpc asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof PluginInvokerIpc))) {
                return ((PluginInvokerIpc) iin);
            }
            // Any other binder, including one from another process, is wrapped in a proxy that
            // marshals each call.
            return new PluginInvokerIpcProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, which reports the interface this
                // binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_invokeSync: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the string, the int and the args
                    // array are read in the order the invokeSync proxy writes them.
                    int _result = this.invokeSync(data.readString(), data.readInt(), readArgs(data));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_invokeWithListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // The invoke path is written with writeArray and comes back as an Object
                    // array; toClassArray turns every non-Class entry into Object.class. The
                    // stub's class loader resolves the Class values.
                    Class<?>[] _arg2 = CallbackAdapters.toClassArray(data.readArray(getClass().getClassLoader()));
                    Object[] _arg3 = readArgs(data);
                    String _arg4 = data.readString();
                    HostInvokeCallback2 _arg5 = HostInvokeCallback2.Stub.asInterface(data.readStrongBinder());
                    // A RuntimeException from the implementation is caught, so the caller still
                    // receives a normal empty reply instead of an exception.
                    try {
                        this.invokeWithListener(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    } catch (RuntimeException e) {
                        if (BaseConfiger.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    this.release();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invokeWithCallbacks: {
                    // -1 is the result reported when anything in this branch throws, a failed
                    // interface check included, because the catch covers the whole read-and-call
                    // sequence.
                    int _result = -1;
                    try {
                        data.enforceInterface(DESCRIPTOR);
                        String _arg0 = data.readString();
                        String _arg1 = data.readString();
                        String _arg2 = data.readString();
                        String _arg3 = data.readString();
                        // Booleans travel as ints: the proxy writes 1 or 0, and any non-zero value
                        // reads as true.
                        boolean _arg4 = (0 != data.readInt());
                        InvokeCallback2 _arg5 = InvokeCallback2.Stub.asInterface(data.readStrongBinder());
                        // The callback list is sent as a count, -1 for a null list, followed by
                        // that many binders, in the format writeCallbackList produces.
                        ArrayList<InvokeListener2> _arg6 = readCallbackList(data);
                        LoadContextCallback _arg7 = LoadContextCallback.LoadContextCallbackStub.asInterface(data.readStrongBinder());
                        int _arg8 = data.readInt();
                        Object[] _arg9 = this.readArgs(data);
                        _result = this.invokeWithCallbacks(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6,
                                _arg7, _arg8, _arg9);
                    } catch (Exception e) {
                        if (BaseConfiger.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_executeAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    int _arg4 = data.readInt();
                    Object[] _arg5 = this.readArgs(data);
                    // Here the args array comes before the isWeakRef flag, the reverse of their
                    // order in invokeWithCallbacks; the executeAsync proxy writes them in this
                    // same order.
                    boolean _arg6 = (0 != data.readInt());

                    this.executeAsync(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_initPlugin: {
                    data.enforceInterface(DESCRIPTOR);
                    this.initPlugin(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class PluginInvokerIpcProxy implements PluginInvokerIpc {
            private android.os.IBinder remote;

            PluginInvokerIpcProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public int getVersion() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous: the thread blocks until the stub
                    // replies, and readException rethrows any exception the stub wrote.
                    remote.transact(TRANSACTION_getVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int invokeSync(String packageName, int taskId, Object[] params) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(taskId);
                    // writeArgs always writes exactly one array value, possibly null, so readArgs
                    // on the other side stays aligned with the fields that follow.
                    this.writeArgs(params, _data);
                    remote.transact(TRANSACTION_invokeSync, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int invokeWithCallbacks(String packageName, String className, String invokeID, String methodName,
                                           boolean isWeakRef, InvokeCallback2 callback,
                                           java.util.List<InvokeListener2> listeners,
                                           LoadContextCallback loadCallback, int launchMode, Object[] params)
                    throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(className);
                    _data.writeString(invokeID);
                    _data.writeString(methodName);
                    _data.writeInt(((isWeakRef) ? (1) : 0));
                    // A null callback is sent as a null binder, and on the stub side asInterface
                    // then yields null.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    writeCallbackList(listeners, _data);
                    _data.writeStrongBinder((((loadCallback != null)) ? (loadCallback.asBinder()) : (null)));
                    _data.writeInt(launchMode);
                    this.writeArgs(params, _data);
                    remote.transact(TRANSACTION_invokeWithCallbacks, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void executeAsync(int priority, String packageName, String className, String methodName, int launchMode, Object[] params, boolean isWeakRef) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(priority);
                    _data.writeString(packageName);
                    _data.writeString(className);
                    _data.writeString(methodName);
                    _data.writeInt(launchMode);
                    this.writeArgs(params, _data);
                    // isWeakRef is written after the args, matching the read order in the
                    // executeAsync case of onTransact.
                    _data.writeInt(((isWeakRef) ? (1) : (0)));
                    remote.transact(TRANSACTION_executeAsync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void initPlugin(String pluginpkg) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pluginpkg);
                    remote.transact(TRANSACTION_initPlugin, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void invokeWithListener(int taskId, String pluginName, Class<?>[] invokePath, Object[] params,
                                           String className, HostInvokeCallback2 callback)
                    throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(taskId);
                    _data.writeString(pluginName);
                    // Class objects are written through writeArray, and the stub reads them back
                    // with its own class loader.
                    _data.writeArray(invokePath);
                    this.writeArgs(params, _data);
                    // This string lands in the stub's tag argument, because only position links
                    // the two sides, not parameter names.
                    _data.writeString(className);
                    _data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                    remote.transact(TRANSACTION_invokeWithListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void release() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_release, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes -1 for a null list so the reader can tell it apart from an empty one, then
             * one strong binder per entry in list order.
             */
            private void writeCallbackList(List<InvokeListener2> listeners, Parcel data) {
                if (null == listeners) {
                    data.writeInt(-1);
                } else {
                    final int N = listeners.size();
                    data.writeInt(N);
                    for (int i = 0; i < N; i++) {
                        IInterface listener = listeners.get(i);
                        data.writeStrongBinder(listener.asBinder());
                    }
                }
            }

            /**
             * Sends the arguments serialized by ProcessCallback.serializeObjectArray. A null array
             * is written instead when there is no ProcessCallback or the args are null or
             * zero-length, so an empty array arrives as null.
             */
            private void writeArgs(Object[] args, Parcel data) {
                ProcessCallback callback = PluginInvoker.getProcessCallback();
                if (null != callback && args != null && args.length > 0) {
                    data.writeArray(callback.serializeObjectArray(args));
                } else {
                    data.writeArray(null);
                }
            }
        }

        /**
         * Reads the format produced by writeCallbackList. A negative size gives null; otherwise
         * exactly size binders are read, each wrapped by InvokeListener2.Stub.asInterface, so a
         * size of 2 yields two entries in the order they were written.
         */
        private ArrayList<InvokeListener2> readCallbackList(Parcel data) {
            final int size = data.readInt();
            ArrayList<InvokeListener2> result;
            if (size < 0) {
                result = null;
            } else {
                result = new ArrayList<InvokeListener2>(size);
                int n = size;
                while (n > 0) {
                    result.add(InvokeListener2.Stub.asInterface(data.readStrongBinder()));
                    n--;
                }
            }
            return result;
        }

        /**
         * Reverses writeArgs: a null or empty array gives null, and otherwise the entries go
         * through ProcessCallback.deserializeObjectArray. If this process has no ProcessCallback,
         * the arguments are dropped and null is returned even though data arrived.
         */
        private Object[] readArgs(Parcel data) {
            // The stub's class loader resolves any class-based values inside the array.
            Object[] args = data.readArray(getClass().getClassLoader());
            if (null == args || args.length == 0) {
                args = null;
            } else {
                ProcessCallback callback = PluginInvoker.getProcessCallback();
                if (null != callback) {
                    args = callback.deserializeObjectArray(args);
                } else {
                    args = null;
                }
            }
            return args;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. The proxy and the stub share these
         * constants, and each code must stay unique within the interface.
         */
        static final int TRANSACTION_invokeWithCallbacks = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_release = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_invokeSync = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_invokeWithListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_executeAsync = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_initPlugin = (IBinder.FIRST_CALL_TRANSACTION + 6);
    }

    /**
     * The interface token that every proxy call writes and that enforceInterface checks in the
     * stub; both processes must agree on this string.
     */
    public static final java.lang.String DESCRIPTOR = "com.baidu.searchbox.plugin.process.PluginInvokerInterface";
}
