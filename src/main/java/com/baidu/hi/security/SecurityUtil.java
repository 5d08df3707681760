package com.baidu.hi.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

/**
 * The device's security data that goes with a login for the server's risk check: whether the app
 * is debuggable, whether the device looks rooted or emulated.
 */
public class SecurityUtil {

    /**
     * A JSON object; "" without a context.
     */
    public static String getSecurityData(Context context) {
        if (context == null) {
            return "";
        }
        JSONObject data = new JSONObject();
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        data.put("debuggable", debuggable ? 1 : 0);
        data.put("root", isRooted() ? 1 : 0);
        data.put("emulator", isEmulator() ? 1 : 0);
        data.put("tags", Build.TAGS);
        return data.toJSONString();
    }

    static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
        for (String p : paths) {
            if (new File(p).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    static boolean isEmulator() {
        String fingerprint = Build.FINGERPRINT;
        return fingerprint != null && (fingerprint.startsWith("generic") || fingerprint.contains("emulator"));
    }
}
