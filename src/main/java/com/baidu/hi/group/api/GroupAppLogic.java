/*
 * Runs the group apps part of the client as a singleton. It keeps apps in a two-level cache over
 * GroupAppDBUtil, reads and writes unread counts and sends read acks, and stores or sends messages
 * routed to an app's page. It also runs the page's file upload tasks and opens apps in
 * HiAppActivity. As a CommandReceiver, it takes server responses for the contacts unread counts,
 * pushed app messages and routed messages, updates the cache or the store and posts bus events.
 * Most store lookups run on the ThreadPoolManager, and callbacks come back on the main thread.
 */
package com.baidu.hi.group.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.AppCenterReadAckCommand;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.GroupAppContactsCommand;
import com.baidu.hi.bean.command.GroupAppContactsResponse;
import com.baidu.hi.bean.command.MsgRouteCommand;
import com.baidu.hi.bean.response.AppMsgPushNotifyResponse;
import com.baidu.hi.bean.response.AppMsgRouteResponse;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.app.notify.Notifier;
import com.baidu.hi.group.app.push.AppNotifyPayload;
import com.baidu.hi.group.app.push.AppPushMsg;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.bean.GroupAppFileEntity;
import com.baidu.hi.group.bean.GroupAppMsgEntity;
import com.baidu.hi.group.database.GroupAppDBUtil;
import com.baidu.hi.group.database.GroupAppFileDBUtil;
import com.baidu.hi.group.database.GroupAppMsgDBUtil;
import com.baidu.hi.group.otto.AppContactsEvent;
import com.baidu.hi.group.otto.AppDetailChangeEvent;
import com.baidu.hi.group.otto.AppMsgPushEvent;
import com.baidu.hi.group.otto.AppRouteResponseEvent;
import com.baidu.hi.group.otto.AppUnreadChangeEvent;
import com.baidu.hi.http.UploadListener;
import com.baidu.hi.logic.HttpFileUploader;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.net.RetryControl;
import com.baidu.hi.common.Constant;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The apps of groups: a memory cache over the group app store, the unread counts the server keeps
 * for them, their pushed and routed messages, their file tasks, and starting them.
 */
public class GroupAppLogic implements CommandReceiver {

    /**
     * Log tag of this class.
     */
    private static final String TAG = "GroupAppLogic";

    /** Preference key under which the last query time of the group contacts unread counts is kept. */
    private static final String KEY_CONTACTS_QUERY_TIME = "GroupAppLogic_get_group_app_contacts";

    /**
     * Volatile so that the double-checked lock in getInstance never hands out a half-built object.
     */
    private static volatile GroupAppLogic instance;

    /** gid -> (agent id -> app). */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, GroupApp>> groupApps =
            new ConcurrentHashMap<>();

    /** seq of a route command -> task id of the message it carries. */
    private final ConcurrentHashMap<Integer, String> routedTasks = new ConcurrentHashMap<>();

    /**
     * Lookup results for callers of the async methods; on a cache miss they run on the main
     * thread.
     */
    public interface AppDetailCallback {
        void onSuccess(GroupApp app);

        void onFail();
    }

    public static GroupAppLogic getInstance() {
        // The first check skips the lock once the instance exists; the second check inside the
        // lock stops two threads from each building one.
        if (instance == null) {
            synchronized (GroupAppLogic.class) {
                if (instance == null) {
                    instance = new GroupAppLogic();
                }
            }
        }
        return instance;
    }

    // ------------------------------------------------------------------ cache and store

    public void cacheGroupApp(GroupApp app) {
        // A null app is ignored, so a failed store lookup can be passed straight in.
        if (app == null) {
            return;
        }
        ConcurrentHashMap<Integer, GroupApp> apps = groupApps.get(app.getGid());
        if (apps == null) {
            apps = new ConcurrentHashMap<>();
            // If another thread put a map for the same gid first, that map is used, so no app is
            // lost to a map that was replaced.
            ConcurrentHashMap<Integer, GroupApp> old = groupApps.putIfAbsent(app.getGid(), apps);
            if (old != null) {
                apps = old;
            }
        }
        // Agent ids are int keys; a second app with the same agent id in the same group replaces
        // the first.
        apps.put(app.getAgent_id(), app);
    }

