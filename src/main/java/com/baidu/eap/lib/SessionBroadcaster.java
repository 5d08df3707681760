package com.baidu.eap.lib;

import android.content.Context;

/**
 * Tells the rest of the app that an account logged in or out.
 */
public interface SessionBroadcaster {

    void broadcastLogin(Context context, String account);

    void broadcastLogout(Context context, String account, String reason);
}
