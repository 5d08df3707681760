package com.baidu.megapp.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.megapp.ProxyEnvironment;
import com.baidu.megapp.util.LogUtils;

/**
 * Host receiver that hands broadcasts on to a plugin's receiver. The intent names the plugin
 * package and the receiver class (extras megapp_extra_target_pacakgename and
 * megapp_extra_target_receiver, put by ProxyEnvironment.remapBroadcastIntent); the plugin is
 * loaded when it isn't yet, and its receiver gets the broadcast.
 */
public class BroadcastReceiverProxy extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra("megapp_extra_target_pacakgename");
        String receiverClassName = intent.getStringExtra("megapp_extra_target_receiver");
        if (packageName == null || receiverClassName == null) {
            return;
        }
        if (!ProxyEnvironment.createEnvironment(context, packageName)
                || !ProxyEnvironment.ensureApplication(context, packageName)) {
            LogUtils.log("MegLocalLogTracker", "BroadcastReceiverProxy plugin not loaded: " + packageName);
            return;
        }
        try {
            ProxyEnvironment env = ProxyEnvironment.getEnvironment(packageName);
            intent.setExtrasClassLoader(env.getApsClassLoader());
            BroadcastReceiver receiver = env.getApsClassLoader().loadClass(receiverClassName)
                    .asSubclass(BroadcastReceiver.class).newInstance();
            receiver.onReceive(context, intent);
        } catch (Exception e) {
            LogUtils.log("MegLocalLogTracker", "BroadcastReceiverProxy packageName:" + packageName
                    + " receiver:" + receiverClassName + " Exception:" + e);
        }
    }
}
