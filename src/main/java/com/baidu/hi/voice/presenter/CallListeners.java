/*
 * Groups the callback interfaces through which call, member, contact and audio events reach
 * presenters. Presenters in this package register with InCallPresenter.addListener and cast
 * themselves to the interface they want, so one object can hold several subscriptions.
 */
package com.baidu.hi.voice.presenter;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public interface CallListeners {

    /**
     * 通话状态监听器
     */
    public interface CallStateListener{
        /**
         * Gets only the call, not the previous state. The presenters shown compare against the
         * last state they handled, so they can filter repeats.
         */
        void onStateChange(ConferenceCall call);
    }

    /**
     * 通话状态更新监听器
     */
    public interface CallStateUpdateListener {
        /**
         * ConferencePresenter uses this only to ask its view to redraw, and skips null calls.
         */
        void onCallStateUpdated(ConferenceCall call);
    }

    /**
     * 来电监听器
     */
    public interface IncomingCallListener{
        void onIncomingCall(ConferenceCall call);
    }

    /**
     * 添加成员完成监听器
     */
    public interface AddMemberFinishedListener {
        void onAddMemberFinished(ConferenceCall call);
    }

    /**
     * 成员列表变化监听器
     */
    public interface MemberListListener {
        /**
         * Receives the member list itself rather than the call, so implementers cannot check call
         * properties here.
         */
        void onMemberListChanged(List<ConferenceMember> members);
    }

    /**
     * 成员加入监听器
     */
    public interface MemberJoinedListener {
        void onMemberJoined(ConferenceCall call, ConferenceMember member);
    }

    /**
     * 成员离开监听器
     */
    public interface MemberLeavedListener {
        void onMemberLeaved(ConferenceCall call, ConferenceMember member);
    }

    /**
     * 成员拒绝监听器
     */
    public interface MemberRejectedListener {
        void onMemberRejected(ConferenceCall call, ConferenceMember member);
    }

    /**
     * 成员信息更新监听器
     */
    public interface MembersRefreshedListener {
        /**
         * CallButtonPresenter re-checks its buttons on this event. ConferencePresenter re-resolves
         * member contact info.
         */
        void onMembersRefreshed(ConferenceCall call);
    }

    /**
     * 通话结束监听器
     */
    public interface CallEndListener {
        void onCallEnded(ConferenceCall call);
    }

    /**
     * 通话实体变化监听器
     */
    public interface CallEntityListener {
        void onCallEntityChanged(ConferenceCall call);
    }

    /**
     * 会议Id变化监听器
     */
    public interface ConferenceIdListener {
        /**
         * Carries only the new conference id.
         */
        void onConferenceIdChanged(long confId);
    }

    public interface ContactStateListener {
        void onContactStateChanged(ChatInformation information, boolean isNormal);
    }

    /**
     * 扬声器状态变化监听器
     */
    public interface SpeakerStateListener {
        /**
         * Carries the new speaker flag together with a time value.
         */
        void onSpeakerStateChanged(boolean isSpeaker, long time);
    }

    public interface ContactsListener {
        void onContactsChanged(List<ConferenceInfo> conferenceInfos);
    }

    public interface CallControlListener {
        /**
         * Has no arguments, so the receiver must query the mute state itself.
         */
        void onMuteChanged();

        void onKickedOut();

        void onRecordChanged(boolean status);
    }

    /**
     * 成员信息同步监听器
     */
    public interface MembersListener {
        /**
         * Members are keyed by conference id instead of a call object.
         */
        void onMembersSynced(long confId, List<ConferenceMember> members);
    }

    public interface MuteStateListener {
        void onMuteStateChanged(boolean isMuted);
    }

    public interface ActiveStateListener {
        void onActiveStateChanged(boolean selfMuted, ConferenceCall.Direction direction);
    }
}
