/*
 * Converts a message XML document into an HTML fragment for a note. analyze walks the document
 * with a pull parser and uses each element's cfn attribute to decide whether to handle it, skip it
 * or stop. Handled elements go to handleElement, which dispatches by tag name to append methods
 * that all write into one StringBuilder. Image-like elements also add a NotesFilesEntity to the
 * caller's list, linked to the HTML by a "rid-N" id taken from the static counter nextRealId,
 * which persists across calls. The cf value ("0", "1" or "2") picks how text, links and
 * attachments render, and most append methods skip the element for "2". buildShareCardHtml
 * separately builds a share card fragment.
 */
package com.baidu.hi.notes.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.hi.R;
import com.baidu.hi.emoji.EmojiTable;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageNoteAnalysisUtil {

    /**
     * Next attachment number, shared by all calls and not reset in this class. Placeholders write
     * its current value as rid-N. The img, cface and image shareinfo handlers then store it as the
     * entity's page id and advance it, while the file, voice and video cards only read it.
     */
    public static int nextRealId = 0;

    /**
     * cfn values that analyze treats as segment types. Any cfn outside this list, other than -1, 0
     * and 999, is handled as a single element.
     */
    private static final List<Integer> SUPPORTED_TYPES = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);

    /**
     * 解析消息为文本格式
     *
     * @param context     上下文
     * @param xml         消息 XML 文档
     * @param notesFiles NotesFilesEntity 对象列表
     * @return 文本格式输出
     */
    public static String analyze(Context context, String xml, List<NotesFilesEntity> notesFiles) {
        // Null input and a parse or read failure both return null.
        if (xml == null) {
            LogUtil.i("MessageNoteAnalysisUtil", "XML 解析失败，xml 为空");
            return null;
        }
        // 将换行符预先替换成实体字符
        xml = xml.trim();
        // Trimming first drops outer line breaks. The remaining ones become character references
        // so they survive inside attribute values, where an XML parser would otherwise normalize
        // them to spaces.
        xml = xml.replace("\n", "&#10;").replace("\r", "&#13;");
        String aiTextMessage;
        final StringBuilder sb = new StringBuilder();
        boolean finished = false;
        boolean msgEnded = false;
        // Plain text pieces returned for text and url elements are concatenated here and threaded
        // through every handleElement call.
        String real_text = "";
        // Type of the most recent segment. It never holds more than one entry, because each add
        // follows a clear, and an element without cfn empties it.
        LinkedList<Integer> cfn_type = new LinkedList<>();
        try {
            // 解析消息
            final Reader reader = new StringReader(xml.trim());
            final XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(reader);
            // The loop ends at the end of the document, when a type 8 segment sets finished, or
            // right after the closing msg tag through msgEnded.
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT && !finished; eventType = xpp.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // For the root element the parser moves to its first child start tag, so
                        // the cfn rules below apply to that child instead of to msg.
                        if ("msg".equals(xpp.getName())) {
                            // 跳到下一个起始标签
                            seekStartTag(xpp);
                            // Reached when msg has no child element; the switch is left without
                            // handling anything.
                            if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                                break;
                            }
                        }
                        // 获取 cfn 属性
                        int cfn = MessageUtil.getCfnAttr(xpp, -1);
                        String formatType = "0";
                        if (cfn == -1) {
                            // 获取 cf 属性
                            formatType = MessageUtil.getCfAttrValue(xpp, "0");
                        }
                        // An element without cfn ends the current segment, so a later cfn 0 or 999
                        // element is handled rather than skipped.
                        if (cfn == -1) {
                            cfn_type.clear();
                        } else if ((cfn == 0) || (cfn == 999)) {
                            // cfn 0 and 999 continue the previous segment: the element is skipped
                            // when that segment's type is supported, and handled otherwise. E.g.
                            // after cfn 3, a cfn 0 element is skipped; after cfn 12, or with empty
                            // history, it is handled.
                            int type = cfn_type.isEmpty() ? -1 : cfn_type.getLast();
                            if ((-1 < type) && SUPPORTED_TYPES.contains(type)) {
                                // 上一个类型为支持的类型时跳过该元素
                                MessageUtil.skipElement(xpp);
                                break;
                            }
                        } else {
                            // A supported type becomes the new history entry, and the parser moves
                            // to the segment's first child start tag, which is handled below
                            // unless the type is 8. Type 6 adds its own c text before moving.
                            if ((-1 < cfn) && SUPPORTED_TYPES.contains(cfn)) {
                                cfn_type.clear();
                                cfn_type.add(cfn);
                                if (cfn == 6) {
                                    // 单独取文字内容
                                    appendRawText(xpp, sb);
                                }
                                seekStartTag(xpp);
                                // A segment with no child start tag left in the document adds
                                // nothing further.
                                if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                                    break;
                                }
                                // 类型 8 跳过该元素后结束解析
                                if (cfn == 8) {
                                    MessageUtil.skipElement(xpp);
                                    finished = true;
                                    break;
                                }
                            } else if (!SUPPORTED_TYPES.contains(cfn)) {
                                cfn_type.clear();
                                cfn_type.add(cfn);
                                real_text = handleElement(context, formatType, real_text, xpp, sb, notesFiles);
                                MessageUtil.skipElement(xpp);
                                break;
                            }
                        }
                        // 默认消息解析
                        real_text = handleElement(context, formatType, real_text, xpp, sb, notesFiles);
                        break;
                    case XmlPullParser.END_TAG:
                        // Only the closing msg tag matters here; msgEnded stops the loop once this
                        // event is done.
                        if ("msg".equals(xpp.getName())) {
                            msgEnded = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.START_DOCUMENT:
                    default:
                        break;
                }
                if (msgEnded) {
                    break;
                }
            }
            // 关闭
            reader.close();
            // Everything appended before the loop stopped is returned, including when a type 8
            // segment ended it early.
            aiTextMessage = sb.toString();
        } catch (XmlPullParserException | IOException e) {
            // A parse or read error discards the partial output and returns null.
            LogUtil.e("MessageNoteAnalysisUtil", "", e);
            aiTextMessage = null;
        }
        return aiTextMessage;
    }

    /**
     * 跳到下一个起始标签
     *
     * @param xpp XmlPullParser
     */
    private static void seekStartTag(final XmlPullParser xpp) throws XmlPullParserException, IOException {
        // Calls next() until a start tag or the end of the document and leaves the parser there;
        // callers check getEventType() to tell which. If the parser already sits on a start tag,
        // it still moves past it to the next one.
        while (xpp.next() != XmlPullParser.START_TAG && xpp.getEventType() != XmlPullParser.END_DOCUMENT)
            /* ignore */
        ;
    }

    /**
     * 表情解析
     *
     * @param formatType 消息格式
     * @param xpp        解析辅助类
     * @param sb         最终的消息数据存放字符串
     * @throws XmlPullParserException xml 解析异常
     * @throws IOException            IO 异常
     */
    private static void appendFaceTag(String formatType, final XmlPullParser xpp, final StringBuilder sb) throws
            XmlPullParserException, IOException {
        String faceId;
        int idx;
        // Only a format "0" face with a known id returns early, with an img tag whose alt is its
        // table name minus square brackets, e.g. "[name]" gives alt "name". Every other path ends
        // by appending the escaped n attribute.
        if ("2".equals(formatType)) {
            MessageUtil.skipElement(xpp);
        } else if ("0".equals(formatType)){
            faceId = xpp.getAttributeValue(null, "id");
            // face_id is used only when id is missing or empty.
            if (faceId == null || faceId.length() == 0) {
                faceId = xpp.getAttributeValue(null, "face_id");
            }
            if (faceId != null) {
                // The first letter picks the table, as in FaceImageEncoder. The index found among
                // the ids selects the name in the parallel names array.
                if (faceId.startsWith("b")) {
                    idx = Arrays.asList(EmojiTable.B_FACE_IDS).indexOf(faceId);
                    if (idx != -1) {
                        sb.append("<img src=\"\" class=\"face-icon\" tid=\"")
                                .append(faceId)
                                .append("\" alt=\"")
                                .append(EmojiTable.B_FACE_NAMES[idx].replace("[", "").replace("]", ""))
                                .append("\">");
                        return;
                    }
                } else if (faceId.startsWith("o")) {
                    idx = Arrays.asList(EmojiTable.O_FACE_IDS).indexOf(faceId);
                    if (idx != -1) {
                        sb.append("<img src=\"\" class=\"face-icon\" tid=\"")
                                .append(faceId)
                                .append("\" alt=\"")
                                .append(EmojiTable.O_FACE_NAMES[idx].replace("[", "").replace("]", ""))
                                .append("\">");
                        return;
                    }
                } else {
                    idx = Arrays.asList(EmojiTable.FACE_IDS).indexOf(faceId);
                    if (idx != -1) {
                        String s = EmojiTable.FACE_NAMES[idx];
                        sb.append("<img src=\"\" class=\"face-icon\" tid=\"")
                                .append(faceId)
                                .append("\" alt=\"")
                                .append(s.replace("[", "").replace("]", ""))
                                .append("\">");
                        return;
                    }
                }
            }
        }
        sb.append(StringUtil.escapeXmlBasic(xpp.getAttributeValue(null, "n")));
    }

    /**
     * 为消息解析
     *
     * @param context     上下文
     * @param formatType  消息格式
     * @param real_text  真实内容
     * @param xpp         解析辅助
     * @param sb          最终信息生成字符串
     * @param notesFiles 保存列表
     * @throws NumberFormatException  数字异常
     * @throws XmlPullParserException xml 解析异常
     * @throws IOException            IO 异常
     */
    private static String handleElement(final Context context, final String formatType, String real_text, final XmlPullParser xpp, final StringBuilder sb, List<NotesFilesEntity> notesFiles) throws
            NumberFormatException, XmlPullParserException, IOException {
        // Dispatches by tag name. Only text and url return text, which is appended to real_text.
        // hdvoice and voice share one card, and an unknown name adds nothing and leaves the parser
        // on the element.
        switch (xpp.getName()) {
            case "text":
                real_text +=  appendTextTag(formatType, xpp, sb);
                break;
            case "face":
                appendFaceTag(formatType, xpp, sb);
                break;
            case "url":
                real_text += appendUrlTag(formatType, xpp, sb);
                break;
            case "img":
                appendImageTag(formatType, xpp, sb, notesFiles);
                break;
            case "cface":
                appendCfaceTag(xpp, sb, notesFiles);
                break;
            case "reply":
                appendReplyTag(context, xpp, sb);
                break;
            case "quote":
                appendQuoteTag(context, xpp, sb);
                break;
            case "bos_file":
                appendBosFileTag(formatType, xpp, sb);
                break;
            case "share_file":
                appendShareFileTag(formatType, xpp, sb);
                break;
            case "hdvoice":
                appendVoiceTag(formatType, xpp, sb);
                break;
            case "voice":
                appendVoiceTag(formatType, xpp, sb);
                break;
            case "video":
                appendVideoTag(formatType, xpp, sb);
                break;
            case "shareinfo":
                appendShareInfoTag(xpp, sb, notesFiles);
                break;
            default:
                break;
        }
        return real_text;
    }

    /**
     * 文本解析，最后文本内容均会出现
     *
     * @param formatType 消息格式
     * @param xpp        解析辅助
     * @param sb         最终信息生成字符串
     * @throws NumberFormatException  数字异常
     * @throws XmlPullParserException xml 解析异常
     * @throws IOException            IO 异常
     */
    private static String appendTextTag(final String formatType, final XmlPullParser xpp, final StringBuilder sb) throws
            NumberFormatException, XmlPullParserException, IOException {
        String real_text = null;
        // cf5 "1" marks a mention and takes priority over the format. The parser moves to the next
        // start tag; if that is an at element, the text becomes "@" plus a name, and otherwise it
        // stays empty.
        if ("1".equals(xpp.getAttributeValue(null, "cf5"))) {
            String text_c = xpp.getAttributeValue(null, "c");
            seekStartTag(xpp);
            StringBuilder sb1 = new StringBuilder();
            if ("at".equals(xpp.getName())) {
                // A missing or non-numeric imid throws NumberFormatException, which propagates out
                // of analyze.
                long imid = Long.valueOf(xpp.getAttributeValue(null, "imid"));
                if (imid > 0) {
                    sb1.append("@");
                    // E.g. for an unknown contact with c "@name", dropping the first character and
                    // prefixing the "@" added above yields "@name" again.
                    Friend friend = ContactManager.getInstance().getFriendByImid(imid);
                    if (friend != null) {
                        // 使用联系人表昵称
                        sb1.append(friend.getDisplayName());
                    } else if (!TextUtils.isEmpty(text_c)) {
                        // 本地无此联系人时使用消息携带的名称，去掉首字符
                        sb1.append(text_c, 1, text_c.length());
                    }
                } else {
                    // imid 无效时直接使用 c 属性
                    sb1.append("@").append(text_c);
                }
            }
            // The mention is escaped for the HTML but returned unescaped as plain text.
            sb.append(StringUtil.escapeXmlBasic(sb1.toString()));
            real_text = sb1.toString();
        } else if ("2".equals(formatType)) {
            MessageUtil.skipElement(xpp);
        } else if ("1".equals(formatType)) {
            real_text = xpp.getAttributeValue(null, "c");
            sb.append(StringUtil.escapeXmlBasic(real_text == null ? "" : real_text));
            if (real_text == null) {
                real_text = "";
            }
        } else if ("0".equals(formatType)){
            String text = xpp.getAttributeValue(null, "c");
            String encoded = xpp.getAttributeValue(null, "encoded");
            if ("true".equalsIgnoreCase(encoded)) {
                text = new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
            }
            sb.append(text == null ? "" : StringUtil.escapeXmlBasic(text));
        }
        return real_text;
    }

    /**
     * 链接处理
     *
     * @param formatType 消息格式
     * @param xpp        解析辅助
     * @param sb         最终信息生成字符串
     * @throws XmlPullParserException xml 解析异常
     * @throws IOException            IO 异常
     */
    private static String appendUrlTag(final String formatType, final XmlPullParser xpp, final StringBuilder sb) throws
            XmlPullParserException, IOException {
        String real_text = null;
        String ref;
        String text;
        // Format "1" appends only the link text and returns the anchor as real_text; format "0"
        // appends the anchor itself; format "2" skips. E.g. with ref "x" and empty c, format "1"
        // appends x and returns an anchor whose href and text are both x, and format "0" appends
        // that same anchor.
        switch (formatType) {
            case "1":
                ref = xpp.getAttributeValue(null, "ref");
                text = xpp.getAttributeValue(null, "c");
                if (text == null || text.length() == 0) {
                    text = ref;
                }
                // With neither c nor ref, the returned text is empty and nothing is appended.
                real_text = text == null ? "" : "<a href=\"" + StringUtil.escapeXmlBasic(ref) + "\">" + StringUtil.escapeXmlBasic(text) + "</a>";
                if (text != null && text.length() > 0) {
                    sb.append(StringUtil.escapeXmlBasic(text));
                }
                break;
            case "2":
                MessageUtil.skipElement(xpp);
                break;
            case "0":
                ref = xpp.getAttributeValue(null, "ref");
                text = xpp.getAttributeValue(null, "c");
                sb.append("<a href=\"" + StringUtil.escapeXmlBasic(ref) + "\">").append(StringUtil.escapeXmlBasic(text == null || text.length() == 0 ? ref : text)).append("</a>");
                break;
        }
        return real_text;
    }

    /**
     * 图片信息解析
     *
     * @param formatType 消息格式
     * @param xpp        解析辅助
     * @param sb         最终信息生成字符串
     * @param notesFiles 保存实体列表
     * @throws XmlPullParserException xml 解析异常
     * @throws IOException            IO 异常
     */
    private static void appendImageTag(final String formatType, final XmlPullParser xpp, final StringBuilder sb, List<NotesFilesEntity> notesFiles) throws
            XmlPullParserException, IOException {
        // Formats "0" and "1" write an img placeholder and record an inline entity with the same
        // number. E.g. with nextRealId 4, n "abc" and t "jpg", this writes rid-4, stores page id
        // 4, the md5 and file name abc.jpg, and leaves the counter at 5. Format "2" skips and
        // records nothing.
        if ("2".equals(formatType)) {
            MessageUtil.skipElement(xpp);
        } else if ("0".equals(formatType) || "1".equals(formatType)) {
            sb.append("<img src=\"\" class=\"attachment\" real-id=\"rid-")
                    .append(nextRealId)
                    .append("\">");
            NotesFilesEntity entity = new NotesFilesEntity();
            // The post-increment keeps the page id equal to the number just written into rid-N.
            entity.setPageId(nextRealId++);
            entity.setMd5(xpp.getAttributeValue(null, "md5"));
            entity.setFileName(xpp.getAttributeValue(null, "n") + "." + xpp.getAttributeValue(null, "t"));
            entity.setFileType(1);
            entity.setInline(true);
            entity.setSource(1);
            notesFiles.add(entity);
            MessageUtil.skipElement(xpp);
        }
    }

    private static void appendBosFileTag(final String formatType, final XmlPullParser xpp, final StringBuilder sb) throws
            XmlPullParserException, IOException {
        if ("2".equals(formatType)) {
            MessageUtil.skipElement(xpp);
        } else if ("0".equals(formatType) || "1".equals(formatType)) {
            // Writes a fixed file card with a fallback notice, tagged with the current counter
            // value. No entity is recorded and the counter is not advanced.
            sb.append("<div class=\"attachment-view attachment\" contenteditable=\"false\" real-id=\"rid-")
                    .append(nextRealId)
                    .append("\" src=\"\">")
                    .append("<div class=\"attachment-temp attachment-mask\" style=\"display: block;padding: 0px 10px;\"><p style=\"padding-top: 5px;\"></p><p style=\"font-size: 12px;color: #9EA5B2;\">请升级Hi版本后查看</p></div>")
                    .append("<div class=\"attachment-mask hide\" style=\"position: relative;\"><div class=\"attachment-loading\"><div class=\"progress\"></div></div>")
                    .append("<div class=\"attachment-icon\"></div><div class=\"attachment-info\"><div class=\"attachment-title\"><div class=\"main\"></div><div class=\"speed2\"></div></div>")
                    .append("<div class=\"attachment-size\"><div class=\"firs\"><span class=\"size\"></span><span class=\"speed\"></span></div><div class=\"sec\"><span></span></div></div>")
                    .append("</div><div class=\"attachment-op\"><div class=\"button open\"></div></div></div></div>");
            MessageUtil.skipElement(xpp);
        }
    }

    private static void appendShareFileTag(final String formatType, final XmlPullParser xpp, final StringBuilder sb) throws
            XmlPullParserException, IOException {
        if ("2".equals(formatType)) {
            MessageUtil.skipElement(xpp);
        } else if ("0".equals(formatType) || "1".equals(formatType)) {
            // Emits the same card markup as appendBosFileTag, under the same counter rules.
            sb.append("<div class=\"attachment-view attachment\" contenteditable=\"false\" real-id=\"rid-")
                    .append(nextRealId)
                    .append("\" src=\"\">")
                    .append("<div class=\"attachment-temp attachment-mask\" style=\"display: block;padding: 0px 10px;\"><p style=\"padding-top: 5px;\"></p><p style=\"font-size: 12px;color: #9EA5B2;\">请升级Hi版本后查看</p></div>")
                    .append("<div class=\"attachment-mask hide\" style=\"position: relative;\"><div class=\"attachment-loading\"><div class=\"progress\"></div></div>")
                    .append("<div class=\"attachment-icon\"></div><div class=\"attachment-info\"><div class=\"attachment-title\"><div class=\"main\"></div><div class=\"speed2\"></div></div>")
                    .append("<div class=\"attachment-size\"><div class=\"firs\"><span class=\"size\"></span><span class=\"speed\"></span></div><div class=\"sec\"><span></span></div></div>")
                    .append("</div><div class=\"attachment-op\"><div class=\"button open\"></div></div></div></div>");
            MessageUtil.skipElement(xpp);
        }
    }

    private static void appendVoiceTag(final String formatType, final XmlPullParser xpp, final StringBuilder sb) throws
            XmlPullParserException, IOException {
        if ("2".equals(formatType)) {
            MessageUtil.skipElement(xpp);
        } else if ("0".equals(formatType) || "1".equals(formatType)) {
            // Voice card under the same placeholder rules as the file card, with a voice label and
            // an audio element.
            sb.append("<div class=\"attachment-view attachment\" contenteditable=\"false\" real-id=\"rid-")
                    .append(nextRealId)
                    .append("\" src=\"\">")
                    .append("<div class=\"attachment-temp attachment-mask\" style=\"display: block;padding: 0px 10px;\"><p style=\"padding-top: 5px;\">语音</p><p style=\"font-size: 12px;color: #9EA5B2;\">请升级Hi版本后查看</p></div>")
                    .append("<div class=\"attachment-mask attachment-audio hide\"><div class=\"attachment-icon audio-op voice\"></div>")
                    .append("<div class=\"attachment-info\"><div class=\"attachment-title\"></div><div class=\"attachment-timeline\"><span></span></div></div>")
                    .append("<audio preload=\"auto\"></audio></div></div>");
            MessageUtil.skipElement(xpp);
        }
    }

    private static void appendVideoTag(final String formatType, final XmlPullParser xpp, final StringBuilder sb) throws
            XmlPullParserException, IOException {
        if ("2".equals(formatType)) {
            MessageUtil.skipElement(xpp);
        } else if ("0".equals(formatType) || "1".equals(formatType)) {
            // Video card under the same placeholder rules, with a video label, progress bar and
            // download button.
            sb.append("<div class=\"attachment-view attachment attachment-view-video\" contenteditable=\"false\" real-id=\"rid-")
                    .append(nextRealId)
                    .append("\" src=\"\">")
                    .append("<div class=\"attachment-temp attachment-mask\" style=\"display: block;padding: 0px 10px;\"><p style=\"padding-top: 5px;\">视频</p><p style=\"font-size: 12px;color: #9EA5B2;\">请升级Hi版本后查看</p></div>")
                    .append("<div class=\"attachment-mask attachment-video hide\"><div class=\"attachment-op\">")
                    .append("<div class=\"bar\"></div><div class=\"fill\"></div><div class=\"button download\"></div></div>")
                    .append("<div class=\"attachment-size\"><span class=\"size\"></span><span class=\"time\"></span></div></div></div>");
            MessageUtil.skipElement(xpp);
        }
    }

    /**
     * 表情解析
     *
     * @param xpp        解析辅助
     * @param sb         最终信息生成字符串
     * @param notesFiles 保存实体列表
     * @throws XmlPullParserException xml 解析异常
     * @throws IOException            IO 异常
     */
    private static void appendCfaceTag(final XmlPullParser xpp, final StringBuilder sb, List<NotesFilesEntity> notesFiles) throws
            XmlPullParserException, IOException {
        // Custom faces become inline image attachments like img, but for every format, since no
        // format is passed in.
        sb.append("<img src=\"\" class=\"attachment\" real-id=\"rid-")
                .append(nextRealId)
                .append("\">");
        NotesFilesEntity entity = new NotesFilesEntity();
        entity.setPageId(nextRealId++);
        entity.setMd5(xpp.getAttributeValue(null, "md5"));
        entity.setFileName(xpp.getAttributeValue(null, "n") + "." + xpp.getAttributeValue(null, "t"));
        entity.setFileType(1);
        entity.setInline(true);
        entity.setSource(1);
        notesFiles.add(entity);
        MessageUtil.skipElement(xpp);
    }

    /**
     * 取分享信息中的第一个图片内容作为附件
     */
    private static void appendShareInfoTag(final XmlPullParser xpp, final StringBuilder sb, List<NotesFilesEntity> notesFiles)
            throws XmlPullParserException, IOException {
        // Depth of the shareinfo element. Its matching end tag has the same depth, which marks
        // where to stop if no image content is found.
        final int depth = xpp.getDepth();
        // Starts on the shareinfo start tag itself and scans its subtree for the first content
        // element with ctype "image"; only that one becomes an attachment.
        for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("content".equals(xpp.getName())) {
                        String ctype = xpp.getAttributeValue(null, "ctype");
                        if ("image".equals(ctype)) {
                            sb.append("<img src=\"\" class=\"attachment\" real-id=\"rid-")
                                    .append(nextRealId)
                                    .append("\">");
                            NotesFilesEntity entity = new NotesFilesEntity();
                            entity.setPageId(nextRealId++);
                            String md5 = xpp.getAttributeValue(null, "md5");
                            if (!TextUtils.isEmpty(md5)) {
                                // Only the part before the first semicolon is kept, e.g. "a;b"
                                // gives md5 a and file name a.<t>. An empty md5 leaves both the
                                // md5 and the file name unset.
                                entity.setMd5(md5.split(";")[0]);
                                entity.setFileName(entity.getMd5() + "." + xpp.getAttributeValue(null, "t"));
                            }
                            entity.setFileType(1);
                            entity.setInline(true);
                            entity.setSource(1);
                            notesFiles.add(entity);
                            // Returns at once, so later content elements in this shareinfo add no
                            // attachment here.
                            MessageUtil.skipElement(xpp);
                            return;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (xpp.getDepth() == depth) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 追加 c 属性中的文字内容
     *
     * @param xpp 解析辅助
     * @param sb  最终信息生成字符串
     */
    private static void appendRawText(final XmlPullParser xpp, final StringBuilder sb) {
        // Called by analyze only for type 6 segments, before the parser leaves the segment
        // element.
        sb.append(StringUtil.escapeXmlBasic(xpp.getAttributeValue(null, "c")));
    }

    /**
     * 获取回复消息内容
     *
     * @param context 上下文
     * @param xpp     解析辅助
     * @param sb      最终信息生成字符串
     */
    private static void appendReplyTag(Context context, final XmlPullParser xpp, final StringBuilder sb) {
        // Writes "{" + label + n + " " + c + "}", preceded by a space only when output already
        // exists. A null context leaves the label empty; n and c are escaped, the label is not.
        String reply = "";
        if (context != null) {
            reply = context.getResources().getString(R.string.reply);
        }
        if (sb.length() != 0) {
            sb.append(' ');
        }
        sb.append("{")
                .append(reply)
                .append(StringUtil.escapeXmlBasic(xpp.getAttributeValue(null, "n")))
                .append(' ').append(StringUtil.escapeXmlBasic(xpp.getAttributeValue(null, "c")))
                .append("}");
    }

    /**
     * 获取引用消息内容
     *
     * @param context 上下文
     * @param xpp     解析辅助
     * @param sb      最终信息生成字符串
     */
    private static void appendQuoteTag(Context context, XmlPullParser xpp, StringBuilder sb) {
        // Like appendReplyTag but without braces or n: a space when output exists, then the label
        // and the escaped c.
        String quote = "";
        if (context != null) {
            quote = context.getResources().getString(R.string.quote);
        }
        if (sb.length() != 0) {
            sb.append(' ');
        }
        sb.append(quote).append(StringUtil.escapeXmlBasic(xpp.getAttributeValue(null, "c")));
    }

    /**
     * Builds a share card independent of analyze. source fills the source attribute, title appears
     * in both the fallback notice and the card title, digest fills the summary, and thumb becomes
     * the icon background only when non-empty. All four values are escaped, and the card uses no
     * real-id or counter.
     */
    public static String buildShareCardHtml(String title, String digest, String source, String thumb) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"attachment-view attachment-share\" contenteditable=\"false\" source=\"")
                .append(StringUtil.escapeXmlBasic(source))
                .append("\" fileType=\"2\">")
                .append("<div class=\"attachment-temp-2 attachment-mask\" style=\"display: block;padding: 0px 10px;\"><p style=\"padding-top: 5px;text-overflow:ellipsis;white-space:nowrap;overflow:hidden;\">分享：")
                .append(StringUtil.escapeXmlBasic(title))
                .append("</p><p style=\"font-size: 12px;color: #9EA5B2;\">请升级Hi版本后查看</p></div>")
                .append("<div class=\"attachment-mask hide\" style=\"position: relative;\"><div class=\"attachment-icon\"");
        if (!TextUtils.isEmpty(thumb)) {
            sb.append("style=\"background-image: url(")
                    .append(StringUtil.escapeXmlBasic(thumb))
                    .append(");\"");
        }
        sb.append("></div>")
                .append("<div class=\"attachment-info\">\n")
                .append("<div class=\"attachment-title\" style=\"width: 95%;\"><div class=\"main\"><abbr title=\"分享标题\">")
                .append(StringUtil.escapeXmlBasic(title))
                .append("</abbr></div></div>")
                .append("<div class=\"attachment-size\"><div class=\"firs\" style=\"width: 100%;\"><abbr class=\"size\" title=\"简述\" style=\"overflow: hidden;white-space: nowrap; text-overflow: ellipsis;width: 95%;display: inline-block;\">")
                .append(StringUtil.escapeXmlBasic(digest))
                .append("</abbr>\n")
                .append("</div></div></div></div></div>");
        return sb.toString();
    }

    /**
     * Maps a ShareMessage onto the card, with its content URL as source and its thumb URL as the
     * background.
     */
    public static String buildShareCard(ShareMessage shareMessage) {
        return buildShareCardHtml(shareMessage.getTitle(),
                shareMessage.getDigest(),
                shareMessage.getContentUrl(),
                shareMessage.getThumbUrl());
    }

}
