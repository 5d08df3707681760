// Stand-in for com.baidu.speech.dcs.connection.aidl.SocketMessage, the speech SDK's parcel of one
// long-connection message: its frame type, text, binary data and the key of the poster waiting for
// the answer.
package com.baidu.speech.dcs.connection.aidl;

import android.content.Context;

public class SocketMessage {

    private int type;
    private String message;
    private byte[] data;
    private String listenerKey;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** A control message (connect/disconnect request) is its JSON text. */
    public void setControlMessage(String message, Context context) {
        this.message = message;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getListenerKey() {
        return listenerKey;
    }

    public void setListenerKey(String listenerKey) {
        this.listenerKey = listenerKey;
    }
}
