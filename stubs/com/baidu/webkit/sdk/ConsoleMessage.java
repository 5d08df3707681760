// Stand-in for com.baidu.webkit.sdk.ConsoleMessage, the maker's web view SDK: one line that a
// page wrote to its console.
package com.baidu.webkit.sdk;

public class ConsoleMessage {
    public enum MessageLevel {
        TIP, LOG, WARNING, ERROR, DEBUG
    }

    private final MessageLevel level;
    private final String message;
    private final String sourceId;
    private final int lineNumber;

    public ConsoleMessage(String message, String sourceId, int lineNumber, MessageLevel level) {
        this.message = message;
        this.sourceId = sourceId;
        this.lineNumber = lineNumber;
        this.level = level;
    }

    /** The same message as the android web view reported it. */
    public ConsoleMessage(android.webkit.ConsoleMessage message) {
        this(message.message(), message.sourceId(), message.lineNumber(),
                MessageLevel.valueOf(message.messageLevel().name()));
    }

    public MessageLevel messageLevel() {
        return level;
    }

    public String message() {
        return message;
    }

    public String sourceId() {
        return sourceId;
    }

    public int lineNumber() {
        return lineNumber;
    }
}
