/*
 * Builds the appcenter get_latest_appcenters request with no body: the requested count travels
 * only as a header, because buildContent returns null.
 */
package com.baidu.hi.bean.command;

public class AppCenterLatestCommand extends ProtocolCommand {

    public AppCenterLatestCommand(int count) {
        super("appcenter", "get_latest_appcenters", "1.0");
        this.count = count;
        putHeader("count", String.valueOf(count));
    }

    public static String getCommandName() {
        return "appcenter:get_latest_appcenters";
    }

    private final int count;

    @Override
    protected String buildContent() {
        return null;
    }
}
