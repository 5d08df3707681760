/*
 * Acts as the single hub between the voice-call UI, the CallInteractor that does the signalling
 * work, and the notifications that come back from the conference layer. Public entry points first
 * check voice availability and return an integer code: 0 for accepted, 1 when voice is disabled, 2
 * when it is unavailable, plus call-specific codes. Work that passes those checks is handed to the
 * VoiceDaemonThread executor through post. Callbacks from the interactor and controller update
 * currentCall and its report, then reach the registered UI listeners, mostly through
 * executor.runUiThread. Topic and group lookups go through TopicInfoHandler and a CallbackList of
 * pending tasks, each backed by a delayed fallback tagged 3. init must run before anything that
 * touches interactor, and doInit and doStop bracket each call's engine and daemon-service
 * lifetime.
 */
package com.baidu.hi.voice.interactor;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.security.Base64Util;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.conference.AddMemberNotify;
import com.baidu.hi.voice.conference.ConferenceJoinInfo;
import com.baidu.hi.voice.conference.ConferenceListManager;
import com.baidu.hi.voice.conference.ConferenceNotifyBase;
import com.baidu.hi.voice.conference.ConferenceSessionHandle;
import com.baidu.hi.voice.conference.MemberSnapshotNotify;
import com.baidu.hi.voice.conference.ConfListFilter;
import com.baidu.hi.voice.conference.StatusNotify;
import com.baidu.hi.voice.entities.CallRecord;
import com.baidu.hi.voice.entities.CallReport;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceCall.CallState;
import com.baidu.hi.voice.entities.ConferenceCall.CallType;
import com.baidu.hi.voice.entities.ConferenceCall.Direction;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.ConferenceMessage;
import com.baidu.hi.voice.presenter.DeviceListeners;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.presenter.VoiceCallLogger;
import com.baidu.hi.voice.presenter.VoiceController;
import com.baidu.hi.voice.request.CallParams;
import com.baidu.hi.voice.request.ConferenceQuery;
import com.baidu.hi.voice.request.InviteRequest;
import com.baidu.hi.voice.request.JoinRecordRequest;
import com.baidu.hi.voice.request.ManageRequest;
import com.baidu.hi.voice.request.MemberQueryRequest;
import com.baidu.hi.voice.request.OfflineQueryRequest;
import com.baidu.hi.voice.request.RejectRequest;
import com.baidu.hi.voice.request.StatusRequest;
import com.baidu.hi.voice.utils.AudioRouteUtil;
import com.baidu.hi.voice.utils.CallAudioState;
import com.baidu.hi.voice.utils.CallbackList;
import com.baidu.hi.voice.utils.ContactInfoProvider;
import com.baidu.hi.voice.utils.ContactsAsyncHelper;
import com.baidu.hi.voice.utils.RecordPermissionChecker;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.hi.voice.utils.VoiceDaemonService;
import com.baidu.hi.voice.utils.VoiceDaemonThread;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.voice.utils.WorkThreadHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the ringer, network, controller and conference listener interfaces so that one object
 * receives every engine and signalling callback. The constructor is private, so the object
 * returned by getInstance is the only instance.
 */
