/*
 * Holds the single presenter for voice calls and sits between the call engine and the in-call
 * screens. init registers the presenter with the CallHandler singleton under several callback
 * interfaces. attach then wires up the per-call helpers for each call: notifier, voice controller,
 * ringer, proximity handling, media session and locks. The conference callbacks update members of
 * currentCall and fan out to the registered listener sets. They also start or finish
 * InCallActivity, and either show an error dialog or queue one until an activity exists. The
 * outgoing-call entry points check corp rules, record CallInteractor.lastCallInfo and request
 * permissions. They then turn CallHandler result codes into toasts or an ongoing-call dialog.
 * tearDown followed by cleanupIfIdle undoes the per-call wiring, and init must run before attach
 * because attach uses mContext and confCache.
 */
package com.baidu.hi.voice.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Logo;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.MessageReadManager;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.CallInteractor;
import com.baidu.hi.voice.interactor.VoiceCallbacks;
import com.baidu.hi.voice.interactor.VoiceInteractor;
import com.baidu.hi.voice.interactor.VoiceParams;
import com.baidu.hi.voice.conference.ConferenceEvent;
import com.baidu.hi.voice.conference.ConferenceNotifyBase;
import com.baidu.hi.voice.conference.ConferenceSessionHandle;
import com.baidu.hi.voice.conference.StatusNotify;
import com.baidu.hi.voice.record.VoipRecordActivity;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;
import com.baidu.hi.voice.request.CallParams;
import com.baidu.hi.voice.request.ConferenceQuery;
import com.baidu.hi.voice.request.ContactItem;
import com.baidu.hi.voice.request.InviteRequest;
import com.baidu.hi.voice.request.JoinRecordRequest;
import com.baidu.hi.voice.request.RejectRequest;
import com.baidu.hi.voice.request.ManageRequest;
import com.baidu.hi.voice.request.StatusRequest;
import com.baidu.hi.voice.utils.CallAudioState;
import com.baidu.hi.voice.utils.CallRinger;
import com.baidu.hi.voice.utils.ContactInfoCache;
import com.baidu.hi.voice.utils.ContactInfoProvider;
import com.baidu.hi.voice.utils.ContactsAsyncHelper;
import com.baidu.hi.voice.utils.MediaSessionCompat;
import com.baidu.hi.voice.utils.PhoneContacts;
import com.baidu.hi.voice.utils.ProximityScreenController;
import com.baidu.hi.voice.utils.ProximitySensorManager;
import com.baidu.hi.voice.utils.RecordPermissionChecker;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.hi.voice.utils.VoiceDaemonService;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.voice.view.AnotherIncomingCall;
import com.baidu.hi.voice.view.InCallActivity;
import com.baidu.hi.voice.view.OfflineOnGoingConf;
import com.baidu.hi.voice.view.StatusBarNotifier;
import com.baidu.hi.voice.view.VoipTopicMemberChooseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Coordinates the in-call UI, the call listeners and the state of the current voice call.
 */
public class InCallPresenter implements VoiceInteractor {

    private static final String TAG = "InCallPresenter";

    /**
     * Created lazily by getInstance, so the process holds one presenter; it outlives every call,
     * and per-call state is reset in tearDown and cleanupIfIdle.
     */
    private static InCallPresenter sInstance;

    /**
     * Each listener set is a HashSet, so adding the same listener twice has no effect and
     * notification order is unspecified. cleanupIfIdle clears only the incoming, joined, left,
     * refreshed, doubleToMulti and multiToDouble sets; the others survive from one call to the
     * next.
     */
    private final Set<CallListeners.CallStateListener> stateChangeListeners = new HashSet<>();
    private final Set<CallListeners.IncomingCallListener> incomingCallListeners = new HashSet<>();
    private final Set<CallListeners.AddMemberFinishedListener> addMemberListeners = new HashSet<>();
    private final Set<CallListeners.MemberListListener> memberStatusListeners = new HashSet<>();
    private final Set<CallListeners.MemberJoinedListener> multiConfJoinedListeners = new HashSet<>();
    private final Set<CallListeners.MemberLeavedListener> memberLeftListeners = new HashSet<>();
    private final Set<CallListeners.MembersRefreshedListener> multiConfRefreshListeners = new HashSet<>();
    private final Set<CallListeners.CallEndListener> doubleToMultiListeners = new HashSet<>();
    private final Set<CallListeners.CallEntityListener> multiToDoubleListeners = new HashSet<>();
    private final Set<CallListeners.ConferenceIdListener> multiCallOverListeners = new HashSet<>();
    private final Set<CallListeners.ContactStateListener> callLogListeners = new HashSet<>();
    private final Set<CallListeners.SpeakerStateListener> topicCallListeners = new HashSet<>();
    private final Set<CallListeners.MuteStateListener> micStateListeners = new HashSet<>();
    private final Set<CallListeners.ContactsListener> offlineAliveConfListeners = new HashSet<>();
    private final Set<CallListeners.CallControlListener> confStateListeners = new HashSet<>();
    private final Set<CallListeners.MembersListener> memberRefreshListeners = new HashSet<>();
    /**
     * These two are single-slot listeners: each addListener overload for them replaces the
     * previous value, and nothing in this class ever sets them back to null.
     */
    private CallListeners.CallStateUpdateListener callEventListener = null;
    private CallListeners.ActiveStateListener networkProbeListener = null;
    /**
     * Created in attach and dropped in cleanupIfIdle, so it is null whenever no call is wired up;
     * backToCallOrMain uses that null to decide whether to clear a leftover ongoing-call
     * notification.
     */
    private StatusBarNotifier inCallView;

    /**
     * Built once in init from mContext and kept across calls; cleanupIfIdle only empties it.
     * attach hands it to each new StatusBarNotifier.
     */
    private ContactInfoCache confCache;

    private ProximitySensorManager proximityMonitor;
    /**
     * Handle of the delayed failed-tone task from onStatusNotify; null means none is pending. It
     * is cancelled on a zero net status, on a failed network probe and in cleanupIfIdle.
     */
    private Future timeoutTask;

    /**
     * Set by init. Every activity start that goes through it adds FLAG_ACTIVITY_NEW_TASK, because
     * it is not necessarily an Activity.
     */
    Context mContext;
    ConferenceCall currentCall = null;
    CallHandler callInteractor;
    private VoiceController voiceController;
    /**
     * True from the end of attach until tearDown. cleanupIfIdle does nothing while it is true, so
     * per-call helpers cannot be torn down while a call is wired up.
     */
    private boolean callInitialized = false;
    /**
     * The last call state seen by onKicked or onVideoChanged. startorFinish compares the new state
     * against it, so screens are started or finished only when the state actually changes.
     */
    private ConferenceCall.CallState callOriginState = ConferenceCall.CallState.IDLE;

    private CallAudioState callResourceController;

    /**
     * The notification of a second incoming call, stored by onMediaStatus. While it is non-null,
     * hasPendingCall is true and showAnotherIncomingCall may launch its screen;
     * setAnotherIncomingActivity(null) clears it.
     */
    private ConferenceNotifyBase pendingCallInfo = null;

    InCallActivity inCallActivity;
    AnotherIncomingCall anotherIncomingActivity;

    private boolean anotherIncomingVisible;
    private boolean uiShowing = false;
    private boolean inCallUiShowing = false;
    private boolean anotherCallUiShowing = false;
    /**
     * Created lazily once and then reused across calls; acquired in attach and released in
     * tearDown.
     */
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    CallRinger ringtonePlayer;
    ProximityScreenController proximitySensor;
    MediaSessionCompat mediaSession;

    /**
     * Posted 5 seconds after a non-zero network status, unless a zero status or a failed probe
     * cancels it first. It plays the failed tone, passing whether the audio mode equals 4.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (ringtonePlayer != null) {
                ringtonePlayer.playFailedTone(CallAudioState.getInstance().getMode() == 4);
            }
        }
    };

    private InCallPresenter() {
    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two presenters.
     */
    public static synchronized InCallPresenter getInstance() {
        if (sInstance == null) {
            sInstance = new InCallPresenter();
        }
        return sInstance;
    }

    /**
     * Registers this presenter with CallHandler as five separate callback types; each cast picks
     * the matching overload. confCache is built here because attach passes it to the status-bar
     * notifier.
     */
    public void init(Context context) {
        mContext = context;
        CallHandler.getInstance().addMultiCallListener((VoiceCallbacks.ReportListener) this);
        CallHandler.getInstance().setTopicQueryListener((VoiceCallbacks.MemberListener) this);
        CallHandler.getInstance().addAnotherCallListener((VoiceCallbacks.StatusListener) this);
        CallHandler.getInstance().setConfQueryListener((VoiceCallbacks.ErrorListener) this);
        CallHandler.getInstance().addMemberListener((VoiceCallbacks.ClosedListener) this);
        confCache = new ContactInfoCache(mContext);
    }

    /**
     * Mirrors init: the listener-list registrations are removed, and the single-slot setters are
     * given null. It leaves per-call wiring alone; that is handled by tearDown and cleanupIfIdle.
     */
    public void release() {
        CallHandler.getInstance().removeMultiCallListener((VoiceCallbacks.ReportListener) this);
        CallHandler.getInstance().setTopicQueryListener((VoiceCallbacks.MemberListener) null);
        CallHandler.getInstance().removeAnotherCallListener((VoiceCallbacks.StatusListener) this);
        CallHandler.getInstance().setConfQueryListener((VoiceCallbacks.ErrorListener) null);
        CallHandler.getInstance().removeMemberListener((VoiceCallbacks.ClosedListener) this);
    }

    public ConferenceCall getCurrentCall() {
        return currentCall;
    }

    public CallHandler getCallInteractor() {
        return callInteractor;
    }

    public InCallActivity getInCallActivity() {
        return inCallActivity;
    }

    public boolean hasPendingCall() {
        return pendingCallInfo != null;
    }

    public ConferenceNotifyBase getPendingCallInfo() {
        return pendingCallInfo;
    }

    /**
     * Does nothing unless a second call is pending. The activity is launched with NEW_TASK because
     * mContext may be an application context, and EXCLUDE_FROM_RECENTS keeps the short-lived
     * screen out of the recents list.
     */
    void showAnotherIncomingCall() {
        if (pendingCallInfo != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setClass(mContext, AnotherIncomingCall.class);
            mContext.startActivity(intent);
        }
    }

    /**
     * Chooses the request from the current state. A connecting or redirected call is cancelled, an
     * incoming call is rejected and an active call is hung up; any other state sends nothing.
     * Afterwards a probing call is marked DISCONNECTED, and the slot is released if the state is
     * DISCONNECTED at that point.
     */
    public void endCall(int code, boolean userReject, boolean busy) {
        if (null != currentCall && callInteractor != null) {
            if (ConferenceCall.CallState.isConnectingOrRedirected(currentCall.getState())) {
                // Only 14 and 6 pass through unchanged; every other code becomes 1. For example,
                // endCall(4, true, false) while connecting sends cancelCall(slot, 1, true).
                int realCode = code == 14 ? 14 : (code == 6 ? 6 : 1);
                callInteractor.cancelCall(currentCall.getSlot(), realCode, userReject);
            } else if (currentCall.getState() == ConferenceCall.CallState.INCOMING) {
                // The reject code is mapped from the end code: 6 becomes 2 and everything else
                // becomes 3. So the PSTN path in onLayoutChanged, which passes 6, rejects an
                // incoming call with 2.
                int cancelCode = code == 6 ? 2 : 3;
                RejectRequest rejectRequest = new RejectRequest(currentCall.getConfType(),
                        currentCall.getId(), currentCall.getCid(),
                        currentCall.getSlot(), cancelCode, userReject);
                callInteractor.rejectCall(rejectRequest);
            } else if (currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
                callInteractor.hangupCall(currentCall.getSlot(), code,
                        userReject, busy);
            }
            // No request is sent for NETWORK_PROBING above, so the state is forced here; otherwise
            // the release step below would never run for a probing call.
            if (currentCall.getState() == ConferenceCall.CallState.NETWORK_PROBING) {
                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            }
            // The state is read again after the request, so the slot is released here only if the
            // state has already reached DISCONNECTED.
            if (currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
                releaseCall();
            }
        }
    }

    /**
     * Sends cancelCall with code 3 whatever the state is, passing busy in the position where
     * endCall passes userReject, and releases the slot if the call is already disconnected.
     */
    public void cancelForTransfer(boolean busy) {
        if (null != currentCall && callInteractor != null) {
            callInteractor.cancelCall(currentCall.getSlot(), 3, busy);
            if (currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
                releaseCall();
            }
        }
    }

    public List<ConferenceInfo> getOfflineConfList() {
        return offlineConfList;
    }

