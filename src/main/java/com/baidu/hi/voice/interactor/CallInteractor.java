/*
 * Drives the client side of voice calls, one current call at a time. Public methods turn user
 * actions into requests on the shared protocol channel, and the on... handlers take the channel's
 * responses and notifies, move the current call through its states and tell the listener after
 * each change. Shared state is the current call, a pending second incoming call, the set of
 * in-call topics and six lists of pending callbacks, and many entry points synchronize on this
 * object. Asynchronous queries return a sequence number. A callback holding that number waits in
 * its list until the matching response arrives, or until a delayed daemon-thread task, keyed by an
 * integer what code, clears the list on timeout. Calls are torn down either at once through
 * release or, via releaseWhenIdle, after a short delay; release also cancels the call-scoped
 * timers and drops the call object.
 */
package com.baidu.hi.voice.interactor;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.baidu.hi.HiApplication;
import com.baidu.hi.cache.FriendCache;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.report.VoipNotifyReport;
import com.baidu.hi.voice.conference.AddMemberNotify;
import com.baidu.hi.voice.conference.AddMemberResult;
import com.baidu.hi.voice.conference.CallProtocolChannel;
import com.baidu.hi.voice.conference.ConfListFilter;
import com.baidu.hi.voice.conference.ConferenceCodeNotify;
import com.baidu.hi.voice.conference.ConferenceEntriesInfo;
import com.baidu.hi.voice.conference.ConferenceExitNotify;
import com.baidu.hi.voice.conference.ConferenceFlagNotify;
import com.baidu.hi.voice.conference.ConferenceJoinInfo;
import com.baidu.hi.voice.conference.ConferenceListManager;
import com.baidu.hi.voice.conference.ConferenceListNotify;
import com.baidu.hi.voice.conference.ConferenceMemberSync;
import com.baidu.hi.voice.conference.ConferenceModeInfo;
import com.baidu.hi.voice.conference.ConferenceNotifyBase;
import com.baidu.hi.voice.conference.ConferenceSessionHandle;
import com.baidu.hi.voice.conference.ConferenceSessionInfo;
import com.baidu.hi.voice.conference.IdAllocResult;
import com.baidu.hi.voice.conference.ConferenceSession;
import com.baidu.hi.voice.conference.ManageState;
import com.baidu.hi.voice.conference.MemberSnapshotNotify;
import com.baidu.hi.voice.conference.MuteNotify;
import com.baidu.hi.voice.conference.RejectNotify;
import com.baidu.hi.voice.conference.SeqAckNotify;
import com.baidu.hi.voice.conference.StatusNotify;
import com.baidu.hi.voice.conference.VideoAbilityInfo;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceCall.CallType;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.ManageEntity;
import com.baidu.hi.voice.entities.PhoneUser;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;
import com.baidu.hi.voice.request.CallParams;
import com.baidu.hi.voice.request.ConferenceQuery;
import com.baidu.hi.voice.request.ContactItem;
import com.baidu.hi.voice.request.InviteRequest;
import com.baidu.hi.voice.request.JoinRecordRequest;
import com.baidu.hi.voice.request.ManageRequest;
import com.baidu.hi.voice.request.MemberQueryRequest;
import com.baidu.hi.voice.request.OfflineQueryRequest;
import com.baidu.hi.voice.request.RejectRequest;
import com.baidu.hi.voice.request.StatusRequest;
import com.baidu.hi.voice.utils.CallbackList;
import com.baidu.hi.voice.utils.ConferenceContactsSource;
import com.baidu.hi.voice.utils.ContactInfoProvider;
import com.baidu.hi.voice.utils.WorkThreadHandler;
import com.baidu.hi.voice.utils.VoiceDaemonService;
import com.baidu.hi.voice.utils.VoiceDaemonThread;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.kx.util.UtilPinyin;
import com.baidu.speech.mediasdk.RTInterphone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements ModeListener so the channel can deliver network probe results through onModeChanged,
 * which passes them to every registered probe callback.
 */
public class CallInteractor implements ModeListener {

    private static final String TAG = "CallInteractor";

    /** Entry parameters of the last call, used for reporting. */
    public static VoiceParams lastCallInfo;

    /** Cids of calls rejected because the phone is not available. */
    public static final HashSet<Long> rejectedCids = new HashSet<>();

    /** The current call. */
    ConferenceCall currentCall;

    /** The call listener. */
    ConferenceListener callListener;

    /** The voip client. */
    CallProtocolChannel voipClient;

    /**
     * Source of slot ids for createCall. It starts at 1, and createCall wraps the successor of
     * Integer.MAX_VALUE back to 1, so the values handed out are always in 1..Integer.MAX_VALUE and
     * never 0 or negative.
     */
    private final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Contact lookups go through this singleton provider: findMember, getCurrentMember,
     * cacheMember and getTopicName. The current member's imid is what many notify handlers compare
     * against to tell whether an entity or peer is this user.
     */
    final ConferenceContactsSource memberCache = ContactInfoProvider.getInstance();

    /**
     * Set true by markAvailable whenever a new call object is created and by a forced create
     * response. Set false when a create response fails with any code other than 52. isAvailable
     * only reads it.
     */
    private boolean available = true;

    /** An incoming call that arrived while another call is in progress. */
    private ConferenceNotifyBase pendingIncoming = null;

    /**
     * Topics known to be in a call, stored as ConferenceInfo entries that hold an id and a cid.
     * addInCallTopic checks ids before adding, so ids stay unique even though a HashSet of objects
     * would not enforce that by itself. Every add, remove or clear is announced through
     * onTimerChanged.
     */
    private final HashSet<ConferenceInfo> inCallTopics = new HashSet<>();

    /**
     * Pending batch conference-state queries. Each entry checks the seq of a response and removes
     * itself on a match. onBatchQueryTimeout clears the whole list.
     */
    final CallbackList<BatchStateCallback> batchCallbacks = new CallbackList<>();

    /**
     * Pending member-list queries from refreshInCallMember, queryInCallMember, onJoinResponse and
     * onJoinNotify. They share what code 38, so a matching response that removes 38 cancels the
     * timer for every pending member query, and a timeout clears them all.
     */
    final CallbackList<MemberCallback> memberCallbacks = new CallbackList<>();

    /**
     * Pending user-conference queries registered by the start... methods and DialProbeCallback.
     * The what 40 timeout runs onUsrConfTimeout, which clears every entry, not only the one it was
     * scheduled for.
     */
    final CallbackList<UsrConfCallback> usrConfCallbacks = new CallbackList<>();

    /**
     * Pending contact queries. onContactQueryFinished hands each response to every entry, and
     * entries whose seq does not match log and ignore it. Some entries have no timeout at all,
     * such as the RingbackCallback ones.
     */
    final CallbackList<ContactCallback> contactCallbacks = new CallbackList<>();

    /**
     * Each probe path clears this list before adding, so the paths shown keep at most one probe
     * callback at a time. A probe result is then handled with the probe type of the latest
     * attempt.
     */
    final CallbackList<ProbeCallback> probeCallbacks = new CallbackList<>();

    /**
     * Pending phone-number id allocations. The what 48 timeout runs onIdAllocTimeout, which clears
     * the list and hands the timed-out callback to the listener.
     */
    final CallbackList<IdAllocCallback> idAllocCallbacks = new CallbackList<>();

    /**
     * Read only by ConferenceInfo.getPayloadType, to pick the payload codec for create, join and
     * accept requests. updateRingMode uses the application context instead.
     */
    final Context mContext;

    /**
     * Instantiates a new call interactor.
     *
     * @param mContext the context
     * @param callListener the call listener
     */
    public CallInteractor(Context mContext, ConferenceListener callListener) {
        this.mContext = mContext;
        setCallListener(callListener);
        // Binds to the channel singleton. The next line registers this instance with it, and that
        // registration is what routes channel responses into the handlers here. setVoipClient
        // replaces the field but does not register again.
        setVoipClient(CallProtocolChannel.getInstance());
        voipClient.setInteractor(this);
    }

    /**
     * Returns the live set, not a copy. Callers see, and can change, the same set that
     * addInCallTopic, removeInCallTopic and clearInCallTopic maintain.
     */
    public HashSet<ConferenceInfo> getInCallTopics() {
        return inCallTopics;
    }

    /**
     * Sets the call listener.
     *
     * @param callListener the new call listener
     */
    public void setCallListener(ConferenceListener callListener) {
        this.callListener = callListener;
    }

    /**
     * Sets the voip client.
     *
     * @param voipClient the new voip client
     */
    public void setVoipClient(CallProtocolChannel voipClient) {
        this.voipClient = voipClient;
    }

    /**
     * Queries offline joinable conferences.
     */
    public int queryOfflineConfList(OfflineQueryRequest request) {
        LogUtil.voip(TAG, "queryOfflineConfList");
        // The force-refresh flag travels inside the filter. The method always returns 0 because
        // the result arrives later: onQueryOfflineIncomingCallFinished receives a ConfListFilter
        // and passes it to the listener's onCreateResult.
        ConfListFilter filter = new ConfListFilter(request.isForceRefresh());
        voipClient.queryConfList(request.getUid(), request.getTime(),
                request.getIndex(), request.getLimit(), filter);
        return 0;
    }

    public void onQueryOfflineIncomingCallFinished(ConfListFilter filter) {
        LogUtil.voip(TAG, "onQueryOfflineIncomingCallFinished");
        callListener.onCreateResult(filter);
    }

    public synchronized void onManageResponse(ManageState response) {
        LogUtil.voip(TAG, "onManageResponse:" + response.getAction());
        // Cancels the what 37 watchdog armed by manage and requestStatus. Without this, the
        // listener would get onLeftConference 3 or 15 seconds later even though a response did
        // come.
        VoiceDaemonThread.getInstance().removeMessages(37);
        // Past this point, trans_pstn responses and every response that arrives with no current
        // call are ignored. Otherwise one branch picks a notice level, 1 for a host response, 2
        // for mode 56 and 4 for mode 70, and the member list is then refreshed.
        if (currentCall != null && !"trans_pstn".equals(response.getAction())) {
            if (response.isHost()) {
                // A locked host response returns early, before any notice and before the member
                // refresh.
                if (response.isLocked()) {
                    return;
                }
                if (callListener != null) {
                    callListener.onNotice(response.getAction(), 1);
                }
            } else {
                int errorCode = response.getMode();
                // Mode 56 ends the call when the first managed entity carries code 2: the state
                // becomes DISCONNECTED, the listener hears onCallEnded, and release drops the call
                // at once. Any other mode-56 response only raises notice 2.
                if (errorCode == 56) {
                    if (response.getManageEntities().get(0).getCode() == 2) {
                        currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                        if (callListener != null) {
                            callListener.onCallEnded();
                        }
                        release(currentCall.getSlot());
                        return;
                    }
                    if (callListener != null) {
                        callListener.onNotice(response.getAction(), 2);
                    }
                } else if (errorCode == 70 && callListener != null) {
                    callListener.onNotice(response.getAction(), 4);
                }
            }
            // Every path that does not return ends in a fresh member query, so the member list
            // reflects the managed change.
            refreshInCallMember();
        }
    }

