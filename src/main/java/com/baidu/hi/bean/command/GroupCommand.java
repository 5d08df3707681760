/*
 * Base for group-service commands: fixes the service name "group" and adds the current user's imid
 * as the uid header.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.AccountUtil;

public abstract class GroupCommand extends ProtocolCommand {

    protected GroupCommand(String name, String version) {
        super("group", name, version);
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
    }

}