public class CallHandler implements DeviceListeners.RingerModeListener,
        DeviceListeners.NetworkTypeListener,
        VoiceController.VoiceControllerListener,
        ConferenceListener {

    private static final String TAG = "CallHandler";

    /**
     * Created lazily by getInstance. It is volatile so that the double-checked locking there hands
     * other threads a fully constructed object. It keeps the Context given to init for the life of
     * the process, hence the lint suppression.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile CallHandler sInstance;

    /**
     * Set by init and used for resources, service start and bind, and the TopicInfoHandler looper;
     * it stays null until init runs.
     */
    Context mContext;
    /**
     * Taken from CallAudioState in doInit and set back to null in doStop; setAudioMode and setMute
     * use it while a call exists.
     */
    private CallAudioState audioController;

    /**
     * Created by the first registerUiEvents call and reused afterwards; it delivers UIEvent
     * messages to handleCallMessage on the main looper.
     */
    private Handler callEventHandler;
    /**
     * Created once in init under lock. It is registered with UIEvent whenever a conference is
     * switched, created or invited into, and unregistered in doStop, so topic and group fetch
     * results reach handleTopicMessage around call setup.
     */
    private Handler topicHandler;
    /**
     * Push record stored by setCallRecord; onSpeakingChanged compares its cid with the ongoing
     * conferences and replays its decoded push message.
     */
    private CallRecord callRecord;

    /**
     * The call being handled. onEntityAdded sets it and doStop clears it. Many entry points
     * compare its slot with a caller-supplied call id so that requests for an older call are
     * dropped.
     */
    ConferenceCall currentCall;
    /**
     * Attached in doInit and torn down in doStop; the start and create paths call prepare on it
     * when an in-progress call can be replaced.
     */
    private VoiceInteractor callEngine;
    /**
     * Created in init; it writes the call-state, create and add-member log messages and updates
     * call records.
     */
    VoiceCallLogger messageSender;
    /**
     * Created in init and shared with networkProbe; every signalling action is delegated to it,
     * mostly from runnables posted to the executor.
     */
    CallInteractor interactor;

    /**
     * Guards the one-time creation of topicHandler in init.
     */
    private final Object lock = new Object();
    /**
     * True between doInit and doStop. It makes doInit run once per call and keeps doStop from
     * tearing down an engine that was never attached.
     */
    private boolean initialized = false;
    /**
     * The single UI listener for in-call events. setCallUiListener replays the current call to a
     * new listener at once, and the notify methods check this field for null before use.
     */
    VoiceCallbacks.ConferenceEventListener callUiListener = null;
    /**
     * Receives the warnings and errors chosen by the conference-list result callbacks. Those
     * callbacks call it without a null check, so it must be set before a start or join query
     * completes.
     */
    VoiceCallbacks.ErrorListener confQueryListener;
    /**
     * Receives offline conference lists and member snapshots; each use checks it for null first.
     */
    VoiceCallbacks.MemberListener topicQueryListener;


    /**
     * The listener sets are HashSets, so adding the same listener twice registers it once and the
     * order of notification is unspecified. This set is told about a second incoming call and its
     * cancellation.
     */
    private final Set<VoiceCallbacks.StatusListener> anotherCallListeners = new HashSet<>();
    /**
     * Told when a multi call ends, when a call log changes and when a recording-state query
     * finishes.
     */
    private final Set<VoiceCallbacks.ReportListener> multiCallListeners = new HashSet<>();
    /**
     * Each listener gets onDismissed when onHoldChanged fires.
     */
    private final Set<VoiceCallbacks.DismissListener> receiptListeners = new HashSet<>();
    /**
     * Each listener gets onClosed, through runUiThread, when onKickedOut fires.
     */
    final Set<VoiceCallbacks.ClosedListener> memberListeners = new HashSet<>();

    /**
     * The same object as interactor, kept under its ModeListener type so that
     * onNetworkProbeResponse can forward probe results to it.
     */
    ModeListener networkProbe;
    /**
     * The shared worker. post hands signalling work to it, runUiThread sends results back to the
     * listeners, and sendTask with removeMessages manages the delayed topic fallback tagged 3.
     */
    final VoiceDaemonThread executor = VoiceDaemonThread.getInstance();

    /**
     * Empty connection used only to bind VoiceDaemonService on Android O and later. doStop unbinds
     * this same instance, so the bind and the unbind must use this one object.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Double-checked locking: the unsynchronized read skips the lock once sInstance exists, and
     * the second check inside the class lock keeps two racing threads from both constructing an
     * instance.
     */
    public static CallHandler getInstance() {
        if (null == sInstance) {
            synchronized (CallHandler.class) {
                if (null == sInstance) {
                    sInstance = new CallHandler();
                }
            }
        }

        return sInstance;
    }

    private CallHandler() {
    }

    /**
     * The handler is created on the first call only, using the first context's main looper.
     * Unregistering before registering means repeated calls never add callEventHandler to UIEvent
     * twice.
     */
    public void registerUiEvents(final Context context) {
        if (null == callEventHandler) {
            callEventHandler = new CallEventHandler(context, this);
        }

        final UIEvent uiEvent = UIEvent.getInstance();
        uiEvent.unregisterHandler(callEventHandler);
        uiEvent.registerHandler(callEventHandler);
    }

    /**
     * Does nothing if registerUiEvents has never run.
     */
    public void unregisterUiEvents() {
        if (null != callEventHandler) {
            UIEvent.getInstance().unregisterHandler(callEventHandler);
        }
    }

    /**
     * Returns 1 when voice is disabled and 2 when it is unavailable. Otherwise it registers
     * topicHandler so that topic results can arrive, posts hangupAndCreateMulti and returns 0
     * before that work has run.
     */
    public int switchConference(final ConferenceInfo info, final ConferenceQuery query) {
        int err;
        if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else {
            registerHandler(topicHandler);
            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.hangupAndCreateMulti(info, query);
                }
            });
            err = 0;
        }

        return err;
    }

    /**
     * call notify handler
     */
    void handleCallMessage(Message msg) {
        // Dispatches UIEvent codes; the log line in each case names the event it handles, and
        // unlisted codes are ignored.
        switch (msg.what) {
            // After the event logged as LOGIN_SUCCESS, an existing call is resumed and its members
            // refreshed. Each of those calls acts only when the call is ACTIVE, and the refresh
            // only for a MULTI call.
            case 0:
                LogUtil.voip(TAG, "LOGIN_SUCCESS");
                if (currentCall != null) {
                    notifyResumeConf();
                    refreshInCallMember();
                }
                break;
            // On the event logged as LOGIN_KICKOUT, the in-call topic is cleared before the call
            // is ended.
            case 8:
                LogUtil.voip(TAG, "LOGIN_KICKOUT");
                interactor.clearInCallTopic();
                interactor.endCurrentCall();
                break;
            case 12386:
                LogUtil.voip(TAG, "TOPIC_QUIT_NOTIFY");
                /** 当前topic会议时，取消呼叫 **/
                Bundle data = msg.peekData();
                // peekData returns null when no bundle was attached, and nothing happens in that
                // case.
                if (data != null) {
                    long tid = data.getLong("topic_id");
                    long fid = data.getLong("friend_id");
                    long curUid = ContactInfoProvider.getInstance().getCurrentMember().imid;

                    // Only a topic call (not a double call) whose id is the quitting topic is hung
                    // up, and only when the friend who quit is this account. Another member
                    // leaving the topic does not end the call.
                    if (currentCall != null && !currentCall.isDoubleConf()
                            && currentCall.getId() == tid && fid == curUid) {
                        // Passes disc 1, isToPstn true and isAll false straight through to
                        // interactor.hangup, using the current call's own slot so the slot check
                        // in hangupCall passes.
                        hangupCall(currentCall.getSlot(),
                                1, true,
                                false);
                    }
                }
                break;
            case 12405:
                // msg.obj is unboxed from a Long, so any other object type throws
                // ClassCastException.
                if (msg.obj != null) {
                    processTopicJoin((long) msg.obj);
                }
                break;
            case 12406:
                LogUtil.voip(TAG, "VOICE_CONTACT_QUERY_FINISHED");
                // msg.obj is cast and unboxed without a null check, so this event must carry a
                // Long imid.
                ContactsAsyncHelper.refreshContactPhoto((long) msg.obj);
                break;
            default:
                break;

        }
    }

    /**
     * Must run before any method that uses interactor, messageSender, networkProbe or
     * topicHandler. Calling it again replaces interactor, networkProbe and messageSender but keeps
     * the first topicHandler, whose looper comes from the first context.
     */
    public void init(final Context context) {
        mContext = context;
        interactor = new CallInteractor(mContext, this);
        networkProbe = interactor;

        // Starts the worker before anything is posted to it by later calls.
        executor.startWork();
        messageSender = new VoiceCallLogger(context);
        synchronized (lock) {
            if (null == topicHandler) {
                topicHandler = new TopicInfoHandler(this);
            }
        }
    }

    /**
     * Posts interactor.release only when the current call has reached DISCONNECTED. With no call,
     * or a call in any other state, nothing happens. The result callbacks set DISCONNECTED just
     * before calling this for that reason.
     */
    public void release(final int callId) {
        LogUtil.voip(TAG, "release");
        if(currentCall != null
                && currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.release(callId);
                }
            });
        }
    }

    /**
     * Ends the current call and then quits the shared VoiceDaemonThread, the same instance that
     * executor refers to.
     */
    public void release() {
        interactor.endCurrentCall();
        VoiceDaemonThread.getInstance().quit();
    }

    public ConferenceCall getCurrentCall() {
        return currentCall;
    }

    public CallInteractor getCallInteractor() {
        return interactor;
    }

    /**
     * Unregistering and then registering keeps a single UIEvent registration for the handler
     * however many call paths invoke this.
     */
    private void registerHandler(Handler topicInfoHandler) {
        UIEvent.getInstance().unregisterHandler(topicInfoHandler);
        UIEvent.getInstance().registerHandler(topicInfoHandler);
    }

    private void unregisterHandler(final Handler topicInfoHandler) {
        UIEvent.getInstance().unregisterHandler(topicInfoHandler);
    }

    /**
     * Pending work that waits for a topic or group to be fetched. handleTopicMessage sends success
     * or failure to every callback in callbacks, and each callback then removes itself.
     */
    private interface TopicQueryCallback {
        void onTopicGetSuccess(long tid);
        void onTopicGetFailed(long tid);
    }

    /**
     * 消息执行任务
     */
    private static class TopicInfoHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep CallHandler reachable; messages that
         * arrive after it is collected are dropped.
         */
        private final WeakReference<CallHandler> owner;

        TopicInfoHandler(final CallHandler handler) {
            // Uses the main looper of the context given to init, so handleTopicMessage runs on the
            // main thread.
            super(handler.mContext.getMainLooper());
            owner = new WeakReference<>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            CallHandler handler = owner.get();
            if (handler != null) {
                handler.handleTopicMessage(this, msg);
            }
        }
    }

    /**
     * Follows the same weak-owner pattern as TopicInfoHandler, delivering UIEvent messages to
     * handleCallMessage on the main looper of the context given to registerUiEvents.
     */
    private static class CallEventHandler extends Handler {
        private final WeakReference<CallHandler> owner;

        CallEventHandler(final Context context, final CallHandler handler) {
            super(context.getMainLooper());
            owner = new WeakReference<>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            CallHandler handler = owner.get();
            if (handler != null) {
                handler.handleCallMessage(msg);
            }
        }
    }

    /**
     * 话题信息同步处理
     */
    void handleTopicMessage(final Handler handler,
                            Message msg) {
        // getData creates an empty bundle when none was attached, so data is never null here, but
        // a missing friend_id reads as 0.
        final Bundle data = msg.getData();
        // Every branch passes the id of the fetched topic or group to all pending callbacks. Each
        // callback compares that id with its own notice, so a result for a different id does not
        // forward that notice.
        switch (msg.what) {
            case 4113:
                /** 群组信息同步 **/
                LogUtil.voip(TAG, "GROUP_INFO_REFRESH");
               // For a group refresh, the id comes from the bundle's friend_id. This branch does
               // not cancel the fallback itself, but the success handlers of CreateConfTask and
               // MemberAddTask do.
               for (TopicQueryCallback callback : callbacks.getList()) {
                   callback.onTopicGetSuccess(data.getLong("friend_id"));
               }
                break;
            case 4165:
                /** 群组信息没有拉取到 **/
                LogUtil.voip(TAG, "GROUP_INFO_REFRESH_FAILE");
                // Cancels the delayed fallback tagged 3 before reporting failure. Without this,
                // the failure callbacks and the timeout would both forward the same notice.
                executor.removeMessages(3);
                for (TopicQueryCallback callback : callbacks.getList()) {
                    // msg.obj must be a Long, because it is unboxed for the callback.
                    callback.onTopicGetFailed((Long) msg.obj);
                }
                break;
            case 12364:
                LogUtil.voip(TAG, "TOPIC_GET_SUCCESS");
                // Same cancellation as the failure branches, so a successful topic fetch forwards
                // the notice once, through the callback, and never through the timeout.
                executor.removeMessages(3);
                for (TopicQueryCallback callback : callbacks.getList()) {
                    callback.onTopicGetSuccess((Long) msg.obj);
                }
                break;
            case 12365:
                LogUtil.voip(TAG, "TOPIC_GET_FAILED");
                executor.removeMessages(3);
                for (TopicQueryCallback callback : callbacks.getList()) {
                    callback.onTopicGetFailed((Long) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    /** topic callbacks **/
    final CallbackList<TopicQueryCallback> callbacks = new CallbackList<>();

    /**
     * Set by processTopicJoin while a delayed topic request is scheduled; join notices that arrive
     * before that request is sent are ignored.
     */
    boolean topicJoinPending = false;

    /**
     * Holds a create-conference notice until its topic or group is known. Success and failure both
     * forward the notice when the id matches. On success the task also cancels the fallback tagged
     * 3, and every topic and group result branch except the group-refresh success branch cancels
     * it too.
     */
    private class CreateConfTask implements TopicQueryCallback {
        final ConferenceJoinInfo createNotify;

        CreateConfTask(ConferenceJoinInfo notify) {
            createNotify = notify;
        }

        @Override
        public void onTopicGetSuccess(long tid) {
            VoiceDaemonThread.getInstance().removeMessages(3);

            // Forwards the notice to the interactor through the executor only when the fetched id
            // is this notice's id. The task removes itself from callbacks either way.
            if (createNotify.getId() == tid) {
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        interactor.createConferenceNotify(createNotify);
                    }
                });
            }

            /** remove task info **/
            callbacks.remove(this);
        }

        @Override
        public void onTopicGetFailed(long tid) {
            if (createNotify.getId() == tid) {
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        interactor.createConferenceNotify(createNotify);
                    }
                });
            }

            /** remove task info **/
            callbacks.remove(this);
        }
    }

    /**
     * Holds an add-member notice the same way. On success it also writes the add-member log
     * message before forwarding, which the failure path skips. It removes itself from the list
     * given at construction, which onSessionChange passes as callbacks.
     */
    private class MemberAddTask implements TopicQueryCallback {
        final AddMemberNotify addMemberNotify;
        final CallbackList<TopicQueryCallback> callbackList;

        MemberAddTask(AddMemberNotify notify,
                      CallbackList<TopicQueryCallback> callbacks) {
            addMemberNotify = notify;
            callbackList = callbacks;
        }

        @Override
        public void onTopicGetSuccess(long tid) {
            VoiceDaemonThread.getInstance().removeMessages(3);

            // Checks the notice for null and matches the id. The notice is forwarded directly on
            // the handler's thread, unlike CreateConfTask, which posts to the executor.
            if (addMemberNotify != null && tid == addMemberNotify.getId()) {
                messageSender.sendMultiConfAddMemberLog(addMemberNotify.getBaseMsgId(),
                        addMemberNotify.getHost().imid,
                        addMemberNotify.getId(),
                        addMemberNotify.getMembers());
                interactor.addMemberNotify(addMemberNotify);
            }

            callbackList.remove(this);
        }

        @Override
        public void onTopicGetFailed(long tid) {
            if (addMemberNotify != null && tid == addMemberNotify.getId()) {
                interactor.addMemberNotify(addMemberNotify);
            }

            callbackList.remove(this);
        }
    }


    /**
     *
     * 拨号逻辑接口
     */
    int inviteMembers(InviteRequest request) {
        // Returns 1 or 2 for disabled or unavailable voice and 0 otherwise. Members are added only
        // while the current call is CONNECTED or ACTIVE, and a toast reports either the invitation
        // or that the call is over, so a return of 0 does not tell these cases apart.
        int err = 0;
        if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else if (currentCall != null
                && (currentCall.getState() == ConferenceCall.CallState.CONNECTED
                || currentCall.getState() == ConferenceCall.CallState.ACTIVE)) {
            /** the current call is in progress **/
            addMembers(request);
            CommonUtils.showCustomToastShortRes(R.string.voice_member_invited);
        } else {
            CommonUtils.showCustomToastShortRes(R.string.multi_conf_over);
        }

        return err;
    }

    private boolean isCallLocked() {
        return false;
    }

    /**
     *
     * offlineHandle
     */

    @Override
    public void onCallResult(ConferenceListManager manager, CallParams params) {
        LogUtil.voip(TAG, "onStartDoubleConfQueryUsrConfFinished");
        // Every branch below requires manager.isSelfHosted() to be true. Otherwise a failure toast
        // is shown and the current call, if any, is marked DISCONNECTED and released.
        if (manager.isSelfHosted()) {
            final ConferenceInfo conf = manager.findActiveConference(params);

            // No conference matches params. With no sharing conference, a new double conference is
            // created. With one, the platform of the sharing conference picks the message:
            // "android" gives a call warning, "pstn" gives the unsupported-transfer error, and any
            // other value gives an other-client error. Double and multi sharing conferences map
            // the platforms the same way here.
            if (conf == null) {
                final ConferenceInfo sharingConf = manager.findSharingConference();
                if (sharingConf != null) {
                    if (sharingConf.confType == CallType.DOUBLE) {
                        switch (manager.getPlatOf(sharingConf)) {
                            case "android":
                                final String self = mContext.getResources().getString(R.string.warning_call_ongoing);
                                confQueryListener.onCallWarning(params, self);
                                break;
                            case "pstn":
                                final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                confQueryListener.onMessageError(pstn);
                                break;
                            default:
                                final String trans = mContext.getResources().getString(R.string.warning_other_client_incall_create);
                                confQueryListener.onCallError(params, trans);
                                break;

                        }
                    } else {
                        switch (manager.getPlatOf(sharingConf)) {
                            case "android":
                                final String self = mContext.getResources().getString(R.string.warning_call_ongoing);
                                confQueryListener.onCallWarning(params, self);
                                break;
                            case "pstn":
                                final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                confQueryListener.onMessageError(pstn);
                                break;
                            case "unknown":
                            default:
                                final String trans = mContext.getResources().getString(R.string.warning_other_client_incall_create);
                                confQueryListener.onCallError(params, trans);
                                break;

                        }
                    }
                } else {
                    createDoubleConf(params);
                }
            } else {
                final ConferenceInfo sharingConf = manager.findSharingConference();
                // A matching conference with no sharing conference is joined directly, with ring
                // false.
                if (sharingConf == null) {
                    /** join existed conf **/
                    joinDoubleConfInternal(params.getImid(), conf.cid,
                            conf.roomKey, false);
                } else {
                    // When both exist, the matching conference's platform decides. "android" and
                    // "iphone" join, "pstn" and "unknown" report the unsupported-transfer error,
                    // and any other value offers a report carrying the conference's cid and room
                    // key.
                    switch (manager.getPlatOf(conf)) {
                        case "android":
                        case "iphone":
                            // The matching conference itself is joined, with inConf true, only
                            // when it is INCOMING, its role is 4 and it is also the sharing
                            // conference; otherwise the sharing conference is joined instead. Both
                            // branches read members.get(1), so the matching conference needs at
                            // least two members.
                            if (conf.state == CallState.INCOMING
                                    && manager.getRoleOf(conf) == 4
                                    && conf.id == sharingConf.id) {
                                final String version = conf.members.get(1).version;
                                joinDoubleConfFull(params.getImid(), conf.cid,
                                        conf.roomKey,
                                        false,
                                        true, version);
                            } else {
                                final String version = conf.members.get(1).version;
                                joinDoubleConfFull(params.getImid(), sharingConf.cid,
                                        sharingConf.roomKey,
                                        false,
                                        false,
                                        version);
                            }

                            break;
                        case "pstn":
                            final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            confQueryListener.onMessageError(pstn);
                            break;
                        case "unknown":
                            final String unknown = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            confQueryListener.onMessageError(unknown);
                            break;
                        default:
                            final String other = mContext.getResources().getString(R.string.warning_trans_current_client);
                            confQueryListener.onErrorReport(params.getImid(), conf.cid,
                                    conf.roomKey,
                                    other);
                            break;
                    }
                }
            }
        } else {
            /** 呼叫无效 **/
            CommonUtils.showCustomToastShortRes(R.string.error_create_voice_conf_fail);
            // Marking the call DISCONNECTED first lets release(int) pass its state check and post
            // interactor.release.
            if (currentCall != null) {
                currentCall.setState(CallState.DISCONNECTED);
                release(currentCall.getSlot());
            }
        }
    }

    @Override
    public void onJoinResult(ConferenceListManager manager, long imid) {
        LogUtil.voip(TAG, "onStartDoubleJoinQueryUsrConfFinished");
        // Accepts the current call unless a sharing conference exists on another platform.
        // currentCall is read for its slot without a null check, so a call must exist when this
        // result arrives.
        if (manager.isSelfHosted()) {
            final ConferenceInfo conf = manager.findSharingConference();

            // With a sharing conference, "android" accepts, "pstn" reports the
            // unsupported-transfer error, and any other value reports an other-client error
            // against currentCall. Double and multi sharing conferences behave the same here.
            if (conf != null) {
                if (conf.confType == CallType.DOUBLE) {
                    switch (manager.getPlatOf(conf)) {
                        case "android":
                            acceptCall(currentCall.getSlot());
                            break;
                        case "pstn":
                            final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            confQueryListener.onMessageError(pstn);
                            break;
                        default:
                            final String other = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            confQueryListener.onConferenceError(currentCall, other);
                            break;
                    }
                } else {
                    switch (manager.getPlatOf(conf)) {
                        case "android":
                            acceptCall(currentCall.getSlot());
                            break;
                        case "pstn":
                            final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            confQueryListener.onMessageError(pstn);
                            break;
                        case "unknown":
                        default:
                            final String other = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            confQueryListener.onConferenceError(currentCall, other);
                            break;
                    }
                }
            } else {
                // With no sharing conference, nothing blocks accepting the current call.
                acceptCall(currentCall.getSlot());
            }
        } else {
            /** 呼叫无效 **/
            CommonUtils.showCustomToastShortRes(R.string.error_join_conf_fail);
            // Uses the same mark-then-release order as onCallResult, so release(int) sees
            // DISCONNECTED and posts the release.
            if (currentCall != null) {
                currentCall.setState(CallState.DISCONNECTED);
                release(currentCall.getSlot());
            }
        }

    }

    @Override
    public void onCancelResult(ConferenceListManager manager,
                               ConferenceQuery query) {
        LogUtil.voip(TAG, "onStartMultiConfQueryUsrConfFinished");
        if (manager.isSelfHosted()) {
            // conf is the conference that matches query. If there is none and no sharing
            // conference exists, a new multi conference is created. If a sharing conference
            // exists, its platform picks the message: "android" gives a member error naming that
            // conference, "pstn" gives the unsupported-transfer error, and every other value,
            // including "unknown", gives a call-failed message.
            final ConferenceInfo conf = manager.findConferenceByQuery(query);

            if (conf == null) {
                final ConferenceInfo sharingConf = manager.findSharingConference();
                if (sharingConf != null) {
                    if (sharingConf.confType == CallType.DOUBLE) {
                        switch (manager.getPlatOf(sharingConf)) {
                            case "android":
                                final String self = mContext.getResources().getString(R.string.warning_call_ongoing);
                                confQueryListener.onMemberError(sharingConf, query, self);
                                break;
                            case "pstn":
                                final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                confQueryListener.onMessageError(pstn);
                                break;
                            default:
                                final String other = mContext.getResources().getString(R.string.warning_other_client_incall_create);
                                confQueryListener.onCallFailed(query, other);
                                break;
                        }
                    } else {
                        switch (manager.getPlatOf(sharingConf)) {
                            case "android":
                                final String self = mContext.getResources().getString(R.string.warning_call_ongoing);
                                confQueryListener.onMemberError(sharingConf, query, self);
                                break;
                            case "unknown":
                                final String other = mContext.getResources().getString(R.string.warning_other_client_incall_create);
                                confQueryListener.onCallFailed(query, other);
                                break;
                            case "pstn":
                                final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                confQueryListener.onMessageError(pstn);
                                break;
                            default:
                                final String trans = mContext.getResources().getString(R.string.warning_other_client_incall_create);
                                confQueryListener.onCallFailed(query, trans);
                                break;
                        }
                    }


                } else {
                    /** create a new conf **/
                    createMultiConf(query);
                }
            } else {
                final ConferenceInfo sharingConf = manager.findSharingConference();

                // A matching conference exists but no sharing conference does, so the user gets an
                // in-call warning for conf and no new conference is created.
                if (sharingConf == null) {
                    final String incall = mContext.getResources().getString(R.string.warning_incall_on_going);
                    confQueryListener.onMemberWarning(conf, incall);
                } else {
                    // The same cid means the matching conference is the sharing conference, so its
                    // platform decides. "android" warns, "unknown" and any other value fail with
                    // different texts, and "pstn" reports the unsupported transfer.
                    if (sharingConf.cid == conf.cid) {
                        switch (manager.getPlatOf(conf)) {
                            case "android":
                                final String incall = mContext.getResources().getString(R.string.warning_incall_on_going);
                                confQueryListener.onMemberWarning(conf, incall);
                                break;
                            case "unknown":
                                final String unknown = mContext.getResources().getString(R.string.warning_other_client_incall_join);
                                confQueryListener.onMemberFailure(conf, unknown);
                                break;
                            case "pstn":
                                final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                confQueryListener.onMessageError(pstn);
                                break;
                            default:
                                final String trans = mContext.getResources().getString(R.string.warning_trans_current_client);
                                confQueryListener.onMemberFailure(conf, trans);
                                break;
                        }

                    } else if (sharingConf.confType == CallType.DOUBLE) {
                        switch (manager.getPlatOf(sharingConf)) {
                            case "android":
                                final String msg = mContext.getResources().getString(R.string.warning_incall_on_going);
                                confQueryListener.onMemberWarning(conf, msg);
                                break;
                            case "pstn":
                                final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                confQueryListener.onMessageError(pstn);
                                break;
                            default:
                                final String trans = mContext.getResources().getString(R.string.warning_other_client_incall_join);
                                confQueryListener.onMemberFailure(sharingConf, trans);
                                break;
                        }
                    } else {
                        // The sharing conference is a different multi call. "android" is warned
                        // about in this if, and the switch below has an empty "android" case, so
                        // that platform gets one warning while the others get their failure or
                        // error.
                        if (manager.getPlatOf(sharingConf).equals("android")) {
                            final String msg = mContext.getResources().getString(R.string.warning_incall_on_going);
                            confQueryListener.onMemberWarning(sharingConf, msg);
                        }

                        switch (manager.getPlatOf(sharingConf)) {
                            case "android":
                                break;
                            case "unknown":
                                final String msg = mContext.getResources().getString(R.string.warning_other_client_incall_join);
                                confQueryListener.onMemberFailure(sharingConf, msg);
                                break;
                            case "pstn":
                                final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                confQueryListener.onMessageError(pstn);
                                break;
                            default:
                                final String trans = mContext.getResources().getString(R.string.warning_other_client_incall_join);
                                confQueryListener.onMemberFailure(sharingConf, trans);
                                break;
                        }


                    }
                }
            }
        } else {
            /** 呼叫无效 **/
            CommonUtils.showCustomToastShortRes(R.string.error_create_voice_conf_fail);
            if (currentCall != null) {
                currentCall.setState(CallState.DISCONNECTED);
                release(currentCall.getSlot());
            }
        }
    }

    @Override
    public void onQueryResult(ConferenceListManager manager,
                               JoinRecordRequest request) {
        // Handles a join that starts from a call record. If no conference exists for the record's
        // sid, a multi conference is created from the record's topic, caller and phones. Otherwise
        // the conference is joined with inConf true, passing the sid as the room key and ringing
        // only when the record lists exactly one call member.
        if (manager.isSelfHosted()) {
            final ConferenceInfo conf = manager.findConferenceBySid(request.getSid());

            if (conf == null) {
                ConferenceQuery query = new ConferenceQuery(request.getTopicId(), request.getCallerUid(),
                        request.getPhones(), true, false);
                createMultiConf(query);
            } else {
                // Role 4 adds a platform check: only "android" joins, "pstn" reports the
                // unsupported transfer, and other values report a transfer failure. Any other role
                // joins directly.
                if (manager.getRoleOf(conf) == 4) {
                    switch (manager.getPlatOf(conf)) {
                        case "android":
                            joinMultiConfFull(request.getTopicId(),
                                    request.getCid(),
                                    request.getSid(),
                                    request.getCallMembers().size() == 1,
                                    true);
                            break;
                        case "pstn":
                            final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            confQueryListener.onMessageError(pstn);
                            break;
                        default:
                            final String trans = mContext.getResources().getString(R.string.warning_trans_current_client);
                            confQueryListener.onMemberFailure(conf, trans);
                            break;
                    }
                }  else {
                    joinMultiConfFull(request.getTopicId(),
                            request.getCid(),
                            request.getSid(),
                            request.getCallMembers().size() == 1,
                            true);
                }
            }
        } else {
            /** 呼叫无效 **/
            CommonUtils.showCustomToastShortRes(R.string.error_join_conf_fail);
        }
    }

    @Override
    public void onMessageSent(ConferenceListManager manager,
                              String sid,
                              boolean ring, boolean isMulti) {
        LogUtil.voip(TAG, "onStartMultiJoinQueryUsrConfFinished->sid: " + sid);
        // Uses the same accept-or-report table as onJoinResult, and currentCall must likewise be
        // set. The "unknown" case is written out for multi conferences but gives the same accept
        // error as the default.
        if (manager.isSelfHosted()) {
            final ConferenceInfo conf = manager.findSharingConference();

            if (conf != null) {
                if (conf.confType == CallType.DOUBLE) {
                    switch (manager.getPlatOf(conf)) {
                        case "android":
                            acceptCall(currentCall.getSlot());
                            break;
                        case "pstn":
                            final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            confQueryListener.onMessageError(pstn);
                            break;
                        default:
                            final String other = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            confQueryListener.onConferenceError(currentCall, other);
                            break;
                    }
                } else {
                    switch (manager.getPlatOf(conf)) {
                        case "android":
                            acceptCall(currentCall.getSlot());
                            break;
                        case "unknown":
                            final String unknown = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            confQueryListener.onConferenceError(currentCall, unknown);
                            break;
                        case "pstn":
                            final String pstn = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            confQueryListener.onMessageError(pstn);
                            break;
                        default:
                            final String other = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            confQueryListener.onConferenceError(currentCall, other);
                            break;
                    }
                }
            } else {
                acceptCall(currentCall.getSlot());
            }
        } else {
            /** 呼叫无效 **/
            CommonUtils.showCustomToastShortRes(R.string.error_create_voice_conf_fail);
            // Same DISCONNECTED-then-release order as the other result callbacks.
            if (currentCall != null) {
                currentCall.setState(CallState.DISCONNECTED);
                release(currentCall.getSlot());
            }
        }
    }


    /**
     *
     * Call internal listeners from here
     */

    @Override
    public void onEntityAdded(ConferenceCall call) {
        LogUtil.voip(TAG, "initCall");
        // currentCall is set on the calling thread at once, and doInit is handed to runUiThread.
        // The runnable reads the field, not the argument, when it runs.
        currentCall = call;
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                doInit(currentCall);
            }
        });
    }

    @Override
    public void onCallConnected() {
        LogUtil.voip(TAG, "releaseCall");
        // Hands doStop to runUiThread. doStop tears down the engine and the daemon service and
        // clears currentCall.
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                doStop();
            }
        });
    }

    @Override
    public void onEntityUpdated(final ConferenceCall call) {
        LogUtil.voip(TAG, "onIncomingCall");
        // Appends the current state's value to the report key, so the key builds up the sequence
        // of states seen; for example, a key "k" and a state value of 2 give "k2". It reads
        // currentCall, not the argument, without a null check, so a call must be set.
        String reportKey = currentCall.getReport().getReportKey();
        currentCall.getReport().setReportKey(reportKey + currentCall.getState().value());

        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                // The call argument, not currentCall, is what the UI receives through
                // onVideoChanged.
                notifyIncoming(call);
            }
        });
    }

    @Override
    public void onCallEnded() {
        // Does nothing without a current call, so repeated end callbacks after doStop are
        // harmless.
        if (currentCall != null) {
            String reportKey = currentCall.getReport().getReportKey();
            currentCall.getReport().setReportKey(reportKey + currentCall.getState().value());

            LogUtil.voip(TAG, "onCallStateChanged: " + currentCall.getState());
            // The call is passed to messageSender before the cancellation checks that follow.
            messageSender.onKicked(currentCall);
            if (currentCall.isDoubleConf()) {
                // A call that is DISCONNECTED with reason 56 counts as cancelled. A double call
                // then logs a state message from this account to the primary member, and a multi
                // call logs a create message with the flag false; both use base message id 0.
                boolean canceled = currentCall.getState() == ConferenceCall.CallState.DISCONNECTED
                        && currentCall.getDisconnectReason() == 56;
                if (canceled) {
                    messageSender.sendCallStateLog(0L,
                            ContactInfoProvider.getInstance().getCurrentMember().imid,
                            currentCall.getPrimaryMember().imid,
                            currentCall.getState());
                }
            } else if (currentCall.getConfType() == ConferenceCall.CallType.MULTI) {
                boolean canceled = currentCall.getState() == ConferenceCall.CallState.DISCONNECTED
                        && currentCall.getDisconnectReason() == 56;
                if (canceled) {
                    messageSender.sendMultiConfCreateLog(0L,
                            ContactInfoProvider.getInstance().getCurrentMember().imid,
                            currentCall.getId(), false);
                }
            }

            if (currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
                LogUtil.voip(TAG, "DISCONNECTED CAUSE: " + currentCall.getDisconnectReason());
                // Reasons 11, 12 and 16 also clear any pending incoming call held by the
                // interactor.
                if (currentCall.getDisconnectReason() == 11
                        || currentCall.getDisconnectReason() == 12
                        || currentCall.getDisconnectReason() == 16) {
                    interactor.clearPendingIncoming();
                }
            }

            // The UI is told last, through runUiThread, after the report key and the log messages
            // are updated.
            executor.runUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyCallStateChanged();
                }
            });

        }
    }

    @Override
    public void onMemberInvited(final ConferenceMember member) {
        LogUtil.voip(TAG, "onCallMemberJoined");
        // Reaches the UI as onMemberJoined only if both a call and a UI listener exist when the
        // runnable runs.
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMemberJoined(member);
            }
        });
    }

    @Override
    public void onMemberRemoved(final ConferenceMember member) {
        LogUtil.voip(TAG, "onCallMemberLeaved");
        // Reaches the UI as onMemberLeft under the same two null checks.
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMemberLeft(member);
            }
        });
    }

    @Override
    public void onCallRinging() {
        LogUtil.voip(TAG, "onCallMembersRefreshed");

        // Reaches the UI as onHoldChanged with the current call.
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMembersRefreshed();
            }
        });
    }

    @Override
    public void onCallTimeout() {
        LogUtil.voip(TAG, "onDoubleChangeToMultiCall");

        // Tells the UI through notifyDoubleToMulti, which calls onMuteAllChanged. onCallEnded then
        // runs directly on this thread and posts its own state notification.
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDoubleToMulti();
            }
        });

        onCallEnded();
    }

    @Override
    public void onCallRejected() {
        LogUtil.voip(TAG, "onMultiChangeToDoubleCall");

        // Tells the UI through notifyMultiToDouble, which calls onRaiseHand, and then runs the
        // full onCallEnded sequence on this thread.
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMultiToDouble();
            }
        });

        onCallEnded();
    }

    @Override
    public void onSessionChange(final AddMemberNotify notify) {
        LogUtil.voip(TAG, "onAddMemberNotify");
        // topicHandler must be registered before requestTopic or quitGroup is called, or their
        // results would never reach the pending task.
        registerHandler(topicHandler);

        // Double notices go straight to the interactor. For other notices the id picks the lookup:
        // an id accepted by isLargeNumber is a topic read from the database, zero needs no lookup,
        // and any other value is a group.
        if (notify.getType() == CallType.DOUBLE) {
            interactor.addMemberNotify(notify);
        } else {
            long id = notify.getId();
            if (VoiceUtils.isLargeNumber(id)) {
                final Topic topic = TopicLogic.getInstance().getTopicFromDb(id);
                if (topic == null) {
                    // The topic is not in the database, so a MemberAddTask waits for the fetch and
                    // a fallback is scheduled.
                    MemberAddTask task = new MemberAddTask(notify, callbacks);
                    callbacks.add(task);
                    // The fallback is tagged 3 so that a topic or group result can cancel it with
                    // removeMessages(3). If it fires first, clearing callbacks keeps a late result
                    // from forwarding the notice a second time.
                    executor.sendTask(new WorkThreadHandler.WhatRunnable(3) {
                        @Override
                        public void run() {
                            callbacks.clear();
                            interactor.addMemberNotify(notify);
                        }
                    }, 6000L);

                    TopicLogic.getInstance().requestTopic(id, 0, 0L);
                } else {
                   // For a known topic, the notice is forwarded and then logged at once;
                   // MemberAddTask logs before forwarding instead.
                   interactor.addMemberNotify(notify);

                    messageSender.sendMultiConfAddMemberLog(notify.getBaseMsgId(),
                            notify.getHost().imid,
                            notify.getId(),
                            notify.getMembers());
                }
            } else if (VoiceUtils.isZeroNumber(id)) {
                // A zero id needs no topic or group lookup, so the notice is forwarded and logged
                // immediately.
                interactor.addMemberNotify(notify);

                messageSender.sendMultiConfAddMemberLog(notify.getBaseMsgId(),
                        notify.getHost().imid,
                        notify.getId(),
                        notify.getMembers());
            } else {
                // For a group id with no local group, a task and a fallback are set up just like
                // the topic case.
                if (GroupLogic.getInstance().getGroup(id) == null) {
                    final MemberAddTask task = new MemberAddTask(notify, callbacks);
                    callbacks.add(task);
                    executor.sendTask(new WorkThreadHandler.WhatRunnable(3) {
                        @Override
                        public void run() {
                            callbacks.clear();
                            interactor.addMemberNotify(notify);
                        }
                    }, 6000L);

                    // After the task is queued, GroupLogic.quitGroup is called with the id; a
                    // group refresh result or failure then reaches the task through topicHandler.
                    GroupLogic.getInstance().quitGroup(id);
                } else {
                    interactor.addMemberNotify(notify);

                    messageSender.sendMultiConfAddMemberLog(notify.getBaseMsgId(),
                            notify.getHost().imid,
                            notify.getId(),
                            notify.getMembers());
                }
            }
        }
    }

    @Override
    public void onCancelRequested(final ConferenceQuery query) {
        createMultiConf(query);
    }

    @Override
    public void onStateChanged(final ConferenceJoinInfo notify) {
        // Routes create-conference notices the same way onSessionChange routes add-member notices,
        // with no log messages and one difference: a topic found in the database is still fetched
        // again when its priority is not 0.
        LogUtil.voip(TAG, "onCreateConferenceNotify");
        registerHandler(topicHandler);

        if (notify.getType() == CallType.DOUBLE) {
            interactor.createConferenceNotify(notify);
        } else {
            if (VoiceUtils.isLargeNumber(notify.getId())) {
                final Topic topic = TopicLogic.getInstance().getTopicFromDb(notify.getId());
                if (topic == null || topic.priority != 0) {
                    final CreateConfTask task = new CreateConfTask(notify);
                    callbacks.add(task);
                    // The fallback is tagged 3 so that handleTopicMessage and CreateConfTask can
                    // cancel it. When it fires, it clears every pending callback, not only this
                    // task, and forwards the notice.
                    executor.sendTask(new WorkThreadHandler.WhatRunnable(3) {
                        @Override
                        public void run() {
                            callbacks.clear();
                            interactor.createConferenceNotify(notify);
                        }
                    }, 6000L);
                    TopicLogic.getInstance().requestTopic(notify.getId(), 0, 0L);
                } else {
                    interactor.createConferenceNotify(notify);
                }
            } else if (VoiceUtils.isZeroNumber(notify.getId())) {
                interactor.createConferenceNotify(notify);
            } else {
                if (GroupLogic.getInstance().getGroup(notify.getId()) == null) {
                    final CreateConfTask task = new CreateConfTask(notify);
                    callbacks.add(task);
                    executor.sendTask(new WorkThreadHandler.WhatRunnable(3) {
                        @Override
                        public void run() {
                            callbacks.clear();
                            interactor.createConferenceNotify(notify);
                        }
                    }, 6000L);

                    GroupLogic.getInstance().quitGroup(notify.getId());
                } else {
                    // A known group needs no fetch, so the notice is forwarded directly.
                    interactor.createConferenceNotify(notify);
                }
            }
        }
    }

    @Override
    public void onMemberPromoted(final ConferenceMember member) {
        // Reaches the UI as onMemberStatus through notifyMemberRejected, which also drops a null
        // member.
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMemberRejected(member);
            }
        });
    }

    @Override
    public void onTimeUpdate(final boolean recording, final long callId, final long tid) {
        LogUtil.voip(TAG, "onMultiCallOver");
        // The record result is logged against the current call on this thread first, and the
        // multi-call listeners are then told through runUiThread.
        messageSender.onRecordResult(currentCall, recording, callId, tid);
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMultiCallOver(recording, callId, tid);
            }
        });
    }

    @Override
    public void onAddMemberAck(AddMemberNotify notify) {
        // The log is written only while a call exists and the notice is non-null.
        if (currentCall != null && notify != null) {
            LogUtil.voip(TAG, "onAddMemberSendMsg");
            messageSender.sendMultiConfAddMemberLog(notify.getBaseMsgId(),
                    notify.getHost().imid,
                    notify.getId(),
                    notify.getMembers());
        }
    }

    @Override
    public void onStateCleared(ConferenceJoinInfo info) {
        // Logs only while a call exists. A non-double notice logs a multi create message for the
        // current call id. A double notice logs a CONNECTED state message only when its version
        // parses to 3.0 or more; lower versions are only logged. A null or non-numeric version
        // makes parseDouble throw.
        if (currentCall != null && info != null) {
            LogUtil.voip(TAG, "onCreateSendMsg");
            if (info.getType() != CallType.DOUBLE) {
                messageSender.sendMultiConfCreateLog(info.baseMsgId, info.getPrimaryMember().imid,
                        currentCall.getId(), true);
            } else if (Double.parseDouble(info.getVersion()) >= 3.0) {
                LogUtil.voip(TAG, "onCreateSendMsg:双人>3.0");
                /** the peer is the callee when the creator is the current account **/
                long peerImid = AccountUtil.getInstance().getImid() == info.getPrimaryMember().imid
                        ? info.getSecondaryMember().imid : info.getPrimaryMember().imid;
                messageSender.sendCallStateLog(info.baseMsgId, info.getPrimaryMember().imid, peerImid,
                        CallState.CONNECTED);
            } else {
                LogUtil.voip(TAG, "onCreateSendMsg:双人<3.0");
            }
        }
    }

    @Override
    public void onTimerChanged(final boolean ongoing, final long tid) {
        LogUtil.voip(TAG, "onTopicCallOnGoingChanged");
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyQueryConfStateFinished(ongoing, tid);
            }
        });
    }

    @Override
    public void onCreateResult(ConfListFilter response) {
        LogUtil.voip(TAG, "onQueryOfflineConfListFinished");
        List<ConferenceMessage> confs = response.getConferences();
        // An empty list does nothing; getConferences must not return null.
        if (confs.size() > 0) {
            List<ConferenceMessage> merged = new ArrayList<>();
            for (ConferenceMessage conf : confs) {
                if (conf.getConfType() == CallType.MULTI) {
                    // A multi conference with a non-zero id gets a create log message unless its
                    // base message already exists: in the topic message table when isLargeNumber
                    // accepts the id, in the group message table otherwise. && binds tighter than
                    // ||, so each table lookup goes with its own id test.
                    if (!VoiceUtils.isZeroNumber(conf.getId())
                            && (VoiceUtils.isLargeNumber(conf.getId())
                            && TopicMessageDBUtil.getInstance().getMessage(conf.getBaseMsgId(), conf.getId()) == null
                            || !VoiceUtils.isLargeNumber(conf.getId())
                            && GroupMessageDBUtil.getInstance().getMessage(conf.getBaseMsgId(), conf.getId()) == null)) {
                        messageSender.sendMultiConfCreateLog(conf.getBaseMsgId(), conf.getMember().imid,
                                conf.getId(), true);
                    }
                } else {
                    // Double conferences read get(0), so at least one member must be listed. For
                    // version 3.0 and above, a first member whose phoneType is not -1 skips the
                    // rest of the iteration, including the merge below, so that record never
                    // reaches the state query.
                    ConferenceMember member = conf.getMembers().get(0);
                    if (Double.parseDouble(conf.getVersion()) >= 3.0) {
                        if (member != null && member.phoneType != -1) {
                            continue;
                        }
                        long imid;
                        // The peer is the first member when this account is the conference's
                        // member, and the conference's member otherwise. A CONNECTED log message
                        // is written only if no message with this base id and peer exists.
                        if (AccountUtil.getInstance().getImid() == conf.getMember().imid && member != null) {
                            imid = member.imid;
                        } else {
                            imid = conf.getMember().imid;
                        }
                        if (MessageDBUtil.getInstance().findByKeyAndUid(conf.getBaseMsgId(), imid) == null) {
                            messageSender.sendCallStateLog(conf.getBaseMsgId(), conf.getMember().imid, imid,
                                    CallState.CONNECTED);
                        }
                    }
                }

                /** keep only the newest record of the same double peer or multi cid **/
                ConferenceMessage current = conf;
                // Records of the same kind with the same member imid (double) or cid (multi)
                // collapse into the one with the larger base message id. For example, if merged
                // holds double peer 7 with base id 40, a new record for peer 7 with id 55 replaces
                // it, while one with id 30 or 40 is dropped. The break stops at the first match,
                // so each key has at most one entry.
                ConferenceMessage replaced = null;
                for (ConferenceMessage existing : merged) {
                    boolean same = false;
                    if (current.getConfType() == CallType.DOUBLE
                            && existing.getConfType() == CallType.DOUBLE
                            && current.getMember().imid == existing.getMember().imid) {
                        same = true;
                    }
                    if (current.getConfType() == CallType.MULTI
                            && existing.getConfType() == CallType.MULTI
                            && current.getCid() == existing.getCid()) {
                        same = true;
                    }
                    if (!same) {
                        continue;
                    }
                    if (current.getBaseMsgId() <= existing.getBaseMsgId()) {
                        current = null;
                    } else {
                        replaced = existing;
                    }
                    break;
                }
                // A replaced entry is removed and its newer record appended, so merged keeps
                // first-seen order except that replacements move to the end.
                if (replaced != null) {
                    merged.remove(replaced);
                }
                if (current != null) {
                    merged.add(current);
                }
            }

            int size = merged.size();
            LogUtil.voip(TAG, "offlineCallMerge size: " + size);
            if (size > 0) {
                List<ConferenceInfo> infos = new ArrayList<>();
                for (ConferenceMessage conf : merged) {
                    // Copies only the fields the state query needs; members goes into a new
                    // ArrayList, so later changes to that list do not touch the message's list.
                    ConferenceInfo info = new ConferenceInfo();
                    info.cid = conf.getCid();
                    info.id = conf.getId();
                    info.roomKey = conf.getRoomKey();
                    info.member = conf.getMember();
                    info.flagged = conf.isFlagged();
                    info.confType = conf.getConfType();
                    info.members = new ArrayList<>(conf.getMembers());
                    infos.add(info);
                }
                int count = infos.size();
                // At most ten conferences are queried. With 13 merged entries, the loop takes
                // indices 3 to 12, which are the last ten in merged order.
                if (count <= 10) {
                    queryOfflineConfState(response.isIncludeAll(), infos);
                } else {
                    /** only the latest ten **/
                    List<ConferenceInfo> latest = new ArrayList<>();
                    for (int i = count - 10; i < count; i++) {
                        latest.add(infos.get(i));
                    }
                    queryOfflineConfState(response.isIncludeAll(), latest);
                }
            }
        }
    }

    @Override
    public void onSpeakingChanged(boolean notify, List<ConferenceInfo> confList) {
        // Sorts the queried states into four lists: aliveList for live or in-progress multi
        // conferences, cancelledList for cancelled ones, activeList for those the user can be
        // offered, and ongoingList for live conferences not tied to the current call.
        LogUtil.voip(TAG, "onQueryOfflineConfStateFinished");
        List<ConferenceInfo> aliveList = new ArrayList<>();
        List<ConferenceInfo> cancelledList = new ArrayList<>();
        List<ConferenceInfo> ongoingList = new ArrayList<>();
        final List<ConferenceInfo> activeList = new ArrayList<>();
        for (ConferenceInfo info : confList) {
            // Conferences that are neither live nor in progress are skipped. A cancelled one is
            // recorded so that the cancel tips are kept; if none is cancelled, the tips are
            // cleared at the end.
            if (!CallState.isLive(info.state) && !CallState.isInProgress(info.state)) {
                if (info.state == CallState.CANCELLED) {
                    cancelledList.add(info);
                }
                continue;
            }
            if (info.confType == CallType.MULTI) {
                // Inserting at index 0 reverses the input order of the multi conferences in
                // aliveList.
                aliveList.add(0, info);
            }
            // A conference is active when it is unflagged, or INCOMING from another account, and
            // its cid differs from the current call's. && binds tighter than ||, so the flag test
            // and the INCOMING test are alternatives.
            if ((!info.flagged || info.state == CallState.INCOMING
                    && info.member.imid != AccountUtil.getInstance().getImid())
                    && (currentCall == null || currentCall.getCid() != info.cid)) {
                LogUtil.voip(TAG, "cid: " + info.cid + " is active");
                activeList.add(info);
            }
            // A conference that matches the current call's cid, or any conference while the
            // current double call involves this account, is kept out of ongoingList; it may still
            // be in activeList.
            if (currentCall != null) {
                if (currentCall.matchesCid(info.cid)) {
                    continue;
                }
                long imid = ContactInfoProvider.getInstance().getCurrentMember().imid;
                if (currentCall.isDoubleConf()
                        && (currentCall.getCurrentMember().imid == imid || currentCall.getPeerMember().imid == imid)) {
                    continue;
                }
            }
            if (CallState.isLive(info.state)) {
                ongoingList.add(info);
            }
        }
        LogUtil.voip(TAG, "onGoingConfList size: " + ongoingList.size());
        LogUtil.voip(TAG, callRecord != null ? callRecord.getPushMessage() : null);
        // If the stored push record's cid is among the ongoing conferences, its Base64 push
        // message is decoded, parsed and routed as a response, unless parsing gives null or the
        // code is 10000. A routed conference is then removed from activeList so the ongoing
        // notification below leaves it out.
        if (ongoingList.size() > 0 && callRecord != null) {
            for (ConferenceInfo info : ongoingList) {
                if (info.cid == callRecord.getCid()) {
                    LogUtil.voip(TAG, "push cid: " + info.cid);
                    BaseResponse pushResponse = BaseResponse.parse(Base64Util.decode(callRecord.getPushMessage()));
                    if (pushResponse != null && pushResponse.code != 10000) {
                        NetManager.getInstance().getResponseRouter().buildResponse(pushResponse, null);
                        activeList.remove(info);
                    }
                }
            }
        }
        // Ongoing conferences are reported only when notify is true and at least one is active,
        // while aliveList is always reported, even when empty.
        if (activeList.size() > 0 && notify) {
            executor.runUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyQueryOfflineOngoingConfFinished(activeList);
                }
            });
        }
        if (cancelledList.size() == 0) {
            LogUtil.voip(TAG, "---clearCancelCallAllTips--");
            PreferenceUtil.clearChatCallTipsCancel();
        }
        notifyQueryOfflineAliveConfFinished(aliveList);
    }

    @Override
    public void onAddMemberUpdate(final AddMemberNotify notify) {
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyOthersAddMemberFinished(notify);
            }
        });
    }

    @Override
    public void onRecordStop() {
    }

    @Override
    public void onRawEvent(Object arg) {
        LogUtil.voip(TAG, "onQueryUsrConfTimeout");
        // The query listener hears about an unknown error when one is set. The create-failed toast
        // is shown only for the listed CallInteractor callback types; any other argument gets no
        // toast.
        if (confQueryListener != null) {
            confQueryListener.onUnknownError();
        }

        /** show toast **/
        if (arg instanceof CallInteractor.DoubleCallUsrConfCallback
                || arg instanceof CallInteractor.MultiCallUsrConfCallback
                || arg instanceof CallInteractor.DoubleJoinCallback
                || arg instanceof CallInteractor.DialProbeCallback
                || arg instanceof CallInteractor.SingleAllocCallback
                || arg instanceof CallInteractor.CreateMultiAllocCallback
                || arg instanceof CallInteractor.InviteAllocCallback) {
            CommonUtils.showCustomToastShortRes(R.string.error_create_voice_conf_fail);
        }
    }

    @Override
    public void onRawResult(Object arg) {
        // Network errors from the member-join callback use showToast and those from the
        // member-refresh callback use the custom toast; other types are ignored.
        if (arg instanceof CallInteractor.JoinMemberCallback) {
            CommonUtils.showToast(R.string.error_create_voice_no_network);
        } else if (arg instanceof CallInteractor.RefreshMemberCallback) {
            CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_network);
        }
    }

    @Override
    public void onMuteListChanged(final boolean recording, final List<ConferenceMember> timeOut) {
        // Checked here and again inside notifyReceiptTimeout when the runnable runs, so a listener
        // cleared in between is skipped.
        if (callUiListener != null) {
            executor.runUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyReceiptTimeout(recording, timeOut);
                }
            });
        }
    }

    @Override
    public void onMuteChanged() {
        if (callUiListener != null) {
            executor.runUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyReceiptWaitTimeout();
                }
            });
        }
    }

    @Override
    public void onConfigChanged(final ConferenceSessionHandle session) {
        // callUiListener is read again when the runnable runs.
        if (callUiListener != null) {
            executor.runUiThread(new Runnable() {
                @Override
                public void run() {
                    callUiListener.onConfigUpdate(session);
                }
            });
        }

    }

    @Override
    public void onCallBusy() {
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                // notifyAddMemberFinished decides between an error toast and the UI's onCallEnded,
                // depending on the current call's session count.
                notifyAddMemberFinished();
            }
        });
    }

    /**
     *
     * Call Internal functions from here
     */

    void notifyCallStateChanged() {
        // The UI hears onKicked with the current call whenever the state changes; nothing happens
        // without a call.
        if (currentCall != null) {
            LogUtil.voip(TAG, "ON_CALL_STATE_CHANGED: " + currentCall.getState());
            if (callUiListener != null) {
                callUiListener.onKicked(currentCall);
            }
        }
    }

    void notifyMemberJoined(final ConferenceMember member) {
        if (currentCall != null && callUiListener != null) {
            callUiListener.onMemberJoined(currentCall, member);
        }
    }

    void notifyMemberLeft(final ConferenceMember member) {
        if (currentCall != null && callUiListener != null) {
            callUiListener.onMemberLeft(currentCall, member);
        }
    }

    void notifyMembersRefreshed() {
        if (currentCall != null && callUiListener != null) {
            callUiListener.onHoldChanged(currentCall);
        }
    }

    void notifyDoubleToMulti() {
        if (currentCall != null && callUiListener != null) {
            callUiListener.onMuteAllChanged(currentCall);
        }
    }

    void notifyMultiToDouble() {
        if (currentCall != null && callUiListener != null) {
            callUiListener.onRaiseHand(currentCall);
        }
    }

    void notifyIncoming(final ConferenceCall call) {
        if (currentCall != null) {
            LogUtil.voip(TAG, "notifyIncoming");

            if (callUiListener != null) {
                callUiListener.onVideoChanged(call);
            }
        }
    }

    void notifyMultiCallOver(boolean recording, long callId, long tid) {
        LogUtil.voip(TAG, "notifyMultiCallOver tid: " + tid);
        for (VoiceCallbacks.ReportListener listener : multiCallListeners) {
            listener.onRecordResult(currentCall, recording, callId, tid);
        }
    }

    void notifyCallLogChanged(ChatInformation info, final boolean determined) {
        LogUtil.voip(TAG, "notifyCallLogChanged");
        for (VoiceCallbacks.ReportListener listener : multiCallListeners) {
            listener.onEntityReport(info, determined);
        }
    }

    void notifyQueryConfStateFinished(boolean recording, long tid) {
        LogUtil.voip(TAG, "notifyQueryConfStateFinished tid: " + tid);
        for (VoiceCallbacks.ReportListener listener : multiCallListeners) {
            listener.onRecordingChanged(recording, tid);
        }
    }

    void notifyAddMemberFinished() {
        LogUtil.voip(TAG, "notifyAddMemberFinished");
        if (currentCall != null) {
            // Session counts 2 and 3 show the invite error and 4 shows the low-version error. Any
            // other count, including 0 and 1, reaches the UI as onCallEnded.
            if (currentCall.getSessionCount() == 3) {
                CommonUtils.showCustomToastShortRes(R.string.error_voice_member_invite);
            } else if (currentCall.getSessionCount() == 2) {
                CommonUtils.showCustomToastShortRes(R.string.error_voice_member_invite);
            } else if (currentCall.getSessionCount() == 4) {
                CommonUtils.showCustomToastShortRes(R.string.error_low_version);
            } else {
                if (callUiListener != null) {
                    callUiListener.onCallEnded();
                }
            }
        }
    }

    void notifyOthersAddMemberFinished(AddMemberNotify notify) {
        LogUtil.voip(TAG, "notifyOthersAddMemberFinished");
        if (currentCall != null) {
            // The notice's members become the call's pending members before the UI is told, so the
            // listener reads the updated list.
            currentCall.setPendingMembers(notify.getMembers());

            if (callUiListener != null) {
                callUiListener.onCallEnded();
            }
        }
    }

    void notifyMemberRejected(final ConferenceMember member) {
        LogUtil.voip(TAG, "notifyMemberRejected");
        if (currentCall != null && member != null && callUiListener != null) {
            callUiListener.onMemberStatus(member);
        }
    }

    void notifyReceiptTimeout(boolean show, List<ConferenceMember> timeouts) {
        // timeouts may be null; the count is then logged as an empty string.
        LogUtil.voip(TAG, "notifyReceiptTimeout:" +
                ((timeouts == null) ? "" : timeouts.size()));

        if (currentCall == null) {
            return;
        }

        if (callUiListener != null) {

            // For a double call, a false show marks the peer with status 101 before the UI is
            // told; a true show only forwards it.
            if (currentCall.isDoubleConf()) {
                if (!show) {
                    /** no response **/
                    currentCall.getPeerMember().setStatusCode(101);
                }

                callUiListener.onRecordChanged(show);
            } else {
                final List<ConferenceMember> tasks = new ArrayList<>();
                final List<ConferenceMember> members = currentCall.getMembers();

                // For a multi call, each timed-out member is matched with the first call member
                // that has the same imid; the break stops the search there. It is kept for the
                // transfer when the task ids agree and the member is valid, not transferred, not
                // disconnected, of call type 1 and in state 0 or 3. A task-id mismatch only logs
                // an error.
                if (timeouts != null && members != null) {
                    for (ConferenceMember timeout : timeouts) {
                        for (ConferenceMember member : members) {
                            /** this is the same user **/
                            if (member.imid == timeout.imid) {
                                /** task are equal **/
                                if (member.getTaskId() == timeout.getTaskId()) {
                                    /** check the validation of the member **/
                                    if (!member.isInvalid() && !member.isTransferred()
                                            && !member.isDisconnected() &&
                                            member.getCallType() == 1 &&
                                            (member.getState() == 0
                                                    || member.getState() == 3)) {
                                        tasks.add(timeout);
                                    }
                                } else {
                                    LogUtil.voipError(TAG, "这个任务已经废弃");
                                }

                                break;
                            }
                        }
                    }
                }

                if (!tasks.isEmpty()) {
                    LogUtil.voip(TAG, "多人转呼个数:" + tasks.size());

                    // All kept members go into one "trans_pstn" ManageRequest built from the
                    // current call's type, id, cid and room key. transferRequest posts it, and its
                    // return code is not used here.
                    final ManageRequest request = new ManageRequest(
                            currentCall.getConfType(),
                            currentCall.getId(),
                            currentCall.getCid(),
                            currentCall.getRoomKey(),
                            "trans_pstn",
                            tasks
                    );
                    transferRequest(request);
                }
            }
        }
    }

    void notifyReceiptWaitTimeout() {
        LogUtil.voip(TAG, "notifyReceiptWaitTimeout");

        if (currentCall != null && callUiListener != null) {
            // The wait-timeout reaches the UI as onMuteChanged.
            callUiListener.onMuteChanged();
        }
    }

    void notifyStatusReceiptShow() {
        LogUtil.voip(TAG, "notifyStatusReceiptShow");

        if (currentCall != null && callUiListener != null) {
            // The receipt notice reaches the UI as onKickedOut; onResumeChanged decides when to
            // post it.
            callUiListener.onKickedOut();
        }
    }

    void notifyQueryOfflineOngoingConfFinished(List<ConferenceInfo> confList) {
        LogUtil.voip(TAG, "notifyQueryOfflineOngoingConfFinished");
        /** Ongoing callback **/
        if (topicQueryListener != null) {
            // topicQueryListener receives the active conferences as onMembersAdded.
            topicQueryListener.onMembersAdded(confList);
        }
    }

    private void notifyQueryOfflineAliveConfFinished(List<ConferenceInfo> confList) {
        LogUtil.voip(TAG, "notifyQueryOfflineAliveConfFinished");
        /** Alive callback **/
        if (topicQueryListener != null) {
            // topicQueryListener receives the alive multi conferences as onMembersRemoved.
            topicQueryListener.onMembersRemoved(confList);
        }
    }

    @Override
    public void onNetworkTypeChanged(int netType) {
        LogUtil.voipWarning(TAG, "onNetworkTypeChanged: " + netType);
        // Acts only during an in-progress call. The report gets the current network name mapped
        // through LocalLog, read afresh, while the interactor receives the netType passed in.
        if (currentCall != null
                && CallState.isInProgress(currentCall.getState())) {
            int networkType = LocalLog.getNetworkType(
                    NetworkUtil.getNetTypeName(HiApplication.context));
            currentCall.getReport().setNetworkType(networkType);
            interactor.onNetworkChanged(netType);
        }
    }

    @Override
    public void onRingerModeChanged(int pstnState) {
        LogUtil.voipWarning(TAG, "onPstnStateChanged pstnState: " + pstnState);

        // The pstnState value is passed to the UI as onLayoutChanged without changes.
        if (currentCall != null && callUiListener != null) {
            callUiListener.onLayoutChanged(pstnState);
        }
    }

    @Override
    public void onMediaChanged(final ConferenceNotifyBase notify) {
        LogUtil.voip(TAG, "incomingAnotherCall");
        // The incoming notice is logged against the current call on this thread before the
        // listeners are told through runUiThread.
        messageSender.sendMessageLog(currentCall, notify);

        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyAnotherIncomingCall(notify);
            }
        });
    }

    @Override
    public void onRecordStart() {
        LogUtil.voip(TAG, "incomingAnotherCallCancelled");
        // Each second-call listener gets onStatusChanged through
        // notifyAnotherIncomingCallCancelled.
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyAnotherIncomingCallCancelled();
            }
        });
    }

    @Override
    public void onMediaStopped(int error, String pjError) {
        LogUtil.voipWarning(TAG, "onMediaStopped" + error + ":" + pjError);

        // Media stops are forwarded only during an in-progress call; otherwise they are only
        // logged.
        if (currentCall != null && CallState.isInProgress(currentCall.getState())) {
            interactor.onMediaStopped(error, pjError);
        }
    }

    @Override
    public void onNetworkQualityChanged(int quality) {
        LogUtil.voipWarning(TAG, "onNetworkQualityChanged: " + quality);
        // Builds a status notice with needsRelay true, sender 0 and the given quality. It is built
        // even when no UI listener is set, and only sent when one is.
        final StatusNotify notify = new StatusNotify();
        notify.setNeedsRelay(true);
        notify.setFrom(0L);
        notify.setNetStatus(quality);

        if (callUiListener != null) {
            executor.runUiThread(new Runnable() {
                @Override
                public void run() {
                    callUiListener.onStatusNotify(notify);
                }
            });
        }
    }

    @Override
    public void onStatusNotify(final StatusNotify notify) {
        // Runs the whole onCallEnded sequence first, then forwards the notice to the UI.
        onCallEnded();
        if (callUiListener != null) {
            executor.runUiThread(new Runnable() {
                @Override
                public void run() {
                    callUiListener.onStatusNotify(notify);
                }
            });
        }
    }

    @Override
    public void onHoldChanged() {
        // Each registered dismiss listener is told, in the set's unspecified order.
        if (receiptListeners.size() > 0) {
            for (VoiceCallbacks.DismissListener listener : receiptListeners) {
                listener.onDismissed();
            }
        }
    }

    @Override
    public void onResumeChanged() {
        // The receipt notice is shown only for a visible, CONNECTED, outgoing call.
        if (currentCall != null
                && currentCall.isVisible()
                && currentCall.getState() == CallState.CONNECTED
                && currentCall.getDirection() == Direction.OUTGOING) {
            executor.runUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyStatusReceiptShow();
                }
            });
        }
    }

    @Override
    public void onMemberUpdate(final long tid, final MemberSnapshotNotify notify) {
        // notify must be non-null; its members are read when the runnable runs.
        if (topicQueryListener != null) {
            executor.runUiThread(new Runnable() {
                @Override
                public void run() {
                    topicQueryListener.onMembersSynced(tid, notify.getMembers());
                }
            });
        }
    }

    /**
     * UI接口回调
     */

    public int recallMember(final int callId, final long topic,
                            final ConferenceMember member) {
        LogUtil.voip(TAG, "recallMember");
        // currentCall is read without a null check. A different slot returns 3 before the voice
        // checks; otherwise 1, 2 or 0 as usual.
        if (currentCall.getSlot() != callId) {
            return 3;
        }

        int err = 0;

        if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.recallMember(callId, topic, member);
                }
            });
        }

        return err;
    }

    public void refreshInCallMember() {
        LogUtil.voip(TAG, "refreshInCallMember");
        // Refreshes members only for an ACTIVE multi call; handleCallMessage also calls this after
        // login succeeds.
        if (currentCall != null
                && currentCall.getConfType() == CallType.MULTI
                && currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.refreshInCallMember();
                }
            });
        }
    }

    public void notifyResumeConf() {
        LogUtil.voip(TAG, "notifyResumeConf");
        // Resumes only an ACTIVE call, so any other state is left alone.
        if (currentCall != null
                && currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.notifyResumeConf();
                }
            });
        }
    }

    public int contactQuery(final long imid) {
        LogUtil.voip(TAG, "contactQuery imid: " + imid);

        int err = 0;
        // Queries only when isPhoneNumberInRange rejects the imid and a call exists. The method
        // returns 0 in every case.
        if (!VoiceUtils.isPhoneNumberInRange(imid) && currentCall != null) {
            /** start query this imid**/
            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.queryContactSeq(imid);
                }
            });

        }

        return err;
    }

    /**
     * 查询会议所有成员的状态
     */
    public int getMemberByCid(final MemberQueryRequest request) {
        LogUtil.voip(TAG, "getMemberByCid:" + request.getCid());
        // Same 1, 2, 0 convention as the other entry points; the query itself runs on the
        // executor.
        int err = 0;
        if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else {
            executor.post(new Runnable() {
                @Override
                public void run() {
                   interactor.queryInCallMember(request);
                }
            });
        }
        return err;
    }

    public int transferRequest(final ManageRequest request) {
        // notifyReceiptTimeout sends its "trans_pstn" requests through here, so they pass the same
        // voice checks.
        int err = 0;
        if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else {
            executor.post(new Runnable() {
                @Override
                public void run() {
                   interactor.manage(request);
                }
            });
        }
        return err;
    }

    public int queryCallStatus(final StatusRequest request) {
        // Returns 1 or 2 on failed voice checks; otherwise the status request is posted and 0
        // returned.
        LogUtil.voip(TAG, "status:" + request.getStatusCode());

        int err = 0;
        if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.requestStatus(request);
                }
            });
        }

        return err;
    }


    /**
     * 处理异步调用
     */
    private synchronized void processTopicJoin(final long tid) {
        // synchronized guards the check and set of topicJoinPending. The first notice schedules
        // one topic request after a 5000 ms sleep on the thread pool. Notices that arrive before
        // that request is sent are dropped, including ones with a different tid.
        LogUtil.voip(TAG, "processTopicJoinNotify tid: " + tid);

        if (!topicJoinPending) {
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                        TopicLogic.getInstance().requestTopic(tid, 0, 0L);
                        topicJoinPending = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            topicJoinPending = true;
        }
    }

    /**
     * 初始化操作
     */
    void doInit(ConferenceCall call) {
        LogUtil.voip(TAG, "doInit");

        // A second doInit while initialized does nothing, so the engine stays attached to the call
        // it was first given.
        if (initialized) {
            LogUtil.voip(TAG, "call has initailized");
            return;
        }

        // callEngine is taken from InCallPresenter only when dual call is disabled; otherwise the
        // field keeps its current value.
        if (!VoipConfig.isDualCallEnabled()) {
            callEngine = InCallPresenter.getInstance();
        }
        audioController = CallAudioState.getInstance();
        callEngine.attach(mContext, call, audioController, this);


        try {
            // From Android O on, starting a service from the background can throw
            // IllegalStateException, so the daemon service is bound instead. Both exception types
            // are caught, and initialized is set either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.bindService(new Intent(mContext,
                                VoiceDaemonService.class),
                        connection, Context.BIND_AUTO_CREATE);
            } else {
                mContext.startService(new Intent(mContext,
                        VoiceDaemonService.class));
            }
        } catch (SecurityException | IllegalStateException e) {
            e.printStackTrace();
        }

        initialized = true;
    }

    /**
     * 清理操作
     */
    void doStop() {
        LogUtil.voip(TAG, "doStop");

        // Does nothing unless doInit completed. logCallEnd must run before currentCall is cleared,
        // because it reads the call's start time and cid.
        if (initialized) {
            // topicHandler is unregistered first, so topic results stop arriving for the call that
            // is ending.
            unregisterHandler(topicHandler);

            callEngine.tearDown();

            // Uses the same SDK check as doInit, so the service is unbound or stopped the same way
            // it was started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.unbindService(connection);
            } else {
                mContext.stopService(new Intent(mContext,
                    VoiceDaemonService.class));
            }

            logCallEnd();

            initialized = false;
            currentCall = null;
            callEngine = null;
            audioController = null;
        }
    }

    /**
     * 记录的接口信息
     */
    private void logCallEnd() {
        // Uploads the start timestamp and cid of the call being stopped.
        if (currentCall != null) {
            CorpLogic.getInstance().uploadLog(
                    currentCall.getStartTimeStamp(),
                    currentCall.getCid());
        }
    }

    public void setCallRecord(CallRecord record) {
        callRecord = record;
    }


    public boolean isInConference() {
        // Delegates to the interactor; init must have run.
        return interactor.isAvailable();
    }

    public void setCallUiListener(VoiceCallbacks.ConferenceEventListener listener) {
        callUiListener = listener;

        // A non-null listener set while a call exists gets onKicked with that call at once, so it
        // starts from the current state.
        if (currentCall != null && listener != null) {
            listener.onKicked(currentCall);
        }
    }

    public void addAnotherCallListener(VoiceCallbacks.StatusListener anotherIncomingCallListener) {
        // The size is logged after adding; the HashSet keeps a repeated listener only once.
        anotherCallListeners.add(anotherIncomingCallListener);
        LogUtil.voip(TAG, "mAnotherIncomingCallListeners.size(): " + anotherCallListeners.size());
    }

    public void removeAnotherCallListener(VoiceCallbacks.StatusListener anotherIncomingCallListener) {
        anotherCallListeners.remove(anotherIncomingCallListener);
    }

    public void addMultiCallListener(VoiceCallbacks.ReportListener multiCallHandlerListener) {
        multiCallListeners.add(multiCallHandlerListener);
        LogUtil.voip(TAG, "mMultiCallHandlerListeners.size(): " + multiCallListeners.size());
    }

    public void removeMultiCallListener(VoiceCallbacks.ReportListener multiCallHandlerListener) {
        multiCallListeners.remove(multiCallHandlerListener);
    }

    public void addReceiptListener(VoiceCallbacks.DismissListener receiptWaitListener) {
        receiptListeners.add(receiptWaitListener);
    }

    public void removeReceiptListener(VoiceCallbacks.DismissListener receiptWaitListener) {
        // A null argument is ignored.
        if (receiptWaitListener != null) {
            receiptListeners.remove(receiptWaitListener);
        }

    }

    public void addMemberListener(VoiceCallbacks.ClosedListener closedListener) {
        memberListeners.add(closedListener);
    }

    public void removeMemberListener(VoiceCallbacks.ClosedListener closedListener) {
        // A null argument is ignored here too.
        if (closedListener != null) {
            memberListeners.remove(closedListener);
        }

    }

    public void setTopicQueryListener(VoiceCallbacks.MemberListener queryUsrConfListener) {
        topicQueryListener = queryUsrConfListener;
    }

    public void setConfQueryListener(VoiceCallbacks.ErrorListener queryUsrConfListener) {
        // Replaces any earlier listener; only the latest one hears the query results.
        LogUtil.voip(TAG, "setQueryUsrConfListener");
        confQueryListener = queryUsrConfListener;
    }

    public void setAudioMode(int newMode, boolean muted) {
        // AudioRouteUtil.toString is used only for the log line.
        LogUtil.voip(TAG, "ON_AUDIO_MODE: " + AudioRouteUtil.toString(newMode) +
                ", muted (" + muted + ")");

        if (currentCall != null) {
            // Every request with muted true counts as one more mute in the report, even when the
            // call was already muted.
            if (muted) {
                int count = currentCall.getReport().getMuteTimes();
                currentCall.getReport().setMuteTimes(count + 1);
            }

            // audioController is set in doInit, so this relies on doInit having run for the
            // current call.
            audioController.setAudioState(newMode, muted);
        }
    }

    public void setMute(boolean isMuted, @ConferenceMember.MuteType int type) {
        LogUtil.voip(TAG, "setMute：  isShow:" + isMuted + "  mute:" + type);
        if (currentCall != null) {
            /* mute statistics */
            if (ConferenceMember.shouldCountMute(type)) {
                int count = currentCall.getReport().getMuteTimes();
                currentCall.getReport().setMuteTimes(count + 1);
            }

            audioController.updateMute(isMuted, type);
        }
    }

    public int inviteMembersIfInCall(InviteRequest request) {
        // With no call it returns 0 and does nothing; otherwise it registers topicHandler and
        // delegates to inviteMembers.
        if (null == currentCall) {
            return 0;
        } else {
            registerHandler(topicHandler);
            return inviteMembers(request);
        }
    }

    public int inviteMembersWithToast(InviteRequest request) {
        if (null == currentCall) {
            return 0;
        } else {
            registerHandler(topicHandler);
            // Shows the invited toast before inviteMembers runs; for a CONNECTED or ACTIVE call,
            // inviteMembers shows the same toast again.
            CommonUtils.showCustomToastShortRes(R.string.voice_member_invited);
            return inviteMembers(request);
        }
    }

    public void notifyCallLogListeners(final ChatInformation information,
                                       final boolean determined) {
        // The call-log listeners are told through runUiThread.
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyCallLogChanged(information, determined);
            }
        });
    }



    /**
     *  呼叫侧逻辑
     */

    /**
     * 轮询通话信息
     */
    public void queryRecentOfflineCalls(boolean forceRefresh) {
        long imid = ContactInfoProvider.getInstance().getCurrentMember().imid;
        // Divides the server time by 1000 and subtracts 86400; for example, 200000000 becomes
        // 200000 − 86400 = 113600. The log line below labels this the 24-hour query.
        long endTime = ServerTimeLogic.getInstance().getServerTime() / 1000L - 86400L;
        OfflineQueryRequest request =
                new OfflineQueryRequest(imid, endTime, 0, 20, forceRefresh);
        int err = queryOfflineConfList(request);
        LogUtil.voip(TAG, "queryOfflineConfList24h:" + err);
    }

    public int queryOfflineConfList(final OfflineQueryRequest request) {
        LogUtil.voip(TAG, "queryOfflineConfList");
        // Posts the query and always returns 0.
        executor.post(new Runnable() {
            @Override
            public void run() {
                interactor.queryOfflineConfList(request);
            }
        });

        return 0;
    }

    public void queryOfflineConfState(final boolean ongoing, final List<ConferenceInfo> confList) {
        LogUtil.voip(TAG, "queryOfflineConfState");
        // ongoing and confList are passed to the interactor as given, on the executor.
        executor.post(new Runnable() {
            @Override
            public void run() {
                interactor.queryOfflineConfState(ongoing, confList);
            }
        });
    }

    public int transferCall(final long imid, final long imid1,
                            final long topic, final String s) {
        LogUtil.voip(TAG, "transfer");
        int err;
        // Checks in order: 6 when there is no call and audio cannot be recorded, then 1, 2, and 5
        // when VoiceUtils reports a call in progress.
        if (currentCall == null
                && !RecordPermissionChecker.canRecordAudio(mContext, false)) {
            err = 6;
        } else if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else if (VoiceUtils.isInCall()) {
            err = 5;
        } else {
            LogUtil.voip(TAG, "boxid: " + imid + " cid: " + imid1 + " tid: " +
                    topic);

            // s must have at least 32 characters, or substring throws; only the first 32 are sent.
            final String code = s.substring(0, 32);
            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.transfer(imid, imid1, topic, code);
                }
            });
            err = 0;
        }

        return err;
    }

    public void startSystemCall() {
        LogUtil.voip(TAG, "startSystemCall");
        // Only reports a CallReport with conf type 3; no call is placed.
        CallReport report = new CallReport();
        report.setConfType(3);
        LogReporter.getInstance().reportLog(report);
    }

    public int startDoubleConf(final CallParams params) {
        LogUtil.voip(TAG, "startDoubleConf");
        int err = 0;
        // Checks in order: recording permission (6, only without a call), isCallLocked (4), voice
        // disabled (1), unavailable (2), and another call (5). With an in-progress current call,
        // params decide: if it can replace the call, the engine is prepared and 0 is returned,
        // otherwise 3. In neither case is startDoubleConf posted.
        if (currentCall == null && !RecordPermissionChecker.canRecordAudio(mContext, false)) {
            err = 6;
        } else if (isCallLocked()) {
            err = 4;
        } else {
            if (!VoiceUtils.isVoiceEnabled()) {
                err = 1;
            } else if (!VoiceUtils.isVoiceAvailable()) {
                err = 2;
            } else if (VoiceUtils.isInCall()) {
                err = 5;
            } else if (currentCall != null &&
                    CallState.isInProgress(currentCall.getState())) {
                if (params.canReplace(currentCall)) {
                    // callEngine is set only between doInit and doStop.
                    callEngine.prepare();
                } else {
                    err = 3;
                }

            } else {
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        interactor.startDoubleConf(params);
                    }
                });
            }
        }

        return err;
    }

    public int startMultiConf(final ConferenceQuery query) {
        LogUtil.voip(TAG, "startMultiConf");
        int err = 0;
        // Same checks and replacement rule as startDoubleConf, with the query deciding
        // replacement.
        if (currentCall == null && !RecordPermissionChecker.canRecordAudio(mContext, false)) {
            err = 6;
        } else if (isCallLocked()) {
            err = 4;
        } else {

            if (!VoiceUtils.isVoiceEnabled()) {
                err = 1;
            } else if (!VoiceUtils.isVoiceAvailable()) {
                err = 2;
            } else if (VoiceUtils.isInCall()) {
                err = 5;
            } else if (currentCall != null &&
                    CallState.isInProgress(currentCall.getState())) {
                if (query.canReplace(currentCall)) {
                    callEngine.prepare();
                } else {
                    err = 3;
                }
            } else {
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        interactor.startMultiConf(query);
                    }
                });
            }
        }

        return err;
    }

    public int joinMultiFromRecord(final JoinRecordRequest request) {
        LogUtil.voip(TAG, "joinExistedMultiFromRecord sid:" + request.getSid());
        int err = 0;
        // Returns 1, 2 or 5 on failed checks; otherwise the record join is posted.
        if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else if (VoiceUtils.isInCall()) {
            err = 5;
        } else {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.startSingleDial(request);
                }
            });
        }

        return err;
    }

    public void startDoubleJoin(final long uid) {
        LogUtil.voip(TAG, "startDoubleJoin oppositeUid: " + uid);
        executor.post(new Runnable() {
            @Override
            public void run() {
                // No availability checks here; the join is posted as is.
                interactor.startDoubleJoin(uid);
            }
        });
    }

    public void startMultiJoin(final String sid) {
        // Joins with ring true and inConf false.
        joinMultiConf(sid, true, false);
    }

    public void joinMultiConf(final String sid, final boolean ring, final boolean inConf) {
        LogUtil.voip(TAG, "startMultiJoin sid: " + sid + " isRing:"
                + ring + " isOrderConf:" + inConf);
        executor.post(new Runnable() {
            @Override
            public void run() {
                interactor.startMultiJoin(sid, ring, inConf);
            }
        });
    }

    private void joinDoubleConfInternal(long oppositeUid, long tid, String roomKey, boolean ring) {
        joinDoubleConf(oppositeUid, tid, roomKey, false,
                ring);
    }

    public int joinDoubleConf(final long oppositeUid, final long tid, final String roomKey,
                              final boolean ring, final boolean inConf) {
        // Passes a null call version.
        return joinDoubleConfFull(oppositeUid, tid, roomKey, ring, inConf, null);
    }

    public int joinDoubleConfFull(final long oppositeUid, final long tid, final String roomKey,
                                  final boolean ring, final boolean inConf, final String callVersion) {
        LogUtil.voip(TAG, "joinExistedDoubleConf keepalive: " + ring + "  keepConnected:" + inConf);

        int err = 0;
        if (!VoiceUtils.isVoiceEnabled()) {
            err =  1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err =  2;
        } else {
            executor.post(new Runnable() {
                @Override
                public void run() {
                   interactor.joinExistedDoubleConf(oppositeUid, tid, roomKey,
                           ring, inConf, callVersion);
                }
            });
        }

        return err;
    }

    public int joinMultiConfQuick(long tid, long cid, String roomKey, boolean ring) {
        // Joins with inConf false.
        return joinMultiConfFull(tid, cid, roomKey, ring, false);
    }

    public int joinMultiConfFull(final long tid, final long cid, final String roomKey,
                                 final boolean ring, final boolean inConf) {
        LogUtil.voip(TAG, "joinExistedMultiConf keepalive: " + inConf);

        int err = 0;
        if (!VoiceUtils.isVoiceEnabled()) {
            err =  1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err =  2;
        } else {
            boolean canBeReplaced = false;
            // Before posting, the tid is checked. A tid accepted by isLargeNumber whose topic is
            // still missing after getTopicOrFetch, or has priority 1, returns 7 without joining.
            // So does a non-zero group tid with no local group. A zero tid skips the check.
            if (VoiceUtils.isLargeNumber(tid)) {
                final Topic topic = TopicLogic.getInstance().getTopicOrFetch(tid);

                if (topic == null || topic.priority == 1) {
                    canBeReplaced = true;
                }
            } else if (!VoiceUtils.isZeroNumber(tid)) {
                if (GroupLogic.getInstance().getGroup(tid) == null) {
                    canBeReplaced = true;
                }
            }

            if (canBeReplaced) {
                err = 7;
                return err;
            }

            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.joinExistedMultiConf(tid, cid, roomKey, ring, inConf);
                }
            });

        }

        return err;
    }

    public int createDoubleConf(final CallParams params) {
        int err = 0;
        if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else {

            // With an in-progress call this returns 3, after preparing the engine when params can
            // replace the call. Only without such a call is topicHandler registered and the dial
            // posted.
            if (currentCall != null &&
                    CallState.isInProgress(currentCall.getState())) {
                if (params.canReplace(currentCall)) {
                    callEngine.prepare();
                }
                err = 3;
            } else {
                registerHandler(topicHandler);

                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.voip(TAG, "createDouble");
                        interactor.startDialCall(params);
                    }
                });
            }
        }

        return err;
    }

    public int createMultiConf(final ConferenceQuery query) {
        LogUtil.voip(TAG, "createMulti");
        int err = 0;
        if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else {
            // topicHandler is registered before the create work is posted, so topic results for
            // the new conference are delivered.
            registerHandler(topicHandler);
            if (VoipConfig.isMultiCallEnabled()) {
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        interactor.createMultiConf(query);
                    }
                });
            } else {
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        interactor.createMultiConf(query);
                    }
                });
            }
        }

        return err;
    }

    public void redirectDoublePstn(final int statusCode) {
        LogUtil.voip(TAG, "redirectDoublePstn:" + statusCode);
        executor.post(new Runnable() {
            @Override
            public void run() {
                interactor.redirectToPstn(statusCode);
            }
        });
    }

    public void cancelCall(final int callId,final int reason,final boolean checked) {
        LogUtil.voip(TAG, "cancel");
        // currentCall is read without a null check; a mismatched slot is logged and the cancel
        // dropped.
        if (currentCall.getSlot() != callId) {
            LogUtil.voip(TAG, "getCallId: " + currentCall.getSlot() +
                    " callId: " + callId);
            return;
        }

        executor.post(new Runnable() {
            @Override
            public void run() {
                interactor.cancel(callId, reason, checked);
            }
        });
    }

    public void rejectCall(final RejectRequest request) {
        final long callId = request.slot;
        LogUtil.voip(TAG, "reject: " + callId);
        // A slot of -1 skips the match, so that reject is posted even without a current call; any
        // other slot must match the current call.
        if (callId != -1 && (currentCall == null
                || currentCall.getSlot() != callId)) {
            return;
        }

        // A non-empty response text updates the call record before the reject is posted.
        if (!TextUtils.isEmpty(request.response)) {
            messageSender.updateCallRecord(currentCall, request.response);
        }

        executor.post(new Runnable() {
            @Override
            public void run() {
                interactor.reject(request);
            }
        });
    }


    public void addMembers(final InviteRequest request) {
        LogUtil.voip(TAG, "addMembers");
        // currentCall is read without a null check; a request for another slot is dropped.
        if (currentCall.getSlot() != request.getSlot()) {
            return;
        }

        executor.post(new Runnable() {
            @Override
            public void run() {
                interactor.inviteMembers(request);
            }
        });
    }

    public void hangupCall(final int callId, final int disc,
                           final boolean isToPstn, final boolean isAll) {
        LogUtil.voip(TAG, "hangup");
        // No call or a different slot drops the hangup silently.
        if (currentCall == null || currentCall.getSlot() != callId) {
            return;
        }

        executor.post(new Runnable() {
            @Override
            public void run() {
                interactor.hangup(callId, disc, isToPstn, isAll);
            }
        });
    }

    public int acceptCall(final int callId) {
        LogUtil.voip(TAG, "accept");

        int err = 0;
        // No call or a different slot returns 0 without accepting, the same code as success.
        if (currentCall == null || currentCall.getSlot() != callId) {
            return err;
        }

        if (!VoiceUtils.isVoiceEnabled()) {
            err = 1;
        } else if (!VoiceUtils.isVoiceAvailable()) {
            err = 2;
        } else {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    interactor.accept(callId);
                }
            });
        }

        return err;
    }

    public void acceptAnotherCall() {
        LogUtil.voip(TAG, "acceptAnotherIncomingCall");
        // No slot or availability check; the accept is posted as is.
        executor.post(new Runnable() {
            @Override
            public void run() {
                interactor.acceptAnotherIncomingCall();
            }
        });
    }



    /**
     *  通话时逻辑
     */

    void notifyAnotherIncomingCall(final ConferenceNotifyBase notify) {
        LogUtil.voip(TAG, "notifyAnotherIncomingCall");
        // Each second-call listener gets the notice, in the set's unspecified order.
        for (VoiceCallbacks.StatusListener listener : anotherCallListeners) {
            listener.onMediaStatus(notify);
        }
    }

    void notifyAnotherIncomingCallCancelled() {
        LogUtil.voip(TAG, "onAnotherIncomingCallCancelled");
        for (VoiceCallbacks.StatusListener listener : anotherCallListeners) {
            listener.onStatusChanged();
        }
    }

    @Override
    public void onSpeakerChanged(int size, long[] speakers) {
        if (currentCall != null) {
            // Stores the speaker ids and sets each member's speaking flag by linear search.
            // Members absent from the array are reset to false, so the flags follow the latest
            // list; for example, speakers {5, 9} mark members 5 and 9 as speaking and member 3 as
            // not.
            currentCall.setPeerIds(speakers);

            for (ConferenceMember member : currentCall.getMembers()) {
                boolean found = false;
                for (long speaker : speakers) {
                    if (member.imid == speaker) {
                        member.speaking = true;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    member.speaking = false;
                }
            }

            if (null != executor) {
                executor.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // callUiListener is read when the runnable runs, so a listener cleared in
                        // between is skipped.
                        if (callUiListener != null) {
                            callUiListener.onScreenShare(currentCall);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onNetworkProbeResponse(int cover) {
        LogUtil.voip(TAG, "onNetworkProbeResponse :: " + cover);
        // networkProbe is set in init, so probe responses need init to have run.
        networkProbe.onModeChanged(cover);
    }

    @Override
    public void onLeftConference() {
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showToast(R.string.voip_manage_all_failed);
            }
        });
    }

    @Override
    public void onNotice(final String label,
                         final int status) {
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                // Status 4 takes precedence over the label. After that, "mute" and "unmute" pick
                // their own failure texts. Otherwise status 1 and 2 pick the partial and total
                // failure texts, and any other status shows nothing.
                if (status == 4) {
                    CommonUtils.showCustomToastLongRes(R.string.error_low_version);
                } else if ("mute".equals(label)) {
                    // 关闭了别人麦克风 -失败
                    CommonUtils.showCustomToastLongRes(
                            R.string.voip_mute_failed);
                } else if ("unmute".equals(label)) {
                    // 打开了别人麦克风-失败
                    CommonUtils.showCustomToastLongRes(
                            R.string.voip_unmute_failed);
                } else if (status == 1) {
                    CommonUtils.showCustomToastLongRes(
                            R.string.voip_manage_part_failed);
                } else if (status == 2) {
                    CommonUtils.showCustomToastLongRes(
                            R.string.voip_manage_all_failed);
                }
            }
        });
    }

    @Override
    public void onMuteTypeChanged(final boolean isMuted,
                                  @ConferenceMember.MuteType final int type) {
        LogUtil.voip(TAG, "onMuteChange: isShow:" + isMuted + "  mute:" + type);
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
               // Goes through setMute, so engine-side mute changes update the audio state and
               // count in the report like local ones.
               setMute(isMuted, type);
            }
        });
    }

    @Override
    public void onMembersUpdated(final List<ConferenceMember> members) {
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                // The member list is passed to the UI unchanged.
                if (callUiListener != null) {
                    callUiListener.onMembersUpdated(members);
                }
            }
        });
    }

    @Override
    public void onKickedOut() {
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                // Each member listener gets onClosed on the runUiThread path.
                if (memberListeners.size() > 0) {
                    for (VoiceCallbacks.ClosedListener listener : memberListeners) {
                        listener.onClosed();
                    }
                }
            }
        });
    }

    @Override
    public void onSpeakerChanged2(final boolean isSpeakerOn) {
        executor.runUiThread(new Runnable() {
            @Override
            public void run() {
                // The speaker flag is passed to the UI unchanged.
                if (callUiListener != null) {
                    callUiListener.onSpeakerChanged(isSpeakerOn);
                }
            }
        });
    }

    @Override
    public void onMicEnabledChanged(boolean isMicEnabled) {
        LogUtil.voipWarning(TAG, "notifyMicEnabled: " + isMicEnabled);
        if (currentCall != null) {
            // Mic state 1 is written for enabled and 2 for disabled. The same flag is passed to
            // setVisible before the UI is told through onInviteChanged.
            if (isMicEnabled) {
                currentCall.getReport().setMicState(1);
            } else {
                currentCall.getReport().setMicState(2);
            }

            currentCall.setVisible(isMicEnabled);
            if (callUiListener != null) {
                callUiListener.onInviteChanged(currentCall);
            }
        }
    }

}
