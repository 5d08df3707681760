package com.baidu.hi.bean.command;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.utils.ChatPatterns;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.utils.StringUtil;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Matcher;

/**
 * Base of the message request commands of the "msg" protocol.
 */
public abstract class MsgRequestCommand extends ProtocolCommand {

    protected MsgRequestCommand(String command, String version) {
        super("msg", command, version);
    }

    /**
     * The protocol name, the first part of the command keys.
     */
    public static String getCommand() {
        return "msg";
    }

    /** the message sent */
    protected ChatInformation chatInformation;

    /** the sender's imid */
    protected String uid;

    public ChatInformation getChatInformation() {
        return chatInformation;
    }

    public void setChatInformation(ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
    }

    /**
     * Headers of the message: its type, sender and receiver (the group id for group (2) and topic
     * (6) messages, else the peer uid), and a receipt message's receipt mode (2).
     */
    protected void setCommandHead() {
        if (chatInformation == null) {
            return;
        }
        int type = chatInformation.getMsgType();
        putHeader("type", String.valueOf(type));
        putHeader("uid", uid);
        putHeader("from", uid);
        putHeader("to", String.valueOf(chatInformation.getChatId()));
        if (chatInformation.chatKind != 0) {
            putHeader("receipt", String.valueOf(chatInformation.chatKind));
        }
        if (type == 7) {
            markXpType();
        }
    }

    /**
     * The message body in the "<msg>" form that receivers parse (MessageUtil.parseMessageXml). A
     * stored text (2, receipt 55, reply 36/56; escaped, its mentions as @[id]) becomes its text
     * elements, each mention a cf5 text with its at element, a reply's quote (the "{回复:"name;quote"}"
     * that leads its display text, unescaped as stored) a reply element; a picture (3) its img
     * element (c2cToS); a file (38) in a group or topic its share message element, else its bos
     * message element, with none of the sender's state (path, status, transaction), or a video
     * (46, its video element), a bos_file or video in a text of its content type (cfn 2 and 3), as
     * the parser reads them; any other body goes as stored.
     */
    @Override
    protected String buildContent() {
        String body = chatInformation == null ? null : chatInformation.getMsgBody();
        int type = chatInformation == null ? 0 : chatInformation.getDisplayMsgType();
        if (!TextUtils.isEmpty(body) && !body.trim().startsWith("<msg>")) {
            if (type == 3) {
                return c2cToS(chatInformation);
            } else if (type == 38 || type == 46) {
                FShareFile file = type == 38 ? FShareFile.parseFromXml(body) : null;
                if (file != null && (file.targetType == 2 || file.targetType == 6)) {
                    return "<msg>" + file.toShareFileXml() + "</msg>";
                }
                body = file != null ? file.toBosFileXml() : body;
                return "<msg><text c=\"\" cfn=\"" + (type == 38 ? 2 : 3) + "\">" + body.trim() + "</text></msg>";
            }
        }
        if (TextUtils.isEmpty(body) || body.trim().startsWith("<msg>") || type != 2 && type != 36 && type != 55 && type != 56) {
            return body;
        }
        String text = StringUtil.unescapeXml(body);
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "msg");
            Matcher reply = MessageUtil.replyPattern.matcher(String.valueOf(chatInformation.getDisplayMsg()));
            if ((type == 36 || type == 56) && reply.lookingAt()) {
                String[] quote = StringUtil.unescapeXmlWithNewlines(reply.group(1)).split(";", 2);
                serializer.startTag(null, "reply").attribute(null, "t", "1").attribute(null, "n", quote[0])
                        .attribute(null, "c", quote.length > 1 ? quote[1] : "").endTag(null, "reply");
                text = "\r\n" + text;
            }
            Matcher at = ChatPatterns.atPattern.matcher(text);
            int from = 0;
            while (true) {
                boolean found = at.find();
                String plain = text.substring(from, found ? at.start() : text.length());
                if (!plain.isEmpty()) {
                    serializer.startTag(null, "text").attribute(null, "c", plain).endTag(null, "text");
                }
                if (!found) {
                    break;
                }
                // the mention as the sender shows it ("@" and the name)
                String shown = ChatPatterns.buildAtText(at.group(), chatInformation.getMsgType(), chatInformation.getChatId(), HiApplication.context, false).toString();
                serializer.startTag(null, "text").attribute(null, "c", shown).attribute(null, "cf5", "1")
                        .startTag(null, "at").attribute(null, "imid", at.group(2)).endTag(null, "at").endTag(null, "text");
                from = at.end();
            }
            serializer.endTag(null, "msg");
            serializer.endDocument();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            LogUtil.e("MsgRequestCommand", "buildContent", e);
            return body;
        }
        return writer.toString();
    }

    /**
     * The picture element of a message (client to server) for the given information, as receivers
     * parse it: md5 and type of its file name (md5.type), width and height, and for a full image
     * (a local path, md5.type, and a sequence, its size) those of the full image.
     */
    public String c2cToS(ChatInformation info) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "msg");
            serializer.startTag(null, "img");
            String name = info.getThumbnailUrl() == null ? "" : info.getThumbnailUrl();
            String type = FileUtil.getFileExtension(name);
            serializer.attribute(null, "md5", FileUtil.getPathWithoutExtension(name));
            serializer.attribute(null, "t", type == null ? "" : type);
            serializer.attribute(null, "w", String.valueOf(info.getDownloadState()));
            serializer.attribute(null, "h", String.valueOf(info.getPlayState()));
            if (!TextUtils.isEmpty(info.getSharedTitle())) {
                type = FileUtil.getFileExtension(info.getSharedTitle());
                serializer.attribute(null, "o_md5", FileUtil.getPathWithoutExtension(info.getSharedTitle()));
                serializer.attribute(null, "o_t", type == null ? "" : type);
                serializer.attribute(null, "o_size", String.valueOf(info.getServerTime()));
            }
            serializer.endTag(null, "img");
            serializer.endTag(null, "msg");
            serializer.endDocument();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            LogUtil.e("MsgRequestCommand", "c2cToS", e);
        }
        return writer.toString();
    }
}
