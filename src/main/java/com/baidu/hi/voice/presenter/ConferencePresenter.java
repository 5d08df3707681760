/*
 * Feeds the participant list screen. It listens on InCallPresenter for state changes, member
 * added, joined, left, rejected and refreshed events, and call updates, and on CallAudioState for
 * mute changes. Most member handlers skip calls where isDoubleConf is true. Member lists reach the
 * view in one of two ways: straight from call.getMembers in updateMemberList, or through the
 * contact info cache in refreshMembers, which answers through a callback. Every list is also
 * passed to AvatarRecallScheduler.updateStatuses before the view sees it. attach creates a fresh
 * scheduler and detach clears its tasks.
 */
package com.baidu.hi.voice.presenter;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.AvatarRecallScheduler;
import com.baidu.hi.voice.utils.CallAudioState;
import com.baidu.hi.voice.utils.ContactsAsyncHelper;
import com.baidu.hi.voice.view.BaseView;

import java.util.ArrayList;
import java.util.List;

/**
 * 参与人列表界面的Presenter
 */
public class ConferencePresenter extends BasePresenter implements
        CallListeners.AddMemberFinishedListener,
        CallListeners.CallStateListener,
        CallListeners.MemberJoinedListener,
        CallListeners.MemberLeavedListener,
        CallListeners.MemberRejectedListener,
        CallListeners.MemberListListener,
        CallListeners.MembersRefreshedListener,
        CallListeners.CallStateUpdateListener,
        CallAudioState.AudioStateListener{

    /**
     * 参与人列表界面的View
     */
    public interface ConferenceView extends BaseView {
        void showEmptyState();

        void onCallUpdated();

        void setMemberList(List<ConferenceMember> members);

        void showConferenceId(long confId);

        void setMute(@ConferenceMember.MuteType int muteType);

        void showActiveCall(ConferenceCall call);
    }

    /**
     * Replaced on each attach. removeMember drops the member's task from it before the removal
     * request goes out.
     */
    AvatarRecallScheduler recallScheduler;
    /**
     * Unlike the other presenters, an ACTIVE state is processed again on every notification.
     */
    private ConferenceCall.CallState currentState = null;
    @Override
    public void onDetachView(BaseView view) {
        detach((ConferenceView) view);
    }

    @Override
    public void setView(BaseView view) {
        attach((ConferenceView) view);
    }

    /**
     * The view is stored before listeners are added, so callbacks that arrive right away find it.
     */
    public void attach(ConferenceView view) {
        super.setView(view);
        recallScheduler = new AvatarRecallScheduler(this);
        InCallPresenter.getInstance().addListener((CallListeners.AddMemberFinishedListener)this);
        InCallPresenter.getInstance().addListener((CallListeners.MemberListListener)this);
        InCallPresenter.getInstance().addListener((CallListeners.MemberJoinedListener)this);
        InCallPresenter.getInstance().addListener((CallListeners.MemberLeavedListener)this);
        InCallPresenter.getInstance().addListener((CallListeners.MembersRefreshedListener)this);
        InCallPresenter.getInstance().addListener((CallListeners.CallStateListener)this);
        InCallPresenter.getInstance().addListener((CallListeners.CallStateUpdateListener)this);
        CallAudioState.getInstance().addListener(this);
    }

    /**
     * Scheduler tasks are cleared before the listeners are removed.
     */
    public void detach(ConferenceView view) {
        super.onDetachView(view);
        if (recallScheduler != null){
            recallScheduler.clearAllTasks();
        }
        InCallPresenter.getInstance().addListener((CallListeners.CallStateUpdateListener)null);
        InCallPresenter.getInstance().removeListener((CallListeners.AddMemberFinishedListener)this);
        InCallPresenter.getInstance().removeListener((CallListeners.MemberListListener)this);
        InCallPresenter.getInstance().removeListener((CallListeners.MemberJoinedListener)this);
        InCallPresenter.getInstance().removeListener((CallListeners.MemberLeavedListener)this);
        InCallPresenter.getInstance().removeListener((CallListeners.MembersRefreshedListener)this);
        InCallPresenter.getInstance().removeListener((CallListeners.CallStateListener)this);
        CallAudioState.getInstance().removeListener(this);
    }

    @Override
    public void onStateChange(ConferenceCall call) {
        LogUtil.voip("ConferencePresenter", "onStateChange() " + call.getState());
        ConferenceCall.CallState newState = call.getState();
        // Kept so updateActiveUi can tell whether the call has just come from JOINING.
        ConferenceCall.CallState oldState = currentState;
        // Example: ACTIVE then ACTIVE passes and refreshes the list again. CONNECTED then
        // CONNECTED returns here.
        if (newState != currentState || newState == ConferenceCall.CallState.ACTIVE){
            currentState = newState;
        }else {
            return;
        }

        ConferenceView view = (ConferenceView) getView();
        if (view == null){
            return;
        }
        // CONNECTED matters only for outgoing calls. Incoming calls wait for ACTIVE to show
        // members.
        if (call.getDirection() == ConferenceCall.Direction.OUTGOING &&
                newState == ConferenceCall.CallState.CONNECTED){
            updateConnectedUi(call, view);
        } else if (newState == ConferenceCall.CallState.ACTIVE){
            updateActiveUi(call, view, oldState);
        } else if (call.getState() == ConferenceCall.CallState.DISCONNECTED) {
            onDisconnected(call, view);
        }
    }

    private synchronized void updateConnectedUi(ConferenceCall call, ConferenceView view){
        if (!call.isDoubleConf()) {
            LogUtil.voip("ConferencePresenter", "updateConnectedUi() ");
            updateMemberList(call, view);
        }
    }

    /**
     * showActiveCall fires only on the move from JOINING. Repeated ACTIVE notifications just
     * rebuild the list.
     */
    private synchronized void updateActiveUi(ConferenceCall call, ConferenceView view,
                                             ConferenceCall.CallState oldState){
        if (!call.isDoubleConf()) {
            LogUtil.d("ConferencePresenter", "updateActiveUi() ");
            updateMemberList(call, view);
            if (oldState == ConferenceCall.CallState.JOINING){
                view.showActiveCall(call);
            }
        }
    }

    @Override
    public synchronized void onAddMemberFinished(ConferenceCall call) {
        if (!call.isDoubleConf()) {
            LogUtil.d("ConferencePresenter", "onAddMemberFinished() ");
            refreshMembers(call);
        }
    }

    @Override
    public synchronized void onMemberListChanged(List<ConferenceMember> members) {
        ((ConferenceView)getView()).setMemberList(members);
    }

    @Override
    public synchronized void onMemberRejected(ConferenceCall call, ConferenceMember member) {
        if (!call.isDoubleConf() && member.imid != AccountUtil.getInstance().getImid()) {
            LogUtil.d("ConferencePresenter", "onMemberRejected() ");
            recallScheduler.updateStatuses(call.getMembers());
            ((ConferenceView)getView()).setMemberList(call.getMembers());
            // invitedIds is checked before the removal below, so the unsupported toast appears at
            // most once for each invite.
            if (member.getStatus() == 13 && call.invitedIds.contains(member.imid)){
                CommonUtils.showCustomToastShort(HiApplication.context.getString(R.string.voice_call_friend_unsupported, member.getDisplayName()));
            }
            call.invitedIds.remove(member.imid);
        }
    }

    @Override
    public synchronized void onMemberJoined(ConferenceCall call, ConferenceMember member) {
        if (!call.isDoubleConf()) {
            LogUtil.d("ConferencePresenter", "onMemberJoined() ");
            refreshMembers(call);
            call.invitedIds.remove(member.imid);
        }
    }

    @Override
    public synchronized void onMemberLeaved(ConferenceCall call, ConferenceMember member) {
        if (!call.isDoubleConf()) {
            LogUtil.d("ConferencePresenter", "onMemberLeaved() ");
            updateMemberList(call, (ConferenceView)getView());
            call.invitedIds.remove(member.imid);
        }
    }

    @Override
    public synchronized void onMembersRefreshed(ConferenceCall call) {
        if (!call.isDoubleConf()) {
            LogUtil.d("ConferencePresenter", "onMembersRefreshed() ");
            refreshMembers(call);
        }
    }

    @Override
    public void onModeChanged(int mode) {
    }

    @Override
    public void onMuteChanged(boolean isMute, @ConferenceMember.MuteType int muteType) {
        if (getView() != null) {
            ((ConferenceView) getView()).setMute(muteType);
        }
    }

    @Override
    public void onCallStateUpdated(ConferenceCall call) {
        if (call == null || call.isDoubleConf()){
            return;
        }
        ((ConferenceView)getView()).onCallUpdated();
    }

    public void removeMember(ConferenceMember member) {
        recallScheduler.removeTask(member.imid);
        InCallPresenter.getInstance().removeMember(member);
    }

    /**
     * Members flagged as unsupported get a toast instead of a "cancel_add" request.
     */
    public void cancelAddMember(ConferenceMember member) {
        if (member.isCancelAddUnsupported()){
            CommonUtils.showCustomToastShortRes(R.string.voip_no_support_cancel_add);
        }else {
            InCallPresenter.getInstance().sendMemberRequest("cancel_add", member);
        }
    }

    public void unmuteMember(ConferenceMember member) {
        // Mute and unmute both check isMuteUnsupported, each with its own toast text.
        if (member.isMuteUnsupported()){
            CommonUtils.showCustomToastShortRes(R.string.voip_no_support_unmute);
        }else {
            InCallPresenter.getInstance().sendMemberRequest("unmute", member);
        }
    }

    public void muteMember(ConferenceMember member) {
        if (member.isMuteUnsupported()){
            CommonUtils.showCustomToastShortRes(R.string.voip_no_support_mute);
        }else {
            InCallPresenter.getInstance().sendMemberRequest("mute", member);
        }
    }

    /**
     * Unlike the other member requests, this sends "remove_member" with no support check.
     */
    public void requestRemoveMember(ConferenceMember member){
        InCallPresenter.getInstance().sendMemberRequest("remove_member", member);
    }

    private void onDisconnected(ConferenceCall call, ConferenceView view) {
    }

    /**
     * 更新参与成员列表
     */
    private void updateMemberList(ConferenceCall call, ConferenceView view) {
        List<ConferenceMember> members = call.getMembers();
        recallScheduler.updateStatuses(members);
        view.setMemberList(members);
        // An empty list is still passed to setMemberList before the empty state is shown.
        if (members.size() < 1){
            view.showEmptyState();
        }
    }

    private void refreshMembers(ConferenceCall call){
        // Passes the call's members and a new empty list to the contact cache, and fills the view
        // when the callback fires.
        InCallPresenter.getInstance().getContactInfoCache().findConfMemberInfo(call.getMembers(), new ArrayList<>(),
                new ContactsAsyncHelper.MembersCallback() {
            @Override
            public void onMembersReady(List<ConferenceMember> members) {
                ConferenceView view = (ConferenceView) getView();
                // The callback can run after detach. In that case the result is dropped and the
                // scheduler is not updated.
                if (view != null){
                    recallScheduler.updateStatuses(members);
                    ((ConferenceView)getView()).setMemberList(members);
                    if (members.size() < 1){
                        ((ConferenceView)getView()).showEmptyState();
                    }
                }
            }
        });
    }
}
