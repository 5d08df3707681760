/*
 * Runs a listener's loadData on the shared thread pool, then delivers loadFinish for the same
 * loadId on the given Activity's UI thread. Loading thus stays off the main thread while
 * completion handling runs on it.
 */
package com.baidu.hi.task2;

import android.app.Activity;

import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.ThreadPoolManager;

public class DataLoader {
    private static final DataLoader instance = new DataLoader();

    public static DataLoader getInstance() {
        return instance;
    }

    public void loadWithCallback(final Activity activity, final int loadId,
                                 final DataLoadListener listener) {
        // A null activity or listener makes the call a no-op; neither callback fires.
        if (activity == null || listener == null) {
            return;
        }
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                listener.loadData(loadId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.loadFinish(loadId);
                    }
                });
            }
        };

        ThreadPoolManager.getInstance().addTask(loadTask);
    }
}