    public synchronized void onManageNotify(ConferenceSession notify) {
        LogUtil.voip(TAG, "onManageNotify:" + notify.getAction());
        // Skipped when there are no entities, or while the current call is a double call. A null
        // current call still lets the switch run; each branch guards on the call itself, and
        // remove_member can still record a removal with no call.
        if (notify.getManageEntities() != null && !notify.getManageEntities().isEmpty()
                && (currentCall == null || !currentCall.isDoubleConf())) {
            switch (notify.getAction()) {
                // remove_member: only entities with code 0 count. Each is dropped from invitedIds.
                // If the entity is this user, the removal is recorded and the call is ended and
                // released. Otherwise the matching member leaves the member list.
                case "remove_member":
                    for (ManageEntity entity : notify.getManageEntities()) {
                        if (entity.getCode() == 0) {
                            if (currentCall != null) {
                                currentCall.invitedIds.remove(entity.getImid());
                            }
                            if (entity.getImid() == memberCache.getCurrentMember().imid) {
                                // The connected duration is reported as 0 when no call exists.
                                // Otherwise it is SystemClock.elapsedRealtime minus the call's
                                // connected time.
                                VoipRecordLogic.recordRemovedCall(notify,
                                        currentCall != null
                                                ? SystemClock.elapsedRealtime() - currentCall.getConnectedTime() : 0L);
                                LogUtil.voip(TAG, "\u6211\u88abT\u4e86");
                                if (currentCall != null && callListener != null) {
                                    callListener.onKickedOut();
                                    currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                                    callListener.onCallEnded();
                                    release(currentCall.getSlot());
                                }
                                if (callListener != null) {
                                    callListener.onHoldChanged();
                                }
                                // This break leaves the for loop over entities, so entities listed
                                // after this user's own removal are not processed.
                                break;
                            }
                            if (currentCall != null) {
                                for (ConferenceMember member : currentCall.getMembers()) {
                                    if (member.imid == entity.getImid()) {
                                        LogUtil.voip(TAG,
                                                "\u522b\u4eba\u88abT\u4e86\uff0c\u6211\u8981\u6539\u5b83\u7684\u72b6\u6001");
                                        // The member is removed during the for-each and break
                                        // follows at once, so the iterator is not advanced again
                                        // after the list changed.
                                        currentCall.getMembers().remove(member);
                                        LogUtil.d(TAG,
                                                "onManageNotify::  mCall.getMultiMembersCount():"
                                                        + currentCall.countOtherMembers());
                                        // When only one other member remains, the multi call is
                                        // flagged passive and the listener hears onCallRejected.
                                        if (currentCall.countOtherMembers() == 1 && callListener != null) {
                                            currentCall.setPassive(true);
                                            callListener.onCallRejected();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                // cancel_add withdraws an invitation. If it targets this user while the call is
                // still INCOMING, the call ends and is released when idle. For another member, the
                // matching entry gets command 1000.
                case "cancel_add":
                    if (currentCall != null) {
                        for (ManageEntity entity : notify.getManageEntities()) {
                            if (entity.getCode() == 0) {
                                currentCall.invitedIds.remove(entity.getImid());
                                if (entity.getImid() == memberCache.getCurrentMember().imid) {
                                    if (currentCall.getState() == ConferenceCall.CallState.INCOMING) {
                                        LogUtil.voip(TAG,
                                                "\u6211\u88ab\u79fb\u9664\u547c\u53eb\u4e86\uff0c\u4e0d\u80fd\u54cd\u94c3\u4e86");
                                        currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                                        if (callListener != null) {
                                            callListener.onCallEnded();
                                        }
                                        releaseWhenIdle(currentCall);
                                    }
                                    // continue skips the member search for this user's own entity,
                                    // whether or not the ringing call was ended.
                                    continue;
                                }
                                for (ConferenceMember member : currentCall.getMembers()) {
                                    if (member.imid == entity.getImid()) {
                                        LogUtil.voip(TAG,
                                                "\u79fb\u9664\u547c\u53eb\u6210\u529f:" + entity.getCode());
                                        if (entity.getCode() == 0) {
                                            member.setCommand(1000);
                                            break;
                                        }
                                        if (entity.getCode() == 4) {
                                            member.setCommand(4);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                // mute and unmute share one branch. Only entity codes 0 and 6 apply. mute maps to
                // 1 and unmute to 100, both for this user's own notice through onMuteTypeChanged
                // and for another member's stored mute value.
                case "mute":
                case "unmute":
                    if (currentCall != null) {
                        for (ManageEntity entity : notify.getManageEntities()) {
                            if (entity.getCode() != 0 && entity.getCode() != 6) {
                                continue;
                            }
                            if (entity.getImid() == memberCache.getCurrentMember().imid) {
                                LogUtil.voip(TAG,
                                        "\u6211\u88ab\u4e3b\u53eb\u64cd\u4f5c\u9ea6\u514b\u98ce\u4e86:" + notify.getAction());
                                if (callListener != null) {
                                    callListener.onMuteTypeChanged(true, "mute".equals(notify.getAction()) ? 1 : 100);
                                }
                                continue;
                            }
                            for (ConferenceMember member : currentCall.getMembers()) {
                                if (member.imid == entity.getImid()) {
                                    LogUtil.voip(TAG,
                                            "\u522b\u4eba\u9ea6\u514b\u98ce\u72b6\u6001\u53d8\u4e86:" + notify.getAction());
                                    member.setMute("mute".equals(notify.getAction()) ? 1 : 100);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                // trans_pstn copies the new phone type and number onto the matching member for
                // each code-0 entity, so a later PSTN redirect uses them.
                case "trans_pstn":
                    if (currentCall != null && notify.getManageEntities() != null) {
                        for (ManageEntity entity : notify.getManageEntities()) {
                            if (entity.getCode() == 0) {
                                for (ConferenceMember member : currentCall.getMembers()) {
                                    if (member.imid == entity.getImid()) {
                                        member.phoneType = entity.getPhoneType();
                                        member.phoneNumber = entity.getPhone();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // After any action, a multi call triggers onCallRinging so the member view can update.
            // This also runs for actions that fell into default.
            if (currentCall != null && callListener != null && currentCall.getConfType() == CallType.MULTI) {
                callListener.onCallRinging();
            }
        }
    }

    public void queryOfflineConfState(boolean flag, List<ConferenceInfo> confs) {
        LogUtil.voip(TAG, "queryOfflineConfState");
        // The seq returned by the channel ties the ConfStateCallback to its response. flag and
        // confs travel with the callback, and confs is updated in place when a self-hosted answer
        // comes.
        int seq = batchQueryConfState(confs);
        batchCallbacks.add(new ConfStateCallback(seq, flag, confs));
        // A 15 s what 36 task runs onBatchQueryTimeout, unless ConfStateCallback removes 36 when a
        // matching response arrives.
        VoiceDaemonThread.getInstance().sendTask(
                new WorkThreadHandler.WhatRunnable(36) {
                    @Override
                    public void run() {
                        onBatchQueryTimeout();
                    }
                },
                15000L);
    }

    private int batchQueryConfState(List<ConferenceInfo> confs) {
        LogUtil.voip(TAG, "batchQueryConfState");
        return voipClient.queryConferences(confs);
    }

    /**
     * Starts the network probe and the user conference query for a double call.
     * Returns -1 when the callee has to be looked up first.
     */
    private int probeAndQueryConf(CallParams params, NetworkProbeType networkProbeType) {
        // A double call object is built only when none exists. An existing call is reused as it
        // is, and only its state and probe callbacks are reset below.
        if (currentCall == null) {
            ConferenceMember member;
            // A non-zero imid names a known user. With imid 0 the callee is a bare phone number
            // taken from the params' contact.
            if (params.getImid() != 0L) {
                member = memberCache.findMember(params.getImid());
                // Unknown imid: the callee is looked up first, and -1 is returned so the caller
                // schedules nothing. DialProbeCallback later creates the call and starts the probe
                // and query on its own.
                if (member == null) {
                    int seq = queryContactSeq(params.getImid());
                    ContactCallback callback = new DialProbeCallback(
                            seq, params.getImid(), networkProbeType);
                    contactCallbacks.add(callback);
                    // After 3 s without an answer (DialProbeCallback cancels what 47) every pending
                    // contact callback is dropped, not only this one, and the listener gets this
                    // callback as a raw event.
                    VoiceDaemonThread.getInstance().sendTask(
                            new WorkThreadHandler.WhatRunnable(47) {
                                @Override
                                public void run() {
                                    contactCallbacks.clear();
                                    callListener.onRawEvent(callback);
                                }
                            },
                            3000L);
                    return -1;
                }
            } else {
                member = new ConferenceMember();
                member.phoneNumber = params.getContact().getPhone();
            }
            // Every new call object follows the pair markAvailable then createCall, so
            // availability is reset and the call gets a fresh slot and a report seeded from
            // lastCallInfo.
            markAvailable();
            currentCall = createCall();
            currentCall.setConfType(CallType.DOUBLE);
            currentCall.setPeerMember(member);
            currentCall.setCurrentMember(
                    ContactInfoProvider.getInstance().getCurrentMember());
            callListener.onEntityAdded(currentCall);
        }
        // onUsrConfTimeout checks for NETWORK_PROBING before ending a call, and
        // NetworkProbeCallback turns it into INCOMING for incoming probes.
        currentCall.setState(ConferenceCall.CallState.NETWORK_PROBING);
        // onCallEnded is called here, and throughout this class, after state changes of every
        // kind, including ones that start or connect a call.
        callListener.onCallEnded();
        LogUtil.voip(TAG, "queryUsrConf and networkProbe");
        ProbeCallback callback = new NetworkProbeCallback(networkProbeType);
        // Clearing the list first keeps a single probe callback, so a probe result is handled with
        // this attempt's probe type.
        probeCallbacks.clear();
        probeCallbacks.add(callback);
        // Returns the user-conference query seq, which the caller wraps in a UsrConfCallback with
        // a 3 s timeout.
        return queryUsrConf();
    }

    private int probeAndQueryConf(NetworkProbeType networkProbeType) {
        // Multi variant: there is no callee lookup, so it never returns -1. A new call gets type
        // MULTI and no members.
        if (currentCall == null) {
            markAvailable();
            currentCall = createCall();
            currentCall.setConfType(CallType.MULTI);
            callListener.onEntityAdded(currentCall);
        }
        currentCall.setState(ConferenceCall.CallState.NETWORK_PROBING);
        callListener.onCallEnded();
        LogUtil.voip(TAG, "queryUsrConf and networkProbe");
        ProbeCallback probeCallback = new NetworkProbeCallback(networkProbeType);
        probeCallbacks.clear();
        probeCallbacks.add(probeCallback);
        return queryUsrConf();
    }

    /**
     * Queries the conferences the user is currently in.
     */
    int queryUsrConf() {
        LogUtil.voip(TAG, "queryUsrConf");
        // The returned seq is what each UsrConfCallback subclass compares with the seq of
        // ConferenceListManager.
        return voipClient.queryUserConference();
    }

    public int queryConfMember(CallType type, long id, long cid,
                               String roomKey, int startIndex, int step,
                               long timestamp) {
        LogUtil.voip(TAG, "queryConfMember");
        // The channel takes 1 for a double call and 0 for every other type, including
        // DOUBLE_TO_MULTI.
        int confType = type == CallType.DOUBLE ? 1 : 0;
        return voipClient.syncMembers(confType, id, cid, roomKey, startIndex,
                step, timestamp);
    }

    public int transfer(long uid, long cid, long timestamp, String sid) {
        LogUtil.voip(TAG, "transfer");
        // Returns 3 while any call object exists, even a disconnected one not yet released. 0
        // means the transfer request was sent.
        if (currentCall != null) {
            return 3;
        }
        voipClient.transfer(uid, cid, timestamp, sid);
        return 0;
    }

    void scheduleUsrConfTimeout(final UsrConfCallback callback) {
        // 3 s what 40 task. Each UsrConfCallback subclass removes what 40 on its matching
        // response, so only an unanswered query reaches onUsrConfTimeout.
        VoiceDaemonThread.getInstance().sendTask(
                new WorkThreadHandler.WhatRunnable(40) {
                    @Override
                    public void run() {
                        onUsrConfTimeout(callback);
                    }
                },
                3000L);
    }

    /**
     * Starts a double call using the given params.
     *
     * @param params the call params
     */
    public synchronized int startDoubleConf(CallParams params) {
        LogUtil.voip(TAG, "startDoubleConf");
        // A seq of -1 means the callee lookup is running, and DialProbeCallback will register its
        // own DoubleCallUsrConfCallback, so nothing more is done here. 0 is returned in both
        // cases.
        int seq = probeAndQueryConf(params, NetworkProbeType.TYPE_DIAL);
        if (seq == -1) {
            return 0;
        }
        UsrConfCallback callback = new DoubleCallUsrConfCallback(seq, params);
        usrConfCallbacks.add(callback);
        scheduleUsrConfTimeout(callback);
        return 0;
    }

    public synchronized int startSingleDial(JoinRecordRequest request) {
        // Uses the multi probe path, so a newly created call has type MULTI. The listener receives
        // the user-conference list together with the request through onQueryResult.
        int seq = probeAndQueryConf(NetworkProbeType.TYPE_DIAL);
        UsrConfCallback callback = new SingleDialUsrConfCallback(seq, request);
        usrConfCallbacks.add(callback);
        scheduleUsrConfTimeout(callback);
        return 0;
    }

    /**
     * Starts a multi call using the given request.
     *
     * @param request the call request
     */
    public synchronized int startMultiConf(ConferenceQuery request) {
        LogUtil.voip(TAG, "startMultiConf");
        // With neither imids nor phones, the request goes straight back to the listener as
        // onCancelRequested, and no call, probe or query is started.
        if (!request.hasImids() && !request.hasPhones()) {
            callListener.onCancelRequested(request);
        } else {
            int seq = probeAndQueryConf(NetworkProbeType.TYPE_DIAL);
            UsrConfCallback callback = new MultiCallUsrConfCallback(seq, request);
            usrConfCallbacks.add(callback);
            scheduleUsrConfTimeout(callback);
        }
        return 0;
    }

    public synchronized void startDoubleJoin(long oppositeUid) {
        LogUtil.voip(TAG, "startDoubleJoin oppositeUid: " + oppositeUid);
        // Probes with TYPE_INCOMING, so the probe result moves a NETWORK_PROBING call to INCOMING.
        // An unknown opposite uid returns early, as in startDoubleConf.
        int seq = probeAndQueryConf(new CallParams(oppositeUid), NetworkProbeType.TYPE_INCOMING);
        if (seq == -1) {
            return;
        }
        UsrConfCallback callback = new DoubleJoinUsrConfCallback(seq, oppositeUid);
        usrConfCallbacks.add(callback);
        scheduleUsrConfTimeout(callback);
    }

    public void startMultiJoin(String sid, boolean isRing, boolean isOrderConf) {
        LogUtil.voip(TAG, "startMultiJoin sid: " + sid + " isRing:" + isRing + " isOrderConf:" + isOrderConf);
        // The sid and the two flags ride on the callback and reach the listener through
        // onMessageSent once the user-conference list arrives.
        int seq = probeAndQueryConf(NetworkProbeType.TYPE_INCOMING);
        UsrConfCallback callback = new MultiJoinUsrConfCallback(seq, sid, isRing, isOrderConf);
        usrConfCallbacks.add(callback);
        scheduleUsrConfTimeout(callback);
    }

    public synchronized int joinExistedDoubleConf(long id, long cid,
                                                  String roomKey, boolean keepAlive, boolean isRing, String version) {
        LogUtil.voip(TAG, "joinExistedDoubleConf keepalive: " + keepAlive);
        // A call left in DISCONNECTED is released first. The thread then sleeps 1 s before the new
        // join, holding this object's lock. An interrupt during that sleep aborts with 7.
        if (currentCall != null && currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
            release(currentCall.getSlot());
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtil.e(TAG, e.toString());
                return 7;
            }
        }

        // A member missing from the cache is only logged. The call is still set up, with a null
        // peer member.
        ConferenceMember member = memberCache.findMember(id);
        if (member == null) {
            LogUtil.e(TAG, "double call: the callee is null, information can not find in local");
        } else {
            member.version = version;
        }

        if (currentCall == null) {
            markAvailable();
            currentCall = createCall();
        }
        currentCall.setConfType(CallType.DOUBLE);
        currentCall.setId(id);
        currentCall.setCid(cid);
        currentCall.setRoomKey(roomKey);
        currentCall.setDirection(ConferenceCall.Direction.OUTGOING);
        currentCall.setLastUpdateTime(0L);
        currentCall.setTimestamp(0L);
        // isRing true puts the call straight into CONNECTED with ended false. Otherwise it is a
        // plain join: JOINING with ended true.
        if (isRing) {
            currentCall.setEnded(false);
            currentCall.setState(ConferenceCall.CallState.CONNECTED);
        } else {
            currentCall.setEnded(true);
            currentCall.setState(ConferenceCall.CallState.JOINING);
        }
        currentCall.setCurrentMember(ContactInfoProvider.getInstance().getCurrentMember());
        currentCall.setPeerMember(member);
        currentCall.getReport().setJoinTime(System.currentTimeMillis());
        currentCall.getReport().setCreateType(3);
        callListener.onEntityAdded(currentCall);
        callListener.onCallEnded();

        // A fixed 1 s pause after notifying the listener and before the accept request. An
        // interrupt here is only printed, and the join continues.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int payloadCodec = ConferenceInfo.getPayloadType(mContext);
        LogUtil.voip(TAG, "join payloadCodec: " + payloadCodec);
        // Accept with conf type 1 and the keepAlive flag. The what 33 task ends the call through
        // joinTimeout unless onJoinResponse removes 33 within 15 s.
        voipClient.accept(0, 2, payloadCodec, 1, currentCall, keepAlive);
        VoiceDaemonThread.getInstance().sendTask(
                new WorkThreadHandler.WhatRunnable(33) {
                    @Override
                    public void run() {
                        joinTimeout();
                    }
                },
                15000L);
        return 0;
    }

    public synchronized int joinExistedMultiConf(long id, long cid,
                                                 String roomKey, boolean isMultiWithTwoMembers, boolean keepAlive) {
        LogUtil.voip(TAG, "joinExistedMultiConf->tid:" + id + " cid:" + cid
                + " isMultiWithTwoMembers:" + isMultiWithTwoMembers + " keepalive:" + keepAlive);
        if (currentCall != null && currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
            release(currentCall.getSlot());
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "sleep", e);
                return 7;
            }
        }

        if (currentCall == null) {
            markAvailable();
            currentCall = createCall();
        }

        currentCall.setConfType(CallType.MULTI);
        currentCall.setId(id);
        currentCall.setCid(cid);
        currentCall.setRoomKey(roomKey);
        // isMultiWithTwoMembers sets the passive flag, the same flag other paths set when only one
        // other member remains.
        currentCall.setPassive(isMultiWithTwoMembers);
        currentCall.setDirection(ConferenceCall.Direction.OUTGOING);
        currentCall.setLastUpdateTime(0L);
        currentCall.setTimestamp(0L);
        currentCall.setEnded(true);
        currentCall.setState(ConferenceCall.CallState.JOINING);

        // Remote and self members and the member list are emptied. After a successful join
        // response, JoinMemberCallback fills them from the server's member list.
        currentCall.setRemoteMember(null);
        currentCall.setSelfMember((ConferenceMember) null);
        currentCall.getMembers().clear();
        callListener.onEntityAdded(currentCall);
        callListener.onCallEnded();
        currentCall.getReport().setJoinTime(System.currentTimeMillis());
        currentCall.getReport().setCreateType(3);

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "sleep", e);
        }
        int payloadCodec = ConferenceInfo.getPayloadType(mContext);
        LogUtil.voip(TAG, "join payloadCodec: " + payloadCodec);

        // Same accept as the double join, but with conf type 0 and the same 15 s join timer.
        voipClient.accept(0, 2, payloadCodec, 0, currentCall, keepAlive);

        VoiceDaemonThread.getInstance().sendTask(
                new WorkThreadHandler.WhatRunnable(33) {
                    @Override
                    public void run() {
                        joinTimeout();
                    }
                },
                15000L);
        return 0;
    }

    /**
     * Creates a double call, looking up the callee by phone number or contact first when needed.
     */
    public synchronized int startDialCall(CallParams params) {
        // Phone numbers take precedence over an imid. The number is first mapped to a user id by
        // allocIds, and SingleAllocCallback then calls createDoubleConf.
        if (params.hasPhones()) {
            List<ContactItem> numbers = new ArrayList<>();
            numbers.add(params.getContact());
            int seq = voipClient.allocIds(CallType.DOUBLE.value(), 0L, numbers);
            IdAllocCallback callback = new SingleAllocCallback(seq, params.getContact());
            idAllocCallbacks.add(callback);
            // 3 s what 48 timeout. SingleAllocCallback removes it on a matching response;
            // otherwise onIdAllocTimeout clears all allocations.
            VoiceDaemonThread.getInstance().sendTask(
                    new WorkThreadHandler.WhatRunnable(48) {
                        @Override
                        public void run() {
                            onIdAllocTimeout(callback);
                        }
                    },
                    3000L);
        } else if (params.getImid() != 0L) {
            // A cached imid goes straight to createDoubleConf. An unknown one is fetched by a
            // contact query, and DoubleJoinCallback creates the call when the answer names exactly
            // that user.
            ConferenceMember member = memberCache.findMember(params.getImid());
            if (member == null) {
                LogUtil.D(TAG, "double call: the callee: "
                        + params.getImid() + " is null, need contactQuery");
                int contactSeq = queryContactSeq(params.getImid());
                ContactCallback callback = new DoubleJoinCallback(contactSeq, params.getImid());
                contactCallbacks.add(callback);
                // As in the probe path, the 3 s what 47 timeout clears every pending contact
                // callback and passes this one to the listener as a raw event.
                VoiceDaemonThread.getInstance().sendTask(
                        new WorkThreadHandler.WhatRunnable(47) {
                            @Override
                            public void run() {
                                contactCallbacks.clear();
                                callListener.onRawEvent(callback);
                            }
                        },
                        3000L);
            } else {
                createDoubleConf(member);
            }
        }
        // Returns 0 even when the params carry neither phones nor an imid and nothing was sent.
        return 0;
    }

    synchronized void createDoubleConf(ConferenceMember oppositeMember) {
        // Stays 1 when the callee has a mobile number, becomes 0 for a tel number, and becomes -1
        // when neither is set. It is only written to the member for same-corp callees.
        int phoneType = 1;
        LogUtil.voip(TAG, "createDoubleConf oppositeUid: " + oppositeMember.imid);
        // A leftover DISCONNECTED call is released and the thread sleeps 1 s with the lock held.
        // Unlike the join paths, an interrupt is only logged and the create continues.
        if (currentCall != null && currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
            release(currentCall.getSlot());
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "sleep", e);
            }
        }
        if (currentCall == null) {
            markAvailable();
            currentCall = createCall();
        }
        currentCall.setConfType(CallType.DOUBLE);
        currentCall.setId(oppositeMember.imid);
        currentCall.setDirection(ConferenceCall.Direction.OUTGOING);
        currentCall.setLastUpdateTime(0L);
        currentCall.setTimestamp(0L);
        currentCall.setMediaMode(1);
        currentCall.setState(ConferenceCall.CallState.CONNECTING);
        currentCall.setCurrentMember(ContactInfoProvider.getInstance().getCurrentMember());
        currentCall.setPeerMember(oppositeMember);

        // Same corp callee: prefer mobile, then tel, as the pstn fallback number.
        if (isSameCorpDoubleCall(currentCall)) {
            memberCache.cacheMember(oppositeMember);
            String phoneNumber;
            if (StringUtil.isNotBlank(oppositeMember.mobile)) {
                phoneNumber = oppositeMember.mobile;
            } else if (StringUtil.isNotBlank(oppositeMember.tel)) {
                phoneNumber = oppositeMember.tel;
                phoneType = 0;
            } else {
                // With no number at all, the type is -1 and the number empty. -1 is the value
                // onCreateConferenceResponse and onCreateConferenceNotify compare against to mean
                // no phone route.
                phoneType = -1;
                phoneNumber = "";
            }
            oppositeMember.phoneType = phoneType;
            oppositeMember.phoneNumber = phoneNumber;
            LogUtil.voip(TAG, "phoneType: " + phoneType + " phoneNumber: " + phoneNumber);
        }

        callListener.onEntityAdded(currentCall);
        callListener.onCallEnded();
        // The report status stores the CONNECTING state value as a string. The create time comes
        // from the server clock, not the device clock.
        currentCall.getReport().setReportStatus(String.valueOf(ConferenceCall.CallState.CONNECTING.value()));
        currentCall.getReport().setCreateTime(ServerTimeLogic.getInstance().getServerTime());

        int payloadCodec = ConferenceInfo.getPayloadType(mContext);
        LogUtil.voip(TAG, "create payloadCodec: " + payloadCodec);
        // Conf type 1 in the fourth position, as in the double join accept. The callee is passed
        // as imid, name and member object, and the last argument mirrors the media mode 1 set
        // above.
        voipClient.createDoubleConference(0, 2, payloadCodec, 1,
                oppositeMember.imid, oppositeMember.getName(), oppositeMember, 1);

        // The callee is recorded in invitedIds so that remove and cancel notifies, and failed
        // waiting states in responses, can take it out again.
        currentCall.invitedIds.add(oppositeMember.imid);
        // Two timers run. What 32, with VoipConfig's dual outgoing timeout, ends a call the peer
        // never joined through onRemoteNoJoinTimeout. What 31, at 15 s, ends a create that got no
        // response through onCreateTimeout. onCreateConferenceResponse removes 31, and
        // onJoinNotify removes 32.
        long timeout = VoipConfig.dualVoipOutcomingTimeout;
        VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(32) {
            @Override
            public void run() {
                onRemoteNoJoinTimeout();
            }
        }, timeout);

        VoiceDaemonThread.getInstance().sendTask(
                new WorkThreadHandler.WhatRunnable(31) {
                    @Override
                    public void run() {
                        onCreateTimeout();
                    }
                },
                15000L);
        // Create type 1 marks a locally created call. Incoming create notifies use 2, joins 3, and
        // add-member notifies 4.
        currentCall.getReport().setCreateType(1);
    }

    public synchronized int createMultiConf(ConferenceQuery request) {
        int seq;
        // Phones come first. When present they are allocated ids, and CreateMultiAllocCallback
        // folds the request's imids into the same call, so the imid branch below only runs for
        // requests without phones.
        if (request.hasPhones()) {
            seq = voipClient.allocIds(CallType.MULTI.value(), 0L, request.getPhones());
            CreateMultiAllocCallback callback = new CreateMultiAllocCallback(seq, request);
            idAllocCallbacks.add(callback);
            VoiceDaemonThread.getInstance().sendTask(
                    new WorkThreadHandler.WhatRunnable(48) {
                        @Override
                        public void run() {
                            onIdAllocTimeout(callback);
                        }
                    },
                    3000L);
        } else if (request.hasImids()) {
            List<ConferenceMember> members = new ArrayList<>();
            List<Long> imids = new ArrayList<>();
            // Friends already in the friend cache become minimal members with only imid and
            // baiduId. The rest are collected for one contact query.
            for (Long imid : request.getImids()) {
                Friend friend = FriendCache.getInstance().loadFriend(imid);
                if (friend != null) {
                    ConferenceMember member = new ConferenceMember();
                    member.imid = friend.imId;
                    member.baiduId = friend.baiduId;
                    members.add(member);
                    continue;
                }
                imids.add(imid);
            }
            if (!imids.isEmpty()) {
                seq = queryContactSeqList(imids);
                ContactCallback callback = new CreateMultiCallback(seq, request, members);
                contactCallbacks.add(callback);
                // After 3 s this task clears every contact callback and hands this one to the
                // listener. It is posted without a what code, so no removeMessages call in this
                // class targets it.
                VoiceDaemonThread.getInstance().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                contactCallbacks.clear();
                                callListener.onRawEvent(callback);
                            }
                        },
                        3000L);
            } else {
                createMulti(request.getTopicId(), members, request.isMediaFlag(), request.isExtraFlag());
            }
        } else {
            // A request with neither phones nor imids is only logged. 0 is returned regardless.
            LogUtil.voipError(TAG, "createMulti is Empty");
        }
        return 0;
    }

    synchronized void createMulti(long topicId, List<ConferenceMember> members, boolean mediaFlag, boolean extraFlag) {
        LogUtil.voip(TAG, "createMulti tid: " + topicId);
        // Same release-and-wait as createDoubleConf. An interrupt is logged and the create
        // continues.
        if (currentCall != null && currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
            release(currentCall.getSlot());
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "sleep", e);
            }
        }
        if (currentCall == null) {
            markAvailable();
            currentCall = createCall();
        }
        currentCall.setConfType(CallType.MULTI);
        currentCall.setId(topicId);
        currentCall.setDirection(ConferenceCall.Direction.OUTGOING);
        currentCall.setLastUpdateTime(0L);
        currentCall.setTimestamp(0L);
        currentCall.setExtraFlag(extraFlag);
        currentCall.setMediaMode(mediaFlag ? 1 : 0);
        currentCall.setState(ConferenceCall.CallState.CONNECTING);
        // Remote and self member both start as this user. cancel later compares the self member's
        // imid with this user's to decide whether a multi call may be cancelled, and for calls
        // created here that test holds.
        currentCall.setRemoteMember(ContactInfoProvider.getInstance().getCurrentMember());
        currentCall.setSelfMember(ContactInfoProvider.getInstance().getCurrentMember());
        // A non-empty list replaces the members. A call with exactly one other member is made
        // passive, and every member's imid is recorded in invitedIds.
        if (members != null && members.size() > 0) {
            currentCall.replaceMembers(members);
            if (currentCall.countOtherMembers() == 1) {
                currentCall.setPassive(true);
            }
            for (ConferenceMember member : members) {
                currentCall.invitedIds.add(member.imid);
            }
        }
        callListener.onEntityAdded(currentCall);
        callListener.onCallEnded();
        currentCall.getReport().setReportStatus(String.valueOf(ConferenceCall.CallState.CONNECTING.value()));
        currentCall.getReport().setCreateTime(ServerTimeLogic.getInstance().getServerTime());
        // Media and extra flags are sent as 1 or 0. The topic name is looked up in the member
        // cache by topic id.
        int mediaType = mediaFlag ? 1 : 0;
        String topicName = memberCache.getTopicName(topicId);
        int extraType = extraFlag ? 1 : 0;
        voipClient.createMultiConference(0, 2, ConferenceInfo.getPayloadType(mContext), 0,
                topicId, topicName, members, mediaType, extraType);
        // Same two timers as createDoubleConf, with VoipConfig's multi outgoing timeout for what
        // 32 and 15 s for what 31.
        VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(32) {
            @Override
            public void run() {
                onRemoteNoJoinTimeout();
            }
        }, VoipConfig.multiVoipOutcomingTimeout);
        VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(31) {
            @Override
            public void run() {
                onCreateTimeout();
            }
        }, 15000L);
        currentCall.getReport().setCreateType(1);
    }

    public synchronized void redirectToPstn(int reason) {
        // Any pending what 32 is replaced, so the no-join countdown restarts with the PSTN timeout
        // rather than the VoIP one.
        VoiceDaemonThread.getInstance().removeMessages(32);
        VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(32) {
            @Override
            public void run() {
                onRemoteNoJoinTimeout();
            }
        }, VoipConfig.pstnOutcomingTimeout);
        // onCancelResponse checks for REDIRECTING_PSTN: when the flagged cancel response for this
        // cid arrives, redirectDoublePstn creates the PSTN leg.
        currentCall.setState(ConferenceCall.CallState.REDIRECTING_PSTN);
        // The call is cancelled as a double call with the given reason. Reason 4 is reported as
        // redirect type 2 and reason 5 as redirect type 1; other reasons leave the redirect type
        // unset.
        voipClient.cancel(1, currentCall.getId(), currentCall.getCid(), currentCall.getRoomKey(), reason);
        if (reason == 4) {
            currentCall.getReport().setRedirectType(2);
        } else if (reason == 5) {
            currentCall.getReport().setRedirectType(1);
        }
    }

    private void redirectDoublePstn() {
        LogUtil.voip(TAG, "redirectDoublePstn");
        if (currentCall == null) {
            LogUtil.voip(TAG, "redirectDoublePstn mCall null");
        } else {
            int payloadCodec = ConferenceInfo.getPayloadType(mContext);
            ConferenceMember member = currentCall.getPeerMember();
            // The PSTN leg dials the peer member's stored phone type and number, which
            // createDoubleConf, a trans_pstn notify or a create response filled in.
            voipClient.createDoublePstn(0, 2, payloadCodec, 1, member.imid, member.getName(),
                    member, 1, member.phoneType, member.phoneNumber);
        }
    }

    private void removeAllTimeouts() {
        // Cancels the call-scoped timers: create 31, remote no-join 32, local no-join 34,
        // no-network 35, add-member 39, 41, ring reminder 44, own-mute check 46 and delayed
        // release 51. The join timer 33 and the query timers 36, 37, 38, 40, 47 and 48 are not
        // removed here.
        VoiceDaemonThread.getInstance().removeMessages(31);
        VoiceDaemonThread.getInstance().removeMessages(32);
        VoiceDaemonThread.getInstance().removeMessages(34);
        VoiceDaemonThread.getInstance().removeMessages(35);
        VoiceDaemonThread.getInstance().removeMessages(39);
        VoiceDaemonThread.getInstance().removeMessages(41);
        VoiceDaemonThread.getInstance().removeMessages(44);
        VoiceDaemonThread.getInstance().removeMessages(46);
        VoiceDaemonThread.getInstance().removeMessages(51);
    }

    public synchronized void release(int slot) {
        LogUtil.voip(TAG, "release");
        // A call whose type was ever set has its report finished and sent. The call result is 1
        // when isSelfMember holds and 2 otherwise, and the end time is the current wall-clock
        // time.
        if (currentCall != null && currentCall.getConfType() != null) {
            currentCall.getReport().setCallResult(currentCall.isSelfMember() ? 1 : 2);
            currentCall.getReport().setEndTime(System.currentTimeMillis());
            LogReporter.getInstance().reportLog(currentCall.getReport());
        }
        // Timers are cleared even when the slot does not match, so a release for an old slot still
        // cancels the current call's timers.
        removeAllTimeouts();
        // Only a matching slot drops the call. lastCallInfo is reset, so the next createCall seeds
        // its report from a default VoiceParams(0).
        if (currentCall != null && currentCall.getSlot() == slot) {
            currentCall.getMembers().clear();
            currentCall.setPendingMembers(null);
            currentCall = null;
            lastCallInfo = null;
            callListener.onCallConnected();
        }
    }

    public synchronized void cancel(int slot, int reason, boolean releaseNow) {
        LogUtil.voip(TAG, "cancel");
        // Cancels a call that is connecting or redirected, or a non-double call whose self member
        // is this user. Because && binds tighter than ||, the second half is that pair. Other
        // calls are left untouched and nothing is sent.
        if (currentCall != null && (ConferenceCall.CallState.isConnectingOrRedirected(currentCall.getState())
                || !currentCall.isDoubleConf()
                && currentCall.getSelfMember().imid == ContactInfoProvider.getInstance().getCurrentMember().imid)) {
            int confType = currentCall.isDoubleConf() ? 1 : 0;
            voipClient.cancel(confType, currentCall.getId(), currentCall.getCid(), currentCall.getRoomKey(), reason);
            // A multi call's topic leaves the in-call set, and the listener gets onTimeUpdate with
            // true, the self member's imid and the topic id.
            if (currentCall.getConfType() == CallType.MULTI && hasInCallTopic(currentCall.getId())) {
                removeInCallTopic(currentCall.getId());
                callListener.onTimeUpdate(true, currentCall.getSelfMember().imid, currentCall.getId());
            }
            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            // Maps the cancel reason to a disconnect reason: 14 gives 19, 9 gives 16, 8 gives 12,
            // and any other gives 5.
            if (reason == 14) {
                currentCall.setDisconnectReason(19);
            } else if (reason == 9) {
                currentCall.setDisconnectReason(16);
            } else if (reason == 8) {
                currentCall.setDisconnectReason(12);
            } else {
                currentCall.setDisconnectReason(5);
            }
            // The cancel reason is stored on the current member for a double call and on the self
            // member otherwise.
            if (currentCall.isDoubleConf()) {
                currentCall.getCurrentMember().setCancelReason(reason);
            } else {
                currentCall.getSelfMember().setCancelReason(reason);
            }
            callListener.onCallEnded();
            // Report mapping. 6 is a PSTN seize with end code 5. 9 is a media seize and 8 a media
            // stop, both with the reason as end code. Any other reason is a local cancel with end
            // code 5.
            if (reason == 6) {
                currentCall.getReport().setInterruptType(13);
                currentCall.getReport().setSeizeType(2);
                currentCall.getReport().setEndCode(5);
                currentCall.getReport().setEndReason("pstn seize");
            } else if (reason == 9) {
                currentCall.getReport().setSeizeType(1);
                currentCall.getReport().setInterruptType(13);
                currentCall.getReport().setEndCode(reason);
                currentCall.getReport().setEndReason("media seize");
            } else if (reason == 8) {
                currentCall.getReport().setInterruptType(11);
                currentCall.getReport().setEndCode(reason);
                currentCall.getReport().setEndReason("media stop");
            } else {
                currentCall.getReport().setInterruptType(7);
                currentCall.getReport().setEndCode(5);
                currentCall.getReport().setEndReason("local canceled");
            }
            // releaseNow drops the call at once. Otherwise releaseWhenIdle chooses between an
            // immediate release and a 2 s delayed one.
            if (releaseNow) {
                release(currentCall.getSlot());
            } else {
                releaseWhenIdle(currentCall);
            }
        }
    }

    public synchronized void reject(RejectRequest request) {
        LogUtil.voip(TAG, "reject with msg: " + request.response);
        // Acts only while the current call is in progress, but the reject itself names any id and
        // cid. This lets it reject a second call while the current one carries on.
        if (currentCall != null && ConferenceCall.CallState.isInProgress(currentCall.getState())) {
            int confType = request.confType == CallType.DOUBLE ? 1 : 0;
            voipClient.reject(confType, request.id, request.cid, request.reason, currentCall.getRoomKey());
            // Rejecting the pending second call clears it and tells the listener through
            // onRecordStart.
            if (pendingIncoming != null && request.cid == pendingIncoming.getCid()) {
                clearPendingIncoming();
            }
            // Rejects built for busy-time invitations use slot -1, which is below every slot
            // createCall hands out, so only the network reject is sent and the current call stays.
            if (currentCall != null && currentCall.getSlot() == request.slot) {
                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                // Reason 2 is recorded as a PSTN reject: disconnect 15, seize type 2, interrupt
                // 13. Any other reason is a local reject: disconnect 3, interrupt 6.
                if (request.reason == 2) {
                    currentCall.setDisconnectReason(15);
                    currentCall.getReport().setSeizeType(2);
                    currentCall.getReport().setInterruptType(13);
                    currentCall.getReport().setEndCode(15);
                    currentCall.getReport().setEndReason("pstn reject");
                } else {
                    currentCall.setDisconnectReason(3);
                    currentCall.getReport().setInterruptType(6);
                    currentCall.getReport().setEndCode(3);
                    currentCall.getReport().setEndReason("local reject");
                }
                callListener.onCallEnded();
                if (request.release) {
                    release(currentCall.getSlot());
                } else {
                    releaseWhenIdle(currentCall);
                }
            }
        }
    }

    public void inviteMembers(InviteRequest request) {
        if (request.hasPhones()) {
            // Phones need ids first. The allocation type is DOUBLE_TO_MULTI when a double call is
            // being widened, and MULTI otherwise, scoped to the current call's cid.
            int seq = voipClient.allocIds(request.isDoubleToMulti() ? CallType.DOUBLE_TO_MULTI.value()
                    : CallType.MULTI.value(), currentCall.getCid(), request.getPhones());
            IdAllocCallback callback = new InviteAllocCallback(seq, request);
            idAllocCallbacks.add(callback);
            VoiceDaemonThread.getInstance().sendTask(
                    new WorkThreadHandler.WhatRunnable(48) {
                        @Override
                        public void run() {
                            onIdAllocTimeout(callback);
                        }
                    },
                    3000L);
        } else if (request.hasImids()) {
            List<ConferenceMember> members = new ArrayList<>();
            List<Long> imids = new ArrayList<>();
            for (Long imid : request.getImids()) {
                long uid = imid;
                // Cached members are used as they are. Unknown imids are fetched by a contact
                // query whose AddMembersCallback builds full members and then adds everyone.
                ConferenceMember member = memberCache.findMember(uid);
                if (member != null) {
                    members.add(member);
                    continue;
                }
                imids.add(uid);
            }
            if (!imids.isEmpty()) {
                int seq = queryContactSeqList(imids);
                ContactCallback callback = new AddMembersCallback(seq, request, members);
                contactCallbacks.add(callback);
                VoiceDaemonThread.getInstance().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                contactCallbacks.clear();
                                callListener.onRawEvent(callback);
                            }
                        },
                        3000L);
            } else {
                // Every imid was cached, so members are added at once, with no query.
                addMembersToCall(request.getTopicId(), members, request.isDoubleToMulti(), request.isExtraFlag());
            }
        }
    }

    synchronized void addMembersToCall(long topicId, List<ConferenceMember> members,
                                       boolean doubleToMulti, boolean extraFlag) {
        LogUtil.voip(TAG, "addMembers");
        // Requires a live call and at least one member; otherwise nothing is recorded or sent.
        if (currentCall != null && ConferenceCall.CallState.isLive(currentCall.getState()) && members.size() >= 1) {
            currentCall.setSelfMember(ContactInfoProvider.getInstance().getCurrentMember());
            // Conf type 2 is used both for an explicit double-to-multi add and for any add to a
            // double call. A multi call sends 0.
            int confType = doubleToMulti ? 2 : currentCall.isDoubleConf() ? 2 : 0;
            // Pending members stay on the call until release sets them to null.
            currentCall.setPendingMembers(members);
            for (ConferenceMember member : members) {
                currentCall.invitedIds.add(member.imid);
            }
            voipClient.addMembers(confType, topicId, currentCall.getCid(), currentCall.getRoomKey(),
                    members, extraFlag);
            // 15 s what 39 timer. onAddMemberResponse removes it; otherwise onAddMemberTimeout
            // sets add state 3 on an ACTIVE call.
            VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(39) {
                @Override
                public void run() {
                    onAddMemberTimeout();
                }
            }, 15000L);
        }
    }

    public int recallMember(int slot, long topicId, ConferenceMember member) {
        LogUtil.voip(TAG, "recallMember");
        List<ConferenceMember> members = new ArrayList<>();
        members.add(member);
        // The ring receipt and member state are reset before the re-invite, so receipt tracking
        // treats the member as newly invited.
        member.setRingReceived(false);
        member.resetState();
        addMembersToCall(topicId, members, false, false);
        return 0;
    }

    public synchronized void hangup(int slot, int reason, boolean releaseNow, boolean keepAlive) {
        // The plain hangup passes error code -1 and no message. hangupInternal then reports a
        // seize hangup as the reason itself with the end reason "pstn hangup".
        hangupInternal(slot, reason, releaseNow, -1, null, keepAlive);
    }

    private synchronized void hangupInternal(int slot, int reason, boolean releaseNow,
                                             int errorCode, String errorMessage, boolean keepAlive) {
        LogUtil.voip(TAG, "hangup");
        if (currentCall != null) {
            int confType = currentCall.isDoubleConf() ? 1 : 0;
            voipClient.hangup(confType, currentCall.getId(), currentCall.getCid(),
                    currentCall.getRoomKey(), reason, keepAlive);
            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            int disconnectReason;
            // Maps the hangup reason to a disconnect reason: 13 gives 16, 12 gives 12, 7 gives
            // 101, 6 gives 20, and any other gives 1.
            if (reason == 13) {
                disconnectReason = 16;
            } else if (reason == 12) {
                disconnectReason = 12;
            } else if (reason == 7) {
                disconnectReason = 101;
            } else if (reason == 6) {
                disconnectReason = 20;
            } else {
                disconnectReason = 1;
            }
            currentCall.setDisconnectReason(disconnectReason);
            // For a double call, the hangup reason is stored on the primary member.
            if (currentCall.isDoubleConf()) {
                currentCall.getPrimaryMember().setHangupReason(reason);
            }
            callListener.onCallEnded();
            // Reason 12 reports the media error code and message passed in from onMediaStopped.
            // Reasons 13 and 6 are seizes, with seize type 1 and 2 as in cancel. Everything else
            // is a local hangup reported with the disconnect reason. Example: hangup with reason
            // 13 and no error gives disconnect 16, seize type 1, interrupt 13, end code 13 and end
            // reason "pstn hangup".
            if (reason == 12) {
                currentCall.getReport().setInterruptType(11);
                currentCall.getReport().setEndCode(errorCode);
                currentCall.getReport().setEndReason(errorMessage);
            } else if (reason != 13 && reason != 6) {
                currentCall.getReport().setInterruptType(12);
                currentCall.getReport().setEndCode(disconnectReason);
                if (reason != 7) {
                    currentCall.getReport().setEndReason("loacal hangup");
                } else {
                    currentCall.getReport().setEndReason("local hangup muilti only one");
                }
            } else {
                if (reason == 13) {
                    currentCall.getReport().setSeizeType(1);
                } else {
                    currentCall.getReport().setSeizeType(2);
                }
                currentCall.getReport().setInterruptType(13);
                currentCall.getReport().setEndCode(errorCode != -1 ? errorCode : reason);
                currentCall.getReport().setEndReason(errorCode == -1 ? "pstn hangup" : errorMessage);
            }
            // Same release choice as cancel: immediate when releaseNow is set, otherwise through
            // releaseWhenIdle.
            if (releaseNow) {
                release(currentCall.getSlot());
            } else {
                releaseWhenIdle(currentCall);
            }
        }
    }

    public synchronized int accept(int slot) {
        LogUtil.voip(TAG, "accept");
        // Only the call in the given slot is accepted. A mismatched slot still returns 0 and
        // nothing happens.
        if (currentCall != null && currentCall.getSlot() == slot) {
            int payloadCodec = ConferenceInfo.getPayloadType(mContext);
            LogUtil.voip(TAG, "join payloadCodec: " + payloadCodec);
            int confType = currentCall.isDoubleConf() ? 1 : 0;
            voipClient.accept(0, 2, payloadCodec, confType, currentCall, false);
            currentCall.getReport().setJoinTime(System.currentTimeMillis());
            currentCall.setState(ConferenceCall.CallState.JOINING);
            callListener.onCallEnded();
            // The local no-join timer 34, armed by the incoming notify, is cancelled and replaced
            // by the 15 s join timer 33.
            VoiceDaemonThread.getInstance().removeMessages(34);
            VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(33) {
                @Override
                public void run() {
                    joinTimeout();
                }
            }, 15000L);
        }
        return 0;
    }

    public synchronized void acceptAnotherIncomingCall() {
        LogUtil.voip(TAG, "acceptAnotherIncomingCall");
        // Uses the second call saved while busy. If the current call object still exists, it is
        // overwritten in place with the pending call's type, ids and room key rather than replaced
        // by a new slot.
        if (pendingIncoming != null) {
            if (currentCall == null) {
                markAvailable();
                currentCall = createCall();
            }
            // Any pending type other than DOUBLE, including DOUBLE_TO_MULTI, becomes MULTI.
            CallType type = pendingIncoming.getType() == CallType.DOUBLE ? CallType.DOUBLE : CallType.MULTI;
            currentCall.setConfType(type);
            currentCall.setId(pendingIncoming.getId());
            currentCall.setCid(pendingIncoming.getCid());
            currentCall.setRoomKey(pendingIncoming.getSid());
            currentCall.setDirection(ConferenceCall.Direction.INCOMING);
            currentCall.setLastUpdateTime(0L);
            currentCall.setTimestamp(0L);
            currentCall.setRingerType(3);
            currentCall.setState(ConferenceCall.CallState.JOINING);
            // For a double call the caller becomes the current member and this user the peer, the
            // same arrangement as createConferenceNotify.
            if (currentCall.isDoubleConf()) {
                currentCall.setCurrentMember(pendingIncoming.getHost());
                currentCall.setPeerMember(ContactInfoProvider.getInstance().getCurrentMember());
            } else {
                currentCall.setRemoteMember(pendingIncoming.getHost());
                currentCall.setSelfMember(pendingIncoming.getHost());
            }
            callListener.onEntityAdded(currentCall);
            callListener.onCallEnded();
            int payloadCodec = ConferenceInfo.getPayloadType(mContext);
            LogUtil.voip(TAG, "join payloadCodec: " + payloadCodec);
            int confType = currentCall.isDoubleConf() ? 1 : 0;
            voipClient.accept(0, 2, payloadCodec, confType, currentCall, false);
            currentCall.getReport().setJoinTime(System.currentTimeMillis());
            callListener.onCallEnded();
            VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(33) {
                @Override
                public void run() {
                    joinTimeout();
                }
            }, 15000L);
            // Cleared last, so the listener hears onRecordStart only after the accept was sent.
            clearPendingIncoming();
        }
    }

