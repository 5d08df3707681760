package com.baidu.hi.bean.command;

import com.baidu.hi.common.AccountUtil;

/**
 * 群组信令基类
 *
 */
abstract class TopicCommand extends ProtocolCommand {

    /**
     * 构造函数
     *
     * @param command 子命令字符串
     * @param tid 版本号
     */
    TopicCommand(String command, String tid) {
        super("topic", command, tid);
        // Every topic command sends the current account's imid as uid, read once at construction.
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
    }

    @Override
    protected String buildContent() throws Exception {
        return buildBody();
    }

    /**
     * The request body; none by default.
     */
    protected String buildBody() throws Exception {
        return null;
    }
}
