/*
 * Groups small listener interfaces that together describe what the voice layer reports to its
 * consumers: member lists, recording results and reports, closing, dismissal, kicks, errors,
 * in-conference events and status. They are nested so a consumer can implement only the pieces it
 * needs, and VoiceInteractor combines them all into one contract. ReportListener extends
 * ResultListener and ConferenceEventListener extends KickListener, so implementing the child also
 * requires the parent's methods.
 */
package com.baidu.hi.voice.interactor;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.voice.request.CallParams;
import com.baidu.hi.voice.request.ConferenceQuery;
import com.baidu.hi.voice.conference.ConferenceNotifyBase;
import com.baidu.hi.voice.conference.ConferenceSessionHandle;
import com.baidu.hi.voice.conference.StatusNotify;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public interface VoiceCallbacks {
    /**
     * onMembersSynced carries the full member list for one cid to seed state. onMembersAdded and
     * onMembersRemoved carry only the latest batch, so an implementation applies those deltas on
     * top of the synced list.
     */
    public interface MemberListener {
        /**
         * 推送当前通话中成员列表，用于初始化成员列表
         * @param entity 成员信息集合，包含当前会中所有成员信息
         */
        void onMembersSynced(final long cid, final List<ConferenceMember> entity);
        /**
         * 加入新成员
         * @param entity 成员信息集合，包含最近一批加入会议成员信息
         */
        void onMembersAdded(final List<ConferenceInfo> entity);
        /**
         * 删除新成员
         * @param entity 成员信息集合，包含最近一批退出会议成员信息
         */
        void onMembersRemoved(final List<ConferenceInfo> entity);
    }

    /**
     * succ tells whether recording worked for the given call; span and bytes are reported along
     * with it.
     */
    public interface ResultListener {
        /**
         * 录音结果
         */
        void onRecordResult(final ConferenceCall entity, final boolean succ, final long span, final long bytes);
    }

    /**
     * Because it extends ResultListener, every ReportListener also receives onRecordResult.
     */
    public interface ReportListener extends ResultListener {
        /**
         * 消息改变.
         *
         *
         * @param notify 消息本体
         */
        void onEntityReport(final ChatInformation notify, final boolean flag);

        /**
         * 录音功能改变通知.
         *
         *
         * @param enabled 是否可用
         */
        void onRecordingChanged(final boolean enabled, final long span);
    }

    public interface ClosedListener {
        /**
         * 通话模式关闭
         */
        void onClosed();
    }

    public interface DismissListener {
        /**
         * 被动主持人离开
         */
        void onDismissed();
    }

    /**
     * onKicked receives the ConferenceCall the user was removed from.
     */
    public interface KickListener {
        /**
         * 被动踢人
         */
        void onKicked(final ConferenceCall entity);
    }

    /**
     * Splits failures by origin. Incoming calls report op and cid through onErrorReport. Outgoing
     * calls use onCallError and onCallWarning with CallParams, and create or join failures use
     * onCallFailed with a ConferenceQuery. Separate methods cover the conference-destroyed notice,
     * member add or pull results, and message assembly. onUnknownError is a catch-all with no
     * details.
     */
    public interface ErrorListener {
        /**
         * 被叫错误提示.
         */
        void onErrorReport(final long op, final long cid, final String reason, final String label);

        /**
         * 主动呼叫错误提示.
         */
        void onCallError(final CallParams query, final String evt);

        /**
         * 失败提示：加入和创建失败.
         */
        void onCallFailed(final ConferenceQuery query, final String err);

        /**
         * 异常提示.
         */
        void onUnknownError();

        /**
         * 会议错误提示：被叫销毁会议通知后提示.
         */
        void onConferenceError(final ConferenceCall entity, final String err);

        /**
         * 成员错误提示：添加成员通知后提示.
         */
        void onMemberError(final ConferenceInfo msg, final ConferenceQuery query, final String err);

        /**
         * 创建呼叫广播提示.
         *
         */
        void onCallWarning(final CallParams query, final String err);

        /**
         * 成员结果提示：拉人通知后提示.
         */
        void onMemberFailure(final ConferenceInfo msg, final String err);

        /**
         * 组包提示：组包情况上报.
         */
        void onMemberWarning(final ConferenceInfo msg, final String content);

        /**
         * 组包错误提示.
         */
        void onMessageError(final String content);
    }

    /**
     * Extends KickListener, so implementers get onKicked with the affected call as well as the
     * argument-free onKickedOut declared here.
     */
    public interface ConferenceEventListener extends KickListener {

        void onCallEnded();

        void onMuteChanged();

        void onKickedOut();

        /**
         * 配置更新
         */

        void onConfigUpdate(final ConferenceSessionHandle config);

        /**
         * 成员进入
         */
        void onMemberJoined(final ConferenceCall entity, final ConferenceMember member);

        /**
         * 成员退会
         */
        void onMemberLeft(final ConferenceCall call, final ConferenceMember member);

        /**
         * 主动发言中.
         */
        void onSpeakerChanged(final boolean enabled);

        /**
         * 启动录音.
         */
        void onRecordChanged(final boolean recording);

        /**
         * 成员更新
         */
        void onMembersUpdated(final List<ConferenceMember> members);

        /**
         * 本地保持
         */
        void onHoldChanged(final ConferenceCall entity);

        /**
         * 全体禁言
         */
        void onMuteAllChanged(final ConferenceCall entity);

        /**
         * 举手通知
         */
        void onRaiseHand(final ConferenceCall entity);

        /**
         * 视频布局
         */
        void onLayoutChanged(final int layout);

        /**
         * 视频共享
         */
        void onScreenShare(final ConferenceCall entity);

        /**
         * 切换视频
         */
        void onVideoChanged(final ConferenceCall entity);

        /**
         * 邀请选项
         */
        void onInviteChanged(final ConferenceCall entity);
        /**
         * 媒体状态更新
         */
        void onStatusNotify(final StatusNotify update);

        /**
         * 成员状态更新
         */
        void onMemberStatus(final ConferenceMember update);
    }

    /**
     * onStatusChanged carries no payload, so implementations reread conference state themselves;
     * onMediaStatus hands over the ConferenceNotifyBase describing the media change.
     */
    public interface StatusListener {
        /**
         * 会议状态变化
         */
        void onStatusChanged();
        /**
         * 媒体状态改变
         */
        void onMediaStatus(final ConferenceNotifyBase obj);
    }

}