    /**
     * Sends an async request to refresh the in-call member info.
     */
    public synchronized void refreshInCallMember() {
        LogUtil.voip(TAG, "refreshInCallMember");
        // Asks for up to 100 members from index 0, changed since the call's timestamp.
        // RefreshMemberCallback stores the new timestamp, so each refresh builds on the last.
        int seq = queryConfMember(currentCall.getConfType(),
                currentCall.getId(), currentCall.getCid(),
                currentCall.getRoomKey(), 0, 100,
                currentCall.getTimestamp());
        RefreshMemberCallback callback = new RefreshMemberCallback(seq);
        memberCallbacks.add(callback);
        // 3 s what 38 timeout. The code is shared with other member queries, so a matching
        // response for any one removes the timer for all of them.
        VoiceDaemonThread.getInstance().sendTask(
                new WorkThreadHandler.WhatRunnable(38) {
                    @Override
                    public void run() {
                        onMemberQueryTimeout(callback);
                    }
                },
                3000L);
    }

    /**
     * Reports the resumed status of an active call.
     */
    public void notifyResumeConf() {
        LogUtil.voip(TAG, "notifyResumeConf");
        if (currentCall != null && currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
            // Only an ACTIVE call reports, with ring port 3 and receiver flag -1.
            reportStatus(currentCall.getCid(), currentCall.getRoomKey(), 3, -1);
        }
    }

    public int queryContactSeq(long imid) {
        LogUtil.voip(TAG, "contactQuery imid: " + imid);
        List<Long> imids = new ArrayList<>();
        imids.add(imid);
        // Only the seq is kept. The friends arrive later in onContactQueryFinished, which also
        // stores them in the friend database.
        return voipClient.queryContacts(imids).seq;
    }

    public int queryContactSeqList(List<Long> contactlist) {
        LogUtil.voip(TAG, "contactQuery imid: " + contactlist);
        return voipClient.queryContacts(contactlist).seq;
    }

    /**
     * Queries the in-call members of the given conference.
     */
    public int queryInCallMember(MemberQueryRequest request) {
        // Timestamp 0 asks for the full list. ListMemberCallback passes a pending result to the
        // listener together with the requested cid.
        int seq = queryConfMember(request.getConfType(),
                request.getId(), request.getCid(),
                request.getRoomKey(), 0, 100, 0L);
        MemberCallback callback = new ListMemberCallback(seq, request.getCid());
        memberCallbacks.add(callback);
        // 15 s here, against 3 s for the refresh and join member queries.
        VoiceDaemonThread.getInstance().sendTask(
                new WorkThreadHandler.WhatRunnable(38) {
                    @Override
                    public void run() {
                        onMemberQueryTimeout(callback);
                    }
                },
                15000L);
        return 0;
    }

