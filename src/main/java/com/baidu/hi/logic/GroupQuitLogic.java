/*
 * Runs a two-step group quit over the network. quitGroup asks the server for a quit-group
 * verification. When the VerifyResponse arrives, a returned code is sent back with
 * GroupQuitCommand, a returned URL goes to LoginLogic, and anything else sends an error UI event.
 * The ConfirmResponse to the quit then either removes the group and its conversation locally or
 * sends a failure event. The gid field and the static lastVerifyResponse carry state between these
 * steps.
 */
package com.baidu.hi.logic;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.GroupQuitCommand;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ConfirmResponse;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;

public class GroupQuitLogic implements CommandReceiver {
    private static volatile GroupQuitLogic instance = null;
    /**
     * This holds the id of the latest quit request. Each response is applied to whatever id it
     * holds when that response arrives.
     */
    private long gid;

    /**
     * this is last verify response for quit group;
     */
    public static VerifyResponse lastVerifyResponse = null;

    public static GroupQuitLogic getInstance() {
        if (instance == null) {
            synchronized (GroupQuitLogic.class) {
                if (instance == null) {
                    instance = new GroupQuitLogic();
                }
            }
        }
        return instance;
    }

    private GroupQuitLogic() {
        // The instance registers itself once, on first getInstance, so it receives responses for
        // the keys from getKeys.
        NetManager.getInstance().getResponseRouter().register(this);
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(GroupQuitCommand.commandKey());
        keys.add(VerifyCommand.getCommandName());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand comm) {
    }

    @Override
    public void onResponse(BaseResponse res, ProtocolCommand comm) {
        if (res instanceof ConfirmResponse) {
            ConfirmResponse confirm = (ConfirmResponse) res;
            switch (confirm.code) {
                case 200:
                    // On success the group is removed locally and its conversation deleted before
                    // the UI events go out.
                    GroupLogic.getInstance().dismissGroup(gid, false);
                    ConversationLogic.getInstance().removeConversation(gid);
                    UIEvent.getInstance().send(12397);
                    UIEvent.getInstance().sendWithObject(4105, gid);
                    break;
                case 410:
                    UIEvent.getInstance().send(4128);
                    break;
                default:
                    UIEvent.getInstance().send(4112);
                    break;
            }
            return;
        }

        if (res instanceof VerifyResponse) {
            // The response is stored and tagged with gid before the command checks. It is kept
            // even when comm is null or belongs to another verification type.
            lastVerifyResponse = (VerifyResponse) res;
            lastVerifyResponse.requestGid = String.valueOf(gid);

            if (comm == null) {
                return;
            }
            if (((VerifyCommand) comm).verifyType != VerifyCodeType.VerifyCodeQuitGroup) {
                return;
            }
            if (lastVerifyResponse.verifyCode != null) {
                // A returned code finishes the quit straight away by sending GroupQuitCommand for
                // the same gid.
                quitGroupWithReason(gid, lastVerifyResponse.verifyCode);
            } else if (!StringUtil.isNull(lastVerifyResponse.verifyUrl)) {
                LoginLogic.getInstance().handleVerifyUrl(lastVerifyResponse.verifyUrl, false);
            } else {
                UIEvent.getInstance().send(4112);
            }
        }
    }

    /**
     * This returns false only when offline, after a toast. An id of 0 returns true but sends
     * nothing.
     */
    public boolean quitGroup(long id) {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(HiApplication.context.getResources().getString(R.string.group_net_null));
            return false;
        }
        if (id != 0) {
            gid = id;
            NetManager.getInstance().dispatchCommand(new VerifyCommand(VerifyCodeType.VerifyCodeQuitGroup, AccountUtil.getInstance().getImid(),
                            "", 0, 0), this);
        }
        return true;
    }

    public boolean quitGroupWithReason(long id, String verify) {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(HiApplication.context.getResources().getString(R.string.group_net_null));
            return false;
        }
        if (id != 0) {
            gid = id;
            // This reads lastVerifyResponse, so a VerifyResponse must already be stored before
            // this is called.
            NetManager.getInstance().sendCommand(new GroupQuitCommand(id, lastVerifyResponse.verifyUrl,
                    lastVerifyResponse.verifyTime, lastVerifyResponse.verifyPeriod, verify));
        }
        return true;
    }
}
