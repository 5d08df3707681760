/*
 * Models a file-share card sent in a chat and converts it to and from a single self-closing
 * booth_card_file XML tag. toXml writes the fields as attributes and splits the file name into a
 * base name and a dotted extension. fromXml rebuilds a card from such a tag and rejoins the name;
 * parse and parseBoothCard also lead there. An attribute that is missing, blank or not numeric
 * leaves its field at the default, while malformed XML yields null. Apart from parsing, fields
 * change only through the setters, and getTitle supplies a fixed localized label.
 */
package com.baidu.hi.entity;

import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fields stay at zero or null until a setter or fromXml fills them; remark, appName and keyString
 * take no part in toXml or fromXml.
 */
public class BoothCard implements Serializable {
    private String       taskId;
    /**
     * 文件名
     */
    private String       fileName;

    /**
     * 文件大小
     */
    private long         fileSize;

    /**
     * 文件类型
     */
    private FILE_TYPE    fileType;

    /**
     * 文件状态
     */
    private FILE_STATUS status;

    /**
     * 发送者id
     */
    private long agentId;

    /**
     * 进度条
     */
    private int progress;

    /**
     * 目标id
     */
    private long targetId;

    /**
     * 目标类型
     */
    private int targetType;

    private String remark;

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public FILE_TYPE getFileType() {
        return fileType;
    }