    public int manage(ManageRequest request) {
        // mute and remove_member bump their report counters before the request is sent, whether or
        // not it later succeeds.
        if ("mute".equals(request.getAction())) {
            int muteCount = currentCall.getReport().getMuteTimes();
            currentCall.getReport().setMuteTimes(muteCount + 1);
        } else if ("remove_member".equals(request.getAction())) {
            int removeCount = currentCall.getReport().getRemoveCount();
            currentCall.getReport().setRemoveCount(removeCount + 1);
        }
        // Re-arms the 3 s what 37 watchdog. If onManageResponse does not remove it first, the
        // listener gets onLeftConference.
        VoiceDaemonThread.getInstance().removeMessages(37);
        VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(37) {
            @Override
            public void run() {
                if (callListener != null) {
                    callListener.onLeftConference();
                }
            }
        }, 3000L);
        voipClient.manage(request.getConfType().value(), request.getId(), request.getCid(),
                request.getRoomKey(), request.getAction(), request.getTargets());
        return 0;
    }

    public int requestStatus(StatusRequest request) {
        LogUtil.voip(TAG, "status:" + request.isMute());
        // Same watchdog with 15 s. onStatusResponse removes it.
        VoiceDaemonThread.getInstance().removeMessages(37);
        VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(37) {
            @Override
            public void run() {
                if (callListener != null) {
                    callListener.onLeftConference();
                }
            }
        }, 15000L);
        // Ring port -1 with receiver flag 4 for mute or 8 for unmute. reportStatus sends it only
        // while a call object exists.
        reportStatus(request.getCid(), request.getRoomKey(), -1, request.isMute() ? 4 : 8);
        return 0;
    }

    /**
     * Hangs up the given conference and starts a new multi call shortly after.
     */
    public int hangupAndCreateMulti(ConferenceInfo info, ConferenceQuery query) {
        // Hangs up with reason 1 straight through the channel, without touching currentCall or its
        // state. 500 ms later createMultiConf runs on the daemon thread.
        voipClient.hangup(info.confType.value(), info.id, info.cid, info.roomKey, 1, false);
        VoiceDaemonThread.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                createMultiConf(query);
            }
        }, 500L);
        return 0;
    }

    /**
     * Instantiates a new call with the next slot id.
     *
     * @return the call
     */
    ConferenceCall createCall() {
        int seq;
        int next;
        // Compare-and-set loop. It reads the counter, computes the successor with a wrap from
        // Integer.MAX_VALUE to 1, and retries if another thread moved the counter meanwhile. The
        // slot returned is the value read: on first use 1 is returned and the counter becomes 2.
        do {
            seq = idCounter.get();
            next = seq == Integer.MAX_VALUE ? 1 : seq + 1;
        } while (!idCounter.compareAndSet(seq, next));
        ConferenceCall call = new ConferenceCall(seq);
        call.getReport().setRole(1);
        // Without recorded entry params, a default VoiceParams(0) is created and kept, so the
        // report entrance is that object's entry.
        if (lastCallInfo == null) {
            lastCallInfo = new VoiceParams(0);
        }
        call.getReport().setEntrance(lastCallInfo.getEntry());
        // For entry 11, three counters are copied into the report from the params' volume, speed
        // and pitch fields.
        if (lastCallInfo.getEntry() == 11) {
            call.getReport().setSelectDialPadNum(lastCallInfo.getVolume());
            call.getReport().setSelectPhoneContactNum(lastCallInfo.getSpeed());
            call.getReport().setSelectPhoneBookNum(lastCallInfo.getPitch());
        }
        // The report start time is wall-clock time, the same clock release uses for the end time.
        call.getReport().setStartTime(System.currentTimeMillis());
        return call;
    }

    void markAvailable() {
        available = true;
    }

    public void onCreateTimeout() {
        LogUtil.voip(TAG, "createTimeout");
        // A call still connecting or redirected is marked DISCONNECTED with reason 7. Then any
        // existing call gets the create-timeout report and is released when idle.
        if (currentCall != null
                && ConferenceCall.CallState.isConnectingOrRedirected(currentCall.getState())) {
            currentCall.setDisconnectReason(7);
            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            callListener.onCallEnded();
        }
        if (currentCall != null) {
            currentCall.getReport().setInterruptType(1);
            currentCall.getReport().setEndCode(7);
            currentCall.getReport().setEndReason("create timeout");
            releaseWhenIdle(currentCall);
        }
    }

    /**
     * Timeout event when adding members.
     */
    public void onAddMemberTimeout() {
        LogUtil.voip(TAG, "addMemberTimeout");
        if (currentCall != null && currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
            // Add state 3 is the timeout value. onAddMemberResponse sets 0, 1, 2 or 4 for its
            // outcomes.
            currentCall.setAddMemberState(3);
            callListener.onCallBusy();
        }
    }

    public void onRemoteNoJoinTimeout() {
        LogUtil.voip(TAG, "remoteNoJoinTimeout");
        if (currentCall != null
                && ConferenceCall.CallState.isConnectingOrRedirected(currentCall.getState())) {
            // A live call also sends a cancel with reason 2 before it is ended locally.
            if (ConferenceCall.CallState.isLive(currentCall.getState())) {
                int confType = currentCall.isDoubleConf() ? 1 : 0;
                voipClient.cancel(confType, currentCall.getId(),
                        currentCall.getCid(), currentCall.getRoomKey(), 2);
            }
            // A non-double call's topic leaves the in-call set.
            if (!currentCall.isDoubleConf() && hasInCallTopic(currentCall.getId())) {
                removeInCallTopic(currentCall.getId());
            }
            // The report tells a PSTN leg that never answered (interrupt 9, "pstn no join") from a
            // VoIP callee that never joined (interrupt 8). Both use end code 8 and disconnect
            // reason 8.
            if (currentCall.getState() == ConferenceCall.CallState.REDIRECTED_PSTN) {
                currentCall.getReport().setInterruptType(9);
            } else {
                currentCall.getReport().setInterruptType(8);
            }
            currentCall.getReport().setEndCode(8);
            currentCall.getReport().setEndReason(currentCall.getState() == ConferenceCall.CallState.REDIRECTED_PSTN
                    ? "pstn no join" : "voip no join");
            currentCall.setDisconnectReason(8);
            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            callListener.onCallEnded();
            releaseWhenIdle(currentCall);
        }
    }

    public void onLocalNoJoinTimeout() {
        LogUtil.voip(TAG, "localNoJoinTimeout");
        if (currentCall != null && currentCall.getState() == ConferenceCall.CallState.INCOMING) {
            int confType = currentCall.isDoubleConf() ? 1 : 0;
            // Rejects with reason 4 on the user's behalf when the incoming timer expires.
            // onRejectNotify adds a cid to rejectedCids when a reject with reason 4 comes back.
            voipClient.reject(confType, currentCall.getId(), currentCall.getCid(),
                    4, currentCall.getRoomKey());
            if (!currentCall.isDoubleConf() && hasInCallTopic(currentCall.getId())) {
                removeInCallTopic(currentCall.getId());
            }
            currentCall.setDisconnectReason(9);
            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            callListener.onCallEnded();
            releaseWhenIdle(currentCall);
        }
    }

    public void onNoNetworkTimeout() {
        LogUtil.voip(TAG, "noNetworkTimeout");
        if (currentCall != null && ConferenceCall.CallState.isLive(currentCall.getState())) {
            // Clears every in-call topic, not only the current one, before ending the live call
            // with reason 11.
            clearInCallTopic();
            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            currentCall.setDisconnectReason(11);
            callListener.onCallEnded();
            currentCall.getReport().setInterruptType(10);
            currentCall.getReport().setEndCode(11);
            currentCall.getReport().setEndReason("no network timeout");
            releaseWhenIdle(currentCall);
        }
    }

    public void joinTimeout() {
        LogUtil.voip(TAG, "joinTimeout");
        // Ends any existing call, whatever its state, with reason 10. onJoinResponse removes what
        // 33 when the join is answered in time.
        if (currentCall != null) {
            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            currentCall.setDisconnectReason(10);
            callListener.onCallEnded();
            releaseWhenIdle(currentCall);
        }
    }

    /**
     * Timeout event for batch conference state queries.
     */
    public synchronized void onBatchQueryTimeout() {
        // Drops every pending batch callback and all in-call topics, then tells the listener
        // through onRecordStop.
        batchCallbacks.clear();
        clearInCallTopic();
        callListener.onRecordStop();
    }

    /**
     * Timeout event for user conference queries.
     */
    public synchronized void onUsrConfTimeout(Object callback) {
        // Clears every pending user-conference callback, including ones still waiting for their
        // own answers, and passes the timed-out one to the listener as a raw event.
        usrConfCallbacks.clear();
        callListener.onRawEvent(callback);
        // A call still probing is ended with reason 11.
        if (currentCall != null && currentCall.getState() == ConferenceCall.CallState.NETWORK_PROBING) {
            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            currentCall.setDisconnectReason(11);
            callListener.onCallEnded();
            releaseWhenIdle(currentCall);
        }
        // A multi call still CONNECTING is also ended with reason 11. Both checks can run in turn,
        // but the first one leaves the call DISCONNECTED, so at most one matches.
        if (currentCall != null && currentCall.getConfType() == CallType.MULTI
                && currentCall.getState() == ConferenceCall.CallState.CONNECTING) {
            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            currentCall.setDisconnectReason(11);
            callListener.onCallEnded();
            releaseWhenIdle(currentCall);
        }
    }

    /**
     * Timeout event for phone number id queries.
     */
    public void onIdAllocTimeout(Object callback) {
        // Clears every pending id allocation and passes the timed-out callback to the listener.
        // Unlike most handlers here, it is not synchronized.
        idAllocCallbacks.clear();
        callListener.onRawEvent(callback);
    }

    /**
     * Timeout event when getting members.
     */
    public synchronized void onMemberQueryTimeout(Object callback) {
        LogUtil.voip(TAG, "queryConfMemberTimeout");
        // Clears all member queries and reports through onRawResult, whereas the other query
        // timeouts use onRawEvent.
        memberCallbacks.clear();
        callListener.onRawResult(callback);
    }

    public List<ConferenceMember> getInCallMembers() {
        if (currentCall != null) {
            List<ConferenceMember> members = currentCall.getMembers();
            // Returns the call's own list, not a copy, or null when there is no call or the list
            // is empty.
            if (members.size() > 0) {
                return members;
            }
        }
        return null;
    }

    /**
     * Triggered when network connection type changes.
     */
    public void onNetworkChanged(int networkStatus) {
        LogUtil.voip(TAG, "onNetworkChanged: " + networkStatus);
        // A status of -100 starts a 20 s what 35 timer that ends a live call through
        // onNoNetworkTimeout. Any other status cancels that timer, so a second status within 20 s
        // keeps the call.
        if (networkStatus == -100) {
            VoiceDaemonThread.getInstance().sendTask(
                    new WorkThreadHandler.WhatRunnable(35) {
                        @Override
                        public void run() {
                            onNoNetworkTimeout();
                        }
                    },
                    20000L);
        } else {
            VoiceDaemonThread.getInstance().removeMessages(35);
        }
    }

    /**
     * Triggered when media stopped, usually when there is an error.
     *
     * @param mediaError the error
     */
    public void onMediaStopped(int mediaError, String mediaErrorMessage) {
        LogUtil.voip(TAG, "onMediaStopped" + mediaError);
        clearInCallTopic();
        // A CONNECTED call is cancelled with a reason that RTInterphone derives from the media
        // error. In any other state the call is hung up, and the raw error code and message go
        // along so hangupInternal can write them into the report for reason 12.
        if (currentCall.getState() == ConferenceCall.CallState.CONNECTED) {
            cancel(currentCall.getSlot(),
                    RTInterphone.getMediaStopError(false, mediaError), false);
        } else {
            hangupInternal(currentCall.getSlot(),
                    RTInterphone.getMediaStopError(true, mediaError),
                    false, mediaError, mediaErrorMessage, false);
        }
    }

    /**
     * Returns {@code true} if the topic is in an in-progress call.
     *
     * @param topicId the topic id
     */
    public boolean hasInCallTopic(long topicId) {
        LogUtil.voip(TAG, "isTopicInCall");
        // Linear scan by topic id only. The stored cid is not compared.
        for (ConferenceInfo state : inCallTopics) {
            if (state.id == topicId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the pending incoming call invitation.
     */
    public void clearPendingIncoming() {
        // The listener hears onRecordStart only when a pending call actually existed.
        if (pendingIncoming != null) {
            callListener.onRecordStart();
            pendingIncoming = null;
        }
    }

    void remindMute(boolean remindFlag) {
        // Run by the what 44 task after a forced double create, with no member list.
        notifyMuteState(remindFlag, null);
    }

    void remindMuteMembers(List<ConferenceMember> members) {
        // Run by the what 44 task after a multi create or add, with the copied receipt members.
        notifyMuteState(false, members);
    }

    /**
     * Notifies the listener that the mute state has changed
     * if the call is double and the peer gave no ring receipt,
     * or if the call is multi.
     */
    public void notifyMuteState(boolean remindFlag, List<ConferenceMember> members) {
        // For a double call, notifies only while it is CONNECTED and the peer is of client type 1
        // with no ring receipt. Any call for which isDoubleConf is false notifies in every state.
        if (currentCall != null
                && currentCall.getState() == ConferenceCall.CallState.CONNECTED
                && currentCall.getConfType() == CallType.DOUBLE
                && !currentCall.getPeerMember().isRingReceived()
                && currentCall.getPeerMember().getClientType() == 1) {
            callListener.onMuteListChanged(remindFlag, members);
        } else if (currentCall != null && !currentCall.isDoubleConf()) {
            callListener.onMuteListChanged(remindFlag, members);
        }
    }

    public void checkOwnMuteNotify() {
        // Run by the 10 s what 46 task after a forced double create. onJoinNotify and a peer
        // reject in onRejectNotify remove it first.
        if (currentCall != null
                && currentCall.isDoubleConf()
                && currentCall.isSelfMember()) {
            callListener.onMuteChanged();
        }
    }

    /**
     * Removes all in-call topics.
     */
    public void clearInCallTopic() {
        LogUtil.voip(TAG, "clearInCallTopic");
        // onTimerChanged with true and topic 0 signals a full clear. Single adds and removes pass
        // false with the topic id.
        inCallTopics.clear();
        callListener.onTimerChanged(true, 0L);
    }

    /**
     * Adds the given topic if it's not yet added.
     *
     * @param topicId the topic id
     */
    private void addInCallTopic(long topicId, long cid) {
        LogUtil.voip(TAG, "addInCallTopic");
        // An existing id is not added again, and the cid of the existing entry is not updated, but
        // the listener is notified in both cases.
        for (ConferenceInfo state : inCallTopics) {
            if (state.id == topicId) {
                callListener.onTimerChanged(false, topicId);
                return;
            }
        }
        ConferenceInfo state = new ConferenceInfo();
        state.id = topicId;
        state.cid = cid;
        inCallTopics.add(state);
        callListener.onTimerChanged(false, topicId);
    }

    /**
     * Removes the given topic.
     *
     * @param topicId the topic id
     */
    private void removeInCallTopic(long topicId) {
        LogUtil.voip(TAG, "removeInCallTopic");
        ConferenceInfo removal = null;
        // The match is found first and removed after the loop, so the set is not changed while it
        // is being iterated.
        for (ConferenceInfo state : inCallTopics) {
            if (state.id == topicId) {
                removal = state;
                break;
            }
        }
        if (removal != null) {
            inCallTopics.remove(removal);
        }
        // The listener is notified even when no entry matched.
        callListener.onTimerChanged(false, topicId);
    }

    /**
     * Sends the call status to the server, only while a call exists.
     */
    private void reportStatus(long cid, String roomKey, int ringport, int reciverFlag) {
        LogUtil.voip(TAG, "status");
        // The cid and room key are sent as given, even for another conference such as an incoming
        // second call. Only the existence of a current call is checked.
        if (currentCall != null) {
            voipClient.sendAbility(cid, roomKey, ringport, reciverFlag);
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public void endCurrentCall() {
        clearInCallTopic();
        if (currentCall != null) {
            // Chooses the teardown by state: cancel for a connecting or redirected call, hangup
            // for ACTIVE, reject for INCOMING. Each uses reason 1 and immediate release. In other
            // states only the topics are cleared.
            if (ConferenceCall.CallState.isConnectingOrRedirected(currentCall.getState())) {
                cancel(currentCall.getSlot(), 1, true);
            } else if (currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
                hangup(currentCall.getSlot(), 1, true, false);
            } else if (currentCall.getState() == ConferenceCall.CallState.INCOMING) {
                reject(new RejectRequest(currentCall.getConfType(), currentCall.getId(),
                        currentCall.getCid(), currentCall.getSlot(), 1, true));
            }
        }
    }

    public synchronized void onCreateConferenceResponse(ConferenceMemberSync conferenceMember) {
        LogUtil.voip(TAG, "onCreateConferenceResponse->confType:"
                + conferenceMember.getType() + " cid:" + conferenceMember.getCid()
                + " relayId:" + conferenceMember.getRelayId());
        // The failed-call record is made before the null check, so it is written even when no call
        // exists.
        VoipRecordLogic.recordFailedCall(conferenceMember);
        if (currentCall == null) {
            return;
        }
        currentCall.getReport().setCreateRcode(conferenceMember.getCode());
        // Removes the 15 s create timer as soon as any response arrives, whatever its outcome.
        VoiceDaemonThread.getInstance().removeMessages(31);
        // A double response whose secondary member is the primary member of an incoming double
        // call is ignored, and the ringing call is left alone.
        if (currentCall.getState() == ConferenceCall.CallState.INCOMING
                && currentCall.isDoubleConf()
                && conferenceMember.getType() == CallType.DOUBLE
                && currentCall.getPrimaryMember().imid == conferenceMember.getSecondaryMember().imid) {
            return;
        }
        if (conferenceMember.getType() == CallType.DOUBLE) {
            // isForced leads to the success path. The call takes the relay id, cid, room key and
            // media flag from the server and becomes CONNECTED.
            if (conferenceMember.isForced()) {
                available = true;
                currentCall.setRelayId(conferenceMember.getRelayId());
                currentCall.setCid(conferenceMember.getCid());
                currentCall.setRoomKey(conferenceMember.getSid());
                currentCall.setMediaMode(conferenceMember.getMediaFlag());
                currentCall.setState(ConferenceCall.CallState.CONNECTED);
                ConferenceMember self = conferenceMember.getOwnerMember();
                ConferenceMember oppositeMember = conferenceMember.getSecondaryMember();
                // The opposite member of the response takes the owner's state and version.
                oppositeMember.setState(self.getState());
                oppositeMember.version = self.version;
                callListener.onCallEnded();

                // An owner phone type other than -1 means the server routed the callee to a phone.
                // The peer takes that type and number, the call moves to REDIRECTED_PSTN with role
                // 2, and the no-join timer restarts with the PSTN timeout.
                if (self.phoneType != -1) {
                    currentCall.getPeerMember().phoneType = self.phoneType;
                    currentCall.getPeerMember().phoneNumber = self.phoneNumber;
                    // The state is CONNECTED at this point, set just above, so redirect type 3 is
                    // recorded on this path.
                    if (currentCall.getState() == ConferenceCall.CallState.CONNECTED) {
                        currentCall.getReport().setRedirectType(3);
                    }
                    currentCall.setState(ConferenceCall.CallState.REDIRECTED_PSTN);
                    currentCall.getReport().setRole(2);
                    currentCall.getReport().setSrv2Pstn(true);
                    // Owner state 1 gives session count 2, state 2 gives 3, and any other state
                    // gives 4.
                    if (self.getState() == 1) {
                        currentCall.setSessionCount(2);
                    } else if (self.getState() == 2) {
                        currentCall.setSessionCount(3);
                    } else {
                        currentCall.setSessionCount(4);
                    }
                    callListener.onCallEnded();
                    VoiceDaemonThread.getInstance().removeMessages(32);
                    VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(32) {
                        @Override
                        public void run() {
                            onRemoteNoJoinTimeout();
                        }
                    }, VoipConfig.pstnOutcomingTimeout);
                } else if (currentCall.getPeerMember().getClientType() == 1) {
                    // No phone route and a peer of client type 1: a ring-receipt wait starts. What
                    // 44 reminds about mute after VoipConfig's receipt wait unless the receipt
                    // removes it, and the contact query feeds RingbackCallback.
                    VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(44) {
                        @Override
                        public void run() {
                            remindMute(false);
                        }
                    }, VoipConfig.waitCallingReceiptTimeout);
                    int seq = queryContactSeq(conferenceMember.getSecondaryMember().imid);
                    contactCallbacks.add(new RingbackCallback(seq));
                }
                // Every forced double response also arms the 10 s what 46 own-mute check.
                VoiceDaemonThread.getInstance().sendTask(
                        new WorkThreadHandler.WhatRunnable(46) {
                            @Override
                            public void run() {
                                checkOwnMuteNotify();
                            }
                        },
                        10000L);
            } else {
                // Failure path: a 1 s pause with the lock held before the error code is read.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int resultCode = conferenceMember.getMode();
                // Code 52 marks the call CONNECTING_FAILED_MEETING and retries with
                // startDoubleConf toward the same id. The call object still exists, so the probe
                // path reuses it instead of creating a new one.
                if (resultCode == 52) {
                    currentCall.setState(ConferenceCall.CallState.CONNECTING_FAILED_MEETING);
                    LogUtil.voip(TAG, "create double conf response error: RESPONSE_ERROR_MEETING_ON");
                    startDoubleConf(new CallParams(currentCall.getId()));
                } else {
                    // Any other code marks the client unavailable and ends the call. Each listed
                    // code becomes the disconnect reason and end code, with interrupt 4 for 51, 55
                    // to 61 and 70, and 5 for 63 to 68. Unlisted codes leave the reason and report
                    // as they were.
                    available = false;
                    currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                    if (resultCode == 51) {
                        LogUtil.voip(TAG, "create double conf response error: RESPONSE_PROTOCOL_ERROR");
                        currentCall.setDisconnectReason(51);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(51);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_PROTOCOL_ERROR");
                    } else if (resultCode == 55) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                        currentCall.setDisconnectReason(55);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(55);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                    } else if (resultCode == 56) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_ERROR_ALL_FAIL");
                        // For 56 the interrupt type is then refined from the opposite member's
                        // state: 1 gives 3, 2 gives 2, and 4 gives 14, each with its own end
                        // reason.
                        ConferenceMember self = conferenceMember.getOwnerMember();
                        ConferenceMember oppositeMember = conferenceMember.getSecondaryMember();
                        oppositeMember.setState(self.getState());
                        currentCall.setDisconnectReason(56);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(56);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_ERROR_ALL_FAIL");
                        if (oppositeMember.getState() == 1) {
                            currentCall.getReport().setInterruptType(3);
                            currentCall.getReport().setEndReason("all members is offline");
                        } else if (oppositeMember.getState() == 2) {
                            currentCall.getReport().setInterruptType(2);
                            currentCall.getReport().setEndReason("all members is no ability");
                        } else if (oppositeMember.getState() == 4) {
                            currentCall.getReport().setInterruptType(14);
                            currentCall.getReport().setEndReason("all members is pstn busy");
                        }
                    } else if (resultCode == 57) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_NO_PHONE_NUMBER");
                        currentCall.setDisconnectReason(57);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(57);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_NO_PHONE_NUMBER");
                    } else if (resultCode == 58) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_NUMBER_ERROR");
                        currentCall.setDisconnectReason(58);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(58);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_NUMBER_ERROR");
                    } else if (resultCode == 59) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_NUMBER_FORBIDDEN_DAIL");
                        currentCall.setDisconnectReason(59);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(59);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_NUMBER_FORBIDDEN_DAIL");
                    } else if (resultCode == 60) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_NUMBER_FORBIDDEN_INTERNATIONAL");
                        currentCall.setDisconnectReason(60);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(60);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_NUMBER_FORBIDDEN_INTERNATIONAL");
                    } else if (resultCode == 61) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                        currentCall.setDisconnectReason(61);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(61);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                    } else if (resultCode == 63) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_SERVER_TIMEOUT");
                        currentCall.setDisconnectReason(63);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(63);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_SERVER_TIMEOUT");
                    } else if (resultCode == 64) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_VOICE_SERVER_ERROR");
                        currentCall.setDisconnectReason(64);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(64);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_VOICE_SERVER_ERROR");
                    } else if (resultCode == 65) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_SERVER_ERROR");
                        currentCall.setDisconnectReason(65);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(65);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_SERVER_ERROR");
                    } else if (resultCode == 66) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                        currentCall.setDisconnectReason(66);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(66);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                    } else if (resultCode == 67) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                        currentCall.setDisconnectReason(67);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(67);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                    } else if (resultCode == 70) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_LOW_VERSION");
                        currentCall.setDisconnectReason(70);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(70);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_LOW_VERSION");
                    } else if (resultCode == 68) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_ERROR_UNKNOWN");
                        currentCall.setDisconnectReason(68);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(68);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_ERROR_UNKNOWN");
                    }
                    // Reached after every non-52 code, so the listener and delayed release run
                    // even for unlisted codes.
                    callListener.onCallEnded();
                    releaseWhenIdle(currentCall);
                }
            }
        } else if (conferenceMember.getType() == CallType.MULTI) {
            // Multi success: relay id, cid and room key are taken from the server and the call
            // becomes CONNECTED. The waiting list is then merged into the member list.
            if (conferenceMember.isForced()) {
                available = true;
                currentCall.setRelayId(conferenceMember.getRelayId());
                currentCall.setCid(conferenceMember.getCid());
                currentCall.setRoomKey(conferenceMember.getSid());
                currentCall.setState(ConferenceCall.CallState.CONNECTED);
                List<ConferenceMember> waitinglist = conferenceMember.getWaitingList();
                List<ConferenceMember> members = conferenceMember.getMemberList();
                List<Long> ims = new ArrayList<>();
                List<ConferenceMember> voipReceiptMembers = new ArrayList<>();
                List<ConferenceMember> needRemoveMuteMembers = new ArrayList<>();
                // For each waiting member: state 0 counts as an invite success, states 1, 2, 4 and
                // 5 drop the id from invitedIds, and the matching member takes the waiting state,
                // version and phone.
                for (ConferenceMember waitingMember : waitinglist) {
                    if (waitingMember.getState() == 0) {
                        int count = currentCall.getReport().getInviteSuccessCount();
                        currentCall.getReport().setInviteSuccessCount(count + 1);
                    } else if (waitingMember.getState() == 1
                            || waitingMember.getState() == 2
                            || waitingMember.getState() == 4
                            || waitingMember.getState() == 5) {
                        currentCall.invitedIds.remove(waitingMember.imid);
                    }
                    // Backward index loop with a break right after any removal, so removing a
                    // state-8 member cannot skip or shift the scan.
                    for (int index = members.size() - 1; index >= 0; index--) {
                        ConferenceMember curmember = members.get(index);
                        if (curmember.imid == waitingMember.imid) {
                            curmember.setState(waitingMember.getState());
                            curmember.version = waitingMember.version;
                            curmember.phoneType = waitingMember.phoneType;
                            curmember.phoneNumber = waitingMember.phoneNumber;
                            // Members with any non-zero state go to the listener as needing their
                            // mute mark removed, unless the call is locked.
                            if (waitingMember.getState() != 0) {
                                needRemoveMuteMembers.add(curmember);
                                if (curmember.getState() == 8) {
                                    members.remove(curmember);
                                }
                            }
                            // States 0 and 3 without the ready flag are waiting for a ring
                            // receipt. They get an invite time and join the receipt list.
                            if (waitingMember.getState() == 0
                                    || waitingMember.getState() == 3) {
                                if (!waitingMember.isReady()) {
                                    ims.add(waitingMember.imid);
                                    curmember.setInviteTime(System.currentTimeMillis());
                                    voipReceiptMembers.add(curmember);
                                }
                            }
                            break;
                        }
                    }
                }
                if (conferenceMember.isLocked()) {
                    currentCall.setLocked(true);
                } else {
                    currentCall.setLocked(false);
                    callListener.onMembersUpdated(needRemoveMuteMembers);
                }
                callListener.onCallEnded();
                // The multi topic is marked in-call once the create succeeds.
                addInCallTopic(currentCall.getId(), currentCall.getCid());

                // Only members whose copyForReceipt returns non-null get the delayed mute
                // reminder, but the contact query covers every waiting id that needed a receipt.
                if (!ims.isEmpty()) {
                    List<ConferenceMember> mulVoipReceiptMembers = new ArrayList<>();
                    for (ConferenceMember receiptMember : voipReceiptMembers) {
                        ConferenceMember member = receiptMember.copyForReceipt();
                        if (member != null) {
                            mulVoipReceiptMembers.add(member);
                        }
                    }
                    if (!mulVoipReceiptMembers.isEmpty()) {
                        VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(44) {
                            @Override
                            public void run() {
                                remindMuteMembers(mulVoipReceiptMembers);
                            }
                        }, VoipConfig.pstnForwardWaitTimeoutDuo);
                        int seq = queryContactSeqList(ims);
                        contactCallbacks.add(new RingbackCallback(seq, voipReceiptMembers));
                    }
                }
            } else {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int resultCode = conferenceMember.getMode();
                // Code 52 restarts the multi call with the same topic, the imids of the current
                // call members, and the same media and extra flags.
                if (resultCode == 52) {
                    currentCall.setState(ConferenceCall.CallState.CONNECTING_FAILED_MEETING);
                    LogUtil.voip(TAG, "create multi conf response error: RESPONSE_ERROR_MEETING_ON");
                    List<ConferenceMember> members = currentCall.getCallMembers();
                    List<Long> imids = new ArrayList<>();
                    for (ConferenceMember item : members) {
                        imids.add(item.imid);
                    }
                    startMultiConf(new ConferenceQuery(currentCall.getId(), imids, null,
                            currentCall.getMediaMode() != 0, currentCall.isExtraFlag()));
                } else {
                    // Other codes map as in the double branch, with interrupt 4 or 5. 53 is
                    // handled only here, and 56 first pushes per-member states to the listener and
                    // drops the topic.
                    available = false;
                    currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                    if (resultCode == 51) {
                        LogUtil.voip(TAG,
                                "create multi conf response error: RESPONSE_PROTOCOL_ERROR");
                        currentCall.setDisconnectReason(51);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(51);
                        currentCall.getReport().setEndReason("create multi conf response error: RESPONSE_PROTOCOL_ERROR");
                    } else if (resultCode == 55) {
                        LogUtil.voip(TAG,
                                "create multi conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                        currentCall.setDisconnectReason(55);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(55);
                        currentCall.getReport().setEndReason("create multi conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                    } else if (resultCode == 56) {
                        LogUtil.voip(TAG,
                                "create multi conf response error: RESPONSE_ERROR_ALL_FAIL");
                        List<ConferenceMember> waitinglist = conferenceMember.getWaitingList();
                        List<ConferenceMember> members = conferenceMember.getMemberList();
                        for (ConferenceMember waitingmember : waitinglist) {
                            for (ConferenceMember curmember : members) {
                                if (curmember.imid == waitingmember.imid) {
                                    curmember.setState(waitingmember.getState());
                                    break;
                                }
                            }
                        }
                        callListener.onMembersUpdated(members);
                        currentCall.setDisconnectReason(56);
                        removeInCallTopic(currentCall.getId());
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(56);
                        currentCall.getReport().setEndReason("create multi conf response error: RESPONSE_ERROR_ALL_FAIL");
                    } else if (resultCode == 53) {
                        LogUtil.voip(TAG,
                                "create multi conf response error: RESPONSE_ERROR_EXCEED_MEMBER");
                        currentCall.setDisconnectReason(53);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(53);
                        currentCall.getReport().setEndReason("create multi conf response error: RESPONSE_ERROR_EXCEED_MEMBER");
                    } else if (resultCode == 61) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                        currentCall.setDisconnectReason(61);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(61);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                    } else if (resultCode == 63) {
                        LogUtil.voip(TAG,
                                "create multi conf response error: RESPONSE_SERVER_TIMEOUT");
                        currentCall.setDisconnectReason(63);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(63);
                        currentCall.getReport().setEndReason("create multi conf response error: RESPONSE_SERVER_TIMEOUT");
                    } else if (resultCode == 64) {
                        LogUtil.voip(TAG,
                                "create multi conf response error: RESPONSE_VOICE_SERVER_ERROR");
                        currentCall.setDisconnectReason(64);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(64);
                        currentCall.getReport().setEndReason("create multi conf response error: RESPONSE_VOICE_SERVER_ERROR");
                    } else if (resultCode == 65) {
                        LogUtil.voip(TAG,
                                "create multi conf response error: RESPONSE_SERVER_ERROR");
                        currentCall.setDisconnectReason(65);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(65);
                        currentCall.getReport().setEndReason("create multi conf response error: RESPONSE_SERVER_ERROR");
                    } else if (resultCode == 66) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                        currentCall.setDisconnectReason(66);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(66);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                    } else if (resultCode == 67) {
                        LogUtil.voip(TAG,
                                "create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                        currentCall.setDisconnectReason(67);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(67);
                        currentCall.getReport().setEndReason("create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                    } else if (resultCode == 70) {
                        LogUtil.voip(TAG,
                                "create multi conf response error: RESPONSE_LOW_VERSION");
                        currentCall.setDisconnectReason(70);
                        currentCall.getReport().setInterruptType(4);
                        currentCall.getReport().setEndCode(70);
                        currentCall.getReport().setEndReason("create multi conf response error: RESPONSE_LOW_VERSION");
                    } else if (resultCode == 68) {
                        LogUtil.voip(TAG,
                                "create multi conf response error: RESPONSE_ERROR_UNKNOWN");
                        currentCall.setDisconnectReason(68);
                        currentCall.getReport().setInterruptType(5);
                        currentCall.getReport().setEndCode(68);
                        currentCall.getReport().setEndReason("create multi conf response error: RESPONSE_ERROR_UNKNOWN");
                    }
                    callListener.onCallEnded();
                    releaseWhenIdle(currentCall);
                }
            }
        }
    }

    public synchronized void onCreateConferenceNotify(ConferenceJoinInfo conferenceJoinInfo) {
        LogUtil.voip(TAG, "onCreateConferenceNotify->caller:"
                + conferenceJoinInfo.getPrimaryMember().imid + " confType:"
                + conferenceJoinInfo.getType());
        // Drop members that were forced to exit.
        if (conferenceJoinInfo.getMemberList() != null) {
            for (int index = conferenceJoinInfo.getMemberList().size() - 1; index >= 0; index--) {
                // Backward index loop, so removing by index does not skip the element that
                // follows.
                if (conferenceJoinInfo.getMemberList().get(index).getState() == 8) {
                    conferenceJoinInfo.getMemberList().remove(index);
                }
            }
        }
        // A voice-on notify only involves the listener: onStateCleared, unless it is a double call
        // with a phone route while the current call is redirecting to PSTN. A matching double call
        // from its current member then gets an 800 ms pause.
        if (conferenceJoinInfo.isVoiceOn()) {
            LogUtil.voip(TAG, "---要开始发消息了----");
            if (conferenceJoinInfo.getType() != CallType.DOUBLE
                    || conferenceJoinInfo.getSecondaryMember().phoneType == -1
                    || currentCall == null
                    || currentCall.getState() != ConferenceCall.CallState.REDIRECTING_PSTN) {
                callListener.onStateCleared(conferenceJoinInfo);
            }
            if (currentCall != null
                    && currentCall.getCid() == conferenceJoinInfo.getCid()
                    && currentCall.isDoubleConf()
                    && currentCall.getCurrentMember().imid == conferenceJoinInfo.getHost().imid) {
                try {
                    Thread.sleep(800L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (conferenceJoinInfo.isEnabled()) {
            // tid is the caller's imid for a double call and the topic id otherwise. It is the id
            // used by any reject sent below.
            long tid;
            if (conferenceJoinInfo.getType() == CallType.DOUBLE) {
                tid = conferenceJoinInfo.getPrimaryMember().imid;
            } else {
                tid = conferenceJoinInfo.getId();
            }

            // A notify for the current cid is only logged; no reject is sent despite the log text.
            // The next branch runs when there is no call, or when the notify fits none of three
            // forms already tied to the current call.
            if (currentCall != null && currentCall.getCid() == conferenceJoinInfo.getCid()) {
                LogUtil.voip(TAG, "duplicate incoming call, auto reject");
            } else if (currentCall == null
                    || (!currentCall.isDoubleConf()
                        || conferenceJoinInfo.getType() != CallType.DOUBLE
                        || currentCall.getCurrentMember().imid != conferenceJoinInfo.getPrimaryMember().imid)
                    && (currentCall.isDoubleConf() || !currentCall.matchesCid(conferenceJoinInfo.getCid()))
                    && (!currentCall.isDoubleConf()
                        || conferenceJoinInfo.getType() != CallType.DOUBLE
                        || currentCall.getCurrentMember().imid != conferenceJoinInfo.getSecondaryMember().imid
                        || currentCall.getPeerMember().imid != conferenceJoinInfo.getPrimaryMember().imid)) {
                // Both sides of a double call dialed each other at the same time.
                if (currentCall != null
                        && ConferenceCall.CallState.isInProgress(currentCall.getState())
                        && currentCall.isDoubleConf()
                        && conferenceJoinInfo.getType() == CallType.DOUBLE
                        && currentCall.getPrimaryMember().imid == conferenceJoinInfo.getPrimaryMember().imid
                        && currentCall.getCurrentMember().imid == conferenceJoinInfo.getSecondaryMember().imid) {
                    // The crossing outgoing call is torn down. Its create and delayed-release
                    // timers go, a CONNECTED call is cancelled with reason 1, and after release
                    // the thread waits 1.2 s before handling the incoming one.
                    VoiceDaemonThread.getInstance().removeMessages(31);
                    VoiceDaemonThread.getInstance().removeMessages(51);
                    if (currentCall.getState() == ConferenceCall.CallState.CONNECTED) {
                        voipClient.cancel(1, currentCall.getId(), currentCall.getCid(),
                                currentCall.getRoomKey(), 1);
                    }
                    release(currentCall.getSlot());
                    try {
                        Thread.sleep(1200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A multi invitation marks its topic in-call before the busy checks, even if it is
                // rejected just after.
                if (conferenceJoinInfo.getType() == CallType.MULTI) {
                    addInCallTopic(conferenceJoinInfo.getId(), conferenceJoinInfo.getCid());
                }
                // A non-zero phone call state rejects with reason 2 and slot -1, so only the
                // network reject goes out and the current call stays.
                if (VoiceDaemonService.getCallState() != 0) {
                    reject(new RejectRequest(conferenceJoinInfo.getType(),
                            tid, conferenceJoinInfo.getCid(), -1, 2, false));
                } else if (currentCall != null
                        && ConferenceCall.CallState.isInProgress(currentCall.getState())
                        && currentCall.getCid() != conferenceJoinInfo.getCid()) {
                    // While another call is in progress, a second call is held as pendingIncoming
                    // and announced through onMediaChanged, and a third is rejected with reason 3.
                    // Same-caller double and same-cid multi notifies are neither held nor
                    // rejected.
                    if ((!currentCall.isDoubleConf()
                            || conferenceJoinInfo.getType() != CallType.DOUBLE
                            || currentCall.getPrimaryMember().imid != conferenceJoinInfo.getPrimaryMember().imid)
                            && (currentCall.getConfType() != CallType.MULTI
                            || conferenceJoinInfo.getType() != CallType.MULTI
                            || !currentCall.matchesCid(conferenceJoinInfo.getCid()))) {
                        if (pendingIncoming == null) {
                            // The ring mode is reported for the second call's cid and sid before
                            // the call is saved.
                            updateRingMode(conferenceJoinInfo.getCid(), conferenceJoinInfo.getSid());
                            memberCache.cacheMember(conferenceJoinInfo.getHost());
                            // Report the incoming call only when busy and a second call comes.
                            pendingIncoming = conferenceJoinInfo;
                            callListener.onMediaChanged((ConferenceNotifyBase) conferenceJoinInfo);
                        } else {
                            LogUtil.voip(TAG, "incoming third call, auto reject");
                            reject(new RejectRequest(conferenceJoinInfo.getType(),
                                    tid, conferenceJoinInfo.getCid(), -1, 3, false));
                        }
                    }
                } else {
                    // No busy call: a leftover DISCONNECTED call is released and followed by a 2 s
                    // wait, then the listener takes the notify through onStateChanged. An
                    // interrupt during the wait drops the notify.
                    if (currentCall != null
                            && currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
                        release(currentCall.getSlot());
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            LogUtil.e(TAG, e.toString());
                            return;
                        }
                    }
                    callListener.onStateChanged(conferenceJoinInfo);
                }
            }
        }
    }

    public synchronized void createConferenceNotify(ConferenceJoinInfo conferenceJoinInfo) {
        LogUtil.voip(TAG, "createConferenceNotify");
        // The receipt is reported first. lastCallInfo is then set to VoiceParams(30) before
        // createCall, so a new call's report takes that entry.
        reportCreateNotify(conferenceJoinInfo);
        lastCallInfo = new VoiceParams(30);
        if (currentCall == null) {
            markAvailable();
            currentCall = createCall();
        }
        currentCall.setConfType(conferenceJoinInfo.getType());
        currentCall.setId(conferenceJoinInfo.getId());
        currentCall.setCid(conferenceJoinInfo.getCid());
        currentCall.setRoomKey(conferenceJoinInfo.getSid());
        currentCall.setDirection(ConferenceCall.Direction.INCOMING);
        currentCall.setLastUpdateTime(0L);
        currentCall.setTimestamp(0L);
        // Ringer type 2 for one specific platform string of the caller, and 3 for everything else.
        currentCall.setRingerType(!"vhbox".equals(conferenceJoinInfo.getPrimaryMember().plat) ? 3 : 2);
        currentCall.setState(ConferenceCall.CallState.INCOMING);
        // Double: the caller is cached and becomes the current member, with this user as peer.
        // Multi: the caller is both remote and self member, and the member list comes from the
        // notify.
        if (currentCall.isDoubleConf()) {
            memberCache.cacheMember(conferenceJoinInfo.getPrimaryMember());
            currentCall.setCurrentMember(conferenceJoinInfo.getPrimaryMember());
            currentCall.setPeerMember(ContactInfoProvider.getInstance().getCurrentMember());
        } else {
            currentCall.setRemoteMember(conferenceJoinInfo.getPrimaryMember());
            currentCall.setSelfMember(conferenceJoinInfo.getPrimaryMember());
            currentCall.replaceMembers(conferenceJoinInfo.getMemberList());
            if (currentCall.countOtherMembers() == 1) {
                currentCall.setPassive(true);
            }
        }
        callListener.onEntityAdded(currentCall);
        callListener.onCallEnded();
        callListener.onEntityUpdated(currentCall);
        // Create type 2 and the server create time mark this call as incoming.
        currentCall.getReport().setCreateType(2);
        currentCall.getReport().setCreateTime(ServerTimeLogic.getInstance().getServerTime());
        updateRingMode(conferenceJoinInfo.getCid(), conferenceJoinInfo.getSid());
        // What 34 local no-join timer, using the dual or multi incoming timeout. accept removes
        // it; otherwise onLocalNoJoinTimeout rejects with reason 4.
        VoiceDaemonThread.getInstance().sendTask(
                new WorkThreadHandler.WhatRunnable(34) {
                    @Override
                    public void run() {
                        onLocalNoJoinTimeout();
                    }
                },
                currentCall.isDoubleConf()
                        ? VoipConfig.dualVoipIncomingTimeout
                        : VoipConfig.multiVoipIncomingTimeout);
        callListener.onStateCleared(conferenceJoinInfo);
    }

    /**
     * Reports the ring mode of the phone, unless do-not-disturb is on and active now.
     */
    private void updateRingMode(long cid, String sid) {
        // Status 5 unless the ringer mode is something other than normal, which gives 6. A missing
        // audio service keeps 5.
        int status = 5;
        AudioManager am = (AudioManager) HiApplication.context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            status = 6;
        }
        // Nothing is reported only when do-not-disturb is on and the current time is inside its
        // period.
        if (!SettingLogic.getInstance().isDoNotDisturb() || !SettingLogic.getInstance().isInDndPeriod()) {
            reportStatus(cid, sid, status, -1);
        }
    }

    public synchronized void onCancelResponse(ConferenceSessionHandle session) {
        LogUtil.voip(TAG, "onCancelResponse");
        if (currentCall != null) {
            // A flagged response for the redirecting call's cid triggers the PSTN leg. Any other
            // response whose session reason is not 3 goes to the listener as onConfigChanged.
            if (session.isFlagged()
                    && currentCall.getState() == ConferenceCall.CallState.REDIRECTING_PSTN
                    && session.getCid() == currentCall.getCid()) {
                redirectDoublePstn();
                callListener.onCallEnded();
            } else if (session.getSession().reason != 3) {
                callListener.onConfigChanged(session);
            }
        }
    }

    public synchronized void onCancelNotify(ConferenceExitNotify leaveMsgInfo) {
        LogUtil.voip(TAG, "onCancelNotify->confType:" + leaveMsgInfo.getType() + " callerId:"
                + leaveMsgInfo.getExitTime() + " id:"
                + leaveMsgInfo.getId() + " cid:" + leaveMsgInfo.getCid());

        // A multi cancel with reason 3, for this call's cid or with no call, drops a known topic
        // and reports onTimeUpdate(false, ...). This happens before the exited check, so it
        // applies to exited notifies too.
        if (leaveMsgInfo.getType() == CallType.MULTI
                && leaveMsgInfo.getReason() == 3
                && (currentCall == null || currentCall.getCid() == leaveMsgInfo.getCid())) {
            if (hasInCallTopic(leaveMsgInfo.getId())) {
                removeInCallTopic(leaveMsgInfo.getId());
            }
            callListener.onTimeUpdate(false, leaveMsgInfo.getExitTime(), leaveMsgInfo.getId());
        }

        // Exited notifies stop after the topic handling above.
        if (leaveMsgInfo.isExited()) {
            return;
        }

        // Other multi cancels drop a known topic and report onTimeUpdate(true, ...).
        if (leaveMsgInfo.getType() == CallType.MULTI
                && leaveMsgInfo.getReason() != 3
                && hasInCallTopic(leaveMsgInfo.getId())) {
            removeInCallTopic(leaveMsgInfo.getId());
            callListener.onTimeUpdate(true, leaveMsgInfo.getExitTime(), leaveMsgInfo.getId());
        }
        // A cancel of the pending second call only clears it. Otherwise an INCOMING or ACTIVE call
        // with this cid ends with a reason mapped from the cancel reason (2 gives 13, 3 gives 14,
        // any other gives 6). A call with this cid in any other state is released at once.
        if (pendingIncoming != null && leaveMsgInfo.getCid() == pendingIncoming.getCid()) {
            clearPendingIncoming();
        } else if (currentCall != null
                && (currentCall.getState() == ConferenceCall.CallState.INCOMING
                || currentCall.getState() == ConferenceCall.CallState.ACTIVE)) {
            if (currentCall.getCid() == leaveMsgInfo.getCid()) {
                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                if (leaveMsgInfo.getReason() == 2) {
                    currentCall.setDisconnectReason(13);
                    currentCall.getReport().setInterruptType(7);
                    currentCall.getReport().setEndCode(13);
                    currentCall.getReport().setEndReason("timeout cancel");
                } else if (leaveMsgInfo.getReason() == 3) {
                    currentCall.setDisconnectReason(14);
                    currentCall.getReport().setInterruptType(12);
                    currentCall.getReport().setEndCode(14);
                    currentCall.getReport().setEndReason("huangUp all");
                } else {
                    currentCall.setDisconnectReason(6);
                    currentCall.getReport().setInterruptType(7);
                    currentCall.getReport().setEndCode(6);
                    currentCall.getReport().setEndReason("remote cancel");
                }
                if (currentCall.isDoubleConf()) {
                    currentCall.getPrimaryMember().setCancelReason(leaveMsgInfo.getReason());
                }
                callListener.onCallEnded();
                releaseWhenIdle(currentCall);
            }
        } else if (currentCall != null && currentCall.getCid() == leaveMsgInfo.getCid()) {
            release(currentCall.getSlot());
        }
    }

    public synchronized void onAddMemberResponse(AddMemberResult addMemberMsgInfo) {
        LogUtil.voip(TAG, "onAddMemberResponse");
        if (currentCall == null) {
            return;
        }
        // Any response removes the no-join timer 32 and the add-member timer 39.
        VoiceDaemonThread.getInstance().removeMessages(32);
        VoiceDaemonThread.getInstance().removeMessages(39);
        // Both primary and secondary sets present: add state 0, and every primary member counts as
        // a success. Primary only: add state 1, and the waiting list is merged as in the multi
        // create response.
        if (addMemberMsgInfo.isHasPrimary()) {
            if (addMemberMsgInfo.isHasSecondary()) {
                currentCall.setAddMemberState(0);
                int count = currentCall.getReport().getAddSuccessCount();
                currentCall.getReport().setAddSuccessCount(count + addMemberMsgInfo.getPrimaryMembers().size());
            } else {
                currentCall.setAddMemberState(1);
                List<ConferenceMember> waitingMembers = addMemberMsgInfo.getSecondaryMembers();
                List<ConferenceMember> members = addMemberMsgInfo.getPrimaryMembers();
                List<ConferenceMember> needRemoveMuteMembers = new ArrayList<>();
                for (ConferenceMember waitingMember : waitingMembers) {
                    if (waitingMember.getState() == 0) {
                        int count = currentCall.getReport().getAddSuccessCount();
                        currentCall.getReport().setAddSuccessCount(count + 1);
                    } else if (waitingMember.getState() == 1
                            || waitingMember.getState() == 2
                            || waitingMember.getState() == 4
                            || waitingMember.getState() == 5) {
                        currentCall.invitedIds.remove(waitingMember.imid);
                    }
                    // Backward loop with break after any removal, as in the create response.
                    for (int index = members.size() - 1; index >= 0; index--) {
                        ConferenceMember curMember = members.get(index);
                        if (curMember.imid == waitingMember.imid) {
                            curMember.setState(waitingMember.getState());
                            if (waitingMember.getState() != 0) {
                                needRemoveMuteMembers.add(curMember);
                                if (curMember.getState() == 8) {
                                    members.remove(curMember);
                                }
                            }
                            break;
                        }
                    }
                }
                callListener.onMembersUpdated(needRemoveMuteMembers);
            }
        } else {
            // No primary set: add state 2, then a 1 s pause with the lock held before the mode is
            // read.
            currentCall.setAddMemberState(2);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int resultCode = addMemberMsgInfo.getMode();
            if (resultCode == 51) {
                LogUtil.voip(TAG, "Add member response error: RESPONSE_PROTOCOL_ERROR");
                currentCall.setAddMemberError(51);
            } else if (resultCode == 55) {
                LogUtil.voip(TAG, "Add member response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                currentCall.setAddMemberError(55);
            } else if (resultCode == 56) {
                LogUtil.voip(TAG, "Add member response error: RESPONSE_ERROR_ALL_FAIL");
                List<ConferenceMember> waitingMembers = addMemberMsgInfo.getSecondaryMembers();
                List<ConferenceMember> members = addMemberMsgInfo.getPrimaryMembers();
                for (ConferenceMember waitingMember : waitingMembers) {
                    for (ConferenceMember curMember : members) {
                        if (curMember.imid == waitingMember.imid) {
                            curMember.setState(waitingMember.getState());
                            break;
                        }
                    }
                }
                callListener.onMembersUpdated(members);
                // A single member in state 6, 5 or 8 returns before any error is set, and it also
                // skips the passive check and onCallBusy below.
                if (members.size() == 1) {
                    int state = members.get(0).getState();
                    if (state == 6 || state == 5 || state == 8) {
                        return;
                    }
                }
                currentCall.setAddMemberError(56);
            } else if (resultCode == 53) {
                LogUtil.voip(TAG, "Add member response error: RESPONSE_ERROR_EXCEED_MEMBER");
                currentCall.setAddMemberError(53);
            } else if (resultCode == 63) {
                LogUtil.voip(TAG, "Add member response error: RESPONSE_SERVER_TIMEOUT");
                currentCall.setAddMemberError(63);
            } else if (resultCode == 64) {
                LogUtil.voip(TAG, "Add member response error: RESPONSE_VOICE_SERVER_ERROR");
                currentCall.setAddMemberError(64);
            } else if (resultCode == 65) {
                LogUtil.voip(TAG, "Add member response error: RESPONSE_SERVER_ERROR");
                currentCall.setAddMemberError(65);
            } else if (resultCode == 70) {
                LogUtil.voip(TAG, "Add member response error: RESPONSE_LOW_VERSION");
                // Code 70 also sets add state 4, replacing the 2 set earlier.
                currentCall.setAddMemberState(4);
                currentCall.setAddMemberError(70);
            } else if (resultCode == 68) {
                LogUtil.voip(TAG, "Add member response error: RESPONSE_ERROR_UNKNOWN");
                currentCall.setAddMemberError(68);
            }
        }
        // After any outcome other than that early return, a multi call with one other member stops
        // being passive and the listener redraws. onCallBusy always follows.
        if (currentCall.getConfType() == CallType.MULTI
                && currentCall.countOtherMembers() == 1) {
            currentCall.setPassive(false);
            callListener.onCallTimeout();
            if (currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
                callListener.onCallRinging();
            }
        }
        callListener.onCallBusy();
    }

    public synchronized void onMemberListChanged(AddMemberNotify addMembersNotify) {
        LogUtil.voip(TAG, "onAddMemberNotify");
        // Self-invited, non-double notifies first set up ring-receipt tracking for the invitees,
        // as in the multi create response.
        if (currentCall != null
                && addMembersNotify.isSelfInvite()
                && addMembersNotify.getType() != CallType.DOUBLE) {
            List<Long> ims = new ArrayList<>();
            List<ConferenceMember> voipReceiptMembers = new ArrayList<>();
            List<ConferenceMember> newMembers = addMembersNotify.getPeers();
            List<ConferenceMember> members = currentCall.getMembers();
            for (ConferenceMember newMember : newMembers) {
                for (ConferenceMember curMember : members) {
                    if (curMember.imid == newMember.imid) {
                        curMember.version = newMember.version;
                        curMember.phoneType = newMember.phoneType;
                        curMember.phoneNumber = newMember.phoneNumber;
                        if (newMember.getState() == 0
                                || newMember.getState() == 3) {
                            if (!newMember.isReady()) {
                                ims.add(newMember.imid);
                                curMember.setInviteTime(System.currentTimeMillis());
                                voipReceiptMembers.add(curMember);
                            }
                        }
                        break;
                    }
                }
            }

            if (!ims.isEmpty()) {
                List<ConferenceMember> mulVoipReceiptMembers = new ArrayList<>();
                for (ConferenceMember member : voipReceiptMembers) {
                    ConferenceMember mulMember = member.copyForReceipt();
                    if (mulMember != null) {
                        mulVoipReceiptMembers.add(mulMember);
                    }
                }
                if (!mulVoipReceiptMembers.isEmpty()) {
                    VoiceDaemonThread.getInstance().sendTask(new WorkThreadHandler.WhatRunnable(44) {
                        @Override
                        public void run() {
                            remindMuteMembers(mulVoipReceiptMembers);
                        }
                    }, VoipConfig.pstnForwardWaitTimeoutDuo);
                    int seq = queryContactSeqList(ims);
                    contactCallbacks.add(new RingbackCallback(seq, voipReceiptMembers));
                }
            }
        }
        // Drop members that were forced to exit.
        for (int index = addMembersNotify.getPeers().size() - 1; index >= 0; index--) {
            // Backward index loop, so removing state-8 peers does not skip the next one.
            if (addMembersNotify.getPeers().get(index).getState() == 8) {
                addMembersNotify.getPeers().remove(index);
            }
        }
        // A transfer scene gives every remaining peer the transfer_invitee role.
        if (addMembersNotify.getScene() != null && addMembersNotify.getScene().equals("transfer")) {
            for (ConferenceMember member : addMembersNotify.getPeers()) {
                member.role = "transfer_invitee";
            }
        }
        // This user's own invite, not double-to-multi: only the ack goes to the listener.
        if (addMembersNotify.isSelfInvite() && addMembersNotify.getType() != CallType.DOUBLE_TO_MULTI) {
            callListener.onAddMemberAck(addMembersNotify);
        } else {
            // Someone else adding members to a multi call with one other member ends its passive
            // mode.
            if (addMembersNotify.getType() == CallType.MULTI && currentCall != null
                    && !addMembersNotify.isSelfInvite() && currentCall.countOtherMembers() == 1) {
                currentCall.setPassive(false);
                callListener.onCallTimeout();
                if (currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
                    callListener.onCallRinging();
                }
            }
            // An add to the current multi call is relayed to the listener as both an update and an
            // ack.
            if (currentCall != null
                    && currentCall.getConfType() == CallType.MULTI
                    && currentCall.matchesCid(addMembersNotify.getCid())
                    && addMembersNotify.getType() != CallType.DOUBLE_TO_MULTI) {
                callListener.onAddMemberUpdate(addMembersNotify);
                callListener.onAddMemberAck(addMembersNotify);
            } else {
                if (addMembersNotify.getType() == CallType.MULTI
                        || addMembersNotify.getType() == CallType.DOUBLE_TO_MULTI) {
                    // Multi and double-to-multi additions mark their topic in-call before it is
                    // known whether this user was invited.
                    addInCallTopic(addMembersNotify.getId(), addMembersNotify.getCid());
                }
                if (currentCall != null && currentCall.getCid() == addMembersNotify.getCid()) {
                    currentCall.setSelfMember(addMembersNotify.getHost());
                }
                // Everything except a DOUBLE_TO_MULTI for the current cid is treated as a possible
                // invitation of this user. The peers are scanned for this user's imid, and if it
                // is absent the method returns without effect.
                if (currentCall == null
                        || currentCall.getCid() != addMembersNotify.getCid()
                        || addMembersNotify.getType() != CallType.DOUBLE_TO_MULTI) {
                    boolean isInvited = false;
                    ConferenceMember self = ContactInfoProvider.getInstance().getCurrentMember();
                    for (ConferenceMember member : addMembersNotify.getPeers()) {
                        if (member.imid == self.imid) {
                            isInvited = true;
                            break;
                        }
                    }
                    if (isInvited) {
                        // Busy on the phone: rejected with reason 2. The request slot is -1,
                        // so no local call is touched.
                        if (VoiceDaemonService.getCallState() != 0) {
                            reject(new RejectRequest(addMembersNotify.getType(),
                                    addMembersNotify.getId(), addMembersNotify.getCid(), -1, 2, false));
                            return;
                        }
                        // Busy handling matches onCreateConferenceNotify: the first extra call is
                        // held as pending, and a further one is rejected with reason 3.
                        if (currentCall != null
                                && ConferenceCall.CallState.isInProgress(currentCall.getState())
                                && currentCall.getCid() != addMembersNotify.getCid()) {
                            if (pendingIncoming == null) {
                                updateRingMode(addMembersNotify.getCid(), addMembersNotify.getSid());
                                memberCache.cacheMember(addMembersNotify.getHost());
                                // Report the incoming call only when busy and a second call comes.
                                pendingIncoming = addMembersNotify;
                                callListener.onMediaChanged(addMembersNotify);
                                return;
                            }
                            LogUtil.voip(TAG, "incoming third call, auto reject");
                            reject(new RejectRequest(addMembersNotify.getType(),
                                    addMembersNotify.getId(), addMembersNotify.getCid(), -1, 3, false));
                            return;
                        }
                        // A leftover DISCONNECTED call is released, with a 2 s wait, before the
                        // listener takes the invitation through onSessionChange.
                        if (currentCall != null
                                && currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
                            release(currentCall.getSlot());
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                LogUtil.e(TAG, e.toString());
                                return;
                            }
                        }
                        callListener.onSessionChange(addMembersNotify);
                    }
                    return;
                }
                // The current double call was turned into a multi call.
                currentCall.setConfType(CallType.MULTI);
                // The id switches to the topic id. An ACTIVE call adds the former peer, as primary
                // member with command 4, and the new peers to its member list. The notify's peers
                // are then replaced by this user alone before onAddMemberUpdate.
                currentCall.setId(addMembersNotify.getId());
                callListener.onCallTimeout();
                if (currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
                    currentCall.getPrimaryMember().setCommand(4);
                    currentCall.addMember(currentCall.getPrimaryMember());
                    currentCall.addMembers(addMembersNotify.getPeers());
                    callListener.onCallRinging();
                }
                addMembersNotify.getPeers().clear();
                addMembersNotify.getPeers().add(memberCache.getCurrentMember());
                callListener.onAddMemberUpdate(addMembersNotify);
            }
        }
    }

    public synchronized void addMemberNotify(AddMemberNotify addMemberMsgInfo) {
        LogUtil.voip(TAG, "addMemberNotify");
        reportAddMemberNotify(addMemberMsgInfo);
        // Ignored when the notify is about the current call.
        if (currentCall != null && currentCall.matchesCid(addMemberMsgInfo.getCid())) {
            return;
        }
        if (currentCall == null) {
            markAvailable();
            currentCall = createCall();
        }
        // DOUBLE_TO_MULTI and MULTI become MULTI, and any other type becomes DOUBLE.
        if (addMemberMsgInfo.getType() != CallType.DOUBLE_TO_MULTI
                && addMemberMsgInfo.getType() != CallType.MULTI) {
            currentCall.setConfType(CallType.DOUBLE);
        } else {
            currentCall.setConfType(CallType.MULTI);
        }
        currentCall.setId(addMemberMsgInfo.getId());
        currentCall.setCid(addMemberMsgInfo.getCid());
        currentCall.setRoomKey(addMemberMsgInfo.getSid());
        currentCall.setDirection(ConferenceCall.Direction.INCOMING);
        currentCall.setLastUpdateTime(0L);
        currentCall.setTimestamp(0L);
        currentCall.setRingerType("vhbox".equals(addMemberMsgInfo.getHost().plat) ? 2 : 3);
        currentCall.setState(ConferenceCall.CallState.INCOMING);
        currentCall.setSelfMember(addMemberMsgInfo.getHost());
        currentCall.replaceMembers(addMemberMsgInfo.getMembers());
        callListener.onEntityAdded(currentCall);
        callListener.onCallEnded();
        callListener.onEntityUpdated(currentCall);
        // Create type 4, and the what 34 timer uses the multi incoming timeout whatever type was
        // chosen above.
        currentCall.getReport().setCreateType(4);
        updateRingMode(addMemberMsgInfo.getCid(), addMemberMsgInfo.getSid());
        VoiceDaemonThread.getInstance().sendTask(
                new WorkThreadHandler.WhatRunnable(34) {
                    @Override
                    public void run() {
                        onLocalNoJoinTimeout();
                    }
                },
                VoipConfig.multiVoipIncomingTimeout);
    }

    public synchronized void onLeaveResponse(ConferenceFlagNotify leaveMsgInfo) {
        LogUtil.voip(TAG, "onLeaveResponse");
    }

    public synchronized void onLeaveNotify(ConferenceSessionInfo leaveMsgInfo) {
        LogUtil.voip(TAG, "onLeaveNotify->confType: " + leaveMsgInfo.getType()
                + " leaveUid:" + leaveMsgInfo.getStartTime()
                + " id:" + leaveMsgInfo.getId()
                + " cid:" + leaveMsgInfo.getCid());
        // Multi leave with retry count 0: the topic is dropped and reported. Unless max retry is
        // 15, the matching call is released at once if still INCOMING, or otherwise ended with
        // reason 1 and released when idle.
        if (leaveMsgInfo.getType() == CallType.MULTI
                && leaveMsgInfo.getRetryCount() == 0) {
            if (hasInCallTopic(leaveMsgInfo.getId())) {
                removeInCallTopic(leaveMsgInfo.getId());
            }
            if (callListener != null) {
                callListener.onTimeUpdate(false, leaveMsgInfo.getStartTime(), leaveMsgInfo.getId());
            }
            if (leaveMsgInfo.getMaxRetry() != 15) {
                if (currentCall != null
                        && currentCall.getCid() == leaveMsgInfo.getCid()
                        && currentCall.getState() == ConferenceCall.CallState.INCOMING) {
                    release(currentCall.getSlot());
                } else if (currentCall != null
                        && currentCall.getCid() == leaveMsgInfo.getCid()) {
                    currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                    currentCall.setDisconnectReason(1);
                    if (callListener != null) {
                        callListener.onCallEnded();
                    }
                    releaseWhenIdle(currentCall);
                }
            }
        } else if (leaveMsgInfo.getType() != CallType.MULTI
                || currentCall == null
                || currentCall.getCid() != leaveMsgInfo.getCid()
                || leaveMsgInfo.getMaxRetry() != 15) {
            // The branches below act only while a call is in progress. A pending second call with
            // this cid is just cleared.
            if (currentCall != null
                    && ConferenceCall.CallState.isInProgress(currentCall.getState())) {
                if (pendingIncoming != null && pendingIncoming.getCid() == leaveMsgInfo.getCid()) {
                    clearPendingIncoming();
                } else if (leaveMsgInfo.isConnected()) {
                    // For a connected leave, keepAlive only records a report. Without keepAlive
                    // and with max retry 10, the call ends with reason 1, and a double call's
                    // primary member gets hangup reason 10.
                    if (leaveMsgInfo.isKeepAlive()) {
                        currentCall.getReport().setInterruptType(18);
                        currentCall.getReport().setEndCode(1);
                        currentCall.getReport().setEndReason("trans_current_client");
                    }
                    if (currentCall != null && callListener != null && !leaveMsgInfo.isKeepAlive()
                            && leaveMsgInfo.getMaxRetry() == 10) {
                        currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                        currentCall.setDisconnectReason(1);
                        if (currentCall.isDoubleConf()) {
                            currentCall.getPrimaryMember().setHangupReason(10);
                        }
                        callListener.onCallEnded();
                        releaseWhenIdle(currentCall);
                    }
                } else if (leaveMsgInfo.isReconnecting()) {
                    // A reconnecting leave for this cid ends the call with reason 303.
                    if (currentCall != null && currentCall.getCid() == leaveMsgInfo.getCid()) {
                        currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                        currentCall.setDisconnectReason(303);
                        callListener.onCallEnded();
                        releaseWhenIdle(currentCall);
                    }
                } else {
                    LogUtil.voip(TAG, "onLeaveNotify->mCall: cid:" + currentCall.getCid());
                    // Double leave for this cid: a keepAlive leave whose start time equals the
                    // primary member's imid is only logged. Otherwise an INCOMING call is rejected
                    // with reason 1, any other call is hung up with reason 3, and the disconnect
                    // reason is 71 when closed with a host avatar, 17 for max retry 6, and 2
                    // otherwise.
                    if (leaveMsgInfo.getType() == CallType.DOUBLE
                            && currentCall.isDoubleConf()
                            && leaveMsgInfo.getCid() == currentCall.getCid()) {
                        if (leaveMsgInfo.getStartTime() == currentCall.getPrimaryMember().imid
                                && leaveMsgInfo.isKeepAlive()) {
                            LogUtil.voip(TAG, "holdon call and wait");
                        } else {
                            if (currentCall.getState() == ConferenceCall.CallState.INCOMING) {
                                voipClient.reject(1, currentCall.getId(), currentCall.getCid(),
                                        1, currentCall.getRoomKey());
                            } else {
                                voipClient.hangup(1, currentCall.getId(),
                                        currentCall.getCid(), currentCall.getRoomKey(), 3, false);
                            }
                            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                            if (leaveMsgInfo.isClosed()
                                    && !TextUtils.isEmpty(leaveMsgInfo.getHostAvatar())) {
                                currentCall.setDisconnectReason(71);
                            } else if (leaveMsgInfo.getMaxRetry() == 6) {
                                currentCall.setDisconnectReason(17);
                            } else {
                                currentCall.setDisconnectReason(2);
                            }
                            currentCall.getPrimaryMember().setHostAvatar(leaveMsgInfo.getHostAvatar());
                            currentCall.getPrimaryMember().setHostName(leaveMsgInfo.getHostName());
                            currentCall.getPrimaryMember().setHangupReason(leaveMsgInfo.getMaxRetry());
                            callListener.onCallEnded();
                            if (leaveMsgInfo.isClosed()) {
                                currentCall.getReport().setInterruptType(12);
                                currentCall.getReport().setEndCode(leaveMsgInfo.getMaxRetry());
                                currentCall.getReport().setEndReason(leaveMsgInfo.getHostAvatar());
                            } else {
                                currentCall.getReport().setInterruptType(12);
                                currentCall.getReport().setEndCode(2);
                                currentCall.getReport().setEndReason("leave_notify remote hungup");
                            }
                            releaseWhenIdle(currentCall);
                        }
                    } else if (currentCall.getConfType() == CallType.MULTI) {
                        // Multi: a keepAlive leave for this cid is only logged. Otherwise the
                        // in-call member whose imid equals the start time gets the hangup reason,
                        // command 6 and the leave details, and goes to onMemberRemoved.
                        if (leaveMsgInfo.getCid() == currentCall.getCid()
                                && currentCall.matchesCid(leaveMsgInfo.getCid())
                                && leaveMsgInfo.isKeepAlive()) {
                            LogUtil.voip(TAG, "holdon call and wait");
                        } else {
                            List<ConferenceMember> members = getInCallMembers();
                            ConferenceMember member = null;
                            if (members != null) {
                                for (ConferenceMember inCallMember : members) {
                                    if (inCallMember.imid == leaveMsgInfo.getStartTime()) {
                                        inCallMember.setHangupReason(leaveMsgInfo.getMaxRetry());
                                        member = inCallMember;
                                        break;
                                    }
                                }
                            }
                            if (member != null) {
                                member.role = leaveMsgInfo.getName();
                                member.setCommand(6);
                                member.setHostAvatar(leaveMsgInfo.getHostAvatar());
                                member.setHostName(leaveMsgInfo.getHostName());
                                callListener.onMemberRemoved(member);
                            }
                        }
                    }
                }
            } else if (leaveMsgInfo.getType() == CallType.DOUBLE
                    && !leaveMsgInfo.isConnected() && !leaveMsgInfo.isReconnecting()
                    && !leaveMsgInfo.isKeepAlive()) {
                // With no call in progress, a plain double leave is answered with a hangup of
                // reason 3 straight to the channel.
                voipClient.hangup(1, leaveMsgInfo.getStartTime(),
                        leaveMsgInfo.getCid(), leaveMsgInfo.getSid(), 3, false);
            }
        }
    }

    public synchronized void onJoinResponse(ConferenceCodeNotify joinResult) {
        LogUtil.voip(TAG, "onJoinResponse->failedReason: " + joinResult.getMode()
                + " relayId:" + joinResult.getRelayId()
                + " confType:" + joinResult.getType()
                + " cid:" + joinResult.getCid());
        if (currentCall == null) {
            return;
        }
        currentCall.getReport().setJoinRcode(joinResult.getCode());
        // Any join response removes the create timer 31 and the join timer 33.
        VoiceDaemonThread.getInstance().removeMessages(31);
        VoiceDaemonThread.getInstance().removeMessages(33);

        // A repeated response for an active double call on the same relay is ignored.
        if (currentCall.isDoubleConf()
                && currentCall.getState() == ConferenceCall.CallState.ACTIVE
                && currentCall.getRelayId() == joinResult.getRelayId()) {
            return;
        }

        // isNeedsAck leads to the success path. The call takes relay id, cid and room key, and
        // becomes ACTIVE unless it is CONNECTED; a CONNECTED call waits for onJoinNotify. A multi
        // call then fetches its members through JoinMemberCallback.
        if (joinResult.isNeedsAck()) {
            currentCall.setRelayId(joinResult.getRelayId());
            currentCall.setCid(joinResult.getCid());
            currentCall.setRoomKey(joinResult.getSid());
            currentCall.setLastUpdateTime(SystemClock.elapsedRealtime());
            if (currentCall.getState() != ConferenceCall.CallState.CONNECTED) {
                currentCall.setState(ConferenceCall.CallState.ACTIVE);
            }
            callListener.onCallEnded();
            if (joinResult.getType() == CallType.MULTI) {
                int seq = queryConfMember(
                        currentCall.getConfType(), currentCall.getId(),
                        currentCall.getCid(), currentCall.getRoomKey(),
                        0, 100, currentCall.getTimestamp());
                MemberCallback callback = new JoinMemberCallback(seq);
                memberCallbacks.add(callback);
                VoiceDaemonThread.getInstance().sendTask(
                        new WorkThreadHandler.WhatRunnable(38) {
                            @Override
                            public void run() {
                                onMemberQueryTimeout(callback);
                            }
                        },
                        3000L);
            }
        } else {
            // Listed failure codes become the disconnect reason. Unlisted codes leave it as it
            // was, but the call still ends.
            currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
            if (joinResult.getMode() == 51) {
                LogUtil.voip(TAG, "join response error: RESPONSE_PROTOCOL_ERROR");
                currentCall.setDisconnectReason(51);
            } else if (joinResult.getMode() == 55) {
                LogUtil.voip(TAG, "join response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                currentCall.setDisconnectReason(55);
            } else if (joinResult.getMode() == 54) {
                LogUtil.voip(TAG, "join response error: RESPONSE_CONF_RELEASE");
                currentCall.setDisconnectReason(54);
            } else if (joinResult.getMode() == 62) {
                LogUtil.voip(TAG, "create double conf response error: RESPONSE_FORBIDDEN_JOIN");
                currentCall.setDisconnectReason(62);
            } else if (joinResult.getMode() == 69) {
                LogUtil.voip(TAG, "create double conf response error: RESPONSE_NO_INVITATION");
                currentCall.setDisconnectReason(69);
            } else if (joinResult.getMode() == 70) {
                LogUtil.voip(TAG, "join response error: RESPONSE_LOW_VERSION");
                currentCall.setDisconnectReason(70);
            } else if (joinResult.getMode() == 63) {
                LogUtil.voip(TAG, "join response error: RESPONSE_SERVER_TIMEOUT");
                currentCall.setDisconnectReason(63);
            } else if (joinResult.getMode() == 64) {
                LogUtil.voip(TAG, "join response error: RESPONSE_VOICE_SERVER_ERROR");
                currentCall.setDisconnectReason(64);
            } else if (joinResult.getMode() == 65) {
                LogUtil.voip(TAG, "join response error: RESPONSE_SERVER_ERROR");
                currentCall.setDisconnectReason(65);
            } else if (joinResult.getMode() == 68) {
                LogUtil.voip(TAG, "join response error: RESPONSE_ERROR_UNKNOWN");
                currentCall.setDisconnectReason(68);
            }
            callListener.onCallEnded();
            releaseWhenIdle(currentCall);
        }
    }

    public synchronized void onJoinNotify(ConferenceModeInfo joinNotify) {
        LogUtil.voip(TAG, "onJoinNotify->confType:" + joinNotify.getType()
                + " id:" + joinNotify.getId()
                + " cid:" + joinNotify.getCid()
                + " joinedMember:" + joinNotify.getOwnerMember().imid);
        // Muted notifies are ignored entirely.
        if (joinNotify.isMuted()) {
            return;
        }
        if (joinNotify.isLocked()) {
            // Another client of this user accepted the call.
            if (currentCall != null
                    && currentCall.getCid() == joinNotify.getCid()
                    && currentCall.getState() == ConferenceCall.CallState.INCOMING) {
                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                currentCall.setDisconnectReason(302);
                currentCall.getReport().setInterruptType(17);
                currentCall.getReport().setEndCode(302);
                currentCall.getReport().setEndReason("other client accept.");
                callListener.onCallEnded();
                releaseWhenIdle(currentCall);
            }
            // A pending second call with this cid is cleared as well.
            if (pendingIncoming != null && pendingIncoming.getCid() == joinNotify.getCid()) {
                clearPendingIncoming();
            }
        } else if (currentCall != null
                && (currentCall.getState() == ConferenceCall.CallState.ACTIVE
                || currentCall.getState() == ConferenceCall.CallState.CONNECTED
                || currentCall.getState() == ConferenceCall.CallState.REDIRECTED_PSTN)) {
            // Double: the peer joined, so the no-join, ring-reminder and own-mute timers (32, 44,
            // 46) go. A connecting or redirected call becomes ACTIVE and copies the peer's
            // version.
            if (joinNotify.getType() == CallType.DOUBLE) {
                VoiceDaemonThread.getInstance().removeMessages(32);
                VoiceDaemonThread.getInstance().removeMessages(44);
                VoiceDaemonThread.getInstance().removeMessages(46);
                if (ConferenceCall.CallState.isConnectingOrRedirected(currentCall.getState())) {
                    currentCall.setLastUpdateTime(SystemClock.elapsedRealtime());
                    currentCall.setState(ConferenceCall.CallState.ACTIVE);
                    callListener.onCallEnded();
                    ConferenceMember oppositeMember = currentCall.getPeerMember();
                    if (oppositeMember != null) {
                        oppositeMember.version = joinNotify.getOwnerMember().version;
                    }
                }
            } else {
                // Only a multi notify on a call still CONNECTED switches to ACTIVE and fetches
                // members. Every non-double notify adds the joiner with command 4.
                boolean switchToConf = joinNotify.getType() == CallType.MULTI
                        && currentCall.getState() == ConferenceCall.CallState.CONNECTED;

                ConferenceMember ownerMember = joinNotify.getOwnerMember();
                ownerMember.setCommand(4);
                if (joinNotify.getName() != null && joinNotify.getName().equals("transfer")) {
                    ownerMember.role = "transfer_invitee";
                }

                // The loop below also writes version and command onto whatever entry the list
                // holds for this imid after addMember.
                currentCall.addMember(ownerMember);

                List<ConferenceMember> members = currentCall.getMembers();
                if (members != null) {
                    for (ConferenceMember member : members) {
                        if (ownerMember.imid == member.imid) {
                            member.version = ownerMember.version;
                            member.setCommand(ownerMember.getCommand());
                            break;
                        }
                    }
                }
                if (switchToConf) {
                    currentCall.setLastUpdateTime(SystemClock.elapsedRealtime());
                    currentCall.setState(ConferenceCall.CallState.ACTIVE);
                    callListener.onCallEnded();
                    int seq = queryConfMember(
                            currentCall.getConfType(), currentCall.getId(),
                            currentCall.getCid(), currentCall.getRoomKey(),
                            0, 100, currentCall.getTimestamp());
                    MemberCallback callback = new JoinMemberCallback(seq);
                    memberCallbacks.add(callback);
                    VoiceDaemonThread.getInstance().sendTask(
                            new WorkThreadHandler.WhatRunnable(38) {
                                @Override
                                public void run() {
                                    onMemberQueryTimeout(callback);
                                }
                            },
                            3000L);
                }
                VoiceDaemonThread.getInstance().removeMessages(41);
                callListener.onMemberInvited(ownerMember);
            }
        }
    }

    public synchronized void onRejectResponse(MuteNotify rejectMsgInfo) {
        LogUtil.voip(TAG, "onRejectResponse");
    }

    public synchronized void onRejectNotify(RejectNotify rejectMsgInfo) {
        LogUtil.voip(TAG, "onRejectNotify->confType:" + rejectMsgInfo.getType()
                + " id:" + rejectMsgInfo.getId()
                + " cid:" + rejectMsgInfo.getCid()
                + " rejecter:" + rejectMsgInfo.getRejecter().imid
                + " reason:" + rejectMsgInfo.getRejectReason());

        // This client's own reject echoed back: reason 4 records the cid in rejectedCids, and
        // nothing else happens.
        if (rejectMsgInfo.isSelfRejectNotify()) {
            if (rejectMsgInfo.getRejectReason() == 4) {
                rejectedCids.add(rejectMsgInfo.getCid());
            }
            return;
        }
        // A reject from another client of this user also records reason 4. It then ends an
        // INCOMING call with this cid (301), or clears a pending call with it.
        if (rejectMsgInfo.isSelfOtherClientRejectNotify()) {
            if (rejectMsgInfo.getRejectReason() == 4) {
                rejectedCids.add(rejectMsgInfo.getCid());
            }
            // Another client of this user rejected the call.
            if (currentCall != null
                    && currentCall.getCid() == rejectMsgInfo.getCid()
                    && currentCall.getState() == ConferenceCall.CallState.INCOMING) {
                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                currentCall.setDisconnectReason(301);
                currentCall.getReport().setInterruptType(17);
                currentCall.getReport().setEndCode(301);
                currentCall.getReport().setEndReason("other client reject.");
                callListener.onCallEnded();
                releaseWhenIdle(currentCall);
                return;
            }
            if (pendingIncoming != null && rejectMsgInfo.getCid() == pendingIncoming.getCid()) {
                clearPendingIncoming();
                return;
            }
        }
        // The cid equality is already required, so the condition comes down to the same cid with
        // the state not REDIRECTING_PSTN.
        if (currentCall != null
                && currentCall.getCid() == rejectMsgInfo.getCid()
                && (currentCall.getCid() != rejectMsgInfo.getCid()
                || currentCall.getState() != ConferenceCall.CallState.REDIRECTING_PSTN)) {
            // A 1 s pause with the lock held before the reject is applied.
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Double rejected by the peer: a live call is hung up with reason 2. The disconnect
            // reason is 72 when handled with a host avatar and 4 otherwise, and release follows
            // after 2 s as what 51.
            if (rejectMsgInfo.getType() == CallType.DOUBLE
                    && rejectMsgInfo.getRejecter().imid == currentCall.getPeerMember().imid) {
                VoiceDaemonThread.getInstance().removeMessages(46);
                if (ConferenceCall.CallState.isLive(currentCall.getState())) {
                    voipClient.hangup(1, currentCall.getId(), currentCall.getCid(),
                            currentCall.getRoomKey(), 2, false);
                }
                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                if (rejectMsgInfo.isHandled()
                        && !TextUtils.isEmpty(rejectMsgInfo.getHostAvatar())) {
                    currentCall.setDisconnectReason(72);
                } else {
                    currentCall.setDisconnectReason(4);
                }
                currentCall.getPrimaryMember().setHostAvatar(rejectMsgInfo.getHostAvatar());
                currentCall.getPrimaryMember().setHostName(rejectMsgInfo.getHostName());
                currentCall.getPeerMember().setRejectReason(rejectMsgInfo.getRejectReason());
                callListener.onCallEnded();
                if (rejectMsgInfo.isHandled()) {
                    currentCall.getReport().setInterruptType(6);
                    currentCall.getReport().setEndCode(rejectMsgInfo.getRejectReason());
                    currentCall.getReport().setEndReason(rejectMsgInfo.getHostAvatar());
                } else {
                    currentCall.getReport().setInterruptType(6);
                    currentCall.getReport().setEndCode(4);
                    currentCall.getReport().setEndReason("remote reject");
                }
                VoiceDaemonThread.getInstance().sendTask(
                        new WorkThreadHandler.WhatRunnable(51) {
                            @Override
                            public void run() {
                                release(currentCall.getSlot());
                            }
                        },
                        2000L);
            } else if (rejectMsgInfo.getType() == CallType.MULTI) {
                // Multi: the rejecter goes to onMemberPromoted with the reject details, and the
                // call continues.
                ConferenceMember member = rejectMsgInfo.getRejecter();
                member.setRejectReason(rejectMsgInfo.getRejectReason());
                member.setHostAvatar(rejectMsgInfo.getHostAvatar());
                member.setHostName(rejectMsgInfo.getHostName());
                callListener.onMemberPromoted(member);
            }
        }
    }

    public synchronized void onBatchQueryConfStateResponse(ConferenceListNotify confList) {
        LogUtil.voip(TAG, "onBatchQueryConfStateResponse");
        // Every pending callback sees the response, and each checks the seq itself.
        for (BatchStateCallback callback : batchCallbacks.getList()) {
            callback.onBatchStateResult(confList);
        }
    }

    public synchronized void onQueryUsrConfResponse(ConferenceListManager confList) {
        LogUtil.voip(TAG, "onQueryUsrConfResponse:" + usrConfCallbacks.getList().size());
        // As with batch queries, every UsrConfCallback sees the list and only the one with the
        // matching seq acts.
        for (UsrConfCallback callback : usrConfCallbacks.getList()) {
            callback.onUsrConfResult(confList);
        }
    }

    public void onQueryIdAllocResponse(IdAllocResult response) {
        LogUtil.voip(TAG, "onQueryIdAllocResponse");
        // Every pending allocation sees the response and filters by seq. Not synchronized.
        for (IdAllocCallback callback : idAllocCallbacks.getList()) {
            callback.onIdAllocResult(response);
        }
    }

    @Override
    public synchronized void onModeChanged(int selectedPort) {
        LogUtil.voip(TAG, "onQueryNetworkProbeResponse: " + selectedPort);
        // Probe results carry no seq. The registered probe callback takes the selected port.
        for (ProbeCallback callback : probeCallbacks.getList()) {
            callback.onNetworkProbeResult(selectedPort);
        }
    }

    public synchronized void onGetMemberResponse(MemberSnapshotNotify data) {
        LogUtil.voip(TAG, "onGetMemberResponse");
        // Every member callback sees the snapshot and filters by seq.
        for (MemberCallback callback : memberCallbacks.getList()) {
            callback.onMemberResult(data);
        }
    }

    public synchronized void onTransferResponse(SeqAckNotify ackMsgInfo) {
        LogUtil.voip(TAG, "onTransferResponse");
    }

    public synchronized void onContactQueryFinished(ConferenceEntriesInfo response) {
        LogUtil.voip(TAG, "onContactQueryFinished");
        // Callbacks run first. Then the returned friends get a pinyin display name and are written
        // to the friend database with the response level.
        for (ContactCallback callback : contactCallbacks.getList()) {
            callback.onContactResult(response);
        }

        List<Friend> friends = response.getEntries();
        for (Friend friend : friends) {
            friend.displayName = UtilPinyin.toPinyin(friend.getName());
        }
        FriendsDBUtil.getInstance().insertOrUpdateFriends(friends, response.getLevel());

        // The first friend's imid is broadcast as UI event 12406.
        if (!friends.isEmpty()) {
            Friend friend = friends.get(0);
            UIEvent.getInstance().sendWithObject(12406, friend.imId);
        }
    }

    public synchronized void onStatusResponse(VideoAbilityInfo abilityItem) {
        LogUtil.voip(TAG, "onStatusResponse");
        VoiceDaemonThread.getInstance().removeMessages(37);
        // Ability 4 or 8 without video enabled raises a level-2 notice: mute for 4 and unmute for
        // 8, the receiver flags that requestStatus sends.
        if (abilityItem != null && !abilityItem.isVideoEnabled()
                && (abilityItem.getAbility() == 4 || abilityItem.getAbility() == 8)) {
            callListener.onNotice(abilityItem.getAbility() == 4 ? "mute" : "unmute", 2);
        }
    }

    public synchronized void onStatusNotify(StatusNotify statusMsgInfo) {
        LogUtil.voip(TAG, "onStatusNotify:" + statusMsgInfo.getStatus());

        // Any in-call status triggers a fresh query of the server call records.
        if (statusMsgInfo.isInCall()) {
            VoipRecordLogic.getInstance().queryServerRecords(0);
        }

        // Statuses 5 and 6, the two ring-port values that updateRingMode sends, are treated as a
        // ring receipt. Other statuses carry a net status, an ability, or else a hold change.
        if (statusMsgInfo.getStatus() != 5 && statusMsgInfo.getStatus() != 6) {
            if (statusMsgInfo.getNetStatus() != -1) {
                callListener.onStatusNotify(statusMsgInfo);
            } else if (statusMsgInfo.getAbility() != -1) {
                // Ability 4 or 8 in a non-double call: without needsRelay it is another member's
                // mute (2 for 4, 0 for 8) followed by a redraw. With needsRelay it is this user's
                // own mute.
                if ((statusMsgInfo.getAbility() == 4 || statusMsgInfo.getAbility() == 8)
                        && currentCall != null && !currentCall.isDoubleConf() && callListener != null) {
                    if (!statusMsgInfo.isNeedsRelay()) {
                        for (ConferenceMember muteMember : currentCall.getMembers()) {
                            if (muteMember.imid == statusMsgInfo.getFrom()) {
                                LogUtil.voip(TAG, "对其他人的mute处理");
                                muteMember.setMute(4 != statusMsgInfo.getAbility() ? 0 : 2);
                                break;
                            }
                        }
                        callListener.onCallRinging();
                        return;
                    }
                    LogUtil.voip(TAG, "自己mute处理");
                    callListener.onMuteTypeChanged(true, statusMsgInfo.getAbility() != 4 ? 0 : 2);
                }
            } else {
                callListener.onHoldChanged();
            }
        } else {
            LogUtil.voip(TAG, "--收到响铃回执--");
            // Double: the peer's receipt is recorded and the what 44 reminder removed. Otherwise
            // the sender's member entry is marked as having rung.
            if (currentCall != null && currentCall.isDoubleConf()) {
                currentCall.getReport().setRingRecipt(true);
                currentCall.getPeerMember().setRingReceived(true);
                VoiceDaemonThread.getInstance().removeMessages(44);
                callListener.onResumeChanged();
            } else if (currentCall != null) {
                List<ConferenceMember> members = currentCall.getMembers();
                if (members != null) {
                    for (ConferenceMember member : members) {
                        if (member.imid == statusMsgInfo.getFrom()) {
                            member.setRingReceived(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    void notifySpeakerChanged(boolean reciverFlag) {
        callListener.onSpeakerChanged2(reciverFlag);
    }

    /**
     * Checks whether the double call peer belongs to the current corp.
     */
    private boolean isSameCorpDoubleCall(ConferenceCall call) {
        // Uses the primary member's corp id.
        return call != null && call.isDoubleConf()
                && CorpLogic.getInstance().isCurrentCorp(call.getPrimaryMember().corpId);
    }

    private void releaseWhenIdle(final ConferenceCall call) {
        // With multi-call enabled the call goes at once. Otherwise a 2 s what 51 task releases the
        // given call's slot only if the current call is still DISCONNECTED then, so a new live
        // call started in between is left alone.
        if (VoipConfig.isMultiCallEnabled()) {
            release(call.getSlot());
        } else {
            VoiceDaemonThread.getInstance().sendTask(
                    new WorkThreadHandler.WhatRunnable(51) {
                        @Override
                        public void run() {
                            if (currentCall != null
                                    && currentCall.getState() == ConferenceCall.CallState.DISCONNECTED) {
                                release(call.getSlot());
                            }
                        }
                    },
                    2000L);
        }
    }

    private void reportAddMemberNotify(AddMemberNotify addMemberMsgInfo) {
        // Notify kind 2 with type code 0 for multi, 1 for double and 2 for double-to-multi. Other
        // types are not reported.
        if (addMemberMsgInfo.getType() == CallType.MULTI) {
            new VoipNotifyReport(addMemberMsgInfo.getCid(), 2, 0, addMemberMsgInfo.getScene(),
                    addMemberMsgInfo.getBaseMsgId()).report();
        } else if (addMemberMsgInfo.getType() == CallType.DOUBLE) {
            new VoipNotifyReport(addMemberMsgInfo.getCid(), 2, 1, addMemberMsgInfo.getScene(),
                    addMemberMsgInfo.getBaseMsgId()).report();
        } else if (addMemberMsgInfo.getType() == CallType.DOUBLE_TO_MULTI) {
            new VoipNotifyReport(addMemberMsgInfo.getCid(), 2, 2, addMemberMsgInfo.getScene(),
                    addMemberMsgInfo.getBaseMsgId()).report();
        }
    }

    private void reportCreateNotify(ConferenceJoinInfo joinInfo) {
        // Notify kind 1, with type code 0 for multi and 1 for double. Other types are not
        // reported.
        if (joinInfo.getType() == CallType.MULTI) {
            new VoipNotifyReport(joinInfo.getCid(), 1, 0, joinInfo.getBaseMsgId()).report();
        } else if (joinInfo.getType() == CallType.DOUBLE) {
            new VoipNotifyReport(joinInfo.getCid(), 1, 1, joinInfo.getBaseMsgId()).report();
        }
    }

    /**
     * Base of callbacks that match a response by its sequence number.
     */
    private class SeqCallback {
        /**
         * The sequence number of the query this callback answers. Every subclass compares it
         * first, because each response is broadcast to all callbacks in the list.
         */
        final int seq;

        SeqCallback(int seq) {
            this.seq = seq;
        }

        boolean matchesSeq(int seq) {
            return this.seq == seq;
        }
    }

    /**
     * Allocation callbacks check the seq themselves before acting.
     */
    private interface IdAllocCallback {
        void onIdAllocResult(IdAllocResult result);
    }

    private interface MemberCallback {
        void onMemberResult(MemberSnapshotNotify result);
    }

    /**
     * Not seq-based: a probe result goes to whichever probe callback is registered.
     */
    private abstract class ProbeCallback {
        protected abstract void onNetworkProbeResult(int selectedPort);
    }

    private abstract class UsrConfCallback extends SeqCallback {
        UsrConfCallback(int seq) {
            super(seq);
        }

        protected abstract void onUsrConfResult(ConferenceListManager confList);
    }

    private interface ContactCallback {
        void onContactResult(ConferenceEntriesInfo response);
    }

    private interface BatchStateCallback {
        void onBatchStateResult(ConferenceListNotify confList);
    }

    public class CreateMultiCallback extends SeqCallback implements ContactCallback {
        final ConferenceQuery request;
        final List<ConferenceMember> members;

        CreateMultiCallback(int seq, ConferenceQuery request, List<ConferenceMember> members) {
            super(seq);
            this.request = request;
            this.members = members;
        }

        @Override
        public void onContactResult(ConferenceEntriesInfo response) {
            // Responses to other queries are logged and skipped, since all contact callbacks share
            // one list.
            if (!matchesSeq(response.seq)) {
                LogUtil.voipError(TAG, response.seq + "---" + seq);
                return;
            }
            // Removed before the create, so a later contact response cannot start the same call
            // twice.
            contactCallbacks.remove(this);
            List<Friend> friends = response.getEntries();
            if (friends != null && !friends.isEmpty()) {
                for (Friend friend : friends) {
                    ConferenceMember member = new ConferenceMember();
                    member.imid = friend.imId;
                    member.baiduId = friend.baiduId;
                    members.add(member);
                }
            }
            // createMulti runs even when the response has no entries, using only the members found
            // earlier.
            createMulti(request.getTopicId(), members, request.isMediaFlag(), request.isExtraFlag());
        }
    }

    public class AddMembersCallback extends SeqCallback implements ContactCallback {
        final InviteRequest request;
        final List<ConferenceMember> members;

        AddMembersCallback(int seq, InviteRequest request, List<ConferenceMember> members) {
            super(seq);
            this.request = request;
            this.members = members;
        }

        @Override
        public void onContactResult(ConferenceEntriesInfo response) {
            if (!matchesSeq(response.seq)) {
                LogUtil.voipError(TAG, response.seq + "---" + seq);
                return;
            }
            contactCallbacks.remove(this);
            List<Friend> friends = response.getEntries();
            // Only a non-empty response adds members. The members found earlier are added together
            // with the fetched ones.
            if (friends != null && !friends.isEmpty()) {
                for (Friend friend : friends) {
                    ConferenceMember member = new ConferenceMember();
                    member.imid = friend.imId;
                    member.baiduId = friend.baiduId;
                    member.nickname = friend.nickname;
                    member.showName = friend.showName;
                    // showName falls back to the friend's default name when it is null.
                    if (StringUtil.isNull(member.showName)) {
                        member.showName = friend.getDefaultName();
                    }
                    member.corpId = friend.getCorpId();
                    member.corpName = friend.getCorpName();
                    member.mobile = friend.getPhone();
                    member.tel = friend.getTel();
                    members.add(member);
                }
                addMembersToCall(request.getTopicId(), members, request.isDoubleToMulti(), request.isExtraFlag());
            }
        }
    }

    public class DoubleJoinCallback extends SeqCallback implements ContactCallback {
        private final long oppositeUid;

        DoubleJoinCallback(int seq, long oppositeUid) {
            super(seq);
            this.oppositeUid = oppositeUid;
        }

        @Override
        public void onContactResult(ConferenceEntriesInfo response) {
            if (!matchesSeq(response.seq)) {
                LogUtil.voipError(TAG, response.seq + "---" + seq);
                return;
            }
            List<Friend> friends = response.getEntries();
            // Only a response with exactly one friend whose imid is the requested uid is used. Any
            // other leaves this callback registered until the timeout.
            if (friends == null || friends.size() != 1 || friends.get(0).imId != oppositeUid) {
                return;
            }
            contactCallbacks.remove(this);
            // Removes the 3 s what 47 timeout, since the answer came.
            VoiceDaemonThread.getInstance().removeMessages(47);
            ConferenceMember member = new ConferenceMember();
            Friend friend = friends.get(0);
            member.imid = friend.imId;
            member.baiduId = friend.baiduId;
            member.nickname = friend.nickname;
            member.showName = friend.showName;
            if (StringUtil.isNull(member.showName)) {
                member.showName = friend.getDefaultName();
            }
            member.corpId = friend.getCorpId();
            member.corpName = friend.getCorpName();
            member.mobile = friend.getPhone();
            member.tel = friend.getTel();
            createDoubleConf(member);
        }
    }

    public class DialProbeCallback extends SeqCallback implements ContactCallback {
        private final long imid;
        private final NetworkProbeType probeType;

        DialProbeCallback(int seq, long imid, NetworkProbeType probeType) {
            super(seq);
            this.imid = imid;
            this.probeType = probeType;
        }

        @Override
        public void onContactResult(ConferenceEntriesInfo response) {
            if (!matchesSeq(response.seq)) {
                LogUtil.voipError(TAG, response.seq + "---" + seq);
                return;
            }
            List<Friend> friends = response.getEntries();
            // Same single-friend check as DoubleJoinCallback, against the imid being dialled.
            if (friends == null || friends.size() != 1 || friends.get(0).imId != imid) {
                return;
            }
            contactCallbacks.remove(this);
            VoiceDaemonThread.getInstance().removeMessages(47);
            ConferenceMember member = new ConferenceMember();
            Friend friend = friends.get(0);
            member.imid = friend.imId;
            member.baiduId = friend.baiduId;
            member.nickname = friend.nickname;
            member.showName = friend.showName;
            if (StringUtil.isNull(member.showName)) {
                member.showName = friend.getDefaultName();
            }
            member.corpId = friend.getCorpId();
            member.corpName = friend.getCorpName();
            member.mobile = friend.getPhone();
            member.tel = friend.getTel();

            // Builds the double call and starts the probe and the user-conference query itself.
            // These are the steps probeAndQueryConf takes for a known callee, with a
            // DoubleCallUsrConfCallback for this imid and a 3 s timeout.
            markAvailable();
            currentCall = createCall();
            currentCall.setConfType(CallType.DOUBLE);
            currentCall.setPeerMember(member);
            currentCall.setCurrentMember(ContactInfoProvider.getInstance().getCurrentMember());
            callListener.onEntityAdded(currentCall);
            currentCall.setState(ConferenceCall.CallState.NETWORK_PROBING);
            callListener.onCallEnded();
            LogUtil.voip(TAG, "onContactQueryFinished queryUsrConf and networkProbe");
            ProbeCallback probeCallback = new NetworkProbeCallback(probeType);
            probeCallbacks.clear();
            probeCallbacks.add(probeCallback);
            int usrSeq = queryUsrConf();
            UsrConfCallback usrCallback = new DoubleCallUsrConfCallback(usrSeq, new CallParams(imid));
            usrConfCallbacks.add(usrCallback);
            scheduleUsrConfTimeout(usrCallback);
        }
    }

    /**
     * Checks whether callees without a ring receipt are online on a desktop client.
     */
    class RingbackCallback extends SeqCallback implements ContactCallback {
        /**
         * Null for the double-call form. The multi form passes the members waiting for a receipt,
         * and their desktop flags are set in place.
         */
        private List<ConferenceMember> members;

        RingbackCallback(int seq) {
            super(seq);
        }

        RingbackCallback(int seq, @NonNull List<ConferenceMember> members) {
            super(seq);
            this.members = members;
        }

        @Override
        public void onContactResult(ConferenceEntriesInfo response) {
            if (!matchesSeq(response.seq)) {
                LogUtil.voipError(TAG, response.seq + "---" + seq);
                return;
            }
            contactCallbacks.remove(this);
            // Double path: acts only while the call is CONNECTED, the what 44 reminder is still
            // pending, and no receipt came from a peer of client type 1.
            if (currentCall != null
                    && currentCall.getState() == ConferenceCall.CallState.CONNECTED
                    && currentCall.isDoubleConf()
                    && VoiceDaemonThread.getInstance().hasMessages(44)
                    && !currentCall.getPeerMember().isRingReceived()
                    && currentCall.getPeerMember().getClientType() == 1) {
                LogUtil.voip(TAG, "--没有收到响铃回执--");
                if (response.getEntries() != null && !response.getEntries().isEmpty()) {
                    Friend friend = response.getEntries().get(0);
                    // A client type other than 0 or 1, or a status other than 1, restarts what 44
                    // with the PSTN forward wait and remind flag true. Otherwise the first
                    // reminder stays as scheduled.
                    if (friend.getClientType() != 1 && friend.getClientType() != 0 || friend.status != 1) {
                        LogUtil.voip(TAG, "contactQuery-->\u684c\u9762\u7aef\u4e0d\u5728\u7ebf");
                        VoiceDaemonThread.getInstance().removeMessages(44);
                        VoiceDaemonThread.getInstance().sendTask(
                                new WorkThreadHandler.WhatRunnable(44) {
                                    @Override
                                    public void run() {
                                        remindMute(true);
                                    }
                                },
                                VoipConfig.pstnForwardWaitTimeout);
                    } else {
                        LogUtil.voip(TAG, "contactQuery-->桌面端在线");
                    }
                }
            } else if (currentCall != null
                    && !currentCall.isDoubleConf()
                    && VoiceDaemonThread.getInstance().hasMessages(44)) {
                // Multi path, while a reminder is pending: each returned friend's member gets
                // desktopOnline by the same client-type and status test.
                for (Friend friend : response.getEntries()) {
                    if (friend == null) {
                        continue;
                    }
                    for (ConferenceMember member : members) {
                        if (member.imid == friend.imId) {
                            if (friend.getClientType() != 1 && friend.getClientType() != 0 || friend.status != 1) {
                                member.setDesktopOnline(false);
                                break;
                            }
                            member.setDesktopOnline(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    private class ConfStateCallback extends SeqCallback implements BatchStateCallback {
        private final boolean flag;
        private final List<ConferenceInfo> confs;

        ConfStateCallback(int seq, boolean flag, List<ConferenceInfo> confs) {
            super(seq);
            this.flag = flag;
            this.confs = confs;
        }

        @Override
        public void onBatchStateResult(ConferenceListNotify confList) {
            if (!matchesSeq(confList.seq)) {
                LogUtil.voipError(TAG, confList.seq + "---" + seq);
                return;
            }
            LogUtil.voip(TAG, "onBatchQueryConfStateFinished");
            // Removes the 15 s what 36 timeout on a matching response.
            VoiceDaemonThread.getInstance().removeMessages(36);
            // Only self-hosted lists update confs: each in-progress state is copied onto the conf
            // with the same cid, and the listener then gets onSpeakingChanged with the original
            // flag.
            if (confList.isSelfHosted()) {
                for (ConferenceInfo state : confList.getConferenceList()) {
                    if (!ConferenceCall.CallState.isInProgress(state.state)) {
                        continue;
                    }
                    for (ConferenceInfo conf : confs) {
                        if (conf.cid == state.cid) {
                            conf.state = state.state;
                            break;
                        }
                    }
                }
                callListener.onSpeakingChanged(flag, confs);
            }
            // Removed on any matching response, self-hosted or not.
            batchCallbacks.remove(this);
        }
    }

    public class RefreshMemberCallback extends SeqCallback implements MemberCallback {

        RefreshMemberCallback(int seq) {
            super(seq);
        }

        @Override
        public synchronized void onMemberResult(MemberSnapshotNotify result) {
            if (!matchesSeq(result.seq)) {
                LogUtil.voipError(TAG, result.seq + "---" + seq);
                return;
            }
            memberCallbacks.remove(this);
            VoiceDaemonThread.getInstance().removeMessages(38);
            // A non-pending result ends the call with the mode as disconnect reason (54 also
            // clears the topics), then releases after 2 s.
            if (!result.isPending()) {
                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                if (result.getMode() == 54) {
                    LogUtil.voip(TAG, "State.Disconnected: RESPONSE_CONF_RELEASE");
                    currentCall.setDisconnectReason(54);
                    clearInCallTopic();
                } else if (result.getMode() == 63) {
                    LogUtil.voip(TAG, "State.Disconnected: RESPONSE_SERVER_TIMEOUT");
                    currentCall.setDisconnectReason(63);
                } else if (result.getMode() == 64) {
                    LogUtil.voip(TAG, "State.Disconnected: RESPONSE_VOICE_SERVER_ERROR");
                    currentCall.setDisconnectReason(64);
                } else if (result.getMode() == 65) {
                    LogUtil.voip(TAG, "State.Disconnected: RESPONSE_SERVER_ERROR");
                    currentCall.setDisconnectReason(65);
                } else if (result.getMode() == 68) {
                    LogUtil.voip(TAG, "State.Disconnected: RESPONSE_ERROR_UNKNOWN");
                    currentCall.setDisconnectReason(68);
                }
                callListener.onCallEnded();
                VoiceDaemonThread.getInstance().sendTask(
                        new WorkThreadHandler.WhatRunnable(51) {
                            @Override
                            public void run() {
                                release(currentCall.getSlot());
                            }
                        }, 2000L);
                return;
            }
            // The timestamp is saved before the empty check, so the next refresh starts from it
            // even when no members came back.
            currentCall.setTimestamp(result.getTimestamp());
            List<ConferenceMember> members = result.getMembers();
            LogUtil.voip(TAG,
                    "RefreshInCallMemberGetMemberCallback member size: "
                            + (members != null ? members.size() : 0));
            if (members == null || members.size() <= 0) {
                return;
            }
            // extractMember picks this user's entry out of the list. For an active multi call its
            // mute value goes to the listener.
            ConferenceMember self = currentCall.extractMember(
                    memberCache.getCurrentMember(), result.getMembers());
            currentCall.setRemoteMember(result.getHost());
            if (currentCall.getConfType() == CallType.MULTI
                    && currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
                callListener.onCallRinging();
                callListener.onMuteTypeChanged(false, self.getMute());
            }
        }
    }

    public class InviteAllocCallback extends SeqCallback implements IdAllocCallback {
        private final InviteRequest request;

        InviteAllocCallback(int seq, InviteRequest request) {
            super(seq);
            this.request = request;
        }

        @Override
        public void onIdAllocResult(IdAllocResult phoneList) {
            if (!matchesSeq(phoneList.seq)) {
                LogUtil.voipError(TAG, phoneList.seq + "---" + seq);
                return;
            }
            // Removes the 3 s what 48 timeout on a match.
            idAllocCallbacks.remove(this);
            VoiceDaemonThread.getInstance().removeMessages(48);

            List<ConferenceMember> members = new ArrayList<>();
            // Each phone must map to a non-zero uid, or the whole invite is dropped. Flag 0 keeps
            // the entry as a phone member, using the bound number when requested. Any other flag
            // turns it into an imid added to the request.
            for (ContactItem phoneMember : request.getPhones()) {
                ConferenceMember member = new ConferenceMember();
                member.phoneNumber = phoneMember.getPhone();
                PhoneUser phoneUser = phoneList.getIdAlloc(phoneMember.getPhone());
                if (phoneUser != null) {
                    member.imid = phoneUser.getUid();
                } else {
                    return;
                }
                if (member.imid == 0L) {
                    return;
                }
                if (phoneUser.getFlag() == 0) {
                    if (phoneMember.isUseBoundPhone()
                            && !TextUtils.isEmpty(phoneUser.getWholeValue())) {
                        member.originalPhone = phoneMember.getPhone();
                        member.phoneNumber = phoneUser.getWholeValue();
                    }
                    members.add(member);
                    continue;
                }
                request.getImids().add(member.imid);
            }

            List<Long> imids = new ArrayList<>();
            // The imids, now including converted phones, are resolved as in inviteMembers: cached
            // members directly, the rest through a contact query.
            for (Long imid : request.getImids()) {
                long uid = imid;
                ConferenceMember member = memberCache.findMember(uid);
                if (member != null) {
                    members.add(member);
                    continue;
                }
                imids.add(uid);
            }
            if (!imids.isEmpty()) {
                int contactSeq = queryContactSeqList(imids);
                ContactCallback callback = new AddMembersCallback(contactSeq, request, members);
                contactCallbacks.add(callback);
                VoiceDaemonThread.getInstance().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                contactCallbacks.clear();
                                callListener.onRawEvent(callback);
                            }
                        },
                        3000L);
                return;
            }
            // Everything was resolved locally, so the members are added at once.
            addMembersToCall(request.getTopicId(), members, request.isDoubleToMulti(), request.isExtraFlag());
        }
    }

    public class CreateMultiAllocCallback extends SeqCallback implements IdAllocCallback {
        private final ConferenceQuery request;

        CreateMultiAllocCallback(int seq, ConferenceQuery request) {
            super(seq);
            this.request = request;
        }

        @Override
        public void onIdAllocResult(IdAllocResult phoneList) {
            if (!matchesSeq(phoneList.seq)) {
                LogUtil.voipError(TAG, phoneList.seq + "---" + seq);
                return;
            }
            idAllocCallbacks.remove(this);
            VoiceDaemonThread.getInstance().removeMessages(48);
            List<ConferenceMember> members = new ArrayList<>();

            // Same phone handling as InviteAllocCallback: an unmapped phone or uid 0 drops the
            // whole create.
            for (ContactItem phoneMember : request.getPhones()) {
                ConferenceMember member = new ConferenceMember();
                PhoneUser phoneUser = phoneList.getIdAlloc(phoneMember.getPhone());
                member.phoneNumber = phoneMember.getPhone();
                if (phoneUser != null) {
                    member.imid = phoneUser.getUid();
                } else {
                    return;
                }
                if (member.imid == 0L) {
                    return;
                }
                if (phoneUser.getFlag() == 0) {
                    if (phoneMember.isUseBoundPhone()
                            && !TextUtils.isEmpty(phoneUser.getWholeValue())) {
                        member.originalPhone = phoneMember.getPhone();
                        member.phoneNumber = phoneUser.getWholeValue();
                    }
                    members.add(member);
                    continue;
                }
                request.getImids().add(member.imid);
            }

            // imids are resolved from the friend cache as in createMultiConf, and the rest through
            // a contact query.
            List<Long> imids = new ArrayList<>();
            for (Long imid : request.getImids()) {
                Friend friend = FriendCache.getInstance().loadFriend(imid);
                if (friend != null) {
                    ConferenceMember member = new ConferenceMember();
                    member.imid = friend.imId;
                    member.baiduId = friend.baiduId;
                    members.add(member);
                    continue;
                }
                imids.add(imid);
            }
            if (!imids.isEmpty()) {
                int contactSeq = queryContactSeqList(imids);
                ContactCallback callback = new CreateMultiCallback(contactSeq, request, members);
                contactCallbacks.add(callback);
                VoiceDaemonThread.getInstance().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                contactCallbacks.clear();
                                callListener.onRawEvent(callback);
                            }
                        },
                        3000L);
                return;
            }
            createMulti(request.getTopicId(), members, request.isMediaFlag(), request.isExtraFlag());
        }
    }

    public class SingleAllocCallback extends SeqCallback implements IdAllocCallback {
        private final ContactItem phoneMember;

        SingleAllocCallback(int seq, ContactItem phoneMember) {
            super(seq);
            this.phoneMember = phoneMember;
        }

        @Override
        public void onIdAllocResult(IdAllocResult phoneList) {
            if (!matchesSeq(phoneList.seq)) {
                LogUtil.voipError(TAG, phoneList.seq + "---" + seq);
                return;
            }
            idAllocCallbacks.remove(this);
            VoiceDaemonThread.getInstance().removeMessages(48);
            // A phone the server returned no entry for is logged and the call is not created.
            PhoneUser phoneUser = phoneList.getIdAlloc(phoneMember.getPhone());
            if (phoneUser == null) {
                LogUtil.voipError(TAG,
                        "QueryIdAllocCreateStrange:uid is empty. number-->" + phoneMember);
                return;
            }
            LogUtil.voip(TAG, "onQueryAllocIdFinished: " + phoneUser.toString());
            ConferenceMember member = new ConferenceMember();
            member.imid = phoneUser.getUid();
            // Flag 0 keeps a phone number, the bound one when requested. Any other flag leaves the
            // member with only its uid.
            if (phoneUser.getFlag() == 0) {
                if (phoneMember.isUseBoundPhone()
                        && !TextUtils.isEmpty(phoneUser.getWholeValue())) {
                    member.originalPhone = phoneMember.getPhone();
                    member.phoneNumber = phoneUser.getWholeValue();
                } else {
                    member.phoneNumber = phoneMember.getPhone();
                }
            }
            // a number that the server names no one for is shown as the number dialled
            member.nickname = TextUtils.isEmpty(phoneUser.getName()) ? phoneMember.getPhone() : phoneUser.getName();
            createDoubleConf(member);
        }
    }

    public class JoinMemberCallback extends SeqCallback implements MemberCallback {

        JoinMemberCallback(int seq) {
            super(seq);
        }

        @Override
        public synchronized void onMemberResult(MemberSnapshotNotify result) {
            if (!matchesSeq(result.seq)) {
                LogUtil.voipError(TAG, result.seq + "---" + seq);
                return;
            }
            memberCallbacks.remove(this);
            VoiceDaemonThread.getInstance().removeMessages(38);
            // Same non-pending handling as RefreshMemberCallback.
            if (!result.isPending()) {
                currentCall.setState(ConferenceCall.CallState.DISCONNECTED);
                if (result.getMode() == 54) {
                    LogUtil.voip(TAG, "State.Disconnected: RESPONSE_CONF_RELEASE");
                    currentCall.setDisconnectReason(54);
                    clearInCallTopic();
                } else if (result.getMode() == 63) {
                    LogUtil.voip(TAG, "State.Disconnected: RESPONSE_SERVER_TIMEOUT");
                    currentCall.setDisconnectReason(63);
                } else if (result.getMode() == 64) {
                    LogUtil.voip(TAG, "State.Disconnected: RESPONSE_VOICE_SERVER_ERROR");
                    currentCall.setDisconnectReason(64);
                } else if (result.getMode() == 65) {
                    LogUtil.voip(TAG, "State.Disconnected: RESPONSE_SERVER_ERROR");
                    currentCall.setDisconnectReason(65);
                } else if (result.getMode() == 68) {
                    LogUtil.voip(TAG, "State.Disconnected: RESPONSE_ERROR_UNKNOWN");
                    currentCall.setDisconnectReason(68);
                }
                callListener.onCallEnded();
                VoiceDaemonThread.getInstance().sendTask(
                        new WorkThreadHandler.WhatRunnable(51) {
                            @Override
                            public void run() {
                                release(currentCall.getSlot());
                            }
                        }, 2000L);
                return;
            }
            currentCall.setTimestamp(result.getTimestamp());
            List<ConferenceMember> members = result.getMembers();
            LogUtil.voip(TAG,
                    "JoinResponseGetMemberCallback member size: "
                            + (members != null ? members.size() : 0));
            if (members == null || members.size() <= 0) {
                return;
            }
            ConferenceMember self = currentCall.extractMember(memberCache.getCurrentMember(), members);
            currentCall.setRemoteMember(result.getHost());
            // The join path also sets passive for a multi call with one other member, and tells
            // the listener when the call is already ACTIVE.
            if (currentCall.getConfType() == CallType.MULTI
                    && currentCall.countOtherMembers() == 1) {
                currentCall.setPassive(true);
                if (currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
                    callListener.onCallEnded();
                }
            }
            if (currentCall.getConfType() == CallType.MULTI
                    && currentCall.getState() == ConferenceCall.CallState.ACTIVE) {
                callListener.onCallRinging();
                callListener.onMuteTypeChanged(false, self.getMute());
            }
        }
    }

    public class ListMemberCallback extends SeqCallback implements MemberCallback {
        private final long cid;

        ListMemberCallback(int seq, long cid) {
            super(seq);
            this.cid = cid;
        }

        @Override
        public void onMemberResult(MemberSnapshotNotify result) {
            if (!matchesSeq(result.seq)) {
                LogUtil.voipError(TAG, result.seq + "---" + seq);
                return;
            }
            memberCallbacks.remove(this);
            VoiceDaemonThread.getInstance().removeMessages(38);
            // Only pending results reach the listener, together with the requested cid. A
            // non-pending one is dropped after removing the timer.
            if (result.isPending()) {
                callListener.onMemberUpdate(cid, result);
            }
        }
    }

    protected class NetworkProbeCallback extends ProbeCallback {
        final NetworkProbeType probeType;

        NetworkProbeCallback(NetworkProbeType probeType) {
            super();
            this.probeType = probeType;
        }

        @Override
        public void onNetworkProbeResult(int selectedPort) {
            // Nothing happens without a call or a listener.
            if (currentCall == null || callListener == null) {
                return;
            }
            // Incoming probes move the call from NETWORK_PROBING to INCOMING. Dial probes leave
            // the state as it is.
            if (probeType == NetworkProbeType.TYPE_INCOMING
                    && currentCall.getState() == ConferenceCall.CallState.NETWORK_PROBING) {
                currentCall.setState(ConferenceCall.CallState.INCOMING);
                callListener.onCallEnded();
            }
            LogUtil.voip(TAG,
                    "CallQueryNetworkProbeCallback::onNetworkProbeFinished selectedPort:" + selectedPort);
            // A non-zero selected port notifies the speaker change with true, and port 0 with
            // false.
            notifySpeakerChanged(selectedPort != 0);
        }
    }

    protected class DoubleJoinUsrConfCallback extends UsrConfCallback {
        private final long oppositeUid;

        DoubleJoinUsrConfCallback(int seq, long oppositeUid) {
            super(seq);
            this.oppositeUid = oppositeUid;
        }

        @Override
        public void onUsrConfResult(ConferenceListManager confList) {
            if (!matchesSeq(confList.seq)) {
                LogUtil.voipError(TAG, confList.seq + "---" + seq);
                return;
            }
            // Removes the 3 s what 40 timer. The list goes to the listener with the opposite uid
            // through onJoinResult before this callback unregisters.
            VoiceDaemonThread.getInstance().removeMessages(40);
            callListener.onJoinResult(confList, oppositeUid);
            usrConfCallbacks.remove(this);
        }
    }

    public class DoubleCallUsrConfCallback extends UsrConfCallback {
        private final CallParams call;

        DoubleCallUsrConfCallback(int seq, CallParams call) {
            super(seq);
            this.call = call;
        }

        @Override
        public void onUsrConfResult(ConferenceListManager confList) {
            if (!matchesSeq(confList.seq)) {
                LogUtil.voipError(TAG, confList.seq + "---" + seq);
                return;
            }
            VoiceDaemonThread.getInstance().removeMessages(40);
            // The user-conference list and the original params go to the listener through
            // onCallResult.
            callListener.onCallResult(confList, call);
            usrConfCallbacks.remove(this);
        }
    }

    protected class MultiJoinUsrConfCallback extends UsrConfCallback {
        private final boolean isRing;
        private final String sid;
        private final boolean isOrderConf;

        MultiJoinUsrConfCallback(int seq, String sid, boolean isRing, boolean isOrderConf) {
            super(seq);
            this.isRing = isRing;
            this.sid = sid;
            this.isOrderConf = isOrderConf;
        }

        @Override
        public void onUsrConfResult(ConferenceListManager confList) {
            if (!matchesSeq(confList.seq)) {
                LogUtil.voipError(TAG, confList.seq + "---" + seq);
                return;
            }
            VoiceDaemonThread.getInstance().removeMessages(40);
            // The list, sid and ring and order flags go to the listener through onMessageSent.
            callListener.onMessageSent(confList, sid, isRing, isOrderConf);
            usrConfCallbacks.remove(this);
        }
    }

    public class MultiCallUsrConfCallback extends UsrConfCallback {
        private final ConferenceQuery request;

        MultiCallUsrConfCallback(int seq, ConferenceQuery request) {
            super(seq);
            this.request = request;
        }

        @Override
        public void onUsrConfResult(ConferenceListManager confList) {
            if (!matchesSeq(confList.seq)) {
                LogUtil.voipError(TAG, confList.seq + "---" + seq);
                return;
            }
            VoiceDaemonThread.getInstance().removeMessages(40);
            // The list and the multi request go to the listener through onCancelResult.
            callListener.onCancelResult(confList, request);
            usrConfCallbacks.remove(this);
        }
    }

    protected class SingleDialUsrConfCallback extends UsrConfCallback {
        private final JoinRecordRequest request;

        SingleDialUsrConfCallback(int seq, JoinRecordRequest request) {
            super(seq);
            this.request = request;
        }

        @Override
        protected void onUsrConfResult(ConferenceListManager confList) {
            if (!matchesSeq(confList.seq)) {
                LogUtil.voipError(TAG, confList.seq + "---" + seq);
                return;
            }
            VoiceDaemonThread.getInstance().removeMessages(40);
            // The list and the record request go to the listener through onQueryResult.
            callListener.onQueryResult(confList, request);
            usrConfCallbacks.remove(this);
        }
    }

    /**
     * TYPE_DIAL is used for outgoing starts and TYPE_INCOMING for joins. Only TYPE_INCOMING
     * changes the call state in NetworkProbeCallback.
     */
    public enum NetworkProbeType {
        TYPE_DIAL,
        TYPE_INCOMING
    }
}
