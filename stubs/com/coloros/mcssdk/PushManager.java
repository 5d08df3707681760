// Stand-in for com.coloros.mcssdk.PushManager, a phone maker's push SDK. There is no push service
// here: no device supports it, and a registration that is made anyway gets no register id.
package com.coloros.mcssdk;

import android.content.Context;

import com.coloros.mcssdk.callback.PushCallback;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private PushCallback callback;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSupportPush(Context context) {
        return false;
    }

    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
        this.callback = callback;
    }

    public void unRegister() {
        callback = null;
    }
}
