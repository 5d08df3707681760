/*
 * Coordinates to-do tasks across a local database, HTTP loaders and the app-center command
 * channel, and keeps a to-do entrance flag and an active-task count for the UI. Writes go out
 * through loaders built here for create, modify, finish, archive, remove, resume, detail and
 * paging. The loaders built with this object as listener report to onSuccess or onFailure, which
 * dispatch on the loader's class, update OATaskDB and call the caller's TaskMarker. Creation is
 * tracked in timeoutRequests by local row id and retried by CreateTimeoutRunnable until a success
 * reply removes the entry. App-center replies arriving through onResponse merge read and update
 * times and switch the entrance flag; pendingArchiveBatches and the bduss state are shared across
 * calls and reset when a latest-state reply arrives.
 */
package com.baidu.hi.task.logics;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.appcenter.TodoCountLoader;
import com.baidu.hi.appcenter.TodoArchiveLoader;
import com.baidu.hi.appcenter.TodoFinishLoader;
import com.baidu.hi.appcenter.TodoInfoLoader;
import com.baidu.hi.appcenter.TodoListGetLoaderV2;
import com.baidu.hi.appcenter.TodoListPageLoader;
import com.baidu.hi.appcenter.TodoModifyLoader;
import com.baidu.hi.appcenter.TodoRemoveLoader;
import com.baidu.hi.appcenter.TodoResumeLoader;
import com.baidu.hi.appcenter.TodoSetLoader;
import com.baidu.hi.bean.command.AppCenterLatestCommand;
import com.baidu.hi.bean.command.AppCenterReadAckCommand;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.response.AppCenterGetLatestResponse;
import com.baidu.hi.bean.response.AppCenterNotifyResponse;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactQueryResponse;
import com.baidu.hi.bean.response.ReadAckNotifyResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.message.MessageSenderManager;
import com.baidu.hi.common.message.MsgSendExtra;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.ShareTodoMessageSender;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.common.message2.TodoMessage;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.database.AppCenterAppDBUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.OATaskAttendeeDB;
import com.baidu.hi.database.OATaskDB;
import com.baidu.hi.entity.ChatBase;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.ShareTodoEntity;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.listener.Token;
import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.task.TaskListener;
import com.baidu.hi.task.TaskMarker;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.models.OATaskDate;
import com.baidu.hi.task.models.ToDoDialogEntry;
import com.baidu.hi.task.presenter.TaskActionCallback;
import com.baidu.hi.task.presenter.TaskOperationListener;
import com.baidu.hi.task.presenter.TaskUpdateListener;
import com.baidu.hi.task.views.v2.TaskDetailActivity;
import com.baidu.hi.task.views.v2.config.TaskConfigFactory;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ShareMultiActionReportUtil;
import com.baidu.hi.utils.ShareMultiDialogLogic;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single process-wide instance that is both the ResultListener for the to-do loaders and a
 * CommandReceiver for the keys returned by getKeys, so one object sees both HTTP results and
 * protocol replies.
 */
public class OATaskLogic implements ResultListener, CommandReceiver {
    private static final String TAG = "TaskLogic";
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile OATaskLogic instance;

    /**
     * Built in the constructor because TaskCountCache is an inner class and needs this instance;
     * callers reach it through getTaskCountCache.
     */
    final TaskCountCache taskCountCache;

    /**
     * Keyed by the protocol sequence number of a contact query; onResponse reads and removes the
     * entry to learn which callback, and which of its two notifications, the reply belongs to.
     */
    final SparseArray<PendingRequest> pendingRequests = new SparseArray<>();
    /**
     * Create requests awaiting a reply, keyed by local database row id. An entry is added before
     * each create request is loaded and removed by a success reply; CreateTimeoutRunnable treats a
     * still-present entry as a timeout.
     */
    final LongSparseArray<TodoSetLoader> timeoutRequests = new LongSparseArray<>();
    private TaskRefreshListener refreshListener;

    /**
     * Number of archive batches still outstanding from the last archiveTasks call. Every archive
     * reply, success or failure, decrements it, so TaskActionCallback.onDeleted fires only once
     * the count reaches zero.
     */
    private int pendingArchiveBatches = 0;
    /**
     * How many times fetchBduss has started since the last resetBduss; fetchBduss stops acting
     * once it reaches five.
     */
    private int bdussRetryCount = 0;

    /**
     * Set by fetchBduss and cleared only by resetBduss, so after one start further calls do
     * nothing until an AppCenterGetLatestResponse arrives.
     */
    private final AtomicBoolean bdussFetching = new AtomicBoolean(false);

    private OATaskLogic() {
        taskCountCache = new TaskCountCache();
    }