    /**
     * Wires one call. currentCall and callInteractor are assigned first because the
     * VoiceController and the later listener registrations use them. Every registration made here
     * has a matching removal in cleanupIfIdle, and callInitialized is set only once the wiring is
     * complete.
     */
    @Override
    public void attach(Context context, ConferenceCall call, CallAudioState audioState,
                       CallHandler handler) {
        currentCall = call;
        callInteractor = handler;
        // Uses mContext for the system services, so init must already have run.
        acquireWakeLock();
        LogUtil.voip(TAG, "acquireWakeLock");

        inCallView = new StatusBarNotifier(context, confCache);
        addListener(inCallView);

        // Nothing listens to the proximity monitor yet; setInCallActivity attaches proximitySensor
        // once an activity exists.
        proximityMonitor = new ProximitySensorManager(context, audioState);

        voiceController = new VoiceController(mContext, currentCall);
        addListener(voiceController);
        VoiceDaemonService.addBluetoothListener(voiceController);
        VoiceDaemonService.addHeadsetPlugListener(voiceController);
        VoiceDaemonService.addNetworkStateListener(voiceController);
        VoiceDaemonService.addNetworkStateListener(callInteractor);
        voiceController.setCallback(callInteractor);
        this.callResourceController = audioState;
        // The shared audio state is reset before voiceController listens to it, so the controller
        // does not start from a previous call's audio state.
        callResourceController.reset();
        callResourceController.addListener(voiceController);
        // The ringer is registered under three listener types, and cleanupIfIdle removes it from
        // the same three.
        ringtonePlayer = new CallRinger(context);
        addListener((CallListeners.CallStateListener) ringtonePlayer);
        addListener((CallListeners.IncomingCallListener) ringtonePlayer);
        addListener((CallListeners.CallControlListener) ringtonePlayer);

        proximitySensor = new ProximityScreenController();
        // MediaCallback holds the call only weakly; media-button presses act on that call through
        // the presenter singleton.
        mediaSession = new MediaSessionCompat(mContext, new MediaCallback(call));

        callInitialized = true;
        // From here on, conference UI events from the interactor arrive at this presenter;
        // cleanupIfIdle sets the listener back to null.
        this.callInteractor.setCallUiListener((VoiceCallbacks.ConferenceEventListener) this);
        VoiceDaemonService.addPstnStateListener(callInteractor);
        VoiceDaemonService.addScreenOffListener(ringtonePlayer);
        LogUtil.voip(TAG, "InCallPresenter.setUp success");
    }

    /**
     * Frees the engine slot only when the call is DISCONNECTED. currentCall and callInteractor are
     * dereferenced without checks, so each caller here tests currentCall first.
     */
    public void releaseCall() {
        LogUtil.voip(TAG, "releaseCall");
        if (currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
            callInteractor.release(currentCall.getSlot());
        }
    }

    public void sendDTMF(char tone) {
        if (voiceController != null) {
            voiceController.sendDTMF(tone);
        }
    }

    /**
     * The null check on voiceController works as an "attached" test, but the request goes to
     * callInteractor. true selects audio mode 2 and false selects 0, and the current mute flag is
     * passed along unchanged.
     */
    public void setSpeakerOn(boolean isUp) {
        if (voiceController != null) {
            callInteractor.setAudioMode(isUp ? 2 : 0, CallAudioState.getInstance().isMuted());
        }
    }

    /**
     * A non-null activity is registered and gets the pending dialog and the proximity listener.
     * The first activity also gets the current call state replayed. null means the screen was
     * destroyed: flags are cleared and a cleanup is attempted.
     */
    public void setInCallActivity(InCallActivity inCallActivity) {
        boolean isChanged = false;
        boolean isUiShowing = true;

        LogUtil.voip(TAG, "setActivity: " + inCallActivity);
        if (inCallActivity != null) {
            if (this.inCallActivity == null) {
                LogUtil.voip(TAG, "UI Initialized");
            } else {
                if (this.inCallActivity != inCallActivity) {
                    // Second UI initialized without first one being properly cleaned up.
                    LogUtil.voip(TAG, "Setting a second activity before destroying the first.");
                }
                // If an activity was already registered, whether the same one or another, no state
                // replay is done, so listeners are not told the same state twice.
                isUiShowing = false;
            }

            this.inCallActivity = inCallActivity;

            // If there is no call left, the screen closes at once and returns before any proximity
            // or dialog wiring is done.
            if (null == currentCall) {
                LogUtil.voip(TAG, "UI Intialized, but no calls left.  shut down.");
                finishInCallActivity();
                return;
            }

            if (null != this.inCallActivity) {
                if (null != proximityMonitor && null != proximitySensor) {
                    proximityMonitor.addListener(proximitySensor);
                }
                // Re-raises at most one error dialog that was queued while no activity existed.
                notifyPendingDialog();
            }
        } else {
            LogUtil.voip(TAG, "UI Destroyed");
            if (null != proximityMonitor && null != proximitySensor) {
                proximityMonitor.removeListener(proximitySensor);
            }
            uiShowing = false;
            this.inCallActivity = null;
            isUiShowing = false;
            isChanged = true;
        }

        // The replay catches the new screen up. onKicked sees the same state as callOriginState,
        // so startorFinish does nothing, but the state listeners and the mute listeners still get
        // the current values.
        if (isUiShowing && null != currentCall) {
            onKicked(currentCall);
            onInviteChanged(currentCall);
        }

        // Cleanup is tried only after a destroy; it still does nothing while a call is wired up.
        if (isChanged) {
            cleanupIfIdle();
        }
        if (inCallActivity != null) {
            VoiceUtils.requestPermission(null);
        }
    }

