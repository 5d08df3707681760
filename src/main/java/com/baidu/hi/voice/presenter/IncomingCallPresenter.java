/*
 * Drives the incoming-call screen. attach shows InCallPresenter's current call, if any, then
 * listens for new incoming calls and state changes. Answer, decline and text-reply act on
 * currentCall, which showIncomingCall or onStateChange must have set first. Declines build a
 * RejectRequest from that call's fields and send it through the call interactor. A message reply
 * also dismisses the dialog.
 */
package com.baidu.hi.voice.presenter;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.request.RejectRequest;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.voice.view.BaseView;

import java.util.List;

/**
 * 被叫用户界面的Presenter
 */
public class IncomingCallPresenter extends BasePresenter implements CallListeners.CallStateListener,
        CallListeners.IncomingCallListener {
    private static final String TAG = IncomingCallPresenter.class.getSimpleName();

    /**
     * 被叫用户界面的View
     */
    public interface IncomingCallView extends BaseView {

        void showCallEndedHint();

        void setIncomingVisible(boolean visible);

        void setCannedEnabled(boolean enabled);

        void setCannedResponses(List<String> msgs);

        void showTextReplyView();
    }

    /**
     * Replaced on every state notification, including repeated states, so the actions always use
     * the latest call object.
     */
    private ConferenceCall currentCall = null;

    /**
     * Last state handled. Starts null, so the first notification is always processed.
     */
    private ConferenceCall.CallState currentState = null;

    @Override
    public void onDetachView(BaseView view) {
        detach((IncomingCallView) view);
    }

    @Override
    public void setView(BaseView view) {
        attach((IncomingCallView) view);
    }

    /**
     * super.setView must run first, because showIncomingCall reads the view through getView.
     */
    public void attach(IncomingCallView view) {
        super.setView(view);
        ConferenceCall call =  InCallPresenter.getInstance().getCurrentCall();
        if (call != null){
            showIncomingCall(call);
        }
        InCallPresenter.getInstance().addListener((CallListeners.CallStateListener)this);
        InCallPresenter.getInstance().addListener((CallListeners.IncomingCallListener)this);
    }

    public void detach(IncomingCallView view) {
        super.onDetachView(view);
        InCallPresenter.getInstance().removeListener((CallListeners.CallStateListener)this);
        InCallPresenter.getInstance().removeListener((CallListeners.IncomingCallListener)this);
    }

    @Override
    public void onStateChange(ConferenceCall call) {
        LogUtil.voip(TAG, "onStateChange() " + call.getState());
        // currentCall is updated before the duplicate check, so even repeated states refresh it.
        currentCall = call;
        ConferenceCall.CallState newState = call.getState();
        if (newState == currentState){
            return;
        }
        currentState = newState;
        IncomingCallView view = (IncomingCallView) getView();
        if (view != null){
            // JOINING reaches an empty handler. ACTIVE hides the incoming UI. DISCONNECTED depends
            // on the reason.
            if (newState == ConferenceCall.CallState.JOINING){
                onConnectingState(call, view);
            }else if (newState == ConferenceCall.CallState.ACTIVE){
                onActiveState(call, view);
            }else if (call.getState() == ConferenceCall.CallState.DISCONNECTED){
                onDisconnectedState(call, view);
            }
        }
    }

    private void onConnectingState(ConferenceCall call, IncomingCallView view) {
    }

    private void onActiveState(ConferenceCall call, IncomingCallView view) {
        view.setIncomingVisible(false);
    }

    private void onDisconnectedState(ConferenceCall call, IncomingCallView view) {

        // Reasons in the first group hide the incoming UI. 70 shows the call-ended hint. Any other
        // reason leaves the screen as it is.
        switch (call.getDisconnectReason()) {
            case 3:
            case 6:
            case 9:
            case 13:
            case 15:
            case 301:
            case 302:
                view.setIncomingVisible(false);
                break;
            case 70:
                view.showCallEndedHint();
                break;
            default:
                break;
        }
    }

    @Override
    public void onIncomingCall(ConferenceCall call) {
        LogUtil.voip(TAG, "onIncomingCall");
        if (getView() != null){
            showIncomingCall(call);
        }
    }

    private void showIncomingCall(ConferenceCall call) {
        LogUtil.voip(TAG, "Showing incoming for call id: " + call);
        currentCall = call;
        List<String> textResponses = VoiceUtils.getCannedResponses();
        ((IncomingCallView) getView()).setIncomingVisible(true);
        // Canned replies are enabled only when call.can(1) holds and the list is non-null. An
        // empty, non-null list still enables them.
        if (call.can(1) && textResponses != null) {
            ((IncomingCallView) getView()).setCannedEnabled(true);
            ((IncomingCallView) getView()).setCannedResponses(textResponses);
        } else {
            ((IncomingCallView) getView()).setCannedEnabled(false);
        }
    }

    /**
     * Calls where isDoubleConf is true are accepted by the primary member's imid. Others are
     * accepted by room key.
     */
    public void onAnswer() {
        LogUtil.voip(TAG, "onAnswer " + currentCall);
        if (currentCall.isDoubleConf()){
            InCallPresenter.getInstance().acceptDoubleCall(currentCall.getPrimaryMember().imid);
        }else {
            InCallPresenter.getInstance().acceptMultiCall(currentCall.getRoomKey());
        }
    }

    /**
     * Uses reason 1, the same code rejectWithMessage sends.
     */
    public void decline() {
        declineCall(1);
    }

    /**
     * Package-private, so code in this package can pick another reason. The request copies type,
     * id, cid and slot from currentCall.
     */
    void declineCall(int disconnectReason) {
        LogUtil.voip(TAG, "onDecline " + currentCall);
        InCallPresenter.getInstance().getCallInteractor().rejectCall(new RejectRequest(currentCall.getConfType(),
                currentCall.getId(), currentCall.getCid(), currentCall.getSlot(), disconnectReason, false));
    }

    /**
     * Only opens the reply view. Nothing is sent until rejectWithMessage.
     */
    public void onTextReply() {
        LogUtil.voip(TAG, "onText " + currentCall);
        if (getView() != null) {
            ((IncomingCallView) getView()).showTextReplyView();
        }
    }

    /**
     * Sends reason 1 with the text, then closes the dialog through InCallPresenter.
     */
    public void rejectWithMessage(String message){
        LogUtil.voip(TAG, "rejectCallWithMessage");
        InCallPresenter.getInstance().getCallInteractor().rejectCall(new RejectRequest(currentCall.getConfType(),
                currentCall.getId(), currentCall.getCid(), currentCall.getSlot(),
                1,
                message, false));
        dismissDialog();
    }

    public void dismissDialog(){
        InCallPresenter.getInstance().onDismissDialog();
    }
}
