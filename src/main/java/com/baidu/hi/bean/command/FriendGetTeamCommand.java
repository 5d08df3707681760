/*
 * Requests the friend team list, asking through the fields header for name, online and total, and
 * builds no content.
 */
package com.baidu.hi.bean.command;

/**
 * 命令中心向后台发起的Friend:get_team命令类
 * 
 */
public class FriendGetTeamCommand extends FriendCommand {
    /**
     * 无参构造函数
     */
    public FriendGetTeamCommand() {
        super("get_team", "2.0");
        putHeader("fields", "name;online;total");
    }

    /**
     * 无content部分
     */
    @Override
    protected String buildContent() {
        return null;
    }

    public static String getCommandName() {
        return "friend:get_team";
    }
}
