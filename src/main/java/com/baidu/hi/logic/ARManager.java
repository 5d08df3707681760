/*
 * Starts the AR screens through implicit intents limited to the app's own package. Each public
 * method builds its intent and hands it to start, which returns whether an activity was launched.
 */
package com.baidu.hi.logic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.baidu.hi.utils.LogUtil;

/**
 * Opens the AR scanner and the AR red-envelope view, which a separate AR component provides
 * through these intent actions. Without the component installed nothing opens.
 */
public class ARManager {

    static final String ACTION_AR_SCAN = "com.baidu.hi.action.AR_SCAN";
    static final String ACTION_AR_MONEY = "com.baidu.hi.action.AR_MONEY";

    /**
     * Volatile, so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile ARManager instance;

    private ARManager() {
    }

    public static ARManager getInstance() {
        if (instance == null) {
            synchronized (ARManager.class) {
                if (instance == null) {
                    instance = new ARManager();
                }
            }
        }
        return instance;
    }

    public boolean showARScan(Context context) {
        return start(context, new Intent(ACTION_AR_SCAN));
    }

    /**
     * Shows the AR red envelope with key arKey.
     */
    public boolean showARMoney(Context context, String arKey) {
        Intent intent = new Intent(ACTION_AR_MONEY);
        // The key goes into the extra named "key"; a null arKey is put in as it is.
        intent.putExtra("key", arKey);
        return start(context, intent);
    }

    private boolean start(Context context, Intent intent) {
        if (context == null) {
            return false;
        }
        // Limits the intent to activities in the calling app's own package.
        intent.setPackage(context.getPackageName());
        if (!(context instanceof android.app.Activity)) {
            // Starting an activity from a context that is not an Activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.w("ARManager", "no AR component for " + intent.getAction());
            return false;
        }
    }
}
