/*
 * Writes XML through the XmlSerializer API to one Writer, keeping a stack of open element names
 * and a flag for a start tag still missing its '>'. startTag writes '<name' and leaves the tag
 * open so attribute can add to it. The next content call closes it with '>', while an endTag that
 * comes first writes ' />' instead. endTag checks the name against the top of the stack, and
 * endDocument closes every open element before flushing. Text and attribute values go through
 * escape.
 */
package com.baidu.hi.xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * 生成命令报文用的 XML 写出器：不写 XML 声明（除非调用 startDocument），
 * 没有内容的元素写成 &lt;a/&gt;，属性值和文本里的 &amp; &lt; &gt; &quot; &#39; 转义。不支持名字空间前缀。
 */
public class XmlSerializerImpl implements XmlSerializer {

    private Writer writer;
    /**
     * Stack of open element names, innermost last; endTag, getDepth and getName read it.
     */
    private final List<String> openTags = new ArrayList<>();
    /**
     * 当前开始标签还没有写出 "&gt;"
     */
    private boolean pendingStartTag;

    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        // A null encoding falls back to UTF-8.
        setOutput(encoding == null ? new OutputStreamWriter(os, "UTF-8") : new OutputStreamWriter(os, encoding));
    }

    @Override
    public void setOutput(Writer writer) {
        this.writer = writer;
        // Clearing the stack and the flag lets one instance start fresh on a new output.
        openTags.clear();
        pendingStartTag = false;
    }

    private Writer out() {
        if (writer == null) {
            throw new IllegalStateException("setOutput() must be called first");
        }
        return writer;
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        out().write("<?xml version='1.0' encoding='" + (encoding == null ? "UTF-8" : encoding) + "'");
        if (standalone != null) {
            writer.write(" standalone='" + (standalone ? "yes" : "no") + "'");
        }
        writer.write(" ?>");
    }

    /**
     * 关闭所有未结束的元素并刷新输出
     */
    @Override
    public void endDocument() throws IOException {
        while (!openTags.isEmpty()) {
            // Pops innermost first: with a and b open, it writes the end of b, then a.
            endTag(null, openTags.get(openTags.size() - 1));
        }
        flush();
    }

    private void closePendingStartTag() throws IOException {
        // Writing '>' only when content follows is what lets attribute add to the tag and endTag
        // choose the empty form.
        if (pendingStartTag) {
            out().write('>');
            pendingStartTag = false;
        }
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        closePendingStartTag();
        out().write('<');
        writer.write(name);
        openTags.add(name);
        pendingStartTag = true;
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        // Attributes may only be written while the start tag is still open, before any content.
        if (!pendingStartTag) {
            throw new IllegalStateException("attribute() must follow startTag(): " + name);
        }
        out().write(' ');
        writer.write(name);
        writer.write("=\"");
        escape(value == null ? "" : value, true);
        writer.write('"');
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        // Only the innermost name can be ended: with a and b open, endTag("a") throws and writes
        // nothing.
        if (openTags.isEmpty() || !openTags.get(openTags.size() - 1).equals(name)) {
            throw new IllegalArgumentException("endTag(" + name + ") does not match " + openTags);
        }
        openTags.remove(openTags.size() - 1);
        // With no content since startTag the element is written empty, so startTag("a") then
        // endTag("a") gives <a />.
        if (pendingStartTag) {
            out().write(" />");
            pendingStartTag = false;
        } else {
            out().write("</");
            writer.write(name);
            writer.write('>');
        }
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        closePendingStartTag();
        escape(text == null ? "" : text, false);
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        return text(new String(buf, start, len));
    }

    @Override
    public void cdsect(String text) throws IOException {
        closePendingStartTag();
        out().write("<![CDATA[");
        // A literal ]]> would end the section early, so it is split across two sections: "a]]>b"
        // becomes <![CDATA[a]]]]><![CDATA[>b]]>.
        writer.write(text.replace("]]>", "]]]]><![CDATA[>"));
        writer.write("]]>");
    }

    @Override
    public void entityRef(String text) throws IOException {
        closePendingStartTag();
        out().write('&');
        writer.write(text);
        writer.write(';');
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        closePendingStartTag();
        out().write("<?");
        writer.write(text);
        writer.write("?>");
    }

    @Override
    public void comment(String text) throws IOException {
        closePendingStartTag();
        out().write("<!--");
        writer.write(text);
        writer.write("-->");
    }

    @Override
    public void docdecl(String text) throws IOException {
        out().write("<!DOCTYPE");
        writer.write(text);
        writer.write('>');
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        closePendingStartTag();
        out().write(text);
    }

    @Override
    public void flush() throws IOException {
        // A pending start tag is closed with '>', so a later endTag writes </name> rather than the
        // empty form.
        closePendingStartTag();
        if (writer != null) {
            writer.flush();
        }
    }

    /**
     * Quotes are escaped only in attributes, whose values this class wraps in double quotes; text
     * keeps them as they are.
     */
    private void escape(String s, boolean attribute) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    writer.write("&amp;");
                    break;
                case '<':
                    writer.write("&lt;");
                    break;
                case '>':
                    writer.write("&gt;");
                    break;
                case '"':
                    writer.write(attribute ? "&quot;" : "\"");
                    break;
                case '\'':
                    writer.write(attribute ? "&#39;" : "'");
                    break;
                default:
                    writer.write(c);
                    break;
            }
        }
    }

    @Override
    public int getDepth() {
        return openTags.size();
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getName() {
        return openTags.isEmpty() ? null : openTags.get(openTags.size() - 1);
    }

    @Override
    public void setPrefix(String prefix, String namespace) {
        throw new UnsupportedOperationException("namespaces are not supported");
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return null;
    }

    @Override
    public void setFeature(String name, boolean state) {
        throw new IllegalStateException("unsupported feature " + name);
    }

    @Override
    public boolean getFeature(String name) {
        return false;
    }

    @Override
    public void setProperty(String name, Object value) {
        throw new IllegalStateException("unsupported property " + name);
    }

    @Override
    public Object getProperty(String name) {
        return null;
    }
}
