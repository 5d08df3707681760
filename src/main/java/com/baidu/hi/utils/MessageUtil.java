/*
 * Turns a chat message's XML body into a list of maps, one per displayable piece, and turns reply
 * and quote markers in plain text back into display strings. parseMessageXml walks the XML with a
 * pull parser, reads the cfn and cf attributes of each start tag, and hands the tag to
 * dispatchTag, which routes it by name to one parse method. The parse methods share two outputs:
 * the result list and a StringBuilder of pending text. Image, face and similar methods flush that
 * text into a MSG_TEXT item before adding their own item, so the order is kept. skipToStartTag and
 * skipElement move the shared parser, and each handler must leave it where the main loop's next()
 * continues correctly. getContentFromReply and buildReplySummary read back the reply and quote
 * markers that parseReplyTag writes.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.CloudFile;
import com.baidu.hi.emoji.EmojiTable;
import com.baidu.hi.emoji.ReplyTextFormatter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageUtil {

    /**
     * cfn values that mark a typed wrapper element. For these, parseMessageXml looks at the first
     * child tag, and after one is seen a following cfn 0 or 999 element is skipped. 9 is not
     * listed, so a cfn of 9 takes the generic branch.
     */
    private static final List<Integer> msgTypes = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 10);

    /**
     * Searched in this order by getCfAttrValue. The first non-empty one wins, so cf takes
     * precedence over cf2 and so on.
     */
    private static final List<String> cfAttributeNames = Arrays.asList("cf",
            "cf2", "cf3", "cf4", "cf5", "cf6", "cf7", "cf8", "cf9", "cf10");
    
    /** 引用消息的正则表达式 */
    public static final Pattern quotePattern = Pattern.compile("\\{引用:\"(.*?)\"(\\s参数:\"([0-9]*:*[0-9]*)\")*\\}");
    /** 回复消息的正则表达式 */
    public static final Pattern replyPattern = Pattern.compile("\\{回复:\"(.*?)\"(\\s参数:\"([0-9]*:*[0-9]*)\")*\\}");

    /**
     * parse the protoxml data
     * 
     * @param ctx
     *            context information
     * @param xml
     *            the protoxml data
     * @return List<Map<String, Object>> data model, or null if xml is null
     */
    public static List<Map<String, Object>> parseMessageXml(Context ctx, final String xml) {
        // Created before the null check, but a null xml still returns null rather than this empty
        // list.
        List<Map<String, Object>> vs = new ArrayList<>();

        if (xml == null) {
            LogUtil.i("MessageUtil", "XML 解析失败，xml 为空");
            return null;
        }

        // Literal CR and LF become character references so that line breaks inside attribute
        // values such as c survive. XML attribute-value normalization would otherwise turn them
        // into spaces. This escaped string is also what the whole-message handlers store.
        String trimedXml = xml.trim()
                .replace("\n", "&#10;").replace("\r", "&#13;");
        Reader readder = null;
        StringBuilder textBuffer = new StringBuilder();
        // Grows only from text and url tags whose parse method returns non-null, which happens for
        // cf "1". At the end it is copied as FIT_TEXT onto every item.
        String msgFitText = "";
        // Set to the whole message when a cfn outside msgTypes is met, then copied as MSG_CFN_XML
        // onto every item.
        String cfnXML = null;
        // Shadows the static msgTypes, which is therefore written MessageUtil.msgTypes below.
        // Holds at most one entry: the last cfn seen on a typed element. Elements without cfn
        // clear it.
        LinkedList<Integer> msgTypes = new LinkedList<Integer>();

        try {
            // Set by the msg end tag and ends the loop without reading further events.
            boolean msgEnded = false;
            String cf = "0";
            String tag = null;
            // Set only for cfn 8, which stores the whole message and stops the walk.
            boolean stopParsing = false;
            
            readder = new StringReader(trimedXml.trim());
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(readder);

            int eventType = parser.getEventType();
            
            // Each pass handles the current event, then advances once. Handlers that call
            // skipElement leave the parser on the element's end tag, so the next() at the bottom
            // moves past it. Handlers that do not skip let the loop visit their child tags as
            // ordinary start tags.
            while (eventType != XmlPullParser.END_DOCUMENT && !stopParsing) {

                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // The msg root is not dispatched. The parser moves to the next start tag, and
                    // the cfn and cf lookups below read that tag's attributes.
                    if ("msg".equals(parser.getName())) {
                        MessageUtil.skipToStartTag(parser);
                    }

                    // cfn is read before cf, and cf stays "0" whenever cfn is present, so the cf
                    // attributes only apply to elements without cfn. A non-numeric cfn throws
                    // NumberFormatException, which is not among the exceptions caught below, so it
                    // leaves this method.
                    int cfn = MessageUtil.getCfnAttr(parser, -1);
                    cf = "0";

                    if (cfn == -1) {
                        cf = MessageUtil.getCfAttrValue(parser, "0");
                    }
                    // With no cfn the tag is ordinary. It also resets the typed-element history,
                    // so a later cfn 0 element is dispatched again.
                    if (cfn == -1) {
                        msgTypes.clear();
                        msgFitText = MessageUtil.dispatchTag(ctx, cf, msgFitText,
                                trimedXml, parser, vs, textBuffer);
                    } else if (cfn == 0 || cfn == 999) {
                        // A cfn 0 or 999 element that follows a typed element is skipped whole;
                        // otherwise it is dispatched as an ordinary tag. Example: an element with
                        // cfn 1 whose first child is video, followed by a sibling with cfn 0,
                        // yields the MSG_VIDEO item and nothing for the sibling.
                        int prevMsgType = msgTypes.isEmpty() ? -1 : msgTypes.getLast();
                        if (prevMsgType > -1 && MessageUtil.msgTypes.contains(prevMsgType)) {
                            MessageUtil.skipElement(parser);
                            break;
                        }

                        msgFitText = dispatchTag(ctx, cf, msgFitText, trimedXml, parser, vs, textBuffer);
                    } else if (cfn > -1 && MessageUtil.msgTypes.contains(cfn)) {
                        msgTypes.clear();
                        msgTypes.add(cfn);

                        // Moves into the wrapper. The tests below read the child's name, so the
                        // wrapper element itself is never dispatched.
                        MessageUtil.skipToStartTag(parser);
                        String name = parser.getName();
                        if ("video".equals(name)) {
                            // These four branches store the whole message text, not just this
                            // element. They then skip the child so its content is not dispatched
                            // as text.
                            MessageUtil.addVideoMsg(trimedXml, vs);
                            MessageUtil.skipElement(parser);
                        } else if ("bos_file".equals(name)) {
                            MessageUtil.addBosFileMsg(trimedXml, vs);
                            MessageUtil.skipElement(parser);
                        } else if ("luckymoney".equals(name)) {
                            MessageUtil.addLuckyMoneyMsg(trimedXml, vs);
                            MessageUtil.skipElement(parser);
                        } else if ("namecard".equals(parser.getName())) {
                            MessageUtil.addNameCardMsg(trimedXml, vs);
                            MessageUtil.skipElement(parser);
                        } else {
                            // at_all appends the all-members marker and then falls through to
                            // dispatch, which ignores the at_all tag name.
                            if ("at_all".equals(parser.getName())) {
                                MessageUtil.appendAtAll(textBuffer);
                            }

                            // cfn 8 ends parsing. Text gathered so far is still flushed after the
                            // loop, but later elements are never read.
                            if (cfn == 8) {
                                MessageUtil.addNewEngineMsg(trimedXml, vs);
                                MessageUtil.skipElement(parser);
                                stopParsing = true;
                                break;
                            }

                            msgFitText = MessageUtil.dispatchTag(ctx, cf, msgFitText,
                                    trimedXml, parser, vs, textBuffer);
                        }
                    } else if (!MessageUtil.msgTypes.contains(cfn)) {
                        msgTypes.clear();
                        msgTypes.add(cfn);
                        msgFitText = MessageUtil.dispatchTag(ctx, cf, msgFitText,
                                trimedXml, parser, vs, textBuffer);
                        cfnXML = trimedXml;
                        MessageUtil.skipElement(parser);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    // Only the msg end tag stops the walk; end tags of children are ignored.
                    if ("msg".equals(tag)) {
                        msgEnded = true;
                    }
                    break;
                default:
                    break;
                }

                if (msgEnded) {
                    break;
                }
                eventType = parser.next();
            }
            readder.close();

        } catch (XmlPullParserException | IOException e) {
            // Parse errors are logged and swallowed. The method then returns the pieces collected
            // before the error, plus any pending text.
            LogUtil.e("MessageUtil", "", e);
        }

        // Flushes text that no later image, face or similar item flushed, so trailing text becomes
        // the last item.
        if (textBuffer.length() != 0) {
            Map<String, Object> onePieceMSg = new HashMap<String, Object>();
            onePieceMSg.put("MSG_TEXT", textBuffer.toString());
            vs.add(onePieceMSg);
        }

        // FIT_TEXT and MSG_CFN_XML go onto every item, including the one just flushed. An empty
        // result list gets neither.
        if (!TextUtils.isEmpty(msgFitText)) {
            for (Map<String, Object> msgItem : vs) {
                msgItem.put("FIT_TEXT", msgFitText);
            }
        }

        if (!TextUtils.isEmpty(cfnXML)) {
            for (Map<String, Object> msgItem : vs) {
                msgItem.put("MSG_CFN_XML", cfnXML);
            }
        }

        return vs;
    }

    /**
     * get integer value of the attribute named cfn
     * 
     * @param parser
     *            protoxml parser
     * @param defaultValue
     *            default value
     * @return integer value
     */
    public static int getCfnAttr(final XmlPullParser parser, final int defaultValue) {
        // A missing or empty cfn gives defaultValue. parseMessageXml passes -1 so that absence can
        // be told apart from cfn 0.
        String cfnValue = parser.getAttributeValue(null, "cfn");
        return TextUtils.isEmpty(cfnValue) ? defaultValue : Integer.parseInt(cfnValue);
    }

    /**
     * get the value of the first non-empty attribute among cf,cf2,cf3,...,cf10
     * 
     * @param parser
     *            protoxml parser
     * @param defaultValue
     *            default value
     * @return string value
     */
    public static String getCfAttrValue(final XmlPullParser parser, final String defaultValue) {
        String cf = defaultValue;
        // Example: cf="" and cf3="2" give "2", because an attribute that is present but empty is
        // passed over. With none set, the default comes back.
        for (String element : cfAttributeNames) {
            String value = parser.getAttributeValue(null, element);
            if (value != null && value.length() > 0) {
                cf = value;
                break;
            }
        }
        return cf;
    }

    /**
     * dispatch the tag
     * 
     * @param cf
     *            cf value
     * @param msg
     *            msg string(parser will add to it if it is a text tag)
     * @param parser
     *            XmlPullParser used for parsing protoxml
     * @param vs
     *            List<Map<String, Object>> return value of parseMessageXml
     * @param textBuffer
     *            StringBuilder buffer content
     * @return the fit text with the text of this tag appended
     */
    private static String dispatchTag(Context ctx, final String cf, final String msg,
            final String protoxml, XmlPullParser parser, List<Map<String, Object>> vs,
            StringBuilder textBuffer) throws NumberFormatException, XmlPullParserException,
            IOException {
        // Routes by tag name. Names not listed leave the parser where it is, so the main loop goes
        // on to visit their children. Only the text and url branches feed the returned fit text.
        String tag = parser.getName();
        String fitTextRet = msg;

        if ("text".equals(tag)) {
            tag = parseTextTag(cf, parser, textBuffer);
            // A null return adds nothing. A cf 1 text without c returns an empty string, which
            // also adds nothing.
            fitTextRet += tag == null ? "" : tag;
        } else if ("face".equals(tag)) {
            parseFaceTag(cf, parser, vs, textBuffer);
        } else if ("url".equals(tag)) {
            tag = parseUrlTag(cf, parser, textBuffer);
            fitTextRet += tag == null ? "" : tag;
        } else if ("cface".equals(tag)) {
            parseCfaceTag(ctx, cf, parser, vs, textBuffer);
        } else if ("reply".equals(tag)) {
            parseReplyTag(cf, parser, textBuffer);
        } else if ("cloud_file".equals(tag)) {
            parseCloudFileTag(cf, parser, vs, textBuffer);
        } else if ("voice".equals(tag)
                || "hdvoice".equals(tag)) {
            parseVoiceTag(cf, parser, vs, textBuffer);
        } else if ("img".equals(tag)) {
            parseImgTag(cf, parser, vs, textBuffer);
        } else if ("appmsg".equals(tag)) {
            parseAppMsgTag(cf, parser, protoxml, vs, textBuffer);
        } else if ("sharemsg".equals(tag)) {
            parseShareMsgTag(cf, parser, protoxml, vs, textBuffer);
        } else if ("shareinfo".equals(tag)) {
            parseShareInfoTag(cf, parser, protoxml, vs, textBuffer);
        } else if ("todomsg".equals(tag)) {
            parseTodoMsgTag(cf, parser, protoxml, vs, textBuffer);
        } else if ("share_file".equals(tag)) {
            parseShareFileTag(cf, parser, protoxml, vs, textBuffer);
        } else if ("voip".equals(tag)) {
            parseVoipTag(cf, parser, vs, textBuffer);
        }
        return fitTextRet;
    }

    /**
     * parse text tag
     * 
     * @param cf
     *            cf string
     * @param parser
     *            protoxml parser
     * @param textBuffer
     *            StringBuilder buffer
     * @return result string
     */
    private static String parseTextTag(final String cf, XmlPullParser parser,
            final StringBuilder textBuffer) throws NumberFormatException, XmlPullParserException,
            IOException {
        String escapeMsg = null;
        // cf5="1" marks a mention and is checked before cf, so it wins whatever cf says. This
        // branch returns null, so mentions never reach the fit text.
        if ("1".equals(parser.getAttributeValue(null, "cf5"))) {
            // <text c="" cf5="1"><at imid="" />...</text>
            String text = parser.getAttributeValue(null, "c");
            // Moves to the next start tag. If that tag is not at, nothing is appended, and the
            // parser stays on it, so the main loop steps past that start tag without dispatching
            // it.
            MessageUtil.skipToStartTag(parser);
            String tag = parser.getName();
            if ("at".equals(tag)) {
                // A missing or non-numeric imid throws NumberFormatException, which propagates out
                // of parseMessageXml.
                final long imid = Long.valueOf(parser.getAttributeValue(null,
                        "imid"));
                if (imid > 0) {
                    // Example: imid 42 and c "@x" give {@:"42|x"}; the first character of c is
                    // dropped, here the at sign.
                    textBuffer.append("{@:\"").append(imid).append("|");
                    if (!TextUtils.isEmpty(text)) {
                        textBuffer.append(text, 1, text.length());
                    }
                    textBuffer.append("\"}");
                } else {
                    // A non-positive imid appends a literal at sign followed by c unchanged, so c
                    // "x" gives "@x".
                    textBuffer.append("@").append(text);
                }
            }
        } else if ("2".equals(cf)) {
            // cf 2 drops the element and all its children.
            MessageUtil.skipElement(parser);
        } else if ("1".equals(cf)) {
            // cf 1 is the only case that returns text. It returns the raw c value, or an empty
            // string when c is missing, while the buffer gets the escaped form.
            escapeMsg = parser.getAttributeValue(null, "c");
            textBuffer.append(StringUtil.escapeXmlBasic(escapeMsg == null ? "" : escapeMsg));
            if (escapeMsg == null) {
                escapeMsg = "";
            }
        } else if ("0".equals(cf)) {
            // In cf 0, c holds Base64 text when encoded is "true" in any letter case, and it is
            // decoded as UTF-8 before escaping. Any other cf value appends nothing and returns
            // null.
            String msg = parser.getAttributeValue(null, "c");
            String encoded = parser.getAttributeValue(null, "encoded");

            if ("true".equalsIgnoreCase(encoded)) {
                msg = new String(Base64.decode(msg, Base64.DEFAULT), "UTF-8");
            }

            textBuffer.append(msg == null ? "" : StringUtil.escapeXmlBasic(msg));
        }
        return escapeMsg;
    }

    /**
     * parse face tag
     * 
     * @param cf
     *            cf string
     * @param parser
     *            protoxml parser
     * @param vs
     *            List<Map<String, Object>>
     * @param textBuffer
     *            StringBuilder buffer
     */
    private static void parseFaceTag(final String cf, XmlPullParser parser,
            List<Map<String, Object>> vs, final StringBuilder textBuffer)
            throws XmlPullParserException, IOException {
        // Faces never add fit text. cf values other than "0" and "2" do nothing.
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            // id is preferred; face_id is read only when id is missing or empty.
            String index = parser.getAttributeValue(null, "id");
            if (index == null || index.length() == 0) {
                index = parser.getAttributeValue(null, "face_id");
            }
            if (index != null) {
                // Ids not starting with b or o are inline faces. The text at the same index in
                // faceTexts is appended, so faceIds and faceTexts must stay index-aligned. An
                // unknown id falls through to the bracketed name below.
                if (!index.startsWith("b") && !index.startsWith("o")) {
                    final List<String> strings = Arrays.asList(EmojiTable.faceIds);
                    final int i = strings.indexOf(index);
                    if (i != -1) {
                        textBuffer.append(EmojiTable.faceTexts[i]);
                        return;
                    }
                } else {

                    // b and o ids become their own item, so pending text is flushed first to keep
                    // the order.
                    if (textBuffer.length() != 0) {
                        Map<String, Object> onePieceMSg = new HashMap<String, Object>();
                        onePieceMSg.put("MSG_TEXT", textBuffer.toString());
                        vs.add(onePieceMSg);
                        textBuffer.delete(0, textBuffer.length());
                    }

                    // Looked up in expressionIds first, then in extraExpressionIds, and the entry
                    // of the aligned expressions array is stored. If neither matches, the
                    // bracketed name goes into the buffer and no item is added.
                    int i = Arrays.asList(EmojiTable.expressionIds).indexOf(index);
                    if (i != -1) {
                        Map<String, Object> onePieceMSg = new HashMap<String, Object>();
                        onePieceMSg.put("MSG_EXPRESSION",
                                EmojiTable.expressions[i]);
                        vs.add(onePieceMSg);
                    } else if ((i = Arrays.asList(EmojiTable.extraExpressionIds).indexOf(index)) != -1) {
                        Map<String, Object> onePieceMSg = new HashMap<String, Object>();
                        onePieceMSg.put("MSG_EXPRESSION",
                                EmojiTable.extraExpressions[i]);
                        vs.add(onePieceMSg);
                    } else {
                        textBuffer.append("[");
                        textBuffer.append(parser.getAttributeValue(null, "n"));
                        textBuffer.append("]");
                    }
                    
                    return;
                }
            } 

            // Used for a missing id or an unknown inline id: the n attribute in square brackets,
            // so n "smile" gives "[smile]".
            textBuffer.append("[");
            textBuffer.append(parser.getAttributeValue(null, "n"));
            textBuffer.append("]");
        }
    }

    /**
     * parse url tag
     * 
     * @param cf
     *            cf string
     * @param parser
     *            protoxml parser
     * @param textBuffer
     *            StringBuilder buffer
     * @return result string
     */
    private static String parseUrlTag(final String cf, XmlPullParser parser,
            final StringBuilder textBuffer) throws XmlPullParserException, IOException {
        // cf 2 skips the element. cf 1 returns the link so it joins the fit text. cf 0 only
        // appends to the buffer and returns null.
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
            return null;
        } else if ("1".equals(cf)) {
            String ref = parser.getAttributeValue(null, "ref");
            String c = parser.getAttributeValue(null, "c");
            if (c == null || c.length() == 0) {
                c = ref;
            }
            // Double quotes in ref become &quot; so they cannot close the href attribute. The
            // visible text goes through escapeXmlBasic.
            String safeRef = ref == null ? null : ref.replace("\"", "&quot;");
            // When both c and ref are missing, the result is an empty string and nothing is
            // appended. When they are present but empty, the link is returned for the fit text but
            // not appended.
            String ret = c == null ? "" : ("<a href=\"" + safeRef + "\">"
                    + StringUtil.escapeXmlBasic(c) + "</a>");
            if (c != null && c.length() > 0) {
                textBuffer.append("<a href=\"" + safeRef + "\">" + StringUtil.escapeXmlBasic(c)
                        + "</a>");
            }
            return ret;
        } else if ("0".equals(cf)) {
            String ref = parser.getAttributeValue(null, "ref");
            String c = parser.getAttributeValue(null, "c");
            String linkId = parser.getAttributeValue(null, "linkid");
            if (c == null || c.length() == 0) {
                c = ref;
            }

            String url = null;
            String safeRef = ref == null ? null : ref.replace("\"", "&quot;");
            // A non-empty linkid becomes an extra attribute, with its quotes escaped the same way.
            // Example: ref "r", empty c and linkid "7" give <a href="r" linkid="7">r</a>.
            if (linkId != null && linkId.length() > 0) {
                url = "<a href=\"" + safeRef + "\" linkid=\"" + linkId.replace("\"", "&quot;") + "\">"
                        + StringUtil.escapeXmlBasic(c) + "</a>";
            } else {
                url = "<a href=\"" + safeRef + "\">" + StringUtil.escapeXmlBasic(c)
                        + "</a>";
            }

            textBuffer.append(url);
        }

        return null;
    }

    /** parse cface tag */
    private static void parseCfaceTag(final Context ctx, final String cf, XmlPullParser parser,
            List<Map<String, Object>> vs, StringBuilder textBuffer) throws XmlPullParserException,
            IOException {
        // With cf 0 the method always adds exactly one item, after flushing pending text.
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            if (textBuffer.length() != 0) {
                Map<String, Object> onePieceMSg = new HashMap<String, Object>();
                onePieceMSg.put("MSG_TEXT", textBuffer.toString());
                vs.add(onePieceMSg);
                textBuffer.delete(0, textBuffer.length());
            }
            // value format: md5;picType;name
            final String md5 = parser.getAttributeValue(null, "md5");
            final String picType = parser.getAttributeValue(null, "t");
            String imageUrl = parser.getAttributeValue(null, "n");
            final String shopId = parser.getAttributeValue(null, "o");

            final Map<String, Object> onePieceMSg = new HashMap<String, Object>();

            // Unless o is exactly "1", the n value is replaced by a fixed placeholder name.
            if (shopId == null || !shopId.equals("1")) { // 非官方商品表情
                imageUrl = "non_official_remote_expression";
            }

            // The value is md5;type;name, with the type defaulting to jpg. Example: md5 "m", no t,
            // o "1" and n "p" give "m;jpg;p". Width and height are stored only when both are
            // present.
            if (md5 != null && md5.length() > 0) {
                onePieceMSg.put("MSG_REMOTE_EXPRESSION",
                        md5 + ";" + (picType == null || picType.length() == 0 ? "jpg" : picType)
                        + ";" + imageUrl);
                String w = parser.getAttributeValue(null, "w");
                String h = parser.getAttributeValue(null, "h");
                if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h)) {
                    onePieceMSg.put("IMAGE_WIDTH", w);
                    onePieceMSg.put("IMAGE_HEIGHT", h);
                }
            } else {
                // Without md5 the item is a localized face label as text, not an image.
                onePieceMSg.put("MSG_TEXT",
                        ctx.getResources().getString(R.string.face_label));
            }
            vs.add(onePieceMSg);
        }
    }

    /**
     * parse reply tag
     * 
     * @param cf
     *            cf string
     * @param parser
     *            protoxml parser
     * @param textBuffer
     *            StringBuilder buffer
     */
    private static void parseReplyTag(final String cf, XmlPullParser parser,
            StringBuilder textBuffer) throws XmlPullParserException, IOException {
        // Writes a marker into the text buffer, in the form that replyPattern and quotePattern
        // match, instead of adding a separate item.
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            int t = 0;
            // t defaults to 0 when it is missing or not numeric. Only 2 gives a quote; every other
            // value gives a reply.
            String xmlT = parser.getAttributeValue(null, "t");
            if (StringUtil.isNumeric(xmlT)) {
                t = Integer.valueOf(xmlT);
            }
            if (t == 2) { // 引用
                // Any "} in the content becomes " } so the lazy group in the patterns cannot end
                // early there.
                String c = parser.getAttributeValue(null, "c").replace("\"}","\" }");
                textBuffer.append("{引用:\"").append(c).append("\" 参数:\"");
                String basemsgid = parser.getAttributeValue(null, "s_basemsgid");
                String msgid2 = parser.getAttributeValue(null, "s_msgid2");
                // The id pair is added only when both ids are numeric. Otherwise the parameter
                // part stays empty, which the patterns still accept.
                if(StringUtil.isNumeric(basemsgid) && StringUtil.isNumeric(msgid2)) {
                    LogUtil.d("MessageUtil", "s_basemsgid: " + basemsgid + " || s_msgid2: " + msgid2);
                    textBuffer.append(basemsgid).append(":").append(msgid2);
                }
            } else {
                // Reply form: the sender name, a semicolon, then the content. Example: n "x", c
                // "ok" and ids 5 and 7 give {回复:"x;ok" 参数:"5:7"}. A null name becomes --.
                String n = parser.getAttributeValue(null, "n");
                if (StringUtil.isNull(n)) {
                    n = "--";
                }
                String c = parser.getAttributeValue(null, "c").replace("\"}","\" }");
                textBuffer.append("{回复:\"").append(n).append(";").append(c).append("\" 参数:\"");
                String basemsgid = parser.getAttributeValue(null, "s_basemsgid");
                String msgid2 = parser.getAttributeValue(null, "s_msgid2");
                if(StringUtil.isNumeric(basemsgid) && StringUtil.isNumeric(msgid2)) {
                    LogUtil.d("MessageUtil", "s_basemsgid: " + basemsgid + " || s_msgid2: " + msgid2);
                    textBuffer.append(basemsgid).append(":").append(msgid2);
                }
            }
            // Closes whichever marker was opened above.
            textBuffer.append("\"}");
            LogUtil.d("MessageUtil", "reply ret: " + textBuffer);
        }
    }

    /** parse cloud_file tag */
    private static void parseCloudFileTag(final String cf, XmlPullParser parser,
            List<Map<String, Object>> vs, StringBuilder textBuffer) throws XmlPullParserException,
            IOException {
        // cf 0 discards pending text instead of flushing it, then lets CloudFile.parseXml read
        // from the current parser position. An item is added only for a non-null result, stored as
        // the XML that CloudFile produces.
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            if (textBuffer.length() != 0) {
                textBuffer.delete(0, textBuffer.length());
            }
            
            CloudFile cloudFile = CloudFile.parseXml(parser);
            if (cloudFile != null) {
                Map<String, Object> onePieceMSg = new HashMap<String, Object>();
                onePieceMSg.put("MSG_CLOUD_FILE", cloudFile.toXml());
                vs.add(onePieceMSg);
            }
        }
    }

    /** parse voice and hdvoice tag */
    private static void parseVoiceTag(final String cf, XmlPullParser parser,
            List<Map<String, Object>> vs, StringBuilder textBuffer) throws XmlPullParserException,
            IOException {
        // Same pattern as cloud_file, used for both voice and hdvoice, but the AudioObject itself
        // is stored.
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            if (textBuffer.length() != 0) {
                textBuffer.delete(0, textBuffer.length());
            }

            AudioObject audioObject = AudioObject.parseXml(parser);
            if (audioObject != null) {
                Map<String, Object> onePieceMSg = new HashMap<String, Object>();
                onePieceMSg.put("MSG_AUDIO", audioObject);
                vs.add(onePieceMSg);
            }
        }
    }

    /** parse img tag */
    private static void parseImgTag(final String cf, XmlPullParser parser,
            List<Map<String, Object>> vs, StringBuilder textBuffer) throws XmlPullParserException,
            IOException {
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            // Pending text is flushed first so the image comes after it in order.
            if (textBuffer != null && textBuffer.length() != 0) {
                Map<String, Object> onePieceMSg = new HashMap<String, Object>();
                onePieceMSg.put("MSG_TEXT", textBuffer.toString());
                vs.add(onePieceMSg);
                textBuffer.delete(0, textBuffer.length());
            }
            final String md5 = parser.getAttributeValue(null, "md5");
            String t = parser.getAttributeValue(null, "t");
            t = (t == null || t.length() == 0) ? "jpg" : t;
            final Map<String, Object> onePieceMSg = new HashMap<String, Object>();
            // md5 plus the type, which defaults to jpg. The same name is used for the cache file
            // below.
            final String imageName = md5 + "." + t;
            onePieceMSg.put("MSG_IMG", imageName);

            final String w = parser.getAttributeValue(null, "w");
            final String h = parser.getAttributeValue(null, "h");
            if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h)) {
                onePieceMSg.put("IMAGE_WIDTH", w);
                onePieceMSg.put("IMAGE_HEIGHT", h);
            }

            final String oMd5 = parser.getAttributeValue(null,
                    "o_md5");
            // Original-image fields are read only when o_md5 is non-empty. Their type is o_t, or
            // the main type when o_t is empty.
            if (oMd5 != null && oMd5.length() > 0) {
                String oT = parser.getAttributeValue(null,
                        "o_t");
                if (oT != null && oT.length() > 0) {
                    onePieceMSg.put("MSG_OIMG", oMd5 + "." + oT);
                }
                else {
                    onePieceMSg.put("MSG_OIMG", oMd5 + "." + t);
                }
                String oSize = parser.getAttributeValue(null,
                        "o_size");
                if (oSize != null && oSize.length() > 0) {
                    onePieceMSg.put("MSG_OSIZE", oSize);
                }

                final String ow = parser.getAttributeValue(null,
                        "o_w");
                final String oh = parser.getAttributeValue(null,
                        "o_h");
                if (!TextUtils.isEmpty(ow) && !TextUtils.isEmpty(oh)) {
                    onePieceMSg.put("OIMAGE_WIDTH", ow);
                    onePieceMSg.put("OIMAGE_HEIGHT", oh);
                }
            }

            // Looks one event ahead for a thumb child. If the next event is the img end tag
            // instead, skipElement below returns at once, because it starts on an end tag with
            // nothing open.
            if (parser.next() == XmlPullParser.START_TAG
                    && "thumb".equals(parser.getName())) {
                final String base64ThumbData = parser
                        .getAttributeValue(null, "thumbdata");
                if (!TextUtils.isEmpty(base64ThumbData)) {
                    // decode the base64 thumbnail data and cache it
                    String cacheImgPath = Constant.IMAGE_CACHE_PATH + imageName;

                    // The cache path is built from attribute text, so it is written only when it
                    // resolves inside the cache folder. A name such as ../x.jpg is rejected and
                    // logged.
                    if (isInsideFolder(Constant.IMAGE_CACHE_PATH, cacheImgPath)) {
                        byte[] thumbData = Base64.decode(
                                base64ThumbData.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
                        File file = new File(cacheImgPath);
                        long length = file.length();
                        // Writes only when the cached file's size differs from the decoded size.
                        // File.length gives 0 for a missing file, so a missing file is written
                        // unless the decoded data is empty. IMAGE_THUMB is set even when nothing
                        // was written.
                        if (length != thumbData.length) {
                            FileUtil.writeBytesToFile(cacheImgPath, thumbData);
                        }
                        onePieceMSg.put("IMAGE_THUMB", true);
                    } else {
                        LogUtil.e("MessageUtil", "invalid image name: " + imageName);
                    }
                }
            }
            LogUtil.I("ImageOpt:Receive1", "MsgMap:" + onePieceMSg.get("MSG_IMG")
                    + " " + onePieceMSg.get("IMAGE_WIDTH") + " "
                    + onePieceMSg.get("IMAGE_HEIGHT"));

            vs.add(onePieceMSg);

            // Leaves the parser on the end tag of the thumb child or of the img, ready for the
            // main loop's next().
            MessageUtil.skipElement(parser);
        }
    }

    /** whether path resolves to a location inside the folder base */
    private static boolean isInsideFolder(final String base, final String path) throws IOException {
        // Canonical paths resolve .. segments and symbolic links, and IOException is thrown when
        // one cannot be computed. A trailing separator is added so that a sibling folder such as
        // cache2 does not pass as cache.
        String basePath = new File(base).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(basePath);
    }

    /** parse appmsg tag */
    private static void parseAppMsgTag(final String cf, XmlPullParser parser,
            final String msg, List<Map<String, Object>> vs, StringBuilder textBuffer)
            throws XmlPullParserException, IOException {
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            // Stores the whole message under MSG_APPMSG and drops pending text without emitting
            // it. It then skips the element so its children are not dispatched.
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("MSG_APPMSG", msg);
            vs.add(map);

            textBuffer.delete(0, textBuffer.length());

            MessageUtil.skipElement(parser);

        }

    }

    /**
     * parse sharemsg tag
     */
    private static void parseShareMsgTag(final String cf, XmlPullParser parser,
            final String msg, List<Map<String, Object>> vs, StringBuilder textBuffer)
            throws XmlPullParserException, IOException {
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            // Like appmsg but without skipping, so the main loop still visits the child tags and
            // may dispatch text or url children inside.
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("MSG_SHARE", msg);
            vs.add(map);

            textBuffer.delete(0, textBuffer.length());
        }

    }

    /**
     * parse shareinfo tag
     */
    private static void parseShareInfoTag(final String cf, XmlPullParser parser,
            final String msg, List<Map<String, Object>> vs, StringBuilder textBuffer)
            throws XmlPullParserException, IOException {
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            // Same as sharemsg, stored under INFO_SHARE; children are still visited.
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("INFO_SHARE", msg);
            vs.add(map);

            textBuffer.delete(0, textBuffer.length());
        }

    }

    /** parse todomsg tag */
    private static void parseTodoMsgTag(final String cf, XmlPullParser parser,
            final String msg, List<Map<String, Object>> vs, StringBuilder textBuffer)
            throws XmlPullParserException, IOException {
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            // Same as sharemsg, stored under MSG_TODO; children are still visited.
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("MSG_TODO", msg);
            vs.add(map);

            textBuffer.delete(0, textBuffer.length());
        }

    }

    /** Parse share_file tag */
    private static void parseShareFileTag(final String cf, XmlPullParser parser,
            final String msg, List<Map<String, Object>> vs, StringBuilder textBuffer)
            throws XmlPullParserException, IOException {
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            // Clears pending text, then adds the whole message and skips the element like appmsg.
            textBuffer.delete(0, textBuffer.length());

            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("MSG_FSHARE", msg);
            vs.add(map);

            MessageUtil.skipElement(parser);
        }

    }

    /** parse voip tag */
    private static void parseVoipTag(final String cf, XmlPullParser parser,
            List<Map<String, Object>> vs, StringBuilder textBuffer) throws XmlPullParserException,
            IOException {
        if ("2".equals(cf)) {
            MessageUtil.skipElement(parser);
        } else if ("0".equals(cf)) {
            // Joins c1, c2 and p with hyphens and leaves out missing ones. Example: c1 "a" and p
            // "b" give "a-b"; c2 "x" alone gives "-x". With none present, no item is added and
            // pending text is kept. The element is not skipped.
            final String c1VoipPlus = parser.getAttributeValue(null, "c1");
            final String c2VoipPlus = parser.getAttributeValue(null, "c2");
            final String pVoipPlus = parser.getAttributeValue(null, "p");
            final StringBuilder voipPlus = new StringBuilder();
            if (null != c1VoipPlus) {
                voipPlus.append(c1VoipPlus);
            }
            if (null != c2VoipPlus) {
                voipPlus.append("-").append(c2VoipPlus);
            }
            if (null != pVoipPlus) {
                voipPlus.append("-").append(pVoipPlus);
            }
            if (voipPlus.length() != 0) {
                final Map<String, Object> onePieceMSg = new HashMap<String, Object>();

                onePieceMSg.put("MSG_VOICE_CONF_CF", voipPlus.toString());
                vs.add(onePieceMSg);
                textBuffer.delete(0, textBuffer.length());
            }
        }
    }

    /** 添加视频消息到消息列表 */
    private static void addVideoMsg(final String msg, List<Map<String, Object>> vs) {
        // Each of these four add methods stores the whole escaped message, not the element, under
        // its own key.
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("MSG_VIDEO", msg);
        vs.add(map);
    }

    /** 添加 bos 文件消息到消息列表 */
    private static void addBosFileMsg(final String msg, List<Map<String, Object>> vs) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("MSG_BOS", msg);
        vs.add(map);
    }

    /** 添加红包消息到消息列表 */
    private static void addLuckyMoneyMsg(final String msg, List<Map<String, Object>> vs) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("MSG_LUCKY_MONEY", msg);
        vs.add(map);
    }

    /** 添加名片消息到消息列表 */
    private static void addNameCardMsg(final String msg, List<Map<String, Object>> vs) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("MSG_VCARD", msg);
        vs.add(map);
    }

    /**
     * appendAtAll
     * 
     * @param textBuffer
     *            StringBuilder buffer
     */
    private static void appendAtAll(StringBuilder textBuffer) {
        // Same brace marker form as the mentions built in parseTextTag, with all in place of an
        // id.
        textBuffer.append("{@:\"all\"}");
    }

    /** addNewEngineMsg */
    private static void addNewEngineMsg(final String msg, List<Map<String, Object>> vs) {
        final Map<String, Object> map = new HashMap<String, Object>();
        // Stores the whole message. parseMessageXml stops reading after calling this.
        map.put("NEW_ENGINE_MSG", msg);
        vs.add(map);
    }

    /**
     * advance the parser to the next start tag
     * 
     * @param parser
     *            protoxml parser
     */
    @VisibleForTesting
    public static void skipToStartTag(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // Always advances at least once, so on a start tag it moves to the next start tag, which
        // is a later sibling when the element has no children. Text and end tags in between are
        // passed over.
        int eventType = parser.next();
        while (eventType != XmlPullParser.START_TAG) {
            eventType = parser.next();
        }
    }

    /**
     * skip current element when the parser is on the start tag
     * 
     * @param parser
     *            protoxml parser
     */
    public static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stack of open tag names, newest first.
        List<String> tags = new LinkedList<String>();
        // Starts from the current event. On a start tag it consumes through the matching end tag.
        // On an end tag the stack is empty, so it returns at once without moving.
        int eventType = parser.getEventType();
        // Reaching END_DOCUMENT also ends the walk.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG: {
                tags.add(0, parser.getName());
                break;
            }
            case XmlPullParser.END_TAG: {
                if (tags.size() == 0) {
                    return;
                }
                String tagName = parser.getName();
                if (tagName.equals(tags.get(0))) {
                    tags.remove(0);
                    // Returns with the parser on the element's own end tag, and the caller's
                    // next() moves past it.
                    if (tags.size() == 0) {
                        return;
                    }
                }
                break;
            }
            default:
                break;
            }
            eventType = parser.next();
        }
    }

     /** 获取回复消息的回复内容 */
    public static String getContentFromReply(final Context ctx, final String replyMessage) {
        // A null message makes matcher throw. The catch then sets ret to null, which gives an
        // empty result.
        String ret = replyMessage;
        try {
            // The matcher scans the original string even while ret is reassigned, which is why
            // match offsets are applied to replyMessage.
            Matcher matcher = replyPattern.matcher(ret);
            while (matcher.find()) {
                String matchString = replyMessage.substring(matcher.start(), matcher.end());
                // Each reply marker is removed, a leading CRLF is dropped, and the rest is wrapped
                // in the msg_reply format. Several markers wrap the text repeatedly.
                ret = ret.replace(matchString, "");
                if (ret.startsWith("\r\n")) {
                    ret = ret.substring(2);
                }
                ret = ctx.getResources().getString(R.string.msg_reply, ret);
            }

            // Quote markers are then handled the same way on the reply-processed text, using
            // msg_quote.
            matcher = quotePattern.matcher(ret);
            String quoteText = ret;
            while (matcher.find()) {
                String matchString = quoteText.substring(matcher.start(), matcher.end());
                ret = ret.replace(matchString, "");
                if (ret.startsWith("\r\n")) {
                    ret = ret.substring(2);
                }
                ret = ctx.getResources().getString(R.string.msg_quote, ret);
            }

        } catch (Exception ex) {
            // Any failure restores the unprocessed message.
            LogUtil.e("MessageUtil", "ReplyMsg::getContentFromReply");
            ex.printStackTrace();
            ret = replyMessage;
        }
        
        // The result is escaped and passed through ReplyTextFormatter for display.
        CharSequence textToDisplay = ret != null ? ReplyTextFormatter.getInstance().format(StringUtil.escapeXmlBasic(ret)) : "";
        
        return textToDisplay.toString();
    }

    /**
     * 构建一条回复消息的摘要信息
     * 
     * @param rowText -
     *            原始的回复内容
     */
    public static String buildReplySummary(String rowText) {
        // Unlike getContentFromReply, this keeps the marker contents. A reply contributes its
        // formatted sender name and its content, and a quote contributes its quoted text, both
        // ahead of the remaining plain text. Example: a reply marker holding x;ok followed by
        // thanks gives msg_reply with x, then ok, then the formatted thanks.
        final StringBuilder sb = new StringBuilder();
        String returnString = rowText;
        Matcher matcher = replyPattern.matcher(returnString);
        while (matcher.find()) {
            // Group 1 is split at its first semicolon into name and content. Without a semicolon
            // the reply adds nothing, but its marker is still removed.
            final String arguments = matcher.group(1);
            final int index = arguments.indexOf(";");
            if (index != -1) {
                final String name = arguments.substring(0, index);
                // Resources come from HiApplication.context rather than from a passed Context.
                final String resultStart =
                    HiApplication.context.getResources().getString(R.string.msg_reply, name);
                sb.append(resultStart).append(arguments.substring(index + 1));

            }
            final String matchString = rowText.substring(matcher.start(), matcher.end());
            returnString = returnString.replace(matchString, "");
        }

        // Quote markers are searched in the text left after the reply markers were removed.
        matcher = quotePattern.matcher(returnString);
        String replaceText = returnString;
        while (matcher.find()) {
            final String arguments = matcher.group(1);
            sb.append(HiApplication.context.getResources().getString(R.string.msg_quote, arguments));
            final String matchString = replaceText.substring(matcher.start(), matcher.end());
            returnString = returnString.replace(matchString, "");
        }
        
        // A null rowText already throws at the first matcher call, so this check only concerns the
        // remaining text.
        if(returnString != null) {
            CharSequence textLabel = ReplyTextFormatter.getInstance().format(StringUtil.escapeXmlBasic(returnString));
            sb.append(textLabel.toString());
        }

        return sb.toString();
    }
}
