/*
 * Builds a generic event request: the constructor stores key, type and source and sets the from,
 * to and uid headers. buildContent then writes the three values as attributes of one self-closing
 * event element, each passed first through escapeAttribute.
 */
package com.baidu.hi.bean.command;

/**
 * 事件处理请求
 */
public class EventCommand extends ProtocolCommand {

    private final String key;

    private final String type;

    private final String source;

    public EventCommand(String key, String type, String source, long uid, long toUid) {
        super("event", "event", "1.0");
        putHeader("from", String.valueOf(uid));
        putHeader("to", String.valueOf(toUid));
        putHeader("uid", String.valueOf(uid));
        this.key = key;
        this.type = type;
        this.source = source;
        markXpType();
    }

    @Override
    protected String buildContent() {
        StringBuilder content = new StringBuilder();

        // Attributes appear in the order source, type, key; for example source url, type click and
        // key a<b give key="a&lt;b" after source="url" type="click".
        content.append("<event ").append("source=\"").append(escapeAttribute(source)).append("\" ")
                .append("type=\"").append(escapeAttribute(type)).append("\" ")
                .append("key=\"").append(escapeAttribute(key)).append("\" />");

        return content.toString();
    }

    /**
     * 转义XML特殊字符，& 须最先处理
     */
    private static String escapeAttribute(String value) {
        // A null value stays null, and StringBuilder.append then writes the text "null" into the
        // attribute.
        if (value == null) {
            return null;
        }
        // Example: a&"b becomes a&amp;&quot;b. Escaping & first keeps the later entities from
        // being escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
