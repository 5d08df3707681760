/*
 * Drives the in-call button bar. It turns call state changes, member refreshes and audio mode or
 * mute changes into button updates. Those events come from the InCallPresenter and CallAudioState
 * singletons, which setView subscribes it to and detachView unsubscribes it from. User taps call
 * back into the same singletons. setCallInfo supplies the Context and an initial call.
 * toggleSpeaker, toggleMute, hangUp and endConference do nothing while currentCall is null.
 * onStateChange skips repeated states, then refreshes the end and hangup buttons before making the
 * per-state visibility changes.
 */
package com.baidu.hi.voice.presenter;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.CallAudioState;
import com.baidu.hi.voice.view.BaseView;

/**
 * 通话按钮的Presenter
 */
public class CallButtonPresenter extends BasePresenter implements CallListeners.CallStateListener,
        CallListeners.MembersRefreshedListener,
        CallAudioState.AudioStateListener {

    /**
     * 通话按钮的View
     */
    public interface CallButtonView extends BaseView {
        void setEndButtonText(String msg);

        void setSpeakerEnabled(boolean enabled);

        void showEndCallButton();

        void hideEndCallButton();

        void updateMuteState(boolean isMuted, @ConferenceMember.MuteType int muteType);

        void setActionsEnabled(boolean enabled);

        void setCallButtonsVisible(boolean visible);

        void setExtraButtonsVisible(boolean visible);

        void setHangupVisible(boolean visible);

        void setSpeakerOn(boolean isSpeaker);

        void setMuteEnabled(boolean enabled);
    }

    /**
     * Set by setCallInfo. Read for the end-button label in updateButtonState and for the headset
     * checks in toggleSpeaker.
     */
    private Context mContext;
    /**
     * Set by setCallInfo only when the call passed in is non-null, and replaced by each state
     * change that reaches the view. The user actions act only while this is non-null.
     */
    private ConferenceCall currentCall;

    /**
     * Starts as null, so the first state notification always gets through the duplicate check.
     */
    private ConferenceCall.CallState currentState = null;
    /**
     * Reached through detachView while the view is still set. Unregisters every listener that
     * attach added.
     */
    @Override
    public void onDetachView(BaseView view) {
        detach((CallButtonView) view);
    }

    /**
     * Routes BasePresenter's setView through attach, so storing the view and subscribing always
     * happen together.
     */
    @Override
    public void setView(BaseView view) {
        attach((CallButtonView) view);
    }

    public void attach(CallButtonView view) {
        super.setView(view);
        CallAudioState.getInstance().addListener(this);
        // The casts choose which listener interface this instance is registered as.
        InCallPresenter.getInstance().addListener((CallListeners.CallStateListener)this);
        InCallPresenter.getInstance().addListener((CallListeners.MembersRefreshedListener)this);
    }

    public void setCallInfo(Context sContext, ConferenceCall call) {
        mContext = sContext;
        // A null call keeps the previous currentCall, but the Context is replaced either way.
        if (call != null){
            currentCall = call;
        }
    }

    public void detach(CallButtonView view) {
        super.onDetachView(view);
        InCallPresenter.getInstance().removeListener((CallListeners.CallStateListener)this);
        CallAudioState.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeListener((CallListeners.MembersRefreshedListener)this);
    }

    @Override
    public void onStateChange(ConferenceCall call) {
        LogUtil.voip("CallButtonPresenter", "onStateChange() " + call.getState());
        ConferenceCall.CallState newState = call.getState();
        // A second ACTIVE notification in a row, for example, returns here without touching any
        // button.
        if (newState == currentState){
            return;
        }
        // The state is recorded before the view check, so a change that arrives with no view
        // attached is treated as handled and not repeated later.
        currentState = newState;
        CallButtonView view = (CallButtonView) getView();
        if (view == null){
            return;
        }
        ((CallButtonView)getView()).setActionsEnabled(true);
        // Runs for every new state before the per-state handler, so end and hangup buttons are
        // refreshed even for states the chain below ignores.
        updateButtonState(call);
        currentCall = call;
        // NETWORK_PROBING hides both button groups. CONNECTING, CONNECTED and ACTIVE show the call
        // buttons. Other states get only the common updates above.
        if (newState == ConferenceCall.CallState.NETWORK_PROBING){
            resetButtons(view);
        } else if (newState == ConferenceCall.CallState.CONNECTING) {
            onConnecting(call, view);
        } else if (newState == ConferenceCall.CallState.CONNECTED) {
            onConnected(call, view);
        } else if (newState == ConferenceCall.CallState.ACTIVE) {
            onActive(call, view);
        } else if (newState == ConferenceCall.CallState.DISCONNECTED) {
            onDisconnected(call, view);
        }
    }

    private void resetButtons(CallButtonView view) {
        view.setCallButtonsVisible(false);
        view.setExtraButtonsVisible(false);
    }

    private void onConnecting(ConferenceCall call, CallButtonView view) {
        ((CallButtonView)getView()).setCallButtonsVisible(true);
    }

    private void onConnected(ConferenceCall call, CallButtonView view) {
        ((CallButtonView)getView()).setCallButtonsVisible(true);
    }

    /**
     * Mute becomes usable only once the call is ACTIVE.
     */
    private void onActive(ConferenceCall call, CallButtonView view) {
        ((CallButtonView)getView()).setCallButtonsVisible(true);
        view.setMuteEnabled(true);
    }

    /**
     * Takes no action for any disconnect reason. The disconnected button layout comes from
     * updateButtonState.
     */
    private void onDisconnected(ConferenceCall call, CallButtonView view) {
        switch (call.getDisconnectReason()) {
            default:
                break;
        }
    }

    @Override
    public void onModeChanged(int mode) {
        // Any mode other than 4 shows the speaker as off.
        if (getView() != null) {
            // 模式4为扬声器
            ((CallButtonView) getView()).setSpeakerOn(
                    mode == 4);
        }
    }

    @Override
    public void onMuteChanged(boolean isMute, @ConferenceMember.MuteType int muteType) {
        if (getView() != null) {
            ((CallButtonView) getView()).updateMuteState(isMute, muteType);
        }
    }

    /**
     * Switches between mode 4 and mode 2 based on the mode CallAudioState reports now. Turning the
     * speaker on is refused with a hint while a wired or Bluetooth headset is connected. Turning
     * it off is never refused. The speaker button itself changes only through onModeChanged.
     */
    public void toggleSpeaker() {
        if (currentCall != null) {
            CallHandler interactor = InCallPresenter.getInstance().getCallInteractor();
            int mode;
            if (CallAudioState.getInstance().getMode() == 4) {
                mode = 2;
            } else {
                // 有线、蓝牙耳机 禁止切换到扬声器
                if (CommonUtils.isHeadsetPlugged(mContext)
                        || CommonUtils.isBluetoothHeadsetConnected()){
                    CommonUtils.showCustomToastShortRes(R.string.voice_speaker_on_forbidden_hint);
                    return;
                }
                mode = 4;
            }

            // Passes the current mute flag along with the new mode.
            interactor.setAudioMode(mode, CallAudioState.getInstance().isMuted());
            if (mode == 4) {
                CommonUtils.showCustomToastShortRes(R.string.voice_speaker_on_hint);
            }else {
                CommonUtils.showCustomToastShortRes(R.string.voice_speaker_off_hint);
            }
        }
    }

    /**
     * The target is the opposite of CallAudioState's mute flag. Calls where isDoubleConf is true
     * go to the interactor's setMute with 2 or 0; other calls go to muteSelf. The button is
     * updated later through onMuteChanged.
     */
    public void toggleMute() {
        if (currentCall != null) {
            boolean isMute = !CallAudioState.getInstance().isMuted();
            if (currentCall.isDoubleConf()){
                InCallPresenter.getInstance().getCallInteractor().setMute(true,
                        isMute ? 2 : 0);
            }else {
                InCallPresenter.getInstance().muteSelf(isMute);
            }
        }
    }

    /**
     * Disables the speaker button before ending the call, so it cannot be tapped while the hangup
     * is in progress.
     */
    public void hangUp() {
        if (currentCall != null) {
            if (getView() != null) {
                ((CallButtonView) getView()).setSpeakerEnabled(false);
            }
            InCallPresenter.getInstance().endCall(1, false, false);
        }
    }

    public void endConference(){
        if (currentCall != null) {
            InCallPresenter.getInstance().cancelForTransfer(false);
        }
    }

    /**
     * A member refresh only re-checks the end and hangup buttons. Visibility groups are left as
     * they are.
     */
    @Override
    public void onMembersRefreshed(ConferenceCall call) {
        updateButtonState(call);
    }

    /**
     * Example: a call that is not double or passive, includes self and is ACTIVE shows the end
     * button. The same call DISCONNECTED with reason 5 or 8 hides it.
     */
    private void updateButtonState(ConferenceCall call) {
        if (call.getState() == ConferenceCall.CallState.ACTIVE){
            ((CallButtonView) getView()).setEndButtonText(mContext.getString(R.string.voice_btn_end));
        }
        if (!call.isDoubleOrPassive() &&
                (call.isSelfMember() && (call.getState() == ConferenceCall.CallState.ACTIVE ||
                (call.getState() == ConferenceCall.CallState.DISCONNECTED &&
                        call.getDisconnectReason() != 5 &&
                        call.getDisconnectReason() != 8)))){
            ((CallButtonView) getView()).showEndCallButton();
        }else {
            ((CallButtonView) getView()).hideEndCallButton();
        }
        // Visibility is only ever set to true here. If none of these conditions holds, the hangup
        // button keeps its previous state.
        if(call.isSelfMember() || call.getState() == ConferenceCall.CallState.ACTIVE
                || call.getState() == ConferenceCall.CallState.DISCONNECTED) {
            ((CallButtonView) getView()).setHangupVisible(true);
        }
    }
}
