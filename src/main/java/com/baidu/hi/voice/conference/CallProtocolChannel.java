/*
 * Sends voice and video conference protocol commands and turns their replies and server pushes
 * into result objects for a CallInteractor. Each sender builds a command and sometimes records it
 * in pendingCommands under its seq. It then sends it through NetManager or, when
 * VoipConfig.isMultiCallEnabled() returns true, hands it to the matching Mock* responder. Replies
 * come back through onResponse, which picks a branch by response type, calls a private parser and
 * passes the result to the interactor, either directly or posted on VoiceDaemonThread. Parsers
 * that need fields of the original request read it from pendingCommands by seq and remove it.
 * Notify parsers drop a repeat by comparing its baseMsgId with the last one they accepted.
 */
package com.baidu.hi.voice.conference;

import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactQueryResponse;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.request.ContactItem;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallInteractor;
import com.baidu.hi.voice.mock.MockAcceptHandler;
import com.baidu.hi.voice.mock.MockCancelHandler;
import com.baidu.hi.voice.mock.MockConferenceCreate;
import com.baidu.hi.voice.mock.MockConferenceLeave;
import com.baidu.hi.voice.mock.MockJoinResponder;
import com.baidu.hi.voice.mock.MockMemberSetResponder;
import com.baidu.hi.voice.mock.MockPstnCreate;
import com.baidu.hi.voice.mock.MockQuery;
import com.baidu.hi.voice.mock.MockRejectResponder;
import com.baidu.hi.voice.utils.ConferenceContactsSource;
import com.baidu.hi.voice.utils.ContactInfoProvider;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.hi.voice.utils.VoiceDaemonThread;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频会议消息处理器，封装所有命令的调用，完成命令到动作的映射
 */
public class CallProtocolChannel implements CommandReceiver {
    /**
     * 单例
     */
    private static volatile CallProtocolChannel instance;
    /**
     * 以seq为key的待处理命令的Map类
     */
    private final SparseArray<ProtocolCommand> pendingCommands = new SparseArray<>();

    /**
     * Supplies the current member. The notify parsers compare that member's imid with a notify's
     * uid or from to decide whether an event concerns this user, so the member is read at parse
     * time, not cached here.
     */
    private final ConferenceContactsSource userInfoSource;

    /**
     * 获取当前Handler的单例实例
     *
     * @return 音频会议消息处理器
     */
    public static CallProtocolChannel getInstance() {
        // The first null check skips locking once the instance exists. The second, made under the
        // class lock, stops two threads that both saw null from each building an instance. The
        // volatile field makes the fully built object visible to threads that skip the lock.
        if (instance == null) {
            synchronized (CallProtocolChannel.class) {
                if (instance == null) {
                    instance = new CallProtocolChannel();
                }
            }
        }
        return instance;
    }

    /**
     * Receives every parsed result and may be null. Each branch of onResponse checks it before
     * delivering, and a result is dropped while it is null. Runnables posted to VoiceDaemonThread
     * read the field again when they run, so they use whichever interactor is set at that moment.
     */
    @Nullable
    CallInteractor interactor;

    /**
     * 设置回调函数
     *
     * @param interactor CallProtocolChannel需要回调的动作集合
     */
    public void setInteractor(CallInteractor interactor) {
        // Replaces any earlier interactor. Passing null makes onResponse drop later results
        // instead of delivering them.
        this.interactor = interactor;
    }

    /**
     * 构造函数，私有化
     */
    private CallProtocolChannel() {
        // The contact source is fixed for the life of the singleton, because it is only assigned
        // here.
        userInfoSource = ContactInfoProvider.getInstance();
    }

    /**
     * 查询联系人信息
     */
    public ProtocolCommand queryContacts(List<Long> uids){
        // This sender always goes to NetManager and has no isMultiCallEnabled branch, unlike most
        // senders below.
        LogUtil.voip(TAG, "contactQuery: " + uids);
        ProtocolCommand command = new ContactQueryCommand(uids, true);
        // Registered so that onResponse accepts the ContactQueryResponse. A reply whose seq has no
        // pending entry is ignored there.
        pendingCommands.put(command.seq, command);
        NetManager.getInstance().sendCommand(command);
        // Records request type 8 for this seq in ContactLogic.requestTypes. onResponse removes
        // that entry and passes the value to ConferenceEntriesInfo.setLevel, falling back to -1
        // when no entry exists.
        ContactLogic.getInstance().requestTypes.put(command.seq, 8);

        return command;
    }

    /**
     * 创建两方会议
     */
    public ProtocolCommand createDoubleConference(int scene, int confType, int codecType, int folderId, long conferenceId, String conferenceName,
                          ConferenceMember member, int reserveId) {
        LogUtil.voip(TAG, "createDoubleConference->type: " + folderId + " id: " + conferenceId + " callee: " +
                member.getDisplayName());
        // Uses the single-member constructor. When the reply's confType is 1, parseCreateResponse
        // reads secondaryMember back from this command and writes the callee's imid into it.
        ProtocolCommand command = new CreateConferenceCommand(scene, confType, codecType, folderId, conferenceId,
                conferenceName, member, reserveId);
        // Registered before sending, in both branches, because parseCreateResponse looks the
        // command up by seq and removes it.
        pendingCommands.put(command.seq, command);

        // While isMultiCallEnabled is true the command goes to MockConferenceCreate instead of the
        // network. The same switch appears in most senders below.
        if (!VoipConfig.isMultiCallEnabled()) {
            NetManager.getInstance().sendCommand(command);
        } else {
            MockConferenceCreate.getInstance().sendAnswer((CreateConferenceCommand) command);
        }
        // The command is returned so the caller can keep its seq.
        return command;
    }

    /**
     * 创建多方会议
     */
    public ProtocolCommand createMultiConference(int scene, int confType, int codecType, int folderId, long conferenceId, String
            conferenceName,
                          List<ConferenceMember> memberList, int mute, int expire) {
        LogUtil.voip(TAG, "createMultiConference->type: " + folderId + " id: " + conferenceId + " confName: " +
                conferenceName);
        // Uses the member-list constructor. When the reply's confType is 0, parseCreateResponse
        // copies memberList from this command into the result.
        ProtocolCommand command = new CreateConferenceCommand(scene, confType, codecType, folderId, conferenceId,
                conferenceName, memberList, mute, expire);
        pendingCommands.put(command.seq, command);

        // Same switch as in createDoubleConference: true routes to MockConferenceCreate, false to
        // the network.
        boolean isMo = VoipConfig.isMultiCallEnabled();
        if (!isMo) {
            NetManager.getInstance().sendCommand(command);
        } else {
            MockConferenceCreate.getInstance().sendAnswer((CreateConferenceCommand) command);
        }
        return command;
    }

    /**
     * 创建两方PSTN通话，callFlag不参与命令构造
     */
    public ProtocolCommand createDoublePstn(int scene, int role, int codecType, int folderId, long conferenceId, String conferenceName,
                          ConferenceMember member, int reserveId, int callFlag, String displayNumber) {
        LogUtil.voip(TAG, "createDoublePstn->type: " + folderId + " id: " + conferenceId + " callee: " +
                member.getDisplayName());
        // role fills the constructor slot that createDoubleConference fills with confType, and
        // displayNumber is added after reserveId.
        ProtocolCommand command = new CreateConferenceCommand(scene, role, codecType, folderId, conferenceId,
                conferenceName, member, reserveId, displayNumber);
        // Registered for parseCreateResponse, like the other create commands.
        pendingCommands.put(command.seq, command);
        if (!VoipConfig.isMultiCallEnabled()) {
            NetManager.getInstance().sendCommand(command);
        } else {
            // The PSTN path answers through MockPstnCreate.handleCreate, not MockConferenceCreate.
            MockPstnCreate.getInstance().handleCreate((CreateConferenceCommand) command);
        }
        return command;
    }

