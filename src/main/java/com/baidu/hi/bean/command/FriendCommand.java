/*
 * Base for friend commands: it fixes the "friend" module and adds a uid header holding the current
 * account's imid.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.AccountUtil;

/**
 * 好友相关的command
 * 
 */
abstract class FriendCommand extends ProtocolCommand {
    FriendCommand(String cmd, String version) {
        super("friend", cmd, version);

        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
    }
}