    public void setFileType(FILE_TYPE fileType) {
        this.fileType = fileType;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public FILE_STATUS getStatus() {
        return status;
    }

    public void setStatus(FILE_STATUS status) {
        this.status = status;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    /**
     * Name of the app the file is sent through (enterprise cloud shares).
     */
    private String appName;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Key string of the chat entry the card belongs to.
     */
    private String keyString;

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    /**
     * 封装Xml结构文件
     *
     * @return 封装Xml结构文件
     */
    public String toXml() {
        // Attributes are appended in a fixed order, each as name="value" plus a space, giving one
        // self-closing tag; only the base name and the extension pass through escapeXmlBasic,
        // while taskId and the numbers go in as they are.
        StringBuilder sb = new StringBuilder();
        sb.append("<booth_card_file ");
        sb.append("task_id").append("=\"").append(taskId).append("\" ");

        // The name is split so that the extension travels separately in type: if the helpers give
        // "report" and "pdf" for "report.pdf", the tag holds name="report" type=".pdf".
        String tName = FileUtil.getFileNameWithoutExtension(fileName);
        sb.append("name").append("=\"").append(StringUtil.escapeXmlBasic(tName)).append("\" ");

        String fileExt = FileUtil.getFileExtension(fileName);
        sb.append("type").append("=\"");
        // A name without an extension gives type="", which fromXml's getAttribute turns into null,
        // so the parsed card keeps the bare name and gets no file type.
        if (fileExt != null && fileExt.length() != 0) {
            sb.append(".").append(StringUtil.escapeXmlBasic(fileExt));
        }
        sb.append("\" ");

        sb.append("size").append("=\"").append(fileSize).append("\" ");
        // status must be set before toXml is called; a null status throws NullPointerException
        // here.
        sb.append("a_status").append("=\"").append(status.getCode()).append("\" ");
        sb.append("target_type").append("=\"").append(targetType).append("\" ");
        sb.append("target_imid").append("=\"").append(targetId).append("\" ");
        sb.append("progress").append("=\"").append(progress).append("\" ");
        sb.append("agent_id").append("=\"").append(agentId).append("\" ");
        sb.append(" />");

        String ret = sb.toString();
        LogUtil.I("BoothCardFile", ret);
        return ret;
    }

    /**
     * Returns the attribute only when it has non-blank text, so an absent attribute and an empty
     * or whitespace one both come back as null, and the caller then leaves the field at its
     * default.
     */
    private static String getAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return StringUtil.isNotBlank(value) ? value : null;
    }

    /**
     * 从Xml结构的booth card文件恢复文件类
     *
     * @param gifcardFileXml Xml结构的booth card文件
     * @return BoothCard文件类
     */
    public static BoothCard fromXml(String gifcardFileXml) {
        BoothCard ret = null;

        // Null or empty input returns null before any parser is created.
        if (gifcardFileXml == null || gifcardFileXml.length() == 0) {
            return ret;
        }

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new ByteArrayInputStream(gifcardFileXml.getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            boolean complete = false;
            // Walks parse events until the document ends or the closing booth_card_file tag sets
            // complete; all other tags are passed over.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Each booth_card_file start tag builds a fresh card, dropping any earlier
                    // one, and fills it from that tag's attributes alone.
                    if ("booth_card_file".equals(parser.getName())) {
                        ret = new BoothCard();

                        String sTaskId = getAttribute(parser, "task_id");
                        if (sTaskId != null && sTaskId.length() != 0) {
                            try {
                                // taskId is kept as text and is never converted to a number.
                                ret.taskId = sTaskId;

                            } catch (NumberFormatException e) {
                                // Use default value
                                LogUtil.E("BoothCardFile", "Parsing File Progress Error", e);
                            }
                        }

                        // get the origin file name
                        String fName = StringUtil.unescapeXmlWithNewlines(getAttribute(parser, "name"));
                        // The name is unescaped, which reverses the escaping that toXml applies.
                        ret.fileName = fName;

                        // get the file type of the target file name extension
                        String type = getAttribute(parser, "type");
                        if (type != null && type.length() != 0) {
                            // The dotted type is appended to the base name, so name="report" and
                            // type=".pdf" become "report.pdf"; the file type is then detected from
                            // the extension of type alone.
                            ret.fileName = ret.fileName + type;
                            String fileExt = FileUtil.getFileExtension(type);
                            ret.fileType = FileTypeDetector.detectFileType(fileExt);
                        }

                        String size = getAttribute(parser, "size");
                        if (size != null && size.length() != 0) {
                            try {
                                // A value such as "2048" sets fileSize to 2048; a value like "2k"
                                // is logged, and fileSize stays 0.
                                ret.fileSize = Long.parseLong(size);

                            } catch (NumberFormatException e) {
                                LogUtil.E("BoothCardFile", "Parsing File Size Error", e);
                            }
                        }

                        String proStatus = getAttribute(parser, "a_status");
                        // The status text is unescaped before being parsed as an integer code and
                        // mapped through FILE_STATUS.parse.
                        proStatus = StringUtil.unescapeXmlWithNewlines(proStatus);

                        if (proStatus != null && proStatus.length() != 0) {
                            try {
                                ret.status = FILE_STATUS.parse(Integer.parseInt(proStatus));

                            } catch (NumberFormatException e) {
                                LogUtil.E("BoothCardFile", "Parsing File STATUS Error", e);
                            }
                        }

                        String targetType = getAttribute(parser, "target_type");
                        if (targetType != null && targetType.length() != 0) {
                            try {
                                ret.targetType = Integer.parseInt(targetType);
                            } catch (NumberFormatException e) {
                                LogUtil.E("BoothCardFile", "Parsing File FileLoadType Error", e);
                            }
                        }

                        String targetId = getAttribute(parser, "target_imid");
                        if (targetId != null && targetId.length() != 0) {
                            try {
                                ret.targetId = Long.parseLong(targetId);
                            } catch (NumberFormatException e) {
                                LogUtil.E("BoothCardFile", "Parsing File FileLoadType Error", e);
                            }
                        }

                        String proProgress = getAttribute(parser, "progress");
                        if (proProgress != null && proProgress.length() != 0) {
                            try {
                                // progress follows the same pattern: a bad number is logged and
                                // the field stays 0.
                                ret.progress = Integer.parseInt(proProgress);

                            } catch (NumberFormatException e) {
                                LogUtil.E("BoothCardFile", "Parsing File Progress Error", e);
                            }
                        }

                        String agentId = getAttribute(parser, "agent_id");
                        if (agentId != null && agentId.length() != 0) {
                            try {
                                ret.agentId = Long.parseLong(agentId);
                            } catch (NumberFormatException e) {
                                LogUtil.E("BoothCardFile", "Parsing File Progress Error", e);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("booth_card_file".equals(parser.getName())) {
                        complete = true;
                    }
                    break;

                default:
                    break;
                }
                // Leaving the loop right after the closing tag means nothing after the first
                // complete card is read.
                if (complete) {
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // A parse or read error discards even a card whose attributes were already read, so
            // callers see null.
            ret = null;
            LogUtil.E("BoothCardFile", "Parsing xml parser error.", e);
        } catch (IOException e) {
            ret = null;
            LogUtil.E("BoothCardFile", "Parsing xml io error.", e);
        }

        if (ret != null) {
            LogUtil.I("BoothCardFile", ret.toString());
        }

        return ret;
    }

    /**
     * 获得防错title
     *
     * @return 防错title
     */
    public String getTitle() {
        // Every card returns the same localized conv_fshare string, whatever its fields; it reads
        // HiApplication.context, so that must already be set.
        return HiApplication.context.getResources().getString(R.string.conv_fshare);
    }

    /**
     * The label put before the file name in the conversation list: the card's title.
     */
    public String getConversationLabel() {
        return getTitle();
    }

    /**
     * parse and parseBoothCard both just call fromXml, so they share its null and default rules.
     */
    public static BoothCard parse(String xml) {
        return fromXml(xml);
    }

    public static BoothCard parseBoothCard(String xml) {
        return fromXml(xml);
    }
}
