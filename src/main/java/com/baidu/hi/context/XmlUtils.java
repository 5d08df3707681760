/*
 * Writes XML text into a StringBuilder and reads XML back into a DataBus tree. The static helpers
 * append a declaration, then elements whose text passes through escapeXml, all into the caller's
 * builder. parseXml walks pull-parser events. For each element it turns the attributes into string
 * properties of a new DataBus, hangs that node under the node of its enclosing element, and keeps
 * a stack of open elements. It returns the node that holds the first-level children, so the root
 * element's own attributes don't reach the result.
 */
package com.baidu.hi.context;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML工具类
 */
public class XmlUtils {

    /**
     * 转化不被XML容许的字符
     *
     * @param builder : StringBuilder
     * @param text    : String
     */
    public static void escapeXml(final StringBuilder builder,
                                 final String text) {
        // Null or empty text appends nothing.
        if (text == null || text.length() == 0) {
            return;
        }

        final int textLength = text.length();
        final char[] charArray = new char[textLength];
        text.getChars(0, textLength, charArray, 0);

        for (final char ch : charArray) {
            // Only these five characters are replaced, so a<b"c becomes a&lt;b&quot;c; every other
            // character is copied as it is.
            switch (ch) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\'':
                    builder.append("&#39;");
                    break;
                default:
                    builder.append(ch);
                    break;
            }
        }
    }

    /**
     * 构造XML描述
     *
     * @param ret  StringBuilder
     * @param code String
     */
    public static void appendXmlDeclaration(final StringBuilder ret,
                                            final String code) {
        String encoding = code;
        // A null or empty encoding falls back to UTF-8, giving <?xml version="1.0"
        // encoding="UTF-8"?> followed by a newline.
        if (encoding == null || encoding.length() == 0) {
            encoding = "UTF-8";
        }
        ret.append("<?xml version=\"1.0\" encoding=\"");
        ret.append(encoding);
        ret.append("\"?>\n");
    }


    /**
     * 增加一个元素的数据段落
     *
     * @param ret  StringBuilder
     * @param tab  String
     * @param name String
     * @param data String
     */
    public static void appendElement(final StringBuilder ret,
                                     final String tab, final String name, final String data) {
        // Null or empty data writes no element at all, not even an empty tag.
        if (data == null || data.length() == 0) {
            return;
        }
        if (tab != null && tab.length() != 0) {
            ret.append(tab);
        }
        // With tab "  ", name "id" and data "1&2" this writes "  <id>1&amp;2</id>" and a newline;
        // only the data is escaped, not the name.
        ret.append("<");
        ret.append(name);
        ret.append(">");
        escapeXml(ret, data);
        ret.append("</");
        ret.append(name);
        ret.append(">\n");
    }

    /**
     * 解析XML,返回本数据类
     *
     * @param text String
     * @return DataBus
     */
    public DataBus parseXml(final String text) {
        // Null input yields null; any other input yields a DataBus, which may be empty.
        if (text == null) {
            return null;
        }


        DataBus parent = new DataBus();//文档根元素挂在此节点上
        DataBus rootTemp = new DataBus();

        String rootName = null;
        // Trimming drops leading whitespace, which XML does not allow before a declaration.
        final StringReader reader = new StringReader(text.trim());
        try {
            final XmlPullParser parser = XmlPullParserFactory
                    .newInstance().newPullParser();
            parser.setInput(reader);
            final List<DataBus> nodeQueue = new ArrayList<DataBus>();
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // getName is null for the document-start event, so rootName becomes the first
                // element's name. A nested element with that same name also skips the empty-text
                // marker below.
                String name = parser.getName();
                if (rootName == null) {
                    rootName = name;
                }
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        DataBus node = new DataBus();
                        final int count = parser.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            final String value = parser.getAttributeValue(i);
                            final String field = parser.getAttributeName(i);
                            node.putString(field, value);
                        }

                        // 增加元素
                        if (nodeQueue.size() != 0) {
                            // The parent is the node of the innermost open element; first-level
                            // elements go under rootTemp.
                            parent = nodeQueue.size() == 1 ? rootTemp
                                    : nodeQueue.get(nodeQueue.size() - 1);
                        }
                        // The root element, seen while the stack is empty, hangs under the initial
                        // parent, which is never returned.
                        DataBus source = parent.addChild(name, node);
                        // 空的XML段落认为是正文
                        if (node.isEmpty() && !name.equals(rootName)) {
                            source.putString(name, "");
                        }

                        if (nodeQueue.size() == 1) {
                            // 第一层子元素所在的节点作为结果
                            rootTemp = parent;
                        }
                        // nodeQueue mirrors the open elements. It is pushed after the child is
                        // attached and popped at END_TAG.
                        nodeQueue.add(source);

                        break;

                    case XmlPullParser.END_TAG:
                        // Text and other events change nothing; only start and end tags move the
                        // stack.
                        nodeQueue.remove(nodeQueue.size() - 1);
                        break;
                }
                parser.next();
            }

            return rootTemp;
        } catch (XmlPullParserException ex) {
            // On any failure the trace is printed and the loop ends, and the partial tree in
            // rootTemp is returned below instead of an error.
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return rootTemp;
    }
}
