/*
 * Declares the callbacks for conference signalling inside this package. They cover raw events and
 * results, the replies to create, join, call, cancel and query requests, and call-progress signals
 * such as ringing, busy or timeout. They also cover updates to members, mute, speaking, timer and
 * media state. The interface sets no threading or call order; both rest with the code that invokes
 * it. Payloads arrive as the request, conference and entity types imported above.
 */
package com.baidu.hi.voice.interactor;

import com.baidu.hi.voice.request.CallParams;
import com.baidu.hi.voice.request.ConferenceQuery;
import com.baidu.hi.voice.request.JoinRecordRequest;
import com.baidu.hi.voice.conference.AddMemberNotify;
import com.baidu.hi.voice.conference.ConfListFilter;
import com.baidu.hi.voice.conference.ConferenceJoinInfo;
import com.baidu.hi.voice.conference.ConferenceListManager;
import com.baidu.hi.voice.conference.ConferenceNotifyBase;
import com.baidu.hi.voice.conference.ConferenceSessionHandle;
import com.baidu.hi.voice.conference.MemberSnapshotNotify;
import com.baidu.hi.voice.conference.StatusNotify;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

/**
 * Package-private, so only types in this package can implement or refer to it. The result and
 * upstream callbacks pass a ConferenceListManager alongside the payload, so an implementation can
 * tell which manager the event concerns.
 */
interface ConferenceListener {
    // 其他
    public void onRawEvent(Object object);
    /**
     * onRawEvent and onRawResult take a plain Object, so an implementation must check the runtime
     * type before casting.
     */
    public void onRawResult(Object object);

    // 错误
    public void onNotice(String evt, int reason);


    // 会议成员状态改变
    public void onMemberUpdate(long cid, MemberSnapshotNotify msnap);


    // 本端
    public void onSessionChange(AddMemberNotify notifyBase);


    // 创建结果
    public void onCreateResult(ConfListFilter response);
    // 加入结果
    public void onJoinResult(ConferenceListManager manager, long response);
    // 呼叫结果
    public void onCallResult(ConferenceListManager manager, CallParams response);
    // 取消结果
    public void onCancelResult(ConferenceListManager manager, ConferenceQuery response);
    // 查询结果
    public void onQueryResult(ConferenceListManager manager, JoinRecordRequest response);

    // 上行
    public void onMessageSent(ConferenceListManager manager, String method, boolean completed, boolean force);

    //////////////////////////////////////////////////////////////////////
    // 会议局部配置改变
    public void onConfigChanged(ConferenceSessionHandle msg);
    // 状态变更信令
    public void onStateChanged(ConferenceJoinInfo  evt);
    // 单个媒体改变信令
    public void onMediaChanged(ConferenceNotifyBase evt);

    // 时间改变信令
    public void onTimeUpdate(boolean valid, long start, long duration);

    // 呼通信令
    public void onCallConnected();
    // 呼终信令
    public void onCallEnded();
    // 呼铃信令
    public void onCallRinging();
    // 呼超时信令
    public void onCallTimeout();
    // 呼挂信令
    public void onCallRejected();
    // 呼忙信令
    public void onCallBusy();
    // rec开始
    public void onRecordStart();
    // rec停止
    public void onRecordStop();

    // mute变更
    public void onMuteChanged();
    // hold变更
    public void onHoldChanged();
    // resume变更
    public void onResumeChanged();

    // 被动踢人
    public void onKickedOut();

    // 被动离开会议
    public void onLeftConference();

    // 取消呼叫
    public void onCancelRequested(ConferenceQuery cc);

    // 数据清理完毕
    public void onStateCleared(ConferenceJoinInfo join);

    // 呼叫广播实体
    public void onEntityAdded(ConferenceCall entity);

    /**
     * onEntityAdded and onEntityUpdated receive the ConferenceCall itself rather than a notify
     * payload, so implementations read the call's state straight from it.
     */
    public void onEntityUpdated(ConferenceCall entity);

    // 本地加入会议ack
    public void onAddMemberAck(AddMemberNotify ack);

    // 呼叫通知
    public void onAddMemberUpdate(AddMemberNotify push);

    // Timer同步
    public void onTimerChanged(boolean hasTimer, long publish);

    // 本地发言同步
    public void onSpeakingChanged(boolean localTalking, List<ConferenceInfo> remoteTalking);

    // 本地辅助发言同步
    public void onSpeakerChanged2(boolean isSpeaker2Local);

    // 成员更新
    public void onMembersUpdated(List<ConferenceMember> members);

    // 禁言列表更新
    public void onMuteListChanged(boolean allMuted, List<ConferenceMember> members);

    // 禁言类型更新
    public void onMuteTypeChanged(boolean isSelfMuted, @ConferenceMember.MuteType int muteType);

    // 邀请成员
    public void onMemberInvited(ConferenceMember member);

    // 删除成员
    public void onMemberRemoved(ConferenceMember member);

    // 提升主持人
    public void onMemberPromoted(ConferenceMember member);

    /**
     * Unlike the parameterless call-progress signals above, this one hands over the whole
     * StatusNotify, and the implementation reads from it which status changed.
     */
    public void onStatusNotify(StatusNotify push);
}
