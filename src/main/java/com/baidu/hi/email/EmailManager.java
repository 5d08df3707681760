/*
 * Singleton entry point for the email store. initialize and shutdown pass database setup and reset
 * to StoreManager. fetchFolderList builds a FetchFolderListTask, fills in credentials and proxy
 * settings, and queues it with FetchTaskManager. Results come back through the task's listener and
 * are forwarded to the caller's FolderCallback.
 */
package com.baidu.hi.email;

import android.annotation.SuppressLint;
import android.content.Context;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.email.store.EmailTask;
import com.baidu.hi.email.store.FetchFolderListTask;
import com.baidu.hi.email.store.FetchTaskManager;
import com.baidu.hi.email.store.FolderItem;
import com.baidu.hi.email.store.StoreItem;
import com.baidu.hi.email.store.StoreManager;
import com.baidu.hi.http.HiSignUtil;

public class EmailManager {

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * and once, with thread safety coming from class initialization.
     */
    private static class InstanceHolder {

        private static final EmailManager INSTANCE = new EmailManager();

    }

    public static EmailManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    EmailManager() {
        super();
    }

    public void initialize(final Context context, final String commonDbKey) {
        StoreManager.getInstance().init(context, commonDbKey);
    }

    public void fetchFolderList(final String user, final String password, final FolderCallback callback) {

        FetchFolderListTask newtask = new FetchFolderListTask(new EmailTask.EmailTaskListener() {

            @Override
            public void onResult(final StoreItem result) {
                // The result is cast to FolderItem, so this listener expects the folder-list task
                // to report only folder items; progress updates are ignored.
                callback.onFolderListUpdate(((FolderItem)result).getFolderId());
            }
            
            @Override
            public void onProgress(final int progress) {
                return;
            }

            @Override
            public void onError(final int errorCode, final String msg) {
                callback.onError(errorCode, msg);
            }
        });

        // Credentials and proxy settings are set before addTask so the task is fully configured
        // when the manager receives it.
        newtask.setCredentials(user, password);
        setProxyInfo(newtask);
        FetchTaskManager.getInstance().addTask(newtask);
    }
    
    private void setProxyInfo(final EmailTask task) {
        task.setUseProxy(true);
        // Requires a current user, since getNowUser() is dereferenced directly. The signature is
        // computed for the service endpoint the task contacts.
        task.setBduss(AccountUtil.getInstance().getNowUser().getBduss());
        task.setHisign(HiSignUtil.getHiSign("https://mail.example/EWS/exchange.asmx"));
        task.setProxy(EmailTask.proxyHost("proxy.example"), 443);
    }

    @SuppressLint("NewApi")
    public void shutdown(final Context context) {
        StoreManager.getInstance().resetDatabases(context);
    }

    public interface FolderCallback {

        public void onFolderListUpdate(final String folderId);
        public void onError(final int errorCode, final String msg);
    }
}