    /**
     * The apps of a group, read from the store the first time.
     */
    public ConcurrentHashMap<Integer, GroupApp> getGroupApps(long gid) {
        ConcurrentHashMap<Integer, GroupApp> apps = groupApps.get(gid);
        // An empty map counts as not loaded, so the store is read again.
        if (apps == null || apps.isEmpty()) {
            GroupAppDBUtil db = GroupAppDBUtil.getInstance();
            // The store may not be ready; then the cache stays as it was.
            List<GroupApp> stored = db == null ? null : db.listAppsByGroup(gid);
            if (stored != null) {
                for (GroupApp app : stored) {
                    cacheGroupApp(app);
                }
            }
            apps = groupApps.get(gid);
        }
        // With nothing cached a new empty map is returned and not stored, so adding to it does not
        // change the cache.
        return apps == null ? new ConcurrentHashMap<Integer, GroupApp>() : apps;
    }

    public GroupApp getGroupApp(long gid, long agentId) {
        // The agent id is narrowed to int to match the cache keys.
        GroupApp app = getGroupApps(gid).get((int) agentId);
        if (app == null) {
            GroupAppDBUtil db = GroupAppDBUtil.getInstance();
            // Looks in the store for a single app when the group's cached set lacks it; what is
            // found is cached for the next call.
            app = db == null ? null : db.getAppByAgentAndGroup((int) agentId, gid);
            cacheGroupApp(app);
        }
        return app;
    }

    /**
     * Returns whether the store took the app. Without a store the app is only cached and false is
     * returned. With a store it is only written; callers here pass apps got through getGroupApp,
     * which are already cached.
     */
    public boolean saveGroupApp(GroupApp app) {
        GroupAppDBUtil db = GroupAppDBUtil.getInstance();
        if (db == null) {
            cacheGroupApp(app);
            return false;
        }
        return db.saveApp(app);
    }