    /**
     * Double-checked locking: the unsynchronized check avoids taking the lock on every call, and
     * the second check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static OATaskLogic getInstance() {
        if (instance == null) {
            synchronized (OATaskLogic.class) {
                if (instance == null) {
                    instance = new OATaskLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Command and notify keys this receiver subscribes to: the contact query reply, the latest
     * app-center state, the read-ack notify and a literal app-center notify key. A reply whose key
     * is not listed here never reaches onResponse.
     */
    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(ContactQueryCommand.getCommandName());
        keys.add(AppCenterLatestCommand.getCommandName());
        keys.add(AppCenterReadAckCommand.getNotifyKey());
        keys.add("appcenter:appcenter_notify");
        return keys;
    }

    /**
     * Protocol command timeouts are ignored here; only create requests have timeout handling, and
     * that lives in CreateTimeoutRunnable.
     */
    @Override
    public void onTimeout(ProtocolCommand baseCommand) {
    }

    /**
     * Handles two families of protocol replies: contact query results matched against
     * pendingRequests by sequence number, and app-center messages selected by superCommand
     * "appcenter" and then by response type.
     */
    @Override
    public void onResponse(BaseResponse message, ProtocolCommand currentCommand) {
        if (message instanceof ContactQueryResponse) {
            // A reply whose sequence number has no pending entry is ignored without touching the
            // friend database.
            if (pendingRequests.get(message.seq.intValue()) == null) {
                return;
            }

            boolean success = false;
            List<Friend> friends = null;
            PendingRequest pending = pendingRequests.get(message.seq.intValue());
            int userType = -1;
            // The user type that ContactLogic recorded for this sequence is taken and removed from
            // its map; when there is none, -1 is passed to the friend database.
            if (ContactLogic.getInstance().requestTypes.containsKey(message.seq)) {
                userType = ContactLogic.getInstance().requestTypes.remove(message.seq);
            }

            // Removed before the reply is processed, so a duplicate reply for the same sequence
            // returns at the check above.
            pendingRequests.remove(message.seq);

            ContactQueryResponse response = (ContactQueryResponse) message;
            // Only code 200 counts as success; any other code leaves friends null and success
            // false, and the callback below still runs with those values.
            switch (response.code) {
                case 200:
                    // A null or empty contact list still yields an empty, non-null list, which is
                    // written to the database and handed to the callback.
                    friends = new ArrayList<>();
                    if (response.contacts != null && response.contacts.size() > 0) {
                        friends.addAll(response.contacts);
                    }

                    FriendsDBUtil.getInstance().insertOrUpdateFriends(friends, userType);
                    success = true;
                    break;
            }

            if (success) {
                LogUtil.I(TAG, "Task Contacts refresh success");
            } else {
                LogUtil.E(TAG, "Task Contacts refresh failed");
            }

            // Only TaskActionCallback listeners are notified; any other TaskMarker gets no result
            // for a contact query.
            if (pending == null || pending.callback == null || !(pending.callback instanceof TaskActionCallback)) {
                return;
            }

            TaskActionCallback callback = (TaskActionCallback) pending.callback;
            // Type 1 reports through onFinishLoaded and type 2 through onFinishRemoved; any other
            // type is skipped without a callback.
            switch (pending.type) {
                case 1:
                    callback.onFinishLoaded(friends, success);
                    break;
                case 2:
                    callback.onFinishRemoved(friends, success);
                    break;
            }
        } else if ("appcenter".equals(message.superCommand)) {
            // A latest-state reply is only acted on when it answers a command (currentCommand
            // non-null). It clears the bduss state and the archive batch counter before merging,
            // so both start fresh after each such round trip.
            if (message instanceof AppCenterGetLatestResponse && currentCommand != null) {
                // Reset token
                resetBduss();
                resetArchiveBatches();
                handleAppCenterResponse((AppCenterGetLatestResponse) message);
            } else if (message instanceof ReadAckNotifyResponse) {
                handleReadNotifyResponse((ReadAckNotifyResponse) message);
            } else if (message instanceof AppCenterNotifyResponse) {
                handleNotifyResponse((AppCenterNotifyResponse) message);
            }
        }
    }

    /**
     * Passes cache slot 11 and the shared refresh listener to CacheManager with the current server
     * time. The listener's refresh sends an AppCenterLatestCommand, and handleAppCenterResponse
     * stamps slot 11 again when the reply succeeds.
     */
    public void scheduleTodoSync() {
        CacheManager.getInstance().needRefreshCache(11, getRefreshListener(),
                ServerTimeLogic.getInstance().getServerTime());
    }

    /**
     * Created on first use and then reused, so every call to CacheManager for slot 11 passes the
     * same listener object.
     */
    private TaskRefreshListener getRefreshListener() {
        if (refreshListener == null) {
            refreshListener = new TaskRefreshListener();
        }
        return refreshListener;
    }

    /**
     * 将本地最近阅读时间同步至服务器，并清除Entrance点
     */
    public void syncLastRead() {
        // The stored access time under key 1 is the last-read mark; 0 or less sends no read ack,
        // but the entrance is still cleared below.
        long lastRead = AppCenterAppDBUtil.getInstance().getLastAccessTime(1);
        LogUtil.I(TAG, "Set Local lastRead as " + lastRead);
        if (lastRead > 0) {
            AppCenterReadAckCommand command = new AppCenterReadAckCommand(AccountUtil.getInstance().getImid(),
                    1L, AccountUtil.getInstance().getCorpId(), lastRead);
            NetManager.getInstance().send(command);
        }

        // Cleared even when no ack was sent, so this call always hides the entrance locally.
        setEntranceStatus(false);
    }

    /**
     * Writes the preference and sends UI event 12399 only when the value changes, so repeated
     * calls with the same state cause no extra UI refresh.
     */
    private void setEntranceStatus(boolean enabled) {
        if (PreferenceUtil.isTodoEntranceEnabled() != enabled) {
            LogUtil.I(TAG, "Logic:Refresh Todo Entrance status to " + enabled);
            PreferenceUtil.setTodoEntranceEnabled(enabled);
            UIEvent.getInstance().send(12399);
        }
    }

    private void handleAppCenterResponse(AppCenterGetLatestResponse response) {
        // Only code 200 replies are processed; for any other code the slot 11 timestamp is left as
        // it was.
        if (response.code == 200) {
            if (response.appCenters.size() > 0) {
                for (ChatBase remoteChat : response.appCenters) {
                    // Only entries whose sendTime equals 1 are merged; 1 is also the key used in
                    // syncLastRead.
                    if (remoteChat.sendTime == 1L) {
                        AppCenterAppDBUtil appCenterAppDBUtil = AppCenterAppDBUtil.getInstance();
                        if (appCenterAppDBUtil != null) {
                            // mergeEntity returns the stored state after merging, and comparing
                            // its lastUpdate with lastRead sets the entrance. Example: lastRead
                            // 500 with lastUpdate 700 turns it on; lastRead 700 with lastUpdate
                            // 700 turns it off.
                            ChatBase localChat = appCenterAppDBUtil.mergeEntity(remoteChat);

                            if (localChat.lastUpdate > localChat.lastRead) {
                                LogUtil.I(TAG, "Get unread tasks. lastRead:" + localChat.lastRead +
                                        " lastUpdate: " + localChat.lastUpdate);
                                setEntranceStatus(true);
                            } else {
                                LogUtil.I(TAG, "Get no unread tasks. lastRead:" + localChat.lastRead +
                                        " lastUpdate:  " + localChat.lastUpdate);
                                setEntranceStatus(false);
                            }
                        }
                    }
                }
            }
            CacheManager.getInstance().updateTimestamp(11,
                    getRefreshListener(), ServerTimeLogic.getInstance().getServerTime());
        }
    }

    /**
     * Update notify: it can only switch the entrance on; when the merged state shows nothing
     * unread it only logs and leaves the flag unchanged.
     */
    private void handleNotifyResponse(AppCenterNotifyResponse response) {
        if (response.notifyList.size() > 0) {
            for (ChatBase remoteChat : response.notifyList) {
                if (remoteChat.sendTime == 1L) {
                    ChatBase localChat = AppCenterAppDBUtil.getInstance().mergeEntity(remoteChat);
                    if (localChat.lastUpdate > localChat.lastRead) {
                        LogUtil.I(TAG, "Notify Set entrance status. lastUpdate:" + localChat.lastUpdate
                                + " lastRead:" + localChat.lastRead);
                        setEntranceStatus(true);
                    } else {
                        LogUtil.I(TAG, "Notify Stay entrance status. lastUpdate:" + localChat.lastUpdate
                                + " lastRead:" + localChat.lastRead);
                    }
                }
            }
        }
    }

    /**
     * Read-ack notify, the counterpart of handleNotifyResponse: it can only switch the entrance
     * off, once the merged lastRead has reached lastUpdate, with equal counting as read.
     */
    private void handleReadNotifyResponse(ReadAckNotifyResponse response) {
        if (response.acks.size() > 0) {
            for (ChatBase remoteChat : response.acks) {
                if (remoteChat.sendTime == 1L) {
                    ChatBase localChat = AppCenterAppDBUtil.getInstance().mergeEntity(remoteChat);
                    if (localChat.lastRead >= localChat.lastUpdate) {
                        LogUtil.I(TAG, "Read_Notify Clear entrance status. lastRead:" + localChat.lastRead
                                + " lastUpdate:" + localChat.lastUpdate);
                        setEntranceStatus(false);
                    } else {
                        LogUtil.I(TAG, "Read_Notify stay entrance status. remote lastRead:" + localChat.lastRead
                                + " lastUpdate:" + localChat.lastUpdate);
                    }
                }
            }
        }
    }

    /**
     * Requests one page of the finished (type 1) or unfinished (type 2) list, starting from the
     * tail timestamp stored for that type; any other type does nothing. The loader is
     * non-incremental, so onSuccess keeps paging by calling back here while the server reports
     * more pages.
     */
    private void loadTodoList(int taskType, TaskMarker callback) {
        if (taskType == 2) {
            long lastUpdate = PreferenceUtil.getTimestampUnfinishedTaskTail();
            LogUtil.w(TAG, "TaskOpt::TYPE_UNFINISHED Timestamp: " + lastUpdate);
            TodoListPageLoader loader = new TodoListPageLoader(AccountUtil.getInstance().getNowUser().account,
                    taskType, lastUpdate, false, this, callback);
            loader.load(HiApplication.context);
        } else if (taskType == 1) {
            long lastUpdate = PreferenceUtil.getTimestampFinishedTaskTail();
            LogUtil.w(TAG, "TaskOpt::TYPE_FINISHED Timestamp: " + lastUpdate);
            TodoListPageLoader loader = new TodoListPageLoader(AccountUtil.getInstance().getNowUser().account,
                    taskType, lastUpdate, false, this, callback);
            loader.load(HiApplication.context);
        }
    }

    public void loadTaskById(long taskId, TaskMarker callback) {
        ArrayList<Long> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        loadTasksByIds(taskIds, callback);
    }

    private void loadTasksByIds(List<Long> taskIds, TaskMarker callback) {
        TodoInfoLoader loader = new TodoInfoLoader(callback);
        loader.addListener(this);
        // Request body: the current account under "bdid" and the ids under "idlist". A
        // JSONException is only logged, and the loader is still sent with whatever was put before
        // it.
        JSONObject object = new JSONObject();
        JSONArray idArray = new JSONArray();
        for (int i = 0; i < taskIds.size(); i++) {
            idArray.put(taskIds.get(i));
        }
        try {
            object.put("bdid", AccountUtil.getInstance().getNowUser().account);
            object.put("idlist", idArray);
        } catch (JSONException e) {
            LogUtil.e(TAG, "", e);
        }
        loader.setParams(object);
        loader.load(HiApplication.context);
    }

    /**
     * Returns the rows from getCompletedTasks; loadCachedTasks passes them to its callback on a
     * worker thread.
     */
    List<OATask> getCachedTasks() {
        return OATaskDB.getInstance().getCompletedTasks();
    }

    /**
     * Setting AM_PM to AM and HOUR to 0 puts the calendar at local midnight today; that midnight
     * is the end and the midnight one day earlier is the start. Example: at 15:20 the range runs
     * from the previous day's midnight to this day's midnight.
     */
    private OATaskDate getYesterdayRange() {
        OATaskDate range = new OATaskDate();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        range.endTime = calendar.getTimeInMillis();

        calendar.add(Calendar.DAY_OF_YEAR, -1);
        range.startTime = calendar.getTimeInMillis();

        return range;
    }

    /**
     * Same truncation to local midnight, then one day forward, giving today's midnight to
     * tomorrow's midnight.
     */
    private OATaskDate getTodayRange() {
        OATaskDate range = new OATaskDate();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        range.startTime = calendar.getTimeInMillis();

        calendar.add(Calendar.DAY_OF_YEAR, 1);
        range.endTime = calendar.getTimeInMillis();

        return range;
    }

    /**
     * Moves forward one day before truncating, so the range spans tomorrow's midnight to the
     * midnight after it.
     */
    private OATaskDate getTomorrowRange() {
        OATaskDate range = new OATaskDate();

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        range.startTime = calendar.getTimeInMillis();

        calendar.add(Calendar.DAY_OF_YEAR, 1);
        range.endTime = calendar.getTimeInMillis();

        return range;
    }

    /**
     * Covers the current calendar year: DAY_OF_YEAR 1 is Jan 1 at midnight, and in a lenient
     * Calendar DAY_OF_YEAR 366 rolls to Jan 1 of the next year when the year has 365 days.
     * formatTaskTime uses it to drop the year for times in this year.
     */
    private OATaskDate getFutureRange() {
        OATaskDate range = new OATaskDate();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        calendar.set(Calendar.DAY_OF_YEAR, 1);
        range.startTime = calendar.getTimeInMillis();

        calendar.set(Calendar.DAY_OF_YEAR, 366);
        range.endTime = calendar.getTimeInMillis();

        return range;
    }

    /**
     * Resends a chat-type task message (chat types 1 and 2) after overwriting the passed task's
     * server id, start time and status with the values in its local row. A task with no local row
     * id is skipped silently, and if the row cannot be found nothing is sent.
     */
    public void resendChatTask(final ChatInformation information, final OATask task) {
        LogUtil.I(TAG, "MsgSender::Try to resend chat type task");
        if (task != null && task.taskDbId != 0) {
            if (task.chatType == 1 || task.chatType == 2) {
                OATask localTask = getTaskByLocalIdSafe(task.taskDbId);
                LogUtil.D(TAG, "MsgSender::resendUnsuccessfulChatTask: " + localTask);
                if (localTask != null) {
                    task.taskId = localTask.taskId;
                    task.startTime = localTask.startTime;
                    task.status = localTask.status;
                    // The message body is rebuilt from the updated task, so the resent XML carries
                    // the server id now stored locally.
                    information.setMsgBody(task.toXmlFull());
                    information.setOaTask(task);

                    long senderId = AccountUtil.getInstance().getImid();
                    long receiverId = task.chatTarget;
                    // Maps the task chat type to the message chat type: task type 2 sends with 6,
                    // task type 1 with 1.
                    int chatType = task.chatType == 2 ? 6 : 1;

                    TodoMessage sender = new TodoMessage();
                    sender.setNeedWaitingFileTransfer(true);
                    sender.setChatInformation(information);
                    sender.setSenderId(senderId);
                    sender.setReceiverId(receiverId);
                    sender.setChatType(chatType);
                    MessageSenderManager.getInstance().sendUnitMessage(sender);
                }
            } else {
                LogUtil.E(TAG, "task type handle error. ");
            }
        }
    }

    /**
     * Resends create requests for tasks from getPendingInvitations still in status -1 with chat
     * type 3 or 4; recreateTask also skips any that already have a server id.
     */
    public void resendAppTasks() {
        LogUtil.I("create_todo_timeout", "MsgSender::Try to resend app type tasks");
        OATaskDB taskDB = OATaskDB.getInstance();
        if (taskDB != null) {
            List<OATask> tasks = taskDB.getPendingInvitations();
            for (OATask task : tasks) {
                if (task.status == -1 && (task.chatType == 3 || task.chatType == 4)) {
                    OATaskLogic.getInstance().recreateTask(task);
                }
            }
        }
    }

    /**
     * Same filter as resendAppTasks, but over getPendingRecipientTasks and without the null check
     * on the database instance.
     */
    public void resendAllTasks() {
        LogUtil.I("create_todo_timeout", "MsgSender::Try to resend all type tasks");
        OATaskDB taskDB = OATaskDB.getInstance();
        List<OATask> tasks = taskDB.getPendingRecipientTasks();
        for (OATask task : tasks) {
            if (task.status == -1 && (task.chatType == 3 || task.chatType == 4)) {
                OATaskLogic.getInstance().recreateTask(task);
            }
        }
    }

    /**
     * Empties the pending-create map; any CreateTimeoutRunnable already scheduled then finds no
     * entry and only logs, so no further retries or failure callbacks happen for those tasks.
     */
    public void clearTimeouts() {
        LogUtil.I("create_todo_timeout", "Timeout clear all timeout runnable");
        timeoutRequests.clear();
    }

    /**
     * Chat-originated creation: the task is truncated and handed to the transaction channel as an
     * extra with upload type 4, not sent through sendCreateTaskRequest here.
     */
    public void createTaskWithMessage(OATask task) {
        task.truncateFields();
        LogUtil.D(TAG, "MsgSender::createOATaskWithMessage: " + task.toString());
        MsgSendExtra extra = new MsgSendExtra();
        extra.setUploadType(4);
        extra.setOaTask(task);
        TransactionChannelLogic.getInstance().dispatchNotification(extra);
    }

    public void createTask(OATask task) {
        createTask(task, null);
    }

    /**
     * Inserts the task on a worker thread, copies the new row id into taskDbId, stores its
     * attendees and only then sends the server request, so the timeout map and the later upsert
     * are keyed by that row id. A negative insert result stops the flow with only a log line, and
     * the listener is never called.
     */
    public void createTask(final OATask task, final TaskListener listener) {
        task.truncateFields();
        LogUtil.D(TAG, "MsgSender::createOATaskWithoutMessage: " + task.toString());
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                long taskId = OATaskLogic.getInstance().insertTask(task);
                if (taskId >= 0) {
                    task.taskDbId = taskId;
                    OATaskAttendeeDB.getInstance().syncAttendees(task, "baiduid");
                    sendCreateTaskRequest(task, listener);
                } else {
                    LogUtil.E(TAG, "insert task into db fail.");
                }
            }
        });
    }

    public void sendCreateTaskRequest(OATask task, TaskListener listener) {
        if (task == null) {
            LogUtil.E(TAG, "MsgSender::request OA task but missing task obj.");
        } else {
            LogUtil.I(TAG, "MsgSender::sendCreateOATaskRequest: " + task.toString());

            TodoSetLoader loader = new TodoSetLoader(task.chatType, listener);
            loader.addListener(this);
            loader.setContacts(task.recipients);

            JSONObject object = new JSONObject();
            JSONArray others = new JSONArray();
            for (int i = 0; i < task.recipients.size(); i++) {
                others.put(task.recipients.get(i).getBaiduId());
            }
            try {
                object.put("bdid", task.creatorAccount);
                object.put("src", task.src);
                object.put("target", task.target);
                object.put("ctype", String.valueOf(task.chatType));
                // Each chat type reports its own creation statistic; types 1 and 2 also carry a
                // conversation id in "cid", taken from cbdTarget for type 1 and from chatTarget
                // for type 2.
                switch (task.chatType) {
                    case 1:
                        StatEventReportUtil.reportTodoCreateFromDouble();
                        object.put("cid", task.cbdTarget);
                        break;
                    case 2:
                        StatEventReportUtil.reportTodoCreateFromTopic();
                        object.put("cid", String.valueOf(task.chatTarget));
                        if (task.recipients != null && task.recipients.size() > 0) {
                            final int selectedRecipientSize = task.recipients.size();

                            // 选择的收件人大小 == 群组全员
                            if (selectedRecipientSize == task.extraInt7) {
                                StatEventReportUtil.reportTodoRecipientsCleared();
                            } else {
                                StatEventReportUtil.reportTodoRecipientsEdited();
                            }
                        }
                        break;
                    case 3:
                        StatEventReportUtil.reportTodoCreateFromList();
                        break;
                    case 4:
                        StatEventReportUtil.reportTodoCreateFromMain();
                        break;
                    default:
                        break;
                }
                object.put("client", "android");
                object.put("title", task.title);
                object.put("content", task.description);
                object.put("recipients", others);
                // Times go out as whole seconds in strings. Example: an endTime of 90500 ms
                // becomes "90", dropping the remainder.
                object.put("deadline", String.valueOf(task.endTime / 1000));
                object.put("remind_time", String.valueOf(task.remindTime / 1000));
            } catch (JSONException e) {
                LogUtil.e(TAG, "", e);
            }
            loader.setParams(object);
            // updateTime on the loader carries the local row id so onSuccess and
            // CreateTimeoutRunnable can find the task again; here it is not a timestamp.
            loader.updateTime = task.taskDbId;
            // Registered before load so that even a very fast reply finds the entry to remove,
            // which cancels the timeout's effect.
            timeoutRequests.put(task.taskDbId, loader);
            CreateTimeoutRunnable timeoutRunnable = new CreateTimeoutRunnable(task.taskDbId);
            ThreadPoolManager.getInstance().addDelayTask(timeoutRunnable, 15000L);
            LogUtil.I("create_todo_timeout", task.taskDbId + "Timeout start counting down.");
            loader.load(HiApplication.context);
        }
    }

    /**
     * Resends a create request only for a task the server has not given an id yet (taskId 0).
     * Recipients fall back to the attendee table when the task carries none, and with no
     * recipients at all the task is not resent. Unlike sendCreateTaskRequest, no statistics are
     * reported and the loader has no TaskListener.
     */
    private void recreateTask(OATask task) {
        if (task == null) {
            LogUtil.E(TAG, "MsgSender::recreateOATask task is null.");
        } else {
            LogUtil.D(TAG, "MsgSender::recreateOATask: " + task.toString());
            if (0 == task.taskId) {
                TodoSetLoader loader = new TodoSetLoader(task.chatType);
                loader.addListener(this);
                loader.setContacts(task.recipients);

                JSONObject object = new JSONObject();
                JSONArray others = new JSONArray();
                if (task.recipients != null && task.recipients.size() > 0) {
                    for (int i = 0; i < task.recipients.size(); i++) {
                        others.put(task.recipients.get(i).getBaiduId());
                    }
                } else {
                    List<ContactsSelectSort> recipients = OATaskAttendeeDB.getInstance()
                            .getSortsByTaskId(task.taskDbId);
                    if (recipients == null || recipients.size() <= 0) {
                        LogUtil.E("create_todo_timeout", "Can not to recreate task " + task.taskDbId);
                        return;
                    }
                    for (ContactsSelectSort sort : recipients) {
                        others.put(sort.getBaiduId());
                    }
                }

                try {
                    object.put("bdid", task.creatorAccount);
                    object.put("src", task.src);
                    object.put("target", task.target);
                    object.put("ctype", String.valueOf(task.chatType));
                    // Only chat types 1 and 2 add "cid"; types 3 and 4, the ones the resend
                    // methods pass here, send no conversation id.
                    switch (task.chatType) {
                        case 1:
                            object.put("cid", task.cbdTarget);
                            break;
                        case 2:
                            object.put("cid", String.valueOf(task.chatTarget));
                            break;
                        default:
                            break;
                    }
                    object.put("client", "android");
                    object.put("title", task.title);
                    object.put("content", task.description);
                    object.put("recipients", others);
                    object.put("deadline", String.valueOf(task.endTime / 1000));
                    object.put("remind_time", String.valueOf(task.remindTime / 1000));
                } catch (JSONException e) {
                    LogUtil.e(TAG, "", e);
                }
                loader.setParams(object);
                loader.updateTime = task.taskDbId;
                timeoutRequests.put(task.taskDbId, loader);
                CreateTimeoutRunnable timeoutRunnable = new CreateTimeoutRunnable(task.taskDbId);
                ThreadPoolManager.getInstance().addDelayTask(timeoutRunnable, 15000L);
                LogUtil.I("create_todo_timeout", task.taskDbId + "Timeout start counting down");
                loader.load(HiApplication.context);
            }
        }
    }

    /**
     * Sends one kind of change per call, chosen by type: 1 sends title, content and deadline, 2
     * sends recipient additions and removals, and 3 sends the remind time; any other type sends
     * only the account and server id. add and remove are read whatever the type, so both must be
     * non-null.
     */
    public void modifyTask(OATask task,
                           List<ContactsSelectSort> add, List<ContactsSelectSort> remove,
                           int type, TaskMarker callback) {
        task.truncateFields();
        TodoModifyLoader loader = new TodoModifyLoader(type, callback);
        loader.addListener(this);

        JSONObject object = new JSONObject();
        JSONObject recipients = new JSONObject();

        JSONArray addArray = new JSONArray();
        for (int i = 0; i < add.size(); i++) {
            addArray.put(add.get(i).getBaiduId());
        }
        JSONArray removeArray = new JSONArray();
        for (int i = 0; i < remove.size(); i++) {
            removeArray.put(remove.get(i).getBaiduId());
        }
        try {
            recipients.put("add", addArray);
            recipients.put("remove", removeArray);
        } catch (JSONException e) {
            LogUtil.e(TAG, "", e);
        }

        try {
            object.put("bdid", task.creatorAccount);
            object.put("tdid", task.taskId);
            if (type == 1) {
                object.put("title", task.title);
                object.put("content", task.description);
                object.put("deadline", task.endTime);
            } else if (type == 2) {
                object.put("recipients", recipients);
            } else if (type == 3) {
                object.put("remind_time", task.remindTime);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "", e);
        }

        loader.setParams(object);
        loader.load(HiApplication.context);
    }

    /**
     * Removes the listed server ids in a single request, without the 30-id batching that
     * finishTasks and archiveTasks use; onSuccess sets status 6 on success.
     */
    public void archiveTaskList(List<Long> taskIdIds, TaskMarker callback) {
        TodoRemoveLoader loader = new TodoRemoveLoader(AccountUtil.getInstance().getNowUser().account,
                taskIdIds, this, callback);
        loader.load(HiApplication.context);
    }

    public void resumeTask(OATask task, TaskMarker callback) {
        TodoResumeLoader loader = new TodoResumeLoader(task, this, callback);
        loader.load(HiApplication.context);
    }

    /**
     * Skipped entirely while to-do is disabled in TaskConfigFactory.
     */
    public void loadTodoCount() {
        if (TaskConfigFactory.getInstance().isEnabled()) {
            TodoCountLoader loader = new TodoCountLoader(this, new TaskMarker() {
            });
            loader.load(HiApplication.context);
        }
    }

    /**
     * Single-id wrapper; the result goes through the same batching and callbacks as finishTasks.
     */
    public void finishTask(long taskIdId, TaskMarker callback) {
        List<Long> taskIdIds = new ArrayList<Long>();
        taskIdIds.add(taskIdId);

        finishTasks(taskIdIds, callback);
    }

    public void finishTasks(List<Long> taskIdIds, TaskMarker callback) {
        if (taskIdIds == null || taskIdIds.isEmpty()) {
            // DO nothing
            return;
        }

        int listSize = taskIdIds.size();
        // Ceiling of listSize / 30. Example: 65 ids give 2 + 1 = 3 batches, covering indexes 0–29,
        // 30–59 and 60–64.
        int maxSize = (listSize / 30) + (listSize % 30 > 0 ? 1 : 0);
        if (maxSize == 1) {
            TodoFinishLoader loader = new TodoFinishLoader(AccountUtil.getInstance().getNowUser().account,
                    taskIdIds, this, callback);
            loader.load(HiApplication.context);
        } else if (maxSize > 1) {
            for (int i = 0; i < maxSize; i++) {
                // rightBook is the exclusive end of batch i, capped at listSize so the last batch
                // can be shorter. For 65 ids and i = 2 it stays 65, since 90 is not below 65.
                int rightBook = listSize;
                if ((i + 1) * 30 < rightBook) {
                    rightBook = (i + 1) * 30;
                }

                // subList returns a view backed by taskIdIds, so the caller's list must not be
                // structurally changed while these loaders still hold it.
                List<Long> idx = taskIdIds.subList(i * 30, rightBook);
                TodoFinishLoader loader = new TodoFinishLoader(AccountUtil.getInstance().getNowUser().account,
                        idx, this, callback);
                loader.load(HiApplication.context);
            }
        }
    }

    /**
     * Called when a latest-state reply arrives, so a count left over from unanswered archive
     * batches does not hold back onDeleted for the next archive.
     */
    private void resetArchiveBatches() {
        pendingArchiveBatches = 0;
    }

    /**
     * Sends batches of 30 like finishTasks, but first stores the batch count in
     * pendingArchiveBatches, overwriting any count from an earlier archive still in flight. A
     * TaskActionCallback then hears onDeleted only from the last batch to answer, while a
     * TaskOperationListener gets onDelete for every successful batch.
     */
    public void archiveTasks(List<Long> taskIdIds, TaskMarker callback) {
        if (taskIdIds == null || taskIdIds.isEmpty()) {
            // DO nothing
            return;
        }

        int listSize = taskIdIds.size();
        int maxSize = (listSize / 30) + (listSize % 30 > 0 ? 1 : 0);

        // 计算出请求次数即批量移入垃圾箱的批次
        pendingArchiveBatches = maxSize;
        LogUtil.I(TAG, "Archive time " + maxSize + " Tasks Size " + taskIdIds.size());

        if (maxSize == 1) {
            TodoArchiveLoader loader = new TodoArchiveLoader(AccountUtil.getInstance().getNowUser().account,
                    taskIdIds, this, callback);
            loader.load(HiApplication.context);
        } else if (maxSize > 1) {
            for (int i = 0; i < maxSize; i++) {
                int rightBook = listSize;
                if ((i + 1) * 30 < rightBook) {
                    rightBook = (i + 1) * 30;
                }

                List<Long> idx = taskIdIds.subList(i * 30, rightBook);
                TodoArchiveLoader loader = new TodoArchiveLoader(AccountUtil.getInstance().getNowUser().account,
                        idx, this, callback);
                loader.load(HiApplication.context);
            }
        }
    }

    /**
     * Dispatches every loader reply. The count and resume loaders are matched with instanceof in
     * their own if blocks; the rest are matched by exact class in one else-if chain, so a subclass
     * of those loaders would match none of them. Error codes 13000 and 13001 call fetchBduss in
     * each branch that handles them.
     */
    @Override
    public void onSuccess(Token token, String responseString) {
        if (token instanceof TodoCountLoader) {
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // Only an "ec" of 0 with a "count" field updates the cache; the count is parsed
                // from its string form, and a non-numeric value throws and is only logged.
                if (jsonObject.optInt("ec", -1) == 0 && jsonObject.has("count")) {
                    Object countObj = jsonObject.get("count");
                    Integer count;
                    if (countObj != null) {
                        count = Integer.valueOf(countObj.toString());
                        OATaskLogic.getInstance().getTaskCountCache().setCount(count);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "TodoCountLoader", e);
            }
        }
        if (token instanceof TodoResumeLoader) {
            TodoResumeLoader loader = (TodoResumeLoader) token;
            try {
                JSONObject all = new JSONObject(responseString);
                int errorCode = all.optInt("ec", -1);
                if (errorCode == 0) {
                    // "tdid" is read back from the request the loader sent, not from the reply,
                    // and used to look up the stored task by server id.
                    long taskId = loader.getParams().getLong("tdid");
                    OATask task = OATaskLogic.getInstance().getTaskByLocalId(taskId);
                    task.finishTime = 0;
                    task.status = 0;
                    long updateId = OATaskLogic.getInstance().updateTask(task);
                    if (updateId > -1) {
                        // The statistic (operation 5), UI event 524293 and onResume are sent only
                        // after the local update succeeds; a negative upsert result leaves the
                        // caller without any callback.
                        reportTodoEvent(5, -1);
                        UIEvent.getInstance().send(524293);
                        if (loader.callback instanceof TaskOperationListener) {
                            ((TaskOperationListener) loader.callback).onResume(loader.ids, true, null);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
        }
        // Create reply. A reply that cannot be parsed leaves errorCode at -1, and codes 13000 and
        // 13001 only call fetchBduss; in both cases the timeoutRequests entry stays, so the
        // timeout runnable goes on to retry. A reply without "ec" counts as 0, success.
        if (token.getClass() == TodoSetLoader.class) {
            TodoSetLoader loader = (TodoSetLoader) token;
            int errorCode = -1;
            long taskId = 0;
            long startTime = 0;
            try {
                JSONObject all = new JSONObject(responseString);
                errorCode = all.optInt("ec", 0);
                taskId = all.optLong("tdid", 0);
                startTime = all.optLong("create_time", 0);
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
            switch (errorCode) {
                case 0:
                    LogUtil.I("create_todo_timeout", loader.updateTime + "Timeout create success remove timeout");
                    // Removing the entry is what stops CreateTimeoutRunnable from retrying or
                    // failing this create.
                    if (timeoutRequests.indexOfValue(loader) >= 0) {
                        timeoutRequests.remove(loader.updateTime);
                    }

                    JSONObject object = loader.getParams();
                    if (object != null) {
                        // The stored task is rebuilt from the request body that was sent, then
                        // filled with the local row id, the recipients kept on the loader, the
                        // server id and create time, and the current user as creator.
                        OATask task = OATask.fromJson(object);
                        task.taskDbId = loader.updateTime;
                        task.recipients = loader.getContacts();
                        task.taskId = taskId;
                        task.startTime = startTime;

                        UserAccount account = AccountUtil.getInstance().getNowUser();
                        if (account != null) {
                            task.creatorId = account.imid;
                            task.creatorName = account.getDisplayName();
                            task.extraString3 = account.head;
                            task.creatorAccount = account.account;
                        }

                        // create_time arrives in seconds and is turned into milliseconds. Example:
                        // create_time 1234 becomes startTime 1234000.
                        task.startTime *= 1000;
                        task.status = 0;
                        // A negative upsert result skips both the TaskListener and UI event 12400.
                        long updateId = OATaskLogic.getInstance().updateTask(task);
                        if (updateId > -1) {
                            if (loader.taskCallback != null) {
                                loader.taskCallback.onTaskLoaded(task);
                            }
                            // 通知 任务列表
                            UIEvent.getInstance().sendWithObject(12400, task);
                        }
                    }
                    break;
                case 13000:
                case 13001:
                    fetchBduss();
                    break;
            }
        } else if (token.getClass() == TodoListPageLoader.class) {
            TodoListPageLoader loader = (TodoListPageLoader) token;
            try {
                JSONObject all = new JSONObject(responseString);
                int errorCode = all.optInt("ec");
                switch (errorCode) {
                    case 0:
                        long updateTime = 0;
                        if (all.has("last_update")) {
                            updateTime = Long.parseLong(all.getString("last_update"));
                        }

                        // Defaults to 1, meaning no further page, when the reply has no "lastest"
                        // field.
                        int latest = 1;
                        if (all.has("lastest")) {
                            latest = all.getInt("lastest");
                        }

                        JSONArray all_task = all.getJSONArray("todolist");
                        if (all.has("todolist")) {
                            all_task = all.getJSONArray("todolist");
                        }

                        List<Long> tasks = new ArrayList<Long>();
                        if (all_task != null && all_task.length() > 0) {
                            for (int i = 0; i < all_task.length(); i++) {
                                // fromJsonOrNull lets one malformed entry be skipped without
                                // aborting the rest of the page.
                                OATask task = OATask.fromJsonOrNull(all_task.getJSONObject(i));
                                if (task != null) {
                                    tasks.add(task.taskId);
                                    long updateId = OATaskLogic.getInstance().updateTask(task);
                                    LogUtil.I(TAG, task.taskId + " Task refreshed " + (updateId > -1));
                                }
                            }
                            LogUtil.I(TAG, "Task refreshed success type: "
                                    + loader.type + " size: " + tasks.size());
                        } else {
                            // 没有数据时视为已是最新一页
                            latest = 1;
                        }

                        // Incremental and full loads use different preference setters for the same
                        // tail timestamp, and the stored value is where the next loadTodoList page
                        // starts.
                        switch (loader.type) {
                            case 1:
                                if (loader.incremental) {
                                    PreferenceUtil.setTimestampFinishedTaskTail(updateTime);
                                } else {
                                    PreferenceUtil.setTimestampFinishedTaskTailIfSet(updateTime);
                                }
                                break;
                            case 2:
                                if (loader.incremental) {
                                    PreferenceUtil.setTimestampUnfinishedTaskTail(updateTime);
                                } else {
                                    PreferenceUtil.forceTimestampUnfinishedTaskTail(updateTime);
                                }
                                break;
                        }

                        if (loader.callback instanceof TaskActionCallback) {
                            TaskActionCallback callback = (TaskActionCallback) loader.callback;
                            switch (loader.type) {
                                case 1:
                                    callback.onFinishedTasksLoaded(tasks, true);
                                    // Chains the next page. Example: an unfinished page answered
                                    // with "lastest" 0 and last_update 800 stores 800 through
                                    // forceTimestampUnfinishedTaskTail, then loadTodoList(2, ...)
                                    // requests again with the same callback, so the callback hears
                                    // onUnfinishedTasksLoaded once per page.
                                    if (latest == 0 && !loader.incremental) {
                                        OATaskLogic.getInstance().loadTodoList(1, callback);
                                    }
                                    return;
                                case 2:
                                    callback.onUnfinishedTasksLoaded(tasks, true);
                                    if (latest == 0 && !loader.incremental) {
                                        OATaskLogic.getInstance().loadTodoList(2, callback);
                                    }
                                    return;
                                default:
                                    return;
                            }
                        }
                        // Every ec 0 path returns here, so the failure callbacks below run only
                        // for other codes, including 13000 and 13001 after fetchBduss.
                        return;
                    case 13000:
                    case 13001:
                        fetchBduss();
                        break;
                }

                if (loader.callback instanceof TaskActionCallback) {
                    TaskActionCallback callback = (TaskActionCallback) loader.callback;
                    switch (loader.type) {
                        case 1:
                            callback.onFinishedTasksLoaded(null, false);
                            break;
                        case 2:
                            callback.onUnfinishedTasksLoaded(null, false);
                            break;
                    }
                }

                LogUtil.E(TAG, "Task refresh failed type: " + loader.type);
            } catch (JSONException e) {
                LogUtil.e(TAG, "", e);
            }
        } else if (token.getClass() == TodoInfoLoader.class) {
            List<OATask> taskList = new ArrayList<>();
            try {
                JSONObject all = new JSONObject(responseString);
                JSONArray jsonTasks = null;
                try {
                    jsonTasks = all.getJSONArray("todolist");
                } catch (JSONException e) {
                    LogUtil.e(TAG, "", e);
                }
                TodoInfoLoader loader = (TodoInfoLoader) token;
                if (jsonTasks != null && jsonTasks.length() > 0) {
                    for (int i = 0; i < jsonTasks.length(); i++) {
                        JSONObject json = jsonTasks.getJSONObject(i);
                        OATask task = OATask.fromJson(json);
                        OATask local = OATaskLogic.getInstance().getTaskByLocalId(task.taskId);
                        if (local == null || 0 == local.taskDbId) {
                            task.taskDbId = OATaskLogic.getInstance().updateTask(task);
                            OATaskAttendeeDB.getInstance().replaceAttendees(task);
                        } else {
                            task.taskDbId = local.taskDbId;
                            task.taskDbId = OATaskLogic.getInstance().updateTask(task);
                            OATaskAttendeeDB.getInstance().replaceAttendees(task);
                        }
                        taskList.add(task);

                        // When "not_finish" names recipients and the caller is a
                        // TaskOperationListener, every attendee status for the task is reset and
                        // then set again for each listed name.
                        JSONArray notFinished = json.optJSONArray("not_finish");
                        if (notFinished != null && notFinished.length() > 0) {
                            if (loader.callback instanceof TaskOperationListener) {
                                OATaskAttendeeDB.getInstance().resetAttendeeStatus(task.taskDbId);
                                for (int j = 0; j < notFinished.length(); j++) {
                                    String recipientName = notFinished.optString(j);
                                    OATaskAttendeeDB.getInstance()
                                            .setAttendeeStatusByName(task.taskDbId, recipientName);
                                }
                            }
                        }
                    }

                    if (loader.callback instanceof TaskOperationListener) {
                        // refreshTasks is called only when the reply held exactly one task; with
                        // several tasks only UI event 524291 carries the list.
                        if (taskList.size() == 1) {
                            ((TaskOperationListener) loader.callback).refreshTasks(taskList, true, null);
                        }
                        UIEvent.getInstance().sendWithObject(524291, taskList);
                    }
                } else {
                    if (loader.callback instanceof TaskOperationListener) {
                        TaskOperationListener listener = (TaskOperationListener) loader.callback;
                        // An empty or missing list reports the no-permission message for ec 13002
                        // and the server-error message for any other code, both with an empty task
                        // list and success true; startTaskEditor shows that message.
                        if (all.optInt("ec") == 13002) {
                            listener.refreshTasks(taskList, true,
                                    HiApplication.context.getString(R.string.view_share_todo_no_permission));
                        } else {
                            listener.refreshTasks(taskList, true,
                                    HiApplication.context.getString(R.string.server_error));
                        }
                    }
                    LogUtil.e(TAG, responseString);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
        } else if (token.getClass() == TodoModifyLoader.class) {
            try {
                List<OATask> taskList = new ArrayList<>();
                JSONObject all = new JSONObject(responseString);
                int errorCode = all.optInt("ec");
                TodoModifyLoader loader = (TodoModifyLoader) token;
                switch (errorCode) {
                    case 0:
                        // The new values come from the request body, not the reply, and are
                        // applied to the stored row found by server id; a task with no stored row
                        // is left out of the list.
                        OATask task = OATask.fromJson(loader.getParams());
                        //从数据库查找本地对应任务，如果未找到本地对应任务，则抛弃解析后的内容
                        if (task != null && 0 != task.taskId) {
                            OATask local = OATaskLogic.getInstance().getTaskByLocalId(task.taskId);
                            if (local != null && 0 != local.taskDbId) {
                                switch (loader.todoState) {
                                    case 1:
                                        local.title = task.title;
                                        local.description = task.description;
                                        local.endTime = task.endTime;
                                        OATaskLogic.getInstance().updateTask(local);
                                        break;
                                    case 3:
                                        local.remindTime = task.remindTime;
                                        OATaskLogic.getInstance().updateTask(local);
                                        break;
                                }
                                taskList.add(local);
                            }
                        }
                        break;
                    case 13000:
                    case 13001:
                        fetchBduss();
                        break;
                }
                // A TaskUpdateListener gets a message string chosen by whether ec was 0; a
                // TaskOperationListener is told through UI event 524291 with the updated rows, an
                // empty list when nothing was applied.
                if (loader.callback != null) {
                    if (loader.callback instanceof TaskUpdateListener) {
                        ((TaskUpdateListener) loader.callback).onUpdateResult(errorCode == 0 ?
                                        HiApplication.getInstance().getString(R.string.modify_success) :
                                        HiApplication.getInstance().getString(R.string.create_success),
                                true, null);
                    }
                    if (loader.callback instanceof TaskOperationListener) {
                        UIEvent.getInstance().sendWithObject(524291, taskList);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
        } else if (token.getClass() == TodoRemoveLoader.class) {
            TodoRemoveLoader loader = (TodoRemoveLoader) token;
            try {
                JSONObject all = new JSONObject(responseString);
                switch (all.optInt("ec")) {
                    case 0:
                    // ec 13010 is handled exactly like 0.
                    case 13010:
                        if (loader.ids != null && loader.ids.size() > 0) {
                            // remove_time is in seconds and defaults to the current time in
                            // seconds when absent; it is stored in milliseconds with status 6 for
                            // each id.
                            long archiveTime = all.optLong("remove_time", System.currentTimeMillis() / 1000);
                            for (Long taskById : loader.ids) {
                                boolean updated = updateStatus(
                                        taskById, 6, archiveTime * 1000);
                                LogUtil.I(TAG, taskById + " updated to delete " + updated);
                            }
                            // The statistic (operation 4) is reported only for a
                            // TaskOperationListener, but UI event 524294 goes out for any caller.
                            if (loader.callback instanceof TaskOperationListener) {
                                ((TaskOperationListener) loader.callback).onDeleteDone(loader.ids, true, null);
                                OATaskLogic.reportTodoEvent(4, -1);
                            }
                            UIEvent.getInstance().send(524294);
                        }
                        break;
                    case 13000:
                    case 13001:
                        fetchBduss();
                        break;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
        } else if (token.getClass() == TodoFinishLoader.class) {
            // Finish reply. Success needs ec 0, a positive finish_time and at least one id; each
            // non-zero id is then set to status 4 with finish_time in milliseconds and the method
            // returns. Any other outcome, including ec 0 without finish_time, falls through to the
            // failure handling below.
            TodoFinishLoader loader = (TodoFinishLoader) token;
            try {
                JSONObject all = new JSONObject(responseString);
                switch (all.optInt("ec")) {
                    case 0:
                        String finishTimeStr = null;
                        if (all.has("finish_time")) {
                            finishTimeStr = all.getString("finish_time");
                        }

                        long finishTime = 0;
                        if (finishTimeStr != null && finishTimeStr.length() > 0) {
                            // Long.valueOf throws on a non-numeric finish_time; the catch below
                            // logs it and no callback runs.
                            finishTime = Long.valueOf(finishTimeStr);
                        }

                        if (finishTime > 0 && loader.ids != null && loader.ids.size() > 0) {
                            for (Long id : loader.ids) {
                                if (0 != id) {
                                    boolean updated = updateStatus(id, 4, finishTime * 1000);
                                    LogUtil.I(TAG, id + " updated to finished " + updated);
                                }
                            }

                            if (loader.callback instanceof TaskActionCallback) {
                                ((TaskActionCallback) loader.callback).onFinished(loader.ids, true, null);
                            } else if (loader.callback instanceof TaskOperationListener) {
                                ((TaskOperationListener) loader.callback).onFinish(loader.ids, true, null);
                            }
                            OATaskLogic.reportTodoEvent(2, -1);
                            UIEvent.getInstance().send(524295);
                            return;
                        }
                        break;
                    case 13000:
                    case 13001:
                        fetchBduss();
                        break;
                }

                // On failure a TaskActionCallback is called once for each non-zero id, each time
                // with the whole id list; a TaskOperationListener hears nothing here.
                if (loader.callback != null && loader.ids != null && loader.ids.size() > 0) {
                    for (Long id : loader.ids) {
                        if (0 != id && loader.callback instanceof TaskActionCallback) {
                            ((TaskActionCallback) loader.callback).onFinished(loader.ids, false, null);
                        }
                    }
                }

                LogUtil.E(TAG, "Updated to finished failed");
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
        } else if (token.getClass() == TodoArchiveLoader.class) {
            // Decremented before parsing, so every reply, including one that fails to parse,
            // counts toward the batch total set in archiveTasks.
            pendingArchiveBatches--;
            TodoArchiveLoader loader = (TodoArchiveLoader) token;
            try {
                JSONObject all = new JSONObject(responseString);
                switch (all.optInt("ec")) {
                    case 0:

                        // getString throws when "archive_time" is absent; the catch logs it and no
                        // callback runs for that batch, though the counter has already gone down.
                        String archiveTimeStr = all.getString("archive_time");
                        long archiveTime = 0;
                        if (archiveTimeStr != null && archiveTimeStr.length() > 0) {
                            archiveTime = Long.valueOf(archiveTimeStr);
                        }

                        if (archiveTime > 0 && loader.ids != null && loader.ids.size() > 0) {
                            for (Long id : loader.ids) {
                                if (0 != id) {
                                    boolean updated = updateStatus(id, 5, archiveTime * 1000);
                                    LogUtil.I(TAG, id + " updated to archived " + updated);
                                }
                            }
                            if (loader.callback instanceof TaskActionCallback) {
                                // Only the reply that brings the counter to zero or below calls
                                // onDeleted, and it passes just this batch's ids. Example: with 3
                                // batches the counter goes 2, 1, 0 and only the third reply to
                                // arrive reports.
                                if (pendingArchiveBatches <= 0) {
                                    ((TaskActionCallback) loader.callback).onDeleted(loader.ids, true, null);
                                }
                            } else if (loader.callback instanceof TaskOperationListener) {
                                ((TaskOperationListener) loader.callback).onDelete(loader.ids, true, null);
                            }
                            // Unlike onDeleted, the statistic and UI event 524296 are sent for
                            // every successful batch.
                            OATaskLogic.reportTodoEvent(4, -1);
                            UIEvent.getInstance().send(524296);

                            return;
                        }
                        break;
                    case 13000:
                    case 13001:
                        fetchBduss();
                        break;
                }

                if (loader.callback != null && loader.ids != null && loader.ids.size() > 0) {
                    for (Long id : loader.ids) {
                        // Failure reaches a TaskActionCallback only when this is the last
                        // outstanding batch, once for each non-zero id.
                        if (0 != id && loader.callback instanceof TaskActionCallback && pendingArchiveBatches <= 0) {
                            ((TaskActionCallback) loader.callback).onDeleted(loader.ids, false, null);
                        }
                    }
                }

                LogUtil.E(TAG, "Updated to archived failed");
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
        }
    }

    @Override
    public void onFailure(Token token, String errorString) {
        if (token.getClass() == TodoFinishLoader.class) {
            TodoFinishLoader loader = (TodoFinishLoader) token;
            //结束失败的
            if (loader.callback != null) {
                if (loader.callback instanceof TaskActionCallback) {
                    TaskActionCallback callback = (TaskActionCallback) loader.callback;
                    if (HiApplication.context.getString(R.string.network_error).equals(errorString)) {
                        callback.onFinished(null, false, errorString);
                    } else {
                        callback.onFinished(null, false, null);
                    }
                } else if (loader.callback instanceof TaskOperationListener) {
                    TaskOperationListener callback = (TaskOperationListener) loader.callback;
                    if (HiApplication.context.getString(R.string.network_error).equals(errorString)) {
                        callback.onFinish(null, false, errorString);
                    } else {
                        callback.onFinish(null, false, null);
                    }
                }
            }
        } else if (token.getClass() == TodoArchiveLoader.class) {
            // A failed batch also counts down, so a mix of failed and successful batches still
            // lets the last one to answer report.
            pendingArchiveBatches--;
            TodoArchiveLoader loader = (TodoArchiveLoader) token;
            if (loader.callback != null) {
                if (loader.callback instanceof TaskActionCallback) {
                    TaskActionCallback callback = (TaskActionCallback) loader.callback;
                    if (pendingArchiveBatches <= 0) {
                        if (HiApplication.context.getString(R.string.network_error).equals(errorString)) {
                            callback.onDeleted(null, false, errorString);
                        } else {
                            callback.onDeleted(null, false, null);
                        }
                    }
                } else if (loader.callback instanceof TaskOperationListener) {
                    TaskOperationListener callback = (TaskOperationListener) loader.callback;
                    if (HiApplication.context.getString(R.string.network_error).equals(errorString)) {
                        callback.onDelete(null, false, errorString);
                    } else {
                        callback.onDelete(null, false, null);
                    }
                }
            }
        } else if (token.getClass() == TodoListPageLoader.class) {
            TodoListPageLoader loader = (TodoListPageLoader) token;
            if (loader.callback instanceof TaskActionCallback) {
                TaskActionCallback callback = (TaskActionCallback) loader.callback;
                switch (loader.type) {
                    case 1:
                        callback.onFinishedTasksLoaded(null, false);
                        break;
                    case 2:
                        callback.onUnfinishedTasksLoaded(null, false);
                        break;
                }
            }
        } else if (token.getClass() == TodoModifyLoader.class) {
            TodoModifyLoader loader = (TodoModifyLoader) token;
            if (loader.callback != null) {
                if (loader.callback instanceof TaskUpdateListener) {
                    TaskUpdateListener callback = (TaskUpdateListener) loader.callback;
                    if (HiApplication.context.getString(R.string.network_error).equals(errorString)) {
                        callback.onUpdateResult(errorString, false, errorString);
                    } else {
                        // The message argument falls back to an empty string when errorString is
                        // null, so the listener always gets a non-null message.
                        callback.onUpdateResult(errorString == null ? "" : errorString, false, null);
                    }
                } else if (loader.callback instanceof TaskOperationListener) {
                    TaskOperationListener callback = (TaskOperationListener) loader.callback;
                    if (HiApplication.context.getString(R.string.network_error).equals(errorString)) {
                        callback.refreshTasks(null, false, errorString);
                    } else {
                        callback.refreshTasks(null, false, null);
                    }
                }
            }
        } else if (token.getClass() == TodoInfoLoader.class) {
            TodoInfoLoader loader = (TodoInfoLoader) token;
            // Unlike the other branches, the raw error text is always passed on.
            if (loader.callback instanceof TaskOperationListener) {
                ((TaskOperationListener) loader.callback).refreshTasks(null, false, errorString);
            }
        } else if (token.getClass() == TodoRemoveLoader.class) {
            TodoRemoveLoader loader = (TodoRemoveLoader) token;
            //删除失败的
            if (loader.callback != null) {
                if (loader.callback instanceof TaskActionCallback) {
                    TaskActionCallback callback = (TaskActionCallback) loader.callback;
                    if (HiApplication.context.getString(R.string.network_error).equals(errorString)) {
                        callback.onDeleted(null, false, errorString);
                    } else {
                        callback.onDeleted(null, false, null);
                    }
                } else if (loader.callback instanceof TaskOperationListener) {
                    TaskOperationListener callback = (TaskOperationListener) loader.callback;
                    if (HiApplication.context.getString(R.string.network_error).equals(errorString)) {
                        callback.onDeleteDone(null, false, errorString);
                    } else {
                        callback.onDeleteDone(null, false, null);
                    }
                }
            }
        }
    }

    /**
     * 将 OATask 插入本地数据库
     *
     * @param task 任务
     */
    public long insertTask(OATask task) {
        // createTask treats a negative result as a failed insert.
        return OATaskDB.getInstance().insertValue(task);
    }

    public long updateTask(OATask task) {
        return OATaskDB.getInstance().upsertTask(task);
    }

    /**
     * Called with the server ids held by the finish, archive and remove loaders, using status 4, 5
     * and 6 respectively, with a time in milliseconds.
     */
    private boolean updateStatus(long taskBdId, int status, long updateTime) {
        return OATaskDB.getInstance().updateStatus(taskBdId, status, updateTime);
    }

    /**
     * Queries through getTaskByTaskId, so callers pass the server task id; getTaskByLocalIdSafe is
     * the lookup by local row id.
     */
    public OATask getTaskByLocalId(long taskId) {
        return OATaskDB.getInstance().getTaskByTaskId(taskId);
    }

    /**
     * Looks up by local database row id, as resendChatTask does with taskDbId.
     */
    public OATask getTaskByLocalIdSafe(long taskDBId) {
        return OATaskDB.getInstance().getTaskById(taskDBId);
    }

    /**
     * Uses the application context to read the day labels.
     */
    public String formatTaskTime(long time) {
        return formatTaskTime(time, HiApplication.context);
    }

    /**
     * Checks today, yesterday, tomorrow and this year in that order and returns the first match.
     * Example: 09:05 today gives the task_today text followed by "09:05"; a time in an earlier
     * year falls through every range and gets "yy-MM-dd HH:mm".
     */
    public String formatTaskTime(long time, Context context) {
        String formattedTime;

        OATaskDate today = getTodayRange();
        if (today != null && today.isWithin(time)) {
            String hms = DateUtils.formatMillis(time, "HH:mm");
            formattedTime = context.getString(R.string.task_today) + hms;
            return formattedTime;
        }

        OATaskDate yesterday = getYesterdayRange();
        if (yesterday != null && yesterday.isWithin(time)) {
            String hms = DateUtils.formatMillis(time, "HH:mm");
            formattedTime = context.getString(R.string.task_yestoday) + hms;
            return formattedTime;
        }

        OATaskDate tomorrow = getTomorrowRange();
        // Only tomorrow's range is also checked with isValidRange.
        if (tomorrow != null && tomorrow.isValidRange() && tomorrow.isWithin(time)) {
            String hms = DateUtils.formatMillis(time, "HH:mm");
            formattedTime = context.getString(R.string.task_tomorrow) + hms;
            return formattedTime;
        }

        OATaskDate future = getFutureRange();
        if (future != null && future.isWithin(time)) {
            formattedTime = DateUtils.formatMillis(time, "MM-dd HH:mm");
            return formattedTime;
        }

        formattedTime = DateUtils.formatMillis(time, "yy-MM-dd HH:mm");
        return formattedTime;
    }

    /**
     * Called for each latest-state reply, clearing both the attempt count and the flag so
     * fetchBduss may start again.
     */
    private void resetBduss() {
        bdussRetryCount = 0;
        bdussFetching.set(false);
    }

    /**
     * Acts only while the flag is clear and fewer than five attempts are counted; resetBduss
     * clears both together. Each start sets the flag, counts the attempt and logs.
     */
    private void fetchBduss() {
        LogUtil.E(TAG, "BDUSS: Try to get bduss");
        if (!bdussFetching.get() && bdussRetryCount < 5) {
            LogUtil.I(TAG, "BDUSS: Start to get bduss");
            bdussFetching.set(true);
            bdussRetryCount++;
            LogUtil.w(TAG, "loginPassportLogic has been removed");
        }
    }

    public TaskCountCache getTaskCountCache() {
        return taskCountCache;
    }

    /**
     * True when at least one completed task is stored.
     */
    public boolean hasTaskDb() {
        return OATaskDB.getInstance().getLatestCompletedTask() != null;
    }

    /**
     * Counts active tasks on a worker thread; the cache sends its UI event only if the count
     * changed.
     */
    public void refreshCountCache() {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                OATaskDB taskDB = OATaskDB.getInstance();
                if (taskDB != null) {
                    taskCountCache.setCount(taskDB.countActiveTasks());
                } else {
                    LogUtil.e(TAG, "OATaskDBUtil is null");
                }
            }
        });
    }

    /**
     * Pages through unfinished tasks starting from the stored unfinished tail timestamp. Each page
     * creates a new loader and callback, so hasItems covers one page only, and onSyncFinished runs
     * once per page with that page's ids, after the next page has already been requested when
     * nextPage is true.
     */
    public void syncTodoList(final TaskSyncCallback syncCallback) {
        long lastUpdateTime = PreferenceUtil.getTimestampUnfinishedTaskTail();
        TodoListGetLoaderV2 loader = new TodoListGetLoaderV2(lastUpdateTime,
                new TodoListGetLoaderV2.TodoListCallback() {
            boolean hasItems;

            @Override
            public void onLoaded(boolean nextPage, List<Long> tasks) {
                if (tasks.size() > 0) {
                    hasItems = true;
                }
                if (nextPage) {
                    syncTodoList(syncCallback);
                }

                // The active count is recounted from the database only when this page held tasks.
                if (hasItems) {
                    taskCountCache.setCount(OATaskDB.getInstance().countActiveTasks());
                }

                syncCallback.onSyncFinished(tasks);
            }

            @Override
            public void onError(String errorMsg) {
                syncCallback.onSyncFailed();
            }
        });
        loader.load(HiApplication.context);
    }

    /**
     * Runs the query on a worker thread and calls back on that thread, ordered by the sort string
     * from TaskConfigFactory.
     */
    public void loadSortedTasks(final TaskListCallback callback) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                String sortBy = TaskConfigFactory.getInstance().getSortString();
                callback.onTasksLoaded(OATaskDB.getInstance().getTasksOrderedBy(sortBy));
            }
        });
    }

    /**
     * Deletes only the row matching the task's local row id; the server is not contacted.
     */
    public void deleteTask(OATask task) {
        OATaskDB.getInstance().deleteWhere("id =?", new String[]{Long.toString(task.taskDbId)});
    }

    /**
     * The callback runs on the worker thread, not the caller's thread.
     */
    public void loadCachedTasks(final TaskListCallback callback) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                callback.onTasksLoaded(getCachedTasks());
            }
        });
    }

    /**
     * -1 for either argument leaves that field out of the report. Example: reportTodoEvent(4, -1)
     * sends {"opt":4}. Uses fastjson, not the org.json classes used elsewhere here.
     */
    public static void reportTodoEvent(int operation, int entry) {
        com.alibaba.fastjson.JSONObject joItem = new com.alibaba.fastjson.JSONObject();
        if (operation != -1) {
            joItem.put("opt", operation);
        }
        if (entry != -1) {
            joItem.put("entry", entry);
        }
        BusinessReport report = new BusinessReport("todo", joItem);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * Opens a task from a URL carrying a numeric "taskId" query parameter: a stored task is shown
     * directly, otherwise it is fetched with loadTaskById and shown once the reply arrives. A
     * missing or non-numeric parameter shows a toast and opens nothing.
     */
    public void startTaskEditor(final Context context, final String url) {
        long taskId;
        try {
            String value = Uri.parse(url).getQueryParameter("taskId");
            if (value == null || !TextUtils.isDigitsOnly(value)) {
                CommonUtils.showToast(R.string.merged_msg_forward_fail);
                LogUtil.e(TAG, "startTaskEditor");
                return;
            }
            // A digit string too long for a long makes Long.valueOf throw, which the catch below
            // handles.
            taskId = Long.valueOf(value);
        } catch (Exception e) {
            LogUtil.e(TAG, "startTaskEditor", e);
            CommonUtils.showToast(R.string.merged_msg_forward_fail);
            return;
        }

        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // 如果本地有，直接展示
                final OATask task = getTaskByLocalId(taskId);
                // The lookup is by server task id and runs on a worker thread because it queries
                // the database.
                if (task != null) {
                    context.startActivity(TaskDetailActivity.buildIntent(context, task));
                } else {
                    // 本地无法根据 taskId 查询到，则从服务器端查询
                    loadTaskById(taskId, new TaskOperationListener() {
                        @Override
                        public void refreshTasks(List<OATask> taskList, boolean success, String errorString) {
                            if (taskList != null && !taskList.isEmpty()) {
                                context.startActivity(TaskDetailActivity.buildIntent(context, taskList.get(0)));
                                LogUtil.e(TAG, "startTaskEditorrefreshTasks");
                            } else {
                                if (!TextUtils.isEmpty(errorString)) {
                                    CommonUtils.showToast(errorString);
                                } else {
                                    CommonUtils.showToast(R.string.view_share_todo_no_permission);
                                }
                            }
                        }

                        // Only refreshTasks matters for opening the task; these other callbacks
                        // just log.
                        @Override
                        public void onFinish(List<Long> taskIdList, boolean success, String errorString) {
                            LogUtil.e(TAG, "startTaskEditoronTaskFinished");
                        }

                        @Override
                        public void onDelete(List<Long> taskIdList, boolean success, String errorString) {
                            LogUtil.e(TAG, "startTaskEditoronTaskArchived");
                        }

                        @Override
                        public void onDeleteDone(List<Long> taskIdList, boolean success, String errorString) {
                            LogUtil.e(TAG, "startTaskEditoronTaskDeleted");
                        }

                        @Override
                        public void onResume(List<Long> taskIdList, boolean success, String errorString) {
                            LogUtil.e(TAG, "startTaskEditoronTaskResume");
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the multi-target picker with a share card for the task. When the user confirms in the
     * share dialog, a share message and any typed note go to each selected target, a toast is
     * shown and the activities passed back are finished.
     */
    public void shareTask(final SelectActivity selectActivity, OATask task) {
        SelectParameters selectParameters = new SelectParameters();
        selectParameters.setMode(0);
        selectParameters.setSelectType(31);
        selectParameters.setLimit(1);
        selectParameters.setMultiSelect(true);
        final ShareTodoEntity shareTodoEntity = new ShareTodoEntity();
        shareTodoEntity.setTaskId(task.taskId);
        shareTodoEntity.setTitle(task.creatorName + "创建的代办");
        shareTodoEntity.setContent(task.title);
        selectActivity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }

            @Override
            public void onSelectFinish(final Activity[] es, final SparseArray<List<Long>> selectedIds) {
                ShareMultiActionReportUtil.operate = 3;
                ShareMultiDialogLogic.getInstance().shareTodo(selectActivity, shareTodoEntity, es, selectedIds,
                        new ShareMultiDialogLogic.ShareDialogCallback() {
                            @Override
                            public boolean onLeftClick() {
                                return true;
                            }

                            @Override
                            public boolean onRightClick(EditText content) {
                                InputMethodManager inputManager =
                                        (InputMethodManager) selectActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputManager != null) {
                                    inputManager.hideSoftInputFromWindow(content.getWindowToken(), 0);
                                }

                                // A non-empty note marks the report as carrying an added message.
                                if (!TextUtils.isEmpty(content.getText().toString())) {
                                    ShareMultiActionReportUtil.addMsg = 1;
                                }
                                // request counts each message sent, and each time it reaches a
                                // multiple of the processor count the thread sleeps one second
                                // first. Example: with 4 processors the pause comes before the
                                // 4th, 8th and 12th target.
                                int request = 0;
                                for (int i = 0; i < selectedIds.size(); i++) {
                                    for (long id : selectedIds.valueAt(i)) {
                                        request++;
                                        if (request % Runtime.getRuntime().availableProcessors() == 0) {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                LogUtil.d(TAG, "TaskLogic waiting end");
                                            }
                                        }
                                        // Each SparseArray key is used as the chat type and each
                                        // value in its list as a receiver id.
                                        sendTaskShareMessage(shareTodoEntity, selectedIds.keyAt(i), id, content.getText().toString());
                                    }
                                }
                                CommonUtils.showToast(R.string.share_ok);
                                ShareMultiActionReportUtil.reportShareMultiAction(selectedIds);
                                finishActivities(es);
                                return true;
                            }
                        });
            }
        });
        ShareMultiActionReportUtil.entry = 4;
        ActivityNavigator.startShareMultiTargetSelect(selectActivity, selectParameters, null);
    }

    /**
     * Sends the share card and, when recommendText is non-empty, a text message after it to the
     * same receiver in one batch. A null shareTodo sends nothing.
     */
    void sendTaskShareMessage(ShareTodoEntity shareTodo, int chatType, long receiverId, String recommendText) {
        LogUtil.d(TAG, "sendTaskShareMessage");
        if (shareTodo == null) {
            LogUtil.e(TAG, "sendTaskShareMessage invalid parameter");
            return;
        }
        List<BaseMessage> list = new ArrayList<>();
        ShareTodoMessageSender shareTodoSender = new ShareTodoMessageSender();
        shareTodoSender.setShareTodo(shareTodo);
        UserAccount currentUser = AccountUtil.getInstance().getNowUser();
        shareTodoSender.setSenderId(currentUser.imid);
        shareTodoSender.setReceiverId(receiverId);
        shareTodoSender.setChatType(chatType);
        list.add(shareTodoSender);

        if (!TextUtils.isEmpty(recommendText)) {
            TextMessageSender textSender = new TextMessageSender();
            textSender.setSendMode(1);
            textSender.setMessage(recommendText);
            textSender.setSenderId(currentUser.imid);
            textSender.setReceiverId(receiverId);
            textSender.setChatType(chatType);
            list.add(textSender);
        }

        MessageSenderManager.getInstance().sendBatch(list);
    }

    void finishActivities(Activity[] es) {
        // Finishes the activities from last to first.
        for (int i = es.length - 1; i >= 0; i--) {
            es[i].finish();
        }
    }

    /**
     * To-do alert entries shown in the notification that opens the to-do list. An entry for a
     * task already held replaces the older one and moves to the end.
     */
    public static class DialogEntryCache {
        private static final ArrayList<ToDoDialogEntry> ENTRIES = new ArrayList<>();

        public static synchronized void setLastEntry(ToDoDialogEntry entry) {
            if (entry == null) {
                return;
            }
            // Walks backwards so removing an element does not shift the indexes still to be
            // visited; every earlier entry with the same task id is dropped.
            for (int i = ENTRIES.size() - 1; i >= 0; i--) {
                if (ENTRIES.get(i).getTaskId() == entry.getTaskId()) {
                    ENTRIES.remove(i);
                }
            }
            ENTRIES.add(entry);
        }

        /**
         * A copy of the entries, oldest first
         */
        public static synchronized ArrayList<ToDoDialogEntry> getAllUnReadEntryInfo() {
            return new ArrayList<>(ENTRIES);
        }
    }

    /**
     * Inner class, so it can be created only through an OATaskLogic instance; count starts at 0.
     */
    public class TaskCountCache {
        private int count;

        public int getCount() {
            return count;
        }

        /**
         * Nothing counts as unread while to-do is disabled, whatever count holds.
         */
        public boolean hasUnreadTasks() {
            return TaskConfigFactory.getInstance().isEnabled() && count > 0;
        }

        /**
         * UI event 262146 is sent only when the value actually changes, so repeated equal counts
         * cause no refresh.
         */
        public void setCount(int count) {
            if (this.count != count) {
                this.count = count;
                LogUtil.d(TAG, "Cache count:" + count);
                UIEvent.getInstance().send(262146);
            }
        }
    }

    /**
     * Refresh action handed to CacheManager for slot 11: it requests the latest app-center state,
     * whose reply comes back through onResponse.
     */
    class TaskRefreshListener implements RefreshListener {
        @Override
        public void refresh() {
            AppCenterLatestCommand command = new AppCenterLatestCommand(100);
            NetManager.getInstance().send(command);
        }
    }

    /**
     * Entry in pendingRequests: type 1 selects onFinishLoaded and type 2 onFinishRemoved in
     * onResponse.
     */
    private static class PendingRequest {
        int type;
        TaskMarker callback;
    }

    /**
     * Runs 15 seconds after a create request is sent. If the request's entry is still in
     * timeoutRequests, the same loader is reloaded with a fresh 15-second timer, up to five
     * retries, after which the TaskListener's onFailure is called and the entry stays removed.
     */
    private class CreateTimeoutRunnable implements Runnable {
        final long taskDbId;

        CreateTimeoutRunnable(long taskDbId) {
            this.taskDbId = taskDbId;
        }

        @Override
        public void run() {
            if (timeoutRequests.indexOfKey(this.taskDbId) >= 0) {
                TodoSetLoader loader = timeoutRequests.get(this.taskDbId);
                timeoutRequests.remove(this.taskDbId);

                if (loader != null) {
                    // The check uses the count before incrementing: counts 0 to 4 retry, so the
                    // task gets the first send plus five retries, and the sixth timeout, about 90
                    // seconds after the first send, reports failure.
                    if (loader.retryTime++ < 5) {
                        LogUtil.E("create_todo_timeout", this.taskDbId
                                + "Timeout Create task timeout. retry time" + loader.retryTime);
                        // Re-added under the same row id before reloading, so the success branch
                        // in onSuccess can remove it again.
                        timeoutRequests.put(this.taskDbId, loader);
                        CreateTimeoutRunnable timeoutRunnable = new CreateTimeoutRunnable(this.taskDbId);
                        ThreadPoolManager.getInstance().addDelayTask(timeoutRunnable, 15000L);
                        LogUtil.I("create_todo_timeout", this.taskDbId + "Timeout start counting down");
                        loader.load(HiApplication.context);
                    } else {
                        LogUtil.E("create_todo_timeout", this.taskDbId
                                + "Timeout Create task timeout. set its msg as failed.");
                        if (loader.taskCallback != null) {
                            loader.taskCallback.onFailure("Create task timeout");
                        }
                    }
                }
            } else {
                LogUtil.I("create_todo_timeout", this.taskDbId + "Timeout Create task do not timeout.");
            }
        }
    }

    /**
     * syncTodoList calls onSyncFinished once per page, or onSyncFailed once on an error.
     */
    public interface TaskSyncCallback {
        void onSyncFinished(List<Long> idList);

        void onSyncFailed();
    }

    /**
     * Receives task lists from loadSortedTasks and loadCachedTasks on a worker thread.
     */
    public interface TaskListCallback {
        void onTasksLoaded(List<OATask> taskList);
    }

    /**
     * Unlike DialogEntryCache it has no synchronization and keeps duplicates, and getEntries
     * returns the list itself, so callers see and can change its later contents.
     */
    public static class ToDoDialogStore {
        private static final ArrayList<ToDoDialogEntry> entries = new ArrayList<>();

        public static void addEntry(ToDoDialogEntry entry) {
            entries.add(entry);
        }

        public static ArrayList<ToDoDialogEntry> getEntries() {
            return entries;
        }

        public static void clear() {
            entries.clear();
        }
    }
}
