/*
 * Builds a click event request: the sender, receiver and uid go into headers, and the body is one
 * self-closing event element with source fixed to url, type fixed to click and the caller's key
 * escaped for a double-quoted attribute.
 */
package com.baidu.hi.bean.command;

/**
 * 事件处理请求
 */
public class EventClickCommand extends ProtocolCommand {

    private final String key;

    public EventClickCommand(String key, long uid, long toUid) {
        super("event", "event", "1.0");
        putHeader("from", String.valueOf(uid));
        putHeader("to", String.valueOf(toUid));
        putHeader("uid", String.valueOf(uid));
        this.key = key;
        markXpType();
    }

    @Override
    protected String buildContent() {
        // key must be non-null, since a null key throws NullPointerException at the first
        // replaceAll.
        StringBuilder content = new StringBuilder();

        // 转义XML特殊字符，& 须最先处理
        String parseKey = key.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
                .replaceAll("\'", "&apos;").replaceAll("\"", "&quot;");

        content.append("<event ").append("source=\"").append("url").append("\" ")
                .append("type=\"").append("click").append("\" ").append("key=\"").append(parseKey).append("\" />");

        return content.toString();
    }
}
