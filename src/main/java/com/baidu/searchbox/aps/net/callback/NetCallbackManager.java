package com.baidu.searchbox.aps.net.callback;

import android.content.Context;

import com.baidu.searchbox.aps.net.base.IResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the host's network data callback for plugin requests. Until the host sets one, the host
 * supplies no data, so the plugin framework asks the server itself.
 */
public class NetCallbackManager {

    /** Lets the host answer plugin data requests itself, and name other addresses of a server. */
    public interface NetDataCallback {
        /** True when the host takes the request for one package and will answer through callback. */
        boolean getNetDataInHost(String packageName, IResponseHandler.ResponseCallback callback);

        /** True when the host takes the request for the whole list and will answer through callback. */
        boolean getNetDataListInHost(IResponseHandler.ResponseCallback callback);

        /** Looks up the other addresses of host; the answer (a List of String) goes to callback. */
        void getMultiSourceIPList(String host, IResponseHandler.ResponseCallback callback);

        /** The addresses of host looked up before, empty when none. */
        List<String> getCacheMultiSourceIPList(String host);
    }

    /** The host answers nothing itself and knows no other addresses. */
    private static class DefaultNetDataCallback implements NetDataCallback {
        @Override
        public boolean getNetDataInHost(String packageName, IResponseHandler.ResponseCallback callback) {
            return false;
        }

        @Override
        public boolean getNetDataListInHost(IResponseHandler.ResponseCallback callback) {
            return false;
        }

        @Override
        public void getMultiSourceIPList(String host, IResponseHandler.ResponseCallback callback) {
            if (callback != null) {
                callback.handleResponse(0, new ArrayList(), new ArrayList<String>());
            }
        }

        @Override
        public List<String> getCacheMultiSourceIPList(String host) {
            return new ArrayList<String>();
        }
    }

    private static NetCallbackManager sInstance;

    private NetDataCallback netDataCallback;

    private NetCallbackManager(Context context) {
    }

    public static synchronized NetCallbackManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetCallbackManager(context);
        }
        return sInstance;
    }

    public synchronized void setNetDataCallback(NetDataCallback callback) {
        netDataCallback = callback;
    }

    public synchronized NetDataCallback getNetDataCallback() {
        if (netDataCallback == null) {
            netDataCallback = new DefaultNetDataCallback();
        }
        return netDataCallback;
    }
}
