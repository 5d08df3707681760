package com.baidu.hi.push.hicore.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.baidu.hi.push.hicore.local.LocalLoginInfo;

/**
 * The core service's interface to the app: login and logout, sending packets, keep-alive, and the
 * core's crypto and connection queries.
 */
public interface CoreService2 extends IInterface {

    void registerCallback(CoreCallback callback) throws RemoteException;

    void unregisterCallback(CoreCallback callback) throws RemoteException;

    /**
     * Starts a login with info; the result comes through CoreCallback.onLoginStateChanged.
     */
    void autoLogin(LocalLoginInfo info) throws RemoteException;

    void logout() throws RemoteException;

    /**
     * Sends one JSON packet; destType 0 default, 1 public account, 2 batch. A logId of 0 means none.
     */
    boolean sendPacket(String request, int destType, long logId, long sendTime) throws RemoteException;

    /**
     * Sends a heartbeat now with the user's status as the reason.
     */
    void subscribe(String userStatus) throws RemoteException;

    /**
     * Logs in to a public account with a bduss.
     */
    void bindAccount(String bduss, long bid) throws RemoteException;

    /**
     * Encrypts input into output with the core's key; returns the output length, or a negative
     * error.
     */
    int transceive(byte[] input, byte[] output, int inputLength, int outputLength) throws RemoteException;

    /**
     * Asks the core to relocate its server address; returns the core's answer, -1 without a
     * session.
     */
    long queryTimestamp(String userCode) throws RemoteException;

    /**
     * The connection statistics of the core session.
     */
    String getSessionId() throws RemoteException;

    /**
     * Hands the core the host replacement table (the server's JSON answer).
     */
    void unsubscribe(String content) throws RemoteException;

    /**
     * Base of the service's binder; the service runs in the app's process, so the binder is the
     * interface itself.
     */
    abstract class CoreServiceStub extends Binder implements CoreService2 {
        static final String DESCRIPTOR = "com.baidu.hi.push.hicore.ipc.CoreService2";

        public CoreServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CoreService2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof CoreService2) ? (CoreService2) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
