/*
 * Keeps process-wide tables of in-flight download and upload clusters, keyed by message id and
 * message type joined as "id@type", plus progress-bar and text-view tables keyed by caller-chosen
 * strings. All tables are static but are created in the private constructor, so getInstance must
 * run before any of them is touched. Added downloads are also saved through MessageCenter, and
 * cancelAll cancels every registered download in the background.
 */
package com.baidu.hi.video.download;

import android.widget.TextView;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.video.store.MessageCenter;
import com.baidu.hi.widget.progress.CustomProgressBar;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class ClusterRegistry {
    static Hashtable<String, TransactionCluster> activeDownloads;
    static Hashtable<String, TransactionCluster> activeUploads;
    public static TransactionCluster currentCluster;
    public static ChatInformation chatInfo;
    private static Hashtable<String, CustomProgressBar> progressBars;
    private static Hashtable<String, TextView> textViews;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static ClusterRegistry instance;

    private ClusterRegistry() {
        activeDownloads = new Hashtable<>();
        activeUploads = new Hashtable<>();
        progressBars = new Hashtable<>();
        textViews = new Hashtable<>();
    }

    public static ClusterRegistry getInstance() {
        if (instance == null) {
            synchronized (ClusterRegistry.class) {
                if (instance == null) {
                    instance = new ClusterRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * An id of zero or less, or a negative type, returns null without a lookup; these are the
     * values TransactionCluster.getMsgId and getChatType give when there is no message. Example:
     * id 42 and type 2 look up the key "42@2".
     */
    public TransactionCluster getDownloadCluster(long msgId, int chatType) {
        return msgId <= 0 || chatType < 0 ? null :
                activeDownloads.get(msgId + "@" + chatType);
    }

    public TransactionCluster getUploadCluster(long msgId, int chatType) {
        return msgId <= 0 || chatType < 0 ? null
                : activeUploads.get(msgId + "@" + chatType);
    }

    /**
     * The cluster is saved before it is registered. A null cluster is ignored, but info must be
     * non-null whenever cluster is, since its id and type build the key.
     */
    public void addDownload(TransactionCluster cluster, ChatInformation info) {
        if (cluster != null) {
            MessageCenter.getInstance().saveCluster(cluster);
            activeDownloads.put(info.getMsgId() + "@" + info.getMsgType(),
                    cluster);
        }
    }

    public void addUpload(TransactionCluster cluster, ChatInformation info) {
        if (cluster != null) {
            activeUploads.put(info.getMsgId() + "@" + info.getMsgType(),
                    cluster);
        }
    }


    public void removeDownload(ChatInformation info) {
        if (info != null) {
            activeDownloads.remove(info.getMsgId() + "@" + info.getMsgType());
        }
    }

    public void cancelAll() {
        // The work runs on a new thread, so this returns before any cluster has been cancelled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy so that entries added or removed while cancel runs cannot make
                // the Hashtable's fail-fast iterator throw.
                for (Map.Entry<String, TransactionCluster> item :
                        new ArrayList<>(activeDownloads.entrySet())) {
                    item.getValue().cancel();
                }
                // This also empties the progress-bar and text-view tables, but uploads stay
                // registered and are not cancelled.
                clearDownloads();
            }
        }).start();
    }

    public CustomProgressBar getProgressBar(String info) {
        return progressBars.get(info);
    }

    public void putProgressBar(String info, CustomProgressBar view) {
        progressBars.put(info, view);
    }

    public TextView getTextView(String info) {
        return textViews.get(info);
    }

    public void putTextView(String info, TextView view) {
        textViews.put(info, view);
    }
    void clearDownloads() {
        activeDownloads.clear();
        progressBars.clear();
        textViews.clear();
    }

    public void clearUploads() {
        activeUploads.clear();
    }
}
