// Stand-in for com.baidu.android.common.util.DeviceId, the maker's common library: an id of this
// install. Made once (random) and kept in the app's preferences, so it stays the same.
package com.baidu.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public final class DeviceId {
    private static final String PREFS = "stand_in_device_id";
    private static final String KEY = "device_id";

    private DeviceId() {
    }

    public static synchronized String getDeviceID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
