/*
 * Describes a file shared from cloud storage in a chat and converts it to and from a cloud_file
 * XML element with a nested thumb element. fromXml parses a whole string. fromParser continues on
 * a parser the caller already holds, and it also writes the decoded thumbnail to a fixed file on
 * external storage. parse and both parseXml overloads delegate to these two. toXml writes the
 * element back with every value escaped, and copy, which clone also returns, duplicates all eleven
 * fields.
 */
package com.baidu.hi.entity;

import android.os.Environment;
import android.util.Base64;
import android.util.Xml;

import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 网盘分享文件
 *
 */
public class CloudFile implements Serializable {
    /**
     * The size is kept as the attribute's text and written back unchanged; it is never parsed as a
     * number.
     */
    public String fileSize;
    //非文件信息
    public int id;
    /**
     * id, imid, fileDesc and fileLocal never appear in the XML; they are only carried through copy
     * and toString.
     */
    public long imid;
    public String fileId;
    public String filePath;
    public String fileName;
    public String fileType;
    public String cloudPath;
    public String thumbData;
    public String fileDesc;
    public String fileLocal;


    /**
     * Returns copy(), so no CloneNotSupportedException is ever thrown despite the signature; the
     * result is a shallow field copy.
     */
    @Override
    public  Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public CloudFile copy() {
        CloudFile result = new com.baidu.hi.entity.CloudFile();

        result.id = id;
        result.imid = imid;
        result.fileId = fileId;
        result.filePath = filePath;
        result.fileName = fileName;
        result.fileType = fileType;
        result.fileSize = fileSize;
        result.cloudPath = cloudPath;
        result.thumbData = thumbData;
        result.fileDesc = fileDesc;
        result.fileLocal = fileLocal;

        return result;
    }


