// Stand-in for com.baidu.speech.dcs.connection.aidl.ISocketMessageListener, the speech SDK's AIDL
// callback of the long-connection service: told of connection events and data.
package com.baidu.speech.dcs.connection.aidl;

import android.os.RemoteException;

public interface ISocketMessageListener {

    void onEvent(String name, String params, byte[] data, int offset, int length) throws RemoteException;
}
