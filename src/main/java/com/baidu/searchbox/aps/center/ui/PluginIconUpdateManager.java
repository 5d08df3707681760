/*
 * Downloads plugin icons on one background worker and notifies up to two UI handlers when an icon
 * is ready. grabIcon queues a plugin id with its URL unless that same URL is already recorded for
 * the id, and starts a worker if none is running. The worker drains the queue one entry at a time,
 * records the URL, grabs the icon through PluginIconGrabber, and on success posts
 * UPDATE_PLUGIN_ICON_MSG with the id to the center and detail handlers. Queue, record and handlers
 * share the manager's monitor.
 */
package com.baidu.searchbox.aps.center.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.baidu.searchbox.aps.base.utils.BaseConfiger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PluginIconUpdateManager
{
    private static final String TAG = "PluginIconUpdateManager";

    private static PluginIconUpdateManager mInstance;
    private Context mAppContext;

    public static final int UPDATE_PLUGIN_ICON_MSG = 1;

    private Handler mRefreshCenterIconHandler;
    private Handler mRefreshDetailIconHandler;

    /**
     * Pending downloads keyed by plugin id; a later request for the same id replaces a URL not yet
     * taken.
     */
    private Map<String, String> mIconQueue;
    /**
     * URLs already taken by the worker, per plugin id; clearRecord empties it so the same URLs can
     * be fetched again.
     */
    private Map<String, String> mRecord;
    private IconUpdateThread mThread;

    private PluginIconUpdateManager (Context context) {
        // Keeps the application context so the caller's context is not held.
        mAppContext = context.getApplicationContext();
        mIconQueue = new HashMap<String, String>();
        mRecord = new HashMap<String, String>();
    }

    public synchronized static PluginIconUpdateManager getInstance (final Context context) {
        if (mInstance == null) {
            mInstance = new PluginIconUpdateManager (context);
        }

        return mInstance;
    }

    private void sendMsgToCenter (String pluginId) {
        Handler centerHandler;

        synchronized (this) {
            centerHandler = mRefreshCenterIconHandler;
        }

        // The handler is read under the lock but the message is sent outside it.
        if (centerHandler != null) {
            Message msg = centerHandler.obtainMessage (UPDATE_PLUGIN_ICON_MSG, pluginId);
            msg.sendToTarget();
        }
    }

    private void sendMsgToDetail (String pluginId) {
        Handler detailHandler;

        synchronized (this) {
            detailHandler = mRefreshDetailIconHandler;
        }

        if (detailHandler != null) {
            Message msg = detailHandler.obtainMessage (UPDATE_PLUGIN_ICON_MSG, pluginId);
            msg.sendToTarget();
        }
    }

    public synchronized void clearRecord () {
        mRecord.clear();
    }

    public void grabIcon (String url, String pluginId) {
        if (TextUtils.isEmpty (url) || TextUtils.isEmpty (pluginId)) {
            return;
        }

        synchronized (this) {
            // Example: once the worker has taken "a.png" for id "p1", grabIcon("a.png", "p1") does
            // nothing, while grabIcon("b.png", "p1") queues it again.
            if (!mRecord.containsKey (pluginId) || !TextUtils.equals (mRecord.get (pluginId), url)) {
                mIconQueue.put (pluginId, url);

                // Checked under the same lock in which the worker sets running false and exits, so
                // a new entry is picked up either by the running worker or by a new one.
                if (mThread == null || !mThread.isRunning()) {
                    mThread = new IconUpdateThread();
                    mThread.start();
                }
            }
        }
    }

    public synchronized void setRefreshCenterIconHandler (Handler handler) {
        mRefreshCenterIconHandler = handler;
    }

    public synchronized void setRefreshDetailIconHandler (Handler handler) {
        mRefreshDetailIconHandler = handler;
    }

    class IconUpdateThread extends Thread
    {
        private boolean running = true;

        public IconUpdateThread() {
        }

        public boolean isRunning () {
            return running;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            Iterator<String> iterator;
            String id = null;
            String url;

            while (true) {
                synchronized (PluginIconUpdateManager.this) {
                    if (mIconQueue.size() == 0) {
                        running = false;
                        return;
                    }

                    // Takes whichever key the HashMap yields first, so processing order is
                    // unspecified.
                    iterator = mIconQueue.keySet().iterator();

                    if (iterator.hasNext()) {
                        id = iterator.next();
                    } else {
                        id = null;
                    }

                    url = mIconQueue.remove (id);

                    if (TextUtils.isEmpty (url)) {
                        continue;
                    }

                    // Recorded before the grab, so a failed grab still suppresses the same URL
                    // until clearRecord.
                    mRecord.put (id, url);
                }

                // Runs outside the lock so grabIcon callers are not blocked during the grab.
                if (PluginIconGrabber.grabToIconFile (mAppContext, url, id)) {
                    broadcastIcon (id);
                }

                try {
                    // A 300 ms pause between icons; an interrupt only cuts the pause short and the
                    // loop continues.
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                    if (BaseConfiger.isDebug()) {
                        ie.printStackTrace();
                    }
                }
            }
        }

        private void broadcastIcon(String id) {
            sendMsgToCenter (id);
            sendMsgToDetail (id);
        }
    }
}
