/*
 * Sends friend and group requests and replies to the server, then turns the server's answers into
 * database status changes, toasts and UI events. Each request method builds a command and records
 * its seq in a seq set, in pendingMessages or in pendingCommands. It then sends the command
 * through NetManager. onResponse picks a branch by the response's class, and the response seq
 * tells it which request the reply answers. A verify reply's code or URL is passed into a
 * follow-up command, such as a FriendAddCommand. lastFromUid and pendingAddFriend are written by
 * the user-action methods and read later on the reply path, so the most recent call's values are
 * the ones used.
 */
package com.baidu.hi.logic;

import android.os.Bundle;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.FriendAddAckCommand;
import com.baidu.hi.bean.command.FriendAddCommand;
import com.baidu.hi.bean.command.FriendDeleteCommand;
import com.baidu.hi.bean.command.GroupJoinAckCommand;
import com.baidu.hi.bean.command.GroupJoinCommand;
import com.baidu.hi.bean.command.GroupTransferAckCommand;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.FriendAddAckResponse;
import com.baidu.hi.bean.response.GroupTransferAckResponse;
import com.baidu.hi.bean.response.NoopResponse;
import com.baidu.hi.bean.response.FriendDeleteResponse;
import com.baidu.hi.bean.response.PlainResponse;
import com.baidu.hi.bean.response.SimpleResponse;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.SysMessageDBUtil;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 系统消息逻辑
 */
public class SystemMessageLogic implements CommandReceiver {
    private static final String TAG = "SystemMessageLogic";
    /**
     * Written by handleAddFriendResponse, handleJoinGroupResponse and handleDeleteFriendResponse.
     * The field is static and public, so it is shared by every caller.
     */
    public static VerifyResponse lastVerifyResponse;
    /**
     * Written only on the onResponse branch for seqs from addFriendVerifySeqs, just before the
     * follow-up friend-add step.
     */
    public static VerifyResponse pendingVerifyResponse;
    // 单例化
    private static volatile SystemMessageLogic instance;
    /**
     * Uid of the sender of the system message most recently acted on. FriendAddAck and verify
     * replies are matched by seq only, so the reply path reads the target uid from here.
     */
    private long lastFromUid;

    //只限于本地记录,内存用,无持久化
    private final HashSet<Integer> addFriendSeqs = new HashSet<>();
    /**
     * Each set holds the seqs of VerifyCommands sent by one request method. onResponse removes the
     * seq as it matches it, so each reply is consumed by a single branch.
     */
    private final HashSet<Integer> joinGroupSeqs = new HashSet<>();
    private final HashSet<Integer> quitGroupSeqs = new HashSet<>();
    private final HashSet<Integer> deleteFriendSeqs = new HashSet<>();
    /**
     * Filled by sendAddFriendVerify, while addFriendSeqs is filled by requestAddFriend. Both send
     * the same command type, but only a seq in this set makes the reply go straight on to a
     * FriendAddCommand.
     */
    private final HashSet<Integer> addFriendVerifySeqs = new HashSet<>();
    /**
     * Maps the seq of a sent ack or verify command to the SysMessage it answers. The reply can
     * then update that message's database row and put its id in the event bundle as verId.
     */
    private final SparseArray<SysMessage> pendingMessages = new SparseArray<>();
    /**
     * Accessed only inside synchronized blocks on itself, because onFollowPersonSuccess reads it
     * from a pool thread. Entries come from sendAddFriendWithMessage and sendFollowPerson, and the
     * 444 and FriendDelete 200 paths look them up by seq.
     */
    final SparseArray<ProtocolCommand> pendingCommands = new SparseArray<>();
    // 同意好友请求时对方尚不是联系人，成功后需继续发起验证
    private boolean pendingAddFriend = false;
    /**
     * Private, so getInstance is the only way to create the object.
     */
    private SystemMessageLogic() {
    }

    /**
     * Double-checked locking. The volatile field makes the fully built instance visible to threads
     * that skip the synchronized block.
     */
    public static SystemMessageLogic getInstance() {
        if (instance == null) {
            synchronized (SystemMessageLogic.class) {
                if (instance == null) {
                    instance = new SystemMessageLogic();
                }
            }
        }
        return instance;
    }