    /**
     * 取消通话请求
     */
    public ProtocolCommand cancel(int type, long id, long cid, String sessionId, int reason) {
        LogUtil.voip(TAG, "cancel->type: " + type + " id: " + id + " cid: " + cid + " reason: " + reason);
        // Not registered in pendingCommands, because parseCancelResponse builds its result from
        // the reply alone.
        ProtocolCommand command = new CancelRequest(type, id, cid, sessionId, reason);
        if (!VoipConfig.isMultiCallEnabled()) {
            NetManager.getInstance().sendCommand(command);
        } else {
            MockCancelHandler.getInstance().answerCreateCall((CancelRequest) command);
        }
        return command;
    }

    /**
     * 拒绝通话请求
     */
    public ProtocolCommand reject(int type, long id, long cid, int reason, String sessionId) {
        LogUtil.voip(TAG, "reject->type: " + type + " id: " + id + " cid: " + cid + " reason: " + reason + " sid" +
                sessionId);

        // Not registered. The reject reply is handled as a StatusResponse, whose parser reads only
        // the code.
        ProtocolCommand command = new RejectCommand(type, id, cid, reason, sessionId);
        if (!VoipConfig.isMultiCallEnabled()) {
            NetManager.getInstance().sendCommand(command);
        } else {
            MockRejectResponder.getInstance().sendRejectAnswer((RejectCommand) command);
        }
        return command;
    }

    /**
     * 挂断通话请求
     */
    public void hangup(int type, long id, long cid, String sessionId, int reason, boolean keepAlive) {
        LogUtil.voip(TAG, "hangup->type: " + type + " id: " + id + " cid: " + cid + " sid:" + sessionId + " reason: "
                + reason);
        // Not registered. The leave reply is parsed from its code alone, and keepAlive travels
        // only inside the request.
        ProtocolCommand command = new LeaveRequest(type, id, cid, sessionId, reason, keepAlive);
        if (!VoipConfig.isMultiCallEnabled()) {
            NetManager.getInstance().sendCommand(command);
        } else {
            MockConferenceLeave.getInstance().sendLeave((LeaveRequest) command);
        }
    }

    /**
     * 接受通话请求
     */
    public void accept(int scene, int role, int code, int type, ConferenceCall call, boolean keepAlive) {
        LogUtil.voip(TAG, "accept->type: " + type + " id: " + call.getId() + " cid: " + call.getCid() + " " +
                "keepalive: " + keepAlive);
        // Not registered. parseJoinResponse takes cid, sessionId and relayId from the reply.
        ProtocolCommand command = new JoinRequest(scene, role, code, type, call, keepAlive);

        if (!VoipConfig.isMultiCallEnabled()) {
            NetManager.getInstance().sendCommand(command);
        } else {
            MockJoinResponder.getInstance().sendJoinAnswer((JoinRequest) command);
        }
    }

    /**
     * 增加通话成员
     */
    public void addMembers(int type, long id, long cid, String sid, List<ConferenceMember> memberList, boolean mute) {
        LogUtil.voip(TAG, "addMembers->type: " + type + " id: " + id + " cid: " + cid);
        // mute is passed as a boolean here, while createMultiConference takes an int.
        ProtocolCommand command = new AddMemberRequest(type, id, cid, sid, memberList, mute);
        if (!VoipConfig.isMultiCallEnabled()) {
            // Registered only on the network branch. parseAddMemberResponse reads the requested
            // members back from this pending entry by seq.
            pendingCommands.put(command.seq, command);
            NetManager.getInstance().sendCommand(command);
        } else {
            MockAcceptHandler.getInstance().onAddedMember((AddMemberRequest) command);
        }
    }

    /**
     * 查询一组会议的状态
     */
    public int queryConferences(List<ConferenceInfo> infoList) {
        // Not registered. The returned seq lets the caller match the ConferenceListNotify, whose
        // seq parseQueryConfStateResponse copies from the reply.
        ProtocolCommand command = new QueryConfStateRequest(infoList);
        if (!VoipConfig.isMultiCallEnabled()) {
            NetManager.getInstance().sendCommand(command);
        } else {
            MockQuery.getInstance().answerConfStatusQuery((QueryConfStateRequest) command);
        }
        return command.seq;
    }

    /**
     * 查询我的音频会议
     */
    public int queryUserConference() {
        LogUtil.voip(TAG, "queryUsrConf");
        // Not registered. The returned seq matches ConferenceListManager.seq, which
        // parseMembersResponse copies from the reply.
        ProtocolCommand command = new QueryUserConfCommand();
        if (!VoipConfig.isMultiCallEnabled()) {
            NetManager.getInstance().sendCommand(command);
        } else {
            MockQuery.getInstance().answerUsrConfQuery((QueryUserConfCommand) command);
        }
        return command.seq;
    }

    /**
     * 会议列表中参与者信息同步请求
     */
    public int syncMembers(int scene, long id, long cid, String sid, int type, int muteFlag, long timestamp) {
        // timestamp is kept in the command so that parseGetMemberResponse can compare it with the
        // timestamp in the reply.
        ProtocolCommand command = new SyncCommand(scene, id, cid, sid, type, muteFlag, timestamp);
        if (!VoipConfig.isMultiCallEnabled()) {
            // Registered only on the network branch, so the reply can be matched back to this
            // SyncCommand.
            pendingCommands.put(command.seq, command);
            NetManager.getInstance().sendCommand(command);
        } else {
            MockMemberSetResponder.getInstance().onGetMemberRequest((SyncCommand) command);
        }

        // The caller matches this seq against MemberSnapshotNotify.seq.
        return command.seq;
    }

    /**
     * 通话转接
     */
    public void transfer(long boxId, long cid, long tid, String sid) {
        LogUtil.voip(TAG, "transfer->boxid: " + boxId + " tid: " + tid + " cid: " + cid);
        ProtocolCommand command = new TransferCommand(boxId, cid, tid, sid);
        // Only the network branch exists here. While isMultiCallEnabled is true the command is
        // built but neither sent nor passed to any responder.
        if (!VoipConfig.isMultiCallEnabled()) {
            NetManager.getInstance().sendCommand(command);
        }

    }

    /**
     * 通告自己的媒体能力
     */
    public void sendAbility(long cid, String sid, int ability, int status) {
        ProtocolCommand command = new AbilityCommand(cid, sid, ability, status);
        // Registered so that parseAbilityResponse can read the requested ability back. A reply
        // with no pending entry yields null. This sender always uses the network.
        pendingCommands.put(command.seq, command);

        NetManager.getInstance().sendCommand(command);
    }

    /**
     * 查询会议列表
     */
    public void queryConfList(long uid, long time, int scene, int limit, ConfListFilter filter) {
        // The filter object travels inside the request. parseQueryConfListResponse fills that same
        // object from the reply, and a 210 retry reuses it.
        ProtocolCommand command = new QueryConfListRequest(uid, time, scene, limit, filter);
        // Registered in both branches. The QueryConfListResponse handler ignores replies without a pending
        // entry and takes uid, time, limit and filter from this request.
        pendingCommands.put(command.seq, command);
        if (!VoipConfig.isMultiCallEnabled()) {
            NetManager.getInstance().sendCommand(command);
        } else {
            MockQuery.getInstance().answerConfListQuery((QueryConfListRequest) command);
        }
    }

