/*
 * Base for app-module commands: passes module "app" to ProtocolCommand and adds a bind_device_id
 * header from the constructor argument.
 */
package com.baidu.hi.bean.command;

/**
 * APP信令基类
 *
 */
abstract class AppCommand extends ProtocolCommand {
    /**
     * 该APP命令具有的MODULE类型是：APP
     */
    private static final String MODULE_APP_COMMAND = "app";

    /**
     * 构造函数
     */
    AppCommand(String command, String tid, String bind_device_id) {
        super(MODULE_APP_COMMAND, command, tid);
        putHeader("bind_device_id", bind_device_id);
    }
}
