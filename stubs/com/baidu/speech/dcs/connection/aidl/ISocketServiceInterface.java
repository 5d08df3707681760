// Stand-in for com.baidu.speech.dcs.connection.aidl.ISocketServiceInterface, the speech SDK's AIDL
// interface of the long-connection service, with its Stub (a Binder the service implements).
package com.baidu.speech.dcs.connection.aidl;

import android.os.Binder;
import android.os.RemoteException;

public interface ISocketServiceInterface {

    void addConnMessageListener(ISocketMessageListener listener) throws RemoteException;

    void removeConnMessageListener() throws RemoteException;

    void removePostEventListener(String listenerKey, ISocketMessageListener listener) throws RemoteException;

    void postEvent(SocketMessage message, ISocketMessageListener listener) throws RemoteException;

    void dcsConnect() throws RemoteException;

    void disDcsConnect() throws RemoteException;

    boolean isConnected() throws RemoteException;

    abstract class Stub extends Binder implements ISocketServiceInterface {
    }
}