    @Override
    public List<String> getKeys() {
        // The seven command keys whose replies this receiver handles. Some come from
        // getCommandName and others from commandKey, depending on the command class.
        List<String> keys = new ArrayList<>();
        keys.add(FriendAddCommand.getCommandName());
        keys.add(FriendDeleteCommand.getCommandName());
        keys.add(VerifyCommand.getCommandName());
        keys.add(FriendAddAckCommand.getCommandName());
        keys.add(GroupJoinAckCommand.commandKey());
        keys.add(GroupTransferAckCommand.commandKey());
        keys.add(GroupJoinCommand.commandKey());
        return keys;
    }

    /**
     * Timeouts do nothing, so the seq entries for a command that times out stay in the sets and
     * maps.
     */
    @Override
    public void onTimeout(ProtocolCommand command) {
    }

    @Override
    public void onResponse(BaseResponse baseResponse, ProtocolCommand command) {
        if (baseResponse instanceof SimpleResponse) {
            SimpleResponse simpleResponse = (SimpleResponse) baseResponse;
            // Codes 200, 204 and 401 go on to the common completion below. 444 first runs
            // onAddFriendNotify and then completes the same way. Every other code sends one event
            // and returns without touching pendingMessages.
            switch (simpleResponse.code) {
                case 200:
                case 204:
                case 401:
                    break;
                case 402:
                    UIEvent.getInstance().send(12304);
                    return;
                case 405:
                    UIEvent.getInstance().send(12305);
                    return;
                case 410:
                    UIEvent.getInstance().send(97);
                    return;
                case 419:
                    UIEvent.getInstance().send(12561);
                    return;
                case 444:
                    onAddFriendNotify(baseResponse);
                    break;
                default:
                    UIEvent.getInstance().send(770);
                    return;
            }
            // Common completion. For seq 7 mapped to a message with id 42, event 769 is dispatched
            // with the code as its object and verId 42 in the bundle. With no stored message, the
            // bundle goes out empty.
            SysMessage sm = pendingMessages.get(baseResponse.seq);
            Bundle data = new Bundle();
            if (sm != null) {
                data.putLong("verId", sm.getId());
            }
            pendingMessages.remove(baseResponse.seq);
            UIEvent.getInstance().dispatch(769, 0, 0, simpleResponse.code, data);
        } else if (baseResponse instanceof FriendDeleteResponse) {
            // Code 200 removes the contact on a background task. Codes 401, 410 and 411 share one
            // event, and all other codes share another.
            switch (((FriendDeleteResponse) baseResponse).code) {
                case 200:
                    onFollowPersonSuccess(baseResponse);
                    break;
                case 401:
                case 410:
                case 411:
                    UIEvent.getInstance().send(12308);
                    break;
                default:
                    UIEvent.getInstance().send(12307);
                    break;
            }
        } else if (baseResponse instanceof VerifyResponse && null != command) { //验证返回值
            VerifyResponse vr = (VerifyResponse) baseResponse;
            VerifyCommand vc = (VerifyCommand) command;
            // Set.remove both tests and consumes the seq in one step, so a repeated reply with the
            // same seq matches no branch.
            if (addFriendSeqs.remove(vr.seq)) {
                handleAddFriendResponse(vr, vc);
            } else if (joinGroupSeqs.remove(vr.seq)) {
                handleJoinGroupResponse(vr, vc);
            } else if (quitGroupSeqs.remove(vr.seq)) {
                // quit group is the same as join group
                handleJoinGroupResponse(vr, vc);
            } else if (deleteFriendSeqs.remove(vr.seq)) {
                handleDeleteFriendResponse(vr, vc);
            } else if (addFriendVerifySeqs.remove(vr.seq)) {
                pendingVerifyResponse = vr;
                if (vc.verifyType == VerifyCodeType.VerifyCodeAddFriend) {
                    if (StringUtil.isNotBlank(vr.verifyCode)) {
                        sendAddFriendWithMessage(vr, lastFromUid, "");
                    } else {
                        Bundle data = new Bundle();
                        data.putLong("friend_id", lastFromUid);
                        UIEvent.getInstance().dispatch(776, 0, 0, vr, data);
                        LoginLogic.getInstance().openVerifyUrl(vr.verifyUrl, false);
                    }
                }
            }
        } else if (baseResponse instanceof FriendAddAckResponse) {
            FriendAddAckResponse er3 = (FriendAddAckResponse) baseResponse;
            if (er3.code == 200) {
                // A 200 with pendingAddFriend set means the agree ack for a sender who was not yet
                // a contact succeeded. The flow goes on to a verify request for lastFromUid.
                if (pendingAddFriend) {
                    LogUtil.i(TAG, "faar.code1" + er3.code + "|" + true);
                    sendAddFriendVerify(lastFromUid);
                } else {
                    LogUtil.i(TAG, "faar.code2" + er3.code + "|" + false);
                    FriendAddAckCommand famc = (FriendAddAckCommand) command;
                    SysMessage sm = pendingMessages.get(er3.seq);
                    if (sm != null) {
                        // agree 1 gives status 1 and event 772. Any other agree value gives status
                        // 2 and event 12565.
                        int status = (famc.agree == 1) ? 1 : 2;
                        SysMessageDBUtil.getInstance().updateStatusById(sm.getId(), status);
                        Bundle data = new Bundle();
                        data.putLong("verId", sm.getId());
                        UIEvent.getInstance()
                                .sendBundle(status == 1 ? 772 : 12565, data);
                    }
                    pendingMessages.remove(er3.seq);
                }
            } else if (er3.code == 405) {
                // Code 405 is only logged. No status change or event follows.
                LogUtil.e(TAG, "faar.code3" + er3.code);
            } else {
                // Any other failure marks the stored message with status 5 and sends event 771.
                LogUtil.i(TAG, "faar.code3" + er3.code + "|" + pendingAddFriend);
                SysMessage sm = pendingMessages.get(er3.seq);
                if (sm != null) {
                    SysMessageDBUtil.getInstance().updateStatusById(sm.getId(), 5);
                    Bundle data = new Bundle();
                    data.putLong("verId", sm.getId());
                    UIEvent.getInstance().sendBundle(771, data);
                }
                pendingMessages.remove(er3.seq);
            }
        } else if (baseResponse instanceof NoopResponse) {
            // A NoopResponse is handled as the reply to a GroupJoinAckCommand. The row is found by
            // gid, request seq id and the constant 10002, not by message id.
            NoopResponse nr = (NoopResponse) baseResponse;
            SysMessage sm = pendingMessages.get(nr.seq);
            if (sm != null) {
                if (nr.code == 200) {
                    GroupJoinAckCommand gjac = (GroupJoinAckCommand) command;
                    SysMessageDBUtil.getInstance().updateStatus(gjac.gid, gjac.reqSeqId,
                            10002, gjac.agree == 1 ? 1 : 2);
                    Bundle data = new Bundle();
                    data.putLong("verId", sm.getId());
                    UIEvent.getInstance().sendBundle(
                            gjac.agree == 1 ? 769 : 12565, data);
                } else {
                    // A non-200 code marks the message with status 5 and sends event 770.
                    SysMessageDBUtil.getInstance().updateStatusById(sm.getId(), 5);
                    Bundle data = new Bundle();
                    data.putLong("verId", sm.getId());
                    UIEvent.getInstance().sendBundle(770, data);
                }
            }
        } else if (baseResponse instanceof GroupTransferAckResponse) {
            // 200 records the agree or reject status with the constant 10005. A 401 that has both
            // texts only shows a toast. Other failures store status 5. The seq is removed whether
            // or not a message was found.
            GroupTransferAckResponse er = (GroupTransferAckResponse) baseResponse;
            SysMessage sm = pendingMessages.get(er.seq);
            if (sm != null) {
                GroupTransferAckCommand gac = (GroupTransferAckCommand) command;
                if (er.code == 200) {
                    int status = (gac.agree == 1) ? 1 : 2;
                    SysMessageDBUtil.getInstance().updateStatus(
                            gac.gid,
                            gac.reqSeqId,
                            10005,
                            status);
                    Bundle data = new Bundle();
                    data.putLong("verId", sm.getId());
                    UIEvent.getInstance().sendBundle(status == 1 ? 769 : 12565, data);
                } else if (er.code == 401
                        && StringUtil.hasNonBlankText(er.errorMsg)
                        && StringUtil.hasNonBlankText(er.errorMsgEn)) {
                    Locale locale = HiApplication.getAppLocale();
                    String bsMsg;
                    // Locale.CHINESE is language "zh" with no country and Locale.CHINA is zh_CN.
                    // So zh or zh_CN shows errorMsg, while zh_TW or en_US shows errorMsgEn.
                    if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
                        bsMsg = er.errorMsg;
                    } else {
                        bsMsg = er.errorMsgEn;
                    }
                    CommonUtils.showToast(bsMsg);
                } else {
                    SysMessageDBUtil.getInstance().updateStatus(
                            gac.gid,
                            gac.reqSeqId,
                            10005,
                            5);
                    Bundle data = new Bundle();
                    data.putLong("verId", sm.getId());
                    UIEvent.getInstance().sendBundle(770, data);
                }
            }
            pendingMessages.remove(er.seq);
        } else if (baseResponse instanceof PlainResponse) {
            // On 200, the contact search caches are cleared between the two events.
            switch (((PlainResponse) baseResponse).code) {
                case 200:
                    UIEvent.getInstance().send(12309);
                    ContactLogic.getInstance().clearSearchCaches();
                    UIEvent.getInstance().send(12397);
                    break;
                case 201:
                    UIEvent.getInstance().send(12310);
                    break;
                case 402:
                    UIEvent.getInstance().send(12311);
                    break;
                case 410:
                    UIEvent.getInstance().send(97);
                    break;
                case 452:
                    UIEvent.getInstance().send(12312);
                    break;
                case 453:
                    UIEvent.getInstance().send(12313);
                    break;
                case 457:
                    UIEvent.getInstance().send(12320);
                    break;
                case 481:
                    UIEvent.getInstance().send(12321);
                    break;
                default:
                    UIEvent.getInstance().send(770);
                    break;
            }
        }
    }

    /**
     * Only add-friend verify types raise events. A code leads to event 777 with the response.
     * Without a code, the verify URL is opened and event 776 is dispatched. Other types only
     * update lastVerifyResponse.
     */
    private void handleAddFriendResponse(VerifyResponse response, VerifyCommand command) {
        lastVerifyResponse = response;
        if (command.verifyType == VerifyCodeType.VerifyCodeAddFriend) {
            if (StringUtil.isNotBlank(response.verifyCode)) {
                UIEvent.getInstance().dispatch(777, 0, 0,
                        response, null);
            } else {
                LoginLogic.getInstance().openVerifyUrl(response.verifyUrl, false);
                UIEvent.getInstance().dispatch(776, 0, 0,
                        response, null);
            }
        }
    }

    /**
     * Join and quit verify types share this handling. Any other type only updates
     * lastVerifyResponse.
     */
    private void handleJoinGroupResponse(VerifyResponse response, VerifyCommand command) {
        lastVerifyResponse = response;
        if (command.verifyType == VerifyCodeType.VerifyCodeJoinGroup
                || command.verifyType == VerifyCodeType.VerifyCodeQuitGroup) {
            if (StringUtil.isNotBlank(response.verifyCode)) {
                UIEvent.getInstance().dispatch(777, 0, 0,
                        response, null);
            } else {
                LoginLogic.getInstance().openVerifyUrl(response.verifyUrl, false);
                UIEvent.getInstance().dispatch(776, 0, 0,
                        response, null);
            }
        }
    }

    /**
     * Same code/URL split as the add-friend handler, for the delete-friend verify type.
     */
    private void handleDeleteFriendResponse(VerifyResponse response, VerifyCommand command) {
        lastVerifyResponse = response;
        if (command.verifyType == VerifyCodeType.VerifyCodeDeleteFriend) {
            if (StringUtil.isNotBlank(response.verifyCode)) {
                UIEvent.getInstance().dispatch(777, 0, 0,
                        response, null);
            } else {
                LoginLogic.getInstance().openVerifyUrl(response.verifyUrl, false);
                UIEvent.getInstance().dispatch(776, 0, 0,
                        response, null);
            }
        }
    }

    /**
     * Returns the value from sendCommand. requestAddFriendForMessage uses it as the
     * pendingMessages key, so it is expected to equal the seq the reply carries.
     */
    public int sendAddFriendVerify(long toUid) {
        VerifyCommand verifyCommand = new VerifyCommand(VerifyCodeType.VerifyCodeAddFriend,
                AccountUtil.getInstance().getImid(),
                AccountUtil.getInstance().getNowUser().account, toUid, 0L);
        // The seq is kept before the send, so an answer that comes at once finds it.
        addFriendVerifySeqs.add(verifyCommand.seq);
        return NetManager.getInstance().sendCommand(verifyCommand);
    }

    /**
     * The reply goes through handleAddFriendResponse. It raises UI events but sends no
     * FriendAddCommand by itself.
     */
    public void requestAddFriend(long toUid) {
        VerifyCommand verifyCommand = new VerifyCommand(VerifyCodeType.VerifyCodeAddFriend,
                AccountUtil.getInstance().getImid(),
                AccountUtil.getInstance().getNowUser().account, toUid, 0L);
        // The seq is recorded before sending, so onResponse can route the reply.
        addFriendSeqs.add(verifyCommand.seq);
        NetManager.getInstance().sendCommand(verifyCommand);
    }

    public void requestJoinGroup(long targetId) {
        VerifyCommand command = new VerifyCommand(
                VerifyCodeType.VerifyCodeJoinGroup,
                AccountUtil.getInstance().getImid(),
                AccountUtil.getInstance().getNowUser().account,
                targetId,
                0L);
        // The reply is routed to handleJoinGroupResponse by this seq.
        joinGroupSeqs.add(command.seq);
        NetManager.getInstance().sendCommand(command);
    }

    public void requestQuitGroup(long targetId) {
        VerifyCommand command = new VerifyCommand(
                VerifyCodeType.VerifyCodeQuitGroup,
                AccountUtil.getInstance().getImid(),
                AccountUtil.getInstance().getNowUser().account,
                targetId,
                0L);
        // The quit reply uses the join handler, which also accepts the quit verify type.
        quitGroupSeqs.add(command.seq);
        NetManager.getInstance().sendCommand(command);
    }

    public void requestDeleteFriend(long targetId) {
        VerifyCommand command = new VerifyCommand(VerifyCodeType.VerifyCodeDeleteFriend,
                AccountUtil.getInstance().getImid(),
                AccountUtil.getInstance().getNowUser().account,
                targetId,
                0L);
        // The reply is routed to handleDeleteFriendResponse by this seq.
        deleteFriendSeqs.add(command.seq);
        NetManager.getInstance().sendCommand(command);
    }
    //带消息的添加好友请求

    public void sendAddFriendWithMessage(final VerifyResponse vr, long toUid, String msg) {
        if (vr != null) {
            FriendAddCommand command = new FriendAddCommand(toUid, msg, vr.verifyUrl, vr.verifyTime,
                    vr.verifyPeriod, vr.verifyCode);
            synchronized (pendingCommands) {
                pendingCommands.append(command.seq, command);
            }
            NetManager.getInstance().sendCommand(command);
        }
    }

    public void sendFriendRequestNotify(final VerifyResponse vr, long gid, String msg) {
        // vr is dereferenced with no null check. The command is not recorded, so its reply is
        // matched by no seq-based branch.
        GroupJoinCommand bc = new GroupJoinCommand(gid, msg, vr.verifyUrl, vr.verifyTime,
                vr.verifyPeriod, vr.verifyCode);
        NetManager.getInstance().sendCommand(bc);
    }

    public void sendFollowPerson(VerifyResponse vr, long toUid) {
        // The command is stored so a 200 FriendDeleteResponse can look up its imid and remove that
        // contact.
        FriendDeleteCommand bc = new FriendDeleteCommand(toUid, vr.verifyUrl, vr.verifyTime, vr.verifyPeriod,
                vr.verifyCode);
        synchronized (pendingCommands) {
            pendingCommands.append(bc.seq, bc);
        }
        NetManager.getInstance().sendCommand(bc);
    }

    public void handleIncomingFriendVerify(SysMessage sysMessage) {
        // If the sender is not a contact, an agree ack goes out first with pendingAddFriend set.
        // Its 200 reply then starts the verify request. Otherwise the verify request goes out at
        // once, and no pendingMessages entry is made.
        lastFromUid = sysMessage.getFromUid();
        if (ContactManager.getInstance().getContact(lastFromUid) == null) {
            pendingAddFriend = true;
            FriendAddAckCommand faac = new FriendAddAckCommand(1, lastFromUid);
            int seq = NetManager.getInstance().sendCommand(faac);
            pendingMessages.put(seq, sysMessage);
        } else {
            sendAddFriendVerify(lastFromUid);
        }
    }

    public void requestAddFriendForMessage(SysMessage sysMessage) {
        lastFromUid = sysMessage.getFromUid();
        // The verify reply takes the addFriendVerifySeqs branch, which does not read this
        // pendingMessages entry.
        int seq = sendAddFriendVerify(lastFromUid);
        pendingMessages.put(seq, sysMessage);
    }

    public void rejectFriendVerify(SysMessage sysMessage) {
        lastFromUid = sysMessage.getFromUid();
        // agree is 0 and pendingAddFriend is cleared, so a 200 ack takes the status branch, giving
        // status 2 and event 12565.
        FriendAddAckCommand faac = new FriendAddAckCommand(0, lastFromUid);
        int seq = NetManager.getInstance().sendCommand(faac);
        pendingMessages.put(seq, sysMessage);
        pendingAddFriend = false;
    }

    public void acceptGroupJoinRequest(SysMessage sysMessage) {
        // Long.parseLong throws NumberFormatException if the to-account is not a decimal number.
        // That happens before anything is sent or stored.
        GroupJoinAckCommand groupJoinAckCommand = new GroupJoinAckCommand(AccountUtil.getInstance()
                .getImid(), Long.parseLong(sysMessage.getToAccount()), sysMessage.getFromUid(),
                1, sysMessage.getSeqId());
        int seq = NetManager.getInstance().sendCommand(groupJoinAckCommand);
        pendingMessages.put(seq, sysMessage);
    }

    public void rejectGroupJoinRequest(SysMessage sysMessage) {
        // agree 0, so a successful NoopResponse stores status 2 and sends event 12565.
        GroupJoinAckCommand groupJoinAckCommand = new GroupJoinAckCommand(AccountUtil.getInstance()
                .getImid(), Long.parseLong(sysMessage.getToAccount()), sysMessage.getFromUid(),
                0, sysMessage.getSeqId());
        int seq = NetManager.getInstance().sendCommand(groupJoinAckCommand);
        pendingMessages.put(seq, sysMessage);
    }

    public void rejectGroupInvite(SysMessage sysMessage) {
        // agree 0, so a 200 GroupTransferAckResponse stores status 2 and sends event 12565.
        GroupTransferAckCommand groupTransferAckCommand = new GroupTransferAckCommand(
                AccountUtil.getInstance().getImid(),
                Long.parseLong(sysMessage.getToAccount()),
                0,
                sysMessage.getSeqId());
        int seq = NetManager.getInstance().sendCommand(groupTransferAckCommand);
        pendingMessages.put(seq, sysMessage);
    }

    public void acceptGroupInvite(SysMessage sysMessage) {
        // agree 1, so a 200 reply stores status 1 and sends event 769.
        GroupTransferAckCommand groupTransferAckCommand = new GroupTransferAckCommand(AccountUtil
                .getInstance().getImid(), Long.parseLong(sysMessage.getToAccount()), 1,
                sysMessage.getSeqId());
        int seq = NetManager.getInstance().sendCommand(groupTransferAckCommand);
        pendingMessages.put(seq, sysMessage);
    }

    private void onFollowPersonSuccess(final BaseResponse response) {
        // Runs on a pool thread. If no FriendDeleteCommand is stored for the seq, nothing happens.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                int seq = response.seq;
                FriendDeleteCommand fdc;
                synchronized (pendingCommands) {
                    fdc = (FriendDeleteCommand) pendingCommands.get(seq);
                }
                if (fdc != null) {
                    long imid = fdc.imid;
                    // The contact is removed from the manager and its cache first. Then the follow
                    // list is updated if needed, the two UI events go out, and onContactRemoved
                    // runs last.
                    ContactManager.getInstance().removeContact(imid);
                    ContactManager.getInstance().removeContactCache(imid);
                    if (FollowLogic.getInstance().isFollowingPerson(imid)) {
                        FollowLogic.getInstance().submitListChange(Command.ListType.FOLLOW_PERSON,
                                imid);
                    }
                    UIEvent.getInstance().sendFriendId(12306, imid);
                    Bundle data = new Bundle();
                    data.putLong("friend_id", imid);
                    UIEvent.getInstance().dispatch(26, 0, 0, null, data);
                    ContactManager.getInstance().onContactRemoved(imid);
                }
            }
        });
    }

    /**
     * This is reached only for a 444 SimpleResponse. It marks the contact's status as 1 when the
     * FriendAddCommand for this seq is still stored.
     */
    private void onAddFriendNotify(BaseResponse response) {
        int seq = response.seq;
        FriendAddCommand fac;
        // The lock is needed because the same array is read from a pool thread in
        // onFollowPersonSuccess.
        synchronized (pendingCommands) {
            fac = (FriendAddCommand) pendingCommands.get(seq);
        }
        if (fac != null) {
            long imid = fac.imid;
            ContactManager.getInstance().setContactStatus(imid, 1);
        }
    }
}
