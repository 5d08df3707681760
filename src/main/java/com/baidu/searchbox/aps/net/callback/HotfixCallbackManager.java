/*
 * Keeps one lazily created, shared instance holding the host's HotfixCallback. Setting and getting
 * synchronize on that instance.
 */
package com.baidu.searchbox.aps.net.callback;

import android.content.Context;

/**
 * Holds the host's hot-fix callback. Without one set, no file is taken for a hot-fix patch.
 */
public class HotfixCallbackManager {

    private static HotfixCallbackManager sInstance;

    private HotfixCallback hotfixCallback;

    public static synchronized HotfixCallbackManager getInstance() {
        if (sInstance == null) {
            sInstance = new HotfixCallbackManager();
        }
        return sInstance;
    }

    /**
     * Passing null restores the no-op behaviour.
     */
    public synchronized void setHotfixCallback(HotfixCallback callback) {
        hotfixCallback = callback;
    }

    /**
     * When no callback is set, each call returns a new no-op callback that is not stored, so a
     * callback set later is used from the next call on.
     */
    public synchronized HotfixCallback getHotfixCallback(Context context) {
        if (hotfixCallback == null) {
            return new HotfixCallback() {
                @Override
                public boolean checkPatchIfNeed(String filePath) {
                    return false;
                }

                @Override
                public boolean installHotfixPatch(String filePath) {
                    return false;
                }
            };
        }
        return hotfixCallback;
    }
}
