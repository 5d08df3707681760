package com.baidu.megapp.proxy;

import android.content.Intent;
import android.os.IBinder;

import com.baidu.megapp.ProxyEnvironment;
import com.baidu.megapp.ma.MAService;
import com.baidu.megapp.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Host service that runs a plugin's service. The intent names the plugin package and the target
 * service (extras megapp_extra_target_pacakgename and megapp_extra_target_service, put by
 * ProxyEnvironment.remapStartServiceIntentWithClass); the plugin is loaded when it isn't yet, and
 * each target is created once with the plugin's class loader. Binds and start commands go to it.
 */
public class ServiceProxy extends android.app.Service {

    private final Map<String, MAService> targets = new HashMap<String, MAService>();

    @Override
    public IBinder onBind(Intent intent) {
        MAService target = getTarget(intent);
        return target != null ? target.onBind(intent) : null;
    }

    /** A start command goes to the target the intent names; without one nothing is kept running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MAService target = intent == null ? null : getTarget(intent);
        return target != null ? target.onStartCommand(intent, flags, startId) : START_NOT_STICKY;
    }

    private MAService getTarget(Intent intent) {
        String packageName = intent.getStringExtra("megapp_extra_target_pacakgename");
        String targetClassName = intent.getStringExtra("megapp_extra_target_service");
        if (packageName == null || targetClassName == null) {
            return null;
        }
        MAService target = targets.get(targetClassName);
        if (target != null) {
            intent.setExtrasClassLoader(target.getClass().getClassLoader());
            return target;
        }
        if (!ProxyEnvironment.createEnvironment(this, packageName)
                || !ProxyEnvironment.ensureApplication(this, packageName)) {
            LogUtils.log("MegLocalLogTracker", "ServiceProxy plugin not loaded: " + packageName);
            return null;
        }
        try {
            ProxyEnvironment env = ProxyEnvironment.getEnvironment(packageName);
            intent.setExtrasClassLoader(env.getApsClassLoader());
            target = env.getApsClassLoader().loadClass(targetClassName).asSubclass(MAService.class).newInstance();
            targets.put(targetClassName, target);
        } catch (Exception e) {
            LogUtils.log("MegLocalLogTracker", "ServiceProxy packageName:" + packageName
                    + " targetService:" + targetClassName + " Exception:" + e);
        }
        return target;
    }
}
