/*
 * Finishes an activity only when its intent holds extras that throw on access, as hasExtras
 * reports; the result says whether finish was attempted.
 */
package com.baidu.megapp.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class ActivityUtils {
    public static boolean finishActivity(Activity activity) {
        boolean result = true;
        if (activity == null || !hasExtras(activity.getIntent())) {
            result = false;
        } else {
            try {
                // Exceptions from finish are swallowed and the method still returns true.
                activity.finish();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * 仅当intent的extras无法解析（访问时抛出异常）时返回true
     */
    public static boolean hasExtras(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                try {
                    // Called only to touch the bundle's contents; the boolean result is ignored.
                    extras.isEmpty();
                } catch (Exception e) {
                    return true;
                }
            }
        }
        return false;
    }
}
