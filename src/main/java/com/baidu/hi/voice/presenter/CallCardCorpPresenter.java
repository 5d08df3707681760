/*
 * Drives the in-call card screen for voice calls. While a view is attached, it listens for call,
 * member, mute, audio and event-bus notifications and turns each call state or disconnect reason
 * into status text, hints, buttons and contact lookups on the CallCardView it holds. onUiReady and
 * onUiUnready, reached through setView and onDetachView, bracket all listener registration, and
 * setup must supply the Context that nearly every text lookup reads. onStateChange is the main
 * path: it skips most repeated states through lastState, dispatches to one show method, and starts
 * or cancels the one-second timer that refreshes elapsed call time. Names and photos arrive
 * asynchronously from the shared ContactInfoCache.
 */
package com.baidu.hi.voice.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.CallAudioState;
import com.baidu.hi.voice.utils.ContactInfoCache;
import com.baidu.hi.voice.utils.ContactInfoProvider;
import com.baidu.hi.voice.utils.ContactsAsyncHelper;
import com.baidu.hi.voice.utils.PeriodicHandler;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.voice.view.BaseView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Presenter for the call card; it implements every listener interface it registers for, so one
 * object receives all in-call callbacks.
 */
public class CallCardCorpPresenter extends BasePresenter implements
        CallListeners.CallControlListener,
        CallListeners.CallEndListener,
        CallListeners.ActiveStateListener,
        CallListeners.CallStateListener,
        CallListeners.IncomingCallListener,
        CallListeners.MemberJoinedListener,
        CallListeners.MemberLeavedListener,
        CallListeners.MuteStateListener,
        CallListeners.CallEntityListener, CallAudioState.AudioStateListener {

    /**
     * Last state rendered by onStateChange. A repeat of it is skipped, except CONNECTED and
     * INCOMING, which are redrawn each time, and ACTIVE on a two-party or passive call, which
     * re-runs showActive.
     */
    private ConferenceCall.CallState lastState = null;

    /**
     * Created anew on each onUiReady. It receives UIEvent messages and also runs the delayed
     * runnables posted by the show methods and the member join and leave notices.
     */
    private CallCardHandler handler;
    /**
     * Set only by setup. The show methods and updateCallTime read resources through it, so setup
     * has to run before any state is rendered.
     */
    Context mContext;

    /**
     * Most recent call seen through setup or onStateChange. addMember and updateCallTime read it,
     * and onUiUnready clears it.
     */
    private ConferenceCall call;

    /**
     * Detaching goes through onUiUnready, so listener and bus registrations are undone with the
     * view.
     */
    @Override
    public void onDetachView(BaseView view) {
        onUiUnready((CallCardView) view);
    }

    /**
     * Attaching goes through onUiReady, which stores the view with super.setView itself.
     */
    @Override
    public void setView(BaseView view) {
        onUiReady((CallCardView) view);
    }

    /**
     * Stores the view, then registers on the application bus (for updateEmpoyeeName), with UIEvent
     * (for CallCardHandler), with InCallPresenter for each listener interface, and with
     * CallAudioState.
     */
    public void onUiReady(CallCardView callCardView) {
        LogUtil.voip("CallCardCorpPresenter", "onUiReady()");

        super.setView(callCardView);

        // A fresh handler per attach means UIEvent routes messages to the presenter that is
        // currently attached.
        handler = new CallCardHandler(this);

        HiApplication.getInstance().registerBus(this);
        UIEvent.getInstance().registerHandler(handler);

        InCallPresenter instance = InCallPresenter.getInstance();
        // Each cast selects the addListener overload for one interface, since this object matches
        // all of them.
        instance.addListener((CallListeners.CallStateListener) this);
        instance.addListener((CallListeners.IncomingCallListener) this);
        instance.addListener((CallListeners.MemberJoinedListener) this);
        instance.addListener((CallListeners.MemberLeavedListener) this);
        instance.addListener((CallListeners.MuteStateListener) this);
        instance.addListener((CallListeners.CallEndListener) this);
        instance.addListener((CallListeners.CallEntityListener) this);
        instance.addListener((CallListeners.ActiveStateListener) this);
        instance.addListener((CallListeners.CallControlListener) this);

        // Audio-state callbacks such as onModeChanged arrive through this registration.
        CallAudioState.getInstance().addListener(this);
    }

    /**
     * Undoes the registrations made in onUiReady and forgets the current call.
     */
    public void onUiUnready(CallCardView callCardView) {
        LogUtil.voip("CallCardCorpPresenter", "onUiUnready");

        // The view is detached first, so any callback that still arrives sees getView() as null
        // and returns early.
        super.onDetachView(callCardView);
        HiApplication.getInstance().unregisterBus(this);
        UIEvent.getInstance().unregisterHandler(handler);

        InCallPresenter instance = InCallPresenter.getInstance();
        instance.removeListener((CallListeners.CallEndListener) this);
        instance.removeListener((CallListeners.CallEntityListener) this);
        instance.removeListener((CallListeners.MuteStateListener) this);
        instance.removeListener((CallListeners.CallStateListener) this);
        instance.removeListener((CallListeners.IncomingCallListener) this);
        instance.removeListener((CallListeners.MemberJoinedListener) this);
        instance.removeListener((CallListeners.MemberLeavedListener) this);
        instance.addListener((CallListeners.ActiveStateListener) null);
        instance.removeListener((CallListeners.CallControlListener) this);

        CallAudioState.getInstance().removeListener(this);

        // With call null, addMember does nothing and the next timer tick cancels itself, until
        // setup or onStateChange supplies a call again.
        call = null;
    }

    /**
     * 页面初始设置
     *
     * @param conferenceCall 当前的会话数据
     */
    public void setup(Context context, ConferenceCall conferenceCall) {
        // Must be called before state rendering, because mContext is only assigned here.
        mContext = context;
        // A null call leaves the previous call and the view unchanged.
        if (conferenceCall != null) {
            call = conferenceCall;
            CallCardView view = (CallCardView) getView();
            if (view != null) {
                // The sub-status line shows the connecting text only when the call asks for a
                // connecting hint; otherwise it is hidden with null text.
                if (conferenceCall.needsConnectingHint()) {
                    view.setSubStatusText(true,
                            mContext.getResources().getString(R.string.voice_outgoing_call_connecting));
                } else {
                    view.setSubStatusText(false, null);
                }
            }
        }
    }

    /**
     * Closes the in-call activity through InCallPresenter; nothing is unregistered here.
     */
    public void goBack() {
        InCallPresenter.getInstance().finishInCallActivity();
    }

    /**
     * Asks InCallPresenter to redirect the two-party call to PSTN with the given type. Only a
     * failed request of type 4 changes the UI: it hides the redirect entry and shows a toast. A
     * failed type 5 request, sent by onRecordChanged, passes silently.
     */
    public void redirectToPstn(int type) {
        LogUtil.voip("CallCardCorpPresenter", "转pstn" + type);
        if (!InCallPresenter.getInstance().redirectDoublePstn(type)) {
            if (type == 4) {
                if (getView() != null) {
                    ((CallCardView) getView()).setRedirectPstnVisible(false);//拨打失败，恢复原来的界面
                    CommonUtils.showCustomToastShortRes(R.string.forward_pstn_failed);
                }
            }
        }
    }

    /**
     * Does nothing; the incoming screen is drawn when onStateChange receives INCOMING.
     */
    @Override
    public void onIncomingCall(ConferenceCall conferenceCall) {

    }

    /**
     * Entry point for every call state change; it updates the stored call, skips most repeats and
     * renders the new state.
     */
    @Override
    public void onStateChange(ConferenceCall conferenceCall) {
        LogUtil.voip("CallCardCorpPresenter", "onStateChange() " + conferenceCall.getState());

        // The field is updated even when no view is attached, so addMember and the timer work on
        // the newest call object.
        call = conferenceCall;
        final ConferenceCall.CallState state = conferenceCall.getState();

        CallCardView view = (CallCardView) getView();
        // When no view is attached, lastState is not recorded, so the same state is drawn in full
        // once a view is present again.
        if (view == null) {
            return;
        }

        final ConferenceCall call = conferenceCall;

        // Example: JOINING arriving twice draws only once, CONNECTED arriving twice is redrawn
        // both times, and ACTIVE arriving again on a two-party or passive call that is not a
        // double conference refreshes through showActive without restarting the timer.
        if (state == lastState && state != ConferenceCall.CallState.CONNECTED
                && state != ConferenceCall.CallState.INCOMING) {

            if (state == ConferenceCall.CallState.ACTIVE && !call.isDoubleConf()) {
                if (call.isDoubleOrPassive()) {
                    showActive(call, view);
                }
            }
            return;
        }

        // Only states that pass the repeat check are recorded, which keeps the dedupe working for
        // the next callback.
        lastState = state;

        if (state == ConferenceCall.CallState.NETWORK_PROBING) {
            showNetworkProbing(view);
        } else if (state == ConferenceCall.CallState.CONNECTING) {
            showConnecting(call, view);
        } else if (state == ConferenceCall.CallState.CONNECTED) {
            showConnected(call, view);
        } else if (state == ConferenceCall.CallState.REDIRECTING_PSTN) {
            showRedirectingPstn(call, view);
        } else if (state == ConferenceCall.CallState.REDIRECTED_PSTN) {
            showRedirectedPstn(call, view);
        } else if (state == ConferenceCall.CallState.INCOMING) {
            showIncoming(call, view);
        } else if (state == ConferenceCall.CallState.JOINING) {
            showJoining(call, view);
        } else if (state == ConferenceCall.CallState.ACTIVE) {

            // The timer ticks every 1000 ms while ACTIVE. updateCallTime also cancels it on its
            // own once the state leaves ACTIVE.
            mCallTimer.start(1000);
            showActive(call, view);
        } else if (state == ConferenceCall.CallState.DISCONNECTED) {
            // Stops elapsed-time updates so the disconnect text drawn next is not overwritten by a
            // tick.
            mCallTimer.cancel();

            showDisconnected(call, view);
        }
    }

    @Override
    public void onMemberJoined(ConferenceCall conferenceCall, ConferenceMember member) {
        if (member != null) {
            CallCardView view = (CallCardView) getView();
            if (view == null) {
                return;
            }

            // Caches the member so later contact lookups can resolve its name.
            ContactInfoProvider.getInstance().cacheMember(member);

            mCallTimer.cancel();
            view.setStatusText(true,
                    String.format(mContext.getResources().getString(R.string.voice_multi_member_joined),
                            member.getDisplayName()));
            // Restarts the timer after 2000 ms whatever the state is then; if the call is no
            // longer ACTIVE, the first tick cancels it again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallTimer.start(1000);
                }
            }, 2000);
        }
    }

    @Override
    public void onMemberLeaved(ConferenceCall conferenceCall, ConferenceMember member) {
        if (member != null) {
            CallCardView view = (CallCardView) getView();
            if (view == null) {
                return;
            }

            ContactInfoProvider.getInstance().cacheMember(member);

            mCallTimer.cancel();

            // Every other leave reason shows the leaver's display name inside the formatted leave
            // text.
            if (member.getLeaveReason() == 6) {//本地离开
                view.setStatusText(true, mContext.getResources().getString(R.string.local_leave));
            } else {
                view.setStatusText(true,
                        String.format(mContext.getResources().getString(R.string.voice_multi_member_leaved),
                                member.getDisplayName()));
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallTimer.start(1000);
                }
            }, 2000);
        }
    }

    /**
     * Resets the action rows when the call entity changes: extra and double-call actions are
     * hidden and add-member is shown.
     */
    @Override
    public void onCallEntityChanged(ConferenceCall conferenceCall) {
        CallCardView view = (CallCardView) getView();
        if (view == null) {
            return;
        }
        view.setExtraActionVisible(false);

        view.setDoubleCallActionVisible(false);
        view.setAddMemberVisible(true);
    }

    /**
     * Same reset as onCallEntityChanged, except that the extra actions become visible.
     */
    @Override
    public void onCallEnded(ConferenceCall conferenceCall) {
        CallCardView view = (CallCardView) getView();
        if (view == null) {
            return;
        }
        view.setExtraActionVisible(true);

        view.setDoubleCallActionVisible(false);
        view.setAddMemberVisible(true);
    }

    /**
     * Opens the member chooser only for an ACTIVE call. A two-party call checks the other member's
     * relation to the user; a multi-party call checks the participant cap.
     */
    public void addMember() {
        if (call == null) {
            return;
        }

        if (call.getState() != ConferenceCall.CallState.ACTIVE) {
            return;
        }

        if (call.isDoubleConf()) {
            // In a double conference the primary member is the one whose imid is checked for the
            // friend or corp rule.
            long selfImid = call.getPrimaryMember().imid;

            // Imids inside the phone-number range skip the contact check and go straight to the
            // chooser.
            if (!VoiceUtils.isPhoneNumberInRange(selfImid)) {
                Friend friend = ContactManager.getInstance().getFriend(selfImid);
                // When no Friend record exists for the imid, the request is dropped without a
                // toast.
                if (friend == null) {
                    return;
                }
                boolean isMyCorp = CorpLogic.getInstance().isCurrentCorp(friend.getCorpId());

                // The request is refused only when the member is neither a friend nor in the
                // current corp; either relation is enough.
                if (!friend.isFriend() && !isMyCorp) {
                    //陌生人，且不是本企业,不能邀请
                    CommonUtils.showToast(mContext.getResources().getString(R.string.error_stranger_pull_member));
                    return;
                }
            }
        } else {
            // Example: with 10 participants the cap toast is shown and nothing opens; with 9, the
            // chooser opens.
            if (call.countParticipants() >= 10) {
                CommonUtils.showCustomToastShort(
                        mContext.getResources().getString(R.string.multi_conf_max_memebers_tips));
                return;
            }
        }

        InCallPresenter.getInstance().openMemberChooser();
    }

    /**
     * Used while the network is probed: the connecting text is passed with the status line marked
     * not visible, the name and sub-status are blanked, and the photo is hidden.
     */
    private void showNetworkProbing(CallCardView view) {

        String mainDisplayName = "";// 对方名称

        String text = mContext.getResources().getString(R.string.voice_outgoing_call_connecting);//"正在连接...";

        view.setStatusText(false, text);

        view.setDisplayName(false, mainDisplayName);

        view.setSubStatusText(false, "");

        view.setPhotoVisible(false);
    }

    //拨打
    private void showConnecting(final ConferenceCall call, CallCardView view) {
        view.setAddMemberVisible(false);

        String text, subText;

        if (call.isDoubleOrPassive()) {
            text = mContext.getResources().getString(R.string.voice_outgoing_call_connecting);
            subText = "";
            view.setStatusText(true, text);
            view.setDisplayName(false, subText);
            view.setSubStatusText(false, null);

            ConferenceMember peerMember = call.getPeerMember();
            startDoubleConfInfoSearch(call, peerMember);
        } else {
            text = mContext.getString(R.string.voice_outgoing_call_waiting_join_multi);
            view.setStatusText(true, text);
            view.setSubStatusText(false, null);
            view.setDisplayName(false, "");
            view.setPhotoVisible(false);

            startMultiConfInfoSearch(call);
        }

        // If the call is still CONNECTING after 5 seconds, the connecting-exception text is shown.
        // Two-party calls get it in the status line, multi-party calls in the sub-status line. A
        // state change before then turns the runnable into a no-op.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (call.getState() != ConferenceCall.CallState.CONNECTING) {
                    return;
                }

                if (call.isDoubleOrPassive()) {
                    view.setStatusText(false,
                            mContext.getResources().getString(R.string.voice_outgoing_call_connecting_exception));
                } else {
                    view.setSubStatusText(true,
                            mContext.getResources().getString(R.string.voice_outgoing_call_connecting_exception));
                }
            }
        }, 5 * 1000);
    }

    /**
     * Used when the call is set up but not joined: add-member is hidden, and a two-party call may
     * offer PSTN redirect.
     */
    private void showConnected(ConferenceCall call, CallCardView view) {

        String text;

        view.setAddMemberVisible(false);

        if (call.isDoubleOrPassive()) {

            // The redirect entry appears only when the peer's media type is 101 and
            // InCallPresenter allows a redirect; otherwise it is left as it was.
            if (call.getPeerMember().getMediaType() == 101
                    && InCallPresenter.getInstance().canRedirectDoublePstn()) {
                view.setRedirectPstnVisible(true);
            }

            // A ringing peer hands rendering to onKickedOut and returns early, so the slow-network
            // hint below is skipped in that case.
            if (call.getPeerMember().isRinging()) {
                onKickedOut();
                return;
            }

            text = mContext.getResources().getString(R.string.voice_outgoing_call_waiting_join_double);
            view.setStatusText(true, text);
            view.setSubStatusText(false, null);
            startDoubleConfInfoSearch(call, call.getPeerMember());
        } else {
            text = mContext.getString(R.string.voice_outgoing_call_waiting_join_multi);
            view.setStatusText(true, text);
            view.setSubStatusText(false, null);
            // Multi-party lookups pass the self member, which also feeds the INCOMING name and
            // photo branches of startMultiConfInfoSearch.
            startMultiConfInfoSearch(call, call.getSelfMember());
        }

        // The bandwidth hint is shown only when the network type name equals "3G" or "2G"; any
        // other name leaves the hint as it was.
        if (ObjectUtils.equals(NetworkUtil.getNetTypeName(HiApplication.context), "3G")
                || ObjectUtils.equals(NetworkUtil.getNetTypeName(HiApplication.context), "2G")) {
            view.setHintVisible(true);
            view.setHint(
                    mContext.getResources().getString(R.string.voice_speed_hint_net_1),
                    mContext.getResources().getString(R.string.voice_speed_hint_net_2)
            );
        }
    }

    //拨打PSTN - redirecting
    private void showRedirectingPstn(ConferenceCall call, CallCardView view) {
        view.setHintVisible(true);
        String subText;
        // When the peer is not a client (isHiClient false), the peer's phone number is formatted
        // into the redirect text; otherwise the waiting text is shown.
        if (!call.getPeerMember().isHiClient()) {
            subText =
                    String.format(mContext.getResources()
                            .getString(R.string
                                    .voice_call_redirect), call.getPeerMember().phoneNumber);
        } else {
            subText = mContext.getResources().getString(R.string.voice_outgoing_call_waiting_join_double);
        }
        view.setHint("", "");
        view.setStatusText(true, subText);
        view.setTipText(false, "");

        startDoubleConfInfoSearch(call, call.getPeerMember());
    }

    //拨打PSTN - redirected
    private void showRedirectedPstn(ConferenceCall call, CallCardView view) {

        if (call.isDoubleOrPassive()) {
            view.setStatusText(true,
                    mContext.getResources().getString(R.string.voice_outgoing_call_waiting_join_double));
            view.setSubStatusText(false, null);

            startDoubleConfInfoSearch(call, call.getPeerMember());
        }

        if (ObjectUtils.equals(NetworkUtil.getNetTypeName(HiApplication.context), "3G")
                || ObjectUtils.equals(NetworkUtil.getNetTypeName(HiApplication.context), "2G")) {
            view.setHintVisible(true);
            view.setHint(
                    mContext.getResources().getString(R.string.voice_speed_hint_net_1),
                    mContext.getResources().getString(R.string.voice_speed_hint_net_2)
            );

            // On 2G or 3G the speed hint is shown first. The PSTN hint replaces it after 5
            // seconds, but only if the call is still REDIRECTED_PSTN then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (call.getState() == ConferenceCall.CallState.REDIRECTED_PSTN) {
                        showPstnHint(call, view);
                    }
                }
            }, 5 * 1000);
        } else {
            showPstnHint(call, view);
        }
    }

    /**
     * Fills the hint area with the unreachable-callee text and the main line with the same
     * redirect or waiting text that showRedirectingPstn uses; the tip line is hidden.
     */
    void showPstnHint(ConferenceCall call, CallCardView view) {
        view.setHintVisible(true);
        String text;
        // Media types 2 and 3 and the default case each select the same string resource.
        switch (call.getMediaType()) {
            case 2:
                text = mContext.getResources().getString(R.string.voice_call_callee_hi_cannot_connect);
                break;
            case 3:
                text = mContext.getResources().getString(R.string.voice_call_callee_hi_cannot_connect);
                break;
            default:
                text = mContext.getResources().getString(R.string.voice_call_callee_hi_cannot_connect);
                break;
        }

        String subText;
        if (!call.getPeerMember().isHiClient()) {
            subText =
                    String.format(mContext.getResources()
                            .getString(R.string
                                    .voice_call_redirect), call.getPeerMember().phoneNumber);
        } else {
            subText = mContext.getResources().getString(R.string.voice_outgoing_call_waiting_join_double);
        }
        view.setHint(text, "");
        view.setStatusText(true, subText);
        view.setTipText(false, "");
    }

    //来电
    private void showIncoming(ConferenceCall call, CallCardView view) {

        if (call.isDoubleOrPassive()) {
            view.setStatusText(false, "");
            view.setSubStatusText(true, mContext.getString(R.string.voice_incoming_call_waiting_join_double));
            startDoubleConfInfoSearch(call, call.getCurrentMember());
        } else {
            view.setStatusText(false, "");
            startMultiConfInfoSearch(call, call.getSelfMember());
        }

        // Same 2G or 3G bandwidth hint as in showConnected.
        if (ObjectUtils.equals(NetworkUtil.getNetTypeName(HiApplication.context), "3G")
                || ObjectUtils.equals(NetworkUtil.getNetTypeName(HiApplication.context), "2G")) {
            view.setHintVisible(true);
            view.setHint(
                    mContext.getResources().getString(R.string.voice_speed_hint_net_1),
                    mContext.getResources().getString(R.string.voice_speed_hint_net_2)
            );
        }
    }

    //收到join消息，正在连接
    private void showJoining(final ConferenceCall call, final CallCardView view) {

        String text = mContext.getResources().getString(R.string.voice_outgoing_call_connecting);
        if (call.isDoubleOrPassive()) {
            view.setStatusText(false, text);
            view.setSubStatusText(false, null);
        } else {
            view.setSubStatusText(true, text);
        }

        // If the call is still JOINING after 2 seconds, the connecting-exception text is shown, on
        // the same line chosen above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (call.getState() != ConferenceCall.CallState.JOINING) {
                    return;
                }

                if (call.isDoubleOrPassive()) {
                    view.setStatusText(
                            false,
                            mContext.getResources().getString(R.string.voice_outgoing_call_connecting_exception)
                    );
                } else {
                    view.setSubStatusText(
                            true,
                            mContext.getResources().getString(R.string.voice_outgoing_call_connecting_exception)
                    );
                }
            }
        }, 2 * 1000);
    }

    /**
     * Clears the status lines and the hint and shows the in-call controls. Add-member is shown
     * unless this is a double conference; the multi-party branch turns it on regardless.
     */
    private void showActive(ConferenceCall call, CallCardView view) {
        view.setAddMemberVisible(!call.isDoubleConf());

        // Blanking the status line leaves room for the title that updateCallTime writes on
        // multi-party calls.
        view.setStatusText(true, (String) null);
        view.setSubStatusText(false, null);

        view.setHintVisible(false);

        view.setInCallControlsVisible(true);

        if (call.isDoubleOrPassive()) {
            view.setDoubleCallActionVisible(call.isDoubleConf());
            // The primary member may be absent; in that case the name and photo lookup is skipped.
            if (call.getPrimaryMember() != null) {
                startDoubleConfInfoSearch(call, call.getPrimaryMember());
            }
        } else {
            view.setAddMemberVisible(true);
            view.setStatusText(true, (String) null);
            view.setExtraActionVisible(false);
            startMultiConfInfoSearch(call, call.getSelfMember());
        }
    }

    //断开
    private void showDisconnected(ConferenceCall call, CallCardView view) {

        String text = null;

        if (call.isDoubleConf()) {
            // In the double-conference table, each case writes its own status, hint or toast;
            // nothing is written after the switch.
            switch (call.getDisconnectReason()) {
                case 1:
                case 16:
                    text = mContext.getResources().getString(R.string.local_leave);
                    view.setStatusText(true, text);
                    break;
                case 2:
                    // The default is remote_leave. The primary member's leave reason then refines
                    // it: 10 also shows a long toast, 2 and 3 switch to the decline text, and all
                    // other values keep remote_leave.
                    text = mContext.getResources().getString(R.string.remote_leave);
                    int hangupReason = call.getPrimaryMember().getLeaveReason();
                    if (hangupReason == 10) {
                        text = mContext.getResources().getString(R.string.remote_leave);
                        CommonUtils.showCustomToastLongRes(R.string.opposite_media_stop_leave);
                    } else if (hangupReason == 1
                            || hangupReason == 5
                            || hangupReason == 4) {
                        text = mContext.getResources().getString(R.string.remote_leave);
                    } else if (hangupReason == 2) {
                        text = mContext.getResources().getString(R.string.description_target_decline);
                    } else if (hangupReason == 3) {
                        text = mContext.getResources().getString(R.string.description_target_decline);
                    } else if (hangupReason == 6) {
                        text = mContext.getResources().getString(R.string.remote_leave);
                    }
                    view.setStatusText(true, text);
                    break;
                case 3:
                    text = mContext.getResources().getString(R.string.double_rejected_callee);
                    view.setStatusText(true, text);
                    break;
                case 4:
                    text = mContext.getResources().getString(R.string.double_rejected_caller);
                    // The peer's zombie reason refines the caller-rejected text: 2 gives busy, 3
                    // manual rejection, 4 join timeout, and 10 adds a network-probe toast.
                    ConferenceMember peerMember = call.getPeerMember();
                    int reason = peerMember.getZombieReason();
                    switch (reason) {
                        case 1:
                            text = mContext.getResources().getString(R.string.double_rejected_caller);
                            break;
                        case 2:
                            text = mContext.getResources().getString(R.string.voice_outgoing_call_callee_busy);
                            break;
                        case 3:
                            text = mContext.getResources()
                                    .getString(R.string.voice_outgoing_call_rejected_manually);
                            break;
                        case 4:
                            text = mContext.getResources().getString(R.string.voice_no_join_timeout);
                            break;
                        case 10:
                            text = mContext.getResources().getString(R.string.double_rejected_caller);
                            CommonUtils.showCustomToastShort(
                                    mContext.getResources().getString(R.string.voice_network_probe_failed));
                            break;
                        default:
                            break;
                    }

                    // When the chosen text is empty, the redirect-failure hint replaces the status
                    // line, and zombie reason 6 swaps its first line for the number-error text.
                    if (text.isEmpty()) {
                        text = mContext.getResources().getString(R.string.voice_pstn_redirect_fail);
                        String subText = mContext.getResources().getString(R.string.voice_pstn_redirect_over);
                        if (reason == 6) {
                            text = mContext.getResources().getString(R.string.voice_pstn_number_error);
                        }
                        view.setHint(text, subText);
                    } else {
                        view.setStatusText(true, text);
                    }
                    break;
                case 5:
                    text = mContext.getResources().getString(R.string.local_cancel);
                    view.setStatusText(true, text);
                    break;
                case 6:
                    text = mContext.getResources().getString(R.string.remote_cancel);
                    view.setStatusText(true, text);
                    break;
                case 7:
                    text = mContext.getResources().getString(R.string.voice_outgoing_call_connecting_timeout);
                    view.setStatusText(true, text);
                    break;
                case 8:
                    text = mContext.getResources().getString(R.string.cancel_timeout);
                    view.setStatusText(true, text);
                    break;
                case 9:
                case 10:
                    text = mContext.getResources().getString(R.string.voice_no_join_timeout);
                    view.setStatusText(true, text);
                    break;
                case 11:
                    // updateCallTime stores the elapsed-time string as the caller id on every tick
                    // of a double conference. So a call that reached ACTIVE takes the second
                    // branch, while an outgoing call that never ticked takes the first.
                    if (StringUtil.isNull(call.getCallerId())
                            && call.getDirection() == ConferenceCall.Direction.OUTGOING) {
                        //通话没有建立，主动释放媒体退出
                        text = mContext.getResources().getString(R.string.local_cancel);
                        view.setStatusText(true, text);
                        CommonUtils.showCustomToastLongRes(R.string.media_stop_leave);
                    } else {
                        //通话已经建立，主动释放媒体退出
                        text = mContext.getResources().getString(R.string.local_leave);
                        view.setStatusText(true, text);
                        CommonUtils.showCustomToastLongRes(R.string.media_stop_leave_active);
                    }
                    break;
                case 12:
                    text = mContext.getResources().getString(R.string.local_leave);
                    view.setStatusText(true, text);
                    CommonUtils.showCustomToastLongRes(R.string.media_stop_leave_active);
                    break;
                case 13:
                    text = mContext.getResources().getString(R.string.cancel_timeout);
                    view.setStatusText(true, text);
                    break;
                case 15:
                    text = mContext.getResources().getString(R.string.notification_action_end_call);
                    view.setStatusText(true, text);
                    break;
                case 52:
                    view.setStatusText(true, mContext.getResources().getString(R.string.error_create_voice_conf_fail));
                    break;
                case 54:
                    view.setStatusText(true,
                            mContext.getResources().getString(R.string.error_join_conf_fail_conf_release));
                    break;
                case 56:
                    // The peer member's state picks the text: 1 offline, 2 no ability, 3 and 4
                    // busy, 8 a blacklist toast with the main line hidden. Any other state keeps
                    // the current status. In every case the peer name is refreshed.
                    ConferenceMember member = call.getPeerMember();
                    if (member.getState() == 1) {
                        view.setStatusText(true,
                                mContext.getResources().getString(R.string.error_create_voice_conf_fail_offline));
                    } else if (member.getState() == 2) {
                        view.setStatusText(true,
                                mContext.getResources().getString(R.string.error_create_voice_conf_fail_no_ability));
                    } else if (member.getState() == 3) {
                        view.setStatusText(true,
                                mContext.getResources().getString(R.string.voice_outgoing_call_callee_busy));
                    } else if (member.getState() == 4) {
                        view.setStatusText(true,
                                mContext.getResources().getString(R.string.voice_outgoing_call_callee_busy));
                    } else if (member.getState() == 8) {
                        view.setStatusText(false, "");
                        CommonUtils.showCustomToastShort(
                                mContext.getResources().getString(R.string.double_in_opposite_black_list));
                    }
                    view.setSubStatusText(false, null);
                    startDoubleConfInfoSearch(call, call.getPeerMember());
                    break;
                case 57:
                    // Codes 57, 58 and 59 report PSTN redirect problems through the two hint lines
                    // instead of the status line.
                    view.setHint(
                            mContext.getResources().getString(R.string.voice_pstn_redirect_fail),
                            mContext.getResources().getString(R.string.voice_pstn_redirect_over));
                    break;
                case 58:
                    view.setHint(
                            mContext.getResources().getString(R.string.voice_pstn_number_error),
                            mContext.getResources().getString(R.string.voice_pstn_redirect_over));
                    break;
                case 59:
                    view.setHint(
                            mContext.getResources().getString(R.string.voice_pstn_number_forbidden_dail),
                            "");
                    break;
                case 60:
                    view.setStatusText(true,
                            mContext.getResources().getString(R.string.voice_pstn_number_forbidden_international));
                    break;
                case 61:
                    view.setStatusText(true,
                            mContext.getResources().getString(R.string.error_create_voice_conf_forbidden));
                    break;
                case 62:
                case 69:
                    view.setStatusText(true,
                            mContext.getResources().getString(R.string.error_join_voice_conf_forbidden));
                    break;
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                    view.setStatusText(true, mContext.getResources().getString(R.string.error_create_voice_conf_fail));
                    break;
                case 70:
                    CommonUtils.showCustomToastShortRes(R.string.error_low_version);
                    break;
                case 71:
                    // Locale.equals compares every field, so only plain Chinese or Chinese-China
                    // locales get the Chinese tip; Chinese-Taiwan, for example, gets the English
                    // tip.
                    Locale locale = HiApplication.getAppLocale();
                    if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
                        CommonUtils.showCustomToastLong(call.getPrimaryMember().getChineseTip());
                    } else {
                        CommonUtils.showCustomToastLong(call.getPrimaryMember().getEnglishTip());
                    }
                    view.setStatusText(true, mContext.getResources().getString(R.string.remote_leave));
                    break;
                case 72:
                    Locale locale2 = HiApplication.getAppLocale();
                    if (Locale.CHINESE.equals(locale2) || Locale.CHINA.equals(locale2)) {
                        CommonUtils.showCustomToastLong(call.getPrimaryMember().getChineseTip());
                    } else {
                        CommonUtils.showCustomToastLong(call.getPrimaryMember().getEnglishTip());
                    }
                    view.setStatusText(true, mContext.getResources().getString(R.string.double_rejected_caller));
                    break;
                // Codes 301 and 302 only show a toast; the status line keeps its previous text.
                case 301:
                    CommonUtils.showCustomToastShortRes(R.string.local_other_client_reject);
                    break;
                case 302:
                    CommonUtils.showCustomToastShortRes(R.string.local_other_client_accept);
                    break;
                case 303:
                    view.setStatusText(true, mContext.getResources().getString(R.string.voice_incoming_call_reject));
                    break;
                default:
                    break;
            }
        } else {
            // In the multi-party table, cases that set text are drawn by the check after the
            // switch. Cases that leave text null keep what they set themselves, including the
            // hidden-line updates for 3, 15, 8, 9 and 10.
            switch (call.getDisconnectReason()) {
                case 1:
                case 16:
                    text = mContext.getResources().getString(R.string.local_leave);
                    view.setStatusText(true, text);
                    break;
                case 3:
                case 15:
                    view.setStatusText(false,
                            mContext.getResources().getString(R.string.voice_incoming_call_reject_v2));
                    break;
                case 4:
                    text = mContext.getResources().getString(R.string.voice_outgoing_call_rejected_manually);
                    break;
                //多人呼叫，localcancel就是自己被取消，和double相反
                case 5:
                    if (call.getRemoteMember() != null && call.getRemoteMember().getDisposeType() == 3) {
                        view.setStatusText(true, mContext.getResources().getString(R.string.multi_conf_over));
                        break;
                    }
                    view.setStatusText(true, mContext.getResources().getString(R.string.double_cancelled_caller));
                    break;
                case 6:
                    text = getRemoteCancelText(call);
                    view.setStatusText(true, text);
                    break;
                case 7:
                    text = mContext.getResources().getString(R.string.voice_outgoing_call_connecting_timeout);
                    break;
                case 8:
                    view.setStatusText(false, mContext.getResources().getString(R.string.multi_call_not_response));
                    break;
                case 9:
                case 10:
                    view.setStatusText(false, mContext.getResources().getString(R.string.voice_no_join_timeout));
                    break;
                case 11:
                    view.setStatusText(true, mContext.getResources().getString(R.string.multi_call_not_response));
                    break;
                case 12:
                    view.setStatusText(true, mContext.getResources().getString(R.string.local_leave));
                    CommonUtils.showCustomToastLongRes(R.string.media_stop_leave_active);
                    break;
                case 13:
                    text = mContext.getResources().getString(R.string.cancel_timeout);
                    view.setStatusText(true, text);
                    break;
                case 18:
                    view.setStatusText(true, getRemoteCancelAllText(call));
                    break;
                case 19:
                    text = mContext.getResources().getString(R.string.multi_call_not_response);
                    break;
                case 52:
                    text = mContext.getResources().getString(R.string.error_create_voice_conf_fail);
                    break;
                case 54:
                    text = mContext.getResources().getString(R.string.error_join_conf_fail_conf_release);
                    break;
                case 56:
                    text = mContext.getResources().getString(R.string.error_create_voice_conf_fail_all_no_ability);
                    break;
                case 61:
                    text = mContext.getResources().getString(R.string.error_create_voice_conf_forbidden);
                    break;
                case 62:
                case 69:
                    text = mContext.getResources().getString(R.string.error_join_voice_conf_forbidden);
                    break;
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                    text = mContext.getResources().getString(R.string.error_create_voice_conf_fail);
                    break;
                case 70:
                    CommonUtils.showCustomToastShortRes(R.string.error_low_version);
                    break;
                case 301:
                    CommonUtils.showCustomToastShortRes(R.string.local_other_client_reject);
                    break;
                case 302:
                    CommonUtils.showCustomToastShortRes(R.string.local_other_client_accept);
                    break;
                default:
                    break;
            }

            // Cases 1 and 16 set text and also write it directly, so the status line is written
            // twice with the same value.
            if (text != null) {
                view.setStatusText(true, text);
            }
        }
    }

    /**
     * Returns the plain remote-cancel text when the call, its remote member or that member's name
     * is missing; otherwise the name is formatted into the cancel-all text. It reads the
     * application context, so it works without mContext.
     */
    private static String getRemoteCancelAllText(ConferenceCall call) {
        if (call == null || call.getRemoteMember() == null || TextUtils.isEmpty(call.getRemoteMember().name)) {
            return HiApplication.context.getResources().getString(R.string.remote_cancel);
        }

        return HiApplication.context.getResources().getString(R.string.remote_cancelall_with_name,
                call.getRemoteMember().name);
    }

    /**
     * Same fallback rule as getRemoteCancelAllText, but the name is formatted into the
     * single-cancel text.
     */
    private static String getRemoteCancelText(ConferenceCall call) {
        if (call == null || call.getRemoteMember() == null || TextUtils.isEmpty(call.getRemoteMember().name)) {
            return HiApplication.context.getResources().getString(R.string.remote_cancel);
        }

        return HiApplication.context.getResources()
                .getString(R.string.remote_cancel_with_name, call.getRemoteMember().name);
    }

    /**
     * Only logs the new state; the view is not updated here.
     */
    @Override
    public void onMuteStateChanged(boolean isActive) {
        LogUtil.voip("CallCardCorpPresenter", "onMicStateChanged: " + isActive);
    }

    /**
     * Passes the accept state and call direction straight to the view when one is attached.
     */
    @Override
    public void onActiveStateChanged(boolean isEnable, ConferenceCall.Direction direction) {
        if (getView() != null) {
            ((CallCardView) getView()).updateActiveState(isEnable, direction);
        }
    }

    // 以下为计时相关
    final PeriodicHandler mCallTimer = new PeriodicHandler(new Runnable() {
        // Each period of mCallTimer runs updateCallTime; the period is set by the start(1000)
        // calls, and the tick can cancel the timer itself.
        @Override
        public void run() {
            updateCallTime();
        }
    });

    /**
     * Stops the timer and clears the shown time when there is no view, no call, or the call is not
     * ACTIVE. Otherwise it shows the time since the call's last update time.
     */
    void updateCallTime() {
        CallCardView view = (CallCardView) getView();

        if (view == null || call == null || call.getState() != ConferenceCall.CallState.ACTIVE) {
            if (view != null) {
                view.setCallTime(null);
            }

            mCallTimer.cancel();
        } else {
            // The last update time is subtracted from SystemClock.elapsedRealtime, so it must be
            // on that clock. Example: a 125000 ms difference gives 125 s, shown as "02:05"; 3725 s
            // gives "1:02:05".
            long start = call.getLastUpdateTime();
            final String callTimeElapsed = DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - start) / 1000);
            view.setCallTime(callTimeElapsed);

            if (call != null) {
                // Double conferences, and multi-party calls with ringing members, store the time
                // string as the caller id. The showDisconnected case-11 check later reads that
                // caller id.
                if (call.isDoubleConf()) {
                    call.setCallerId(callTimeElapsed);
                } else {
                    if (call.countRingingMembers() > 0) {
                        call.setCallerId(callTimeElapsed);
                    } else {
                        // A multi-party call with no ringing members puts the app-name title in
                        // the status line on every tick, which is why member notices pause the
                        // timer.
                        String title = mContext.getResources()
                                .getString(R.string.voice_call_title, ApplicationInfoUtil.getAppName(mContext));
                        view.setStatusText(true, title);
                    }
                }
            }
        }
    }

    /**
     * Needs an attached view, because the photo view is read from getView() before the lookup
     * starts. The callback fills the name, shows the photo, and caches the entry with its image
     * view once a photo has loaded.
     */
    void startDoubleConfInfoSearch(final ConferenceCall call, final ConferenceMember member) {
        LogUtil.voip("CallCardCorpPresenter", "startDoubleConfInfoSearch");
        final ContactInfoCache cache = InCallPresenter.getInstance().getContactInfoCache();

        cache.findDoubleConfInfo(
                member,
                ((CallCardView) getView()).getPhotoView(),
                true,
                new ContactsAsyncHelper.ContactPhotoCallback() {
                    @Override
                    public void onResult(ContactInfoCache.ContactCacheEntry entry, boolean photoLoaded) {
                        // The view is read again in the callback, so a result that arrives after
                        // detach is dropped.
                        final CallCardView inCallUi = (CallCardView) getView();

                        if (inCallUi != null) {
                            inCallUi.setDisplayName(true, entry.displayName);
                            inCallUi.setPhotoVisible(true);

                            if (photoLoaded) {
                                entry.imageView = inCallUi.getPhotoView();
                                cache.setCachedContact(entry);
                            }
                        }
                    }
                }
        );
    }

    /**
     * The null member is acceptable only when the call is not INCOMING, because the photo lookup
     * and the name callback both read the member in that state.
     */
    private void startMultiConfInfoSearch(ConferenceCall call) {
        startMultiConfInfoSearch(call, (ConferenceMember) null);
    }

    /**
     * Runs up to three cache lookups: the member's photo for incoming calls, the member list, and
     * the conference info. Outgoing calls hide the photo first. The conference-info lookup reads
     * getView() without a null check, so a view must be attached.
     */
    private void startMultiConfInfoSearch(final ConferenceCall call, ConferenceMember member) {
        final ContactInfoCache cache = InCallPresenter.getInstance().getContactInfoCache();

        if (getView() != null) {
            if (call.getState() == ConferenceCall.CallState.INCOMING) {
                cache.findContactPhoto(
                        member.imid,
                        ((CallCardView) getView()).getPhotoView()
                );
            }
        }

        if (getView() != null) {
            if (call.getDirection() == ConferenceCall.Direction.OUTGOING) {
                ((CallCardView) getView()).setPhotoVisible(false);
            }
        }

        final ConferenceMember finalMember = member;

        // The member list reaches the view only while the call is INCOMING; in other states the
        // result is not used.
        cache.findConfMemberInfo(
                call.getMembers(),
                Collections.<ConferenceMember>emptyList(),
                new ContactsAsyncHelper.MembersCallback() {
                    @Override
                    public void onMembersReady(List<ConferenceMember> list) {

                        final CallCardView inCallUi = (CallCardView) getView();
                        if (inCallUi != null) {
                            if (call.getState() == ConferenceCall.CallState.INCOMING) {
                                inCallUi.setMemberList(true, list);
                            }
                        }

                    }
                }
        );

        cache.findMultiConfInfo(
                call,
                member,
                ((CallCardView) getView()).getPhotoView(),
                new ContactsAsyncHelper.MultiConfInfoCallback() {
                    @Override
                    public void onResult(ContactInfoCache.MultiConfCacheEntry entry,
                            boolean photoLoaded) {
                        final CallCardView inCallUi = (CallCardView) getView();
                        if (inCallUi != null) {
                            if (call.getState() == ConferenceCall.CallState.INCOMING) {
                                // The incoming name comes from the member passed in, not from the
                                // cache entry.
                                inCallUi.setDisplayName(true, finalMember.getDisplayName());
                                inCallUi.setSubStatusText(true,
                                        mContext.getString(R.string.voice_incoming_call_waiting_join_double));
                            }

                            if (photoLoaded) {
                                entry.imageView = ((CallCardView) getView()).getPhotoView();
                                cache.addMultiConfCache(entry);
                            }
                        }

                    }
                }
        );
    }

    /**
     * When the record reports the desktop client as present, the redirect entry is offered if
     * InCallPresenter allows it. Otherwise the entry is hidden and an automatic type-5 redirect is
     * requested; if that fails, no toast appears.
     */
    @Override
    public void onRecordChanged(boolean isLeave) {
        CallCardView view = (CallCardView) getView();
        if (view == null) {
            return;
        }

        if (!isLeave) {
            LogUtil.voip("CallCardCorpPresenter", "桌面端在线");
            if (InCallPresenter.getInstance().canRedirectDoublePstn()) {
                view.setRedirectPstnVisible(true);
            }
        } else {
            LogUtil.voip("CallCardCorpPresenter", "桌面端不在线，自动转pstn");
            view.setRedirectPstnVisible(false);
            redirectToPstn(5);
        }
    }

    /**
     * Acts only when InCallPresenter's current call is two-party or passive, CONNECTED and
     * outgoing. It then shows the calling tip, hides the sub-status line and refreshes the peer's
     * name and photo. showConnected calls it when the peer is ringing.
     */
    @Override
    public void onKickedOut() {
        CallCardView view = (CallCardView) getView();
        if (view == null) {
            return;
        }

        // Reads the current call from InCallPresenter rather than the call field, so the two can
        // differ.
        ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
        if (!call.isDoubleOrPassive()) {
            return;
        }
        if (call.getState() != ConferenceCall.CallState.CONNECTED) {
            return;
        }
        if (call.getDirection() != ConferenceCall.Direction.OUTGOING) {
            return;
        }

        view.setTipText(true, mContext.getResources().getString(R.string.double_calling_show));
        view.setSubStatusText(false, null);
        startDoubleConfInfoSearch(call, call.getPeerMember());
    }

    /**
     * Shows the please-wait tip in the tip line; the tip is not cleared here.
     */
    @Override
    public void onMuteChanged() {
        CallCardView view = (CallCardView) getView();
        if (view == null) {
            return;
        }

        view.setTipText(true, mContext.getResources().getString(R.string.double_call_please_wait));
    }

    /**
     * Holds the presenter through a weak reference, so queued messages in the handler itself do
     * not keep it reachable. Message 36886 refreshes the peer name and photo of the current
     * two-party or passive call.
     */
    static class CallCardHandler extends Handler {

        private final WeakReference<CallCardCorpPresenter> presenterRef;

        CallCardHandler(CallCardCorpPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CallCardCorpPresenter presenter = presenterRef.get();
            // Once the presenter has been collected, messages are dropped.
            if (presenter != null) {
                switch (msg.what) {
                    case 36886:
                        ConferenceCall testCall = InCallPresenter.getInstance().getCurrentCall();

                        if (testCall != null && testCall.isDoubleOrPassive()) {
                            presenter.startDoubleConfInfoSearch(testCall, testCall.getPeerMember());
                        }
                        break;
                }
            }
        } // end handle message.
    }

    /**
     * Member mute changes by type need no change on the call card.
     */
    @Override
    public void onMuteChanged(boolean isAdd, @ConferenceMember.MuteType int muteType) {

    }

    /**
     * Runs on the application event bus. Any employee event, whatever its contents, re-runs the
     * peer lookup so the current two-party call shows the newest name.
     */
    @Subscribe
    public void updateEmpoyeeName(GetEmployeeEvent event) {
        ConferenceCall testCall = InCallPresenter.getInstance().getCurrentCall();

        if (event != null) {
            if (testCall != null && testCall.isDoubleOrPassive()) {
                this.startDoubleConfInfoSearch(testCall, testCall.getPeerMember());
            }
        }
    }

    /**
     * Passes the audio mode type to the view unchanged.
     */
    @Override
    public void onModeChanged(int type) {
        if (getView() != null) {
            ((CallCardView) getView()).updateCallType(type);
        }
    }

    /**
     * View contract for the call card. Most setters take a visibility flag together with the text
     * or state to show.
     */
    public static interface CallCardView extends BaseView {

        /**
         * Target of asynchronous photo loads; it is also stored in cache entries once a photo has
         * loaded.
         */
        ImageView getPhotoView();

        /**
         * Main status line; callers pass null or an empty string to blank it.
         */
        void setStatusText(boolean visible, String text);

        /**
         * Used only for incoming multi-party calls, with the list from findConfMemberInfo.
         */
        void setMemberList(boolean visible, List<ConferenceMember> memberList);

        /**
         * 更新主标题
         *
         * @param isVisible 可见性
         * @param displayName 显示名称
         */
        void setDisplayName(boolean isVisible, String displayName);

        void setSubStatusText(boolean visible, String text);

        void setTipText(boolean visible, String text);

        /**
         * Receives the formatted elapsed time; null clears it when the timer stops.
         */
        void setCallTime(String callTimeText);

        void setAddMemberVisible(boolean visible);

        void setHintVisible(boolean visible);

        /**
         * Takes the accept state and the direction reported through onActiveStateChanged.
         */
        void updateActiveState(boolean isAccepted, ConferenceCall.Direction direction);

        void setExtraActionVisible(boolean visible);

        void setPhotoVisible(boolean visible);

        /**
         * 转pstn提示
         *
         * @param visible 可见性
         */
        void setRedirectPstnVisible(boolean visible);

        /**
         * Two hint lines; callers pass an empty string to blank either one.
         */
        void setHint(final String primaryHint, final String secondaryHint);

        void setDoubleCallActionVisible(boolean visible);

        void setInCallControlsVisible(boolean visible);

        /**
         * Receives the audio mode type from onModeChanged.
         */
        void updateCallType(int type);
    }
}
