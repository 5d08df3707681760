/*
 * Sends and receives the in-process login and logout broadcasts through LocalBroadcastManager, so
 * the intents stay inside the app. Outgoing intents carry the account, and logout intents also
 * carry the reason. Incoming ones are only logged, and only once AuthRegistry reports it is
 * initialized.
 */
package com.baidu.eap.lib.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.eap.lib.AuthRegistry;
import com.baidu.eap.lib.SessionBroadcaster;
import com.baidu.eap.lib.util.Logger;

public class EAPLocalReceiver extends BroadcastReceiver implements SessionBroadcaster {
    private static final String TAG = EAPLocalReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        // Intents that arrive before AuthRegistry is initialized are ignored.
        if(!AuthRegistry.isInit()) return;
        action = intent.getAction();
        if("com.baidu.eap.action.DID_LOGOUT".equals(action)) {
            Logger.info("local logged out");
        } else if ("com.baidu.eap.action.DID_LOGIN".equals(action)) {
            Logger.info("local logged in");
        }
    }

    @Override
    public void broadcastLogin(Context context, String account) {
        // The action strings built here must match the ones onReceive compares against, or the
        // receiver will not log them.
        Intent intent = new Intent("com.baidu.eap.action.DID_LOGIN");
        intent.putExtra("account", account);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void broadcastLogout(Context context, String account, String reason) {
        Intent intent = new Intent("com.baidu.eap.action.DID_LOGOUT");
        intent.putExtra("account", account);
        intent.putExtra("reason", reason);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
