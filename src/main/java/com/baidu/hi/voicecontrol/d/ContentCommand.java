/*
 * Holds the three string fields of a content instruction behind plain accessors; each is null
 * until set.
 */
package com.baidu.hi.voicecontrol.d;

/**
 * 内容（网页搜索）指令: the channel, the text to look for and its source.
 */
public class ContentCommand extends BaseCommand {
    private String channel;
    private String content;
    private String source;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Unset fields print as "null", as string concatenation does.
        return "ContentCommand{" + "channel=" + channel + ", " + "content=" + content + ", " + "source=" + source + '}';
    }
}
