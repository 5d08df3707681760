package com.baidu.hi.push.hicore.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;

/**
 * What the core service reports to the app: packets from the server, core events and login state
 * changes.
 */
public interface CoreCallback extends IInterface {

    /**
     * A server packet (JSON) for the given destination type.
     */
    void onPacketReceived(byte[] data, int destType, long logId) throws RemoteException;

    /**
     * A core event: errid says which, keyType and data carry its payload.
     */
    void onMessageReceived(long errid, int keyType, byte[] data, int len) throws RemoteException;

    void onLoginStateChanged(LocalLoginState state, long err, LocalLoginResult result) throws RemoteException;

    /**
     * Base of the app's callback; the service and the app share one process, so the binder is the
     * callback itself.
     */
    abstract class CoreCallbackStub extends Binder implements CoreCallback {
        static final String DESCRIPTOR = "com.baidu.hi.push.hicore.ipc.CoreCallback";

        public CoreCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CoreCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof CoreCallback) ? (CoreCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
