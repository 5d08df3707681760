// Stand-in for com.huawei.android.pushagent.api.PushManager, a phone maker's push SDK. There is
// no push service here: a token request is taken and no token ever arrives.
package com.huawei.android.pushagent.api;

import android.content.Context;

public class PushManager {
    public static void requestToken(Context context) {
    }

    public static void deregisterToken(Context context, String token) {
    }
}
