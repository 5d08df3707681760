/*
 * Base for every protocol request: subclasses supply a protocol, method and version, add headers
 * in their constructors, and implement buildContent for the body. The constructor resolves the
 * ProtocolType and takes a sequence id from NetManager once, so each instance keeps one seq.
 * buildRequest calls buildContent, stores the result in content, and lays out a status line,
 * method, length and type lines, custom headers, a blank line, then the body.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.bean.parser.ProtocolType;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * base command
 */
public abstract class ProtocolCommand {

    /**
     * Insertion order is not kept, so header lines appear in HashMap order; putting a name twice
     * keeps the last value.
     */
    public final Map<String, String> headers = new HashMap<String, String>();

    public int seq;

    public String content;

    final String protocol;

    final String command;

    String version;

    public final ProtocolType protocolType;

    private final String contentType = "text";

    //需要回复的
    private boolean responseExpected = true;

    private long sendTime;

    private long timeout;
    private long logId;

    protected ProtocolCommand(String protocol, String command, String version) {
        this.protocol = protocol;
        this.command = command;
        this.version = version;
        this.protocolType = ProtocolType.valueOf(protocol, command);
        seq = NetManager.allocateSeqId();
    }

    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * @Description generate request proto
     * @return request proto string
     * @throws Exception
     */
    public String buildRequest() throws Exception {
        // content is rebuilt on every call, so any side effects in a subclass's buildContent run
        // again with each build.
        content = buildContent();
        final StringBuilder sb = new StringBuilder();
        // For protocol user, version 2.0 and seq 7, the first line is "user 2.0 R 7".
        sb.append(protocol).append(' ').append(version).append(' ').append('R').append(' ')
                .append(seq)
                .append('\n');
        if (StringUtil.hasNonBlankText(command)) {
            sb.append("method:").append(command).append('\n');
        }
        if (StringUtil.hasNonBlankText(content)) {
            // The length counts bytes in the platform default charset, not characters.
            sb.append("content-length").append(":").append(content.getBytes().length)
                    .append('\n');
            sb.append("content-type").append(":").append(contentType).append('\n');
        }
        final Iterator<String> keyIt = headers.keySet().iterator();
        while (keyIt.hasNext()) {
            final String key = keyIt.next();
            sb.append(key).append(":").append(headers.get(key)).append('\n');
        }
        // "\r\n" ends the header block, and the body, if any, follows it directly.
        sb.append("\r\n");
        if (StringUtil.hasNonBlankText(content)) {
            sb.append(content);
        }
        return sb.toString();
    }

    /**
     * Marks the request by adding xp-type:1; hasXpType checks only that the key exists.
     */
    public void markXpType() {
        putHeader("xp-type", "1");
    }

    public boolean hasXpType() {
        return headers.containsKey("xp-type");
    }

    /**
     * @Description build the xml package
     * @return xml package string
     */
    protected abstract String buildContent() throws Exception;

    @Override
    public String toString() {
        return protocol + ' ' + version + ' ' + 'R' + ' ' + seq + ' ' + "method:" + command;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
