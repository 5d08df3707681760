package com.baidu.searchbox.aps.center.ui.center;

import android.content.Context;
import android.os.Handler;

/**
 * Loads the plugin center's list and tells its screen when it changes: message 1 to the list
 * handler makes the open plugin center reload its list.
 */
public class PluginCenterDataManager {

    /** Message to the list handler: reload the list. */
    public static final int MSG_REFRESH_LIST = 1;

    private static PluginCenterDataManager sInstance;

    private Handler refreshPluginListHandler;
    private Handler refreshPluginListItemHandler;

    private PluginCenterDataManager(Context context) {
    }

    public static synchronized PluginCenterDataManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginCenterDataManager(context);
        }
        return sInstance;
    }

    /** The open plugin center's list handler, null when it closes. */
    public synchronized void setRefreshPluginListHandler(Handler handler) {
        refreshPluginListHandler = handler;
    }

    /** The open plugin center's handler of single items, null when it closes. */
    public synchronized void setRefreshPluginListItemHandler(Handler handler) {
        refreshPluginListItemHandler = handler;
    }

    /** Tells the open plugin center, if any, to reload its list. */
    public synchronized void sendMsgToPluginCenter() {
        if (refreshPluginListHandler != null) {
            refreshPluginListHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        }
    }
}