    /**
     * Replays the queued error through the handler that queued it, using the type tag each handler
     * sets (1 through 8). With an activity present, the handler shows the dialog if none is
     * showing. If one is showing, its else branch sees pendingDialogParams still set and changes
     * nothing. The dialog's dismiss listener is what clears the queue.
     */
    private void notifyPendingDialog() {
        if (null != pendingDialogParams) {
            switch (pendingDialogParams.type) {
                case 1:
                    onCallError(pendingDialogParams.callParams, pendingDialogParams.desc);
                    break;
                case 2:
                    onErrorReport(pendingDialogParams.oppositeUid,
                            pendingDialogParams.cid,
                            pendingDialogParams.sid,
                            pendingDialogParams.desc);
                    break;
                case 3:
                    onCallFailed(pendingDialogParams.queryParams, pendingDialogParams.desc);
                    break;
                case 4:
                    onMemberFailure(pendingDialogParams.conference, pendingDialogParams.desc);
                    break;
                case 5:
                    onMemberWarning(pendingDialogParams.conference, pendingDialogParams.desc);
                    break;
                case 6:
                    onMessageError(pendingDialogParams.desc);
                    break;
                case 7:
                    onConferenceError(pendingDialogParams.constants, pendingDialogParams.desc);
                    break;
                case 8:
                    onMemberError(pendingDialogParams.conference, pendingDialogParams.queryParams,
                            pendingDialogParams.desc);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Whether the second-call dialog is in the foreground.
     */
    public void setAnotherIncomingVisible(boolean visible) {
        anotherIncomingVisible = visible;
    }

    public boolean isAnotherIncomingVisible() {
        return anotherIncomingVisible;
    }

    /**
     * Clearing the screen also drops pendingCallInfo, so a finished second-call screen leaves no
     * pending call behind.
     */
    public void setAnotherIncomingActivity(AnotherIncomingCall anotherIncomingActivity) {
        LogUtil.voip(TAG, "setAnotherIncomingCallActivity: " + anotherIncomingActivity);

        if (anotherIncomingActivity != null) {
            this.anotherIncomingActivity = anotherIncomingActivity;
        } else {
            LogUtil.voip(TAG, "AnotherIncomingCallActivity UI Destroyed");
            this.anotherIncomingActivity = null;
            pendingCallInfo = null;
        }
    }

    /**
     * Stores the call's state but notifies the incoming-call listeners with currentCall, not with
     * the argument.
     */
    @Override
    public void onVideoChanged(ConferenceCall call) {
        LogUtil.voip(TAG, "onIncomingCall");
        callOriginState = call.getState();
        for (CallListeners.IncomingCallListener listener : incomingCallListeners) {
            listener.onIncomingCall(currentCall);
        }
    }

    /**
     * The main state-change handler. startorFinish runs before callOriginState is updated so that
     * it compares against the previous state. Then the only-me dialog is dismissed, messages are
     * marked read, layouts are updated and listeners are notified. Last, two disconnect reasons
     * trigger follow-up prompts.
     */
    @Override
    public void onKicked(ConferenceCall call) {
        LogUtil.voip(TAG, "onCallStateChanged:  -> " + call.getState());
        startorFinish(call.getState());
        callOriginState = call.getState();

        // Once the call is in progress again, an only-me dialog still on screen is closed.
        if (onlyMeDialog != null && ConferenceCall.CallState.isInProgress(callOriginState)) {
            dismissDialogSafely(onlyMeDialog);
        }

        if (call.getState() == ConferenceCall.CallState.JOINING &&
                call.getConfType() == ConferenceCall.CallType.MULTI) {
            MessageReadManager.getInstance().setAllReadAsync(
                    call.getId(), 6);
        }
        // The ACTIVE layout update also requires that the activity is not finishing. The CONNECTED
        // update for multi calls checks only that the activity exists.
        if (null != inCallActivity && call.getState() == ConferenceCall.CallState.ACTIVE &&
                isActivityStarted()) {
            inCallActivity.updateUiLayout(call);
        }

        if (null != inCallActivity && call.getState() == ConferenceCall.CallState.CONNECTED &&
                call.getConfType() == ConferenceCall.CallType.MULTI) {
            inCallActivity.updateUiLayout(call);
        }
        for (CallListeners.CallStateListener listener : stateChangeListeners) {
            listener.onStateChange(call);
        }

        // Only a started activity is asked to dismiss the keyguard, and it is told whether the
        // call is live.
        if (isActivityStarted()) {
            boolean isCallLive = ConferenceCall.CallState.isLive(call.getState());
            inCallActivity.dismissKeyguard(isCallLive);
        }

        // Acts on disconnects only. Reason 8 on a non-double call schedules the recall prompt 2.5
        // s later, reason 101 shows the only-me dialog, and any other reason adds nothing.
        if (callOriginState == ConferenceCall.CallState.DISCONNECTED) {
            switch (call.getDisconnectReason()) {
                case 8:
                    if (!call.isDoubleConf()) {
                        scheduleRecallPrompt(call.getMembers(), call.getId());
                    }
                    break;
                case 101:
                    showMultiOnlyMeDialog(call);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets state 4 on every member of currentCall with the same imid before notifying, so
     * listeners read the updated member list.
     */
    @Override
    public void onMemberJoined(
            ConferenceCall call, ConferenceMember member) {
        LogUtil.voip(TAG, "onMultiConfMemberJoined");
        setMemberState(member, 4);
        for (CallListeners.MemberJoinedListener listener : multiConfJoinedListeners) {
            listener.onMemberJoined(call, member);
        }
    }

    /**
     * Sets the matching members to state 6 and clears their mute flag, then shows the member's
     * notice as a toast, then notifies.
     */
    @Override
    public void onMemberLeft(ConferenceCall call,
                                        ConferenceMember member) {
        LogUtil.voip(TAG, "onMultiConfMemberLeaved");
        setMemberState(member, 6);
        resetMemberMute(member);
        showMemberName(member);

        for (CallListeners.MemberLeavedListener listener : memberLeftListeners) {
            listener.onMemberLeaved(call, member);
        }
    }

    @Override
    public void onHoldChanged(ConferenceCall call) {
        LogUtil.voip(TAG, "onMultiConfMembersRefreshed");
        for (CallListeners.MembersRefreshedListener listener : multiConfRefreshListeners) {
            listener.onMembersRefreshed(call);
        }
    }

    @Override
    public void onMuteAllChanged(ConferenceCall call) {
        LogUtil.voip(TAG, "onDoubleToMultiCall");
        for (CallListeners.CallEndListener listener : doubleToMultiListeners) {
            listener.onCallEnded(call);
        }
    }

    @Override
    public void onRaiseHand(ConferenceCall call) {
        LogUtil.voip(TAG, "onMultiToDoubleCall");
        for (CallListeners.CallEntityListener listener :
                multiToDoubleListeners) {
            listener.onCallEntityChanged(call);
        }
    }

    private List<ConferenceInfo> offlineConfList;

    /**
     * When the top screen is Logo, UI event 105 is sent first, just as startorFinish does before
     * launching the call screen. The list is then resolved asynchronously. Its result is stored
     * for getOfflineConfList and opens OfflineOnGoingConf unless there is no top activity or the
     * top is VoipRecordActivity.
     */
    @Override
    public void onMembersAdded(List<ConferenceInfo> confs) {
        LogUtil.voip(TAG, "onQueryOfflineOnGoingConfFinished");
        BaseBridgeActivity top = BaseActivity.getTopActivity();
        if(top instanceof Logo) {
            UIEvent.getInstance().send(105);
        }
        confCache.findOfflineConfInfo(confs, new ContactsAsyncHelper.ConfMemberListCallback() {
            @Override
            public void onListReady(List<ConferenceInfo> r, boolean memberChanged) {
                InCallPresenter.this.offlineConfList = r;
                BaseBridgeActivity baseBridgeActivity = BaseActivity.getTopActivity();
                if(baseBridgeActivity != null && !(baseBridgeActivity instanceof VoipRecordActivity)) {
                    Intent intent = new Intent(InCallPresenter.this.mContext, OfflineOnGoingConf.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    InCallPresenter.this.mContext.startActivity(intent);
                }

            }
        });
    }

    /**
     * Forwards the list to every registered contacts listener; an empty set means the list is
     * dropped.
     */
    @Override
    public void onMembersRemoved(final List<ConferenceInfo> confs) {
        LogUtil.voip(TAG, "onQueryOfflineAliveConfFinished");

        if (offlineAliveConfListeners.size() > 0) {
            for (CallListeners.ContactsListener listener : offlineAliveConfListeners) {
                listener.onContactsChanged(confs);

            }
        }
    }

    /**
     * Moves the call's pending members into its member list and sets their state to 1 before
     * telling listeners. currentCall is used without a null check.
     */
    @Override
    public void onCallEnded() {
        LogUtil.voip(TAG, "onAddMemberFinished");
        currentCall.addMembers(currentCall.getPendingMembers());
        setMembersState(currentCall.getPendingMembers(), 1);
        for (CallListeners.AddMemberFinishedListener listener : addMemberListeners) {
            listener.onAddMemberFinished(currentCall);
        }
    }

    /**
     * Updates the rejected member: state 3, mute cleared, status code set to the reject code, and
     * a toast. Each registered add-member listener is then cast and told. If the call is still
     * connecting and areOthersInStatusThree reports true, the call is cancelled with code 14 and a
     * recall prompt is scheduled.
     */
    @Override
    public void onMemberStatus(ConferenceMember member) {
        LogUtil.voip(TAG, "onMemberRejected");
        setMemberState(member, 3);
        resetMemberMute(member);
        setMemberStatusCode(member, member.getRejectCode());
        showMemberName(member);
        for (CallListeners.AddMemberFinishedListener listener : addMemberListeners) {
            CallListeners.MemberRejectedListener memberRejectedListener = (CallListeners.MemberRejectedListener)listener;
            memberRejectedListener.onMemberRejected(currentCall, member);
        }

        // Example: an outgoing multi call to A and B. After A rejects, B is still ringing and
        // nothing happens. After B also rejects and the helper reports true, endCall(14) sends
        // cancelCall(slot, 14, false).
        if (ConferenceCall.CallState.isConnectingOrRedirected(currentCall.getState()) &&
                currentCall.areOthersInStatusThree()) {
            endCall(14, false, false);
            scheduleRecallPrompt(currentCall.getMembers(), currentCall.getId());
        }
    }

    /**
     * No toast is shown when the Chinese notice is empty, even if an English notice exists. Only
     * the locales zh and zh_CN get the Chinese text; for example zh_TW equals neither and gets the
     * English text.
     */
    private void showMemberName(final ConferenceMember member) {
        if (TextUtils.isEmpty(member.getNoticeZh())) {
            return;
        }

        Locale locale = HiApplication.getAppLocale();
        final String message;
        if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
            message = member.getNoticeZh();
        } else {
            message = member.getNoticeEn();
        }

        if (!member.isPhoneMember()) {
            CommonUtils.showCustomToastShort(member.getDisplayName() + message);
        } else {
            // The phone-contact lookup runs on a pool thread. The name falls back to the contact's
            // first cellphone number when the name is blank, and to the member's raw number when
            // no contact is found.
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    Contact contact =
                            PhoneContactLogic.getInstance()
                                    .findContactWithFallback(member.phoneNumber);
                    if (null != contact) {
                        String name = StringUtil.isNotBlank(contact.getName()) ?
                                contact.getName() : contact.getCellphone()[0];
                        CommonUtils.showCustomToastShort(name + message);
                    } else {
                        CommonUtils.showCustomToastShort(member.phoneNumber + message);
                    }
                }
            });
        }
    }

    /**
     * Walks the listeners from the last index down, taking a fresh toArray copy at each step.
     * Because no iterator over the set is open while callbacks run, a listener that adds or
     * removes listeners does not cause a ConcurrentModificationException. onKickedOut and
     * onMuteChanged below use the same pattern.
     */
    @Override
    public void onSpeakerChanged(boolean isLocal) {
        for (int index = confStateListeners.size() - 1; index >= 0; index--) {
            CallListeners.CallControlListener listener =
                    (CallListeners.CallControlListener) confStateListeners.toArray()[index];
            if (listener != null) {
                listener.onRecordChanged(isLocal);
            }
        }
    }

    @Override
    public void onKickedOut() {
        for (int index = confStateListeners.size() - 1; index >= 0; index--) {
            CallListeners.CallControlListener listener =
                    (CallListeners.CallControlListener) confStateListeners.toArray()[index];
            if (listener != null) {
                listener.onKickedOut();
            }
        }
    }

    @Override
    public void onMuteChanged() {
        for (int index = confStateListeners.size() - 1; index >= 0; index--) {
            CallListeners.CallControlListener listener =
                    (CallListeners.CallControlListener) confStateListeners.toArray()[index];
            if (listener != null) {
                listener.onMuteChanged();
            }
        }
    }

    /**
     * Appends the status to the report's track string. Because this is String + int, the number is
     * added as decimal digits: a track "00" with status 1 becomes "001". The status is also stored
     * on the call and the report and passed to the screen.
     */
    @Override
    public void onStatusNotify(StatusNotify statusNotify) {
        if (getCurrentCall() != null &&
                statusNotify != null) {
            String lastRands = currentCall.getReport().getQulityTrack();
            currentCall.getReport().setQulityTrack(lastRands + statusNotify.getNetStatus());
            currentCall.setNetState(statusNotify.getNetStatus());
            currentCall.getReport().setNetState(statusNotify.getNetStatus());
            LogUtil.d(TAG, "onStatusNotify->"
                    + statusNotify.toString());
            if (null != inCallActivity) {
                inCallActivity.onStatusNotify(statusNotify);
            }

            // A non-zero status schedules one failed tone after 5 s, and further non-zero statuses
            // do not schedule more. A zero status cancels it. For example, statuses 1, 1, 0 within
            // 5 s give one scheduled task, which is then cancelled, so no tone plays.
            if (statusNotify.getNetStatus() != 0) {
                if (null == timeoutTask) {
                    timeoutTask = ThreadPoolManager.getInstance().addDelayTask(
                            refreshRunnable, 5000L);
                }
            } else {
                if (null != timeoutTask) {
                    timeoutTask.cancel(true);
                    timeoutTask = null;
                }
            }
        }
    }

    /**
     * Passes the probe result to the screen. On a failed probe the delayed tone is cancelled and
     * the failed tone plays at once on a pool thread, so a delayed copy cannot follow it.
     */
    @Override
    public void onRecordChanged(boolean netAlive) {
        if (getCurrentCall() != null) {
            if (null != inCallActivity) {
                inCallActivity.onNetworkProbeResult(netAlive);
            }
            if (!netAlive) {
                if (null != timeoutTask) {
                    timeoutTask.cancel(true);
                    timeoutTask = null;
                }
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        if (ringtonePlayer != null) {
                            ringtonePlayer.playFailedTone(CallAudioState.getInstance().getMode() == 4);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMembersUpdated(List<ConferenceMember> members) {
        if (inCallActivity != null) {
            inCallActivity.showCalleeState(members);
        }
    }

    /**
     * Copies the member list, but the member objects are shared with currentCall, so the state 3
     * and code 4 changes apply to the call itself. The user's own imid and members already in
     * state 3 are skipped. Listeners hear about it only if at least one member changed.
     */
    @Override
    public void onConfigUpdate(final ConferenceSessionHandle session) {
        // every other member that has not left is marked as left
        if (currentCall != null) {
            List<ConferenceMember> members = new ArrayList<>(
                    currentCall.getMembers());
            boolean updated = false;
            for (ConferenceMember member : members) {
                if (AccountUtil.getInstance().getImid() != member.imid &&
                        member.getState() != 3) {
                    member.setState(3);
                    member.setStatusCode(4);
                    updated = true;
                }
            }
            if (updated) {
                for (CallListeners.MemberListListener listener : memberStatusListeners) {
                    listener.onMemberListChanged(members);
                }
            }

        }
    }

    /**
     * Uses the same reverse fresh-array walk as onSpeakerChanged, so members listeners may
     * unregister during the callback.
     */
    @Override
    public void onMembersSynced(long tid, List<ConferenceMember> members) {
        for (int index = memberRefreshListeners.size() - 1; index >= 0; index--) {
            CallListeners.MembersListener listener =
                    (CallListeners.MembersListener) memberRefreshListeners.toArray()[index];
            if (listener != null) {
                listener.onMembersSynced(tid, members);
            }
        }
    }


    /**
     * Stops any ringtone for the current direction before notifying listeners of the id.
     */
    @Override
    public void onRecordResult(ConferenceCall call, boolean succ, long imid, long tid) {
        LogUtil.voip(TAG, "onMultiCallOver tid: " + tid);
        if (ringtonePlayer != null && currentCall != null) {
            ringtonePlayer.stopRingtone(currentCall.getDirection());
        }
        for (CallListeners.ConferenceIdListener listener : multiCallOverListeners) {
            listener.onConferenceIdChanged(tid);
        }

    }


    /**
     * Error dialogs follow a common pattern. With an activity and no dialog showing, a two-button
     * dialog offers a retry; otherwise the error is queued only if nothing is queued yet, so the
     * first queued error wins. This handler and the others below are synchronized, so the check
     * and the queueing are not interleaved between threads.
     */
    @Override
    public synchronized void onCallError(final CallParams params, String desc) {

        if (null != inCallActivity && null == currentDialog) {
            showDialogWithTwoButtons(
                    mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int result = CallHandler.getInstance()
                                    .createDoubleConf(params);
                            handleCreateResult(result);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            // A probing call has no engine-side state to cancel, so it is marked
                            // DISCONNECTED first; otherwise releaseCall would not free its slot.
                            if (currentCall != null && currentCall.getState() ==
                                    ConferenceCall.CallState.NETWORK_PROBING) {
                                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                            }
                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else if (null == pendingDialogParams) {
            // Type 1 tells notifyPendingDialog to replay this through onCallError with the stored
            // params and text.
            pendingDialogParams = new ConferenceEvent();
            pendingDialogParams.type = 1;
            pendingDialogParams.callParams = params;
            pendingDialogParams.desc = desc;
        }
    }

    /**
     * Results 1, 2 and 7 each show a toast and then abandon the call the same way the left buttons
     * do. Any other result leaves the call untouched. For example, result 2 shows the
     * not-logged-in toast, moves a probing call to DISCONNECTED and releases its slot.
     */
    void handleCreateResult(int result) {
        boolean handled = true;
        if (result == 1) {
            CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_network);
        } else if (result == 2) {
            CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_login);
        } else if (result == 7) {
            CommonUtils.showCustomToastShortRes(R.string.op_failed);
        } else {
            handled = false;
        }
        if (handled) {
            if (currentCall != null && currentCall.getState() == ConferenceCall.CallState.NETWORK_PROBING) {
                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            }
            if (currentCall != null) {
                releaseCall();
            }
        }
    }

    /**
     * Same pattern as onCallError; the retry calls joinDoubleConf with the flags true and false,
     * and the error is queued as type 2 with its ids.
     */
    @Override
    public synchronized void onErrorReport(final long oppositeUid, final long cid, final String sid,
                                          String desc) {

        if (null != inCallActivity && null == currentDialog) {
            showDialogWithTwoButtons(
                    mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int result = CallHandler.getInstance()
                                    .joinDoubleConf(oppositeUid, cid,
                                            sid, true, false);
                            handleCreateResult(result);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() ==
                                    ConferenceCall.CallState.NETWORK_PROBING) {
                                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                            }
                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else if (null == pendingDialogParams) {
            pendingDialogParams = new ConferenceEvent();
            pendingDialogParams.type = 2;
            pendingDialogParams.desc = desc;
            pendingDialogParams.oppositeUid = oppositeUid;
            pendingDialogParams.cid = cid;
            pendingDialogParams.sid = sid;
        }
    }

    /**
     * Same pattern; the retry calls createMultiConf with the stored query, and the error is queued
     * as type 3.
     */
    @Override
    public synchronized void onCallFailed(final ConferenceQuery query, String desc) {
        if (null != inCallActivity && null == currentDialog) {
            showDialogWithTwoButtons(
                    mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int result = CallHandler.getInstance()
                                    .createMultiConf(query);
                            handleCreateResult(result);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() ==
                                    ConferenceCall.CallState.NETWORK_PROBING) {
                                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                            }
                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else if (null == pendingDialogParams) {
            pendingDialogParams = new ConferenceEvent();
            pendingDialogParams.type = 3;
            pendingDialogParams.desc = desc;
            pendingDialogParams.queryParams = query;
        }
    }

    /**
     * Same pattern; the retry passes both the conference and the query to switchConference, and
     * the error is queued as type 8.
     */
    @Override
    public void onMemberError(final ConferenceInfo conf, final ConferenceQuery query, String desc) {
        if (null != inCallActivity && null == currentDialog) {
            showDialogWithTwoButtons(
                    mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int result = CallHandler.getInstance()
                                    .switchConference(conf, query);
                            handleCreateResult(result);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() ==
                                    ConferenceCall.CallState.NETWORK_PROBING) {
                                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                            }
                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else if (null == pendingDialogParams) {
            pendingDialogParams = new ConferenceEvent();
            pendingDialogParams.type = 8;
            pendingDialogParams.desc = desc;
            pendingDialogParams.conference = conf;
            pendingDialogParams.queryParams = query;
        }
    }

    /**
     * Warnings share the error path and are queued as type 1.
     */
    @Override
    public void onCallWarning(CallParams params, String desc) {
        onCallError(params, desc);
    }

    /**
     * The conference fields are read only on the dialog branch. isRedial is true only when the
     * conference has exactly one member, and this path passes true as the last joinDoubleConf
     * flag, unlike onErrorReport.
     */
    @Override
    public synchronized void onMemberFailure(final ConferenceInfo conf, String desc) {
        if (null != inCallActivity && null == currentDialog) {
            final long oppositeUid = conf.id;
            final long cid = conf.cid;
            final String sid = conf.roomKey;
            final boolean isRedial = conf.members.size() == 1;
            showDialogWithTwoButtons(
                    mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int result = CallHandler.getInstance()
                                    .joinDoubleConf(oppositeUid, cid,
                                            sid, isRedial, true);
                            handleCreateResult(result);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() ==
                                    ConferenceCall.CallState.NETWORK_PROBING) {
                                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                            }
                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else if (null == pendingDialogParams) {
            pendingDialogParams = new ConferenceEvent();
            pendingDialogParams.type = 4;
            pendingDialogParams.conference = conf;
            pendingDialogParams.desc = desc;
        }
    }

    /**
     * Same as onMemberFailure except that the retry uses joinMultiConfQuick, and the queue tag is
     * 5.
     */
    @Override
    public synchronized void onMemberWarning(final ConferenceInfo conf, String desc) {
        if (null != inCallActivity && null == currentDialog) {
            final long oppositeUid = conf.id;
            final long cid = conf.cid;
            final String sid = conf.roomKey;
            final boolean isRedial = conf.members.size() == 1;
            showDialogWithTwoButtons(
                    mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int result = CallHandler.getInstance()
                                    .joinMultiConfQuick(oppositeUid, cid,
                                            sid, isRedial);
                            handleCreateResult(result);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() ==
                                    ConferenceCall.CallState.NETWORK_PROBING) {
                                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                            }
                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else if (null == pendingDialogParams) {
            pendingDialogParams = new ConferenceEvent();
            pendingDialogParams.type = 5;
            pendingDialogParams.desc = desc;
            pendingDialogParams.conference = conf;
        }
    }

    /**
     * A single-button dialog. The left callback abandons the call and the right one does nothing.
     * Queued as type 6 with only the text.
     */
    @Override
    public synchronized void onMessageError(String desc) {
        if (null != inCallActivity && null == currentDialog) {
            showDialogWithConfirm(mContext.getString(R.string.title_dialog_title), desc,
                    mContext.getString(R.string.button_confirm),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() ==
                                    ConferenceCall.CallState.NETWORK_PROBING) {
                                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                            }
                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }
                    });
        } else if (null == pendingDialogParams) {
            pendingDialogParams = new ConferenceEvent();
            pendingDialogParams.type = 6;
            pendingDialogParams.desc = desc;
        }
    }

    /**
     * Acts on the call passed in rather than on currentCall. The right button accepts the call on
     * its slot; the left one rejects it with code 1 and userReject false. Queued as type 7.
     */
    @Override
    public synchronized void onConferenceError(final ConferenceCall call, String desc) {
        if (null != inCallActivity && null == currentDialog) {
            showDialogWithTwoButtons(
                    mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int result = CallHandler.getInstance()
                                    .acceptCall(call.getSlot());
                            handleCreateResult(result);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            RejectRequest rejectRequest = new RejectRequest(call.getConfType(),
                                    call.getId(),
                                    call.getCid(), call.getSlot(),
                                    1,
                                    false);
                            CallHandler.getInstance().rejectCall(rejectRequest);
                            return true;
                        }
                    });
        } else if (null == pendingDialogParams) {
            pendingDialogParams = new ConferenceEvent();
            pendingDialogParams.type = 7;
            pendingDialogParams.constants = call;
            pendingDialogParams.desc = desc;
        }
    }

    /**
     * Shows the dialog on the main thread, running at once when already there and posting
     * otherwise. currentDialog is set only once the dialog exists. Dismissing it clears both
     * currentDialog and the queued params, so a replayed error is consumed by its dismissal.
     */
    private void showDialogWithConfirm(final String title, final String text,
                                       final String button,
                                       final DialogLogic.DialogCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                currentDialog = DialogLogic.getInstance().showTopDialog(title, text, button, callback);
                currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        currentDialog = null;
                        pendingDialogParams = null;
                    }
                });
            }
        };

        // A posted run means currentDialog is still null when the caller returns.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            HiApplication.getInstance().runOnMainThread(runnable);
        }
    }

    /**
     * The two-button counterpart of showDialogWithConfirm, with the same main-thread rule and the
     * same dismiss-time reset of the dialog and the queue.
     */
    private void showDialogWithTwoButtons(final String title, final String text,
                                          final String leftButton, final String rightButton,
                                          final DialogLogic.DialogCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                currentDialog =
                        DialogLogic.getInstance().showTwoButtonDialog(title, text, leftButton,
                                rightButton, callback);
                currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        currentDialog = null;
                        pendingDialogParams = null;
                    }
                });
            }
        };

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            HiApplication.getInstance().runOnMainThread(runnable);
        }
    }

    /**
     * Unknown errors are ignored.
     */
    @Override
    public void onUnknownError() {
    }

    /**
     * Passes the entity and the in-call flag straight to every contact-state listener.
     */
    @Override
    public void onEntityReport(ChatInformation entity, boolean incall) {
        LogUtil.voip(TAG, "onCallLogChanged");
        for (CallListeners.ContactStateListener listener : callLogListeners) {
            listener.onContactStateChanged(entity, incall);
        }
    }

    @Override
    public void onRecordingChanged(boolean isOn, long convId) {
        LogUtil.voip(TAG, "onTopicCallOnGoingChanged");
        for (CallListeners.SpeakerStateListener listener : topicCallListeners) {
            listener.onSpeakerStateChanged(isOn, convId);
        }
    }

    /**
     * Set when the only-me dialog could not be shown. The next CallStateListener registration
     * retries it with pendingOnlyMeCall.
     */
    boolean pendingOnlyMeNotice = false;
    ConferenceCall pendingOnlyMeCall = null;

    /**
     * With no top activity, the dialog is deferred. Otherwise the flags are cleared and the dialog
     * is shown on the main looper after a delay, titled with the topic name for the call's id. If
     * showTopConfirmDialog returns null, the flags are set again for a later retry.
     */
    private void showMultiOnlyMeDialog(final ConferenceCall call) {
        if (BaseActivity.getTopActivity() == null) {
            pendingOnlyMeNotice = true;
            pendingOnlyMeCall = call;
        } else {
            // delay 0.5 s to show dialog
            pendingOnlyMeNotice = false;
            pendingOnlyMeCall = null;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    String title = ContactInfoProvider.getInstance().getTopicName(call.getId());
                    String message =
                            mContext.getResources().getString(R.string.warning_multi_only_me_timeout);
                    onlyMeDialog =
                            DialogLogic.getInstance().showTopConfirmDialog(title, message);

                    if (onlyMeDialog == null) {
                        pendingOnlyMeNotice = true;
                        pendingOnlyMeCall = call;
                    }
                }
            }, 500L);
        }
    }
    /**
     * The one error or confirm dialog on screen. All the error handlers test it for null before
     * showing another. onlyMeDialog is tracked separately so that it can be closed on its own.
     */
    Dialog currentDialog;
    Dialog onlyMeDialog;


    /**
     * At most one queued error, tagged by type for notifyPendingDialog. It is cleared when the
     * dialog shown for it is dismissed.
     */
    ConferenceEvent pendingDialogParams;

    /**
     * A second call arrives during this one. It is stored, and prepare brings the in-call screen
     * forward if the call is live. 500 ms later, if a screen exists, the open dialogs are closed
     * and the second-call screen is launched. The waiting tone starts immediately, on the speaker
     * when the audio mode is 4.
     */
    @Override
    public void onMediaStatus(ConferenceNotifyBase call) {
        pendingCallInfo = call;
        prepare();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inCallActivity != null) {
                    dismissDialogSafely(currentDialog);
                    dismissDialogSafely(onlyMeDialog);
                    showAnotherIncomingCall();
                }
            }
        }, 500L);

        if (ringtonePlayer != null) {
            boolean isCallAudioOutOnSpeaker =
                    CallAudioState.getInstance().getMode() == 4;
            ringtonePlayer.playWaitingTone(isCallAudioOutOnSpeaker);
        }

    }

    /**
     * Dismisses only a dialog that is showing. Its context is unwrapped one level; if that base is
     * an Activity that is finishing, the dismiss is skipped. A non-Activity base is dismissed
     * directly.
     */
    void dismissDialogSafely(Dialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (context instanceof Activity) {
                    if (!((Activity)context).isFinishing()) {
                        dialog.dismiss();
                    }
                } else {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Closes the second-call screen after 500 ms; its setAnotherIncomingActivity(null) then clears
     * pendingCallInfo.
     */
    @Override
    public void onStatusChanged() {
        LogUtil.voip(TAG, "onAnotherIncomingCallCancelled");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (anotherIncomingActivity != null) {
                    anotherIncomingActivity.finish();
                }

            }
        }, 500L);
    }

    /**
     * Only PSTN state 3 has an effect: endCall(6, true, false). An incoming call is then rejected
     * with code 2, a connecting call is cancelled with 6 and an active call is hung up with 6.
     */
    @Override
    public void onLayoutChanged(int pstnEventState) {
        LogUtil.voip(TAG, "onTopicCallOnGoingChanged pstnState:" + pstnEventState);
        switch (pstnEventState) {
            case 3:
                endCall(6, true, false);
                break;
            default:
                break;
        }
    }

    /**
     * Goes to the single update listener, if one is set.
     */
    @Override
    public void onScreenShare(ConferenceCall call) {
        if (callEventListener != null) {
            callEventListener.onCallStateUpdated(call);
        }
    }

    /**
     * Sends call.isVisible() as the mute state to each mute listener; setInCallActivity also calls
     * this to replay it.
     */
    @Override
    public void onInviteChanged(ConferenceCall call) {
        LogUtil.voip(TAG, "onMicStateChanged: " + call.isVisible());
        for (CallListeners.MuteStateListener listener : micStateListeners) {
            listener.onMuteStateChanged(call.isVisible());
        }
    }

    public void addListener(CallListeners.IncomingCallListener listener) {
        incomingCallListeners.add(listener);
    }

    public void removeListener(CallListeners.IncomingCallListener listener) {
        incomingCallListeners.remove(listener);
    }

    /**
     * A new state listener suggests that a screen has come up, so a deferred only-me dialog is
     * retried here.
     */
    public void addListener(CallListeners.CallStateListener listener) {
        stateChangeListeners.add(listener);

        if (pendingOnlyMeNotice) {
            showMultiOnlyMeDialog(pendingOnlyMeCall);
        }
    }

    public void removeListener(CallListeners.CallStateListener listener) {
        stateChangeListeners.remove(listener);
    }

    public void addListener(CallListeners.AddMemberFinishedListener listener) {
        addMemberListeners.add(listener);
    }

    public void removeListener(CallListeners.AddMemberFinishedListener listener) {
        addMemberListeners.remove(listener);
    }

    public void addListener(CallListeners.MemberListListener listener) {
        memberStatusListeners.add(listener);
    }

    public void removeListener(CallListeners.MemberListListener listener) {
        memberStatusListeners.remove(listener);
    }

    public void addListener(CallListeners.MemberJoinedListener listener) {
        multiConfJoinedListeners.add(listener);
    }

    public void removeListener(CallListeners.MemberJoinedListener listener) {
        multiConfJoinedListeners.remove(listener);
    }

    public void addListener(CallListeners.MemberLeavedListener listener) {
        memberLeftListeners.add(listener);
    }

    public void removeListener(CallListeners.MemberLeavedListener listener) {
        memberLeftListeners.remove(listener);
    }

    public void addListener(CallListeners.MembersRefreshedListener listener) {
        multiConfRefreshListeners.add(listener);
    }

    public void removeListener(CallListeners.MembersRefreshedListener listener) {
        multiConfRefreshListeners.remove(listener);
    }

    public void addListener(CallListeners.CallEndListener listener) {
        doubleToMultiListeners.add(listener);
    }

    public void removeListener(CallListeners.CallEndListener listener) {
        doubleToMultiListeners.remove(listener);
    }

    public void addListener(CallListeners.CallEntityListener listener) {
        multiToDoubleListeners.add(listener);
    }

    public void removeListener(CallListeners.CallEntityListener listener) {
        multiToDoubleListeners.remove(listener);
    }

    public void addListener(CallListeners.ContactsListener listener) {
        offlineAliveConfListeners.add(listener);
    }

    /**
     * A null listener is ignored rather than passed to remove.
     */
    public void removeListener(CallListeners.ContactsListener listener) {
        if (listener != null) {
            offlineAliveConfListeners.remove(listener);
        }
    }

    public void addListener(CallListeners.CallControlListener listener) {
        confStateListeners.add(listener);

    }

    public void removeListener(CallListeners.CallControlListener listener) {
        confStateListeners.remove(listener);
    }

    public void addListener(CallListeners.MembersListener listener) {
        memberRefreshListeners.add(listener);
    }

    public void removeListener(CallListeners.MembersListener listener) {
        memberRefreshListeners.remove(listener);
    }

    public void addListener(CallListeners.ContactStateListener listener) {
        callLogListeners.add(listener);
    }

    public void removeListener(CallListeners.ContactStateListener listener) {
        callLogListeners.remove(listener);
    }

    public void addListener(CallListeners.SpeakerStateListener listener) {
        topicCallListeners.add(listener);
    }

    public void removeListener(CallListeners.SpeakerStateListener listener) {
        topicCallListeners.remove(listener);
    }

    public void addListener(CallListeners.MuteStateListener listener) {
        micStateListeners.add(listener);
    }

    public void removeListener(CallListeners.MuteStateListener listener) {
        micStateListeners.remove(listener);
    }

    /**
     * Replaces any earlier listener; there is no matching remove.
     */
    public void addListener(CallListeners.CallStateUpdateListener listener) {
        callEventListener = listener;
    }

    public void addListener(CallListeners.ActiveStateListener listener) {
        networkProbeListener = listener;
    }

    public ContactInfoCache getContactInfoCache() {
        return confCache;
    }

    /**
     * The ongoing-call notification's hang-up. With no call, this clears any stale notification,
     * goes to the main screen and finishes. With a call, it ends the call with code 1 by state and
     * leaves the activity open.
     */
    public void backToCallOrMain(Activity activity) {
        if (currentCall == null) {
            if (inCallView == null) {
                StatusBarNotifier.clearInCallNotification(activity);
            }
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
        } else {
            // Unlike endCall, the code is fixed at 1. A probing call is not marked disconnected
            // and releaseCall is not called here.
            if (ConferenceCall.CallState.isConnectingOrRedirected(currentCall.getState())) {
                CallHandler.getInstance().cancelCall(currentCall.getSlot(), 1, false);
            } else if (currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
                CallHandler.getInstance().hangupCall(currentCall.getSlot(),
                        1, false, false);
            } else if (currentCall.getState() == ConferenceCall.CallState.INCOMING) {
                RejectRequest rejectRequest = new RejectRequest(currentCall.getConfType(),
                        currentCall.getId(), currentCall.getCid(),
                        currentCall.getSlot(), 1, false);
                callInteractor.rejectCall(rejectRequest);
            }
        }
    }


    public boolean isUiShowing() {
        return uiShowing;
    }

    /**
     * Needs both a registered, unfinished activity and the showing flag; prepare uses this to
     * avoid launching a second screen.
     */
    public boolean isInCallUiVisible() {
        return isActivityStarted() && inCallUiShowing;
    }

    private boolean isActivityStarted() {
        return (null != inCallActivity) && !inCallActivity.isFinishing();
    }

    /**
     * Showing sets both flags. Hiding clears only inCallUiShowing; uiShowing stays set until the
     * screen is destroyed or tearDown runs. The notification is refreshed unless the proximity
     * sensor reports something nearby.
     */
    public void onInCallUiShowing(boolean showing) {
        LogUtil.voip(TAG, "onInCallUiShowing: " + showing);

        if (showing) {
            inCallUiShowing = true;
            uiShowing = true;
        } else {
            inCallUiShowing = false;
        }
        if (inCallView != null && proximitySensor != null &&
                !proximitySensor.getProximitySensorNearby()) {
            LogUtil.voip(TAG, "mInCallActivity.isProximitySensorNearby(): "
                    + proximitySensor.getProximitySensorNearby());
            inCallView.updateNotification(currentCall);
        }
    }

    public void onAnotherIncomingCallUiShowing(boolean showing) {
        LogUtil.voip(TAG, "onAnotherIncomingCallUiShowing: " + showing);
        anotherCallUiShowing = showing;
    }

    /**
     * Starts the in-call screen only when it is not showing and the call is live. currentCall is
     * dereferenced, so it must be set whenever the screen is not showing.
     */
    @Override
    public void prepare() {
        if ((!inCallUiShowing) && !isInCallUiVisible()) {
            if (ConferenceCall.CallState.isLive(currentCall.getState())) {
                startInCallActivity();
            }
        }
    }

    /**
     * Acts only when the state differs from callOriginState. The first branch shows the screen for
     * a live call, for NETWORK_PROBING, or for a disconnect while callInteractor is not in a
     * conference, and only if no screen is started. Otherwise INCOMING relaunches the screen, and
     * a missing call finishes the screen and tries a cleanup.
     */
    private void startorFinish(ConferenceCall.CallState callState) {
        LogUtil.voip(TAG, "startorFinish newState: " + callState
                + " mCallOriginState: " + callOriginState);

        if (callState != callOriginState) {
            boolean showCallUi = false;
            if (ConferenceCall.CallState.isLive(callState) ||
                    callState == ConferenceCall.CallState.NETWORK_PROBING
                    || (callState == ConferenceCall.CallState.DISCONNECTED
                    && !callInteractor.isInConference())) {
                showCallUi = true;
            }
            LogUtil.voip(TAG, "isShowInCall: " + showCallUi +
                    " isActivityStarted(): " + isActivityStarted());
            LogUtil.voip(TAG, "mCallHandler.isCreateConfSuccess(): " + callInteractor.isInConference());
            if (showCallUi && !isActivityStarted()) {
                LogUtil.voip(TAG, "Start in call UI");
                BaseBridgeActivity top = BaseActivity.getTopActivity();
                // UI event 105 is sent when the top screen is Logo, before the call screen is
                // launched over it.
                if(top instanceof Logo) {
                    UIEvent.getInstance().send(105);
                }
                startInCallActivity();
            } else if (callState == ConferenceCall.CallState.INCOMING) {
                LogUtil.voip(TAG,"Start Full Screen in call UI in kitkat InCallUI App");

                // INCOMING reaches this branch only when the first branch did not launch, for
                // example because a screen is already started. That screen's pending dialogs are
                // closed first. The intent here carries only NEW_TASK, not the extra flags of
                // createInCallIntent.
                if(isActivityStarted()) {
                    inCallActivity.dismissPendingDialogs();
                }
                BaseBridgeActivity top = BaseActivity.getTopActivity();
                if(top instanceof Logo) {
                    UIEvent.getInstance().send(105);
                }
                Intent intent = new Intent(mContext, InCallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                // inCallView is dereferenced here, so INCOMING is expected only while a call is
                // attached.
                inCallView.updateNotification(currentCall);
            } else if (currentCall == null) {
                finishInCallActivity();
                cleanupIfIdle();
            }
        }
    }

    /**
     * Does nothing unless a registered activity is still running; its pending dialogs are closed
     * before it finishes.
     */
    public void finishInCallActivity() {
        LogUtil.voip(TAG, "attempt finish activity");
        if (isActivityStarted()) {
            LogUtil.voip(TAG,"mInCallActivity.finish()");
            inCallActivity.dismissPendingDialogs();
            inCallActivity.finish();
        }
    }

    /**
     * Once a dialog closes with no call left, the screen is finished and cleanup is attempted.
     */
    public void onDismissDialog() {
        LogUtil.voip(TAG, "onDismissDialog");
        if (null == currentCall) {
            finishInCallActivity();
            cleanupIfIdle();
        }
    }

    /**
     * Order matters here. The ringtone is stopped while currentCall is still set, because its
     * direction is read. Only then are currentCall and callInitialized cleared, and that is what
     * lets cleanupIfIdle proceed. The screen is asked to finish before cleanup drops the reference
     * to it.
     */
    @Override
    public void tearDown() {
        LogUtil.voip(TAG, "tearDown");
        releaseWakeLock();
        LogUtil.voip(TAG, "releaseWakeLock");
        // ringtonePlayer and voiceController are dereferenced without checks, so tearDown must
        // follow attach and come before cleanupIfIdle for the same call.
        if (ringtonePlayer.isPlaying()) {
            ringtonePlayer.stopRingtone(currentCall.getDirection());
        }
        voiceController.release();
        callOriginState = ConferenceCall.CallState.IDLE;
        uiShowing = false;
        callInitialized = false;
        currentCall = null;
        finishInCallActivity();
        cleanupIfIdle();
        LogUtil.voip(TAG, "\n---------------------------------------------------------------------\n");

    }

    /**
     * Clears the notification, silences the ringer and releases the voice controller, but leaves
     * the call's state and wiring alone.
     */
    public void onInCallPaused() {
        if (mContext != null) {
            StatusBarNotifier.clearInCallNotification(mContext);
        }
        if (currentCall != null) {
            if (ringtonePlayer != null) {
                ringtonePlayer.stopRingtone(currentCall.getDirection());
            }
            if (voiceController != null) {
                voiceController.release();
            }
        }
    }

    private void startInCallActivity() {
        mContext.startActivity(createInCallIntent());
    }

    /**
     * NO_USER_ACTION and EXCLUDE_FROM_RECENTS keep the launch from counting as user navigation and
     * keep the screen out of recents; NEW_TASK is needed because mContext may not be an Activity.
     */
    private Intent createInCallIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClass(mContext, InCallActivity.class);
        return intent;

    }

    /**
     * Runs only when no call is wired up and callInitialized is false. It then undoes the attach
     * wiring piece by piece and sets each helper to null, so a later attach starts fresh.
     * mediaSession is released but its field is kept.
     */
    private void cleanupIfIdle() {
        boolean isClean = !callInitialized && currentCall == null;
        LogUtil.voip(TAG, "attemptCleanup? " + isClean);
        if (isClean) {
            inCallUiShowing = false;

            if (confCache != null) {
                confCache.clearCache();
            }

            if (null != proximityMonitor) {
                if (null != proximitySensor) {
                    proximityMonitor.removeListener(proximitySensor);
                }
                proximityMonitor = null;
            }


            if (callResourceController != null) {
                callResourceController.removeListener(voiceController);
                callResourceController = null;
            }

            // The ringer is removed under the same three types attach registered it with, and the
            // delayed tone is cancelled so it cannot fire after the ringer is gone.
            if (ringtonePlayer != null) {
                removeListener((CallListeners.IncomingCallListener)ringtonePlayer);
                removeListener((CallListeners.CallControlListener)ringtonePlayer);
                removeListener((CallListeners.CallStateListener)ringtonePlayer);
                VoiceDaemonService.removeScreenOffListener(ringtonePlayer);
                if (timeoutTask != null) {
                    timeoutTask.cancel(true);
                    timeoutTask = null;
                }
                ringtonePlayer = null;
            }

            if (null != proximitySensor) {
                proximitySensor.release();
                proximitySensor = null;
            }
            if (null != mediaSession) {
                mediaSession.release();
            }
            if (inCallView != null) {
                inCallView.clear();
                removeListener(inCallView);
                inCallView = null;
            }

            // The activity reference is dropped even if its finish has not completed yet.
            inCallActivity = null;

            if (voiceController != null) {
                VoiceDaemonService.removeBluetoothListener(voiceController);
                VoiceDaemonService.removeHeadsetPlugListener(voiceController);
                VoiceDaemonService.removeNetworkStateListener(voiceController);
                voiceController.setCallback(null);
                removeListener(voiceController);
                voiceController = null;
            }

            if (null != callInteractor) {
                VoiceDaemonService.removeNetworkStateListener(callInteractor);
                VoiceDaemonService.removePstnStateListener(callInteractor);
                callInteractor.setCallUiListener((VoiceCallbacks.ConferenceEventListener) null);
            }

            // Only these six sets are cleared. The state, add-member, member-list, contacts,
            // control, members, contact-state, speaker and mute listeners stay registered for the
            // next call.
            incomingCallListeners.clear();
            multiConfJoinedListeners.clear();
            memberLeftListeners.clear();
            multiConfRefreshListeners.clear();
            doubleToMultiListeners.clear();
            multiToDoubleListeners.clear();

            LogUtil.voip(TAG, "Finished InCallPresenter.CleanUp");

        }
    }

    /**
     * Collects the imids the picker must not offer. A double call excludes only the primary member
     * and allows one more selection than that list. A multi call excludes every member, and the
     * route depends on the id: a zero-number id goes to the contact picker, other ids go through a
     * background visibility check.
     */
    public void openMemberChooser() {
        if (currentCall != null) {
            final List<ConferenceMember> memberList = new ArrayList<>();
            if (currentCall.isDoubleConf()) {
                memberList.add(currentCall.getPrimaryMember());
            } else {
                memberList.addAll(currentCall.getMembers());
            }

            // For example, a multi call with three members gives three imids and a selection count
            // of 3, with a maximum of 10.
            final long[] imids = new long[memberList.size()];
            for (int index = 0; index < memberList.size(); index++) {
                imids[index] = memberList.get(index).imid;
            }


            if (currentCall.isDoubleConf()) {
                ActivityNavigator.ContactsSelectBuilder builder =
                        new ActivityNavigator.ContactsSelectBuilder(inCallActivity)
                                .setStartFrom("start_from_value_chat_voice_double")
                                .setCannotSelectFriends(imids);
                if (!currentCall.isDoubleConf()) {
                    builder.setImId(currentCall.getId());
                }
                builder.setSelectMemberNum(memberList.size() + 1)
                            .setSelectMemberMaxNum(10)
                            .start();
            } else {
                if (VoiceUtils.isZeroNumber(currentCall.getId())) {
                    new ActivityNavigator.ContactsSelectBuilder(inCallActivity)
                            .setStartFrom("start_from_value_chat_voice_multi")
                            .setCannotSelectFriends(imids)
                            .setSelectMemberNum(memberList.size())
                            .setSelectMemberMaxNum(10)
                            .start();
                } else {

                    // The topic or group lookup runs on a pool thread. A large-number id is
                    // visible when its topic has priority 0; otherwise the group must have
                    // extraFlag 0. Both launches return to the main thread.
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            boolean canSee = false;
                            if (VoiceUtils.isLargeNumber(currentCall.getId())) {
                                Topic topic = TopicLogic.getInstance()
                                        .getTopicFromDb(currentCall.getId());
                                canSee = topic != null && topic.priority == 0;
                            } else {
                                Group group = GroupLogic.getInstance()
                                        .getGroup(currentCall.getId());
                                canSee = group != null && group.extraFlag == 0;
                            }
                            if (canSee) {

                                HiApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(BaseActivity.getTopActivity(),
                                                VoipTopicMemberChooseActivity.class);
                                        intent.putExtra("key_imid", currentCall.getId());
                                        // Chat type 6 is used for large-number ids and 2 for the
                                        // rest. call_entry falls back to 0 when no lastCallInfo
                                        // exists.
                                        intent.putExtra("key_chat_type",
                                                VoiceUtils.isLargeNumber(currentCall.getId()) ? 6 : 2);
                                        intent.putExtra("call_entry",
                                                CallInteractor.lastCallInfo == null ? 0 :
                                                        CallInteractor.lastCallInfo.getEntry());
                                        intent.putExtra("key_cannot_select_friends",
                                                imids);
                                        intent.putExtra(
                                                "start_from_key",
                                                "start_from_value_chat_voice_multi");
                                        intent.putExtra("can_search_all",
                                                !currentCall.isSearchRestricted());
                                        BaseBridgeActivity activity = BaseActivity.getTopActivity();
                                        if(activity != null) {
                                            activity.startActivity(intent);
                                        }
                                    }
                                });
                            } else {
                                HiApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ActivityNavigator.ContactsSelectBuilder(inCallActivity)
                                                .setStartFrom("start_from_value_chat_voice_multi")
                                                .setCannotSelectFriends(imids)
                                                .setSelectMemberNum(memberList.size())
                                                .setSelectMemberMaxNum(10)
                                                .start();
                                    }
                                });
                            }
                        }
                    });

                }
            }

        }
    }

    /**
     * Public alias for prepare: shows the in-call screen if the call is live and no screen is up.
     */
    public void checkInCallUi() {
        prepare();
    }


    /**
     * After the permission is granted, opens the member chooser for the id with the given entry; a
     * denial does nothing.
     */
    public void queryMultiConfBeforeCall(final long imid, final int entry) {
        LogUtil.voip(TAG, "queryMultiUsrConfBeforeCall");
        VoiceUtils.requestPermission(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> perms, Object[] tag) {
                Intent intentSelect = new Intent(BaseActivity.getTopActivity(), VoipTopicMemberChooseActivity.class);
                intentSelect.putExtra("key_imid", imid);
                intentSelect.putExtra("key_chat_type",
                        VoiceUtils.isLargeNumber(imid) ? 6 : 2);
                intentSelect.putExtra("call_entry", entry);
                BaseBridgeActivity activity = BaseActivity.getTopActivity();
                if(activity != null) {
                    activity.startActivity(intentSelect);
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> perms, Object[] tag, boolean[] isCancelable) {

            }
        });

    }

    /**
     * With null passengers nothing happens at all. Otherwise the user's own imid is removed in
     * place from the caller's list, and the break stops the loop right after the removal so the
     * for-each never advances past a modified list. Results 1, 2 and 5 produce toasts; any other
     * result is silent.
     */
    public void joinExistedMultiFromRecord(final long imid, final long cid, final String sid,
                                           final List<ConferenceMember> passengers) {
        LogUtil.voip(TAG, "joinExistedMultiFromRecord:" + imid + "   cid:" + cid + "   sid:" + sid);
        if (passengers != null) {
            for (ConferenceMember member : passengers) {
                if (member.imid == AccountUtil.getInstance().getImid()) {
                    passengers.remove(member);
                    break;
                }
            }
            VoiceUtils.requestPermission(new PermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode, List<String> perms, Object[] tag) {
                    JoinRecordRequest joinRecordRequest =
                            new JoinRecordRequest(imid, cid, sid, passengers);
                    int result = CallHandler.getInstance().joinMultiFromRecord(joinRecordRequest);
                    if (result == 1) {
                        CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_network);
                    } else if (result == 2) {
                        CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_login);
                    } else if (result == 5) {
                        CommonUtils.showCustomToastShortRes(R.string.error_create_voice_pstn_calling);
                    }
                }

                @Override
                public void onPermissionDenied(int requestCode, List<String> perms, Object[] tag, boolean[] isCancelable) {

                }
            });

        }
    }

    /**
     * After the permission is granted, the record check is repeated. If recording is impossible,
     * the call ends with code 1 and the error is shown on the activity below the top one, when
     * there is one.
     */
    public void acceptDoubleCall(final long imid) {
        VoiceUtils.requestPermission(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> perms, Object[] tag) {
                if (RecordPermissionChecker.canRecordAudio(mContext, false)) {
                    callInteractor.startDoubleJoin(imid);
                } else {
                    endCall(1, false, false);
                    if (BaseActivity.getSecondActivity() != null) {
                        showCreateErrorNoRecord(BaseActivity.getSecondActivity());
                    }
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> perms, Object[] tag, boolean[] isCancelable) {

            }
        });

    }

    /**
     * The multi-call version of acceptDoubleCall, joining by room key instead of imid.
     */
    public void acceptMultiCall(final String sid) {
        VoiceUtils.requestPermission(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> perms, Object[] tag) {
                if (RecordPermissionChecker.canRecordAudio(mContext, false)) {
                    callInteractor.startMultiJoin(sid);
                } else {
                    endCall(1, false, false);
                    if (BaseActivity.getSecondActivity() != null) {
                        showCreateErrorNoRecord(BaseActivity.getSecondActivity());
                    }
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> perms, Object[] tag, boolean[] isCancelable) {

            }
        });

    }

    /**
     * Exactly one callee becomes a double call. For example, imids [42] with no phones calls
     * createDoubleCallById(42), and no imids with one phone dials that number. Zero or two or more
     * callees go to the multi path with id 0.
     */
    public void createMultiCall(final List<Long> imids, final List<String> phones,
                  final int callEntry) {

        int count1 = imids == null ? 0 : imids.size();
        int count2 = phones == null ? 0 : phones.size();

        if (count1 + count2 == 1) {
            if (count1 == 1) {
                LogUtil.voip(TAG, "createMultiCall:: create DoubleCall imids");
                createDoubleCallById(imids.get(0), callEntry);
            } else {
                LogUtil.voip(TAG, "createMultiCall:: create DoubleCall phones");
                createDoubleStrangeCall(phones.get(0), callEntry);
            }
        } else {
            LogUtil.voip(TAG, "createMultiCall");
            createMultiCallFromMembers(new ConferenceQuery(0L, imids, phones, true, false),
                    callEntry);
        }
    }

    public void createMultiCallWithId(final long id, final List<Long> liveImids,
                                      final int callEntry) {
        LogUtil.voip(TAG, "createMultiCall");
        createMultiCallFromMembers(new ConferenceQuery(id, liveImids, null, true, false),
                callEntry);
    }

    public void createMultiCallWithIdAndPhones(final long id, final List<Long> liveImids,
                                               final List<String> liveCids, final int callEntry) {
        LogUtil.voip(TAG, "createMultiCall");
        createMultiCallFromMembers(new ConferenceQuery(id, liveImids, liveCids, true, false),
                callEntry);
    }

    /**
     * Builds the invite from the current slot and id. checkMultiCallPermissions may clear the
     * caller's phone list and may veto the invite. Results 1 and 2 produce toasts.
     */
    public void addMemberToMultiConf(final List<Long> imids,
                                     final List<String> phones, final boolean byid) {
        LogUtil.voip(TAG, "addMemberToVoiceMultiConf");
        if (currentCall != null) {
            InviteRequest inviteRequest = new InviteRequest(
                    currentCall.getSlot(),
                    currentCall.getId(), imids, phones, false,
                    byid);
            if (checkMultiCallPermissions(imids, phones)) {
                countMemberTypes(true, CallInteractor.lastCallInfo, inviteRequest.getContactItems());

                int result = CallHandler.getInstance().inviteMembersWithToast(inviteRequest);
                if (result == 1) {
                    CommonUtils.showCustomToastShortRes(R.string.network_error_when_calling);
                } else if (result == 2) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_login);
                }
            }
        }

    }

    /**
     * Invites with id 0 and the conversion flag set. Unlike addMemberToMultiConf, no permission
     * check runs first.
     */
    public void convertDoubleToMulti(final List<Long> imids,
                                     final List<String> phones, boolean byid) {
        LogUtil.voip(TAG, "convertVoiceConfDoubleToMulti");
        if (currentCall != null) {
            InviteRequest inviteRequest = new InviteRequest(
                    currentCall.getSlot(),
                    0L, imids, phones, true,
                    byid);
            countMemberTypes(true, CallInteractor.lastCallInfo, inviteRequest.getContactItems());
            int result = CallHandler.getInstance().inviteMembersIfInCall(inviteRequest);
            if (result == 1) {
                CommonUtils.showCustomToastShortRes(R.string.network_error_when_calling);
            } else if (result == 2) {
                CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_login);
            }
        }
    }

    /**
     * Removes the user's own imid from the query's list; the break keeps the for-each from
     * continuing past the removal. checkMultiCallable may clear the query's phones or reject the
     * call. lastCallInfo is replaced before permission is asked, so the entry is recorded even if
     * permission is denied.
     */
    void createMultiCallFromMembers(final ConferenceQuery query, final int entry) {
        if (query.hasImids()) {
            for (Long imid : query.getImids()) {
                if (imid == AccountUtil.getInstance().getImid()) {
                    query.getImids().remove(imid);
                    break;
                }
            }
        }

        if (checkMultiCallable(query)) {

            CallInteractor.lastCallInfo = new VoiceParams(entry);
            countMemberTypes(false, CallInteractor.lastCallInfo, query.getContactItems());
            VoiceUtils.requestPermission(new PermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode, List<String> perms, Object[] tag) {
                    int result = CallHandler.getInstance().startMultiConf(query);
                    // Result 3 opens the ongoing-call dialog after 500 ms, which offers to end the
                    // current call and retry this query. Result 6 shows the no-record dialog on
                    // the main thread. Results 1, 2, 4 and 5 are toasts.
                    if (result == 1) {
                        CommonUtils.showCustomToastShortRes(R.string.network_error_when_calling);
                    } else if (result == 2) {
                        CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_login);
                    } else if (result == 3) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showOngoingCallDialog(currentCall, null, query);
                            }
                        }, 500L);
                    } else if (result == 4) {
                        CommonUtils.showCustomToastShortRes(R.string.error_create_voice_provation_over);
                    } else if (result == 5) {
                        CommonUtils.showCustomToastShortRes(R.string.error_create_voice_pstn_calling);
                    } else if(result == 6) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showNoRecordError();
                            }
                        });
                    }
                }

                @Override
                public void onPermissionDenied(
                        int requestCode, List<String> perms, Object[] tag, boolean[] isCancelable) {

                }
            });


        }

    }

    /**
     * Requires a top activity and a non-blank number. The call is recorded in the voip log, a
     * report event is sent, and the number is handed to the dialer.
     */
    public void startRecordCall(final long oppositeUid, int entry, String phone) {
        BaseBridgeActivity activity = BaseActivity.getTopActivity();
        if (activity == null || !StringUtil.hasNonBlankText(phone)) {
            return;
        }

        CallInteractor.lastCallInfo = new VoiceParams(entry);
        CallHandler.getInstance().startSystemCall();
        VoipRecordLogic.recordSystemCall(oppositeUid, phone);
        StatEventReportUtil.reportGlobalSearchFriendPhone();
        SystemIntentUtil.dialNumber(activity, phone);
    }

    /**
     * While the device-linkage preference is 0, a guide dialog comes first: its left callback sets
     * the preference to 1 and opens the chooser, and its right callback only closes it. Later
     * calls open the chooser directly with transferMode 5.
     */
    public void transferToHibox(final Context context, final List<Long> imids, final List<String> phones) {
        if (PreferenceUtil.getDeviceLinkageGuid()== 0) {
            DialogLogic.getInstance().showTopDialog(context.getString(R.string.transfer_to_hibox_guid_title),
                    context.getString(R.string.transfer_to_hibox_guid_msg),
                    context.getString(R.string.button_know2),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            PreferenceUtil.setDeviceLinkageGuid(1);
                            DeviceLinkageLogic.transferMode = 5;
                            DeviceLinkageLogic.getInstance().showTransferChooserWithNames(context, imids, phones);
                            BusinessReport.reportHiboxEntry(1);
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }
                    });
        } else {
            DeviceLinkageLogic.transferMode = 5;
            DeviceLinkageLogic.getInstance().showTransferChooserWithNames(context, imids, phones);
            BusinessReport.reportHiboxEntry(1);
        }
    }

    /**
     * True for a double call whose primary member belongs to the current corp.
     */
    private boolean isSameCorpDoubleCall(ConferenceCall call) {
        return call != null && call.isDoubleConf() &&
                CorpLogic.getInstance().isCurrentCorp(call.getPrimaryMember().corpId);
    }

    /**
     * Authenticated top managers are always refused. Otherwise a connected double call with the
     * same corp is required, and its peer must have a phoneType other than -1, must not be
     * PSTN-disabled and must have a non-zero PSTN flag. Refusals are logged with the call's type,
     * state and peer phone type.
     */
    public boolean canRedirectDoublePstn() {
        LogUtil.voip(TAG, "canRedirectDoublePstn");
        if(CorpLogic.getInstance().isCurrentCorpAuthed() &&
                CorpLogic.getInstance().isTopManager()) {
            LogUtil.voip(TAG, "TopMgr can not RedirectDoublePstn");
            return false;
        }

        if(currentCall != null && currentCall.isDoubleConf() &&
                currentCall.getState() == ConferenceCall.CallState.CONNECTED&&
                currentCall.getPeerMember().phoneType != -1 &&
                !currentCall.getPeerMember().isPstnDisabled() &&
                currentCall.getPeerMember().getPstnFlag() != 0 && isSameCorpDoubleCall(currentCall)) {
            return true;
        }
        LogUtil.voipError(TAG, "canRedirectDoublePstn-->" +
                (currentCall == null? "call is null":
                currentCall.getConfType() + "," +
                currentCall.getState() + "," +
                        (currentCall.getPeerMember() == null ? null : currentCall.getPeerMember().phoneType)));
        return false;
    }

    /**
     * Sends the redirect only when canRedirectDoublePstn passes, and reports whether it was sent.
     */
    public boolean redirectDoublePstn(int pstn) {
        LogUtil.voip(TAG, "redirectDoublePstn:" + pstn);
        if(!canRedirectDoublePstn()) {
            return false;
        } else {
            CallHandler.getInstance().redirectDoublePstn(pstn);
            return true;
        }
    }


    /**
     * Joins by room key directly, without the permission request or record check used by
     * acceptMultiCall.
     */
    public void joinMultiCallBySid(final String sid, final long uid) {
        CallHandler.getInstance().startMultiJoin(sid);
    }

    public void createDoubleStrangeCall(final String phone, final int entry) {
        LogUtil.voip(TAG, "createDoubleStrange:" + phone);
        CallParams callParams = new CallParams(phone);
        createDoubleConfByParams(callParams, entry);
    }

    public void createDoubleCallById(final long imid, final int entry) {
        LogUtil.voip(TAG, "createDoubleCall:" + imid);
        CallParams callParams = new CallParams(imid);
        createDoubleConfByParams(callParams, entry);
    }

    /**
     * checkDoubleCallable may veto a phone-only call. Only a phone call contributes a member to
     * the type counts. lastCallInfo is replaced before permission is asked, so
     * showOngoingCallDialog can reuse its entry.
     */
    void createDoubleConfByParams(final CallParams params, final int entry) {
        if (!checkDoubleCallable(params)) {
            return;
        }
        CallInteractor.lastCallInfo = new VoiceParams(entry);
        List<ContactItem> members = null;
        if (params.hasPhones()) {
            members = new ArrayList<>();
            members.add(params.getContact());
        }
        countMemberTypes(false, CallInteractor.lastCallInfo, members);
        VoiceUtils.requestPermission(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> perms, Object[] tag) {
                int result = CallHandler.getInstance().startDoubleConf(params);
                // Results map as in createMultiCallFromMembers, except that result 1 uses the
                // no-network string. Result 3 leads to the ongoing-call dialog with these params.
                if (result == 1) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_network);
                } else if (result == 2) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_login);
                } else if (result == 3) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showOngoingCallDialog(currentCall, params, null);
                        }
                    }, 500L);
                } else if (result == 4) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_provation_over);
                } else if (result == 5) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_pstn_calling);
                } else if(result == 6) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showNoRecordError();
                        }
                    });
                }
            }

            @Override
            public void onPermissionDenied(
                    int requestCode, List<String> perms, Object[] tag, boolean[] isCancelable) {

            }
        });

    }

    /**
     * Classifies each item that has a phone number. A match in the app's phone contacts counts as
     * friend, a match in device contacts as local, and anything else as corp and is marked
     * unmatched. Items without a phone are skipped. The counts are stored only outside a call and
     * for entry 11, and zero counts never overwrite a field.
     */
    private void countMemberTypes(boolean isInCall, VoiceParams parmas, List<ContactItem> members) {
        int corpNum = 0;
        int friendNum = 0;
        int localNum = 0;
        if (members != null) {
            for (ContactItem ci : members) {
                if (ci == null || TextUtils.isEmpty(ci.getPhone())) {
                    continue;
                }
                if (PhoneContactLogic.getInstance().findContactByPhone(ci.getPhone()) != null) {
                    friendNum++;
                } else if (PhoneContacts.findContact(
                        HiApplication.getInstance(), ci.getPhone()) != null) {
                    localNum++;
                } else {
                    corpNum++;
                    ci.setUnmatched(true);
                }
            }
            // Example: entry 11 with three phones, one in app contacts, one in device contacts and
            // one in neither. That sets speed 1, pitch 1 and volume 1, and marks the third item
            // unmatched. The unmatched marking also happens when the counts are not stored.
            if (isInCall ||
                    parmas.getEntry() != 11) {
                return;
            }
            if (corpNum != 0) {
                parmas.setVolume(corpNum);
            }
            if (friendNum != 0) {
                parmas.setSpeed(friendNum);
            }
            if (localNum != 0) {
                parmas.setPitch(localNum);
            }
        }

    }

    /**
     * Authenticated users who are not top managers pass at once if their employee record has a
     * non-empty value for the attribute named by the fixed escaped string; their phones are kept.
     * With no imids the call is refused with a toast. With imids, any phones trigger a toast and
     * are cleared from the caller's list, but the call still goes ahead.
     */
    private boolean checkMultiCallPermissions(final List<Long> imids,
                                              final List<String> phones) {
        if (CorpLogic.getInstance().isCurrentCorpAuthed() && !CorpLogic.getInstance().isTopManager()) {
            EmployeeEntity entity = AccountUtil.getInstance().getNowUser().getEmployee();
            if (entity == null) {
                CommonUtils.showToast(R.string.no_tel_dial_number);
                return false;
            }
            // a landline number lets the user call anyone
            List<EmployeeAttrEntity> entityList = entity.parseAndGetEntities();
            // The first matching attribute with a non-empty first value ends the whole check with
            // true.
            for (EmployeeAttrEntity entityAttr : entityList) {
                if (TextUtils.equals(entityAttr.getName(), "\u5ea7\u673a")
                        && entityAttr.getValues() != null
                        && !TextUtils.isEmpty(entityAttr.getValues()[0])) {
                    return true;
                }
            }
        }
        if (imids == null || imids.isEmpty()) {
            if (!CorpLogic.getInstance().isOfficialCorp()) {
                CommonUtils.showToast(R.string.no_baiduer_recall_all_number);
            } else if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
                CommonUtils.showToast(R.string.no_auth_dial_number);
            } else {
                CommonUtils.showToast(R.string.no_tel_dial_number);
            }
            return false;
        } else {
            if (phones != null && !phones.isEmpty()) {
                if (!CorpLogic.getInstance().isOfficialCorp()) {
                    CommonUtils.showToast(R.string.no_baiduer_recall_number);
                } else if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
                    CommonUtils.showToast(R.string.no_auth_recall_number);
                } else {
                    CommonUtils.showToast(R.string.no_tel_recall_number);
                }
                phones.clear();
            }
            return true;
        }
    }

    /**
     * Non-phone members always pass. Phone members are refused outside the official corp, when not
     * authenticated, or for top managers while the dial-panel config is 0. Otherwise they need the
     * same employee attribute that checkMultiCallPermissions looks for.
     */
    private boolean checkMemberCallable(ConferenceMember member) {
        if (member.isPhoneMember()) {
            if (!CorpLogic.getInstance().isOfficialCorp()) {
                CommonUtils.showToast(R.string.no_baiduer_recall_all_number);
            } else if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
                CommonUtils.showToast(R.string.no_auth_dial_number);
            } else {
                if (CorpLogic.getInstance().isTopManager() &&
                        VoipConfig.voipTopmgrShowDialPanel == 0L) {
                    CommonUtils.showToast(R.string.no_tel_dial_number);
                } else {
                    EmployeeEntity entity = AccountUtil.getInstance().getNowUser().getEmployee();
                    if (entity == null) {
                        CommonUtils.showToast(R.string.no_tel_dial_number);
                        return false;
                    }
                    List<EmployeeAttrEntity> entityList = entity.parseAndGetEntities();
                    for (EmployeeAttrEntity entityAttr : entityList) {
                        if (TextUtils.equals(entityAttr.getName(), "\u5ea7\u673a")
                                && entityAttr.getValues() != null
                                && !TextUtils.isEmpty(entityAttr.getValues()[0])) {
                            return true;
                        }
                    }
                    CommonUtils.showToast(R.string.no_tel_dial_number);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Only calls by phone with no imid are checked; any call with an imid passes. The ladder of
     * refusals matches checkMemberCallable.
     */
    private boolean checkDoubleCallable(final CallParams params) {
        if (params.getImid() == 0L && params.hasPhones()) {
            if (!CorpLogic.getInstance().isOfficialCorp()) {
                CommonUtils.showToast(R.string.no_baiduer_recall_all_number);
            } else if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
                CommonUtils.showToast(R.string.no_auth_dial_number);
            } else {
                if (CorpLogic.getInstance().isTopManager() &&
                        VoipConfig.voipTopmgrShowDialPanel == 0L) {
                    CommonUtils.showToast(R.string.no_tel_dial_number);
                } else {
                    EmployeeEntity entity = AccountUtil.getInstance().getNowUser().getEmployee();
                    if (entity == null) {
                        CommonUtils.showToast(R.string.no_tel_dial_number);
                        return false;
                    }
                    List<EmployeeAttrEntity> entityList = entity.parseAndGetEntities();
                    for (EmployeeAttrEntity entityAttr : entityList) {
                        if (TextUtils.equals(entityAttr.getName(), "\u5ea7\u673a")
                                && entityAttr.getValues() != null
                                && !TextUtils.isEmpty(entityAttr.getValues()[0])) {
                            return true;
                        }
                    }
                    CommonUtils.showToast(R.string.no_tel_dial_number);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Works on the query instead of lists: same early pass for the employee attribute, same
     * refusal when there are no imids. Phones are cleared from the query before the toast, and the
     * call still goes ahead.
     */
    private boolean checkMultiCallable(final ConferenceQuery query) {
        if (CorpLogic.getInstance().isCurrentCorpAuthed() && !CorpLogic.getInstance().isTopManager()) {
            EmployeeEntity entity = AccountUtil.getInstance().getNowUser().getEmployee();
            if (entity == null) {
                CommonUtils.showToast(R.string.no_tel_dial_number);
                return false;
            }
            List<EmployeeAttrEntity> entityList = entity.parseAndGetEntities();
            for (EmployeeAttrEntity entityAttr : entityList) {
                if (TextUtils.equals(entityAttr.getName(), "\u5ea7\u673a")
                        && entityAttr.getValues() != null
                        && !TextUtils.isEmpty(entityAttr.getValues()[0])) {
                    return true;
                }
            }
        }

        if (!query.hasImids()) {
            if (!CorpLogic.getInstance().isOfficialCorp()) {
                CommonUtils.showToast(R.string.no_baiduer_recall_all_number);
            } else if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
                CommonUtils.showToast(R.string.no_auth_dial_number);
            } else {
                CommonUtils.showToast(R.string.no_tel_dial_number);
            }
            return false;
        } else {
            if (query.hasPhones()) {
                query.clearPhones();
                if (!CorpLogic.getInstance().isOfficialCorp()) {
                    CommonUtils.showToast(R.string.no_baiduer_recall_number);
                } else if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
                    CommonUtils.showToast(R.string.no_auth_recall_number);
                } else {
                    CommonUtils.showToast(R.string.no_tel_recall_number);
                }
            }
            return true;
        }
    }

    /**
     * After the permission is granted, the transfer result maps to toasts for 1, 2, 4 and 5 and to
     * the no-record dialog for 6; any other result is silent.
     */
    public void transfer(final long imid, final long tid, final long oppositeImid, final String cid) {
        LogUtil.voip(TAG, "transfer");
        VoiceUtils.requestPermission(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> perms, Object[] tag) {
                int result = CallHandler.getInstance().transferCall(imid, tid, oppositeImid, cid);
                if (result == 1) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_network);
                } else if (result == 2) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_login);
                } else if (result == 4) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_provation_over);
                } else if (result == 5) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_pstn_calling);
                } else if(result == 6) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showNoRecordError();
                        }
                    });
                }
            }

            @Override
            public void onPermissionDenied(
                    int requestCode, List<String> perms, Object[] tag, boolean[] isCancelable) {

            }
        });

    }

    /**
     * Starts from the member chooser with entry 0.
     */
    public void startMultiConfFromCard(final long tid) {
        LogUtil.voip(TAG, "startMultiConfFromCard");
        queryMultiConfBeforeCall(tid, 0);
    }

    /**
     * With no call, opens the contact picker at once. Otherwise a confirm dialog is shown on the
     * calling thread; its right button ends the call with code 4 and userReject true, then opens
     * the picker 300 ms later. Dismissing it clears only currentDialog, not the queued error.
     */
    public void startNewMultiCall(final Context activity) {
        LogUtil.voip(TAG, "startNewMultiCall");
        if (null == currentCall) {
            new ActivityNavigator.ContactsSelectBuilder(activity)
                    .setStartFrom("start_from_value_menu_voice")
                    .setSelectMemberNum(1)
                    .setSelectMemberMaxNum(10)
                    .start();
        } else {
            final String title = mContext.getResources().getString(R.string.title_dialog_title);
            final String text =
                    mContext.getResources().getString(R.string.voice_call_ongoing_create_hint);
            final String leftButton = mContext.getResources().getString(R.string.voice_call_cancel);
            final String rightButton =
                    mContext.getResources().getString(R.string.voice_call_confirm);
            DialogLogic.DialogCallback callback = new DialogLogic.DialogCallback() {
                @Override
                public boolean rightLogic() {
                    InCallPresenter.getInstance()
                            .endCall(4, true, false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new ActivityNavigator.ContactsSelectBuilder(activity)
                                    .setStartFrom("start_from_value_menu_voice")
                                    .setSelectMemberNum(1)
                                    .setSelectMemberMaxNum(10)
                                    .start();
                        }
                    }, 300L);
                    return true;
                }

                @Override
                public boolean leftLogic() {
                    return true;
                }
            };
            currentDialog = DialogLogic.getInstance().showTwoButtonDialog(title, text, leftButton,
                    rightButton, callback);
            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    currentDialog = null;
                }
            });
        }
    }

    /**
     * Does nothing when there is no top activity.
     */
    void showNoRecordError() {
        if (BaseActivity.getTopActivity() != null) {
            showCreateErrorNoRecord(BaseActivity.getTopActivity());
        }
    }

    void showCreateErrorNoRecord(Context activity) {
        String text = mContext.getResources().getString(R.string.create_error_no_record);
        String rightText = mContext.getResources().getString(R.string.ok);
        DialogLogic.getInstance().showContextDialog(activity, null, text, rightText, null);
    }

    /**
     * Nothing is shown when there is no ongoing call. Confirming ends it with code 4, then after
     * 800 ms reruns the original request with lastCallInfo's entry, or 0 if there is none. For
     * example, createDoubleConfByParams gets result 3, the dialog opens after 500 ms, confirming
     * calls endCall(4), and 800 ms later createDoubleConfByParams runs again with the same params.
     */
    void showOngoingCallDialog(ConferenceCall ongoing, final CallParams params, final ConferenceQuery query) {
        if (ongoing != null) {
            final String title = mContext.getResources().getString(R.string.title_dialog_title);
            final String text =
                    mContext.getResources().getString(R.string.voice_call_ongoing_create_hint);
            final String leftButton = mContext.getResources().getString(R.string.voice_call_cancel);
            final String rightButton =
                    mContext.getResources().getString(R.string.voice_call_confirm);
            DialogLogic.DialogCallback callback = new DialogLogic.DialogCallback() {
                @Override
                public boolean rightLogic() {
                    endCall(4, true, false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (params != null) {
                                createDoubleConfByParams(params, CallInteractor.lastCallInfo != null ? CallInteractor.lastCallInfo.getEntry() : 0);
                            } else if (query != null) {
                                createMultiCallFromMembers(query, CallInteractor.lastCallInfo != null ? CallInteractor.lastCallInfo.getEntry() : 0);
                            }
                        }
                    }, 800L);
                    return true;
                }

                @Override
                public boolean leftLogic() {
                    return true;
                }
            };
            currentDialog = DialogLogic.getInstance().showTwoButtonDialog(title, text, leftButton,
                    rightButton, callback);
            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    currentDialog = null;
                }
            });
        }
    }

    /**
     * A partial wake lock keeps the CPU running during the call. The Wi-Fi lock is created only if
     * Wi-Fi is enabled at that moment. Both wake and Wi-Fi locks are reference-counted by default,
     * so acquiring only when not held keeps one release in releaseWakeLock enough.
     */
    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "VoiceApp:InCallPresenterWakeLock");
            }
        }
        if (null == wifiLock) {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                wifiLock = wifiManager.createWifiLock("InCallPresenterWifiLock");
            }
        }
        if (null != wakeLock && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (null != wifiLock && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * Releases only locks that are held, so calling it without a matching acquire does no harm.
     */
    private void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (null != wifiLock && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Tells the screen about the free-data change; the probe listener also gets the call's
     * direction, and only while a call exists.
     */
    public void notifyFreeDataStatus(boolean isFreeDataOn, boolean isPstnCalling, boolean isCalling) {
        if (null != inCallActivity) {
            inCallActivity.onFreeDataStatusChanged(isFreeDataOn, isPstnCalling, isCalling);
        }
        if (null != networkProbeListener && currentCall != null) {
            networkProbeListener.onActiveStateChanged(isFreeDataOn, currentCall.getDirection());
        }
    }

    /**
     * checkMemberCallable may veto phone members. The request goes through recallMember on the
     * current slot and id, and results 1 and 2 produce toasts.
     */
    public void removeMember(ConferenceMember member) {
        if (checkMemberCallable(member)) {
            if (null != currentCall && callInteractor != null) {
                int result = callInteractor.recallMember(currentCall.getSlot(), currentCall.getId(),
                        member);
                if (result == 1) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_network);
                } else if (result == 2) {
                    CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_login);
                }
            }
        }
    }

    /**
     * Wraps the single member in a ManageRequest built from the current call's type, id, cid and
     * room key; results 1 and 2 produce toasts.
     */
    public void sendMemberRequest(String id, ConferenceMember member) {
        if (currentCall != null) {
            List<ConferenceMember> members = new ArrayList<>();
            members.add(member);
            int result = CallHandler.getInstance().transferRequest(new ManageRequest(
                    currentCall.getConfType(),
                    currentCall.getId(), currentCall.getCid(),
                    currentCall.getRoomKey(), id, members));

            if (result == 1) {
                CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_network);
            } else if (result == 2) {
                CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_login);
            }
        }
    }

    /**
     * Sends the mute flag with the call's cid and room key; results 1 and 2 produce toasts.
     * Nothing happens without a call.
     */
    public void muteSelf(boolean muted) {
        LogUtil.voip(TAG, "muteSelf:" + muted);
        if (currentCall != null) {
            StatusRequest sr = new StatusRequest(muted,
                    currentCall.getCid(),
                    currentCall.getRoomKey());
            int result = CallHandler.getInstance().queryCallStatus(sr);

            if (result == 1) {
                CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_network);
            } else if (result == 2) {
                CommonUtils.showCustomToastShortRes(R.string.error_create_voice_no_login);
            }
        }
    }

    /**
     * Matches by imid, so every member of the call with that imid is updated. Nothing happens
     * without a current call.
     */
    private void setMemberState(ConferenceMember member, int status) {
        if (currentCall != null) {
            List<ConferenceMember> members = currentCall.getMembers();
            for (ConferenceMember m : members) {
                if (m.imid == member.imid) {
                    m.setState(status);
                }
            }
        }
    }

    private void resetMemberMute(ConferenceMember member) {
        if (currentCall != null) {
            List<ConferenceMember> members = currentCall.getMembers();
            for (ConferenceMember m : members) {
                if (m.imid == member.imid) {
                    m.setMute(0);
                }
            }
        }
    }

    private void setMembersState(List<ConferenceMember> members, int status) {
        if (members != null) {
            for (ConferenceMember member : members) {
                setMemberState(member, status);
            }
        }
    }

    private void setMemberStatusCode(ConferenceMember member, int code) {
        if (currentCall != null) {
            List<ConferenceMember> members = currentCall.getMembers();
            for (ConferenceMember m : members) {
                if (m.imid == member.imid) {
                    m.setStatusCode(code);
                }
            }

        }
    }

    /**
     * Media-button presses all lead to one action. An incoming call is joined: a double call by
     * its primary member's imid, otherwise by room key. An active or connected call ends with code
     * 1, and other states are ignored. The call is held weakly so the session does not keep a
     * finished call alive.
     */
    static class MediaCallback implements MediaSessionCompat.MediaControlCallback {
        final WeakReference<ConferenceCall> sessionCall;

        MediaCallback(ConferenceCall call) {
            sessionCall = new WeakReference<>(call);
        }

        @Override
        public void onPause() {
            handlePlayAction();
        }

        @Override
        public void onPlay() {
            handlePlayAction();
        }

        @Override
        public void onPlayPause() {
            handlePlayAction();
        }

        void handlePlayAction() {
            ConferenceCall call = sessionCall.get();
            if (null != call) {
                if (call.getState() == ConferenceCall.CallState.INCOMING) {
                    if (call.getConfType() == ConferenceCall.CallType.DOUBLE) {
                        InCallPresenter.getInstance().getCallInteractor().startDoubleJoin(
                                call.getPrimaryMember().imid);
                    } else {
                        InCallPresenter.getInstance().getCallInteractor().startMultiJoin(call.getRoomKey());
                    }
                } else if (call.getState() == ConferenceCall.CallState.ACTIVE) {
                    InCallPresenter.getInstance().endCall(
                            1, false, false);
                } else if (call.getState() == ConferenceCall.CallState.CONNECTED) {
                    InCallPresenter.getInstance().endCall(
                            1, false, false);
                }
            }
        }
    }

    /**
     * A main-looper handler that, after a delay, shows the two-button recall prompt. Its right
     * callback recreates the call with entry 0 when any imids or phones remain. A zero-number tid
     * goes through createMultiCall, where one callee becomes a double call; other tids go through
     * createMultiCallWithId, which passes only the imids.
     */
    static class DelayedRecallHandler extends Handler {
        final List<Long> recallMemberImids;
        final Long conferenceId;
        final List<String> phones;
        final Runnable runnable;

        DelayedRecallHandler(final long tid, final List<Long> imids,
                             final List<String> phones) {
            super(Looper.getMainLooper());
            this.recallMemberImids = imids;
            this.conferenceId = tid;
            this.phones = phones;
            this.runnable = new Runnable() {
                @Override
                public void run() {
                    String content = HiApplication.context.getResources().getString(R.string.multi_no_one_join);
                    String verify = HiApplication.context.getResources().getString(R.string.voice_call_cancel);
                    String cancel = HiApplication.context.getResources().getString(R.string.multi_no_one_join_recall);
                    DialogLogic.DialogCallback verifyCallback = new DialogLogic.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            if ((imids != null && !imids.isEmpty()) ||
                                    (phones != null && !phones.isEmpty())) {
                                if (VoiceUtils.isZeroNumber(tid)) {
                                    InCallPresenter.getInstance().createMultiCall(
                                            imids, DelayedRecallHandler.this.phones,
                                            0);
                                } else {
                                    InCallPresenter.getInstance().createMultiCallWithId(tid,
                                            imids, 0);
                                }
                            }
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            return true;
                        }
                    };
                    DialogLogic.getInstance().showTopTwoButtonDialog(null, content,
                            verify, cancel, verifyCallback, false);
                }
            };
        }

        void postDelayedPrompt(long delay) {
            postDelayed(runnable, delay);
        }
    }

    /**
     * get(0) requires a non-empty list, and the user is removed from the list passed in when
     * listed first. Members are split into phone numbers and imids. For example, [self, A, phone
     * member B] gives imids [A] and phones [B's number], and the prompt appears 2.5 s later.
     */
    private void scheduleRecallPrompt(List<ConferenceMember> members, long tid) {
        if (members.get(0).imid == AccountUtil.getInstance().getImid()) {
            members.remove(0);
        }
        List<Long> recallMembers = new ArrayList<>();
        List<String> phones = new ArrayList<>();
        for (ConferenceMember member : members) {
            if (member.isPhoneMember()) {
                phones.add(member.phoneNumber);
            } else {
                recallMembers.add(member.imid);
            }
        }
        new DelayedRecallHandler(tid, recallMembers, phones).postDelayedPrompt(2500L);
    }

    /**
     * If the in-call screen is on top, the notice goes on the activity beneath it, and nothing is
     * shown when there is none. Otherwise it goes on the top activity.
     */
    @Override
    public void onClosed() {
        String content = mContext.getResources().getString(R.string.kick_out);
        String transfer = mContext.getResources().getString(R.string.transfer_to_hibox_ok);
        BaseBridgeActivity topActivity = BaseActivity.getTopActivity();
        if (topActivity instanceof InCallActivity) {
            BaseBridgeActivity secondActivity = BaseActivity.getSecondActivity();
            if(secondActivity != null) {
                DialogLogic.getInstance().showContextDialog(secondActivity,
                        null, content, transfer, null);
            }
        } else {
            DialogLogic.getInstance().showContextDialog(topActivity,
                    null, content, transfer, null);
        }
    }
}