    /**
     * Reloads the apps of a group from the store and tells the screens that show them.
     */
    public void fetchGroupApps(final long gid) {
        // Runs in the background because getGroupApps may read the store.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Removing first makes getGroupApps read the store, not the old entries.
                groupApps.remove(gid);
                getGroupApps(gid);
                // Posted only after the reload, so listeners read the new apps.
                HiApplication.getInstance().postBusEvent(new AppDetailChangeEvent(gid));
            }
        });
    }

    /**
     * Removes the group from both the cache and the store.
     */
    public void deleteGroupApps(long gid) {
        groupApps.remove(gid);
        GroupAppDBUtil db = GroupAppDBUtil.getInstance();
        if (db != null) {
            db.deleteByGroup(gid);
        }
    }

    /**
     * Fills the cache with the enabled apps of every group; an automatic login also asks the
     * server for the unread counts of the group contacts apps.
     */
    public void refreshCache(final boolean autoLogin) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                GroupAppDBUtil db = GroupAppDBUtil.getInstance();
                // Only enabled apps are cached here; other apps are loaded later by group or by
                // agent.
                List<GroupApp> apps = db == null ? null : db.listEnabledApps();
                if (apps != null) {
                    for (GroupApp app : apps) {
                        cacheGroupApp(app);
                    }
                }
                if (autoLogin) {
                    // The unread counts request is sent only on an automatic login.
                    requestUnreadAppContacts();
                }
            }
        });
    }

    /**
     * Also drops the seq to task id links, so later updateMsgStatus calls for those seqs return
     * null.
     */
    public void clearCache() {
        groupApps.clear();
        routedTasks.clear();
    }

    // ------------------------------------------------------------------ lookups with callbacks

    /**
     * The app of the given agent in the group, from the cache or the store.
     */
    public void getGroupAppAsync(final long agentId, final long gid, final AppDetailCallback callback) {
        // A cache hit answers on the caller's thread at once; a miss answers later on the main
        // thread.
        GroupApp app = groupApps.containsKey(gid) ? groupApps.get(gid).get((int) agentId) : null;
        if (app != null) {
            callback.onSuccess(app);
            return;
        }
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // May read the store, so it stays on the pool thread.
                final GroupApp found = getGroupApp(gid, agentId);
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            callback.onSuccess(found);
                        } else {
                            callback.onFail();
                        }
                    }
                });
            }
        });
    }

    /**
     * Same as getGroupAppAsync.
     */
    public void loadGroupApp(long agentId, long gid, AppDetailCallback callback) {
        getGroupAppAsync(agentId, gid, callback);
    }

    /**
     * Same as getGroupAppAsync.
     */
    public void requestGroupApp(long agentId, long gid, AppDetailCallback callback) {
        getGroupAppAsync(agentId, gid, callback);
    }

    /**
     * For a chat with a group app: gid is the chat's owner, agentId the app's robot or agent id.
     */
    public void getGroupAppFromDb(final long gid, final long agentId, final AppDetailCallback callback) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // First tries agentId as the app's agent id, then as its robot id in the same
                // group.
                GroupApp app = getGroupApp(gid, agentId);
                if (app == null) {
                    GroupAppDBUtil db = GroupAppDBUtil.getInstance();
                    app = db == null ? null : db.getAppByGroupAndRobot(gid, agentId);
                    cacheGroupApp(app);
                }
                final GroupApp found = app;
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            callback.onSuccess(found);
                        } else {
                            callback.onFail();
                        }
                    }
                });
            }
        });
    }

    /**
     * The app of the agent in whatever group it was first stored for.
     */
    public void getGroupAppById(final long agentId, final AppDetailCallback callback) {
        // Looks through the cached apps of every group and answers with the first match, on the
        // caller's thread.
        for (ConcurrentHashMap<Integer, GroupApp> apps : groupApps.values()) {
            GroupApp app = apps.get((int) agentId);
            if (app != null) {
                callback.onSuccess(app);
                return;
            }
        }
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                GroupAppDBUtil db = GroupAppDBUtil.getInstance();
                // The store lookup is by agent id alone, not by group.
                final GroupApp found = db == null ? null : db.getAppByAgentId((int) agentId);
                cacheGroupApp(found);
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            callback.onSuccess(found);
                        } else {
                            callback.onFail();
                        }
                    }
                });
            }
        });
    }

    // ------------------------------------------------------------------ starting apps

    public void startGroupAppByUrl(Context context, String url, GroupApp app) {
        // Opens the given url in place of the app's frame page, with no data.
        startApp(context, app, url, null, null);
    }

    /**
     * Opens the app's frame page; data (when given) is handed to the page.
     */
    public void startGroupApp(Context context, GroupApp app, String data) {
        startApp(context, app, app.getGroup_frame_url(), data, null);
    }

    /**
     * Opens the page a message of the app points at, or the app's frame page when it points
     * nowhere.
     */
    public void startGroupApp(Context context, UrlItem message, GroupApp app) {
        // The url comes from the message's selector; no selector or an empty ref means the frame
        // page is opened with the message's content as data.
        String url = null;
        if (message != null && message.getSelector() != null) {
            url = message.getSelector().ref;
        }
        if (TextUtils.isEmpty(url)) {
            startGroupApp(context, app, message == null ? null : message.getContent());
        } else {
            startGroupAppByUrl(context, url, app);
        }
    }

    /**
     * Opens the app with the given chat messages as its data: a JSON object with the source, the
     * position and the messages' ids and texts.
     */
    public void startGroupAppWithMessages(Context context, GroupApp app, ChatInformation[] messages,
                                          String source, int position) {
        // Example: source "chat", position 2 and one message give
        // {"source":"chat","position":2,"messages":[{"msgId":...,"from":...,"content":...}]}.
        JSONObject data = new JSONObject();
        data.put("source", source);
        data.put("position", position);
        JSONArray msgs = new JSONArray();
        if (messages != null) {
            for (ChatInformation message : messages) {
                // Null entries in the array are skipped, so the list may be shorter than the
                // array.
                if (message == null) {
                    continue;
                }
                JSONObject msg = new JSONObject();
                msg.put("msgId", message.getBaseMsgId());
                msg.put("from", message.getOppositeUid());
                msg.put("content", message.getDisplayMsg());
                msgs.add(msg);
            }
        }
        data.put("messages", msgs);
        startGroupApp(context, app, data.toJSONString());
    }

    /**
     * The single place that builds the launch intent; every start method above ends here.
     */
    private void startApp(Context context, GroupApp app, String url, String data, String title) {
        // Without a context or an app nothing starts and no error is raised.
        if (context == null || app == null) {
            return;
        }
        Intent intent = new Intent(context, HiAppActivity_.class);
        // The agent id is passed as a string.
        intent.putExtra("hiAppKey", String.valueOf(app.getAgent_id()));
        intent.putExtra("hiGroupId", app.getGid());
        intent.putExtra("hi_app_url", url);
        intent.putExtra("hi_app_data", data);
        // A null title falls back to the app's name; every caller here passes null.
        intent.putExtra("title", title == null ? app.getName() : title);
        intent.putExtra("is_root", true);
        intent.putExtra("is_index", true);
        // Android needs a new task flag to start an activity from a context that is not an
        // Activity, such as the application.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Entering a group chat: refreshes the group's apps, so its app row shows them.
     */
    public void onGroupChatEntered(long gid) {
        // Runs the reload in the background.
        fetchGroupApps(gid);
    }

    // ------------------------------------------------------------------ unread counts

    public void requestUnreadAppContacts() {
        // The answer comes back in onResponse as a GroupAppContactsResponse.
        NetManager.getInstance().send(new GroupAppContactsCommand());
    }

    /**
     * Marks the group contacts app of the group read and tells the server.
     */
    public void clearGroupContactUnread(long gid) {
        // Uses the fixed contacts app id; a group without that app is left as is.
        GroupApp app = getGroupApp(gid, Constant.GROUP_CONTACTS_APP);
        if (app == null) {
            return;
        }
        app.setGroupContactUnreadCount(0);
        // Reads up to the app's last update, so nothing older counts as unread.
        app.setGroupContactLastRead(app.getLastUpdate());
        saveGroupApp(app);
        sendReadAck(app);
        // The total covers all cached groups, not only this one.
        HiApplication.getInstance().postBusEvent(new AppContactsEvent(totalContactsUnread()));
    }

    /**
     * Stores the count as given, acks it to the server and tells screens counts changed; unknown
     * apps are ignored.
     */
    public void reportUnread(long gid, long agentId, int unreadCount) {
        GroupApp app = getGroupApp(gid, agentId);
        if (app == null) {
            return;
        }
        app.setUnreadCount(unreadCount);
        saveGroupApp(app);
        sendReadAck(app);
        HiApplication.getInstance().postBusEvent(new AppUnreadChangeEvent());
    }

    /**
     * Sends the app with the user's imid and corp id; the command builds its content from the app.
     */
    private void sendReadAck(GroupApp app) {
        AccountUtil account = AccountUtil.getInstance();
        NetManager.getInstance().send(new AppCenterReadAckCommand(account.getImid(), account.getCorpId(), app));
    }

    /**
     * Sums the contacts unread counts of cached groups only; counts of 0 or less add nothing, so
     * groups with 3, 0 and -1 give 3.
     */
    private int totalContactsUnread() {
        int total = 0;
        for (ConcurrentHashMap<Integer, GroupApp> apps : groupApps.values()) {
            GroupApp app = apps.get((int) Constant.GROUP_CONTACTS_APP);
            if (app != null && app.getGroupContactUnreadCount() > 0) {
                total += app.getGroupContactUnreadCount();
            }
        }
        return total;
    }

    // ------------------------------------------------------------------ pushed messages

    /**
     * A pushed message that the app's open screen showed at once: the app is read up to it.
     */
    public void onAppMsgConsumed(AppPushMsg msg) {
        // Unread is set to 0 and read is set to the message's time, then a read ack goes to the
        // server; no bus event is posted.
        GroupApp app = getGroupApp(msg.gid, msg.appId);
        if (app == null) {
            return;
        }
        app.setLastUpdate(msg.lastUpdate);
        app.setLastRead(msg.lastUpdate);
        app.setUnreadCount(0);
        saveGroupApp(app);
        sendReadAck(app);
    }

    /**
     * A pushed message that no open screen showed: the app gets one more unread message.
     */
    public void storeAppMsg(AppPushMsg msg) {
        // Adds one unread, for example 2 becomes 3, and moves the last update to the message; no
        // read ack is sent, since nothing was read.
        GroupApp app = getGroupApp(msg.gid, msg.appId);
        if (app == null) {
            return;
        }
        app.setLastUpdate(msg.lastUpdate);
        app.setUnreadCount(app.getUnreadCount() + 1);
        saveGroupApp(app);
        HiApplication.getInstance().postBusEvent(new AppUnreadChangeEvent());
    }

    /**
     * Builds the notification from the pushed message; title, content and url stay null when the
     * message has no content.
     */
    public void notifyAppMsg(Context context, AppMsgPushEvent event) {
        AppPushMsg msg = event.appPushMsg;
        AppNotifyPayload payload = new AppNotifyPayload();
        payload.gid = msg.gid;
        payload.agentId = msg.appId;
        payload.data = msg.mData;
        if (msg.content != null) {
            payload.title = msg.content.mTitle;
            payload.content = msg.content.mContent;
            if (msg.content.message != null && msg.content.message.getSelector() != null) {
                payload.url = msg.content.message.getSelector().ref;
            }
        }
        // Falls back to the app's name, and stays null when the app is not known either.
        if (payload.title == null) {
            GroupApp app = getGroupApp(msg.gid, msg.appId);
            payload.title = app == null ? null : app.getName();
        }
        new Notifier(context).show(payload);
    }

    // ------------------------------------------------------------------ routed messages

    /**
     * Sends data to the app over its private channel and returns the command's seq.
     */
    public int sendAppMsg(long agentId, String data, RetryControl.SendCallback callback) {
        // The device id goes with the data so the server knows which device sent it.
        MsgRouteCommand command = new MsgRouteCommand(agentId, data, PreferenceUtil.getDeviceId());
        // Queued in the retry control, which sends it and reports to callback.
        NetManager.getInstance().getRetryControl().enqueue(command, callback);
        // The seq is the key for matching the answer; routeAppMsg maps it to the task id.
        return command.seq;
    }

    /**
     * Stores a message for the app and sends it once the files it names are done; a message without
     * files goes at once.
     */
    public void routeAppMsg(long agentId, String taskId, boolean isDownload, List<String> fileList,
                            String data, String extraInfo, HiAppActivity.RouteCallback callback) {
        // The entity goes to the store whichever path is taken below, as long as the store exists.
        GroupAppMsgEntity entity = new GroupAppMsgEntity();
        entity.setAgentId(agentId);
        entity.setTaskId(taskId);
        entity.setData(data);
        entity.setExtraInfo(extraInfo);
        entity.setDoneDependencies("");
        StringBuilder dependencies = new StringBuilder();
        if (fileList != null) {
            for (String fileTaskId : fileList) {
                // Every id ends with a comma, so files a and b give "a,b,"; the empty done list
                // starts as "".
                dependencies.append(fileTaskId).append(',');
            }
        }
        entity.setDependencies(dependencies.toString());
        GroupAppMsgDBUtil db = GroupAppMsgDBUtil.getInstance();
        // No file names, whether the list is null or empty, means the message is sent now with
        // status 2; otherwise it is stored with status 0 to wait.
        if (dependencies.length() == 0) {
            entity.setStatus(2);
            int seq = sendAppMsg(agentId, data, callback);
            // Links the seq to the task so updateMsgStatus can find the stored entity when the
            // answer comes.
            routedTasks.put(seq, taskId);
            callback.putSendMsg(seq, entity);
        } else {
            entity.setStatus(0);
            LogUtil.d(TAG, "routeAppMsg waits for files (" + (isDownload ? "download" : "upload") + "): "
                    + dependencies);
        }
        if (db != null) {
            db.insertValue(entity);
        }
    }

    /**
     * Sets the status of the message sent under seq and returns it, or null when seq is unknown.
     */
    public GroupAppMsgEntity updateMsgStatus(int seq, int status) {
        // Removing the link means each seq is handled once; a second call with the same seq
        // returns null.
        String taskId = routedTasks.remove(seq);
        GroupAppMsgDBUtil db = GroupAppMsgDBUtil.getInstance();
        if (taskId == null || db == null) {
            return null;
        }
        GroupAppMsgEntity entity = (GroupAppMsgEntity) db.get(taskId);
        if (entity != null) {
            entity.setStatus(status);
            // Written back under the same task id it was read with.
            db.update(entity, taskId);
        }
        return entity;
    }

    // ------------------------------------------------------------------ file tasks

    public void queryFileTaskStatus(String taskId) {
        // The result goes to the page as FILE_TASK_STATUS; a missing task or store gives code 404,
        // otherwise the task's own status is the code.
        GroupAppFileDBUtil db = GroupAppFileDBUtil.getInstance();
        GroupAppFileEntity task = db == null ? null : (GroupAppFileEntity) db.get(taskId);
        Map<String, Object> result = new HashMap<>();
        result.put("taskID", taskId);
        if (task == null) {
            result.put("code", 404);
            result.put("error", "no task");
        } else {
            result.put("code", task.getStatus());
            result.put("error", "");
        }
        CallJsFunctionEvent.callFunction("FILE_TASK_STATUS", result);
    }

    public void cancelFileTask(String taskId, String world) {
        // Always reports code 200 to the page, named FILE_CANCEL plus world, whatever completeTask
        // did.
        HttpFileUploader.getInstance().completeTask(taskId);
        Map<String, Object> result = new HashMap<>();
        result.put("taskID", taskId);
        result.put("code", 200);
        result.put("error", "");
        CallJsFunctionEvent.callFunction("FILE_CANCEL" + world, result);
    }

    /**
     * Uploads a local file to the app's server; progress and the end go to the page's callbacks
     * named with world.
     */
    public void uploadFile(String uploadUrl, String fileId, int referenceCount, final String world) {
        GroupAppFileEntity task = new GroupAppFileEntity();
        // A random UUID without dashes, so 32 hex characters.
        String taskId = java.util.UUID.randomUUID().toString().replace("-", "");
        task.setTaskId(taskId);
        task.setUrl(uploadUrl);
        task.setFileStaticPath(fileId);
        // Name and size come from the local path held in fileId; a missing file gives size 0, as
        // File.length does.
        task.setName(new java.io.File(fileId).getName());
        task.setSize(new java.io.File(fileId).length());
        task.setReferenceCount(referenceCount);
        // 0 marks the task as an upload.
        task.setUploadOrDownload(0);
        // world is kept with the task and ends the name of every page callback for this upload.
        task.setExtraInfo(world);
        GroupAppFileDBUtil db = GroupAppFileDBUtil.getInstance();
        if (db != null) {
            db.insertValue(task);
        }
        // The page gets the task id before the upload starts, so it can match the progress calls
        // that follow.
        CallJsFunctionEvent.callFunction("UPLOAD_FILE_READY_CALLBACK" + world, taskId);
        HttpFileUploader.getInstance().startUpload(task,
                new PageUploadListener("UPLOAD_FILE_PROGRESS_CALLBACK" + world, "UPLOAD_FILE_COMPLETION_CALLBACK" + world));
    }

    public void resumeUploadTask(String taskId, String world) {
        // Uses the RESUME callback names, so the page can tell a resumed upload from a new one.
        HttpFileUploader.getInstance().resumeUpload(taskId,
                new PageUploadListener("RESUME_FILE_PROGRESS_CALLBACK" + world, "RESUME_FILE_COMPLETION_CALLBACK" + world));
    }

    /**
     * Passes upload progress and the finish to the two page functions it was built with.
     */
    private static class PageUploadListener implements UploadListener {
        private final String progressName;
        private final String completionName;

        PageUploadListener(String progressName, String completionName) {
            this.progressName = progressName;
            this.completionName = completionName;
        }

        @Override
        public void onUploadProgress(GroupAppFileEntity task, int speed) {
            Map<String, Object> result = new HashMap<>();
            result.put("taskID", task.getTaskId());
            // Progress is read from the task itself; speed is the value the uploader passes.
            result.put("progress", task.getProcess());
            result.put("speed", speed);
            CallJsFunctionEvent.callFunction(progressName, result);
        }

        @Override
        public void onUploadFinished(GroupAppFileEntity task) {
            Map<String, Object> result = new HashMap<>();
            result.put("taskID", task.getTaskId());
            // The file id sent to the page is the task's static path.
            result.put("fileID", task.getFileStaticPath());
            result.put("code", 200);
            result.put("error", "");
            CallJsFunctionEvent.callFunction(completionName, result);
        }
    }

    // ------------------------------------------------------------------ CommandReceiver

    @Override
    public void onTimeout(ProtocolCommand command) {
        // Only logged; nothing is retried or reported here.
        LogUtil.d(TAG, "timeout: " + command);
    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        if (response instanceof GroupAppContactsResponse) {
            GroupAppContactsResponse contacts = (GroupAppContactsResponse) response;
            List<GroupApp> list = contacts.getList();
            if (list != null) {
                for (GroupApp counts : list) {
                    // Each entry only carries counts; apps not known in the cache or the store are
                    // skipped.
                    GroupApp app = getGroupApp(counts.getGid(), counts.getAgent_id());
                    if (app == null) {
                        continue;
                    }
                    app.setLastUpdate(counts.getLastUpdate());
                    app.setLastRead(counts.getLastRead());
                    app.setUnreadCount(counts.getUnreadCount());
                    app.setGroupContactLastRead(counts.getGroupContactLastRead());
                    app.setGroupContactUnreadCount(counts.getGroupContactUnreadCount());
                    saveGroupApp(app);
                }
            }
            // Keeps the server's query time for later requests, under the key above.
            PreferenceUtil.putUserLong(KEY_CONTACTS_QUERY_TIME, contacts.getLastQueryTime());
            HiApplication.getInstance().postBusEvent(new AppContactsEvent(totalContactsUnread()));
        } else if (response instanceof AppMsgPushNotifyResponse) {
            AppPushMsg msg = ((AppMsgPushNotifyResponse) response).appMsg;
            GroupApp app = getGroupApp(msg.gid, msg.appId);
            // The count the app would have after this message, for example 4 when 3 are unread; it
            // is not saved here, only carried by the event.
            int unread = app == null ? 1 : app.getUnreadCount() + 1;
            HiApplication.getInstance().postBusEvent(new AppMsgPushEvent(msg, unread));
        } else if (response instanceof AppMsgRouteResponse) {
            // The command's seq is used first, then the response's own seq, then 0, so the event
            // always has a number to match.
            int seq = command != null ? command.seq : (response.seq == null ? 0 : response.seq);
            HiApplication.getInstance().postBusEvent(
                    new AppRouteResponseEvent(seq, ((AppMsgRouteResponse) response).data));
        }
    }

    @Override
    public List<String> getKeys() {
        // Response names that this receiver handles.
        List<String> keys = new ArrayList<>();
        keys.add(GroupAppContactsCommand.getCommandName());
        keys.add("app:msg_push_notify");
        keys.add("app:msg_route");
        return keys;
    }
}