    /**
     * 请求ID分配
     */
    public int allocIds(int scene, long id, List<ContactItem> entries){
        // Not registered and always sent to the network. The returned seq matches
        // IdAllocResult.seq, which parseIdAllocResponse copies from the reply.
        ProtocolCommand request = new IdAllocRequest(scene, id, entries);

        NetManager.getInstance().sendCommand(request);
        return request.seq;
    }

    /**
     * 主持人控制接口
     */
    public void manage(int scene, long id, long cid, String sid, String action, List<ConferenceMember> members){
        // Not registered and always sent to the network. parseManageResponse works from the reply
        // alone.
        ProtocolCommand request = new ManageRequest(scene, id, cid, sid, action, members);

        NetManager.getInstance().sendCommand(request);
    }

    /**
     * 返回监听的命令列表
     *
     * @return 需要监听的命令
     */
    @Override
    public List<String> getKeys() {
        // A new list is built on each call. Commands that have both a reply and a server push
        // contribute two names, one for each kind that onResponse handles.
        List<String> keys = new ArrayList<>();
        keys.add(ContactQueryCommand.getCommandName());
        keys.add(CreateConferenceCommand.getCommandName());
        keys.add(CreateConferenceCommand.getNotifyCommandName());
        keys.add(CancelRequest.getRequestCommand());
        keys.add(CancelRequest.getNotifyCommand());
        keys.add(AddMemberRequest.getRequestCommand());
        keys.add(AddMemberRequest.getNotifyCommand());
        keys.add(JoinRequest.getJoinCommand());
        keys.add(JoinRequest.getJoinNotifyCommand());
        keys.add(LeaveRequest.getLeaveCommand());
        keys.add(LeaveRequest.getLeaveNotifyCommand());
        keys.add(RejectCommand.getFullCommand());
        keys.add(RejectCommand.getNotifyCommand());
        keys.add(QueryConfStateRequest.getRequestCommand());


        keys.add(SyncCommand.getCommandName());
        keys.add(TransferCommand.getFullCommand());
        keys.add(AbilityCommand.getFullCommand());
        keys.add(AbilityCommand.getNotifyCommand());
        keys.add(QueryConfListRequest.getQueryConfListCommand());

        keys.add(QueryUserConfCommand.getFullCommand());

        keys.add(IdAllocRequest.getIdAllocCommand());
        keys.add(ManageRequest.getManageCommand());
        keys.add(ManageRequest.getManageNotifyCommand());
        return keys;
    }

    /**
     * 超时处理
     *
     * @param request 超时命令
     */
    @Override
    public void onTimeout(ProtocolCommand request) {

    }

