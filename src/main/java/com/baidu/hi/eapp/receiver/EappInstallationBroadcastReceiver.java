/*
 * Listens for system package-installed and package-removed broadcasts and passes each package
 * name, with a state code, to EappLogic.updateEappState. One static receiver is registered against
 * the application context. register() does nothing while a receiver is already registered or the
 * context is null, and unregister() clears it so a later register() can run again. Events are
 * ignored when no user is logged in and for the host app's own package.
 */
package com.baidu.hi.eapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.utils.LogUtil;

/**
 * 应用安卓系统安装和卸载监听
 *
 */
public class EappInstallationBroadcastReceiver extends BroadcastReceiver {

    /**
     * This serves both as the registered receiver and as the flag for whether one is currently
     * registered.
     */
    private static EappInstallationBroadcastReceiver instance = null;

    /**
     * 功能描述：注册
     */
    public static void register() {
        if (HiApplication.context != null && instance == null) {
            instance = new EappInstallationBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: data URI, so the filter needs this scheme to
            // match them.
            filter.addDataScheme("package");
            HiApplication.context.registerReceiver(instance, filter);
        }
    }

    /**
     * 功能描述：注销
     */
    public static void unregister() {
        if (HiApplication.context != null && instance != null) {
            HiApplication.context.unregisterReceiver(instance);
            // Clearing the field lets the next register() build and register a fresh receiver.
            instance = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Events that arrive with no current user, or with an empty imid, are dropped.
        if (AccountUtil.getInstance().getNowUser() == null || TextUtils.isEmpty(AccountUtil.getInstance().getImidString())) {
            return;
        }
        String action = intent.getAction();
        if (action != null) {
            String compName = intent.getDataString();
            LogUtil.d("installation", "eapp installation----package--->" + compName);
            if (compName != null) {
                // A data string such as "package:com.example.app" splits on ':' into ["package",
                // "com.example.app"], and index 1 holds the package name.
                String[] val = compName.split(":");
                String packageName = val[1];
                if (!packageName.equals("com.baidu.hi")) {
                    // A removal maps to state 1 and an addition to state 5; no other action
                    // changes anything.
                    if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        //uninstall
                        EappLogic.getInstance().updateEappState(packageName, 1);
                    } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                        //install
                        EappLogic.getInstance().updateEappState(packageName, 5);
                    }
                }
            }
        }
    }
}
