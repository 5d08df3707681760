/*
 * Builds an event_request reply that marks an event as seen. The constructor puts sender,
 * receiver, uid, type, time and basemsgid into headers. The body is one event element with the
 * escaped source and key and a type attribute fixed to seen, so the caller's type reaches only the
 * header and never the body. The command key joins getCommand() and event_request with a colon,
 * and the notify key is that same string.
 */
package com.baidu.hi.bean.command;

/**
 * 事件处理请求
 */
public class EventRequestCommand extends AuthReply {

    private final String key;

    private final String source;

    public EventRequestCommand(String key, String type, String source, long uid, long toUid, String time, long basemsgid) {
        super("event_request", "1.0");
        putHeader("from", String.valueOf(uid));
        putHeader("to", String.valueOf(toUid));
        putHeader("uid", String.valueOf(uid));
        // String.valueOf turns a null type into the text "null" rather than leaving the header
        // null.
        putHeader("type", String.valueOf(type));
        putHeader("time", time);
        putHeader("basemsgid", String.valueOf(basemsgid));
        this.key = key;
        this.source = source;
        markXpType();
    }

    @Override
    protected String buildContent() {
        StringBuilder content = new StringBuilder();

        content.append("<event ").append("source=\"").append(escapeAttribute(source)).append("\" ")
                .append("type=\"seen\" ").append("key=\"").append(escapeAttribute(key)).append("\" />");

        return content.toString();
    }

    /**
     * 转义XML特殊字符，& 须最先处理
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static String getMethod(){
        return "event_request";
    }

    /**
     * @return Command Key
     */
    public static String getCommandKey() {
        return getCommand() + ":" + getMethod();
    }

    /**
     * @return Notify Channel Key
     */
    public static String getNotifyKey() {
        return getCommandKey();
    }
}