    /**
     * 消息初次转化
     */
    @Override
    public void onResponse(BaseResponse response, ProtocolCommand request) {
        // Both log lines run for every response, before any branch is chosen.
        LogUtil.d(TAG, response.getClass().getSimpleName());
        LogUtil.d(TAG, response.toString());
        // The contact reply is tested by type before superCommand is read. Every later branch
        // applies only when superCommand is "multimedia". Within it, the first matching test wins,
        // and a response matching none is ignored.
        if (response instanceof ContactQueryResponse) {
            ContactQueryResponse contactResponse = (ContactQueryResponse) response;
            // Accepts only replies to a queryContacts call that is still pending. Removing the
            // entry makes a second reply with the same seq fall out here.
            if (pendingCommands.get(contactResponse.seq) == null)
                return;
            pendingCommands.remove(contactResponse.seq);
            // -1 is the level passed on when ContactLogic holds no request type for this seq.
            int type = -1;
            if (ContactLogic.getInstance().requestTypes.containsKey(response.seq)) {
                type = ContactLogic.getInstance().requestTypes.remove(response.seq);
            }
            LogUtil.voip(TAG, "ContactQueryResponse");
            ConferenceEntriesInfo entries = new ConferenceEntriesInfo();
            entries.seq = contactResponse.seq;
            // On code 200 the snapshots and level are passed on. On any other code only seq and
            // selfHosted false are set, so the interactor can still match the failed request.
            if (response.code == 200) {
                entries.setSelfHosted(true);
                entries.setEntries(contactResponse.contactSnapshots);
                entries.setLevel(type);
            } else {
                entries.setSelfHosted(false);
            }
            if (interactor != null) {
                interactor.onContactQueryFinished(entries);
            }

        } else if (response.superCommand.equals("multimedia")) {
            if (response instanceof CreateConferenceResponse) {
                // parseCreateResponse returns null for a confType other than 0 or 1, and for a
                // two-party 467 reply without members. In those cases nothing is delivered.
                ConferenceMemberSync memberSync = parseCreateResponse((CreateConferenceResponse) response);
                if (interactor != null && memberSync != null) {
                    interactor.onCreateConferenceResponse(memberSync);
                }
            } else if (response instanceof CreateNotify) {
                ConferenceJoinInfo conference = parseCreateNotify((CreateNotify) response);
                if (conference != null) {
                    // Stamps the uptime at which this accepted create notify arrived. The
                    // CancelNotify branch reads this value to space its delayed delivery after it.
                    lastCreateNotifyTime = SystemClock.uptimeMillis();
                    LogUtil.voip(TAG, "createNotify atTime: " + lastCreateNotifyTime);
                    if (interactor != null) {
                        interactor.onCreateConferenceNotify(conference);
                    }
                }

            } else if (response instanceof CancelResponse) {
                ConferenceSessionHandle sessionHandle = parseCancelResponse((CancelResponse) response);
                if (interactor != null) {
                    interactor.onCancelResponse(sessionHandle);
                }
            } else if (response instanceof CancelNotify) {
                final ConferenceExitNotify exitNotify = parseCancelNotify((CancelNotify) response);
                if (exitNotify != null) {
                    // 取消通知至少比上一次通知晚1秒投递
                    long now = SystemClock.uptimeMillis();
                    // Example: a create notify stamped at 5000 and a cancel arriving at 5200 give
                    // 6000, so the cancel runs 800 ms later. A cancel arriving at 7000 finds 6000
                    // <= 7000 and is set to 8000. The stored value also advances, so two quick
                    // cancels run 1000 ms apart.
                    lastCreateNotifyTime += 1000;
                    if (lastCreateNotifyTime <= now) {
                        lastCreateNotifyTime = now + 1000;
                    }
                    LogUtil.voip(TAG, "cancelNotify atTime: " + lastCreateNotifyTime);
                    if (interactor != null) {
                        VoiceDaemonThread.getInstance().postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                CallProtocolChannel.this.interactor.onCancelNotify(exitNotify);
                            }
                        }, lastCreateNotifyTime);
                    }
                }
            } else if (response instanceof AddMemberResponse) {
                // parseAddMemberResponse reads the AddMemberRequest registered by addMembers, and
                // the result is delivered on the calling thread.
                AddMemberResult result = parseAddMemberResponse((AddMemberResponse) response);
                if (interactor != null) {
                    interactor.onAddMemberResponse(result);
                }
            } else if (response instanceof AddMemberNotifyResponse) {
                // Repeats by baseMsgId are dropped before anything is scheduled, so each accepted
                // notify is delivered once.
                final AddMemberNotify notify = parseInviteNotify((AddMemberNotifyResponse) response);
                if (notify != null) {
                    if (interactor != null) {
                        // Member-list changes reach the interactor 2000 ms after the notify is
                        // handled, not immediately.
                        VoiceDaemonThread.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CallProtocolChannel.this.interactor.onMemberListChanged(notify);
                            }
                        }, 2000);
                    }
                }
            } else if (response instanceof JoinResponse) {
                final ConferenceCodeNotify codeNotify = parseJoinResponse((JoinResponse) response);
                if (codeNotify != null) {
                    if (interactor != null) {
                        // Posted to the daemon thread. Create, cancel and add-member replies,
                        // leave, reject, transfer and ability replies, and the QueryConfListResponse
                        // result are delivered on the thread that calls onResponse.
                        VoiceDaemonThread.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                CallProtocolChannel.this.interactor.onJoinResponse(codeNotify);
                            }
                        });
                    }
                }
            } else if (response instanceof JoinNotify) {
                // JoinNotify repeats are filtered through lastEndBaseMsgId, and an accepted notify
                // is delivered on the daemon thread.
                final ConferenceModeInfo modeInfo = parseJoinNotify((JoinNotify) response);
                if (modeInfo != null) {
                    if (interactor != null) {
                        VoiceDaemonThread.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                CallProtocolChannel.this.interactor.onJoinNotify(modeInfo);
                            }
                        });
                    }
                }
            } else if (response.command.equals("leave")) {
                // Leave replies are matched by the command string "leave" and then cast to
                // LeaveResponse. Because this test comes before the CallStatusNotify check, any
                // response whose command is "leave" takes this branch.
                ConferenceFlagNotify flagNotify = parseLeaveResponse((LeaveResponse) response);
                if (interactor != null) {
                    interactor.onLeaveResponse(flagNotify);
                }
            } else if (response instanceof CallStatusNotify) {
                // CallStatusNotify reaches the interactor as onLeaveNotify. It has no repeat
                // filter, so sessionInfo is never null here.
                final ConferenceSessionInfo sessionInfo = parseCallStatusNotify((CallStatusNotify) response);
                if (sessionInfo != null) {
                    if (interactor != null) {
                        VoiceDaemonThread.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                CallProtocolChannel.this.interactor.onLeaveNotify(sessionInfo);
                            }
                        });
                    }
                }

            } else if (response instanceof StatusResponse) {
                // StatusResponse is the reject reply and reaches the interactor through
                // onRejectResponse.
                MuteNotify muteFlag = parseStatusResponse((StatusResponse) response);
                if (interactor != null) {
                    interactor.onRejectResponse(muteFlag);
                }
            } else if (response instanceof RingNotify) {
                // RingNotify reaches the interactor as onRejectNotify once its repeats have been
                // dropped.
                final RejectNotify rejectNotify = parseRingNotify((RingNotify) response);
                if (rejectNotify != null) {
                    if (interactor != null) {
                        VoiceDaemonThread.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                CallProtocolChannel.this.interactor.onRejectNotify(rejectNotify);
                            }
                        });
                    }
                }
            } else if (response instanceof QueryConfStateResponse) {
                // Delivered whatever the code. On failure the notify still carries seq and
                // selfHosted false, so the waiting caller can finish.
                final ConferenceListNotify listNotify = parseQueryConfStateResponse((QueryConfStateResponse) response);
                if (interactor != null) {
                    VoiceDaemonThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            CallProtocolChannel.this.interactor.onBatchQueryConfStateResponse(listNotify);
                        }
                    });
                }
            } else if (response instanceof GetMemberResponse) {
                // parseGetMemberResponse reads the SyncCommand registered by syncMembers, and the
                // result is posted whatever the code.
                final MemberSnapshotNotify snapshotNotify = parseGetMemberResponse((GetMemberResponse) response);
                if (interactor != null) {
                    VoiceDaemonThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            CallProtocolChannel.this.interactor.onGetMemberResponse(snapshotNotify);
                        }
                    });
                }
            } else if (response instanceof TransferResponse) {
                // Transfer replies carry only seq and an ack flag, and are delivered on the
                // calling thread.
                SeqAckNotify ackNotify = parseTransferResponse((TransferResponse) response);
                if (interactor != null) {
                    interactor.onTransferResponse(ackNotify);
                }
            } else if (response instanceof AbilityResponse) {
                // parseAbilityResponse returns null when the reply's seq has no pending
                // AbilityCommand. This branch passes the result on without checking it.
                VideoAbilityInfo callStatusNotify = parseAbilityResponse((AbilityResponse) response);
                if (interactor != null) {
                    interactor.onStatusResponse(callStatusNotify);
                }
            } else if (response instanceof AbilityNotify) {
                // Ability notifies are delivered on the calling thread, and only when both the
                // interactor and the result are non-null.
                StatusNotify statusNotify = parseAbilityNotify((AbilityNotify) response);
                if (interactor != null) {
                    if (statusNotify != null) {
                        interactor.onStatusNotify(statusNotify);
                    }
                }
            } else if (response instanceof QueryConfListResponse) {
                QueryConfListResponse queryConfListResponse = (QueryConfListResponse) response;
                // Matches the reply to the QueryConfListRequest that sent it. That request
                // supplies the filter the parser fills and the uid, time and limit a retry reuses.
                QueryConfListRequest commandR = (QueryConfListRequest) pendingCommands.get(queryConfListResponse.seq);
                if (commandR != null) {
                    pendingCommands.remove(queryConfListResponse.seq);
                    ConfListFilter filter = parseQueryConfListResponse(queryConfListResponse, commandR.filter);
                    if (filter != null) {
                        // Outcomes are tested in order. A failed reply, left with isFiltered
                        // false, is delivered. A 200 reply with at least one accumulated
                        // conference is delivered. A 210 reply always reaches the retry, because
                        // the second test needs code 200. A 200 reply with an empty list matches
                        // none of the three and delivers nothing.
                        if (interactor != null && !filter.isFiltered()) {
                            interactor.onQueryOfflineIncomingCallFinished(filter);
                        } else if (interactor != null && queryConfListResponse.code == 200 && filter.getConferences().size() > 0) {
                            interactor.onQueryOfflineIncomingCallFinished(filter);
                        } else if (queryConfListResponse.code == 210) {
                            // 210时使用服务器返回的scene重新查询
                            QueryConfListRequest retryRequest = new QueryConfListRequest(commandR.uid, commandR.time,
                                    queryConfListResponse.confListIndex, commandR.limit, commandR.filter);
                            // The retry reuses uid, time, limit and the same filter object, which
                            // parseQueryConfListResponse has already updated. It is registered so its
                            // reply returns to this branch. It is sent whether or not an
                            // interactor is set, and goes to the network whatever
                            // isMultiCallEnabled returns.
                            pendingCommands.put(retryRequest.seq, retryRequest);
                            NetManager.getInstance().sendCommand(retryRequest);
                        }
                    }
                }

            } else if (response instanceof MembersResponse) {
                // Replies to queryUserConference; parseMembersResponse builds the
                // ConferenceListManager that is posted to onQueryUsrConfResponse.
                final ConferenceListManager manager = parseMembersResponse((MembersResponse) response);
                if (manager != null) {
                    if (interactor != null) {
                        VoiceDaemonThread.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                CallProtocolChannel.this.interactor.onQueryUsrConfResponse(manager);
                            }
                        });
                    }
                } else {
                    LogUtil.voip(TAG, "response: " + manager);
                }
            } else if (response instanceof IdAllocResponse) {
                // This branch posts even when no interactor is set and checks the interactor
                // inside the Runnable, at run time.
                final IdAllocResult idAllocResult = parseIdAllocResponse((IdAllocResponse) response);
                if (idAllocResult != null) {
                    VoiceDaemonThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (CallProtocolChannel.this.interactor != null) {
                                CallProtocolChannel.this.interactor.onQueryIdAllocResponse(idAllocResult);
                            }
                        }
                    });
                } else {
                    LogUtil.voip(TAG, "idAllocResponse: " + idAllocResult);
                }
            } else if (response instanceof ManageResponse) {
                // Manage replies and manage notifies are posted only when both the parsed result
                // and the interactor are non-null.
                final ManageState manageState = parseManageResponse((ManageResponse) response);
                if (manageState != null && interactor != null) {
                    VoiceDaemonThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            CallProtocolChannel.this.interactor.onManageResponse(manageState);
                        }
                    });
                }
            } else if (response instanceof ManageNotify) {
                final ConferenceSession session = parseManageNotify((ManageNotify) response);
                if (session != null && interactor != null) {
                    VoiceDaemonThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            CallProtocolChannel.this.interactor.onManageNotify(session);
                        }
                    });
                }
            }
        }
    }

    /**
     * 创建会议的回包，confType 0为多方，1为两方，其他类型返回null
     */
    private ConferenceMemberSync parseCreateResponse(CreateConferenceResponse response) {
        ConferenceMemberSync memberSync = new ConferenceMemberSync();
        // The pending command is read and removed before the reply is examined, so a second reply
        // with the same seq finds no command.
        CreateConferenceCommand command = (CreateConferenceCommand) pendingCommands.get(response.seq);
        pendingCommands.remove(response.seq);
        memberSync.setCode(response.code);
        memberSync.setPhase(response.phase);
        if (response.confType == 0) {
            memberSync.setType(ConferenceCall.CallType.MULTI);
        } else {
            memberSync.setType(ConferenceCall.CallType.DOUBLE);
        }
        // For a two-party call, codes 200 and 281 both count as success. The first returned member
        // becomes the owner, and its imid is written into command.secondaryMember, the same object
        // set on the result just above, so the result sees the new uid.
        if (response.confType == 1) {//处理两方通话信息
            memberSync.setSecondaryMember(command.secondaryMember);
            if (response.code == 200 || response.code == 281) {
                ConferenceMember member = response.getMembers().get(0);
                command.secondaryMember.setUid(member.getImid());

                memberSync.setOwnerMember(member);

                memberSync.setCid(response.cid);
                memberSync.setSid(response.sessionId);
                memberSync.setRelayId(response.relayId);
                memberSync.setForced(true);
            } else {
                // Failure codes map to mode values. For example, 400 gives 51, 466 gives 55, 480
                // gives 70, and any unlisted code gives 68. forced is false on every failure.
                LogUtil.voip(TAG, "double create Response code: " + response.code);
                memberSync.setForced(false);
                if (response.code == 400) {
                    memberSync.setMode(51);
                } else if (response.code == 466) {
                    memberSync.setMode(55);
                } else if (response.code == 463) {
                    memberSync.setMode(52);
                } else if (response.code == 467) {
                    // 467 carries the members that caused the failure. Without at least one member
                    // the whole result becomes null, and onResponse delivers nothing.
                    List<ConferenceMember> destMembers = response.getMembers();
                    if (destMembers != null && destMembers.size() >= 1) {
                        memberSync.setOwnerMember(destMembers.get(0));
                        memberSync.setMode(56);
                    } else {
                        memberSync = null;
                    }
                } else if (response.code == 471) {
                    memberSync.setMode(57);
                } else if (response.code == 472) {
                    memberSync.setMode(58);
                } else if (response.code == 473) {
                    memberSync.setMode(59);
                } else if (response.code == 474) {
                    memberSync.setMode(60);
                } else if (response.code == 475) {
                    memberSync.setMode(61);
                } else if (response.code == 506) {
                    memberSync.setMode(63);
                } else if (response.code == 525) {
                    memberSync.setMode(64);
                } else if (response.code == 500) {
                    memberSync.setMode(65);
                } else if (response.code == 565) {
                    memberSync.setMode(66);
                } else if (response.code == 566) {
                    memberSync.setMode(67);
                } else if (response.code == 480) {
                    memberSync.setMode(70);
                } else {
                    memberSync.setMode(68);
                }
            }
        } else if (response.confType == 0) {
            // memberList comes from the sent command. On 200 and 281 the reply's members become
            // the waiting list, forced is true, and locked is true only for 200.
            memberSync.setMemberList(command.memberList);
            if (response.code == 200) {
                memberSync.setWaitingList(response.getMembers());
                memberSync.setCid(response.cid);
                memberSync.setSid(response.sessionId);
                memberSync.setRelayId(response.relayId);
                memberSync.setForced(true);
                memberSync.setLocked(true);
            } else if (response.code == 281) {
                memberSync.setWaitingList(response.getMembers());
                memberSync.setCid(response.cid);
                memberSync.setSid(response.sessionId);
                memberSync.setRelayId(response.relayId);
                memberSync.setForced(true);
                memberSync.setLocked(false);
            } else {
                // The multi-party mapping differs from the two-party one. It adds 464 giving 53,
                // has no entries for 471 to 474, and on 467 keeps the reply's members as the
                // waiting list without a null check.
                LogUtil.voip(TAG, "multi create Response code: " + response.code);
                memberSync.setForced(false);
                memberSync.setLocked(false);
                if (response.code == 400) {
                    memberSync.setMode(51);
                } else if (response.code == 463) {
                    memberSync.setMode(52);
                } else if (response.code == 464) {
                    memberSync.setMode(53);
                } else if (response.code == 466) {
                    memberSync.setMode(55);
                } else if (response.code == 467) {
                    memberSync.setWaitingList(response.getMembers());
                    memberSync.setMode(56);
                } else if (response.code == 475) {
                    memberSync.setMode(61);
                } else if (response.code == 506) {
                    memberSync.setMode(63);
                } else if (response.code == 525) {
                    memberSync.setMode(64);
                } else if (response.code == 500) {
                    memberSync.setMode(65);
                } else if (response.code == 565) {
                    memberSync.setMode(66);
                } else if (response.code == 566) {
                    memberSync.setMode(67);
                } else if (response.code == 480) {
                    memberSync.setMode(70);
                } else {
                    memberSync.setMode(68);
                }
            }
        } else {
            memberSync = null;
        }
        return memberSync;
    }

    /**
     * Uptime in ms, starting at 0 and changed only in onResponse. It holds the arrival time of the
     * last accepted create notify or the delivery time given to the last cancel notify, whichever
     * was set later.
     */
    private long lastCreateNotifyTime;

    /**
     * Only the last accepted id is kept. An id is dropped only when it equals the one just before
     * it, so an older id arriving again after a different one is accepted.
     */
    private long lastCreateBaseMsgId;

    /**
     * 创建会议通知，重复的baseMsgId返回null
     */
    private ConferenceJoinInfo parseCreateNotify(CreateNotify response) {
        LogUtil.voip(TAG, "processCreateConferenceNotify");
        if (lastCreateBaseMsgId == response.baseMsgId) {
            return null;
        } else {
            lastCreateBaseMsgId = response.baseMsgId;
        }
        ConferenceJoinInfo join = new ConferenceJoinInfo();
        // Only a muteAllFlag of -1 turns mute-all on; every other value leaves it off.
        join.setMuteAll(response.muteAllFlag == -1);
        join.setBaseMsgId(response.baseMsgId);

        // voiceOn marks a create that came from this user, judged by comparing uid with the
        // current member's imid.
        if (response.uid == userInfoSource.getCurrentMember().imid) {
            join.setVoiceOn(true);
        } else {
            join.setVoiceOn(false);
        }
        // Any confType other than 0 is treated as two-party, and the first entry of memberList
        // becomes the secondary member.
        if (response.confType == 0) {
            join.setType(ConferenceCall.CallType.MULTI);
            join.setMemberList(response.memberList);
        } else {
            join.setType(ConferenceCall.CallType.DOUBLE);
            join.setSecondaryMember(response.memberList.get(0));
        }
        join.setId(response.id);
        join.setCid(response.cid);
        join.setSid(response.sessionId);
        // The notify's host fills both the primary member and the host.
        join.setPrimaryMember(response.host);
        join.setHost(response.host);
        join.setVersion(response.version);
        join.setSid(response.sessionId);
        // Only a callEnabled of exactly 1 enables the call.
        if (response.callEnabled == 1) {
            join.setEnabled(true);
        } else {
            join.setEnabled(false);
        }
        return join;
    }

    /**
     * 取消通话的回包
     */
    private ConferenceSessionHandle parseCancelResponse(CancelResponse response) {
        LogUtil.voip(TAG, "processCancelResponse");
        // Built from the reply alone. seq and cid let the interactor match the cancel, and flagged
        // is true only for code 200.
        ConferenceSessionHandle sessionHandle = new ConferenceSessionHandle(response);
        sessionHandle.setSeq(response.seq);
        sessionHandle.setCid(response.cid);
        if (response.code != 200) {
            sessionHandle.setFlagged(false);
        } else {
            sessionHandle.setFlagged(true);
        }

        return sessionHandle;
    }

    /**
     * 取消通话通知，重复的baseMsgId返回null
     */
    private ConferenceExitNotify parseCancelNotify(CancelNotify response2) {
        LogUtil.voip(TAG, "processCancelNotify");
        // lastCancelBaseMsgId is kept apart from the create notify's id, so a cancel that shares a
        // baseMsgId with a create is still accepted.
        if (lastCancelBaseMsgId == response2.baseMsgId) {
            return null;
        } else {
            lastCancelBaseMsgId = response2.baseMsgId;
        }
        ConferenceExitNotify exitNotify = new ConferenceExitNotify();

        // exited is true when the cancel came from this user's own uid.
        if (response2.uid == userInfoSource.getCurrentMember().imid) {
            exitNotify.setExited(true);
        } else {
            exitNotify.setExited(false);
        }

        if (response2.confType == 0) {
            exitNotify.setType(ConferenceCall.CallType.MULTI);
        } else {
            exitNotify.setType(ConferenceCall.CallType.DOUBLE);
        }
        // setExitTime receives the notify's uid value.
        exitNotify.setExitTime(response2.uid);
        exitNotify.setId(response2.id);
        exitNotify.setCid(response2.cid);
        exitNotify.setReason(response2.reason);

        return exitNotify;
    }

    /**
     * 增加通话成员的回包
     */
    private AddMemberResult parseAddMemberResponse(AddMemberResponse response) {
        // Reads and removes the AddMemberRequest registered by addMembers. Its members become the
        // primary members whatever the code.
        AddMemberRequest command = (AddMemberRequest) pendingCommands.get(response.seq);
        pendingCommands.remove(response.seq);
        AddMemberResult result = new AddMemberResult();
        result.setPrimaryMembers(command.members);
        // 200 marks both primary and secondary as present. 281 keeps the reply's members as the
        // secondary list and marks only primary. Every other code marks neither and sets a mode,
        // for example 464 gives 53 and an unlisted code gives 68.
        if (response.code == 200) {
            result.setHasPrimary(true);
            result.setHasSecondary(true);
        } else if (response.code == 281) {
            result.setSecondaryMembers(response.getMembers());
            result.setHasPrimary(true);
            result.setHasSecondary(false);
        } else {
            LogUtil.voip(TAG, "Add member Response code: " + response.code);
            result.setHasPrimary(false);
            result.setHasSecondary(false);
            if (response.code == 400) {
                result.setMode(51);
            } else if (response.code == 464) {
                result.setMode(53);
            } else if (response.code == 466) {
                result.setMode(55);
            } else if (response.code == 467) {
                result.setSecondaryMembers(response.getMembers());
                result.setMode(56);
            } else if (response.code == 506) {
                result.setMode(63);
            } else if (response.code == 525) {
                result.setMode(64);
            } else if (response.code == 500) {
                result.setMode(65);
            } else if (response.code == 480) {
                result.setMode(70);
            } else {
                result.setMode(68);
            }
        }
        return result;
    }

    /**
     * Last baseMsgId accepted by parseInviteNotify, with the same one-deep repeat rule as
     * lastCreateBaseMsgId.
     */
    private long lastInviteBaseMsgId;

    /**
     * 增加成员通知，重复的baseMsgId返回null
     */
    private AddMemberNotify parseInviteNotify(AddMemberNotifyResponse notify) {
        if (lastInviteBaseMsgId == notify.baseMsgId) {
            return null;
        } else {
            lastInviteBaseMsgId = notify.baseMsgId;
        }
        AddMemberNotify inviteNotify = new AddMemberNotify();
        inviteNotify.setBaseMsgId(notify.baseMsgId);
        // selfInvite is true when this user's imid sent the invite.
        if (notify.uid == userInfoSource.getCurrentMember().imid) {
            inviteNotify.setSelfInvite(true);
        } else {
            inviteNotify.setSelfInvite(false);
        }

        // confType 2 marks a two-party call becoming multi-party. A value outside 0 to 2 leaves
        // the type unset.
        if (notify.confType == 0) {
            inviteNotify.setType(ConferenceCall.CallType.MULTI);
        } else if (notify.confType == 1) {
            inviteNotify.setType(ConferenceCall.CallType.DOUBLE);
        } else if (notify.confType == 2) {//两方变多方
            inviteNotify.setType(ConferenceCall.CallType.DOUBLE_TO_MULTI);
        }
        inviteNotify.setId(notify.id);
        inviteNotify.setCid(notify.cid);
        inviteNotify.setSid(notify.sessionId);
        inviteNotify.setHost(notify.inviter);
        inviteNotify.setMembers(notify.members);
        inviteNotify.setPeers(notify.peers);
        inviteNotify.setScene(notify.scene);
        return inviteNotify;
    }

    /**
     * 接受通话的回包
     */
    private ConferenceCodeNotify parseJoinResponse(JoinResponse response) {
        // No pending request is consulted; everything comes from the reply.
        ConferenceCodeNotify codeNotify = new ConferenceCodeNotify();
        if (response.confType == 0) {
            codeNotify.setType(ConferenceCall.CallType.MULTI);
        } else {
            codeNotify.setType(ConferenceCall.CallType.DOUBLE);
        }
        codeNotify.setCode(response.code);
        // Only code 200 fills cid, sid and relayId and asks for an ack. Failure codes map to
        // modes, for example 465 gives 54, 477 gives 69, and an unlisted code gives 68.
        if (response.code == 200) {
            codeNotify.setCid(response.cid);
            codeNotify.setSid(response.sessionId);
            codeNotify.setNeedsAck(true);
            codeNotify.setRelayId(response.relayId);
        } else {
            LogUtil.voip(TAG, "Response code: " + response.code);
            codeNotify.setNeedsAck(false);
            if (response.code == 400) {
                codeNotify.setMode(51);
            } else if (response.code == 466) {
                codeNotify.setMode(55);
            } else if (response.code == 465) {
                codeNotify.setMode(54);
            } else if (response.code == 476) {
                codeNotify.setMode(62);
            } else if (response.code == 477) {
                codeNotify.setMode(69);
            } else if (response.code == 480) {
                codeNotify.setMode(70);
            } else if (response.code == 506) {
                codeNotify.setMode(63);
            } else if (response.code == 525) {
                codeNotify.setMode(64);
            } else if (response.code == 500) {
                codeNotify.setMode(65);
            } else {
                codeNotify.setMode(68);
            }
        }
        return codeNotify;
    }

    /**
     * Last baseMsgId accepted by parseJoinNotify, with the same one-deep repeat rule.
     */
    private long lastEndBaseMsgId;

    /**
     * 接受通话通知，重复的baseMsgId返回null
     */
    private ConferenceModeInfo parseJoinNotify(JoinNotify notify) {
        if (lastEndBaseMsgId == notify.baseMsgId) {
            return null;
        } else {
            lastEndBaseMsgId = notify.baseMsgId;
        }
        ConferenceModeInfo modeInfo = new ConferenceModeInfo();
        // When the join came from the current user, an "android" plat sets muted and any other
        // plat sets locked. For other users neither flag is set.
        if (notify.uid == userInfoSource.getCurrentMember().imid) {
            if (notify.plat.equals("android")) {
                modeInfo.setMuted(true);
            } else {
                modeInfo.setLocked(true);
            }
        }

        if (notify.confType == 0) {
            modeInfo.setType(ConferenceCall.CallType.MULTI);
        } else {
            modeInfo.setType(ConferenceCall.CallType.DOUBLE);
        }
        modeInfo.setId(notify.id);
        modeInfo.setCid(notify.cid);
        modeInfo.setOwnerMember(notify.member);
        // The notify's scene value is stored as the name.
        modeInfo.setName(notify.scene);
        return modeInfo;
    }

    /**
     * 挂断通话的回包
     */
    private ConferenceFlagNotify parseLeaveResponse(LeaveResponse response) {
        // enabled is true only for code 200; no other field of the reply is used.
        ConferenceFlagNotify flagNotify = new ConferenceFlagNotify();
        if (response.code != 200) {
            flagNotify.setEnabled(false);
        } else {
            flagNotify.setEnabled(true);
        }

        return flagNotify;
    }

    /**
     * 离开通话通知
     */
    private ConferenceSessionInfo parseCallStatusNotify(CallStatusNotify notify) {
        // There is no baseMsgId check here, so every CallStatusNotify produces a result.
        ConferenceSessionInfo sessionInfo = new ConferenceSessionInfo();
        if (notify.confType == 0) {
            sessionInfo.setType(ConferenceCall.CallType.MULTI);
        } else {
            sessionInfo.setType(ConferenceCall.CallType.DOUBLE);
        }

        // For the current user, an "android" plat sets connected and any other plat sets
        // reconnecting.
        if (notify.uid == userInfoSource.getCurrentMember().imid) {
            if (notify.plat.equals("android")) {
                sessionInfo.setConnected(true);
            } else {
                sessionInfo.setReconnecting(true);
            }
        }

        // When VoiceUtils.isPstnPort accepts this plat and reason, closed is set, and cnDis and
        // enDis become the host avatar and host name.
        if (VoiceUtils.isPstnPort(notify.plat, notify.reason)) {
            sessionInfo.setClosed(true);
            sessionInfo.setHostAvatar(notify.cnDis);
            sessionInfo.setHostName(notify.enDis);
        }

        sessionInfo.setId(notify.id);
        sessionInfo.setCid(notify.cid);
        // startTime receives uid, retryCount receives aliveNum and maxRetry receives reason.
        sessionInfo.setStartTime(notify.uid);
        sessionInfo.setRetryCount(notify.aliveNum);
        sessionInfo.setMaxRetry(notify.reason);
        sessionInfo.setKeepAlive(notify.keepAlive);
        sessionInfo.setSid(notify.sessionId);

        // A "transfer" scene is renamed to "transfer_inviter". A null scene passes through
        // unchanged as null.
        if (notify.scene != null && notify.scene.equals("transfer")) {
            sessionInfo.setName("transfer_inviter");
        } else {
            sessionInfo.setName(notify.scene);
        }

        return sessionInfo;
    }

    /**
     * 拒绝通话的回包
     */
    private MuteNotify parseStatusResponse(StatusResponse response) {
        // muted is true only for code 200.
        MuteNotify muteNotify = new MuteNotify();
        if (response.code != 200) {
            muteNotify.setMuted(false);
        } else {
            muteNotify.setMuted(true);
        }
        return muteNotify;
    }

    /**
     * Repeat filters for parseCancelNotify and parseRingNotify respectively, each keeping only the
     * last accepted id.
     */
    private long lastCancelBaseMsgId;
    private long lastRingBaseMsgId;

    /**
     * 拒绝通话通知，重复的baseMsgId返回null
     */
    private RejectNotify parseRingNotify(RingNotify notify) {
        if (lastRingBaseMsgId == notify.baseMsgId) {
            return null;
        } else {
            lastRingBaseMsgId = notify.baseMsgId;
        }
        RejectNotify rejectNotify = new RejectNotify();
        // For the current user, an "android" plat marks a reject made on this device, and any
        // other plat a reject made on another client of the same user.
        if (notify.uid == userInfoSource.getCurrentMember().imid) {
            if (notify.plat.equals("android")) {
                rejectNotify.setSelfRejectNotify(true);
            } else {
                rejectNotify.setSelfOtherClientRejectNotify(true);
            }
        }

        if (notify.confType == 0) {
            rejectNotify.setType(ConferenceCall.CallType.MULTI);
        } else {
            rejectNotify.setType(ConferenceCall.CallType.DOUBLE);
        }

        // Same PSTN check as parseCallStatusNotify, here setting handled along with the host
        // avatar and name.
        if (VoiceUtils.isPstnPort(notify.plat, notify.reason)) {
            rejectNotify.setHandled(true);
            rejectNotify.setHostAvatar(notify.cnDis);
            rejectNotify.setHostName(notify.enDis);

        }
        rejectNotify.setId(notify.id);
        rejectNotify.setCid(notify.cid);
        rejectNotify.setRejecter(notify.member);
        // reason is both passed to isPstnPort above and stored as the reject reason.
        rejectNotify.setRejectReason(notify.reason);
        rejectNotify.setSid(notify.sid);

        return rejectNotify;
    }


    /**
     * conf query
     */
    private ConferenceListNotify parseQueryConfStateResponse(QueryConfStateResponse response) {
        ConferenceListNotify listNotify = new ConferenceListNotify();
        // seq is copied so the caller of queryConferences can match the result. Only code 200
        // passes the conference list on.
        listNotify.seq = response.seq;
        listNotify.setUid(response.uid);
        if (response.code == 200) {
            listNotify.setSelfHosted(true);
            listNotify.setConferenceList(response.conferences);
        } else {
            listNotify.setSelfHosted(false);
        }
        return listNotify;
    }

    /**
     * 参与者信息同步的回包，时间戳变化时标记为已变更
     */
    private MemberSnapshotNotify parseGetMemberResponse(GetMemberResponse response) {
        // Reads and removes the SyncCommand registered by syncMembers; its timestamp is compared
        // below.
        SyncCommand command = (SyncCommand) pendingCommands.get(response.seq);
        pendingCommands.remove(response.seq);
        MemberSnapshotNotify snapshotNotify = new MemberSnapshotNotify();
        snapshotNotify.seq = response.seq;

        if (response.code == 200) {
            snapshotNotify.setPending(true);
            // ended is false when the reply's timestamp equals the one sent. For example, sending
            // 100 and receiving 100 gives false, while receiving 120 gives true.
            if (command.timestamp == response.timestamp) {
                snapshotNotify.setEnded(false);
            } else {
                snapshotNotify.setEnded(true);
            }
            snapshotNotify.setTimestamp(response.timestamp);
            snapshotNotify.setMembers(response.getMembers());
            snapshotNotify.setHost(response.getCreatorMember());
        } else {
            LogUtil.voip(TAG, "Response code: " + response.code);
            snapshotNotify.setPending(false);
            // Failure codes map to modes: 465 gives 54, 506 gives 63, 525 gives 64, 500 gives 65,
            // and any other code gives 68.
            if (response.code == 465) {
                snapshotNotify.setMode(54);
            } else if (response.code == 506) {
                snapshotNotify.setMode(63);
            } else if (response.code == 525) {
                snapshotNotify.setMode(64);
            } else if (response.code == 500) {
                snapshotNotify.setMode(65);
            } else {
                snapshotNotify.setMode(68);
            }
        }
        return snapshotNotify;
    }

    /**
     * conf transfer
     */
    private SeqAckNotify parseTransferResponse(TransferResponse response) {
        SeqAckNotify ackNotify = new SeqAckNotify();
        // seq is copied so the caller of transfer can match the ack, which is true only for code
        // 200.
        ackNotify.setSeq(response.seq);

        if (response.code != 200) {
            ackNotify.setAcked(false);
        } else {
            ackNotify.setAcked(true);
        }
        return ackNotify;
    }

    /**
     * 媒体能力的回包，找不到对应请求时返回null
     */
    private VideoAbilityInfo parseAbilityResponse(AbilityResponse response) {
        VideoAbilityInfo abilityInfo = new VideoAbilityInfo();
        AbilityCommand command = (AbilityCommand) pendingCommands.get(response.seq);
        if (command == null) {
            return null;
        } else {
            pendingCommands.remove(response.seq);
        }
        // ability comes from the sent AbilityCommand, not from the reply. videoEnabled reflects
        // only whether the code is 200.
        abilityInfo.setAbility(command.ability);
        if (response.code != 200) {
            abilityInfo.setVideoEnabled(false);
        } else {
            abilityInfo.setVideoEnabled(true);
        }
        return abilityInfo;
    }

    /**
     * 媒体能力通知
     */
    private StatusNotify parseAbilityNotify(AbilityNotify notify) {
        StatusNotify statusNotify = new StatusNotify();
        // needsRelay is true when the notify came from this user's own imid.
        if (notify.from == userInfoSource.getCurrentMember().imid) {
            statusNotify.setNeedsRelay(true);
        } else {
            statusNotify.setNeedsRelay(false);
        }

        statusNotify.setFrom(notify.from);
        statusNotify.setCid(notify.cid);
        statusNotify.setStatus(notify.status);
        statusNotify.setNetStatus(notify.netStatus);
        statusNotify.setCodecType(notify.codecType);
        statusNotify.setLostRate(notify.lostRate);
        statusNotify.setAbility(notify.ability);

        return statusNotify;
    }

    /**
     * 会议列表查询的回包，200和210都视为成功
     */
    private ConfListFilter parseQueryConfListResponse(QueryConfListResponse response, ConfListFilter filter) {
        // Changes and returns the filter it was given, which is the same object the pending
        // request holds. Conferences are added rather than replaced, so a 210 retry's results join
        // those from the earlier reply.
        if (response.code == 200 ||
                response.code == 210) {
            filter.setFiltered(true);
            filter.addConferences(response.getConfs());
        } else {
            filter.setFiltered(false);
        }
        return filter;
    }

    /**
     * conf querymem(usrconf)
     */
    private ConferenceListManager parseMembersResponse(MembersResponse response) {
        ConferenceListManager manager = new ConferenceListManager();
        // seq is copied so the caller of queryUserConference can match the result. The list is
        // passed only on code 200.
        manager.seq = response.seq;
        if (response.code != 200) {
            manager.setSelfHosted(false);
        } else {
            manager.setSelfHosted(true);
            manager.setConferenceList(response.conferences);
        }
        return manager;
    }

    /**
     * Copies seq and phoneMap without looking at the code, so every IdAllocResponse yields a
     * non-null result.
     */
    private IdAllocResult parseIdAllocResponse(IdAllocResponse response){
        IdAllocResult idAllocResult = new IdAllocResult();
        idAllocResult.seq = response.seq;
        idAllocResult.setIdAllocs(response.phoneMap);
        return idAllocResult;
    }

    /**
     * conf manage的回包
     */
    private ManageState parseManageResponse(ManageResponse response){
        // 200 sets host and locked. 281 sets host with locked false and keeps the reply's
        // entities. Other codes set neither; only 467 and 480 also keep the entities and set mode
        // 56 or 70, and the rest leave the mode unset.
        ManageState manageState = new ManageState();

        manageState.setAction(response.action);
        if (response.confType == 0) {
            manageState.setState(ConferenceCall.CallType.MULTI);
        } else {
            manageState.setState(ConferenceCall.CallType.DOUBLE);
        }
        if (response.code == 200) {
            manageState.setHost(true);
            manageState.setLocked(true);
        } else if (response.code == 281) {
            manageState.setManageEntities(response.entities);
            manageState.setHost(true);
            manageState.setLocked(false);
        } else {
            LogUtil.voip(TAG, "processManageResponse Response code: " + response.code);
            manageState.setHost(false);
            manageState.setLocked(false);
            if (response.code == 467) {
                manageState.setManageEntities(response.entities);
                manageState.setMode(56);
            } else if (response.code == 480) {
                manageState.setManageEntities(response.entities);
                manageState.setMode(70);
            }
        }
        return manageState;
    }

    /**
     * conf manage通知
     */
    private ConferenceSession parseManageNotify(ManageNotify notify){
        // Copies the action, entities, members, uid and cid from the notify. self and state are
        // then derived from uid and confType.
        ConferenceSession conferenceSession = new ConferenceSession();

        conferenceSession.setAction(notify.action);
        conferenceSession.setManageEntities(notify.entities);
        conferenceSession.setMembers(notify.members);
        conferenceSession.setUid(notify.uid);
        conferenceSession.setCid(notify.cid);

        if (notify.uid == userInfoSource.getCurrentMember().imid) {
            conferenceSession.setSelf(true);
        } else {
            conferenceSession.setSelf(false);
        }

        if (notify.confType == 0) {
            conferenceSession.setState(ConferenceCall.CallType.MULTI);
        } else {
            conferenceSession.setState(ConferenceCall.CallType.DOUBLE);
        }
        return conferenceSession;
    }

    /**
     * Returns a fixed name instead of the default class name and hash form.
     */
    @Override
    public String toString() {
        return "com.baidu.hi.voice.interactor.CallProtocolChannel";
    }

    /**
     * Log tag used by every LogUtil call in this class.
     */
    private static final String TAG = "CallProtocolChannel";
}
