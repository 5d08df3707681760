// Stand-in for the maker's map SDK (com.baidu.mapapi): starts the map engine; nothing to start here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
