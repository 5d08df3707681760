/*
 * Sends friend:find with the search account and type carried only as headers; buildContent returns
 * null, so this command builds no XML content.
 */
package com.baidu.hi.bean.command;

/**
 * 命令中心向后台发起的Friend:find命令类
 */
public class FriendFindCommand extends FriendCommand {

    /*
     * 搜索关键字
     */
    private String account;
    /**
     * 搜索类型
     */
    private int type;

    /**
     * 构造函数
     */
    public FriendFindCommand(String account, int type) {
        super("find", "1.0");
        this.account = account;
        this.type = type;
        putHeader("account", account);
        putHeader("type", String.valueOf(type));
    }

    @Override
    protected String buildContent() {
        return null;
    }

    public static String getCommandName() {
        return "friend:find";
    }
}