    /**
     * Only null input is rejected early; any other text, even text without a cloud_file tag, goes
     * to the parser.
     */
    public static com.baidu.hi.entity.CloudFile fromXml(String xmlString) {
        com.baidu.hi.entity.CloudFile result;
        if (xmlString == null) {
            LogUtil.d("CloudFile", "xml is null and return CloudFile null!");
            return null;
        }
        // The result is created before parsing, so a well-formed document without a cloud_file
        // element still returns an empty CloudFile rather than null.
        result = new com.baidu.hi.entity.CloudFile();
        XmlPullParser parser = Xml.newPullParser();

        StringReader stringReader = new StringReader(xmlString);
        try {
            parser.setInput(stringReader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();

                        // Tag names match regardless of case; an absent attribute comes back null
                        // from the pull parser, so its field becomes null.
                        if (tag.equalsIgnoreCase("cloud_file")) {
                            // fid="" path="" name="" type="" size=""
                            result.fileId = parser.getAttributeValue(null, "fid");
                            result.filePath = parser.getAttributeValue(null, "path");
                            result.fileName = parser.getAttributeValue(null, "name");
                            result.fileType = parser.getAttributeValue(null, "type");
                            result.fileSize = parser.getAttributeValue(null, "size");
                            result.cloudPath = parser.getAttributeValue(null, "c_path");

                        }
                        if (tag.equalsIgnoreCase("thumb")) {
                            result.thumbData = parser.getAttributeValue(null, "thumbdata");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase("cloud_file")) {
                            // Returning at the first closing cloud_file tag ignores anything after
                            // it.
                            return result;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            } // end document
        } catch (XmlPullParserException e) {
            // Malformed XML or a read error returns null and discards any fields already read.
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The reader is closed on every path, including the early return inside the loop.
            IoUtils.closeQuietly(stringReader);
        }

        return result;
    }

    /**
     * Starts from the parser's current event, so the caller must position it at or before the
     * cloud_file tag. It reads until the matching end tag and returns with the parser still open
     * and sitting on that tag, so the caller can go on.
     */
    public static com.baidu.hi.entity.CloudFile fromParser(XmlPullParser parser) { //<cloud_file fid="" path="" name="" type="" size=""><thumb thumbdata=""></cloud_file>

        com.baidu.hi.entity.CloudFile result = new com.baidu.hi.entity.CloudFile();
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();

                        if (tag.equalsIgnoreCase("cloud_file")) {
                            // fid="" path="" name="" type="" size=""
                            result.fileId = parser.getAttributeValue(null, "fid");
                            result.filePath = parser.getAttributeValue(null, "path");
                            result.fileName = parser.getAttributeValue(null, "name");
                            result.fileType = parser.getAttributeValue(null, "type");
                            result.fileSize = parser.getAttributeValue(null, "size");
                            result.cloudPath = parser.getAttributeValue(null, "c_path");

                        }
                        if (tag.equalsIgnoreCase("thumb")) { // 接着复制缩略图，保存到文件
                            result.thumbData = parser.getAttributeValue(null, "thumbdata");
                            // A thumb tag without thumbdata only leaves the switch, and parsing
                            // continues to the closing tag.
                            if (result.thumbData == null) {
                                LogUtil.e("CloudFile", "thumbdata is null");
                                break;
                            }

                            OutputStream os = null;
                            try {
                                // The decoded thumbnail goes to test_cloud.jpg at the root of
                                // external storage; FileOutputStream truncates that file, so each
                                // parsed thumb replaces the previous one.
                                File tmpFile = ImageCompressor.createFileIfAbsent(Environment.getExternalStorageDirectory() + "/" + "test_cloud.jpg");
                                if (tmpFile == null) {
                                    LogUtil.e("CloudFile", "test file is null");
                                    // If that file cannot be made, the whole parse returns null,
                                    // not just the thumbnail.
                                    return null;
                                }

                                os = new FileOutputStream(tmpFile);
                                DataOutputStream bos = new DataOutputStream(os);
                                // Invalid Base64 throws IllegalArgumentException, which is caught
                                // below along with I/O errors; either way thumbData still holds
                                // the encoded text and parsing goes on.
                                byte[] thumbdata = Base64.decode(result.thumbData, Base64.DEFAULT);
                                bos.write(thumbdata);
                                bos.flush();
                                os.flush();
                                bos.close();
                                os.close();
                            } catch (IOException | IllegalArgumentException e) {
                                e.printStackTrace();
                            } finally {
                                // Closing os again after the explicit close has no further effect;
                                // it covers the path where the write fails.
                                IoUtils.closeQuietly(os);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase("cloud_file")) {
                            return result;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            } // end document
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }

        return result;
    }

    public String toXml() {
        // Each value is escaped with escapeHtmlEntities before being quoted; the layout matches
        // what fromXml and fromParser read, with cloudPath stored as c_path and thumbData as the
        // thumb element's thumbdata.
        String xmlString = "<cloud_file fid=\"" + StringUtil.escapeHtmlEntities(fileId) + "\" path=\"" + StringUtil.escapeHtmlEntities(filePath) + "\" name=\""
                + StringUtil.escapeHtmlEntities(fileName) + "\" type=\"" + StringUtil.escapeHtmlEntities(fileType) + "\" size=\"" + StringUtil.escapeHtmlEntities(fileSize)
                + "\" c_path=\"" + StringUtil.escapeHtmlEntities(cloudPath) + "\" ><thumb thumbdata=\"" + StringUtil.escapeHtmlEntities(thumbData) + "\" /></cloud_file>";

        return xmlString;
    }

    /**
     * Lists all eleven fields and prints thumbData in full, so the text can be as long as the
     * encoded thumbnail.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("CloudFile [_id=");
        builder.append(id);
        builder.append(", imid=");
        builder.append(imid);
        builder.append(", fileId=");
        builder.append(fileId);
        builder.append(", filePath=");
        builder.append(filePath);
        builder.append(", fileName=");
        builder.append(fileName);
        builder.append(", fileType=");
        builder.append(fileType);
        builder.append(", fileSize=");
        builder.append(fileSize);
        builder.append(", fileCPath=");
        builder.append(cloudPath);
        builder.append(", thumbData=");
        builder.append(thumbData);
        builder.append(", fileDesc=");
        builder.append(fileDesc);
        builder.append(", fileLocal=");
        builder.append(fileLocal);
        builder.append("]");

        return builder.toString();
    }

    /**
     * parse and the String overload of parseXml go to fromXml; the XmlPullParser overload goes to
     * fromParser and so also writes the thumbnail file.
     */
    public static com.baidu.hi.entity.CloudFile parse(String xmlString) {
        return fromXml(xmlString);
    }

    public static com.baidu.hi.entity.CloudFile parseXml(String xmlString) {
        return fromXml(xmlString);
    }

    public static com.baidu.hi.entity.CloudFile parseXml(XmlPullParser parser) {
        return fromParser(parser);
    }
}
