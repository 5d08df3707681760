/*
 * Sends the query_create method of the group command set with no headers and no body, setting only
 * the method name and version 1.0.
 */
package com.baidu.hi.bean.command;

/**
 * 创建群组命令.
 * 
 */
public class GroupQueryCreateCommand extends GroupCommand {
		public static String commandKey() {
        return "group:" + "query_create";
    }

    public GroupQueryCreateCommand() {
        super("query_create", "1.0");
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
