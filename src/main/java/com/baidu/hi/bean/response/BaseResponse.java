package com.baidu.hi.bean.response;

import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class BaseResponse implements Cloneable {

    /**
     * Matches a single space only, so content-length values lose spaces but keep any tabs.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile(" ", Pattern.CASE_INSENSITIVE);
    /**
     * Decoded body text, filled lazily by getXml or assigned directly by subclasses and setXml.
     */
    protected String xml;
    // 以下为header中的内容
    public String superCommand;
    public String command = "";
    public String type;
    public String version;
    public Integer seq;
    public int contentLength;
    public String contentType;
    /**
     * Stays -1 when no code header line is present.
     */
    public int code = -1;
    public String rawHeader;
    protected byte[] rawBytes = null;
    /**
     * Byte offset of the first CRLF CRLF in data. It is -1 when no separator exists or when the
     * instance was not built by parse.
     */
    private int headerEnd = -1;
    /**
     * Holds header lines whose names parse does not handle; every getter removes the entry it
     * reads.
     */
    private Map<String, String> headers = new HashMap<>();

    private byte[] data;
    private long logId;

    /**
     * Delegates to copy, so a clone gets its own header map.
     */
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public BaseResponse() {
    }

    /**
     * Copies only the start-line fields and the known header fields. xml, data, the header map,
     * headerEnd and logId keep their defaults, so a subclass must fetch them from the source
     * through getXml, getRawBytes, getString and setLogId.
     */
    protected BaseResponse(BaseResponse baseResponse) {
        superCommand = baseResponse.superCommand;
        command = baseResponse.command;
        type = baseResponse.type;
        version = baseResponse.version;
        seq = baseResponse.seq;
        contentLength = baseResponse.contentLength;
        contentType = baseResponse.contentType;
        code = baseResponse.code;
    }

    /**
     * Returns null only when the first line lacks exactly four parts; a non-numeric content-length
     * or code throws NumberFormatException out of this method.
     */
    public static BaseResponse parse(byte[] response) {

        BaseResponse baseResponse = new BaseResponse();
        baseResponse.data = response;
        // ASCII decoding maps one byte to one char, so the index is also the byte offset. For
        // example, a 40-byte header gives headerEnd 40, and the body starts at byte 44.
        baseResponse.headerEnd = new String(response, Charset.forName("ASCII")).indexOf("\r\n\r\n"); //headend未找到时结果是-1
        if (baseResponse.headerEnd != -1) {
            baseResponse.rawHeader = new String(response, 0, baseResponse.headerEnd);
        } else {
            // With no separator the whole packet counts as header, and both body getters return
            // null.
            baseResponse.rawHeader = new String(response);
        }
        int i = 0;
        for (String line : baseResponse.rawHeader.split("\r\n")) {
            String[] lineSplits;
            // Only the first line is the start line; i is bumped after it, so every later line
            // takes the name:value branch.
            if (i == 0) {
                lineSplits = line.split(" ");
                // The start line must split on single spaces into superCommand, version, type and
                // seq. A double space adds an empty token, so "a  b c d" gives five parts and the
                // whole packet is rejected.
                if (lineSplits.length != 4) {
                    LogUtil.e("BaseResponse", "error Response!");
                    return null;
                }
                baseResponse.superCommand = lineSplits[0];
                baseResponse.version = lineSplits[1];
                baseResponse.type = lineSplits[2];
                try {
                    baseResponse.seq = Integer.valueOf(lineSplits[3].trim());
                } catch (final NumberFormatException e) {
                    // An unparsable seq becomes 0 instead of rejecting the packet.
                    baseResponse.seq = 0;
                    LogUtil.E("BaseResponse", e.getLocalizedMessage());
                } catch (final Exception e) {
                    LogUtil.e("BaseResponse", "", e);
                }
                i++;
            } else {
                lineSplits = line.split(":");
                // A line must split on ":" into exactly two parts. A value holding another colon,
                // or a line like "a:" (the trailing empty part is dropped, leaving one), is logged
                // and skipped.
                if (lineSplits.length != 2) {
                    // malform response
                    LogUtil.e("BaseResponse", "协议错误！malform line");
                    continue;
                }
                switch (lineSplits[0].trim()) {
                    case "method":
                        baseResponse.command = lineSplits[1].trim();
                        break;
                    case "content-type":
                        // The value is stored untrimmed, so "content-type: text" gives " text",
                        // which does not match "text" in describe.
                        baseResponse.contentType = lineSplits[1];
                        break;
                    case "content-length":
                        final String value = lineSplits[1];
                        if (StringUtil.isNotBlank(value)) {
                            // For example, " 120" becomes 120.
                            baseResponse.contentLength = Integer.parseInt(WHITESPACE_PATTERN.matcher(value).replaceAll(""));
                        } else {
                            baseResponse.contentLength = 0;
                        }
                        break;
                    case "code":
                        baseResponse.code = Integer.parseInt(lineSplits[1].trim());
                        break;
                    default:
                        // Name and value are stored as split, so "msgid: 5" is kept as " 5". The
                        // typed getters trim it, but getString returns it as is.
                        baseResponse.headers.put(lineSplits[0], lineSplits[1]);
                }
            }
        }
        return baseResponse;
    }


    @VisibleForTesting
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("BaseResponse [superCommand=");
        sb.append(superCommand);
        sb.append(", command=");
        sb.append(command);
        sb.append(", type=");
        sb.append(type);
        sb.append(", version=");
        sb.append(version);
        sb.append(", seq=");
        sb.append(seq);
        sb.append(", contentLength=");
        sb.append(contentLength);
        sb.append(", contentType=");
        sb.append(contentType);
        sb.append(", code=");
        sb.append(code);
        sb.append(", xml=");
        sb.append(xml != null ? xml.replace("\n", " ") : "null");
        sb.append(", responseHead=");
        sb.append(headers);
        sb.append("]");
        return sb.toString();
    }

    public BaseResponse copy() throws CloneNotSupportedException {
        BaseResponse resp = (BaseResponse) super.clone();
        // super.clone shares data and the other references. The header map is replaced so that
        // reads, which remove entries, on one copy do not drain the other.
        resp.headers = new HashMap<>();
        resp.headers.putAll(headers);
        return resp;
    }

    public String getString(String name) {
        return getValue(headers, name);
    }

    public String getStringOr(String name, String defaultValue) {
        return getValueOr(headers, name, defaultValue);
    }


    public long getLong(String name) {
        return getLongValueOr(headers, name, 0);
    }

    public long getLongOr(String name, long defaultValue) {
        return getLongValueOr(headers, name, defaultValue);
    }

    public int getInt(String name) {
        return getIntValueOr(headers, name, 0);
    }

    public int getIntOr(String name, int defaultValue) {
        return getIntValueOr(headers, name, defaultValue);
    }

    public boolean getBoolean(String name) {
        return getBoolValueOr(headers, name, false);
    }


    /**
     * A null or empty map gives null. Otherwise the entry is removed, so a second call for the
     * same name gives null.
     */
    private static String removeValue(Map<String, String> headers, String name) {
        return headers == null || headers.isEmpty() ? null : headers.remove(name);
    }

    protected String getAttrOrNull(XmlPullParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        // Returns null whenever StringUtil.isNotEmpty rejects the value.
        return !StringUtil.isNotEmpty(value) ? null : value;
    }

    protected String getAttrNonBlank(XmlPullParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        // Returns null whenever StringUtil.isNotBlank rejects the value.
        return !StringUtil.isNotBlank(value) ? null : value;
    }

    protected static String getValue(Map<String, String> header, String name) {
        return getValueOr(header, name, null);
    }

    /**
     * The default applies only when the name is absent; a present empty string is returned as is.
     */
    protected static String getValueOr(Map<String, String> header, String name, String defaultValue) {
        final String value = removeValue(header, name);
        return value != null ? value : defaultValue;
    }

    /**
     * 将特定字符串解析为整数
     *
     * @param value        需要转化为整数的字符串
     * @param defaultValue 默认值
     * @return 转化为整数后的结果
     */
    static int parseIntOr(String value, final int defaultValue) {
        // For example, " 42 " gives 42. "4x" is logged and gives defaultValue, and null or empty
        // gives defaultValue without a log.
        int result = defaultValue;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Integer.parseInt(value.trim());
            } catch (final NumberFormatException e) {
                LogUtil.e("BaseResponse", "NumberFormatException:" + value);
            }
        }
        return result;
    }

    protected static int getIntAttr(XmlPullParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        return parseIntOr(value, 0);
    }

    protected static int getIntAttrOr(XmlPullParser parser, String name,
                                      int defaultValue) {
        final String value = parser.getAttributeValue(null, name);
        return parseIntOr(value, defaultValue);
    }

    protected static int getIntValueOr(Map<String, String> headers,
                                       String name, int defaultValue) {
        final String value = removeValue(headers, name);
        return parseIntOr(value, defaultValue);
    }

    /**
     * Works like parseIntOr but does not log: "x" gives defaultValue.
     */
    private static long parseLongOr(String value, long defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value.trim());
            } catch (final NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    protected static long getLongAttr(XmlPullParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        return parseLongOr(value, 0);
    }

    protected static long getLongValueOr(Map<String, String> headers,
                                         String name, long defaultValue) {
        final String value = removeValue(headers, name);
        return parseLongOr(value, defaultValue);
    }

    private static boolean parseBoolOr(String value, boolean defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            // Any non-empty value is true only if it trims to "true" in any case, and false
            // otherwise, even when defaultValue is true.
            return "true".equalsIgnoreCase(value.trim());
        } else {
            return defaultValue;
        }
    }

    /**
     * Not trimmed and has no default: an absent attribute or " true" gives false.
     */
    Boolean getBoolAttr(XmlPullParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        return "true".equalsIgnoreCase(value);
    }

    protected static boolean getBoolValueOr(Map<String, String> headers, String name, boolean defaultValue) {
        final String value = removeValue(headers, name);
        return parseBoolOr(value, defaultValue);
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(final long logId) {
        this.logId = logId;
    }

    /**
     * 取得body的原始字节
     * 不进行xml转换的处理方式，用于二进制格式的消息体，如消息同步应答
     *
     * @return 返回body的原生字节数据，无内容返回null
     */
    public byte[] getRawBytes() {
        // headerEnd is checked before the cache, so an instance built with the protected
        // constructor returns null even after a subclass assigns rawBytes.
        if (headerEnd == -1) {
            return null;
        }
        if (rawBytes == null) {
            // For example, a 100-byte packet with headerEnd 40 gives a 56-byte body copied from
            // offset 44.
            rawBytes = new byte[data.length - 4 - headerEnd];
            System.arraycopy(data, headerEnd + 4, rawBytes, 0,
                    rawBytes.length);
        }
        return rawBytes;
    }

    public String getXml() {

        if (xml == null) {
            if (headerEnd == -1) {
                return null;
            }

            // The body is decoded with the platform default charset.
            String contentString = new String(data, headerEnd + 4, data.length - 4 - headerEnd);
            // Emoji entities are removed only for these two commands, and always before hex
            // entities, which are removed for every command.
            if ("msg_notify".equals(command)
                    || "tmsg_request".equals(command)) {
                contentString = StringUtil.removeEmojiEntities(contentString);
            }
            contentString = StringUtil.removeHexEntities(contentString);
            // The result is cached: later calls skip decoding, and setXml can replace it.
            xml = contentString;
        }
        return xml;
    }

    public String peekXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String describe() {
        // A "text" content type prints the whole packet with its header; any other type prints
        // only the header.
        return "text".equals(contentType) ? "response.xml[UTF-8]:\n" + new String(data) : "response.header[UTF-8]:\n" + rawHeader;
    }

}
